package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// Search screen: search bar with suggestions, recent searches and the hot list before a
// query is submitted, and the paged results after.
@Composable
fun SearchScreen(api: YueApi, store: LocalStore, detail: (String) -> Unit, browse: () -> Unit, back: () -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    var submitted by rememberSaveable { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf(Page(emptyList(), null)) }
    var hot by remember { mutableStateOf<List<Series>>(emptyList()) }
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var recentVersion by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var moreError by remember { mutableStateOf<Throwable?>(null) }
    var loading by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The hot list is optional; a failed load leaves it empty.
        try { hot = api.rankings("hot").items.take(10) } catch (e: Exception) { }
    }
    // Restarts on every keystroke and cancels the pending delay, so suggestions are fetched only
    // once typing pauses for 350 ms. Stale suggestions are cleared first, and none are fetched for
    // the query just submitted.
    LaunchedEffect(query) {
        suggestions = emptyList()
        if (query.isBlank() || query == submitted) return@LaunchedEffect
        delay(350)
        // Cancellation is rethrown so a superseded request ends quietly. Any other failure leaves
        // the suggestions empty.
        try { suggestions = api.suggestions(query.trim()) } catch (e: CancellationException) { throw e } catch (e: Exception) { }
    }
    fun submit(value: String) {
        // Trimmed before the length limit. A blank result does nothing.
        val first = limitSearchInput(value.trim())
        if (first.isBlank()) return
        query = first
        submitted = first
        keyboard?.hide(); focus.clearFocus()
        // A failure to record the recent search does not stop the search itself.
        runCatching { store.addSearch(first) }
        // Bumping this key makes the recent list reread the store.
        recentVersion++
        reload++
    }
    // Keyed on reload as well as submitted, so submitting the same text again, or retrying, runs
    // the search again. Results are not saved, so a restored submitted value fetches them again.
    LaunchedEffect(submitted, reload) {
        val q = submitted ?: return@LaunchedEffect
        // Clears the old page and both errors before fetching, so results from an earlier query
        // never show under a new one.
        results = Page(emptyList(), null); loading = true; error = null; moreError = null
        // A search cancelled by a newer submit is rethrown rather than shown as an error.
        try { results = api.search(q) } catch (error_: Exception) { if (error_ is CancellationException) throw error_; error = error_ }
        loading = false
    }
    // The store is read again only when recentVersion changes, not on every recomposition.
    val recent = remember(recentVersion) { store.searches() }
    Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 7.dp, end = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionIcon("back", "返回", onClick = back)
            Row(Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(23.dp)).background(PageGray).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon("search", Modifier.size(21.dp), MutedText); Spacer(Modifier.width(8.dp))
                // Any edit clears submitted, which switches the list back to suggestions and the
                // hot list.
                BasicTextField(
                    value = query,
                    onValueChange = { query = limitSearchInput(it); submitted = null },
                    modifier = Modifier.weight(1f).focusRequester(focusRequester), singleLine = true,
                    textStyle = TextStyle(color = DarkText, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit(query) }),
                    decorationBox = { inner -> if (query.isEmpty()) Text("搜索电影、剧集", color = MutedText, fontSize = 14.sp); inner() },
                )
                if (query.isNotEmpty()) IconButton({ query = ""; submitted = null }, Modifier.size(28.dp)) { Text("×") }
            }
            TextButton({ submit(query) }, enabled = query.isNotBlank(), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) { Text("搜索") }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
            if (recent.isNotEmpty()) item { RecentSearches(recent, store, { query = it }, { submit(it) }) }
            // A null submitted means no search is active, so the pre-search content is shown.
            if (submitted == null) {
                if (suggestions.isNotEmpty()) item { SuggestionList(suggestions, query, store, { query = it }) { submit(it) } }
                if (hot.isNotEmpty()) {
                    item { HotHeader() }
                    // A divider goes between rows, none after the last one.
                    items(hot.size) { i -> val s = hot[i]; HotRow(i, s) { keyboard?.hide(); detail(s.id) }; if (i != hot.lastIndex) Hairline() }
                }
                if (hot.isEmpty() && recent.isEmpty()) item { EmptyHint() }
            } else {
                item { ResultHeader(results) }
                if (loading) item { LoadingRow() }
                error?.let { item { ErrorRow(it) { reload++ } } }
                // "No results" appears only after a finished, successful search.
                if (!loading && error == null && results.items.isEmpty()) item { NoResultRow(browse) }
                items(results.items, key = { it.id }) { s -> ResultRow(s) { detail(s.id) } }
                moreError?.let { item { MoreErrorRow(submitted, scope, api, it, results, { results = it }, { moreError = it }, { loadingMore = it }) } }
                // The load-more row is hidden while the paging error row is shown in its place.
                if (results.nextCursor != null && moreError == null) item { LoadMoreRow(submitted, scope, api, loadingMore, results, { results = it }, { loadingMore = it }, { moreError = it }) }
            }
        }
    }
}
