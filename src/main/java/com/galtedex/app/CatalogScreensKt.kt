package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

// The ranking screen. It holds the ranking type, the loaded rows, the error
// and the loading state, and lays out the title bar, the type chips and the
// ranking list.
@Composable
fun RankingsScreen(api: YueApi, detail: (String) -> Unit, search: () -> Unit) {
    // Only the type survives recreation; rows, error and loading start fresh, so the effect loads
    // again.
    var type by rememberSaveable { mutableStateOf("hot") }
    var rows by remember { mutableStateOf<List<Series>>(emptyList()) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var loading by remember { mutableStateOf(true) }
    var reload by remember { mutableIntStateOf(0) }
    // Restarts whenever the chip changes or the retry handler bumps reload, cancelling any load
    // still running.
    LaunchedEffect(type, reload) {
        loading = true
        error = null
        // Cleared first so rows of the previous type never show under the newly chosen chip while
        // loading.
        rows = emptyList()
        try {
            rows = api.rankings(type).items
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e
        }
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
            listOf("hot" to "热门", "rising" to "上升", "new" to "最新").forEach { (key, label) ->
                ChoiceChip(label, type == key) { type = key }
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            if (loading) item { LoadingIndicator() }
            if (error != null) item { ErrorContent(error!!) { reload++ } }
            // The empty state appears only after a finished load that succeeded with no rows.
            if (!loading && error == null && rows.isEmpty()) item { EmptyState() }
            items(rows.size) { i ->
                val s = rows[i]
                // The index is zero-based, so index 4 reads "5th".
                val rank = when (i) {
                    0 -> "1st"
                    1 -> "2nd"
                    2 -> "3rd"
                    else -> "${i + 1}th"
                }
                RankingItem(rank, s.title, s.updateStatus ?: s.latestVolume ?: "精选", s.heat ?: s.typeLabels.firstOrNull() ?: "悦影集", s.coverUrl) { detail(s.id) }
            }
        }
    }
}
