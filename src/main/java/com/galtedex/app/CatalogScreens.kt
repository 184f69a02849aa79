/*
 * Compose screens for browsing the series catalog, searching it, the personal page and opening a
 * series to watch, all fed by YueApi and LocalStore. CatalogScreen and SearchScreen keep their
 * list state in MutableState holders and load the first page from a LaunchedEffect keyed on the
 * category or the submitted query, plus a counter. Later pages are appended by loadMore and
 * loadMoreSearch, which receive those holders, snapshot the key and counter before launching, and
 * drop a result if either has changed since. An INVALID_CURSOR failure bumps the counter, so the
 * effect restarts from the first page. MineScreen builds the profile page from stored histories
 * and account state, and WatchScreen fetches a series, picks a start episode from stored history
 * and hands both to PlayerScreen.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val APP_DOWNLOAD_URL = "https://downloads.example/download/app-latest.apk"
/**
 * Series id dropped from the home rows, from every page appended by loadMore and from the recent
 * histories on MineScreen.
 */
const val RETIRED_DEMO_SERIES_ID = "ser_121b40523c845bf6f9844c0b"

/**
 * Pairs of category key and tab label, listed in tab order. The key "all" is the home key:
 * CatalogScreen never sends it to api.series as a category and passes null instead.
 */
private val homeCategories = listOf(
    "all" to "首页",
    "short_drama" to "短剧",
    "tv" to "电视剧",
    "movie" to "电影",
    "anime" to "动漫",
    "variety" to "综艺"
)

/**
 * Scrollable strip with one tab per homeCategories entry; tapping a tab reports its key through
 * select. The selected tab gets bold dark text and a coral bar, and the strip ends with a divider.
 */
