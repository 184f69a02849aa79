/*
 * Returns the device's playback position from the client's position call, unchanged.
 */
package com.galtedex.app

internal suspend fun pollProgress(commands: DlnaClient, device: DlnaDevice) = commands.position(device)
