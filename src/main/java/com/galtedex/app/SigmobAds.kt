/*
 * Shows a Sigmob splash advertisement at startup once general privacy consent and a separate ad
 * consent are settled, and provides the ad settings panel. StartupAds waits for PrivacyGate, then
 * routes on the stored YueAds decision: 0 asks through AdConsentDialog, 1 shows
 * SplashAdvertisement, and any other value just marks the ad step done. SplashAdvertisement
 * funnels every outcome (SDK callbacks, back, skip, moving to the background and timeout) into one
 * end path guarded by an AdAttempt, with SDK callbacks posted to a main-thread Handler. AdSettings
 * reuses the consent dialog and can withdraw consent by closing all screens and killing the
 * process.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.sigmob.windad.Splash.WindSplashAD
import com.sigmob.windad.Splash.WindSplashADListener
import com.sigmob.windad.Splash.WindSplashADWrapper
import com.sigmob.windad.Splash.WindSplashAdRequest
import com.sigmob.windad.WindAdError
import com.sigmob.windad.WindAds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Body text of AdConsentDialog, shown in a scrolling column so long text stays reachable on small
 * screens.
 */
const val AD_PRIVACY =
    "启用广告服务后，Sigmob 广告 SDK（北京创智汇聚科技股份有限公司）将用于请求、展示广告及反作弊，处理设备型号、系统和应用版本、网络状态与 IP、OAID/GAID（设备支持且允许时）、广告交互与诊断信息。悦映集不向广告 SDK 提供手机号、账号记录、影片搜索或观看记录。默认关闭个性化推荐、定位、传感器、Android ID、运营商及已安装应用列表采集。你可以选择暂不开启，继续使用播放功能。"

/**
 * adDone is saveable, so the splash is not repeated after activity recreation, while privacyReady
 * and choice are re-read from accounts and YueAds on each fresh composition.
 */
@Composable fun StartupAds(accounts: AccountManager) {
    val privacyReady = remember { mutableStateOf(accounts.consented) }
    val adDone = rememberSaveable { mutableStateOf(false) }; val context = LocalContext.current
    val choice = remember { mutableIntStateOf(YueAds.decision(context)) }
    PrivacyGate(accounts) { privacyReady.value = true }
    // Nothing more is composed until privacy is accepted, ads are configured and the ad step has
    // not finished; if any of these fails, the function returns with no dialog or splash.
    if (!privacyReady.value || !YueAds.configured || adDone.value) return
    // The else branch covers 2 and any unexpected stored value, and it sets adDone from an effect
    // rather than during composition.
    when (choice.intValue) {
        // The decision is persisted and also mirrored into choice, so the when recomposes straight
        // into the splash (true gives 1) or into the done branch (false gives 2).
        0 -> AdConsentDialog { allowed -> YueAds.decide(context, allowed); choice.intValue = if (allowed) 1 else 2 }
        1 -> SplashAdvertisement { adDone.value = true }
        else -> LaunchedEffect(Unit) { adDone.value = true }
    }
}

/**
 * onDismissRequest is empty, so tapping outside or pressing back does not close the dialog; only
 * the two buttons report a result, true to agree and false to decline.
 */
@Composable private fun AdConsentDialog(result: (Boolean) -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        title = { Text("广告服务与隐私") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(AD_PRIVACY, fontSize = 14.sp)
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/privacy.html")))
                }) { Text("查看开发者隐私政策") }
            }
        },
        confirmButton = { TextButton(onClick = { result(true) }) { Text("同意并开启") } },
        dismissButton = { TextButton(onClick = { result(false) }) { Text("暂不开启") } },
    )
}

