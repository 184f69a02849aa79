/*
 * Sends play to the device when play is true, and pause otherwise.
 */
package com.galtedex.app

internal suspend fun toggleDevice(play: Boolean, commands: DlnaClient, device: DlnaDevice) {
    if (play) commands.play(device) else commands.pause(device)
}
