package com.galtedex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sigmob.windad.WindAdOptions
import com.sigmob.windad.WindAds
import com.sigmob.windad.WindCustomController
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// A splash ad that has not shown within this time is given up.
const val ADVERTISEMENT_TIMEOUT_MS = 5_000L

/**
 * The Sigmob ad service: its ids, the user's stored choice, a single SDK start and the last status
 * message. BuildConfig holds placeholder ids ("YOUR_..."), which count as not configured; the
 * galtedex.sigmobAppId / galtedex.sigmobAppKey / galtedex.sigmobSplashId system properties
 * override them.
 */
object YueAds {
    val appId: String get() = System.getProperty("galtedex.sigmobAppId") ?: BuildConfig.SIGMOB_APP_ID
    val appKey: String get() = System.getProperty("galtedex.sigmobAppKey") ?: BuildConfig.SIGMOB_APP_KEY
    val splashId: String get() = System.getProperty("galtedex.sigmobSplashId") ?: BuildConfig.SIGMOB_SPLASH_ID
    val configured: Boolean get() = listOf(appId, appKey, splashId).none { it.isBlank() || it.startsWith("YOUR_") }

    private val _status = MutableStateFlow("广告服务未启动")
    val status: StateFlow<String> = _status
    fun report(message: String) { _status.value = message }

    private fun prefs(context: Context) = context.getSharedPreferences("ads", Context.MODE_PRIVATE)
    // 0 not asked yet, 1 allowed, 2 declined.
    fun decision(context: Context): Int = prefs(context).getInt("decision", 0)
    fun decide(context: Context, allowed: Boolean) { prefs(context).edit().putInt("decision", if (allowed) 1 else 2).apply() }
    fun allowed(context: Context): Boolean = decision(context) == 1

    // Official test mode and diagnostics tag requests with an id kept per install; normal builds send none.
    fun testUserId(context: Context): String? {
        if (!BuildConfig.AD_OFFICIAL_TEST && !BuildConfig.AD_DIAGNOSTICS) return null
        return prefs(context).getString("testUserId", null) ?: UUID.randomUUID().toString().also { prefs(context).edit().putString("testUserId", it).apply() }
    }

    private var started = false

    /**
     * Starts the SDK once with the privacy settings AD_PRIVACY promises: no personalised or
     * programmatic recommendation, and no location, sensor, Android ID, carrier or installed-app
     * collection. Returns whether the SDK is ready.
     */
    @Synchronized fun ensure(context: Context): Boolean {
        if (!configured) return false
        if (started) return true
        val ads = WindAds.sharedAds()
        ads.setPersonalizedAdvertisingOn(false); ads.setProgrammaticRecommend(false)
        ads.setCustomController(object : WindCustomController() {
            override fun isCanUseLocation() = false
            override fun isCanUseSensor() = false
            override fun isCanUseAndroidId() = false
            override fun isCanUsePhoneState() = false
            override fun isCanUseAppList() = false
        })
        started = ads.startWithOptions(context.applicationContext, WindAdOptions(appId, appKey))
        report(if (started) "广告服务已启动" else "广告服务启动失败")
        return started
    }
}

// A white rounded panel for a group of settings rows.
@Composable
fun GlassPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}
