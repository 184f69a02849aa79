/*
 * Drives the app's player end to end under Robolectric against the API server that Stands.api
 * starts once per JVM, and checks three things: what reaches the screen, which requests that
 * server logs, and what LocalStore saves as watch history. The server and its request log are
 * shared by every test, so a test takes the log size as a mark before acting and inspects only the
 * requests after it. openSeries brings a test to a playing episode. play advances Robolectric's
 * main looper and the compose clock together, one second per step, and until polls a condition
 * while queued work runs. Asserted positions come from those one-second steps, so they allow about
 * half a second of slack.
 */
package com.galtedex.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtedex.stubs.ApiServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The player: online and local playback, gestures, favourite and share, then its rules. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class PlayerTest {
    // Effects run on a standard test dispatcher: the default unconfined one resumes a LaunchedEffect
    // on the IO thread after withContext, where ExoPlayer refuses to be called.
    @get:Rule
    val rule: AppRule = Stands.api.let { createAndroidComposeRule<MainActivity>(StandardTestDispatcher()) }

    /**
     * Title of the series the tests open by default; openSeries clicks it straight from the home
     * screen, and the share and favourite checks look for it.
     */
    private val sd01 = "闪婚后总裁他真香了"

    /** What the system picker hands over: a content uri to a video (the stand-in's sample). */
    class Clips : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        /**
         * Whatever uri is asked for, the same file is opened read-only, resolved against the
         * working directory, so the tests have to run from the project root or the open throws
         * FileNotFoundException.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("stubs/servers/sample.mp4").absoluteFile, ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Answers every query with one row holding only DISPLAY_NAME "clip.mp4", ignoring
         * projection, selection and order.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("clip.mp4")) }
        /**
         * Insert, update and delete change nothing: insert gives null and the other two report
         * zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Enters the app as a first-run user through enterApp. Any title other than the default is
     * found through search first, and the wait for "约 1 部" keeps the click from landing before the
     * results arrive.
     */
    private fun openSeries(title: String = sd01) {
        rule.enterApp()
        if (title != sd01) {
            rule.clickText("搜索影视")
            rule.onNode(hasSetTextAction()).performTextInput(title)
            rule.clickText("搜索")
            rule.waitForText("约 1 部")
        }
        // onLast picks the last node showing the title when several match, and the method returns
        // only once a node described as 暂停 appears.
        rule.onAllNodesWithText(title).onLast().performClick()
        rule.waitForDescription("暂停")
    }

    /** ExoPlayer runs on Robolectric's clock, the screen's polling loop on the compose clock: both move. */
    private fun play(seconds: Int) = repeat(seconds) {
        // Runs ExoPlayer's work posted on the main looper that falls due within this second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Moves the compose clock by the same second so the screen's polling loop reads the new
        // position; play(4) therefore shows 00:04.
        rule.mainClock.advanceTimeBy(1_000)
    }

    /** Waits for a condition off the screen, letting the app's queued work run meanwhile. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); condition() }
    /**
     * True when any node has exactly this content description; it returns a Boolean, so it can sit
     * inside waitUntil where an assertion would throw.
     */
    private fun description(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each entry is "METHOD /path?query"; dropping the first from entries leaves only what this
     * test caused.
     */
    private fun requests(from: Int) = Stands.api.requests().drop(from)
    /**
     * Opens LocalStore on the activity, reads all saved histories and closes the store before
     * handing back the list.
     */
    private fun histories() = LocalStore(rule.activity).run { histories().also { close() } }
    /**
     * first throws NoSuchElementException when no row has this key, which fails the test; keys
     * read "online:<series>:<episode>".
     */
    private fun history(key: String) = histories().first { it.mediaKey == key }

    @Test
    fun onlineEpisodePlaysReloadsOnEpisodeAndQualityAndSavesOnLeave() {
        // The mark comes before entering the app, so both the HEAD and the GET for episode 1 fall
        // after it.
        val start = Stands.api.requests().size
        openSeries()
        play(4)
        rule.waitForText("00:04")
        val first = requests(start).filter { "ser_sd01_e1_auto.mp4" in it }
        // Episode 1 at the auto quality must be requested both with HEAD and with GET.
        assertTrue(first.any { it.startsWith("HEAD") } && first.any { it.startsWith("GET") })
        // A second mark, so the episode 2 checks ignore every request made for episode 1.
        val mark = Stands.api.requests().size
        rule.onNodeWithContentDescription("第 2 集").performClick()
        rule.waitForText("$sd01 · 第 2 集")
        until { requests(mark).any { it.startsWith("GET") && "ser_sd01_e2_auto.mp4" in it } }
        // Switching episodes saved episode 1 after four played seconds, accepted between 3.5 s and
        // 5 s, and reported it to the server with a playback activity POST.
        assertTrue(history("online:ser_sd01:ser_sd01_e1").positionMs in 3_500L..5_000L && "POST /app-api/v1/activity/playback" in requests(start))
        // Clicking the current quality label 自动 opens the choice, and 高清 720P must reload episode
        // 2 with a HEAD for its _720p file.
        rule.clickText("自动")
        rule.clickText("高清 720P")
        until { requests(mark).any { it.startsWith("HEAD") && "ser_sd01_e2_720p.mp4" in it } }
        rule.waitForDescription("暂停")
        play(3)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("搜索影视")
        // Leaving saved episode 2: three seconds after the reload give 2.5 s to 4 s, the duration
        // is the file's 30 000 ms, and the row is not completed.
        val saved = history("online:ser_sd01:ser_sd01_e2")
        assertTrue(saved.positionMs in 2_500L..4_000L && saved.durationMs == 30_000L && !saved.completed)
    }

    @Test
    fun localVideoImportedThroughThePickerPlaysAndShowsItsProgress() {
        // Registers Clips under the authority that the picker result below points at, so the app's
        // content resolver reaches it.
        Robolectric.setupContentProvider(Clips::class.java, "com.galtedex.test.clips")
        rule.enterApp()
        rule.onAllNodesWithContentDescription("本地视频")[0].performClick()
        rule.clickText("导入本地视频")
        // Robolectric records the picker launch instead of showing it. The test takes that intent
        // and answers it with RESULT_OK and the clip's content uri, as the picker would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.galtedex.test.clips/clip.mp4")))
        // The imported clip is listed under 未观看, and clicking it opens the player.
        rule.clickText("未观看")
        rule.waitForDescription("暂停")
        play(5)
        rule.onNodeWithContentDescription("返回").performClick()
        // Back in the list, the clip reports the five seconds from play(5) out of its 30.
        rule.waitForText("已看 00:05 / 00:30")
    }

    @Test
    fun gesturesTapHoldForDoubleSpeedAndSwipeBrightnessAndVolume() {
        openSeries()
        // Depth-first search of the window's view tree for the first PlayerGestureView, so touches
        // go straight to that view and not through Compose.
        fun find(v: View): PlayerGestureView? = v as? PlayerGestureView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        val view = requireNotNull(find(rule.activity.window.decorView))
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        // Builds a MotionEvent at the current uptime in the view's own coordinates, dispatches it
        // and recycles it.
        fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0).let { view.dispatchTouchEvent(it); it.recycle() }
        // A swipe goes up from 80% to 30% of the height at one x, with a single MOVE between DOWN
        // and UP.
        fun swipe(x: Float) { touch(MotionEvent.ACTION_DOWN, x, h * .8f); touch(MotionEvent.ACTION_MOVE, x, h * .3f); touch(MotionEvent.ACTION_UP, x, h * .3f) }
        fun tap() { touch(MotionEvent.ACTION_DOWN, w / 2, h / 2); touch(MotionEvent.ACTION_UP, w / 2, h / 2) }

        // A DOWN at 10% of the width with no UP, then 600 ms of looper time, is what brings up 2
        // 倍速播放中.
        touch(MotionEvent.ACTION_DOWN, w * .1f, h / 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        rule.waitForText("2 倍速播放中")
        // Two held seconds at double speed move the video about four, which the tap check below
        // reads as 00:04 or 00:05.
        play(2)
        touch(MotionEvent.ACTION_UP, w * .1f, h / 2)
        rule.waitUntil { rule.screenText().none { "2 倍速播放中" in it } }
        // The server must receive events whose detail is hold:2.0 and restore:1.0, one for the
        // hold and one for the release.
        until { Stands.api.events().map { it["detail"] }.containsAll(listOf("hold:2.0", "restore:1.0")) }
        // The hold hid the controls; a tap shows them: two held seconds moved the video about four.
        tap()
        rule.waitForDescription("返回")
        assertTrue(rule.screenText().any { it == "00:04" || it == "00:05" })
        tap()
        rule.waitUntil { !description("返回") }

        // A swipe up on the left fifth must raise the window brightness above 0.7.
        swipe(w * .2f)
        assertTrue(rule.activity.window.attributes.screenBrightness > .7f)
        val audio = rule.activity.getSystemService(AudioManager::class.java)!!
        // The music stream starts at 2, so the swipe up on the right fifth has to raise it by more
        // than six steps to pass the check.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        swipe(w * .8f)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 8)
    }

    @Test
    fun favouriteToggledInThePlayerShowsInTheFavouritesList() {
        openSeries()
        // 收藏 in the player turns into 已收藏. The same label on the 我的 tab then opens the list headed
        // 我的收藏, which must hold the series.
        rule.clickText("收藏")
        rule.waitForText("已收藏")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("搜索影视")
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.clickText("收藏")
        rule.waitForText("我的收藏")
        rule.waitForText(sd01)
    }

    @Test
    fun shareFromThePlayerSendsAChooser() {
        openSeries()
        rule.clickText("分享")
        // Sharing starts a chooser, which Robolectric records instead of launching, so the test
        // reads it back.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享影视", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The send intent travels inside the chooser as EXTRA_INTENT, and its text must name the
        // series in 《》.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("《$sd01》"))
    }

    @Test
    fun reopeningResumesAndTheLastFiveSecondsCountAsCompleted() {
        openSeries()
        // Eight of the 30 seconds are played before leaving, far from the end, so the saved row is
        // not completed.
        play(8)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("搜索影视")
        assertFalse(history("online:ser_sd01:ser_sd01_e1").completed)
        rule.clickText(sd01)
        rule.waitForDescription("暂停")
        // One compose-clock second lets the polling loop show the resumed 00:08 before the looper
        // moves on.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForText("00:08")
        // 8 + 17 = 25 s of 30 lies within the last five seconds, so leaving must mark the row
        // completed at 24.5 s to 26 s.
        play(17)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("搜索影视")
        val done = history("online:ser_sd01:ser_sd01_e1")
        assertTrue(done.positionMs in 24_500L..26_000L && done.completed)
    }

    @Test
    fun autoNextGoesOnlyToTheNextPlayableNumber() {
        openSeries("天降萌宝：爹地请签收")
        // Off screen in the strip; scroll actions don't run on the standard test dispatcher, so click by semantics.
        rule.onNodeWithContentDescription("第 11 集").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("· 第 11 集")
        rule.waitForDescription("暂停")
        // 31 seconds outlast the 30-second file, so playback ends and the app moves to episode 12
        // by itself.
        play(31)
        rule.waitForText("· 第 12 集")
        rule.waitForDescription("暂停")
        play(31)
        // After episode 12 ends, the description turns to 播放. Three more seconds pass, and no
        // request may name episode 13 or 14.
        rule.waitForDescription("播放")
        play(3)
        assertTrue(Stands.api.requests().none { "ser_sd07_e13" in it || "ser_sd07_e14" in it })
        rule.waitForText("· 第 12 集")
    }

    @Test
    fun anExpiredStreamLinkIsRenewedOnlyOnce() {
        // With a negative lifetime, every stream link the server issues has already expired when
        // it is used.
        Stands.api.mediaTokenTtl = Duration.ofSeconds(-1)
        try {
            val mark = Stands.api.requests().size
            rule.enterApp()
            rule.clickText(sd01)
            rule.waitForText("播放会话已过期")
            val seen = requests(mark)
            // One session, one refresh and two HEADs, one per link, come before 播放会话已过期 shows; the
            // second expiry is not renewed.
            assertEquals(1, seen.count { it.endsWith("/v1/playback-sessions") })
            assertEquals(1, seen.count { it.endsWith("/refresh") })
            assertEquals(2, seen.count { it.startsWith("HEAD /app-api/media/") })
        } finally {
            // Restores the ten-minute lifetime for the later tests that share this server, even
            // when an assertion failed.
            Stands.api.mediaTokenTtl = Duration.ofMinutes(10)
        }
    }

    @Test
    fun anUnreachableServerIsRetriedTwiceThenShowsTheError() {
        // A separate server on a free port, so stopping it leaves Stands.api running.
        val api = ApiServer.start(0)
        try {
            // Points the app at this server through the same property Stands.api sets, then
            // recreates the activity so it starts against it.
            System.setProperty("galtedex.apiBaseUrl", api.baseUrl())
            rule.activityRule.scenario.recreate()
            openSeries()
            // Once it stops after the series has opened, the next request cannot connect.
            api.stop()
            val failed = "无法连接服务"
            // Moves the compose clock by ms, waits real time for the failing connection, then
            // nudges 50 ms so the screen recomposes, and reports whether 无法连接服务 shows.
            fun after(ms: Long): Boolean { rule.mainClock.advanceTimeBy(ms); Thread.sleep(1_000); rule.mainClock.advanceTimeBy(50); return rule.screenText().any { failed in it } }
            // Retries wait 1 s and then 2 s on the compose clock, which moves only here; the third failure shows the error.
            rule.mainClock.autoAdvance = false
            rule.onNodeWithContentDescription("第 2 集").performClick()
            assertFalse(after(0))
            // 1 100 ms passes the 1 s wait before the second try, and 2 100 ms the 2 s wait before
            // the third, whose failure brings the error.
            assertFalse(after(1_100))
            assertTrue(after(2_100))
        } finally {
            // api.stop runs here as well, so the server stops even when the test fails before the
            // stop above.
            System.setProperty("galtedex.apiBaseUrl", Stands.api.baseUrl())
            api.stop()
        }
    }
}
