package com.galtedex.app

internal suspend fun playerScreenExit(
    castController: CastController,
    back: () -> Unit,
    save: () -> Unit,
) {
    // Progress is saved before any disconnect, even when the screen then stays open.
    save()
    if (castController.state.value.device != null) {
        // Stay on the screen when the disconnect yields no result.
        castController.disconnect() ?: return
    }
    back()
}
