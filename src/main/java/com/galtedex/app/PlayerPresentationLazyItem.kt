/*
 * Renders a player screen's header as one lazy-list item: a title row and, only when a series is
 * present, a horizontally scrolling row of info chips. The class holds the series, the play target
 * and a shared synopsis flag. Calling the instance with a LazyItemScope composes the content. The
 * button only sets that flag to true, so showing and resetting the synopsis is left to whoever
 * owns the state.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PlayerPresentationLazyItem(
    private val series: Series?,
    private val target: PlayTarget,
    private val synopsis: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                    Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title uses the series title, then the local target's name, then an empty
                    // string. weight(1f) gives the text the width the button leaves, so a long
                    // title ellipsizes after two lines rather than pushing the button off the row.
                    Text(
                        series?.title ?: target.local?.name.orEmpty(),
                        Modifier.weight(1f),
                        color = DarkText,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Without a series there is no synopsis to open, so the button is left out.
                    if (series != null) {
                        TextButton(
                            onClick = { synopsis.value = true },
                            content = { Text("简介") }
                        )
                    }
                }
                if (series != null) {
                    // horizontalScroll lets chips beyond the screen width scroll sideways instead
                    // of wrapping.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        val genres = series.genres
                        // Year, genres and badge chips; missing or blank entries are skipped
                        val badges = listOfNotNull(
                            series.year?.toString(),
                            genres.takeIf { it.isNotBlank() },
                            series.seriesBadge()
                        )
                        badges.forEach { badge ->
                            Text(
                                badge,
                                Modifier
                                    .background(PageGray, RoundedCornerShape(7.dp))
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                color = MutedText,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
    }
}

// The episode count as a chip: a finished series shows its total, any other its latest episode.
private fun Series.seriesBadge(): String? = when {
    // A count of zero or less yields null, which listOfNotNull drops, so no chip appears.
    episodeCount <= 0 -> null
    // The status must equal "completed" exactly. For example, 12 episodes with any other status
    // gives the second, in-progress form.
    status == "completed" -> "全 $episodeCount 集"
    else -> "更新至 $episodeCount 集"
}
