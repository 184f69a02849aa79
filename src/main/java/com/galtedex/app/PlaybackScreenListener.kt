/*
 * Reacts to ExoPlayer events for the playback screen, mirroring buffering and playing status into
 * Compose state and saving progress whenever playback stops or ends. On end it can queue the next
 * playable episode. Errors are mapped by HTTP status to a one-time link renewal, delayed retries
 * or a user-facing message. Renewal and retries work by setting flags and incrementing the shared
 * reload counter that the screen watches.
 */
package com.galtedex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlaybackScreenListener(
    private val mediaKey: String,
    private val player: ExoPlayer, private val store: LocalStore,
    private val api: YueApi, private val castController: CastController,
    private val telemetry: PlaybackTelemetry, private val target: PlayTarget,
    private val title: String,
    private val error: MutableState<String?>, private val hasPlayed: MutableState<Boolean>,
    private val reload: MutableIntState, private val renewNext: MutableState<Boolean>,
    private val renewalTried: MutableState<Boolean>, private val buffering: MutableState<Boolean>,
    private val playing: MutableState<Boolean>, private val retryCount: MutableIntState,
    private val nextEpisode: (PlayTarget) -> Unit, private val scope: CoroutineScope,
    private val context: Context
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
        // Reaching READY clears the renewal flag, so a later expired link can be renewed once
        // again.
        if (playbackState == Player.STATE_READY) renewalTried.value = false
        if (playbackState == Player.STATE_ENDED) {
            // The trailing true marks this save as finished playback.
            savePlayback(castController, mediaKey, player, telemetry, store, target, title, hasPlayed, true)
            playing.value = false
            target.series?.let { series ->
                target.episode?.let { current ->
                    if (context.getSharedPreferences("playback", Context.MODE_PRIVATE).getBoolean("autoNext", true)) {
                        nextPlayableEpisode(series, current)?.let { nextEpisode(PlayTarget(series = series, episode = it)) }
                    }
                }
            }
        }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        // Each transition to playing starts a telemetry span; each pause or stop saves progress
        // instead.
        if (isPlaying) {
            hasPlayed.value = true
            telemetry.start(player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L))
        } else savePlayback(castController, mediaKey, player, telemetry, store, target, title, hasPlayed)
    }
    override fun onPlayerError(errorValue: PlaybackException) {
        // Errors are ignored while a cast device is connected or connecting, since the local
        // player is not the active output then.
        if (castController.state.value.device != null || castController.state.value.connecting != null) return
        savePlayback(castController, mediaKey, player, telemetry, store, target, title, hasPlayed)
        api.accounts?.event("play_error", seriesId = target.series?.id, detail = errorValue.errorCodeName)
        val status = httpStatus(errorValue)
        // Local files get no renewal or retry; only a message is shown.
        if (target.local != null) {
            error.value = "本地文件无法解码或已失效，请重新选择。"
        } else when {
            // An expired play link is renewed once before giving up
            status == 410 && !renewalTried.value -> { renewalTried.value = true; renewNext.value = true; reload.intValue += 1 }
            status == 403 -> error.value = "播放授权已失效，请返回详情。"
            // Transient failures are retried up to twice with a growing delay
            status == 503 || errorValue.errorCodeName.startsWith("ERROR_CODE_IO_NETWORK") -> if (retryCount.intValue < 2) {
                retryCount.intValue += 1
                // The delay reads the already incremented count, so the first retry waits 1000 ms
                // and the second 2000 ms; a third failure shows the error.
                scope.launch { delay(retryCount.intValue * 1_000L); reload.intValue += 1 }
            } else error.value = "播放失败，请重试或返回。"
            else -> error.value = "播放失败，请重试或返回。"
        }
    }
}
