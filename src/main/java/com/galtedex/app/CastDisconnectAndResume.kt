/*
 * Saves local playback, reports a cast_disconnect event and disconnects the cast session. When
 * disconnect yields a cast position, it writes the resume position and paused flag into shared
 * Compose state. It then increments the reload counter so local playback restarts from there.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun castDisconnectAndResume(
    castController: CastController, mediaKey: String, force: Boolean,
    player: ExoPlayer, telemetry: PlaybackTelemetry, store: LocalStore, api: YueApi, target: PlayTarget,
    title: String, hasPlayed: MutableState<Boolean>, returnPosition: MutableState<Long?>,
    returnPaused: MutableState<Boolean>, reload: MutableIntState
) {
    savePlayback(castController, mediaKey, player, telemetry, store, target, title, hasPlayed)
    api.accounts?.event("cast_disconnect", seriesId = target.series?.id)
    // Compared before disconnect is called, while the controller's state still names the cast
    // media.
    val sameMedia = castController.state.value.mediaKey == mediaKey
    castController.disconnect(force)?.let { castPosition ->
        // Resume from the cast position for the same media, otherwise from the unfinished history entry
        returnPosition.value = if (sameMedia) castPosition else store.histories().firstOrNull { it.mediaKey == mediaKey && !it.completed }?.positionMs ?: 0L
        // A forced disconnect resumes paused, otherwise playing; incrementing reload is what
        // triggers the local reload.
        returnPaused.value = force; reload.intValue += 1
    }
}
