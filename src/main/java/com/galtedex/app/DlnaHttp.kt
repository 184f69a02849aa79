/*
 * Sends one HTTP/1.1 request over a raw socket and returns the response body as UTF-8 text: a GET,
 * or a POST with a SOAPAction header and an XML body. request writes the headers, then reads the
 * status line and headers through line. It collects the body by chunked decoding, by
 * Content-Length through copyBody, or until the socket closes. A non-2xx status or a numeric
 * errorCode field in the body raises DlnaFailure.
 */
package com.galtedex.app

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Locale

/**
 * Each request takes a fresh, unconnected Socket from socketFactory and closes it on return.
 */
internal class DlnaHttp(private val socketFactory: () -> Socket = { Socket() }) {
    fun request(uri: URI, soapAction: String? = null, body: String = ""): String {
        DlnaProtocol.localUri(uri.toString())
        val requestBody = body.toByteArray(Charsets.UTF_8)
        // URI.port is -1 when the URI gives no port, so port 80 is used then.
        val port = if (uri.port > 0) uri.port else 80
        return socketFactory().use { socket ->
            socket.soTimeout = 4_000
            socket.connect(InetSocketAddress(InetAddress.getByName(uri.host), port), 3_000)
            val target = (uri.rawPath.ifBlank { "/" }) + uri.rawQuery?.let { "?$it" }.orEmpty()
            val header = StringBuilder()
                .append(if (soapAction == null) "GET" else "POST").append(" $target HTTP/1.1\r\n")
                .append("Host: ${uri.host}:$port\r\nConnection: close\r\nAccept-Encoding: identity\r\n")
            if (soapAction != null) {
                header.append("Content-Type: text/xml; charset=\"utf-8\"\r\n")
                    .append("SOAPAction: \"$soapAction\"\r\n")
                    .append("Content-Length: ${requestBody.size}\r\n")
            }
            header.append("\r\n")
            socket.getOutputStream().run {
                write(header.toString().toByteArray(Charsets.US_ASCII)); if (soapAction != null) write(requestBody); flush()
            }
            val input = socket.getInputStream().buffered()
            // "HTTP/1.1 200 OK" splits to yield 200; a missing or non-numeric code throws.
            val status = line(input).split(' ').getOrNull(1)?.toIntOrNull() ?: throw DlnaFailure()
            // Header block is limited to 16 KiB in total.
            val headers = mutableMapOf<String, String>(); var bytes = 0
            while (true) {
                // Only the line text counts toward the cap; the stripped CR and LF are not
                // counted.
                val line = line(input); bytes += line.length; require(bytes < 16 * 1024)
                if (line.isEmpty()) break
                headers[line.substringBefore(':').lowercase(Locale.ROOT)] = line.substringAfter(':').trim()
            }
            // Response body is limited to 256 KiB.
            val payload = ByteArrayOutputStream()
            if (headers["transfer-encoding"]?.equals("chunked", true) == true) {
                while (true) {
                    // The chunk size is hex, so "1a;ext" yields 26. Zero ends the body, and any
                    // trailers are left unread.
                    val length = line(input).substringBefore(';').trim().toInt(16); if (length == 0) break
                    copyBody(payload, input, length); require(line(input).isEmpty())
                }
            } else if (headers.containsKey("content-length")) {
                copyBody(payload, input, headers.getValue("content-length").toInt())
            } else {
                while (true) {
                    val next = input.read(); if (next < 0) break
                    // The size is checked before each write, so at most 256 KiB is kept.
                    require(payload.size() < 256 * 1024); payload.write(next)
                }
            }
            val text = payload.toString("UTF-8")
            // A blank body skips the lookup, and any exception from field becomes null.
            val errorCode = text.takeIf(String::isNotBlank)?.let {
                runCatching { DlnaProtocol.field(it, "errorCode").toIntOrNull() }.getOrNull()
            }
            if (status !in 200..299 || errorCode != null) throw DlnaFailure(errorCode)
            text
        }
    }

    private fun copyBody(output: ByteArrayOutputStream, input: BufferedInputStream, length: Int) {
        // The allowed range shrinks by what is already buffered, so chunks together also stay
        // within 256 KiB.
        require(length in 0..256 * 1024 - output.size())
        repeat(length) { val byte = input.read(); if (byte < 0) throw DlnaFailure(); output.write(byte) }
    }
    private fun line(input: InputStream): String {
        val output = ByteArrayOutputStream()
        while (true) {
            val value = input.read(); if (value < 0) throw DlnaFailure()
            // Both CRLF and bare LF end a line.
            if (value == '\n'.code) return output.toString("US-ASCII").removeSuffix("\r")
            require(output.size() < 8_192); output.write(value)
        }
    }
}
