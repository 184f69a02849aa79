/*
 * Maps a string route to one screen of the app and wires each screen's callbacks to shared
 * navigation state: the current route, a back stack of earlier routes, the selected series id and
 * the current play target. Screens move forward through navigate, which pushes the route being
 * left, and back through goBack, which pops it. Opening a series writes the id and then switches
 * to "detail"; playing writes a PlayTarget and then switches to "player", so the state a route
 * reads is set before that route is shown. All of this state is Compose snapshot state, so each
 * write recomposes the router.
 */
package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Renders the screen for the current route. Every callback it hands out changes only the passed-in
 * states and stack, while re-import and local-list changes are passed back through onImport and
 * onLocalChanged.
 */
@Composable
internal fun YueAppRouteContent(
    api: YueApi,
    seriesIdState: MutableState<String>,
    routeState: MutableState<String>,
    store: LocalStore,
    localVersion: Int,
    onImport: () -> Unit,
    onLocalChanged: () -> Unit,
    stack: SnapshotStateList<String>,
    playTargetState: MutableState<PlayTarget?>,
) {
    // The route is read here during composition, so assigning routeState anywhere swaps the
    // screen. "home" and "short" share one catalog that differs only in its starting category,
    // "all" or "short_drama". The "browse" catalog gets a no-op browse callback because it is
    // already that route, and a "player" route with a null play target shows nothing.
    when (readRoute(routeState)) {
            "history" -> HistoryScreen(store, back = historyBack(stack, routeState), open = historySelected(store, api, playTargetState, stack, routeState, seriesIdState))
            "account" -> api.accounts?.let { accounts -> AccountScreen(accounts, store, openHistory = accountOpenHistory(store, api, playTargetState, stack, routeState, seriesIdState), back = accountBack(stack, routeState)) }
            "search" -> SearchScreen(api, store, detail = searchSeries(api, seriesIdState, stack, routeState), browse = { navigate(stack, routeState, "browse") }, back = searchBack(stack, routeState))
            "detail" -> WatchScreen(api, store, readSeriesId(seriesIdState), back = detailBack(stack, routeState), openRelated = { seriesId -> writeSeriesId(seriesIdState, seriesId) })
            "player" -> readPlayTarget(playTargetState)?.let { target ->
                PlayerScreen(api, store, target, back = playerBack(stack, routeState), reselect = onImport, nextEpisode = { next -> writePlayTarget(playTargetState, next) }, openRelated = playerRelated(api, seriesIdState, stack, routeState))
            }
            "local" -> LocalScreen(store, localVersion, onImport = onImport, play = {
                api.accounts?.event("local_play")
                writePlayTarget(playTargetState, PlayTarget(it))
                navigate(stack, routeState, "player")
            }, changed = onLocalChanged, back = localBack(stack, routeState))
            "settings" -> SettingsScreen(api, back = settingsBack(stack, routeState))
            "favorites" -> FavoritesScreen(store, back = backFromFavorites(stack, routeState), detail = openFavorite(api, seriesIdState, stack, routeState))
            "rank" -> RankingsScreen(
                api = api,
                detail = rankSeries(api, seriesIdState, stack, routeState),
                search = { navigate(stack, routeState, "search") },
            )
            // Without an accounts service the account and mine screens render nothing, as unknown routes do.
            "mine" -> api.accounts?.let { accounts -> MineScreen(
                store = store,
                favorites = { navigate(stack, routeState, "favorites") },
                history = { navigate(stack, routeState, "history") },
                local = { navigate(stack, routeState, "local") },
                settings = { navigate(stack, routeState, "settings") },
                browse = { navigate(stack, routeState, "browse") },
                openHistory = mineOpenHistory(store, api, playTargetState, stack, routeState, seriesIdState),
                accounts = accounts,
                account = { navigate(stack, routeState, "account") },
            ) }
            "browse" -> CatalogScreen(
                api = api,
                detail = browseSeries(api, seriesIdState, stack, routeState),
                search = { navigate(stack, routeState, "search") },
                local = { navigate(stack, routeState, "local") },
                history = { navigate(stack, routeState, "history") },
                browse = { },
                filterMode = true,
                back = browseBack(stack, routeState),
            )
            "home", "short" -> CatalogScreen(
                api = api,
                detail = homeSeries(api, seriesIdState, stack, routeState),
                search = { navigate(stack, routeState, "search") },
                local = { navigate(stack, routeState, "local") },
                history = { navigate(stack, routeState, "history") },
                browse = { navigate(stack, routeState, "browse") },
                initialCategory = if (readRoute(routeState) == "short") "short_drama" else "all",
            )
            // Unknown routes render nothing.
            else -> {}
        }
}

/**
 * These accessors only read or write the holders, so reading through them inside the composable
 * still subscribes it to the value.
 */
private fun readRoute(routeState: MutableState<String>): String {
    return routeState.value
}

private fun readSeriesId(seriesIdState: MutableState<String>): String {
    return seriesIdState.value
}

private fun writeSeriesId(seriesIdState: MutableState<String>, seriesId: String) {
    seriesIdState.value = seriesId
}

private fun readPlayTarget(playTargetState: MutableState<PlayTarget?>): PlayTarget? {
    return playTargetState.value
}

/**
 * Null is accepted, and the player route then renders nothing until a target is set.
 */
private fun writePlayTarget(playTargetState: MutableState<PlayTarget?>, target: PlayTarget?) {
    playTargetState.value = target
}

