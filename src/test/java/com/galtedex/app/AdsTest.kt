/*
 * Runs the ad consent flow end to end under Robolectric and then checks the state it leaves in
 * YueAds. Each UI test clicks through the privacy and ad dialogs, waits on the splash ad, then
 * opens settings to turn ads off or on. advanceUntil drives the main looper and the compose rule
 * together, because the ad callbacks are posted on the main looper. The last test calls AdAttempt
 * directly and checks which events change its stage.
 */
package com.galtedex.app

import android.os.Looper
import android.os.Process
import android.view.View
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** Ad consent, the splash ad through the Sigmob stand-in, and the ad settings. */
@RunWith(AndroidJUnit4::class)
class AdsTest {
    @get:Rule
    val rule = appRule()

    /**
     * The three system properties the ad gate reads, set before each test and cleared after it,
     * because system properties are shared by every test in the same JVM.
     */
    private val ids = listOf("galtedex.sigmobAppId", "galtedex.sigmobAppKey", "galtedex.sigmobSplashId")

    // Read when the ad gate opens after the privacy dialog, so setting them after launch is in time.
    @Before fun configure() = ids.forEach { System.setProperty(it, "stand-in") }
    @After fun clear() = ids.forEach { System.clearProperty(it) }

    /** The stand-in posts its callbacks on the main looper: advance it in frame-sized steps. */
    private fun advanceUntil(done: () -> Boolean) {
        // At most 500 steps of 16 ms, so a condition gets about 8 s of looper time before the
        // final assert fails.
        repeat(500) {
            // The check comes before the advance, so a condition that already holds costs no
            // looper time.
            if (done()) return
            // Moves the paused main looper's clock forward and runs the tasks that fall due, then
            // lets compose settle before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            rule.waitForIdle()
        }
        assertTrue(done())
    }

    /**
     * Looks through the window's View tree for any view whose content description is the
     * placeholder text, rather than through compose semantics.
     */
    private fun placeholderShown() = ArrayList<View>().also {
        rule.activity.window.decorView.findViewsWithText(it, "广告占位（Sigmob 广告 SDK 替身）", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.isNotEmpty()

    /**
     * The splash is gone once neither of its texts, the skip label or the loading label, is on
     * screen.
     */
    private fun splashGone() = rule.screenText().none { it == "跳过" || it == "正在加载" }

    private fun openAdSettings(state: String) {
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.onAllNodesWithContentDescription("设置")[0].performClick()
        // The settings row may not exist yet, so each failed scroll throws and runCatching turns
        // it into a retry until 15 s pass; reaching the text also confirms the ad state shown.
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(state)) }.isSuccess }
    }

    @Test
    fun agreeingShowsTheSplashAdThenHomeAndSettingsTurnAdsOff() {
        rule.clickText("同意并继续")
        rule.waitForText("广告服务与隐私")
        rule.clickText("同意并开启")
        rule.waitForText("跳过")
        advanceUntil { placeholderShown() }
        assertEquals("开屏广告展示成功、等待关闭", YueAds.status.value)
        // Nothing clicks skip, so the splash has to close by itself while the looper advances.
        advanceUntil { splashGone() && !placeholderShown() }
        assertEquals("开屏广告已关闭", YueAds.status.value)
        rule.waitForText("搜索影视")
        openAdSettings("已开启广告服务 · 个性化推荐已关闭")
        rule.clickText("停用广告并重启")
        // Restarting kills the process, which ShadowProcess records instead of ending the JVM.
        advanceUntil { ShadowProcess.wasKilled(Process.myPid()) }
        assertTrue(rule.activity.isFinishing)
        // Turning ads off leaves the same decision value, 2, that choosing "暂不开启" stores in the
        // next test.
        assertEquals(2, YueAds.decision(rule.activity))
    }

    @Test
    fun notNowGoesHomeIsRememberedAndSettingsTurnAdsOn() {
        rule.clickText("同意并继续")
        rule.clickText("暂不开启")
        rule.waitForText("搜索影视")
        assertTrue(splashGone())
        assertEquals(2, YueAds.decision(rule.activity))
        openAdSettings("广告服务未开启")
        // Turning ads on from settings takes two confirmations before the state text changes.
        rule.clickText("同意并开启广告")
        rule.clickText("同意并开启")
        rule.waitForText("已开启广告服务 · 个性化推荐已关闭")
        assertTrue(YueAds.allowed(rule.activity))
    }

    @Test
    fun adAttemptEndsOnceTimesOutOnlyWhileLoadingAndEndsOnABackgroundShow() {
        // Once finished, an attempt is terminal and every later finish, timeout or show returns
        // false.
        AdAttempt().run {
            assertTrue(finish())
            assertFalse(finish())
            assertFalse(timeout())
            assertFalse(show(true))
        }
        AdAttempt().run {
            invalidate()
            assertFalse(finish())
        }
        // A show moves the attempt to SHOWING only once, and while it shows a timeout is refused,
        // so a finish is still accepted.
        AdAttempt().run {
            assertTrue(show(true))
            assertFalse(show(true))
            assertFalse(timeout())
            assertEquals(AdAttempt.Stage.SHOWING, stage)
            assertTrue(finish())
        }
        AdAttempt().run {
            assertTrue(timeout())
            assertTrue(isTerminal)
        }
        AdAttempt().run {
            // show(false) returns false and still ends the attempt, so a later finish is refused.
            assertFalse(show(false))
            assertTrue(isTerminal)
            assertFalse(finish())
        }
    }
}