@Composable
internal fun CategoryTabs(selected: String, select: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        homeCategories.forEach { (key, label) ->
            Column(
                Modifier
                    .widthIn(min = 64.dp)
                    .clickable { select(key) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                Arrangement.Top,
                Alignment.CenterHorizontally
            ) {
                Text(label, color = if (selected == key) DarkText else MutedText, fontSize = 16.sp, fontWeight = if (selected == key) FontWeight.Bold else FontWeight.Normal)
                Spacer(Modifier.height(8.dp))
                // The bar is laid out for every tab and only its colour changes, so selected and
                // unselected tabs keep the same height and the row does not jump when the
                // selection moves.
                Box(Modifier.size(20.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(if (selected == key) Coral else Color.Transparent))
            }
        }
    }
    HorizontalDivider(color = SoftLine)
}

// The CatalogToolbar composable lays out the search field, the browse button
// and the local and history icons.
@Composable
internal fun CatalogToolbar(
    search: () -> Unit,
    browse: () -> Unit,
    local: () -> Unit,
    history: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rounded search pill with the browse button at its end
        Row(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(PageGray),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this inner row opens search; the browse button next to it has its own handler,
            // so taps on the pill go to one of two actions depending on where they land.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(onClick = search)
                    .padding(start = 12.dp)
                    .semantics { contentDescription = "搜索影视" },
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppIcon("search", Modifier.size(21.dp), MutedText)
                Spacer(Modifier.width(7.dp))
                Text("搜索影视", color = MutedText, fontSize = 14.sp)
            }
            // Thin divider between the search field and the browse button
            Box(
                Modifier
                    .width(1.dp)
                    .height(16.dp)
                    .background(Color(0xFFD8DADF))
            )
            TextButton(
                onClick = browse,
                contentPadding = PaddingValues(horizontal = 10.dp)
            ) {
                Text("浏览", color = MutedText, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.width(4.dp))
        // The local and history icons sit outside the pill, each with its own click handler.
        ActionIcon("local", "本地视频", onClick = local)
        ActionIcon("history", "观看历史", onClick = history)
    }
}

/**
 * Paged catalog for one category. initialCategory seeds a saveable category, so the selection
 * survives recreation. filterMode swaps the toolbar for a title with a back arrow and never shows
 * the home feed. The load effect fills hero, rows and cursor. The list then shows a loading row,
 * an error or empty panel with retry, an optional hero, rows of two cards, and one footer item
 * that calls loadMore with the shared state holders.
 */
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
    // Several values are kept as MutableState objects next to their delegated vars because
    // selectCategory and loadMore receive the holders and write to them from outside this
    // composable's body.
    val categoryState = rememberSaveable { mutableStateOf(initialCategory) }
    var category by categoryState
    val rowsState = remember { mutableStateOf(listOf<Series>()) }
    var rows by rowsState
    val heroState = remember { mutableStateOf<Series?>(null) }
    var hero by heroState
    val cursorState = remember { mutableStateOf<String?>(null) }
    var cursor by cursorState
    var error by remember { mutableStateOf<Throwable?>(null) }
    val moreErrorState = remember { mutableStateOf<Throwable?>(null) }
    var moreError by moreErrorState
    // Starts true, so the first frame shows the loading row and not the empty panel.
    var loading by remember { mutableStateOf(true) }
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    // retry is bumped by the error and empty panels. revision is bumped by loadMore when the
    // server rejects a cursor. Both are effect keys, so either one reloads the first page.
    var retry by remember { mutableIntStateOf(0) }
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The home feed is shown only for the "all" category outside filter mode
    val isHome = category == "all" && !filterMode

    // Re-runs whenever the category, the retry counter or the revision changes; bumping `retry` (or
    // the revision, after a rejected cursor) reloads the same category from its first page.
    LaunchedEffect(category, retry, revision) {
        // Everything is reset before fetching, so rows of the previous category never mix with the
        // new one and a stale cursor cannot reach loadMore.
        loading = true
        error = null
        moreError = null
        rows = emptyList()
        hero = null
        cursor = null
        // Each reload starts at the top of the list, even when it was triggered from far down by a
        // rejected cursor.
        listState.scrollToItem(0)
        try {
            if (isHome) {
                val entry = api.home()
                // The first featured item becomes the hero. The other featured items and the
                // recommendations become the rows, deduplicated by id with the first occurrence
                // kept, and with the hero and the retired series removed. Example: featured [A, B]
                // and recommendations [B, C] give hero A and rows [B, C].
                hero = entry.featured.firstOrNull()
                rows = (entry.featured.drop(1) + entry.recommendations)
                    .distinctBy { it.id }
                    .filter { it.id != hero?.id && it.id != RETIRED_DEMO_SERIES_ID }
                cursor = entry.nextCursor
            } else {
                // Outside the home feed, "all" becomes a null category, so the "all" tab in filter
                // mode asks for series without a category filter.
                val page = api.series(category.takeUnless { it == "all" })
                rows = page.items
                cursor = page.nextCursor
            }
        } catch (exception: CancellationException) {
            // Cancellation happens when a key changes or the screen leaves composition. It must
            // propagate; catching it below as an ordinary Exception would show the error panel for
            // a load that was only superseded.
            throw exception
        } catch (exception: Exception) {
            error = exception
        }
        // Reached after success and after a caught failure, so the loading row goes away in both
        // cases.
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        if (filterMode) {
            Box(Modifier.padding(horizontal = 12.dp)) {
                ScreenTitle("分类片库", null, "←", back)
            }
        } else CatalogToolbar(search, browse, local, history)
        // A short-drama start outside filter mode shows a fixed heading instead of tabs, so the
        // category cannot be changed on that screen.
        if (initialCategory == "short_drama" && !filterMode) {
            Box(Modifier.padding(horizontal = 16.dp)) {
                SectionHeading("短剧精选")
            }
        } else CategoryTabs(category) { selected ->
            selectCategory(api, categoryState, selected)
        }
        LazyColumn(state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            if (loading) item { LoadingRow() }
            if (error != null) item { ErrorItem { retry++ } }
            // The empty panel shows only when loading has finished without error and there is
            // neither a hero nor any row.
            if (!loading && error == null && rows.isEmpty() && hero == null) item { EmptyItem { retry++ } }
            hero?.let { featured -> item(key = "hero") { HeroBanner(featured, detail) } }
            // Rows are grouped in twos; an odd count leaves a last group of one, which SeriesRow
            // pads. The key joins the pair's ids, e.g. "a, b". Keys stay unique because rows are
            // deduplicated by id on every load and append.
            val paired = rows.chunked(2)
            items(paired, key = { pair -> pair.joinToString { it.id } }) { pair -> SeriesRow(pair, detail) }
            // The error item replaces the load-more item until a retry clears moreError, so the
            // two footers never show together.
            if (moreError != null) item {
                LoadMoreErrorItem {
                    loadMore(isHome, scope, cursorState, loadingMoreState, categoryState, revisionState, api, moreErrorState, rowsState, heroState)
                }
            }
            if (cursor != null && moreError == null) item {
                LoadMoreItem {
                    loadMore(isHome, scope, cursorState, loadingMoreState, categoryState, revisionState, api, moreErrorState, rowsState, heroState)
                }
            }
        }
    }
}

// The catalog screen's helpers: they read and write the screen's observable state
// and load further pages of series or home content into that state.

internal var MutableState<String>.categoryOf
    get() = value
    set(next) { value = next }

internal var MutableState<List<Series>>.rowsOf
    get() = value
    set(next) { value = next }

internal var MutableState<Series?>.heroOf
    get() = value
    set(next) { value = next }

internal var MutableState<String?>.cursorOf
    get() = value
    set(next) { value = next }

internal var MutableState<Throwable?>.errorOf
    get() = value
    set(next) { value = next }

