/*
 * PickedFiles acts as the document provider behind the system picker, so local imports can be
 * driven without one. LibraryTest covers local imports, favourites, watch history, playback
 * settings, the mine screen, sharing and LocalStore's own rules. Most tests write rows straight
 * into LocalStore and then check what the screens show. pick() answers the app's
 * ACTION_OPEN_DOCUMENT request through the activity shadow with a content URI that PickedFiles
 * serves.
 */
package com.galtedex.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Picked files: "*.mp4" are videos, anything else is text; the display name is the last segment. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The MIME type comes from the path suffix alone, which is what lets a text file be offered to
     * the video import.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "text/plain"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Write operations do nothing, because the imports only read.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule
    val rule = appRule()
    /**
     * Lazy, so the store is opened only once the rule has launched the activity.
     */
    private val store by lazy { LocalStore(rule.activity) }
    /**
     * A series id whose favourite and history rows the screens are expected to leave out.
     */
    private val retired = "ser_121b40523c845bf6f9844c0b"

    private fun mine(action: String? = null) {
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        // The login entry appears once the mine screen has loaded; the optional action is then
        // scrolled into view and tapped.
        rule.waitForText("手机号登录")
        action?.let { scrollTo(it); rule.clickText(it) }
    }

    /**
     * Goes through the back dispatcher on the UI thread, as a system back press would.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.screenText().none { it.contains(text) } }
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    // Rows are stamped with System.currentTimeMillis, which the sandbox's clock does not move.
    private fun tick() = Thread.sleep(10)

    // Answers the system picker that "导入本地视频" starts.
    private fun pick(name: String) {
        rule.clickText("导入本地视频")
        rule.runOnUiThread {
            val shadow = shadowOf(rule.activity)
            val request = shadow.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/$name")))
        }
    }

    @Test
    fun localImportsThroughThePickerShowsProgressPlaysAndRemoves() {
        // Registers the provider under the "picked" authority that the URIs from pick() use.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        rule.enterApp()
        mine("本地")
        rule.waitForText("还没有本地视频")
        pick("a.mp4")
        rule.waitForText("已导入本地视频")
        // 65_000 of 600_000 ms shows as "已看 01:05 / 10:00".
        store.saveProgress("local:content://picked/a.mp4", null, null, "content://picked/a.mp4", "a.mp4", 65_000, 600_000, false)
        pick("notes.txt")
        // A text/plain result is refused with a message and adds nothing.
        rule.waitForText("只能导入视频文件")
        pick("b.mp4")
        rule.waitForDescription("移除b.mp4")
        // The newest import is listed first.
        assertEquals(listOf("b.mp4", "a.mp4"), store.localVideos().map { it.name })
        rule.waitForText("已看 01:05 / 10:00")
        rule.waitForText("未观看")
        rule.onNodeWithContentDescription("移除a.mp4").performClick()
        // Cancelling the dialog keeps the video; only the confirmed second attempt removes it.
        rule.clickText("取消")
        rule.onNodeWithContentDescription("移除a.mp4").performClick()
        rule.waitForText("移除本地视频？")
        rule.clickText("确定")
        rule.waitUntil { rule.onAllNodesWithContentDescription("移除a.mp4").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("b.mp4"), store.localVideos().map { it.name })
        rule.clickText("b.mp4")
        rule.waitForDescription("播放进度")
        rule.waitForText("b.mp4")
    }

    @Test
    fun favouritesListOpenASeriesAndUnfavourite() {
        rule.enterApp()
        store.toggleFavorite("ser_sd01", "闪婚后总裁他真香了")
        store.toggleFavorite("ser_sd02", "重回八零当首富")
        // Three favourites are saved, but only the two served series are expected on screen.
        store.toggleFavorite(retired, "已下架")
        mine("收藏")
        rule.waitForText("重回八零当首富")
        rule.waitForText("闪婚后总裁他真香了")
        assertTrue(rule.screenText().none { it == "已下架" })
        rule.clickText("重回八零当首富")
        // Opening a favourite starts its first episode and fetches the series.
        rule.waitForText("重回八零当首富 · 第 1 集")
        assertTrue(Stands.api.requests().any { it.startsWith("GET /app-api/v1/series/ser_sd02") })
        back()
        rule.onNodeWithContentDescription("取消收藏重回八零当首富").performClick()
        gone("重回八零当首富")
        assertFalse(store.isFavorite("ser_sd02"))
        rule.onNodeWithContentDescription("取消收藏闪婚后总裁他真香了").performClick()
        rule.waitForText("还没有收藏")
    }

    @Test
    fun historyListsOpensLocalAndSeriesAndClearsWithConfirmation() {
        rule.enterApp()
        store.addLocal("content://picked/clip.mp4", "clip.mp4", "video/mp4")
        store.saveProgress("local:content://picked/clip.mp4", null, null, "content://picked/clip.mp4", "clip.mp4", 65_000, 600_000, false)
        // 5_000 of 30_000 ms shows as "00:05 / 00:30", and the completed row shows as watched to
        // the end.
        store.saveProgress("online:ser_sd03:ser_sd03_e2", "ser_sd03", "ser_sd03_e2", null, "龙王归来 · 第 2 集", 5_000, 30_000, false)
        store.saveProgress("online:ser_sd04:ser_sd04_e1", "ser_sd04", "ser_sd04_e1", null, "替嫁千金的逆袭 · 第 1 集", 30_000, 30_000, true)
        store.saveProgress("online:$retired:e1", retired, "e1", null, "已下架 · 第 1 集", 1_000, 30_000, false)
        mine("历史")
        rule.waitForText("已看 01:05 / 10:00")
        rule.waitForText("已看 00:05 / 00:30")
        rule.waitForText("已看完")
        assertTrue(rule.screenText().none { it.startsWith("已下架") })
        rule.clickText("龙王归来 · 第 2 集")
        rule.waitForDescription("播放进度")
        rule.waitForText("龙王归来 · 第 2 集")
        back()
        rule.clickText("clip.mp4")
        rule.waitForDescription("播放进度")
        back()
        rule.clickText("清空历史")
        // Cancelling keeps the list; the completed row is still shown afterwards.
        rule.clickText("取消")
        rule.waitForText("已看完")
        rule.clickText("清空历史")
        rule.waitForText("清空观看历史？")
        rule.clickText("确定")
        rule.waitForText("暂无观看历史")
        // Confirming empties the store's history, not just the screen.
        assertEquals(emptyList<History>(), store.histories())
    }

    @Test
    fun settingsAreStoredInPlaybackPrefsSurviveReopeningAndShowAbout() {
        rule.enterApp()
        mine("设置")
        val cellular = rule.onNode(hasText("允许移动网络播放") and isToggleable())
        val autoNext = rule.onNode(hasText("自动播放下一集") and isToggleable())
        cellular.assertIsOn().performClick().assertIsOff()
        autoNext.assertIsOn().performClick().assertIsOff()
        rule.clickText("1.5×")
        rule.clickText("清除缓存")
        rule.waitForText("已清除")
        // Mode 0 is MODE_PRIVATE; the defaults passed below are the opposite of the expected
        // values, so a match shows the value was written.
        val prefs = rule.activity.getSharedPreferences("playback", 0)
        assertEquals(false, prefs.getBoolean("allowCellular", true))
        assertEquals(false, prefs.getBoolean("autoNext", true))
        assertEquals(1.5f, prefs.getFloat("speed", 1f))
        // Each changed setting is also reported as an event to the API server, within 15 s.
        rule.waitUntil(15_000) { Stands.api.events().map { it.toString() }.let { e -> listOf("allowCellular:false", "autoNext:false", "speed:1.5").all { d -> e.any { it.contains(d) } } } }
        back()
        scrollTo("设置")
        rule.clickText("设置")
        rule.onNode(hasText("允许移动网络播放") and isToggleable()).assertIsOff()
        rule.onNode(hasText("自动播放下一集") and isToggleable()).assertIsOff()
        // The toggles keep their state after the screen is reopened, but the cache-cleared message
        // does not come back.
        assertTrue(rule.screenText().none { it == "已清除" })
        scrollTo("广告与隐私")
        rule.waitForText("版本 0.3.2-ci.6")
        val source = "${Stands.api.baseUrl()}/source"
        // The source link opens an ACTION_VIEW intent for that URL.
        rule.clickText("源代码：$source")
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(source, view.dataString)
    }

    @Test
    fun mineShowsAccountQuickActionsRecentItemsAndAbout() {
        rule.enterApp()
        mine()
        rule.waitForText("还没有观看记录")
        listOf("ser_sd01" to "闪婚后总裁他真香了", "ser_sd02" to "重回八零当首富", "ser_sd03" to "龙王归来", "ser_sd04" to "替嫁千金的逆袭").forEach { (id, title) ->
            store.saveProgress("online:$id:${id}_e1", id, "${id}_e1", null, "$title · 第 1 集", 65_000, 30_000, false)
            // The sleep gives each history row a distinct timestamp, so the recent list has a
            // fixed order.
            tick()
        }
        rule.clickText("历史")
        rule.waitForText("观看历史")
        back()
        rule.waitForText("替嫁千金的逆袭 · 第 1 集")
        rule.waitForText("重回八零当首富 · 第 1 集")
        // Of the four rows, the first one saved is not shown on the mine screen, while the later
        // three are.
        assertTrue(rule.screenText().none { it.startsWith("闪婚后总裁他真香了") })
        scrollTo("龙王归来 · 第 1 集")
        rule.clickText("龙王归来 · 第 1 集")
        rule.waitForDescription("播放进度")
        back()
        rule.clickText("收藏")
        rule.waitForText("我的收藏")
        back()
        rule.clickText("手机号登录")
        rule.waitForText("账号")
        back()
        scrollTo("关于悦映集")
        rule.clickText("关于悦映集")
        rule.waitForText("悦映集 0.3.2-ci.6")
        rule.clickText("知道了")
        gone("好故事，随时看。")
        // The library shortcut on the mine screen opens a page with a back button.
        rule.clickText("分类片库")
        rule.waitForDescription("返回")
    }

    @Test
    fun shareFromMineSendsAChooser() {
        rule.enterApp()
        mine("分享")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享悦映集", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps an ACTION_SEND intent whose text names the app.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("悦映集"))
    }

    @Test
    fun storeRules() {
        val ops = mutableListOf<Pair<String, String?>>()
        // Records every operation LocalStore reports, to check below which calls report one.
        store.onOperation = { op, id -> ops += op to id }
        store.addLocal("file:///a.mp4", "a.mp4", "video/mp4"); tick()
        store.addLocal("file:///b.mp4", "b.mp4", "video/mp4"); tick()
        store.saveProgress("local:file:///a.mp4", null, null, "file:///a.mp4", "a.mp4", 9_000, 20_000, false); tick()
        store.saveProgress("online:s:e", "s", "e", null, "s · 1", 1_000, 20_000, false); tick()
        // Re-importing moves the video first under its new name and keeps its progress.
        store.addLocal("file:///a.mp4", "a2.mp4", null)
        // Importing the same URI again moves it to the top under the new name and keeps its 9_000
        // ms progress; b.mp4 has none, so 0.
        assertEquals(listOf("a2.mp4" to 9_000L, "b.mp4" to 0L), store.localVideos().map { it.name to it.positionMs })
        // Histories are newest first; saving again moves a row to the top.
        assertEquals(listOf("online:s:e", "local:file:///a.mp4"), store.histories().map { it.mediaKey }); tick()
        store.saveProgress("local:file:///a.mp4", null, null, "file:///a.mp4", "a2.mp4", 12_000, 20_000, false)
        assertEquals(listOf("local:file:///a.mp4", "online:s:e"), store.histories().map { it.mediaKey })
        // Removing a local video deletes its history row only.
        store.removeLocal("file:///a.mp4")
        assertEquals(listOf("b.mp4"), store.localVideos().map { it.name })
        assertEquals(listOf("online:s:e"), store.histories().map { it.mediaKey })
        // Toggling returns the new state.
        assertTrue(store.toggleFavorite("s", "S"))
        assertTrue(store.isFavorite("s"))
        assertFalse(store.toggleFavorite("s", "S"))
        assertEquals(emptyList<Pair<String, String>>(), store.favorites())
        // The re-import is reported as an import too; saving progress reports nothing, so there
        // are six operations in all.
        assertEquals(listOf("local_import", "local_import", "local_import", "local_remove", "favorite_add", "favorite_remove"), ops.map { it.first })
        // Favourite operations carry the series id.
        assertEquals("s", ops.last().second)
    }
}