@Composable fun SplashAdvertisement(onFinished: () -> Unit) {
    // The casts need the composition's context to be an Activity that is also a LifecycleOwner;
    // any other context throws ClassCastException here.
    val context = LocalContext.current; val activity = context as Activity; val lifecycle = (activity as LifecycleOwner).lifecycle
    // rememberUpdatedState lets the long-lived listener and effects call whatever onFinished the
    // latest composition passed in.
    val finish = rememberUpdatedState(onFinished); val scope = rememberCoroutineScope()
    val attempt = remember { AdAttempt() }
    // adShown hides the spinner and the skip button once the SDK reports the ad as presented.
    val adShown = remember { mutableStateOf(false) }
    val container = remember { mutableStateOf<FrameLayout?>(null) }
    val ad = remember { mutableStateOf<WindSplashAD?>(null) }
    // pendingShow blocks a second show call while one is already under way.
    val pendingShow = remember { mutableStateOf(false) }
    val handler = remember { Handler(Looper.getMainLooper()) }

    // Reports and leaves the splash only once per attempt
    fun end(reason: String) {
        if (attempt.finish()) { YueAds.report(reason); finish.value() }
    }

    // Back press ends the attempt at any stage, including while the ad is on screen.
    BackHandler { end("广告已关闭") }
    Box(Modifier.fillMaxSize().background(Color.White).safeDrawingPadding()) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Creating the FrameLayout stores it in container, which is what starts the
                // LaunchedEffect keyed on container below.
                AndroidView(
                    factory = { raw -> FrameLayout(raw).also { container.value = it } },
                    modifier = Modifier.fillMaxSize(),
                )
                if (!adShown.value) {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(Modifier.size(28.dp), color = Coral, strokeWidth = 2.dp)
                        Spacer(Modifier.height(12.dp))
                        Text("正在加载", color = MutedText, fontSize = 13.sp)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(72.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(R.drawable.brand_symbol), "悦映集", Modifier.size(40.dp))
                Spacer(Modifier.width(12.dp))
                Text("悦映集", color = DarkText, fontSize = 20.sp)
            }
        }
        // Skip exists only while loading; once the ad is presented, leaving happens through the
        // SDK's dismiss callback or back.
        if (!adShown.value) TextButton(
            onClick = { end("已跳过广告加载") },
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
        ) { Text("跳过") }
    }

    // Registered once; stopping the activity before the ad shows abandons loading. onDispose
    // invalidates the attempt, drops handler messages still queued, unregisters the observer and
    // destroys the SDK ad and its views.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !adShown.value) end("已取消后台广告加载")
        }
        lifecycle.addObserver(observer)
        onDispose {
            attempt.invalidate()
            handler.removeCallbacksAndMessages(null)
            lifecycle.removeObserver(observer); container.value?.removeAllViews(); ad.value?.destroy(); ad.value = null
        }
    }

    // The timeout runs in the composable's scope, so it lasts until a callback cancels it or the
    // splash leaves composition.
    LaunchedEffect(container.value) {
        val splashContainer = container.value ?: return@LaunchedEffect; val timeout = scope.launch {
            delay(ADVERTISEMENT_TIMEOUT_MS); end("开屏广告加载超时")
        }
        // If the SDK cannot be made ready, the splash ends immediately without a request.
        if (!YueAds.ensure(activity)) { timeout.cancel(); end("广告服务暂不可用，已继续使用"); return@LaunchedEffect }
        // Checked after ensure, because back, skip or ON_STOP may already have ended the attempt;
        // no request is sent in that case.
        if (attempt.stage != AdAttempt.Stage.LOADING) return@LaunchedEffect
        val adRequest = WindSplashAdRequest(YueAds.splashId, YueAds.testUserId(activity), null).apply { fetchDelay = 4 }
        val listener = object : WindSplashADListener {
            // Each listener method posts to the handler, so attempt, state and timeout are touched
            // only on the main thread.
            override fun onSplashAdSuccessPresent(id: String?) {
                handler.post {
                    // A false result means the attempt already ended, so the ad is not marked as
                    // shown; showing in the background ends a loading attempt and leaves the splash.
                    val loading = attempt.stage == AdAttempt.Stage.LOADING
                    if (!attempt.show(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))) {
                        if (loading) { timeout.cancel(); YueAds.report("已取消广告展示"); finish.value() }
                        return@post
                    }
                    pendingShow.value = false; adShown.value = true; timeout.cancel()
                    YueAds.report("开屏广告展示成功、等待关闭")
                }
            }
            override fun onSplashAdSuccessLoad(id: String?) {
                handler.post {
                    // A load result is ignored when a show is pending, the attempt is over, the
                    // activity is below STARTED or the window is detached; the timeout is left
                    // running, so an ignored load still ends the splash later.
                    if (pendingShow.value || attempt.isTerminal ||
                        !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                        activity.window?.decorView?.windowToken == null
                    ) return@post
                    pendingShow.value = true; YueAds.report("开屏广告加载成功、正在呈现")
                    // isReady is checked before show, and show returning false counts as failure:
                    // pendingShow is reset and the splash ends. Success is confirmed later by
                    // onSplashAdSuccessPresent.
                    if (!ad.value!!.isReady(id) || !ad.value!!.show(splashContainer, id)) {
                        pendingShow.value = false
                        end("开屏广告呈现失败，已继续使用")
                    }
                    // Cancelled after either outcome, because from here on a callback or end
                    // decides when the splash leaves.
                    timeout.cancel()
                }
            }
            override fun onSplashAdFailToLoad(error: WindAdError?, id: String?) {
                handler.post { timeout.cancel(); end("广告暂不可用，已继续使用") }
            }
            override fun onSplashAdFailToPresent(id: String?, error: WindAdError?) {
                handler.post { timeout.cancel(); end("广告无法展示，已继续使用") }
            }
            // Clicks do not change the attempt; the splash keeps waiting for dismissal.
            override fun onSplashAdClicked(id: String?) = Unit
            override fun onSplashAdLoadSkip(id: String?) {
                handler.post { timeout.cancel(); end("广告已跳过") }
            }
            override fun onSplashAdDismissed(id: String?, info: WindSplashADWrapper?) {
                handler.post { timeout.cancel(); end("开屏广告已关闭") }
            }
        }
        // If building the ad or loadAd throws, the timeout is cancelled and the splash ends
        // instead of waiting for it.
        try {
            ad.value = WindSplashAD(adRequest, listener); YueAds.report("正在请求开屏广告"); ad.value?.loadAd()
        } catch (_: Exception) { timeout.cancel(); end("广告请求失败，已继续使用") }
    }
}

