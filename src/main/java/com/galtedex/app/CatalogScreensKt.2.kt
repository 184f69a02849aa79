package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Small state accessors used by the watch screen, plus wrappers that re-invoke each
// composable with its saved arguments when Compose needs to redraw it.
private fun readWatchSeries(seriesState: MutableState<Series?>): Series? = seriesState.value

/**
 * Writing the state schedules recomposition of every composable that read it, and null is an
 * accepted value.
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
 * intValue reads the primitive Int directly, without boxing.
 */
private fun readWatchReload(reloadState: MutableIntState): Int = reloadState.intValue

private fun writeWatchReload(
    reloadState: MutableIntState,
    value: Int,
) {
    reloadState.intValue = value
}

/**
 * Arguments are passed positionally in the target's exact order, and five of them share the type
 * () -> Unit, so swapping two callbacks would still compile while wiring the wrong action.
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

/**
 * All four callbacks share one type, so their order must match CatalogToolbar's parameter order
 * exactly.
 */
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
 * manager comes after onOpenDetail here, as in MineScreen, and it must stay there because the
 * calls are positional.
 */
@Composable
private fun restartMineScreen(
    store: LocalStore,
    onFavorites: () -> Unit,
    onHistory: () -> Unit,
    onDownloads: () -> Unit,
    onSettings: () -> Unit,
    onSignIn: () -> Unit,
    onOpenDetail: (String) -> Unit,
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

@Composable
private fun restartWatchScreen(
    api: YueApi,
    store: LocalStore,
    id: String,
    back: () -> Unit,
    openRelated: (String) -> Unit,
) { WatchScreen(api, store, id, back, openRelated) }
