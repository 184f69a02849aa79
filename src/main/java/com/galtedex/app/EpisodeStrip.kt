/*
 * Shows a heading and a horizontally scrolling strip of episode number buttons inside a lazy list
 * item. Tapping the heading writes "episodes" into the shared sheet state. Each button is
 * highlighted when its episode id matches the play target's episode. Button taps reach
 * selectEpisode only while casting is not busy.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.EpisodeStrip(series: Series, sheet: MutableState<String>, target: PlayTarget, cast: CastState, selectEpisode: (Episode) -> Unit) {
    // The trailing text counts every episode in the series, not just the ones shown in the strip.
    SectionHeading("选集", "全部 ${series.episodes.size} 集 ›") { sheet.value = "episodes" }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only the first twelve entries in list order are shown, so a 30-episode series shows 12
        // buttons while the heading still reads 30. When target.episode is null, no button is
        // highlighted.
        series.episodes.take(12).forEach { ep ->
            EpisodeButton(ep, ep.id == target.episode?.id) { if (!cast.busy) selectEpisode(ep) }
        }
    }
}

// One episode number; the current one is highlighted and one that cannot be played is greyed out.
@Composable
fun EpisodeButton(episode: Episode, selected: Boolean, onClick: () -> Unit) {
    // Modifier order puts the background before clickable, and clickable is disabled for an
    // unplayable episode, so its onClick never fires. The background depends only on selected, so
    // a selected unplayable episode still gets the Coral fill.
    Box(
        Modifier.size(52.dp).background(if (selected) Coral else PageGray, RoundedCornerShape(8.dp))
            .clickable(enabled = episode.playable, onClick = onClick).semantics { contentDescription = "第 ${episode.number} 集" },
        contentAlignment = Alignment.Center
    ) {
        // The colour checks selected first: a selected episode is white even when unplayable, and
        // only unselected ones fall back to DarkText or MutedText.
        Text("${episode.number}", color = if (selected) Color.White else if (episode.playable) DarkText else MutedText, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}
