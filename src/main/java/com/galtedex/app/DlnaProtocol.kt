package com.galtedex.app

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.util.Locale

/**
 * One service of a renderer: its full type (used for the SOAPAction and the action's namespace)
 * and its control URL.
 */
data class DlnaService(val type: String, val control: URI)

/**
 * Position and duration in milliseconds; known is false when the renderer's RelTime is no time.
 */
data class DlnaPosition(val position: Long, val duration: Long, val known: Boolean)

/**
 * The text of the DLNA exchange: SOAP envelopes, DIDL-Lite metadata, times, reply fields, SSDP
 * search and reply, and device descriptions.
 */
object DlnaProtocol {
    private val hostLiteral = Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
    private val entity = Regex("&(#[0-9]+|#x[0-9A-Fa-f]+|lt|gt|amp|quot|apos);")

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    private fun unescape(text: String) = entity.replace(text) {
        when (val name = it.groupValues[1]) {
            "lt" -> "<"; "gt" -> ">"; "amp" -> "&"; "quot" -> "\""; "apos" -> "'"
            else -> String(Character.toChars(if (name.startsWith("#x")) name.drop(2).toInt(16) else name.drop(1).toInt()))
        }
    }

    /**
     * The SOAP request for one action; every argument value is XML-escaped, in the given order.
     */
    fun envelope(type: String, action: String, values: Map<String, String>) = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
        append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
        append("<s:Body><u:$action xmlns:u=\"${escape(type)}\">")
        values.forEach { (name, value) -> append("<$name>${escape(value)}</$name>") }
        append("</u:$action></s:Body></s:Envelope>")
    }

    /**
     * DIDL-Lite for one video item; the envelope escapes it again as an argument value.
     */
    fun metadata(title: String, url: String, mime: String) =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escape(title)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:${escape(mime)}:*\">${escape(url)}</res></item></DIDL-Lite>"

    /**
     * Milliseconds as "H:MM:SS"; parts of a second are dropped and negatives count as zero.
     */
    fun time(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    /**
     * "H:MM:SS" or "H:MM:SS.fff" as milliseconds; any other text (NOT_IMPLEMENTED, empty) gives 0.
     */
    fun millis(text: String): Long {
        val match = Regex("([0-9]{1,9}):([0-9]{1,2}):([0-9]{1,2})(?:\\.([0-9]+))?").matchEntire(text.trim()) ?: return 0
        val (h, m, s, fraction) = match.destructured
        return (h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000 + fraction.take(3).padEnd(3, '0').toLong()
    }

    /**
     * The unescaped text of the first element with this local name, any prefix; "" when absent.
     */
    fun field(xml: String, name: String): String {
        val element = Regex("<(?:[A-Za-z_][\\w.-]*:)?$name(?:\\s[^>]*)?>(.*?)</(?:[A-Za-z_][\\w.-]*:)?$name\\s*>", RegexOption.DOT_MATCHES_ALL)
        return element.find(xml)?.groupValues?.get(1)?.let(::unescape)?.trim().orEmpty()
    }

    /**
     * The SSDP M-SEARCH for one search target.
     */
    fun search(target: String) =
        "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $target\r\n\r\n"

    /**
     * The LOCATION of an SSDP reply, kept only when it is a local http URL on the host that sent
     * the reply; null otherwise.
     */
    fun location(reply: String, host: String): URI? {
        val value = reply.lineSequence().firstOrNull { it.substringBefore(':').trim().equals("LOCATION", true) }
            ?.substringAfter(':')?.trim() ?: return null
        val uri = runCatching { localUri(value) }.getOrNull() ?: return null
        return uri.takeIf {
            runCatching { InetAddress.getByName(uri.host.removeSurrounding("[", "]")) == InetAddress.getByName(host) }.getOrDefault(false)
        }
    }

    /**
     * Accepts only an http URL whose host is an address literal (no name lookup) on the local
     * network: loopback, link-local, site-local or IPv6 unique-local. Anything else throws.
     */
    fun localUri(text: String): URI {
        val uri = URI(text)
        val host = uri.host.orEmpty()
        require(uri.scheme.equals("http", true) && (host.matches(hostLiteral) || host.startsWith("[")))
        val address = InetAddress.getByName(host.removeSurrounding("[", "]"))
        require(
            address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress ||
                (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc)
        )
        return uri
    }

    /**
     * A device description as a DlnaDevice; control URLs are resolved against the description URL.
     * A description without AVTransport throws.
     */
    fun device(xml: String, location: URI): DlnaDevice {
        val services = Regex("<(?:[A-Za-z_][\\w.-]*:)?service(?:\\s[^>]*)?>(.*?)</(?:[A-Za-z_][\\w.-]*:)?service\\s*>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).map { DlnaService(field(it.groupValues[1], "serviceType"), location.resolve(field(it.groupValues[1], "controlURL"))) }.toList()
        fun service(kind: String) = services.firstOrNull { it.type.startsWith("urn:schemas-upnp-org:service:$kind:") }
        return DlnaDevice(
            id = field(xml, "UDN").ifBlank { location.toString() },
            name = field(xml, "friendlyName").ifBlank { location.host },
            transport = requireNotNull(service("AVTransport")),
            rendering = service("RenderingControl")
        )
    }
}