@Composable fun AdSettings() {
    val context = LocalContext.current; val showConsent = remember { mutableStateOf(false) }; val showTest = remember { mutableStateOf(false) }
    val status by YueAds.status.collectAsState()
    val scope = rememberCoroutineScope()
    val privacyBusy = remember { mutableStateOf(false) }
    // enabled is read from storage once and then kept in step locally by every button that changes
    // the decision.
    var enabled by remember { mutableStateOf(YueAds.allowed(context)) }
    GlassPanel(Modifier.fillMaxWidth()) {
        Text("广告与隐私", color = DarkText)
        Text(if (enabled) "已开启广告服务 · 个性化推荐已关闭" else "广告服务未开启", color = MutedText, fontSize = 12.sp)
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/privacy.html")))
        }) { Text("查看隐私政策") }
        if (!enabled && YueAds.configured) TextButton(onClick = { showConsent.value = true }) { Text("同意并开启广告") }
        // Turning ads off persists the refusal and switches off programmatic and personalised
        // recommendations on the shared SDK instance before the app exits, with the kill delayed
        // 150 ms after finishAffinity.
        if (enabled) TextButton(onClick = {
            YueAds.decide(context, false); enabled = false
            WindAds.sharedAds().setProgrammaticRecommend(false); WindAds.sharedAds().setPersonalizedAdvertisingOn(false)
            // Close every screen and end the process shortly after
            (context as? Activity)?.finishAffinity()
            Handler(Looper.getMainLooper()).postDelayed({ Process.killProcess(Process.myPid()) }, 150)
        }) { Text("停用广告并重启") }
        // privacyBusy disables the button while the data flow runs; the flow receives the same
        // flag.
        if (enabled) TextButton(
            onClick = {
                privacyBusy.value = true
                scope.launch { PrivacyConsentFlow(context, privacyBusy).run() }
            },
            enabled = !privacyBusy.value,
        ) { Text("导出或删除账号数据") }
    }
    // The dialog's answer is persisted and mirrored into enabled, and the dialog is hidden
    // whichever button was pressed.
    if (showConsent.value) AdConsentDialog { YueAds.decide(context, it); enabled = it; showConsent.value = false }
    // The dialog fills the screen without platform width limits or system-window fitting, and the
    // splash closes it through its onFinished callback.
    if (showTest.value) Dialog(
        onDismissRequest = { showTest.value = false },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) { SplashAdvertisement { showTest.value = false } }
}
