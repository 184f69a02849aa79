/*
 * Renders a seek bar, elapsed and total times, and a play/pause button for a cast session inside a
 * lazy list item. The shared nullable position holds the drag value: while non-null it overrides
 * the device-reported position, and on release it is audited, sent to the controller as a seek,
 * then cleared back to null.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * LazyItemScope seek+transport row.
 */
class CastSeekItem(
    private val state: CastState,
    private val position: MutableState<Float?>,
    private val audit: (String, String?, Long) -> Unit,
    private val controller: CastController,
) {

    /**
     * Seek bar + timestamps + play/pause.
     */
    @Composable
    fun LazyItemScope.Content() {
        // While dragging, the slider shows the local position instead of the
        // device's reported one.
        val live = position.value
        // The elvis binds before coerceIn, so only the device position is clamped, to
        // 0..max(duration, 1); with duration 0 and position 5000 the slider shows 1.
        val shown = live ?: state.position.toFloat()
            .coerceIn(0f, state.duration.coerceAtLeast(1L).toFloat())
        Slider(
            value = shown,
            onValueChange = { position.value = it },
            onValueChangeFinished = {
                val finished = position.value
                if (finished != null) {
                    // The audit happens before the seek, with the position truncated to Long;
                    // 12345.9 becomes 12345 in both calls.
                    audit("cast_seek", null, finished.toLong())
                    controller.seek(finished.toLong())
                }
                position.value = null
            },
            valueRange = 0f..state.duration.coerceAtLeast(1L).toFloat(),
            enabled = state.canSeek && state.hasPosition && state.duration > 0 &&
                !state.busy && !state.unreachable,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The elapsed time follows the drag while one is active, so the label previews the
            // target before any seek is sent.
            Text(formatTime(live?.toLong() ?: state.position), color = MutedText, fontSize = 12.sp)
            Text(formatTime(state.duration), color = MutedText, fontSize = 12.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            // The audit event is picked from the playing state before the toggle, so it names the
            // action being requested.
            FilledTonalButton(
                onClick = {
                    audit(
                        if (state.playing) "cast_pause" else "cast_resume",
                        null,
                        0,
                    )
                    controller.toggle()
                },
                enabled = !state.busy && !state.unreachable,
            ) { CastPlayLabel(state.playing) }
        }
    }
}
