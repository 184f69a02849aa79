/*
 * Tests casting in two layers: UI tests that cast an episode from the player to a local
 * DlnaRenderer found through the SSDP address system property, and direct calls to CastController,
 * DlnaProtocol and DlnaHttp. pumpUntil advances the main looper, the compose clock and real time
 * together, since the controller's delays run on the first two and its network I/O on the last.
 * The protocol tests cover XML escaping, time conversion and the host check on discovery replies.
 * The HTTP tests run against a one-shot loopback server that checks how errors and chunked bodies
 * are handled.
 */
package com.galtedex.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtedex.stubs.DlnaRenderer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Casting to a DLNA TV from the player (against the stand-in renderer), then the protocol rules it rests on. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class CastTest {
    // As in PlayerTest: on the default unconfined effect dispatcher the screen's scope resumes on an
    // IO thread after the controller's withContext, where ExoPlayer refuses to be called.
    @get:Rule
    val rule: AppRule = Stands.api.let { createAndroidComposeRule<MainActivity>(StandardTestDispatcher()) }
    private var tv: DlnaRenderer? = null
    private val sd01 = "闪婚后总裁他真香了"

    @After
    fun stopRenderer() {
        // Stops the renderer and clears the discovery address so that the next test does not
        // search a stopped server.
        tv?.stop()
        System.clearProperty("galtedex.ssdpAddress")
    }

    /**
     * The controller's delays run on the main looper's clock (on the compose clock when they run in the
     * screen's scope), its I/O in real time: move all three.
     */
    private fun pumpUntil(condition: () -> Boolean) {
        // The deadline is wall-clock time because the controller's I/O runs in real time and does
        // not follow the test clocks.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // The UI settles before each check, so the condition reads the state of the finished
            // frame.
            rule.waitForIdle()
            if (condition()) return
            // On timeout, the failure message carries the screen texts for diagnosis.
            check(System.currentTimeMillis() < end) { "timed out: " + rule.screenText() }
            // Each round moves the looper and the compose clock by 100 ms each, then sleeps 20 ms
            // of real time so that the I/O threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /**
     * Matches substrings, so a device name or a volume label is found inside a longer text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun openCastSheet(ssdpAddress: String) {
        // Sets the discovery address, opens the series from home, and waits for the pause button
        // as the sign that playback has started before it taps the cast action.
        System.setProperty("galtedex.ssdpAddress", ssdpAddress)
        rule.enterApp()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(sd01))
        rule.clickText(sd01)
        rule.waitForDescription("暂停")
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("投屏"))
        rule.clickText("投屏")
    }

    /**
     * Every node that accepts SetProgress; the tests take the second-to-last as the seek bar and
     * the last as the volume slider.
     */
    private fun sliders() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    @Test
    fun anEpisodeIsCastPausedSeekedAndResumedOnThePhoneAtTheTvPosition() {
        // Stored in the field as well, so the renderer is stopped even when an assert fails.
        val tv = DlnaRenderer.start().also { tv = it }
        openCastSheet(tv.ssdpAddress())
        pumpUntil { shown(tv.name()) }
        rule.clickText(tv.name())
        // Connected means the TV reports that it is playing and the volume it reads back is 30.
        pumpUntil { shown("正在电视上播放") && shown("电视音量  30%") }
        val api = URI(Stands.api.baseUrl())
        val stream = URI(tv.currentUri())
        assertEquals("https", stream.scheme)
        // The stream handed to the TV is https, on the same host and port as the API base URL.
        assertEquals(api.host to api.port, stream.host to stream.port)
        assertTrue(tv.currentMetadata().contains("<dc:title>"))
        assertEquals("PLAYING", tv.state())

        rule.clickText("暂停")
        pumpUntil { shown("电视已暂停") }
        assertEquals("PAUSED_PLAYBACK", tv.state())
        // The seek bar opens only once the poll has read a known position from the TV.
        sliders().run { get(fetchSemanticsNodes().size - 2) }.assertIsEnabled().performSemanticsAction(SemanticsActions.SetProgress) { it(20_000f) }
        // The seek value is in milliseconds, so 20_000 shows as 00:20 and is the exact position
        // the TV reports.
        pumpUntil { shown("00:20") }
        assertEquals(20_000L, tv.position())
        // The volume slider takes a percentage, and 55 reaches the TV unchanged.
        sliders().onLast().performSemanticsAction(SemanticsActions.SetProgress) { it(55f) }
        pumpUntil { shown("电视音量  55%") }
        assertEquals(55, tv.volume())

        rule.clickText("切回手机播放")
        pumpUntil { shown("已发现") }
        // The TV's position is read before it is stopped.
        assertEquals(listOf("GetPositionInfo", "Stop"), tv.actions().takeLast(2))
        assertEquals("STOPPED", tv.state())
        rule.clickText("关闭")
        pumpUntil { !shown("切回手机播放") }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("搜索影视")
        // The history row is read in a LocalStore that is closed right after use.
        val history = LocalStore(rule.activity).run { histories().also { close() } }.first { it.mediaKey == "online:ser_sd01:ser_sd01_e1" }
        // The phone resumed at the TV's 20 s position, plus up to 1.5 s of local playback before
        // the player was left.
        assertTrue(history.positionMs in 20_000L..21_500L)
    }

    @Test
    fun aDisconnectWhoseCallerIsCancelledLeavesTheSessionFreeForTheNextOne() {
        val tv = DlnaRenderer.start().also { tv = it }
        System.setProperty("galtedex.ssdpAddress", tv.ssdpAddress())
        val controller = CastController(rule.activity)
        // MainScope runs on the main looper, so pumpUntil's looper advance drives these
        // coroutines.
        val scope = MainScope()
        controller.discover()
        pumpUntil { controller.state.value.devices.isNotEmpty() }
        // The media expires 600 s from now.
        val media = CastMedia(Stands.api.baseUrl() + "sample.mp4", "video/mp4", sd01, Instant.now().plusSeconds(600), "k")
        var connected: Boolean? = null
        scope.launch { connected = controller.connect(controller.state.value.devices[0], 0, 60_000) { media } }
        pumpUntil { connected != null }
        assertEquals(true, connected)

        // The screen's scope is gone before the disconnect could stop the poll.
        val cancelled = scope.launch { coroutineContext.job.cancel(); controller.disconnect() }
        pumpUntil { cancelled.isCompleted }
        // Even so, the session must not stay marked busy.
        assertEquals(false, controller.state.value.busy)
        var position: Long? = null
        // A second disconnect from a live coroutine completes, returns a position and stops the
        // TV.
        scope.launch { position = controller.disconnect() }
        pumpUntil { position != null }
        assertEquals("STOPPED", tv.state())
        controller.close()
        scope.cancel()
    }

    @Test
    fun withNoRendererTheSheetSaysNoneWasFound() {
        // A loopback port where no one answers the search.
        openCastSheet("127.0.0.1:9")
        rule.waitForText("正在搜索电视…")
        pumpUntil { shown("未找到可投屏的电视。") }
        rule.waitForText("已发现 0 台设备")
    }

    @Test
    fun protocolTextEscapesValuesRoundTripsTimesAndTakesLocationOnlyFromTheReplyingHost() {
        val xml = DlnaProtocol.envelope("urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI",
            linkedMapOf("CurrentURI" to "https://h/a?x=1&y=<2>", "CurrentURIMetaData" to DlnaProtocol.metadata("A & B", "https://h/a", "video/mp4")))
        // Characters in the URI are escaped once inside the element.
        assertTrue(xml.contains("<CurrentURI>https://h/a?x=1&amp;y=&lt;2&gt;</CurrentURI>"))
        // The metadata is XML itself, so its escaped ampersand is escaped again when it is
        // embedded: & becomes &amp; and then &amp;amp;.
        assertTrue(xml.contains("&lt;dc:title&gt;A &amp;amp; B&lt;/dc:title&gt;"))
        // field reverses the escaping and returns the original URI.
        assertEquals("https://h/a?x=1&y=<2>", DlnaProtocol.field(xml, "CurrentURI"))

        // 3_725_000 ms is 3725 s, which is 1 h 2 min 5 s, written as "1:02:05", and it converts
        // back to the same number.
        assertEquals("1:02:05", DlnaProtocol.time(3_725_000))
        assertEquals(3_725_000L, DlnaProtocol.millis(DlnaProtocol.time(3_725_000)))
        // Fractional seconds are read as well: "0:00:01.5" gives 1_500 ms, and text that is not a
        // time gives 0.
        assertEquals(1_500L, DlnaProtocol.millis("0:00:01.5"))
        assertEquals(0L, DlnaProtocol.millis("NOT_IMPLEMENTED"))

        val reply = "HTTP/1.1 200 OK\r\nLOCATION: http://192.168.1.9:49152/d.xml\r\n\r\n"
        // LOCATION is accepted only when its host is the host that sent the reply.
        assertEquals(URI("http://192.168.1.9:49152/d.xml"), DlnaProtocol.location(reply, "192.168.1.9"))
        assertNull(DlnaProtocol.location(reply, "192.168.1.10"))
        assertNull(DlnaProtocol.location(reply.replace("192.168.1.9", "8.8.8.8"), "8.8.8.8"))
    }

    /** Serves one canned reply on loopback and returns its URL. */
    private fun serveOnce(reply: String): URI {
        // Port 0 lets the OS choose a free port; the server listens only on loopback, with a
        // backlog of 1.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.use { it.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // Reads header lines up to the blank line that ends them, or to the end of the
                // stream; any request body is left unread.
                while (input.readLine()?.isNotEmpty() == true) Unit
                // Writes the canned reply, after which both use blocks close the socket and the
                // server, so it answers exactly one connection.
                socket.getOutputStream().apply { write(reply.toByteArray()); flush() }
            } }
        }
        return URI("http://127.0.0.1:${server.localPort}/")
    }

    @Test
    fun anErrorCodeFailsA200ReplyAndChunkedBodiesAreCapped() {
        val body = "<s:Envelope><s:Body><UPnPError><errorCode>718</errorCode></UPnPError></s:Body></s:Envelope>"
        val failed = serveOnce("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body")
        // The status is 200, but the UPnPError element in the body still raises DlnaFailure,
        // carrying the code read from errorCode.
        assertEquals(718, assertThrows(DlnaFailure::class.java) { DlnaHttp().request(failed, "urn:x#A", "<x/>") }.code)

        val chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
        // The chunk size is hex 1a, which is 26; the ";x" extension after it is skipped, and the
        // zero chunk ends the body.
        assertEquals(26, DlnaHttp().request(serveOnce("${chunked}1a;x\r\n${"a".repeat(26)}\r\n0\r\n\r\n")).length)
        // It announces chunks of 0x20000 (131072) bytes and then 0x20001 bytes; the second chunk's
        // data is never sent.
        val big = serveOnce("${chunked}20000\r\n${"b".repeat(0x20000)}\r\n20001\r\n")
        assertThrows(IllegalArgumentException::class.java) { DlnaHttp().request(big) }
    }
}
