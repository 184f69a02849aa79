package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val cleanValue = submittedSearchQuery(text) ?: return
    query.value = cleanValue
    store.rememberSearch(cleanValue)
    api.accounts?.event("search", "search", value = cleanValue)
    recentVersion.intValue++
    submitted.value = cleanValue
    // Bumping reload invalidates any load-more still in flight, since it compares this counter.
    reload.intValue++
    keyboard?.hide()
    focus.clearFocus()
}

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
    val cursor = results.value.nextCursor ?: return
    val text = submitted.value ?: return
    // Captured before launching; any later submit or reload bump makes this page stale and skips
    // both merge and error.
    val generation = reload.intValue
    if (loadingMore.value) return
    scope.launch {
        loadingMore.value = true
        moreError.value = null
        try {
            val next = api.search(text, cursor)
            // Ignore the page if another search was started in the meantime.
            if (submitted.value == text && generation == reload.intValue) {
                // Items repeated across pages are dropped by id, keeping the earlier copy.
                results.value = Page(
                    items = (results.value.items + next.items).distinctBy(Series::id),
                    nextCursor = next.nextCursor,
                    totalApprox = next.totalApprox ?: results.value.totalApprox,
                )
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so a cancelled scope ends the load instead of showing up as a
            // load-more error.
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
            // Cleared on success, failure and cancellation so later scrolls can load again.
            loadingMore.value = false
        }
    }
}