internal var MutableState<Throwable?>.moreErrorOf
    get() = value
    set(next) { value = next }

internal var MutableState<Boolean>.isLoading
    get() = value
    set(next) { value = next }

internal var MutableState<Boolean>.isLoadingMore
    get() = value
    set(next) { value = next }

/**
 * revisionOf maps onto intValue, so the revisionOf++ in loadMore reads the snapshot value and then
 * writes it back plus one.
 */
internal var MutableIntState.revisionOf
    get() = intValue
    set(next) { intValue = next }

/** Load one more page for the frozen category and cursor snapshot. */
private fun loadMore(
    isHome: Boolean,
    scope: CoroutineScope,
    cursor: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    category: MutableState<String>,
    revision: MutableIntState,
    api: YueApi,
    moreError: MutableState<Throwable?>,
    rows: MutableState<List<Series>>,
    hero: MutableState<Series?>,
) {
    // Returns without work when there is no cursor or when a page is already loading, so repeated
    // taps do not request the same page twice.
    val token = cursor.cursorOf ?: return
    if (loadingMore.isLoadingMore) return
    // The category and revision are captured before launching and compared after the request
    // returns. A page or error that belongs to a category or load the user has since left is
    // dropped.
    val selectedCategory = category.categoryOf
    val loadRevision = revision.revisionOf
    scope.launch {
        loadingMore.isLoadingMore = true
        moreError.moreErrorOf = null
        try {
            val page = if (isHome) {
                // Later home pages carry only recommendations. Wrapping them in a Page lets both
                // branches append in the same way.
                api.home(token).let { Page(it.recommendations, it.nextCursor) }
            } else {
                api.series(selectedCategory.takeUnless { it == "all" }, token)
            }
            if (category.categoryOf == selectedCategory && revision.revisionOf == loadRevision) {
                val heroId = hero.heroOf?.id
                // New items are merged after the existing rows and deduplicated by id, with
                // existing entries kept; the hero and the retired series are filtered again.
                // Example: rows [B, C] plus page [C, D] give [B, C, D].
                rows.rowsOf = (rows.rowsOf + page.items)
                    .distinctBy { it.id }
                    .filter { it.id != heroId && it.id != RETIRED_DEMO_SERIES_ID }
                // A null next cursor removes the load-more item.
                cursor.cursorOf = page.nextCursor
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (category.categoryOf == selectedCategory && revision.revisionOf == loadRevision) {
                // A rejected cursor bumps the revision, which reruns the load effect from the
                // first page instead of showing the retry item.
                if (cause is ApiFailure && cause.code == "INVALID_CURSOR") {
                    revision.revisionOf++
                } else {
                    moreError.moreErrorOf = cause
                }
            }
        } finally {
            // Cleared after success, failure and cancellation alike, so a later tap is never
            // blocked by a finished load.
            loadingMore.isLoadingMore = false
        }
    }
}

/** Switch to the chosen category and report the choice. */
private fun selectCategory(api: YueApi, category: MutableState<String>, selected: String) {
    category.categoryOf = selected
    // Re-selecting the current tab writes an equal value, which does not restart the load effect,
    // but the event is still sent. When api.accounts is null, no event is sent.
    api.accounts?.event("category_select", detail = selected)
}

// The first featured series as a wide cover with its title over the lower edge; a tap opens it.
@Composable
private fun HeroBanner(series: Series, detail: (String) -> Unit) {
    // An aspect ratio of 1.78 makes the banner close to 16:9, with the title strip aligned to its
    // bottom edge.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1.78f).clip(RoundedCornerShape(14.dp)).clickable { detail(series.id) },
        contentAlignment = Alignment.BottomStart
    ) {
        PosterImage(series.coverUrl, Modifier.fillMaxSize(), series.title)
        // The black strip with alpha 0x99 (about 60% opacity) sits behind the title and genres so
        // they stay readable over any cover.
        Column(Modifier.fillMaxWidth().background(Color(0x99000000)).padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(series.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (series.genres.isNotBlank()) Text(series.genres, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// One line of the two-per-row list; a single last card keeps half the width.
@Composable
private fun SeriesRow(pair: List<Series>, detail: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        pair.forEach { series -> Box(Modifier.weight(1f)) { SeriesCard(series) { detail(series.id) } } }
        // For a group of one, the spacer takes the second weighted slot, so the lone card stays
        // half width instead of stretching across the row.
        if (pair.size == 1) Spacer(Modifier.weight(1f))
    }
}

// Portrait cover, title, then the genres and the episode count.
@Composable
private fun SeriesCard(series: Series, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        PosterImage(series.coverUrl, Modifier.fillMaxWidth().aspectRatio(0.72f).clip(RoundedCornerShape(10.dp)), series.title)
        Spacer(Modifier.height(8.dp))
        Text(series.title, color = DarkText, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(seriesSubtitle(series), color = MutedText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// "剧情 · 爱情 · 共 24 集"; blank or missing parts are left out.
private fun seriesSubtitle(series: Series): String =
    listOfNotNull(series.genres.takeIf { it.isNotBlank() }, series.episodeCount.takeIf { it > 0 }?.let { "共 $it 集" }).joinToString(" · ")

/**
 * Both the error and empty panels retry by bumping retry, which reloads the current category from
 * the first page.
 */
@Composable
private fun ErrorItem(retry: () -> Unit) = StatePanel("加载失败", "网络开小差了，请稍后重试。", "重试", retry)

@Composable
private fun EmptyItem(retry: () -> Unit) = StatePanel("暂无内容", "这里还没有作品，稍后再来看看。", "刷新", retry)

@Composable
private fun LoadMoreItem(loadMore: () -> Unit) {
    TextButton(onClick = loadMore, modifier = Modifier.fillMaxWidth()) { Text("加载更多", color = MutedText, fontSize = 14.sp) }
}

@Composable
private fun LoadMoreErrorItem(retry: () -> Unit) {
    TextButton(onClick = retry, modifier = Modifier.fillMaxWidth()) { Text("加载失败，点击重试", color = Coral, fontSize = 14.sp) }
}

// Series card with its rank badge in the top-left corner; the top three ranks get the accent colour.
@Composable
internal fun RankedSeriesCard(series: Series, rank: Int, onClick: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        SeriesCard(series = series, onClick = onClick)
        Text(
            text = rank.toString(),
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 9.dp, bottomEnd = 9.dp))
                .background(if (rank <= 3) Coral else Color(0xFF7E8795))
                .padding(horizontal = 9.dp, vertical = 4.dp),
        )
    }
}

// Search screen: search bar with suggestions, recent searches and the hot list before a
// query is submitted, and the paged results after.
@Composable
fun SearchScreen(api: YueApi, store: LocalStore, detail: (String) -> Unit, browse: () -> Unit, back: () -> Unit) {
    // The typed text and the submitted query are saveable, but the results are not. After
    // recreation the effect keyed on submitted runs again and refetches the first page.
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val submittedState = rememberSaveable { mutableStateOf<String?>(null) }
    var submitted by submittedState
    val resultsState = remember { mutableStateOf(Page(emptyList(), null)) }
    var results by resultsState
    var hot by remember { mutableStateOf<List<Series>>(emptyList()) }
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    // recentVersion keys the remembered store.searches() read below, so bumping it makes the
    // screen reread the stored searches.
    val recentVersionState = remember { mutableIntStateOf(0) }
    var recentVersion by recentVersionState
    var error by remember { mutableStateOf<Throwable?>(null) }
    val moreErrorState = remember { mutableStateOf<Throwable?>(null) }
    var moreError by moreErrorState
    var loading by remember { mutableStateOf(false) }
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    // reload is bumped by submitSearch, by the error row's retry and by a rejected cursor.
    // loadMoreSearch also uses it as a generation number for dropping stale pages.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The hot list is optional; a failed load leaves it empty.
        try { hot = api.rankings("hot").items.take(10) } catch (e: Exception) { }
    }
    // Restarts on every change to the text. A new keystroke cancels the 350 ms delay, so a request
    // is sent only after a pause in typing.
    LaunchedEffect(query) {
        suggestions = emptyList()
        // No suggestions for blank text or for the text just submitted; the results view replaces
        // the suggestion list then anyway.
        if (query.isBlank() || query == submitted) return@LaunchedEffect
        delay(350)
        // The trimmed text is sent. A failed lookup leaves the list empty, while cancellation is
        // rethrown so the next keystroke's effect takes over.
        try { suggestions = api.suggestions(query.trim()) } catch (e: CancellationException) { throw e } catch (e: Exception) { }
    }
    fun submit(value: String) {
        val first = limitSearchInput(value.trim())
        if (first.isBlank()) return
        query = first
        submitted = first
        keyboard?.hide(); focus.clearFocus()
        runCatching { store.rememberSearch(first) }
        recentVersion++
        reload++
    }
    // The keyboard action, the search button, recent chips and suggestions all submit through this
    // lambda, which hands the state holders to submitSearch.
    val search = { text: String -> submitSearch(store, api, keyboard, focus, queryState, recentVersionState, submittedState, reloadState, text) }
    // Keyed on reload as well as submitted, so resubmitting the same text or tapping retry
    // refetches even though submitted does not change.
    LaunchedEffect(submitted, reload) {
        val q = submitted ?: return@LaunchedEffect
        // Results are cleared before fetching, so the previous query's items never show under the
        // new one.
        results = Page(emptyList(), null); loading = true; error = null; moreError = null
        try { results = api.search(q) } catch (e: Exception) { if (e is CancellationException) throw e; error = e }
        loading = false
    }
    val recent = remember(recentVersion) { store.searches() }
    Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 7.dp, end = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            ActionIcon("back", "返回", onClick = back)
            Row(Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(23.dp)).background(PageGray).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon("search", Modifier.size(21.dp), MutedText); Spacer(Modifier.width(8.dp))
                // Every edit clears submitted, which switches the list from results back to
                // suggestions and the hot list.
                BasicTextField(
                    value = query,
                    onValueChange = { query = limitSearchInput(it); submitted = null },
                    modifier = Modifier.weight(1f).focusRequester(focusRequester), singleLine = true,
                    textStyle = TextStyle(color = DarkText, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search(query) }),
                    decorationBox = { inner -> if (query.isEmpty()) Text("搜索电影、剧集", color = MutedText, fontSize = 14.sp); inner() },
                )
                // Clearing the text also leaves results mode and, through the query effect,
                // empties the suggestions.
                if (query.isNotEmpty()) IconButton({ query = ""; submitted = null }, Modifier.size(28.dp)) { Text("×") }
            }
            // The button is disabled for blank text. submitSearch also returns early whenever
            // submittedSearchQuery yields null.
            TextButton({ search(query) }, enabled = query.isNotBlank(), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) { Text("搜索") }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
            // Recent searches show both before and after a query is submitted.
            if (recent.isNotEmpty()) item { RecentSearches(recent, store, { query = it }, { search(it) }) }
            if (submitted == null) {
                if (suggestions.isNotEmpty()) item { SuggestionList(suggestions, query, store, { query = it }) { search(it) } }
                if (hot.isNotEmpty()) {
                    item { HotHeader() }
                    // The index is zero-based for HotRow. A hairline goes between rows but not
                    // after the last one. Opening a series hides the keyboard first.
                    items(hot.size) { i -> val s = hot[i]; HotRow(i, s) { keyboard?.hide(); detail(s.id) }; if (i != hot.lastIndex) Hairline() }
                }
                // The hint shows only when there is neither a hot list nor any recent search to
                // show.
                if (hot.isEmpty() && recent.isEmpty()) item { EmptyHint() }
            } else {
                item { ResultHeader(results) }
                if (loading) item { LoadingRow() }
                // Retrying bumps reload, which reruns the first-page effect for the same submitted
                // text.
                error?.let { item { ErrorRow(it) { reload++ } } }
                // No matches offers the browse action instead of a retry.
                if (!loading && error == null && results.items.isEmpty()) item { NoResultRow(browse) }
                // Items are keyed by id; loadMoreSearch deduplicates by id on every append, so
                // keys stay unique.
                items(results.items, key = { it.id }) { s -> ResultRow(s) { detail(s.id) } }
                // Only one footer shows: the error row replaces load more until a retry clears
                // moreError.
                moreError?.let { item { MoreErrorRow(it) { loadMoreSearch(scope, resultsState, submittedState, reloadState, loadingMoreState, api, moreErrorState) } } }
                if (results.nextCursor != null && moreError == null) item { LoadMoreRow(loadingMore) { loadMoreSearch(scope, resultsState, submittedState, reloadState, loadingMoreState, api, moreErrorState) } }
            }
        }
    }
}

