/*
 * Shows a ranked list of series for one of three ranking kinds, fetched through api.rankings and
 * fetched again whenever the selected chip or the retry counter changes. RankingsScreen owns all
 * state and passes plain values down to ChoiceChip, RankingItem and the loading, error and empty
 * panels, which keep no state of their own. A tap on a row hands the series id to the detail
 * callback, and the title bar's search action calls search. The file also holds getters and
 * setters over watch-screen state holders and thin composable wrappers that forward their
 * arguments unchanged to other screens.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

// The ranking screen. It holds the ranking type, the loaded rows, the error
// and the loading state, and lays out the title bar, the type chips and the
// ranking list.
@Composable
fun RankingsScreen(api: YueApi, detail: (String) -> Unit, search: () -> Unit) {
    // rememberSaveable keeps the chosen kind across activity recreation; the rows, error and
    // loading flags use plain remember and are rebuilt by the effect, which runs again on first
    // composition.
    var type by rememberSaveable { mutableStateOf("hot") }
    var rows by remember { mutableStateOf<List<Series>>(emptyList()) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Its value is never shown; it exists only as a key of the effect below, so any increment
    // forces a new fetch of the same kind.
    var reload by remember { mutableIntStateOf(0) }
    // Changing either key cancels the running fetch and starts a new one, so a fast chip switch
    // cannot let an older response land after a newer one.
    LaunchedEffect(type, reload) {
        loading = true
        error = null
        // Clearing the rows first stops the previous kind's list from showing under the newly
        // selected chip while the fetch runs.
        rows = emptyList()
        try {
            rows = api.rankings(type).items
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than stored, so switching kinds never flashes an
            // error panel; loading is then left true, which the restarted effect sets again
            // anyway.
            throw e
        } catch (e: Exception) {
            error = e
        }
        // Reached after both success and a caught failure, so the spinner always goes away once
        // the request settles.
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text("排行榜", color = DarkText, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            ActionIcon("search", "搜索", onClick = search)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            // Each pair is the key sent to the API and the label shown; the first key, "hot",
            // matches the initial value of type.
            listOf("hot" to "热门", "rising" to "上升", "new" to "最新").forEach { (key, label) ->
                ChoiceChip(label, type == key) { type = key }
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            if (loading) item { LoadingIndicator() }
            // error is a delegated var, so Kotlin cannot smart-cast it and the !! is needed; retry
            // bumps reload, which restarts the effect.
            if (error != null) item { ErrorContent(error!!) { reload++ } }
            // The empty panel appears only after a finished fetch that returned no rows and no
            // error, never during loading.
            if (!loading && error == null && rows.isEmpty()) item { EmptyState() }
            items(rows.size) { i ->
                val s = rows[i]
                // The index is zero-based, so index 4 reads "5th" and index 20 "21st"; 11th to 13th keep "th".
                val rank = when {
                    (i + 1) % 100 in 11..13 -> "${i + 1}th"
                    // The 11–13 branch must come first: index 110 gives 111, and 111 % 100 = 11
                    // yields "111th" before the i % 10 == 0 check could yield "111st".
                    i % 10 == 0 -> "${i + 1}st"
                    i % 10 == 1 -> "${i + 1}nd"
                    i % 10 == 2 -> "${i + 1}rd"
                    else -> "${i + 1}th"
                }
                // The status line falls back in order: a non-blank status, then an episode-count
                // label if the count is above zero, then a fixed label, so blank status with 0
                // episodes shows the fixed label. For genres "A · B" the label is "A"; for "  · B"
                // the first piece is blank, so it is "B".
                RankingItem(rank, s.title, s.status.ifBlank { null } ?: s.episodeCount.takeIf { it > 0 }?.let { "共 $it 集" } ?: "精选", s.genres.split(" · ").firstOrNull { it.isNotBlank() } ?: "悦影集", s.coverUrl) { detail(s.id) }
            }
        }
    }
}

// A rounded chip; the chosen one is filled with the accent colour.
@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color.White else DarkText,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Coral else PageGray)
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
    )
}

@Composable
private fun LoadingIndicator() = LoadingRow()

/**
 * Only this panel offers an action; its message comes from messageFor applied to the caught
 * exception.
 */
@Composable
private fun ErrorContent(error: Throwable, retry: () -> Unit) = StatePanel("榜单加载失败", messageFor(error), "重试", retry)

@Composable
private fun EmptyState() = StatePanel("暂无榜单", "榜单还在整理中，稍后再来看看。")

