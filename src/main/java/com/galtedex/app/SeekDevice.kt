/*
 * Forwards the given position to the client's seek call for the device.
 */
package com.galtedex.app

internal suspend fun seekDevice(commands: DlnaClient, device: DlnaDevice, position: Long) {
    commands.seek(device, position)
}