/**
 * Moves to target and records the route being left so goBack can return to it. Navigating to the
 * route already shown is a no-op, which keeps repeated taps from stacking duplicate entries.
 */
internal fun navigate(stack: SnapshotStateList<String>, routeState: MutableState<String>, target: String) {
    if (routeState.value != target) {
        // Push before overwriting, since routeState holds the only copy of the current route.
        // Example: with route "home" and an empty stack, navigating to "search" gives stack
        // ["home"] and route "search"; a goBack then restores "home" and empties the stack.
        stack += routeState.value
        routeState.value = target
    }
}

// An empty stack, for example after recreation or a tab switch, falls back to "home".
private fun goBack(stack: SnapshotStateList<String>, routeState: MutableState<String>): () -> Unit = {
    routeState.value = if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) else "home"
}

/**
 * Each screen gets its own named back handler, but all nine return the same goBack lambda over the
 * shared stack, built anew on every recomposition.
 */
private fun historyBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun accountBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun searchBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun detailBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun playerBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun localBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun settingsBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun backFromFavorites(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)
private fun browseBack(stack: SnapshotStateList<String>, routeState: MutableState<String>) = goBack(stack, routeState)

/**
 * The three history entry points build identical YueAppOpenHistoryRef values from the same states
 * and differ only in which screen receives them.
 */
private fun historySelected(store: LocalStore, api: YueApi, playTargetState: MutableState<PlayTarget?>, stack: SnapshotStateList<String>, routeState: MutableState<String>, seriesIdState: MutableState<String>) =
    YueAppOpenHistoryRef(store, api, playTargetState, stack, routeState, seriesIdState)
private fun accountOpenHistory(store: LocalStore, api: YueApi, playTargetState: MutableState<PlayTarget?>, stack: SnapshotStateList<String>, routeState: MutableState<String>, seriesIdState: MutableState<String>) =
    YueAppOpenHistoryRef(store, api, playTargetState, stack, routeState, seriesIdState)
private fun mineOpenHistory(store: LocalStore, api: YueApi, playTargetState: MutableState<PlayTarget?>, stack: SnapshotStateList<String>, routeState: MutableState<String>, seriesIdState: MutableState<String>) =
    YueAppOpenHistoryRef(store, api, playTargetState, stack, routeState, seriesIdState)

/**
 * All six series-opening helpers build the same YueAppDetailRef from api, seriesIdState, stack and
 * routeState and differ only in which screen receives them.
 */
private fun searchSeries(api: YueApi, seriesIdState: MutableState<String>, stack: SnapshotStateList<String>, routeState: MutableState<String>) = YueAppDetailRef(api, seriesIdState, stack, routeState)
private fun playerRelated(api: YueApi, seriesIdState: MutableState<String>, stack: SnapshotStateList<String>, routeState: MutableState<String>) = YueAppDetailRef(api, seriesIdState, stack, routeState)
private fun openFavorite(api: YueApi, seriesIdState: MutableState<String>, stack: SnapshotStateList<String>, routeState: MutableState<String>) = YueAppDetailRef(api, seriesIdState, stack, routeState)
private fun rankSeries(api: YueApi, seriesIdState: MutableState<String>, stack: SnapshotStateList<String>, routeState: MutableState<String>) = YueAppDetailRef(api, seriesIdState, stack, routeState)
private fun browseSeries(api: YueApi, seriesIdState: MutableState<String>, stack: SnapshotStateList<String>, routeState: MutableState<String>) = YueAppDetailRef(api, seriesIdState, stack, routeState)
private fun homeSeries(api: YueApi, seriesIdState: MutableState<String>, stack: SnapshotStateList<String>, routeState: MutableState<String>) = YueAppDetailRef(api, seriesIdState, stack, routeState)

/**
 * YueApp's detail on the shared state: records the open, then shows the series.
 */
internal fun yueAppDetail(api: YueApi, seriesIdState: MutableState<String>, stack: SnapshotStateList<String>, routeState: MutableState<String>, id: String) {
    // Accounts is optional: with none, no event is sent, but the series still opens.
    api.accounts?.event("series_open", seriesId = id)
    // The id is written before the route switches, so the detail screen reads the new series. When
    // the route is already "detail", navigate does nothing and this write alone changes what is
    // shown.
    seriesIdState.value = id
    // Opened from the player, for example, this pushes "player", so going back returns to
    // playback.
    navigate(stack, routeState, "detail")
}

/**
 * YueApp's openHistory on the shared state: local entries are matched against the current local
 * list by uri and play if the file is still there; an online entry opens its series. Entries with
 * neither a uri nor a series id are ignored.
 */
internal fun yueAppOpenHistory(store: LocalStore, api: YueApi, playTargetState: MutableState<PlayTarget?>, stack: SnapshotStateList<String>, routeState: MutableState<String>, seriesIdState: MutableState<String>, history: History) {
    // A local uri takes precedence. An entry carrying both a uri and a series id is handled only
    // as local, so if its file is gone nothing opens and the series id is not tried.
    if (history.localUri != null) {
        // Matches by exact uri against a fresh read of the store. The first match wins, and no
        // match leaves the route and play target unchanged.
        store.localVideos().firstOrNull { it.uri == history.localUri }?.let {
            api.accounts?.event("local_play")
            // These are the same three steps as the local screen's play callback, in the same
            // order: event, then target, then route, so the player route already has a target when
            // it is shown.
            playTargetState.value = PlayTarget(it)
            navigate(stack, routeState, "player")
        }
    } else history.seriesId?.let { yueAppDetail(api, seriesIdState, stack, routeState, it) }
}