// Search screen helpers: the submit handler and the background fetch that appends more results.

@Suppress("LongParameterList")
internal fun submitSearch(
    store: LocalStore,
    api: YueApi,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    query: MutableState<String>,
    recentVersion: MutableIntState,
    submitted: MutableState<String?>,
    reload: MutableIntState,
    text: String,
) {
    // A null from submittedSearchQuery aborts the whole submission, so nothing is stored, logged
    // or searched.
    val cleanValue = submittedSearchQuery(text) ?: return
    // The box shows the cleaned text, so what the user sees matches what was searched.
    query.value = cleanValue
    // The store is written before recentVersion is bumped, so the reread it triggers already
    // includes this query.
    store.rememberSearch(cleanValue)
    api.accounts?.event("search", "search", detail = cleanValue)
    recentVersion.intValue++
    submitted.value = cleanValue
    // Bumped even when the cleaned text equals the current submitted value, so resubmitting the
    // same query still refetches.
    reload.intValue++
    keyboard?.hide()
    // Clearing focus along with hiding the keyboard leaves the field unfocused, so the keyboard
    // does not come back on its own.
    focus.clearFocus()
}

/**
 * Appends the next page of the submitted search. It uses the same snapshot-and-compare scheme as
 * loadMore, with the submitted text and the reload counter as the snapshot.
 */
