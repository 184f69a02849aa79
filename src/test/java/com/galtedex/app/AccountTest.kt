/*
 * Instrumented tests drive the app through the Compose rule and check the results on two sides: on
 * the server through Stands.api (its requests, recorded events and issued SMS codes), and on the
 * device through the "account" preferences and the activity_queue.db outbox. The UI tests chain
 * their helpers in order: openAccount reaches the login form, requestCode needs that form, and
 * logIn calls requestCode unless it is handed a code. The other tests build an AccountManager
 * directly after consentedManager writes the privacy flag, then check token renewal, outbox
 * flushing and event clamping. Tests that change the server's token lifetime put it back in
 * finally, because the server is shared across tests.
 */
package com.galtedex.app

import android.content.ContentValues
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Privacy, SMS-code login, cloud history, logout and activity upload, against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule
    val rule = appRule()

    /**
     * Mode 0 is private mode, and "account" is the preferences file the app stores the encrypted
     * member record in.
     */
    private val prefs get() = rule.activity.getSharedPreferences("account", 0)
    /**
     * Requiring a set-text action picks the input field over any plain Text that shows the same
     * words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    /**
     * The scroll is retried for up to 15 s, because performScrollToNode throws until a scrollable
     * list exists and holds a matching node. The matched node is returned afterwards.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.waitUntil(15_000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess
    }.let { rule.onNode(matcher) }
    /**
     * Dropping the first from events leaves only what was recorded after a test took its count.
     */
    private fun events(from: Int) = Stands.api.events().drop(from)
    private fun outbox() = rule.activity.openOrCreateDatabase("activity_queue.db", 0, null)
    /**
     * Rows are read in id order, which is queue order. List(c.count) advances the cursor once per
     * element.
     */
    private fun bodies() = outbox().rawQuery("SELECT body FROM outbox ORDER BY id", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    private fun openAccount() {
        rule.enterApp()
        // Several nodes can share this description, so the first one is taken.
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.clickText("手机号登录")
        rule.waitForText("获取验证码")
    }

    private fun requestCode(phone: String): String {
        field("手机号").performTextInput(phone)
        // The send button is checked as disabled with a number typed but the toggle still off,
        // then enabled after the toggle is clicked.
        rule.onNodeWithText("获取验证码").assertIsNotEnabled()
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("获取验证码").assertIsEnabled().performClick()
        // The cooldown text only shows after a successful send, so the code can be read from the
        // server next.
        rule.waitForText("秒后重发")
        return Stands.api.lastSmsCode(phone)
    }

    /**
     * The default argument requests a fresh code. smsCodeLogin passes its earlier code instead, so
     * no second request hits the cooldown.
     */
    private fun logIn(phone: String, code: String = requestCode(phone)) {
        field("验证码").performTextInput(code)
        scrollTo(hasText("登录")).performClick()
        rule.waitForText("已登录 · 云端观看记录")
    }

    private fun consentedManager(): AccountManager {
        prefs.edit().putBoolean("privacyAcceptedV1", true).commit()
        return AccountManager(rule.activity, YueApi(Stands.api.baseUrl()))
    }

    @Test
    fun smsCodeLogin() {
        openAccount()
        val code = requestCode("13800138001")
        assertTrue(Stands.api.requests().any { "/v1/auth/sms" in it })
        // The wrong code is chosen to differ from the real one: if the server issued "000000",
        // "111111" is typed, otherwise "000000".
        field("验证码").performTextInput(if (code == "000000") "111111" else "000000")
        scrollTo(hasText("登录")).performClick()
        scrollTo(hasText("验证码错误或已过期，请重新获取。"))
        // The field is cleared first, because logIn types into it and performTextInput would
        // otherwise append to the wrong code.
        field("验证码").performTextClearance()
        logIn("13800138001", code)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("13800138001")
    }

    @Test
    fun cloudHistoryShowsUploadsAndLoadsMore() {
        openAccount()
        logIn("13800138002")
        val api = YueApi(Stands.api.baseUrl())
        val manager = AccountManager(rule.activity, api)
        runBlocking {
            // The oldest entry goes through the outbox, the 50 newer ones straight to the server.
            val first = api.playback("ser_sd01", "ser_sd01_e1")
            manager.playback(first.viewingId!!, 1, 1000, 12_000, 30_000, false, first.ownerToken, System.currentTimeMillis())
            rule.waitUntil(15_000) { runBlocking { manager.cloudHistory() }.isNotEmpty() }
            // Episodes 2 to 51 add 50 sessions, for 51 entries in all. The first page shows 51
            // down to 2, and only "load more", the offset=50 request, brings episode 1.
            for (n in 2..51) {
                val session = api.playback("ser_sd01", "ser_sd01_e$n")
                api.accountRequest("activity/playback", JSONObject().put("viewingId", session.viewingId).put("sequence", 1).put("positionMs", 1000).put("durationMs", 30_000).put("completed", false))
            }
        }
        rule.clickText("刷新")
        rule.waitForText("闪婚后总裁他真香了 · 第 51 集")
        scrollTo(hasText("加载更多")).performClick()
        scrollTo(hasText("闪婚后总裁他真香了 · 第 1 集")).performClick()
        assertTrue(Stands.api.requests().any { "me/history?offset=50" in it })
        // Opening the cloud entry writes it into local history with the 12 000 ms position sent
        // through the manager.
        rule.waitUntil { LocalStore(rule.activity).histories().any { it.episodeId == "ser_sd01_e1" && it.positionMs == 12_000L } }
    }

    @Test
    fun logoutAfterConfirmReturnsToAGuest() {
        openAccount()
        logIn("13800138003")
        // The access token is decrypted from the stored member record with TokenVault, so it can
        // be tried again after logout.
        val member = JSONObject(TokenVault(rule.activity).decrypt(prefs.getString("member", null)!!)).getString("accessToken")
        // The button stays off while the signed-in view is still loading its history.
        val logout = scrollTo(hasText("退出登录"))
        rule.waitUntil(15_000) { runCatching { logout.assertIsEnabled() }.isSuccess }
        // Now and then a click on it is lost while the list settles: it is repeated until the dialog opens.
        rule.waitUntil(15_000) {
            if (rule.screenText().none { it == "退出登录？" }) runCatching { logout.performScrollTo().performClick() }
            rule.screenText().any { it == "退出登录？" }
        }
        rule.clickText("退出")
        rule.waitForText("验证码登录 · 同步在线观看记录")
        // After logout the stored member record is gone, and the server answers the old token with
        // 401, so the session ended there too.
        assertNull(prefs.getString("member", null))
        val ended = runCatching { runBlocking { YueApi(Stands.api.baseUrl()).accountRequest("me/history?offset=0", null, member) } }
        assertEquals(401, (ended.exceptionOrNull() as ApiFailure).status)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("验证码登录 · 同步在线观看记录")
    }

    @Test
    fun invalidNumberKeepsTheSendButtonOffAndARefusedSendShowsItsMessage() {
        openAccount()
        // Per the test's name, this number fails the input check, so the button stays disabled
        // even with the toggle on.
        field("手机号").performTextInput("12800138000")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("获取验证码").assertIsNotEnabled()
        // A code already sent to this number elsewhere: the server answers 429 within the cooldown.
        runBlocking { AccountManager(rule.activity, YueApi(Stands.api.baseUrl())).sendCode("13800138005") }
        // Replacement swaps the whole field, unlike the append that input would do.
        field("手机号").performTextReplacement("13800138005")
        rule.onNodeWithText("获取验证码").performClick()
        scrollTo(hasText("操作过于频繁，请稍后再试。"))
    }

    @Test
    fun activityGoesOutInOrderUnderTheTokenItWasMadeWith() {
        rule.enterApp()
        // runCatching fails until the app has created the outbox table, so this waits for it to
        // exist.
        rule.waitUntil(15_000) { runCatching { bodies() }.isSuccess }
        // An unreadable entry at the head holds the queue while the guest browses and logs in.
        val blocker = outbox().insert("outbox", null, ContentValues().apply { put("body", "x"); put("created_at", System.currentTimeMillis()) })
        // The event count is taken after the blocker goes in, so the checks below see only events
        // from this flow.
        val from = Stands.api.events().size
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.clickText("手机号登录")
        logIn("13800138004")
        // While the blocker heads the queue, more than two entries pile up behind it, and the
        // server gets none of them.
        assertTrue(bodies().size > 2 && bodies().none { "login_open" in it })
        assertTrue(events(from).none { it["action"] == "login_open" })
        outbox().delete("outbox", "id=?", arrayOf("$blocker"))
        rule.onNodeWithContentDescription("返回").performClick()
        // Once the blocker is deleted, the wait ends when the queue is empty and a "mine" event
        // has arrived under a usr_ id.
        rule.waitUntil(15_000) { bodies().isEmpty() && events(from).any { it["screen"] == "mine" && "${it["userId"]}".startsWith("usr_") } }
        val sent = events(from)
        val login = sent.indexOfFirst { it["action"] == "login_open" }
        // login_open was queued before login, so it goes out under the guest_ identity it was made
        // with, even though it is sent after login.
        assertTrue("${sent[login]["userId"]}".startsWith("guest_"))
        assertTrue(sent.indexOfLast { it["screen"] == "mine" } > login)
    }

    @Test
    fun tokenNearExpiryIsRenewedAndAnOlderCredentialIsIgnored() {
        // Set first, so no session minted meanwhile (by this manager or the activity's) outlives the minute.
        Stands.api.accessTokenTtl = Duration.ofSeconds(50)
        val manager = consentedManager()
        try {
            // A 50 s token is treated as near expiry, so each ensure returns a new one. A 90 s
            // token is returned unchanged by the next call.
            assertNotEquals(runBlocking { manager.ensure() }, runBlocking { manager.ensure() })
            Stands.api.accessTokenTtl = Duration.ofSeconds(90)
            val current = runBlocking { manager.ensure() }
            assertEquals(current, runBlocking { manager.ensure() })
            // expired clears the token only when given the current one. A different token leaves
            // it in place, while the current one empties it and marks the state not ready.
            manager.expired("an-older-token")
            assertEquals(current, manager.token)
            manager.expired(current)
            assertNull(manager.token)
            assertFalse(manager.state.value.ready)
        } finally {
            // The 7-day lifetime is put back so later tests get long-lived sessions.
            Stands.api.accessTokenTtl = Duration.ofDays(7)
        }
    }

    @Test
    fun outboxDropsRejectedEntriesAndKeepsTheRestInOrder() {
        val manager = consentedManager()
        val token = runBlocking { manager.ensure() }
        // This waits until the outbox holds nothing the app queued, so only the six entries below
        // are in it.
        rule.waitUntil(15_000) { runCatching { bodies().isEmpty() }.getOrDefault(false) }
        val vault = TokenVault(rule.activity)
        val kept = """[{"eventId":"${UUID.randomUUID()}","action":"outbox_check"}]"""
        // Each entry is the same JSON of path, payload and token, encrypted with TokenVault, that
        // the check at the end decrypts.
        fun queue(path: String, payload: String = "{}", credential: String = token) = outbox().insert("outbox", null, ContentValues().apply {
            put("body", vault.encrypt(JSONObject().put("path", path).put("payload", payload).put("token", credential).toString()))
            put("created_at", System.currentTimeMillis())
        })
        queue("activity/events") // 400
        queue("activity/events", kept, "stale-token") // 401
        queue("playback-sessions", """{"seriesId":"ser_sd06","episodeId":"ser_sd06_e1"}""") // 403 rights expired
        queue("playback-sessions/ps_gone/refresh") // 410
        queue("no/such/path") // 404 stays and stops the run
        queue("activity/events", kept)
        // After one flush, the 400, 401, 403 and 410 entries are dropped. The 404 entry stays at
        // the head, and the entry behind it stays unsent.
        runBlocking { manager.flush() }
        assertEquals(listOf("no/such/path", "activity/events"), bodies().map { JSONObject(vault.decrypt(it)).getString("path") })
        // Neither entry carrying the outbox_check payload reached the server: the 401 one was
        // dropped, and the last one waits behind the 404.
        assertTrue(Stands.api.events().none { it["action"] == "outbox_check" })
    }

    @Test
    fun eventClampsPositionAndCutsDetail() {
        val manager = consentedManager()
        runBlocking { manager.ensure() }
        // A unique action name keeps events from earlier tests out of the count.
        val action = "clamp_" + UUID.randomUUID()
        manager.event(action, detail = "详".repeat(300), position = -5)
        manager.event(action, position = 90_000_000_000)
        rule.waitUntil(15_000) { Stands.api.events().count { it["action"] == action } == 2 }
        val sent = Stands.api.events().filter { it["action"] == action }
        // A position of -5 is clamped up to 0, and 90 000 000 000 is clamped down to 86 400 000,
        // which is 24 × 3600 × 1000 ms.
        assertEquals(setOf(0L, 86_400_000L), sent.map { (it["positionMs"] as Number).toLong() }.toSet())
        // The 300-character detail arrives cut to 200. The second event has no detail, so only one
        // length is collected.
        assertEquals(listOf(200), sent.mapNotNull { (it["detail"] as String?)?.length })
    }
}
