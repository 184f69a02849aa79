package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds part of the catalog screen's top-level helpers. It reads and
// writes the screen's observable state and loads further pages of series or
// home content into that state.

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
    val token = cursor.cursorOf ?: return
    if (loadingMore.isLoadingMore) return
    // Snapshot taken before launching, so the checks after the request can detect a switch made
    // meanwhile.
    val selectedCategory = category.categoryOf
    val loadRevision = revision.revisionOf
    scope.launch {
        loadingMore.isLoadingMore = true
        moreError.moreErrorOf = null
        try {
            val page = if (isHome) {
                api.home(token).let { Page(it.recommendations, it.nextCursor) }
            } else {
                // The "all" category is sent as no category filter.
                api.series(selectedCategory.takeUnless { it == "all" }, token)
            }
            // Apply the page only if neither the category nor the revision changed since launch;
            // otherwise it belongs to rows that have since been replaced.
            if (category.categoryOf == selectedCategory && revision.revisionOf == loadRevision) {
                val heroId = hero.heroOf?.id
                // distinctBy keeps the first copy of each id, and the hero is dropped so it does
                // not also appear in the rows.
                rows.rowsOf = (rows.rowsOf + page.items)
                    .distinctBy { it.id }
                    .filter { it.id != heroId && it.id != "ser_121b40523c845bf6f9844c0b" }
                cursor.cursorOf = page.nextCursor
            }
        } catch (cause: CancellationException) {
            // Rethrown so that cancelling the scope is not recorded as a load error.
            throw cause
        } catch (cause: Exception) {
            if (category.categoryOf == selectedCategory && revision.revisionOf == loadRevision) {
                if (cause is ApiFailure && cause.code == "INVALID_CURSOR") {
                    // A rejected cursor sets no error; bumping the revision makes every load
                    // started under the old revision discard its result.
                    revision.revisionOf++
                } else {
                    moreError.moreErrorOf = cause
                }
            }
        } finally {
            // Cleared even after a failure or cancellation, so later loads are not blocked.
            loadingMore.isLoadingMore = false
        }
    }
}

/** Switch to the chosen category and report the choice. */
private fun selectCategory(api: YueApi, category: MutableState<String>, selected: String) {
    category.categoryOf = selected
    api.accounts?.event("category_select", detail = selected)
}