@Suppress("LongParameterList")
internal fun loadMoreSearch(
    scope: CoroutineScope,
    results: MutableState<Page>,
    submitted: MutableState<String?>,
    reload: MutableIntState,
    loadingMore: MutableState<Boolean>,
    api: YueApi,
    moreError: MutableState<Throwable?>,
) {
    // Returns without work when there is no next cursor, no submitted query or a page already
    // loading.
    val cursor = results.value.nextCursor ?: return
    val text = submitted.value ?: return
    // The generation is captured before launching. Any new submit or retry bumps reload, and the
    // page that comes back afterwards is then ignored.
    val generation = reload.intValue
    if (loadingMore.value) return
    scope.launch {
        loadingMore.value = true
        moreError.value = null
        try {
            val next = api.search(text, cursor)
            // Ignore the page if another search was started in the meantime.
            if (submitted.value == text && generation == reload.intValue) {
                // The new page's totalApprox wins, and a null keeps the earlier estimate. Example:
                // the first page reports 120 and the next reports null, so the header still shows
                // 约 120 部.
                results.value = Page(
                    items = (results.value.items + next.items).distinctBy(Series::id),
                    nextCursor = next.nextCursor,
                    totalApprox = next.totalApprox ?: results.value.totalApprox,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (submitted.value == text && generation == reload.intValue) {
                // A stale cursor restarts the search from the first page.
                if (e is ApiFailure && e.code == "INVALID_CURSOR") {
                    reload.intValue++
                } else {
                    moreError.value = e
                }
            }
        } finally {
            // Cleared in every outcome, so LoadMoreRow shows its button again and the guard above
            // lets the next request through.
            loadingMore.value = false
        }
    }
}

// Recent searches as chips, newest first: a tap searches again, a long press puts the text in the
// box, "×" removes one and "清空" removes all. The chips follow the store's rows as they change here.
@Composable
private fun RecentSearches(recent: List<String>, store: LocalStore, fill: (String) -> Unit, submit: (String) -> Unit) {
    // A local copy keyed on recent. Removals update it at once, and a new list from the parent
    // replaces it.
    var items by remember(recent) { mutableStateOf(recent) }
    // Returns nothing once the last chip is removed or the list is cleared, so the heading goes
    // away too.
    if (items.isEmpty()) return
    Column {
        // Clearing empties both the store and the local copy; the parent's recent list is reread
        // only at its next recentVersion bump.
        SectionHeading("最近搜索", "清空") { store.clearSearches(); items = emptyList() }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items.forEach { text ->
                Row(
                    Modifier.clip(RoundedCornerShape(16.dp)).background(PageGray).combinedClickable(onLongClick = { fill(text) }) { submit(text) }.padding(start = 12.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text, color = DarkText, fontSize = 13.sp, maxLines = 1)
                    // The "×" has its own click handler inside the chip, so tapping it removes the
                    // entry instead of searching it.
                    Text(
                        "×", color = MutedText, fontSize = 14.sp,
                        modifier = Modifier.clickable { store.removeSearch(text); items = items - text }.semantics { contentDescription = "删除$text" }.padding(horizontal = 6.dp)
                    )
                }
            }
        }
    }
}

// Suggestions for the typed text, the typed part in the accent colour; a tap searches, "↖" fills the
// box. Texts already in the recent searches get the history icon.
@Composable
private fun SuggestionList(suggestions: List<String>, query: String, store: LocalStore, fill: (String) -> Unit, submit: (String) -> Unit) {
    // The store is reread whenever the suggestion list changes. The result is used only to choose
    // each row's icon.
    val recent = remember(suggestions) { store.searches() }
    Column {
        suggestions.forEach { text ->
            Row(Modifier.fillMaxWidth().clickable { submit(text) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(if (text in recent) "history" else "search", Modifier.size(18.dp), MutedText)
                Spacer(Modifier.width(10.dp))
                // The query is trimmed here too, so leading or trailing spaces do not prevent a
                // highlight.
                Text(highlighted(text, query.trim()), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text("↖", color = MutedText, fontSize = 16.sp, modifier = Modifier.clickable { fill(text) }.semantics { contentDescription = "填入$text" }.padding(horizontal = 8.dp))
            }
        }
    }
}

// The first case-insensitive match of part inside text in the accent colour, the rest in dark text.
private fun highlighted(text: String, part: String) = buildAnnotatedString {
    // An empty part would match at index 0, so it counts as no match. Example: text "Hello World"
    // and part "wor" give start 6: "Hello " dark, "Wor" coral in the text's own case, "ld" dark.
    val start = if (part.isEmpty()) -1 else text.indexOf(part, ignoreCase = true)
    withStyle(SpanStyle(color = DarkText)) {
        if (start < 0) append(text) else {
            append(text.substring(0, start))
            withStyle(SpanStyle(color = Coral)) { append(text.substring(start, start + part.length)) }
            append(text.substring(start + part.length))
        }
    }
}

@Composable
private fun HotHeader() = SectionHeading("热门搜索")

// index is zero-based; the top three numbers take the accent colour.
@Composable
private fun HotRow(index: Int, series: Series, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 30 dp width keeps the titles aligned whether the number has one or two digits.
        Text("${index + 1}", color = if (index < 3) Coral else MutedText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(30.dp))
        Column(Modifier.weight(1f)) {
            Text(series.title, color = DarkText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val subtitle = seriesSubtitle(series)
            if (subtitle.isNotEmpty()) Text(subtitle, color = MutedText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun Hairline() = HorizontalDivider(thickness = 0.5.dp, color = SoftLine)

/**
 * No action is passed here, unlike the other panels, which all get a button.
 */
@Composable
private fun EmptyHint() = StatePanel("搜索想看的作品", "输入片名或关键词，按“搜索”查找。")

// Shows the approximate total once the API reports one.
@Composable
private fun ResultHeader(results: Page) = SectionHeading("搜索结果", results.totalApprox?.let { "约 $it 部" })

/**
 * The message comes from messageFor, so the panel shows the failure's own text and not a fixed
 * line.
 */
@Composable
private fun ErrorRow(error: Throwable, retry: () -> Unit) = StatePanel("搜索失败", messageFor(error), "重试", retry)

@Composable
private fun NoResultRow(browse: () -> Unit) = StatePanel("没有找到相关作品", "换个关键词试试，或去片库看看。", "去片库浏览", browse)

// Cover on the left; title, genres and episode count, then two lines of synopsis.
@Composable
private fun ResultRow(series: Series, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.Top) {
        PosterImage(series.coverUrl, Modifier.width(84.dp).aspectRatio(0.72f).clip(RoundedCornerShape(8.dp)), series.title)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(series.title, color = DarkText, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(seriesSubtitle(series), color = MutedText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The synopsis and its spacer are skipped for a blank synopsis, so short rows keep no
            // empty gap.
            if (series.synopsis.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(series.synopsis, color = MutedText, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun MoreErrorRow(error: Throwable, retry: () -> Unit) {
    TextButton(onClick = retry, modifier = Modifier.fillMaxWidth()) { Text("${messageFor(error)}，点击重试", color = Coral, fontSize = 14.sp) }
}

/**
 * While a page loads, the button is replaced by a loading row, so it cannot be tapped again;
 * loadMoreSearch has its own guard as well.
 */
@Composable
private fun LoadMoreRow(loading: Boolean, loadMore: () -> Unit) {
    if (loading) LoadingRow()
    else TextButton(onClick = loadMore, modifier = Modifier.fillMaxWidth()) { Text("加载更多", color = MutedText, fontSize = 14.sp) }
}

/**
 * Personal page as one lazy list with a header, an account card, quick actions, recent viewing, a
 * menu and the version footer. The about dialog is drawn over the list when about is set.
 */
@Composable
fun MineScreen(
    store: LocalStore,
    favorites: () -> Unit,
    history: () -> Unit,
    local: () -> Unit,
    settings: () -> Unit,
    browse: () -> Unit,
    openHistory: (History) -> Unit,
    accounts: AccountManager,
    account: () -> Unit,
) {
    val context = LocalContext.current
    // The account state is collected here and the State object is passed down, so the account item
    // reads the current value when it composes.
    val accountState = accounts.state.collectAsState()
    // Up to three recent histories, leaving out one fixed series
    val recent = remember { store.histories().filter { it.seriesId != RETIRED_DEMO_SERIES_ID }.take(3) }
    var about by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(PageGray),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { MineHeader(settings = settings) }
        item { MineAccountItem(account = account, accountState = accountState).invoke(this) }
        item { with(MineQuickActionsItem(favorites = favorites, local = local, history = history, accounts = accounts, context = context)) { Content() } }
        item { MineRecent(history = history, recent = recent, openHistory = openHistory) }
        item { MineMenu(browse = browse, settings = settings, showAbout = { about = true }) }
        item { MineFooter() }
    }

    // Dismissing the dialog or tapping its button sets about back to false, which removes the
    // dialog.
    if (about) {
        AlertDialog(
            onDismissRequest = { about = false },
            confirmButton = {
                TextButton(onClick = { about = false }) {
                    AboutConfirmLabel()
                }
            },
            title = { AboutTitle() },
            text = { AboutText() },
        )
    }
}

/**
 * Full-width 58 dp menu row with an icon, a title filling the remaining width and a trailing
 * chevron. The whole row takes the click.
 */
@Composable
internal fun ProfileRow(icon: String, title: String, click: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clickable(onClick = click),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon)
        Spacer(Modifier.width(14.dp))
        Text(title, modifier = Modifier.weight(1f), color = DarkText, fontSize = 15.sp)
        AppIcon("chevron", Modifier.size(18.dp), MutedText)
    }
}

// The page title with the settings entry at its end.
@Composable
private fun MineHeader(settings: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("我的", color = DarkText, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        ActionIcon("settings", "设置", onClick = settings)
    }
}

// The recent entries, each opening where it left off; "全部" opens the whole history.
@Composable
private fun MineRecent(history: () -> Unit, recent: List<History>, openHistory: (History) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp)) {
        SectionHeading("最近观看", "全部", history)
        // The placeholder shows only when no history passed the filter.
        if (recent.isEmpty()) Text("还没有观看记录", color = MutedText, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp))
        recent.forEach { item ->
            Row(Modifier.fillMaxWidth().clickable { openHistory(item) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                PosterImage(item.coverUrl, Modifier.size(72.dp, 44.dp).clip(RoundedCornerShape(6.dp)), item.title)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.title, color = DarkText, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Finished items show a fixed label; others show the stored position formatted
                    // by formatTime.
                    Text(if (item.completed) "已看完" else "已看 ${formatTime(item.positionMs)}", color = MutedText, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The about row opens the dialog through showAbout instead of navigating.
 */
@Composable
private fun MineMenu(browse: () -> Unit, settings: () -> Unit, showAbout: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(horizontal = 16.dp)) {
        ProfileRow("browse", "分类片库", browse)
        HorizontalDivider(color = SoftLine)
        ProfileRow("settings", "设置", settings)
        HorizontalDivider(color = SoftLine)
        ProfileRow("about", "关于悦映集", showAbout)
    }
}

@Composable
private fun MineFooter() {
    // The version comes from BuildConfig.VERSION_NAME, the same value the about dialog shows.
    Text("悦映集 · 版本 ${BuildConfig.VERSION_NAME}", color = MutedText, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
}

@Composable
private fun AboutTitle() = Text("关于悦映集")

@Composable
private fun AboutText() = Text("悦映集 ${BuildConfig.VERSION_NAME}\n好故事，随时看。")

@Composable
private fun AboutConfirmLabel() = Text("知道了")

// Loads a series and its start episode, then shows the player once both are known,
// or a title and status panels otherwise.
@Composable
fun WatchScreen(api: YueApi, store: LocalStore, id: String, back: () -> Unit, openRelated: (String) -> Unit) {
    // All state is keyed on id, so opening another series resets the series, the episode, the
    // error and the attempt count.
    var series by remember(id) { mutableStateOf<Series?>(null) }
    var chosen by remember(id) { mutableStateOf<Episode?>(null) }
    var failed by remember(id) { mutableStateOf<Throwable?>(null) }
    var attempt by remember(id) { mutableIntStateOf(0) }
    // The retry panel bumps attempt, which runs the fetch again for the same id.
    LaunchedEffect(id, attempt) {
        // Only the error is cleared. A series and episode from an earlier attempt stay on screen
        // while the fetch runs.
        failed = null
        try {
            val detail = api.detail(id)
            series = detail
            // 详情返回时，依据本地观看记录选定起播剧集。
            chosen = chooseStartEpisode(detail, store.histories())?.episode
        } catch (cause: CancellationException) {
            // Cancellation from a new id or from leaving the screen is rethrown, so it never shows
            // up as a failure panel.
            throw cause
        } catch (cause: Exception) {
            failed = cause
        }
    }
    // The states are copied into locals so the null checks below can smart-cast; delegated state
    // properties cannot be smart-cast.
    val resolvedSeries = series
    val resolvedEpisode = chosen
    if (resolvedSeries != null && resolvedEpisode != null) {
        // Picking another episode sets chosen, which gives PlayerScreen a new PlayTarget for the
        // same series.
        PlayerScreen(api, store, PlayTarget(series = resolvedSeries, episode = resolvedEpisode), back, {}, { next -> chosen = next.episode }, openRelated)
    } else {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Shows the series title once it is known, otherwise a generic heading.
            ScreenTitle(resolvedSeries?.title ?: "剧集详情", null, "←", back)
            val failure = failed
            if (failure != null) {
                // An error takes precedence over both the loading panel and the no-episode panel.
                StatePanel("详情暂不可用", messageFor(failure), "重试") { attempt += 1 }
            } else if (resolvedSeries == null) {
                StatePanel("正在加载", "正在获取详情与选集…")
            } else {
                PosterImage(
                    resolvedSeries.coverUrl,
                    Modifier.fillMaxWidth().aspectRatio(1.78f).clip(RoundedCornerShape(10.dp)),
                    resolvedSeries.title
                )
                StatePanel("暂无可播集", resolvedSeries.synopsis.ifBlank { "此作品当前没有可用的播放内容。" })
            }
        }
    }
}
