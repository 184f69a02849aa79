/*
 * Passes the value to the client's two-argument volume call for the device.
 */
package com.galtedex.app

internal suspend fun setVolume(commands: DlnaClient, device: DlnaDevice, value: Int) {
    commands.volume(device, value)
}
