/*
 * Returns the device's state from the client's state call, unchanged.
 */
package com.galtedex.app

internal suspend fun pollStatus(commands: DlnaClient, device: DlnaDevice) = commands.state(device)
