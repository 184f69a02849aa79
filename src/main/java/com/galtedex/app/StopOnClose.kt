/*
 * Stops the device when a client exists; failures return inside a Result.
 */
package com.galtedex.app

internal class StopOnClose(
    private val controller: CastController,
    private val device: DlnaDevice
) {
    suspend operator fun invoke() = runCatching { controller.client?.stop(device) }
}