// Rank, cover, title, then the status line and the first genre; the top three ranks take the
// accent colour.
@Composable
private fun RankingItem(rank: String, title: String, status: String, label: String, coverUrl: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // Top-three highlighting matches the exact rank strings built in RankingsScreen, so
        // changing the suffix format there changes which rows turn the accent colour. The fixed
        // 44dp width keeps the covers aligned whatever the rank's length.
        Text(rank, color = if (rank in listOf("1st", "2nd", "3rd")) Coral else MutedText, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(44.dp))
        // With a 72dp width and a 0.72 ratio the cover is 72 / 0.72 = 100dp tall.
        PosterImage(coverUrl, Modifier.width(72.dp).aspectRatio(0.72f).clip(RoundedCornerShape(8.dp)), title)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column only the width left after rank, cover and spacer, which
        // is what lets the one-line ellipsis take effect.
        Column(Modifier.weight(1f)) {
            Text(title, color = DarkText, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Text(status, color = MutedText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(label, color = Coral, fontSize = 12.sp, maxLines = 1)
        }
    }
}

// Small state accessors used by the watch screen, plus wrappers that re-invoke each
// composable with its saved arguments when Compose needs to redraw it.
private fun readWatchSeries(seriesState: MutableState<Series?>): Series? = seriesState.value

/**
 * Writing to a MutableState notifies Compose, so any composable that read the value through the
 * getter recomposes.
 */
private fun writeWatchSeries(
    seriesState: MutableState<Series?>,
    series: Series?,
) {
    seriesState.value = series
}

private fun readWatchEpisode(episodeState: MutableState<Episode?>): Episode? = episodeState.value

private fun writeWatchEpisode(
    episodeState: MutableState<Episode?>,
    episode: Episode?,
) {
    episodeState.value = episode
}

private fun readWatchError(errorState: MutableState<Throwable?>): Throwable? = errorState.value

private fun writeWatchError(
    errorState: MutableState<Throwable?>,
    e: Throwable?,
) {
    errorState.value = e
}

/**
 * MutableIntState stores a primitive Int, so reading and writing intValue avoids boxing.
 */
private fun readWatchReload(reloadState: MutableIntState): Int = reloadState.intValue

private fun writeWatchReload(
    reloadState: MutableIntState,
    value: Int,
) {
    reloadState.intValue = value
}

/**
 * Parameters are forwarded in declaration order and must stay in step with CatalogScreen's
 * signature if it changes.
 */
@Composable
private fun restartCatalogScreen(
    api: YueApi,
    onDetail: (String) -> Unit,
    onSearch: () -> Unit,
    onBrowse: () -> Unit,
    onLocal: () -> Unit,
    onHistory: () -> Unit,
    selected: String,
    compact: Boolean,
    onMine: () -> Unit,
) { CatalogScreen(api, onDetail, onSearch, onBrowse, onLocal, onHistory, selected, compact, onMine) }

@Composable
private fun restartCatalogToolbar(
    onSearch: () -> Unit,
    onBrowse: () -> Unit,
    onLocal: () -> Unit,
    onHistory: () -> Unit,
) { CatalogToolbar(onSearch, onBrowse, onLocal, onHistory) }

@Composable
private fun restartCategoryTabs(
    selected: String,
    select: (String) -> Unit,
) { CategoryTabs(selected, select) }

/**
 * Arguments pass straight through in the same order, including the account manager and the logout
 * callback.
 */
@Composable
private fun restartMineScreen(
    store: LocalStore,
    onFavorites: () -> Unit,
    onHistory: () -> Unit,
    onDownloads: () -> Unit,
    onSettings: () -> Unit,
    onSignIn: () -> Unit,
    onOpenDetail: (History) -> Unit,
    manager: AccountManager,
    onLogout: () -> Unit,
) { MineScreen(store, onFavorites, onHistory, onDownloads, onSettings, onSignIn, onOpenDetail, manager, onLogout) }

@Composable
private fun restartProfileRow(
    icon: String,
    title: String,
    click: () -> Unit,
) { ProfileRow(icon, title, click) }

@Composable
private fun restartRankedSeriesCard(
    series: Series,
    rank: Int,
    onClick: () -> Unit,
) { RankedSeriesCard(series, rank, onClick) }

/**
 * Forwards to RankingsScreen above with the same three arguments.
 */
@Composable
private fun restartRankingsScreen(
    api: YueApi,
    detail: (String) -> Unit,
    search: () -> Unit,
) { RankingsScreen(api, detail, search) }

@Composable
private fun restartSearchScreen(
    api: YueApi,
    store: LocalStore,
    detail: (String) -> Unit,
    browse: () -> Unit,
    back: () -> Unit,
) { SearchScreen(api, store, detail, browse, back) }

/**
 * Forwards the series id and both callbacks to WatchScreen without change.
 */
@Composable
private fun restartWatchScreen(
    api: YueApi,
    store: LocalStore,
    id: String,
    back: () -> Unit,
    openRelated: (String) -> Unit,
) { WatchScreen(api, store, id, back, openRelated) }
