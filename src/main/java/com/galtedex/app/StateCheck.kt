/*
 * True only when the device reports PLAYING or PAUSED_PLAYBACK.
 */
package com.galtedex.app

internal class StateCheck(private val client: DlnaClient, private val device: DlnaDevice) {
    suspend operator fun invoke(): Boolean =
        client.state(device) in setOf("PLAYING", "PAUSED_PLAYBACK")
}
