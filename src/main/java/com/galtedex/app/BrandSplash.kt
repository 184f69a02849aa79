/*
 * Shows a full-screen white splash with the brand mark, title, tagline and a thin progress bar,
 * then fades itself out and reports completion through a callback. One coroutine, started on first
 * composition, drives three Animatable values: the mark's entrance, the bar fill and the overlay
 * opacity. The graphicsLayer blocks and the bar's width fraction read these values, so the layout
 * follows each animation frame. The callback fires only after the fade ends, about 1.6 seconds
 * (1250 + 100 + 250 ms) after the splash appears.
 */
package com.galtedex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BrandSplash(finished: () -> Unit) {
    // Each Animatable is remembered so its value survives recomposition; entrance and progress run
    // from 0 to 1, and opacity runs from 1 to 0.
    val entrance = remember { Animatable(0f) }
    val opacity = remember { Animatable(1f) }
    val progress = remember { Animatable(0f) }
    // The effect below is keyed on Unit and never restarts, so this holder lets it call the
    // callback passed most recently rather than the one captured at first composition.
    val latestFinished by rememberUpdatedState(finished)
    LaunchedEffect(Unit) {
        // The mark's entrance runs alongside the progress bar fill.
        launch { entrance.animateTo(1f, tween(650, easing = FastOutSlowInEasing)) }
        // This call suspends for the full 1250 ms, so the 650 ms entrance has already finished
        // before the pause and fade begin.
        progress.animateTo(1f, tween(1250))
        delay(100L)
        opacity.animateTo(0f, tween(250))
        // Invoked only once the overlay has reached zero opacity.
        latestFinished()
    }
    // A layer alpha fades the white background along with its content; the clickable with no
    // indication and an empty handler absorbs taps while the splash is shown.
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = opacity.value }.background(Color.White)
            .clickable(remember { MutableInteractionSource() }, null, onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.graphicsLayer {
                alpha = entrance.value
                // Scale grows from 0.88 at entrance 0 to 1.0 at entrance 1, for example 0.94
                // halfway.
                scaleX = .88f + entrance.value * .12f
                scaleY = scaleX
                // Starts 24 pixels below the resting position and reaches zero offset as the
                // entrance completes.
                translationY = (1f - entrance.value) * 24f
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.brand_symbol),
                contentDescription = "悦映集 Logo",
                modifier = Modifier.size(112.dp)
            )
            Spacer(Modifier.height(24.dp))
            Text("悦映集", color = DarkText, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            Spacer(Modifier.height(10.dp))
            Text("好故事，随时看", color = MutedText, fontSize = 14.sp, letterSpacing = 2.sp)
            Spacer(Modifier.height(40.dp))
            Box(
                Modifier.width(96.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(PageGray),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill width is the progress fraction of the 96 dp track, so 0.5 gives 48 dp.
                Box(Modifier.fillMaxWidth(progress.value).fillMaxHeight().background(Coral))
            }
        }
        // This text is aligned to the outer Box's bottom edge, outside the animated column, so it
        // only fades with the overlay; navigationBarsPadding keeps it above the navigation bar.
        Text("GALTEDEX", Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 38.dp), color = MutedText, fontSize = 10.sp, letterSpacing = 4.sp)
    }
}
