/*
 * Connects a PlayerGestureView to an ExoPlayer, the window brightness and the music stream volume,
 * and draws a floating feedback overlay. The gesture view calls the boost callbacks for
 * hold-to-speed, through a HoldPlaybackSpeed built on the player's speed getter and setter, and
 * the level callbacks for brightness or volume drags. Those callbacks write Compose state, which
 * drives the overlay. Effects cancel any running gesture when playback stops, the host pauses or
 * resetKey changes, and put back the brightness captured on entry when the composable leaves.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun VideoGestureSurface(
    player: ExoPlayer,
    gestureView: PlayerGestureView,
    enabled: Boolean,
    resetKey: Any,
    onTap: () -> Unit,
    onGesture: () -> Unit,
    audit: (String, String) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on context, so the AudioManager is looked up again only when the context changes.
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Captured once per activity, before any drag changes it, and written back on dispose. It is
    // -1f when there is no activity or window.
    val originalBrightness = remember(activity) { activity?.window?.attributes?.screenBrightness ?: -1f }
    // Rebuilt only for a new player. It gets lambdas rather than the player, so it reads and sets
    // the speed through them.
    val controller = remember(player) {
        HoldPlaybackSpeed(
            { player.playbackParameters.speed },
            { speed -> player.setPlaybackSpeed(speed) }
        )
    }
    var boosting by remember { mutableStateOf(false) }
    var label by remember { mutableStateOf<String?>(null) }
    // Fraction in 0..1 shown by the progress bar. initialLevel is the value when the drag began,
    // and each drag delta is applied to that start value rather than added up.
    var level by remember { mutableFloatStateOf(0f) }
    var initialLevel by remember { mutableFloatStateOf(0f) }
    var levelIsBrightness by remember { mutableStateOf(true) }
    var levelActive by remember { mutableStateOf(false) }
    // Starts at 1 so the divisions by volumeMax can never divide by zero.
    var volumeMax by remember { mutableIntStateOf(1) }
    var lastVolume by remember { mutableIntStateOf(0) }
    // Bumped on every finish, so the hide timer restarts even when levelActive was already false.
    var feedbackVersion by remember { mutableIntStateOf(0) }
    // Lets the callbacks set in SideEffect always call the newest audit lambda.
    val currentAudit by rememberUpdatedState(audit)

    // Abort any running gesture when playback stops or the host pauses.
    DisposableEffect(player, lifecycle) {
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!playWhenReady) gestureView.cancelGesture()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE, Player.STATE_ENDED -> gestureView.cancelGesture()
                }
            }
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) gestureView.cancelGesture()
        }
        player.addListener(listener)
        lifecycle.addObserver(observer)
        // Runs when the player or lifecycle changes or the composable leaves. It also ends the
        // speed controller, so a boost cannot outlive this surface.
        onDispose {
            gestureView.cancelGesture()
            controller.end()
            player.removeListener(listener)
            lifecycle.removeObserver(observer)
        }
    }
    // Restore the window brightness that was in effect before any gesture.
    DisposableEffect(activity) {
        onDispose {
            activity?.window?.let { window ->
                val params = window.attributes
                // When nothing had overridden the window, this writes back the negative value,
                // which means system default.
                params.screenBrightness = originalBrightness
                window.attributes = params
            }
        }
    }
    // Also runs on first composition, and again whenever resetKey changes.
    LaunchedEffect(resetKey) {
        gestureView.cancelGesture()
    }
    // Hide the level label shortly after the gesture ends.
    LaunchedEffect(feedbackVersion, levelActive) {
        if (!levelActive) {
            delay(700)
            label = null
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // Runs after every composition, so the gesture view always holds callbacks that see the
        // current enabled, onTap and onGesture values.
        SideEffect {
            gestureView.tap = onTap
            // Returns whether the boost started. It starts only when gestures are enabled and the
            // player is actually playing.
            gestureView.beginBoost = {
                if (enabled && player.isPlaying) {
                    controller.begin()
                    boosting = true
                    label = null
                    onGesture()
                    currentAudit("play_speed", "hold:2.0")
                    true
                } else false
            }
            // The active guard makes repeated end calls harmless. The audit logs the speed read
            // back from the player after ending.
            gestureView.endBoost = {
                if (controller.active) {
                    controller.end()
                    boosting = false
                    currentAudit("play_speed", "restore:${player.playbackParameters.speed}")
                }
            }
            gestureView.beginLevel = { brightness ->
                levelIsBrightness = brightness
                levelActive = true
                onGesture()
                if (!brightness) {
                    // Read at the start of each volume drag, because the device maximum and
                    // current volume can change between gestures.
                    volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                    lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                }
                initialLevel = if (brightness) {
                    // A negative window brightness means "system default", so fall back to the system setting.
                    activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f }
                        ?: (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)
                } else {
                    (lastVolume.toFloat() / volumeMax)
                }
                level = initialLevel
            }
            gestureView.changeLevel = { brightness, delta ->
                if (brightness) {
                    // Brightness cannot go below 0.02. For example, a start of 0.3 with a delta of
                    // -0.5 gives 0.02.
                    level = adjustedLevel(initialLevel, delta, 0.02f)
                    activity?.window?.let { window ->
                        if (window.attributes.screenBrightness != level) {
                            val params = window.attributes
                            params.screenBrightness = level
                            window.attributes = params
                        }
                    }
                    label = "亮度 ${(level * 100).roundToInt()}%"
                } else {
                    // Maps the fraction to a volume step. For example, 0.4 + 0.25 = 0.65, and 0.65
                    // × 15 = 9.75 rounds to step 10.
                    val target = (adjustedLevel(initialLevel, delta) * volumeMax).roundToInt()
                    // Skips the call when the device volume is fixed or the step is unchanged.
                    if (!audioManager.isVolumeFixed && lastVolume != target) {
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                        } catch (_: SecurityException) {}
                        // Reads the volume back so lastVolume shows what the system applied,
                        // including after a swallowed SecurityException.
                        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    }
                    // Derived from the real step, so the bar snaps to whole volume steps rather
                    // than following the finger.
                    level = lastVolume.toFloat() / volumeMax
                    label = if (audioManager.isVolumeFixed) "请使用设备音量键" else "音量 ${(level * 100).roundToInt()}%"
                }
            }
            // The audit is written only when the value changed. Its percentage is rounded, so
            // 0.655 logs as 66.
            gestureView.finishLevel = {
                levelActive = false
                feedbackVersion += 1
                if (level != initialLevel) {
                    currentAudit("setting_change", "player_${if (levelIsBrightness) "brightness" else "volume"}:${(level * 100).roundToInt()}")
                }
            }
            // Refreshed on each composition, so the view sees enabled changes without being
            // recreated.
            gestureView.gesturesEnabled = enabled
        }
        // Boost feedback takes priority over a level label and is placed at the top center instead
        // of the middle.
        if (boosting || label != null) {
            Column(
                modifier = Modifier
                    .align(if (boosting) Alignment.TopCenter else Alignment.Center)
                    .padding(top = if (boosting) 54.dp else 0.dp)
                    .background(Color(0xD91A1A1A), RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    if (boosting) "▶▶  2 倍速播放中" else label.orEmpty(),
                    color = Color.White,
                    fontSize = 14.sp
                )
                // The progress bar appears only with level feedback, never during a boost.
                if (!boosting) {
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator(
                        progress = { level },
                        modifier = Modifier.width(112.dp).height(3.dp),
                        color = Color.White,
                        trackColor = Color(0x55777777)
                    )
                }
            }
        }
    }
}

// The level where the gesture started, moved by the drag fraction and kept within minimum..1.
private fun adjustedLevel(initial: Float, delta: Float, minimum: Float = 0f): Float = (initial + delta).coerceIn(minimum, 1f)
