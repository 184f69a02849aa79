/*
 * Sends UPnP AVTransport and RenderingControl commands through DlnaHttp; every command goes
 * through action, which builds the SOAP envelope and returns the raw response XML for
 * DlnaProtocol.field to read.
 */
package com.galtedex.app

import java.net.URI

internal class DlnaClient(private val http: DlnaHttp) {
    fun action(service: DlnaService, name: String, vararg args: Pair<String, String>): String {
        // InstanceID goes first and the linked map keeps argument order; a caller-supplied
        // InstanceID replaces the value but keeps that position.
        val values = linkedMapOf("InstanceID" to "0")
        values.putAll(args)
        return http.request(service.control, "${service.type}#$name", DlnaProtocol.envelope(service.type, name, values))
    }

    fun load(device: DlnaDevice, url: String, title: String, mime: String) {
        val uri = URI(url)
        // Throws IllegalArgumentException before any request unless the URL is https with a host
        // and no user info.
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null)
        action(
            device.transport,
            "SetAVTransportURI",
            "CurrentURI" to url,
            "CurrentURIMetaData" to DlnaProtocol.metadata(title, url, mime)
        )
    }

    fun play(device: DlnaDevice) {
        action(device.transport, "Play", "Speed" to "1")
    }

    fun pause(device: DlnaDevice) {
        action(device.transport, "Pause")
    }

    fun stop(device: DlnaDevice) {
        action(device.transport, "Stop")
    }

    fun seek(device: DlnaDevice, position: Long) {
        action(device.transport, "Seek", "Unit" to "REL_TIME", "Target" to DlnaProtocol.time(position))
    }

    fun state(device: DlnaDevice): String {
        val xml = action(device.transport, "GetTransportInfo")
        // An error status is raised as DlnaFailure instead of returning whatever state the
        // renderer reports.
        if (DlnaProtocol.field(xml, "CurrentTransportStatus") == "ERROR_OCCURRED") throw DlnaFailure()
        return DlnaProtocol.field(xml, "CurrentTransportState")
    }

    fun position(device: DlnaDevice): DlnaPosition {
        val xml = action(device.transport, "GetPositionInfo")
        val relative = DlnaProtocol.field(xml, "RelTime")
        val position = DlnaProtocol.millis(relative)
        val duration = DlnaProtocol.millis(DlnaProtocol.field(xml, "TrackDuration"))
        // Seeking counts as possible only when RelTime is a clock value: 0:01:05 or 12:00:00.5
        // match, while a non-time text does not.
        val seekable = relative.matches(Regex("[0-9]{1,3}:[0-5][0-9]:[0-5][0-9](\\.[0-9]+)?"))
        return DlnaPosition(position, duration, seekable)
    }

    fun volume(device: DlnaDevice): Int? {
        val rendering = device.rendering ?: return null
        // Null when the device has no rendering service or the reply is not an integer; a reported
        // 120 becomes 100.
        return DlnaProtocol.field(
            action(rendering, "GetVolume", "Channel" to "Master"),
            "CurrentVolume"
        ).toIntOrNull()?.coerceIn(0, 100)
    }

    fun volume(device: DlnaDevice, level: Int) {
        val rendering = device.rendering ?: return
        action(rendering, "SetVolume", "Channel" to "Master", "DesiredVolume" to level.coerceIn(0, 100).toString())
    }
}
