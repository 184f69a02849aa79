/*
 * Checks the app shell under Robolectric against the shared API server: the first-run privacy
 * dialog, tab switching and back, a start without an accounts service, and leaving from the
 * dialog. Each test launches MainActivity through appRule and starts at the privacy dialog.
 */
package com.galtedex.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun firstRunPassesSplashAndPrivacyGateToHome() {
        rule.waitForText("同意并继续")
        rule.clickText("同意并继续")
        rule.waitForText("搜索影视")
        // Agreeing stores privacyAcceptedV1 as true in the account preferences;
        // exitInThePrivacyDialogFinishes checks that it stays false.
        assertTrue(rule.activity.getSharedPreferences("account", 0).getBoolean("privacyAcceptedV1", false))
        // Agreeing fetches a guest session and records the app start.
        rule.waitUntil(15_000) { Stands.api.requests().any { it.contains("/v1/auth/guest") } }
        rule.waitUntil(15_000) { Stands.api.events().any { it.toString().contains("app_open") } }
        rule.waitForText("排行榜")
    }

    @Test
    fun tabsSwitchAndBackLeavesANonTabRoute() {
        rule.enterApp()
        rule.onAllNodesWithContentDescription("排行榜")[0].performClick()
        rule.waitForText("热门")
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.waitForText("最近观看")
        rule.onAllNodesWithContentDescription("短剧")[0].performClick()
        rule.waitForText("短剧精选")
        rule.onAllNodesWithContentDescription("首页")[0].performClick()
        rule.clickText("搜索影视")
        rule.waitForText("搜索电影、剧集")
        // Back from the search page returns to the tabs, the text 搜索电影、剧集 disappears, and the
        // activity does not finish.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("短剧")
        rule.waitUntil { rule.screenText().none { it == "搜索电影、剧集" } }
        assertEquals(false, rule.activity.isFinishing)
    }

    @Test
    fun withoutAnAccountsServiceTheSplashStillLeadsHome() {
        // YueApp is built directly with null as its fifth argument and empty callbacks, and the
        // splash text 好故事，随时看 must still give way to home.
        rule.runOnUiThread { rule.activity.setContent { YueApp(LocalStore(rule.activity), YueApi(Stands.api.baseUrl()), 0, null, {}, {}, {}) } }
        rule.waitUntil(15_000) { rule.screenText().none { it == "好故事，随时看" } }
        rule.waitForText("搜索影视")
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.waitUntil { rule.screenText().none { it == "搜索影视" } }
        rule.waitForText("排行榜")
    }

    @Test
    fun exitInThePrivacyDialogFinishes() {
        // No enterApp here: the privacy dialog is up at launch, and 退出 must finish the activity
        // without storing consent.
        rule.clickText("退出")
        rule.waitUntil { rule.activity.isFinishing }
        assertEquals(false, rule.activity.getSharedPreferences("account", 0).getBoolean("privacyAcceptedV1", false))
    }
}
