package com.galtedex.app

/**
 * This is the single-argument volume call; setVolume uses the two-argument form.
 */
internal suspend fun pollVolume(commands: DlnaClient, device: DlnaDevice) = commands.volume(device)
