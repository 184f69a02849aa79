/*
 * Runs a timed SSDP search on a caller-owned socket, resending search requests in bursts and
 * reporting each new LOCATION URI through found. The loop alternates sends with 500 ms receives
 * until durationMs passes, so checkActive runs roughly twice a second.
 */
package com.galtedex.app

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI

object DlnaDiscovery {
    @Throws(IOException::class)
    fun search(
        socket: DatagramSocket,
        durationMs: Long = 8_500,
        destination: InetAddress = InetAddress.getByName(System.getProperty("galtedex.ssdpAddress", "239.255.255.250:1900").substringBeforeLast(':')),
        port: Int = System.getProperty("galtedex.ssdpAddress", "239.255.255.250:1900").substringAfterLast(':').toInt(),
        checkActive: () -> Unit = {},
        found: (URI) -> Unit
    ) {
        socket.soTimeout = 500
        val locations = linkedSetOf<String>()
        // Elapsed milliseconds are measured from this start time.
        val start = System.nanoTime()
        // Starting at -1 makes the first pass send; after that a burst goes out whenever
        // elapsed/3000 changes, so the default 8,500 ms gives bursts at 0, 3 and 6 seconds, nine
        // datagrams in all.
        var nextBurst = -1L
        while ((System.nanoTime() - start) / 1_000_000 < durationMs) {
            // Because it returns Unit, it can end the search early only by throwing.
            checkActive()
            val elapsed = (System.nanoTime() - start) / 1_000_000
            if (elapsed / 3_000 != nextBurst) {
                nextBurst = elapsed / 3_000
                listOf(
                    "urn:schemas-upnp-org:device:MediaRenderer:1",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "ssdp:all"
                )
                    .forEach {
                        val payload = DlnaProtocol.search(it).toByteArray(Charsets.US_ASCII)
                        socket.send(DatagramPacket(payload, payload.size, destination, port))
                    }
            }
            try {
                val packet = DatagramPacket(ByteArray(8_192), 8_192)
                socket.receive(packet)
                val location = DlnaProtocol.location(
                    String(packet.data, 0, packet.length, Charsets.UTF_8),
                    packet.address.hostAddress.orEmpty()
                )
                // Duplicates are dropped by their string form, and at most 64 distinct locations
                // are reported.
                if (location != null && locations.size < 64 && locations.add(location.toString())) {
                    found(location)
                }
            } catch (_: SocketTimeoutException) {
                // Continue until the caller's bounded discovery window ends.
            }
        }
    }
}
