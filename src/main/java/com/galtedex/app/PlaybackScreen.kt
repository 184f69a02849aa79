/*
 * Builds the video playback screen: it creates one ExoPlayer per target, resolves either a local
 * content URI or an online playback session into a media item, and hands the player and cast state
 * to PlayerPresentation. A loading effect keyed on target, reload counter and quality does the
 * resolution; other code requests a new attempt by changing one of those keys, most often by
 * incrementing reload. Error, buffering, renewal and retry flags are held as State objects so that
 * listener and cast helpers write the same values the screen reads. A once-a-second loop feeds
 * telemetry and saves progress, and lifecycle stop and disposal also save.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlayerScreen(api: YueApi, store: LocalStore, target: PlayTarget, back: () -> Unit, reselect: () -> Unit, nextEpisode: (PlayTarget) -> Unit, openRelated: (String) -> Unit = {}) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on target, so a new target builds a new player; the DisposableEffect keyed on player
    // then disposes the old one.
    val player = remember(target) { ExoPlayer.Builder(context).build().apply { setHandleAudioBecomingNoisy(true) } }
    // The callback forwards every report to api.accounts; when accounts is null the report is
    // skipped.
    val telemetry = remember(target) { PlaybackTelemetry { id, seq, watch, pos, dur, done, owner, startedAt -> api.accounts?.playback(id, seq, watch, pos, dur, done, owner, startedAt) } }
    // Not keyed on target, so a cast connection survives switching episodes and is closed only
    // when the screen leaves composition.
    val castController = remember { CastController(context) }
    val cast by castController.state.collectAsState()
    DisposableEffect(castController) { onDispose { castController.close() } }
    // Each state is kept both as a State holder and as a delegated var, so the holder can be
    // passed to helpers while this function reads and writes the var.
    val returnPositionState = remember(target) { mutableStateOf<Long?>(null) }
    var returnPosition by returnPositionState
    val returnPausedState = remember(target) { mutableStateOf(false) }
    var returnPaused by returnPausedState
    val errorState = remember(target) { mutableStateOf<String?>(null) }
    var error by errorState
    val bufferingState = remember(target) { mutableStateOf(true) }
    var buffering by bufferingState
    val isPlayingState = remember(target) { mutableStateOf(false) }
    var isPlaying by isPlayingState
    var position by remember(target) { mutableLongStateOf(0L) }
    var duration by remember(target) { mutableLongStateOf(0L) }
    val reloadState = remember(target) { mutableIntStateOf(0) }
    var reload by reloadState
    val hasPlayedState = remember(target) { mutableStateOf(false) }
    var hasPlayed by hasPlayedState
    var session by remember(target) { mutableStateOf<PlaybackSession?>(null) }
    val desiredQualityState = remember(target) { mutableStateOf("auto") }
    var desiredQuality by desiredQualityState
    val renewNextState = remember(target) { mutableStateOf(false) }
    var renewNext by renewNextState
    val renewalTriedState = remember(target) { mutableStateOf(false) }
    var renewalTried by renewalTriedState
    val retryCountState = remember(target) { mutableIntStateOf(0) }
    var retryCount by retryCountState
    val local = target.local
    // Online keys embed both ids, and a null id is rendered as the text null, for example
    // online:null:null.
    val mediaKey = local?.let { "local:${it.uri}" } ?: "online:${target.series?.id}:${target.episode?.id}"
    // Series A with episode B gives "A · B"; a missing title is dropped, leaving just "A".
    val title = local?.name ?: listOfNotNull(target.series?.title, target.episode?.title).joinToString(" · ")

    // Saves the local or remote position for this media; skipped while another item is casting.
    fun save(completed: Boolean = false) = savePlayback(castController, mediaKey, player, telemetry, store, target, title, hasPlayedState, completed)

    // Forwards the screen's state holders so the helper can update error, buffering and quality
    // for this screen.
    suspend fun startCast(device: DlnaDevice, initialPosition: Long, durationMs: Long): Boolean =
        startCast(player, castController, telemetry, api, target, lifecycleOwner, mediaKey, store, title, hasPlayedState, desiredQualityState, errorState, bufferingState, device, initialPosition, durationMs)

    // Keyed on player so the observer is re-registered for each new player; stopping the app saves
    // progress before pausing.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                save()
                player.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                if (playing) hasPlayed = true
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                buffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_ENDED) save(completed = true)
            }

            override fun onPlayerError(playbackError: PlaybackException) {
                if (local == null && !renewalTried && playbackError.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                    // Renew the stream once when the server rejects it.
                    renewalTried = true
                    renewNext = true
                    reload++
                } else {
                    error = if (local != null) "本地文件已失效或无法读取，请重新选择。" else messageFor(playbackError)
                    buffering = false
                }
            }
        }
        // The listener added to the player is handed the screen's state holders, reload counter
        // and nextEpisode callback.
        val screenListener = PlaybackScreenListener(mediaKey, player, store, api, castController, telemetry, target, title, errorState, hasPlayedState, reloadState, renewNextState, renewalTriedState, bufferingState, isPlayingState, retryCountState, nextEpisode, scope, context)
        player.addListener(screenListener)
        // save is called before release, so it is given a player that has not yet been released.
        onDispose {
            save()
            player.removeListener(screenListener)
            player.release()
        }
    }
    // Re-runs whenever target, reload or desiredQuality changes; a running attempt is cancelled
    // first, which is why CancellationException is rethrown rather than shown as an error.
    LaunchedEffect(target, reload, desiredQuality) {
        error = null
        buffering = true
        try {
            // Honor the cellular setting before starting online playback.
            if (local == null &&
                !context.getSharedPreferences("playback", Context.MODE_PRIVATE).getBoolean("allowCellular", true)
            ) {
                // With no active network the capabilities are null, the check fails, and playback
                // proceeds.
                val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val active = connectivity.activeNetwork
                val capabilities = active?.let(connectivity::getNetworkCapabilities)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                    error = "设置已关闭移动网络播放。请连接 Wi-Fi 或修改设置。"
                    buffering = false
                    return@LaunchedEffect
                }
            }
            // Completed entries are ignored, so a finished item with no other position source
            // starts from zero.
            val history = store.histories().firstOrNull { item -> item.mediaKey == mediaKey && !item.completed }
            // A pending return position wins outright; otherwise the larger of history and live
            // player position is used, e.g. history 30000 and player 45000 gives 45000.
            val initialPosition = returnPosition ?: maxOf(
                history?.positionMs ?: 0L,
                if (player.currentMediaItem != null) player.currentPosition.coerceAtLeast(0) else 0L,
            )
            // The return position is used for only one attempt.
            returnPosition = null
            val connectedDevice = castController.state.value.device
            // A connected receiver takes over before local playback starts.
            if (connectedDevice != null && local == null) {
                val connected = startCast(connectedDevice, initialPosition, target.episode?.durationMs ?: 0L)
                // If the cast start failed but a device is still connected, local playback is not
                // started either.
                if (connected || castController.state.value.device != null) { buffering = false; return@LaunchedEffect }
            }
            val localUri = local?.let {
                // Opening the descriptor throws if the stored permission is gone; the catch below
                // turns that into the local-file message.
                val parcelDescriptor = context.contentResolver.openFileDescriptor(Uri.parse(it.uri), "r") ?: throw FileNotFoundException()
                // Validate the saved permission before handing the URI to ExoPlayer.
                parcelDescriptor.use {}
                it.uri
            }
            val playbackSession = if (localUri == null) {
                val seriesId = requireNotNull(target.series?.id)
                val episodeId = requireNotNull(target.episode?.id)
                val active = session
                // Only a token-expiry renewal refreshes the existing session.
                val renewThisAttempt = renewNext && active != null
                renewNext = false
                if (active != null && renewThisAttempt) {
                    try {
                        // Keeps the earlier viewingId and ownerToken so the refreshed session
                        // continues the same viewing.
                        api.refresh(active.sessionId).copy(viewingId = active.viewingId, ownerToken = active.ownerToken)
                    } catch (renewError: ApiFailure) {
                        // An expired session falls back to a new playback session.
                        if (renewError.code != "SESSION_EXPIRED") throw renewError
                        api.playback(seriesId, episodeId, desiredQuality, clientViewId = telemetry.clientViewId)
                    }
                } else api.playback(seriesId, episodeId, desiredQuality, clientViewId = telemetry.clientViewId)
            } else null
            // The session is stored for the presentation, which receives it as its session
            // parameter.
            playbackSession?.let { telemetry.bind(it.viewingId, it.ownerToken); session = it }
            val streamUrl = localUri ?: requireNotNull(playbackSession).manifestUrl
            // Resolve the stream's MIME type before building the media item.
            val streamMime = playbackSession?.let { api.mediaMimeType(it.manifestUrl) }
          player.setMediaItem(
              MediaItem.Builder().setUri(streamUrl).apply { if (streamMime != null) setMimeType(streamMime) }.build(),
          )
          // A zero position skips the seek, so reselect after the end plays from the start.
          if (initialPosition > 0) player.seekTo(initialPosition)
          // A return from casting can resume paused; the flag is cleared so later reloads
          // autoplay.
          player.playWhenReady = !returnPaused
          returnPaused = false
          player.prepare()
          // Speed comes from the same playback preferences, defaulting to 1.
          player.setPlaybackSpeed(context.getSharedPreferences("playback", Context.MODE_PRIVATE).getFloat("speed", 1f))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A rejected or missing persisted permission cannot be fixed by retrying the same URI.
            when {
                // Only the first token expiry per target reloads; renewNext makes the next attempt
                // refresh the stored session if there is one.
                local == null && failure is ApiFailure && failure.code == "PLAYBACK_TOKEN_EXPIRED" && !renewalTried -> {
                    // Self-heal one token expiry without retrying an ordinary failure.
                    renewalTried = true; renewNext = true; reload++
                }
                // Two retries at most: retryCount 0 becomes 1 with a 1 s wait, then 2 with a 2 s
                // wait, and a third failure shows the error.
                local == null && (failure is ApiFailure && failure.code in setOf("SERVER_UNAVAILABLE", "MEDIA_UNAVAILABLE") || failure is IOException) && retryCount < 2 -> {
                    // Short bounded retry for transient server or network failures.
                    retryCount += 1; delay(retryCount * 1_000L); reload++
                }
                else -> {
                    // Local failures always show the fixed local-file message, whatever the cause.
                    error = if (local != null) "本地文件已失效或无法读取，请重新选择。" else messageFor(failure)
                    buffering = false
                }
            }
        }
    }

    // Poll the player once a second, report watch time and save progress every ten playing seconds.
    LaunchedEffect(player) {
        // Wall time between ticks is measured with elapsedRealtime, so a delayed tick reports its
        // real length.
        var previousMark = SystemClock.elapsedRealtime()
        var completedSeconds = 0
        delay(1_000)
        while (true) {
            position = player.currentPosition.coerceAtLeast(0)
            duration = player.duration.coerceAtLeast(0)
            val now = SystemClock.elapsedRealtime()
            val remote = castController.state.value
            // Remote playback counts only while the receiver is reachable and playing this same
            // mediaKey.
            val castingCurrent = remote.playing && !remote.unreachable && remote.mediaKey == mediaKey
            telemetry.tick(elapsedMs = now - previousMark, playing = isPlaying || castingCurrent)
            previousMark = now
            if (isPlaying || castingCurrent) {
                // Counts consecutive playing seconds; any paused tick resets it, so saves happen
                // after ten unbroken seconds.
                completedSeconds++
                if (completedSeconds >= 10) {
                    save()
                    // Ten seconds of steady playback restores the full retry budget.
                    retryCount = 0
                    completedSeconds = 0
                }
            } else completedSeconds = 0
            delay(1_000)
        }
    }

    // While a device is connected, the remote state replaces local values and local errors are
    // hidden.
    val displayedRemoteActive = cast.device != null
    PlayerPresentation(
        api = api,
        store = store,
        target = target,
        player = player,
        title = title,
        isPlaying = if (displayedRemoteActive) cast.playing else isPlaying,
        isBuffering = if (displayedRemoteActive) cast.busy else buffering,
        position = if (displayedRemoteActive) cast.position else position,
        duration = if (displayedRemoteActive) cast.duration else duration,
        error = if (displayedRemoteActive) null else error,
        session = session,
        quality = desiredQuality,
        castController = castController,
        castState = cast,
        selectDevice = { device -> scope.launch { castStartRequest(device, player, castController, telemetry, api, target, lifecycleOwner, mediaKey, store, title, hasPlayedState, desiredQualityState, errorState, bufferingState) } },
        useThisDevice = { force -> scope.launch { castDisconnectAndResume(castController, mediaKey, force, player, telemetry, store, api, target, title, hasPlayedState, returnPositionState, returnPausedState, reloadState) } },
        stop = { scope.launch { playerScreenExit(castController, back) { save() } } },
        reselect = { if (local != null) reselect() else {
            // After the end, reselect restarts telemetry and forces a start at zero instead of the
            // saved end position.
            if (player.playbackState == Player.STATE_ENDED) { telemetry.restart(); returnPosition = 0L; hasPlayed = false }
            retryCount = 0
            // Online reselect just reruns the loading effect with a fresh retry budget.
            reload++
        } },
        changeQuality = { quality ->
            if (desiredQuality != quality) {
                // Progress is saved before the quality key changes, since the change restarts
                // loading.
                save()
                api.accounts?.event("play_quality", seriesId = target.series?.id, detail = quality)
                desiredQuality = quality
                // Clearing the renewal flags lets the new quality fetch a fresh session and get
                // its own renewal attempt.
                renewNext = false
                renewalTried = false
                retryCount = 0
            }
        },
        selectEpisode = { episode ->
            save()
            api.accounts?.event("episode_select", seriesId = target.series?.id, episodeId = episode.id)
            nextEpisode(PlayTarget(series = target.series, episode = episode))
        },
        openRelated = openRelated,
    )
}
