package com.galtedex.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.galtedex.stubs.ApiServer
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.TestLifecycleApplication

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The API stand-in, started once per test JVM; the app is pointed at it before any activity starts. */
object Stands {
    val api: ApiServer by lazy {
        ApiServer.start(0).also {
            ApiServer.installTrust()
            System.setProperty("galtedex.apiBaseUrl", it.baseUrl())
        }
    }
}

/** A rule that launches MainActivity against the API stand-in. */
fun appRule(): AppRule {
    Stands.api
    return createAndroidComposeRule<MainActivity>()
}

// A first look right after launch can meet a layout pass still running ("performMeasureAndLayout called
// during measure layout"): that look counts as not found and the wait goes on.
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { runCatching { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }

fun AndroidComposeTestRule<*, *>.waitForDescription(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.clickText(text: String, index: Int = 0) {
    waitUntil(15_000) { runCatching { onAllNodesWithText(text).fetchSemanticsNodes().size > index }.getOrDefault(false) }
    onAllNodesWithText(text)[index].performClick()
}

/** From launch to home as a first-run user: the splash passes, then the privacy gate is agreed. */
fun AppRule.enterApp() {
    clickText("同意并继续")
    waitForText("搜索影视")
}

/** Every text and description on screen, dialogs included, in tree order. */
fun AndroidComposeTestRule<*, *>.screenText(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            node.children.flatMap(::walk)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk).filter(String::isNotBlank)
}

/**
 * The test application (robolectric.properties). Compose's UI dispatcher is one per JVM and marks a
 * dispatch as scheduled until the main looper runs it; work that a test left running (a request still
 * in flight when its activity closed) can schedule one after the test, and Robolectric then drops the
 * looper's queue. The dispatcher would wait for it for ever, with Compose's snapshot applier queued
 * behind it, and a later test whose effects run on a test dispatcher would never get idle. Before each
 * test, with that queue gone, the dispatcher is told that nothing is scheduled and is given a dispatch,
 * so what waits in it runs.
 */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
        val fields = dispatcher.javaClass.declaredFields.onEach { it.isAccessible = true }
        val stuck = synchronized(fields.first { it.name == "lock" }.get(dispatcher)) {
            fields.filter { it.name == "scheduledTrampolineDispatch" || it.name == "scheduledFrameDispatch" }
                .map { field -> field.getBoolean(dispatcher).also { field.setBoolean(dispatcher, false) } }.any { it }
        }
        if (stuck) dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) = Unit
}
