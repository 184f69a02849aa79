/*
 * Two test classes for the catalogue. CatalogTest launches the app and drives the home, short
 * drama, library, rankings, search and detail screens. Each of those tests checks both what is on
 * screen and the request lines the API server recorded. CatalogRulesTest calls the underlying
 * rules directly: start episode choice, search input limits and LocalStore's recent searches list.
 */
package com.galtedex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The catalogue jobs, run from launch against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class CatalogTest {
    @get:Rule
    val rule = appRule()

    /**
     * Recorded request lines have the form "GET /app-api/v1/...", so any fragment of method, path
     * or query can be matched.
     */
    private fun requests(part: String) = Stands.api.requests().filter { part in it }
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * The target row may appear only after a page request returns, so a scroll that throws is
     * retried for up to 15 s.
     */
    private fun scrollWait(text: String) = rule.waitUntil(15_000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun scrollClick(text: String) {
        scrollWait(text)
        rule.onNodeWithText(text).performClick()
    }

    /** The texts of the merged ranking row that carries [rank]. */
    private fun row(rank: String) = rule.onAllNodesWithText(rank).fetchSemanticsNodes().firstOrNull()
        ?.config?.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    @Test
    fun homeShowsHeroLoadsMoreAndSwitchesCategory() {
        rule.enterApp()
        rule.waitForText("重回八零当首富")
        // The hero (first featured) shows once: it is not repeated among the rows.
        assertEquals(1, rule.onAllNodesWithText("闪婚后总裁他真香了").fetchSemanticsNodes().size)
        scrollClick("加载更多")
        scrollWait("星际拾荒者")
        // Loading more asks for the next home page with a cursor parameter.
        assertTrue(requests("GET /app-api/v1/home?pageSize=20&cursor=").isNotEmpty())
        // Scrolls back to the top first, because the category chips are at the head of the list.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.clickText("电视剧")
        scrollWait("小城故事多")
        assertTrue(requests("/v1/series?pageSize=20&sort=latest&genreId=tv").isNotEmpty())
    }

    @Test
    fun rejectedCursorRestartsHomeFromFirstPage() {
        rule.enterApp()
        scrollWait("加载更多")
        // Counts first-page requests, which carry no cursor, before the server is made to reject
        // cursors.
        val firstPages = requests("GET /app-api/v1/home?pageSize=20").count { "cursor" !in it }
        Stands.api.invalidateCursors()
        rule.onNodeWithText("加载更多").performClick()
        // A rejected cursor leads to one more first-page request instead of an error state.
        rule.waitUntil(15_000) { requests("GET /app-api/v1/home?pageSize=20").count { "cursor" !in it } > firstPages }
        rule.waitForText("闪婚后总裁他真香了")
        assertTrue(gone("加载失败，点击重试") && gone("加载失败"))
        // The fresh cursor pages on as usual.
        scrollClick("加载更多")
        scrollWait("星际拾荒者")
    }

    @Test
    fun shortDramaTab() {
        rule.enterApp()
        rule.onNodeWithContentDescription("短剧").performClick()
        rule.waitForText("短剧精选")
        scrollWait("天降萌宝：爹地请签收")
        assertTrue(requests("/v1/series?pageSize=20&sort=latest&genreId=short_drama").isNotEmpty())
        // The short drama tab shows no category chip for TV series.
        assertTrue(gone("电视剧"))
    }

    @Test
    fun browseLibraryFiltersAndGoesBack() {
        rule.enterApp()
        rule.clickText("浏览")
        rule.waitForText("分类片库")
        // The library first loads unfiltered; the genre filter is added when a chip is picked.
        rule.waitUntil(15_000) { "GET /app-api/v1/series?pageSize=20&sort=latest" in Stands.api.requests() }
        rule.clickText("动漫")
        scrollWait("星际拾荒者")
        assertTrue(requests("genreId=anime").isNotEmpty())
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("搜索影视")
        assertTrue(gone("分类片库"))
    }

    @Test
    fun rankingsSwitchBetweenChips() {
        rule.enterApp()
        rule.onNodeWithContentDescription("排行榜").performClick()
        // Each chip replaces the list, and the title in the first row tells which ranking is
        // loaded.
        rule.waitUntil(15_000) { "龙王归来" in row("1st") }
        rule.clickText("上升")
        rule.waitUntil(15_000) { "深海迷航" in row("1st") }
        rule.clickText("最新")
        rule.waitUntil(15_000) { "我在古代开奶茶店" in row("1st") }
        assertTrue(requests("rankings?type=rising").isNotEmpty() && requests("rankings?type=new").isNotEmpty())
    }

    @Test
    fun searchSuggestsFindsRemembersAndFallsBackToBrowse() {
        rule.enterApp()
        rule.clickText("搜索影视")
        rule.waitForText("热门搜索")
        // Typing alone calls the suggest endpoint, before any search is submitted.
        rule.onNode(hasSetTextAction()).performTextInput("猫")
        rule.waitForText("猫咪侦探社")
        assertTrue(requests("search/suggest?q=").isNotEmpty())
        rule.onNodeWithText("搜索").performClick()
        rule.waitForText("搜索结果")
        rule.waitUntil(15_000) { requests("GET /app-api/v1/search?q=").isNotEmpty() }
        rule.waitForText("猫咪侦探社")
        rule.waitForText("最近搜索")
        rule.onNode(hasSetTextAction()).performTextReplacement("没有这部片")
        rule.onNodeWithText("搜索").performClick()
        rule.waitForText("没有找到相关作品")
        // Both submitted queries, including the one with no results, are now in the recent list,
        // each with its own delete button.
        rule.waitForDescription("删除没有这部片")
        rule.onNodeWithContentDescription("删除猫").performClick()
        rule.waitUntil { rule.onAllNodesWithText("猫").fetchSemanticsNodes().isEmpty() }
        // An empty result offers a way into the library.
        rule.clickText("去片库浏览")
        rule.waitForText("分类片库")
    }

    @Test
    fun seriesDetailOpensThePlayer() {
        rule.enterApp()
        rule.clickText("闪婚后总裁他真香了")
        // Opening a series goes straight into playback, which creates a playback session within 20
        // s.
        rule.waitUntil(20_000) { requests("POST /app-api/v1/playback-sessions").isNotEmpty() }
        assertTrue(requests("GET /app-api/v1/series/ser_sd01").isNotEmpty())
    }
}

/** The rules the catalogue jobs rest on, called directly. */
@RunWith(AndroidJUnit4::class)
class CatalogRulesTest {
    /**
     * Episode ids are "s_e<n>", so the history rows built below can point at them.
     */
    private fun episode(n: Int, playable: Boolean = true) = Episode("s_e$n", n, "第 $n 集", playable, 30_000, null)
    /**
     * The media key is "<series>:<episode>", with 1_000 ms watched out of 30_000.
     */
    private fun history(episode: String, completed: Boolean, series: String = "s") =
        History("$series:$episode", series, episode, null, "t", 1_000, 30_000, completed)

    @Test
    fun startEpisodeResumesOnlyAnUnfinishedPlayableEpisode() {
        // Episodes 1 and 4 are locked and episodes 2 and 3 are playable.
        val series = Series("s", "t", "", "", "", 3, "playable", episodes = listOf(episode(1, false), episode(2), episode(3), episode(4, false)))
        // An unfinished history on e3 resumes e3, with the resume flag true.
        assertEquals(EpisodeChoice(episode(3), true), chooseStartEpisode(series, listOf(history("s_e3", false))))
        // Finished, locked or another series' episodes fall back to the first playable one.
        val fresh = EpisodeChoice(episode(2), false)
        assertEquals(fresh, chooseStartEpisode(series, listOf(history("s_e3", true))))
        assertEquals(fresh, chooseStartEpisode(series, listOf(history("s_e4", false))))
        assertEquals(fresh, chooseStartEpisode(series, listOf(history("s_e3", false, series = "other"))))
        // Expired rights give no start episode even when a resumable history exists.
        assertNull(chooseStartEpisode(series.copy(rightsStatus = "expired"), listOf(history("s_e3", false))))
        // A series with no playable episode gives null.
        assertNull(chooseStartEpisode(series.copy(episodes = listOf(episode(1, false))), emptyList()))
    }

    @Test
    fun searchInputKeepsFiftyCodePoints() {
        assertEquals("a".repeat(50), limitSearchInput("a".repeat(60)))
        // Each emoji is one code point but two UTF-16 chars, so 50 of them (100 chars) are kept
        // whole and a 51st is cut; the limit counts code points.
        assertEquals("😀".repeat(50), limitSearchInput("😀".repeat(50)))
        assertEquals("😀".repeat(50), limitSearchInput("😀".repeat(51)))
        // The query is trimmed and then capped: 3 spaces, 55 letters and a space give 50 letters,
        // and a blank query gives null.
        assertEquals("a".repeat(50), submittedSearchQuery("   " + "a".repeat(55) + " "))
        assertNull(submittedSearchQuery("   "))
    }

    @Test
    fun recentSearchesKeepTheNewestTen() {
        val store = LocalStore(ApplicationProvider.getApplicationContext<Context>())
        fun remember(query: String) {
            store.rememberSearch(query)
            // Searches are ordered by timestamp, so the sleep gives each one a distinct stamp.
            Thread.sleep(5)
        }
        (1..12).forEach { remember("q$it") }
        // Of the 12 searches saved, only the newest ten, q12 down to q3, remain.
        assertEquals((12 downTo 3).map { "q$it" }, store.searches())
        remember("q5")
        // Searching q5 again moves it to the top instead of adding a second entry, so the list
        // stays at ten.
        assertEquals(listOf("q5", "q12", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3"), store.searches())
        store.removeSearch("q12")
        assertEquals(9, store.searches().size)
        store.clearSearches()
        assertEquals(emptyList<String>(), store.searches())
    }
}
