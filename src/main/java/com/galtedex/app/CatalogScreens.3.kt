package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CatalogScreen(
    api: YueApi,
    detail: (String) -> Unit,
    search: () -> Unit,
    local: () -> Unit,
    history: () -> Unit,
    browse: () -> Unit,
    initialCategory: String = "all",
    filterMode: Boolean = false,
    back: (() -> Unit)? = null,
) {
    var category by rememberSaveable { mutableStateOf(initialCategory) }
    var rows by remember { mutableStateOf(listOf<Series>()) }
    var hero by remember { mutableStateOf<Series?>(null) }
    var cursor by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var moreError by remember { mutableStateOf<Throwable?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The home feed is shown only for the "all" category outside filter mode
    val isHome = category == "all" && !filterMode

    // Re-runs whenever the category or the retry counter changes; bumping `retry` reloads the same
    // category without changing it.
    LaunchedEffect(category, retry) {
        loading = true
        error = null
        moreError = null
        // Clears the previous category's results and cursor before fetching, so stale rows and a
        // stale next-page cursor never show under the new tab.
        rows = emptyList()
        hero = null
        cursor = null
        listState.scrollToItem(0)
        try {
            if (isHome) {
                val entry = api.home()
                hero = entry.featured.firstOrNull()
                // The first featured item becomes the hero. The rest of featured plus
                // recommendations are de-duplicated by id, then the hero and one fixed id are
                // dropped. Example: featured [A,B], recommendations [B,C,A] gives [B,C].
                rows = (entry.featured.drop(1) + entry.recommendations)
                    .distinctBy { it.id }
                    .filter { it.id != hero?.id && it.id != "ser_121b40523c845bf6f9844c0b" }
                cursor = entry.nextCursor
            } else {
                // The "all" category is sent as no category filter.
                val page = api.series(category.takeUnless { it == "all" })
                rows = page.items
                cursor = page.nextCursor
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception
        }
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        if (filterMode) {
            Box(Modifier.padding(horizontal = 12.dp)) {
                ScreenTitle("分类片库", null, "←", back)
            }
        } else CatalogToolbar(search, browse, local, history)
        // Checks `initialCategory`, not the current `category`, so the short-drama heading stays
        // for the whole screen.
        if (initialCategory == "short_drama" && !filterMode) {
            Box(Modifier.padding(horizontal = 16.dp)) {
                SectionHeading("短剧精选")
            }
        } else CategoryTabs(category) { selected ->
            category = selected
        }
        LazyColumn(state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            if (loading) item { LoadingRow() }
            if (error != null) item { ErrorItem { retry++ } }
            // The empty state appears only once loading has finished with no error, no rows and no
            // hero.
            if (!loading && error == null && rows.isEmpty() && hero == null) item { EmptyItem { retry++ } }
            hero?.let { featured -> item(key = "hero") { HeroBanner(featured, detail) } }
            val paired = rows.chunked(2)
            // Rows render two per line; an odd count leaves a single-item last pair.
            items(paired, key = { pair -> pair.joinToString { it.id } }) { pair -> SeriesRow(pair, detail) }
            if (moreError != null) item {
                LoadMoreErrorItem {
                    scope.launch {
                        loadingMore = true
                        moreError = null
                        try {
                            val page = cursor?.let { api.series(cursor = it, category = category.takeUnless { name -> name == "all" }) }
                            if (page != null) {
                                rows = rows + page.items
                                cursor = page.nextCursor
                            }
                        } catch (exception: Throwable) {
                            // Rethrows cancellation so a scope torn down mid-request does not set
                            // `moreError`.
                            if (exception is kotlinx.coroutines.CancellationException) throw exception
                            moreError = exception
                        } finally { loadingMore = false }
                    }
                }
            }
            // Load-more shows only while a cursor remains; after a failure the retry item replaces
            // it.
            if (cursor != null && moreError == null) item {
                LoadMoreItem {
                    scope.launch {
                        loadingMore = true
                        moreError = null
                        try {
                            val page = cursor?.let { api.series(cursor = it, category = category.takeUnless { name -> name == "all" }) }
                            if (page != null) {
                                rows = rows + page.items
                                cursor = page.nextCursor
                            }
                        } catch (exception: Throwable) {
                            if (exception is kotlinx.coroutines.CancellationException) throw exception
                            moreError = exception
                        } finally { loadingMore = false }
                    }
                }
            }
        }
    }
}
