package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

// Loads a series and its start episode, then shows the player once both are known,
// or a title and status panels otherwise.
@Composable
fun WatchScreen(api: YueApi, store: LocalStore, id: String, back: () -> Unit, openRelated: (String) -> Unit) {
    // State is keyed on id, so opening another series starts empty rather than showing the
    // previous one.
    var series by remember(id) { mutableStateOf<Series?>(null) }
    var chosen by remember(id) { mutableStateOf<Episode?>(null) }
    var failed by remember(id) { mutableStateOf<Throwable?>(null) }
    var attempt by remember(id) { mutableIntStateOf(0) }
    // Keying on attempt lets the retry button rerun the load for the same id.
    LaunchedEffect(id, attempt) {
        failed = null
        try {
            val detail = api.detail(id)
            series = detail
            // 详情返回时，依据本地观看记录选定起播剧集。
            chosen = chooseStartEpisode(detail, store.histories())?.episode
        } catch (cause: CancellationException) {
            // Rethrow cancellation so a changed id, a retry or leaving the screen stops the load
            // instead of showing it as a failure.
            throw cause
        } catch (cause: Exception) {
            failed = cause
        }
    }
    // Local copies of the delegated state allow the null checks to smart-cast.
    val resolvedSeries = series
    val resolvedEpisode = chosen
    if (resolvedSeries != null && resolvedEpisode != null) {
        // Choosing another episode only swaps chosen; the loaded series is reused without another
        // request.
        PlayerScreen(api, store, PlayTarget(series = resolvedSeries, episode = resolvedEpisode), back, {}, { next -> chosen = next.episode }, openRelated)
    } else {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenTitle(resolvedSeries?.title ?: "剧集详情", null, "←", back)
            val failure = failed
            if (failure != null) {
                StatePanel("详情暂不可用", messageFor(failure), "重试") { attempt += 1 }
            } else if (resolvedSeries == null) {
                StatePanel("正在加载", "正在获取详情与选集…")
            } else {
                PosterImage(
                    resolvedSeries.coverUrl,
                    Modifier.fillMaxWidth().aspectRatio(1.78f).clip(RoundedCornerShape(10.dp)),
                    resolvedSeries.title
                )
                // Reached when details loaded but no start episode was chosen.
                StatePanel("暂无可播集", resolvedSeries.synopsis.ifBlank { "此作品当前没有可用的播放内容。" })
            }
        }
    }
}
