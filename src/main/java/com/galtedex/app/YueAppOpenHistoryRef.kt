/*
 * Binds the state needed to open a history entry, so callers can use this object as a function of
 * a History.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class YueAppOpenHistoryRef(
    private val store: LocalStore,
    private val api: YueApi,
    private val playTarget: MutableState<PlayTarget?>,
    private val stack: SnapshotStateList<String>,
    private val route: MutableState<String>,
    private val seriesId: MutableState<String>,
) : Function1<History, Unit> {
    /**
     * Each call passes the captured states and the given history unchanged to yueAppOpenHistory.
     */
    override fun invoke(history: History) {
        yueAppOpenHistory(store, api, playTarget, stack, route, seriesId, history)
    }
}
