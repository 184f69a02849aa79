package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Maps the current route string to its screen and wires each screen's callbacks to the shared
 * navigation stack and state holders.
 */
@Composable
internal fun YueAppRouteContent(
    api: YueApi,
    seriesIdState: MutableState<String?>,
    routeState: MutableState<String>,
    store: LocalStore,
    localVersion: Int,
    onImport: () -> Unit,
    onLocalChanged: () -> Unit,
    stack: SnapshotStateList<String>,
    playTargetState: MutableState<PlayTarget?>,
) {
    // Reading routeState.value here subscribes this composition to it, so any route change re-runs
    // the whole when. An unknown route string renders an empty screen rather than failing.
    when (readRoute(routeState)) {
            "history" -> HistoryScreen(store, onBack = historyBack(stack, routeState), onOpen = historySelected(store, api, playTargetState, stack, routeState, seriesIdState))
            "account" -> AccountScreen(requireNotNull(api.accounts), store, onSignedIn = accountSignIn(store, api, playTargetState, stack, routeState, seriesIdState), onBack = accountBack(stack, routeState))
            "search" -> SearchScreen(api, store, onOpen = searchSeries(api, seriesIdState, stack, routeState), onBrowse = { navigate(stack, routeState, "browse") }, onBack = searchBack(stack, routeState))
            "detail" -> WatchScreen(api, store, readSeriesId(seriesIdState), onBack = detailBack(stack, routeState), onOpenSeries = { seriesId -> writeSeriesId(seriesIdState, seriesId) })
            "player" -> readPlayTarget(playTargetState)?.let { target ->
                PlayerScreen(api, store, target, onBack = playerBack(stack, routeState), onImport = onImport, onOpenPlay = { next -> writePlayTarget(playTargetState, next) }, onOpenSeries = playerNext(api, seriesIdState, stack, routeState))
            }
            "local" -> LocalScreen(store, localVersion, onImport = onImport, onPlay = {
                api.accounts?.event("local_play")
                writePlayTarget(playTargetState, PlayTarget(it))
                navigate(stack, routeState, "player")
            }, onChanged = onLocalChanged, onBack = localBack(stack, routeState))
            "settings" -> SettingsScreen(api, onBack = settingsBack(stack, routeState))
            "favorites" -> FavoritesScreen(store, onBack = backFromFavorites(stack, routeState), onOpen = openFavorite(api, seriesIdState, stack, routeState))
            "rank" -> RankingsScreen(
                api = api,
                onOpen = rankSeries(api, seriesIdState, stack, routeState),
                onBack = { navigate(stack, routeState, "search") },
            )
            "mine" -> MineScreen(
                store = store,
                onFavorites = { navigate(stack, routeState, "favorites") },
                onHistory = { navigate(stack, routeState, "history") },
                onLocal = { navigate(stack, routeState, "local") },
                onSettings = { navigate(stack, routeState, "settings") },
                onBrowse = { navigate(stack, routeState, "browse") },
                onOpen = mineSearch(store, api, playTargetState, stack, routeState, seriesIdState),
                accounts = requireNotNull(api.accounts),
                onAccount = { navigate(stack, routeState, "account") },
            )
            "browse" -> CatalogScreen(
                api = api,
                onOpen = browseSeries(api, seriesIdState, stack, routeState),
                onSearch = { navigate(stack, routeState, "search") },
                onFavorites = { navigate(stack, routeState, "local") },
                onHistory = { navigate(stack, routeState, "history") },
                onRanking = { },
                showHeader = true,
                onHeaderBack = browseBack(stack, routeState),
            )
            "home", "short" -> CatalogScreen(
                api = api,
                onOpen = homeSeries(api, seriesIdState, stack, routeState),
                onSearch = { navigate(stack, routeState, "search") },
                onFavorites = { navigate(stack, routeState, "local") },
                onHistory = { navigate(stack, routeState, "history") },
                onRanking = { navigate(stack, routeState, "browse") },
                initialTabId = if (readRoute(routeState) == "short") "short_drama" else "all",
            )
            // Unknown routes render nothing.
            else -> {}
        }
}

private fun readRoute(routeState: MutableState<String>): String {
    return routeState.value
}

private fun readSeriesId(seriesIdState: MutableState<String?>): String? {
    return seriesIdState.value
}

private fun writeSeriesId(seriesIdState: MutableState<String?>, seriesId: String?) {
    seriesIdState.value = seriesId
}

private fun readPlayTarget(playTargetState: MutableState<PlayTarget?>): PlayTarget? {
    return playTargetState.value
}

private fun writePlayTarget(playTargetState: MutableState<PlayTarget?>, target: PlayTarget?) {
    playTargetState.value = target
}
