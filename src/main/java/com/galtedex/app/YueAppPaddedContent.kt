/*
 * Lays out the main content area inside the scaffold padding it is given and shows the screen for
 * the current route. The route decides both the horizontal inset and which saved state is
 * restored, and every other value is passed through to YueAppRouteContent.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class YueAppPaddedContent(
    private val route: MutableState<String>,
    private val holder: SaveableStateHolder,
    private val api: YueApi,
    private val seriesId: MutableState<String>,
    private val store: LocalStore,
    private val localVersion: Int,
    private val onImport: () -> Unit,
    private val onLocalChanged: () -> Unit,
    private val stack: SnapshotStateList<String>,
    private val playTarget: MutableState<PlayTarget?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // These screens get a horizontal inset; the others draw edge to edge.
        val legacy = route.value in listOf("local", "favorites", "history", "settings")
        // The outer padding is applied first and the 16 dp inset second, so route "history" gets
        // both while any other route gets only the outer padding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = (if (legacy) 16 else 0).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keying saveable state by route keeps each screen's remembered values separate, so
            // leaving a route and coming back restores that screen's own state instead of sharing
            // or losing it.
            holder.SaveableStateProvider(key = route.value) {
                YueAppRouteContent(
                    api = api,
                    seriesIdState = seriesId,
                    routeState = route,
                    store = store,
                    localVersion = localVersion,
                    onImport = onImport,
                    onLocalChanged = onLocalChanged,
                    stack = stack,
                    playTargetState = playTarget,
                )
            }
        }
    }
}
