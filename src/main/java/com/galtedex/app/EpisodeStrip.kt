package com.galtedex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.EpisodeStrip(series: Series, sheet: MutableState<String>, target: PlayTarget, cast: CastState, selectEpisode: (Episode) -> Unit) {
    SectionHeading("选集", "全部 ${series.episodes.size} 集 ›") { sheet.value = "episodes" }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only the first 12 episodes appear inline; the heading shows the full count and opens the
        // full list. Taps are ignored while casting is busy. No episode is highlighted when the
        // target has none.
        series.episodes.take(12).forEach { ep ->
            EpisodeButton(ep, ep.id == target.episode?.id) { if (!cast.busy) selectEpisode(ep) }
        }
    }
}
