package com.galtedex.app

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtedex.stubs.DlnaRenderer
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): `mvn test -Dtest=StartApp`. Starts the stand-ins (the API server, a DLNA
 * TV on loopback, the ad SDK's ids), launches MainActivity under Robolectric (which provides a Wi-Fi
 * network) like a first run and prints what each screen shows.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = appRule()
    private val tv = DlnaRenderer.start().also { System.setProperty("galtedex.ssdpAddress", it.ssdpAddress()) }
    private val ads = listOf("galtedex.sigmobAppId", "galtedex.sigmobAppKey", "galtedex.sigmobSplashId").onEach { System.setProperty(it, "stand-in") }

    @After
    fun stop() {
        tv.stop()
        (ads + "galtedex.ssdpAddress").forEach { System.clearProperty(it) }
    }

    private fun show(stage: String) {
        rule.waitForIdle()
        println("== $stage\n" + rule.screenText().joinToString(" | "))
    }

    @Test
    fun start() {
        println("API stand-in: ${Stands.api.baseUrl()}, DLNA TV stand-in: ${tv.ssdpAddress()}")
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(600)
        show("brand splash")
        rule.mainClock.autoAdvance = true
        rule.waitForText("同意并继续")
        show("privacy gate")
        rule.clickText("同意并继续")
        rule.waitForText("同意并开启")
        show("ad consent")
        rule.clickText("同意并开启")
        // The ad stand-in answers on the main looper: step it like frames until the ad has closed.
        repeat(300) {
            if (YueAds.status.value == "开屏广告已关闭") return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            rule.waitForIdle()
        }
        println("== splash ad: ${YueAds.status.value}")
        rule.waitForText("搜索影视")
        rule.waitUntil(15_000) { rule.screenText().size > 20 }
        show("home")
    }
}
