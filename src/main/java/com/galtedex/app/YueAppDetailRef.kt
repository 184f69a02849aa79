/*
 * Holds the API, series id, stack and route so that calling this object with an id forwards
 * everything to yueAppDetail.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class YueAppDetailRef(
    private val api: YueApi,
    private val seriesId: MutableState<String>,
    private val stack: SnapshotStateList<String>,
    private val route: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        yueAppDetail(api, seriesId, stack, route, id)
    }
}
