/*
 * Seeks the device's playback to the startAt position held at construction.
 */
package com.galtedex.app

internal class SeekTo(
    private val client: DlnaClient,
    private val device: DlnaDevice,
    private val startAt: Long
) {
    suspend operator fun invoke() {
        client.seek(device, startAt)
    }
}
