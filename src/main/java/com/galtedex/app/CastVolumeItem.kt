/*
 * Renders the cast device's volume as a percentage label and a 0–100 slider in a lazy list item. A
 * shared nullable volume overrides the device value while dragging; on release it is audited, sent
 * to the controller and cleared to null.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * LazyItemScope volume-slider row.
 */
class CastVolumeItem(
    private val state: CastState,
    private val volume: MutableState<Float?>,
    private val audit: (String, String?, Long) -> Unit,
    private val controller: CastController,
) {

    /** Volume readout and its slider. */
    @Composable
    fun LazyItemScope.Content() {
        // This is the TV's volume, not the phone's.
        val shown = volume.value?.toInt() ?: state.volume
        Text("电视音量  $shown%", color = MutedText, fontSize = 13.sp)
        // With no drag and no device volume, the slider sits at 0.
        Slider(
            value = (volume.value ?: state.volume?.toFloat() ?: 0f),
            onValueChange = { volume.value = it },
            onValueChangeFinished = {
                val finished = volume.value
                if (finished != null) {
                    // Truncation, not rounding: 57.8 is sent as 57. The audit carries the level as
                    // a string, and its numeric argument is 0.
                    val v = finished.toInt()
                    audit("cast_volume", v.toString(), 0)
                    controller.volume(v)
                }
                volume.value = null
            },
            valueRange = 0f..100f,
            enabled = !state.busy && !state.unreachable,
        )
    }
}
