package com.galtedex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The rows of the local, favorites, history and settings screens in MainActivity.kt.

// "已看 01:05 / 10:00"; the duration part only when it is known.
internal fun progressText(positionMs: Long, durationMs: Long): String =
    "已看 ${formatTime(positionMs)}" + if (durationMs > 0) " / ${formatTime(durationMs)}" else ""

// A grey rounded row with an icon, a title and a muted line, tappable as a whole.
@Composable
private fun ListRow(icon: String, title: String, subtitle: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(PageGray).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIcon(icon, Modifier.size(26.dp), DarkText)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = DarkText, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = MutedText, fontSize = 12.sp)
        }
        trailing()
    }
}

@Composable
fun LocalBackRow(back: () -> Unit) = ScreenTitle("本地视频", null, "←", back)

@Composable
fun LocalImportRow(onImport: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Coral).clickable(onClick = onImport).padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIcon("local", Modifier.size(22.dp), Color.White)
        Spacer(Modifier.width(8.dp))
        Text("导入本地视频", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun LocalHeader() = SectionHeading("已导入的视频")

@Composable
fun EmptyLocalNotice() = StatePanel("还没有本地视频", "点击“导入本地视频”，从手机中选择视频")

@Composable
fun LocalVideoRow(item: LocalVideo, play: (LocalVideo) -> Unit, askRemove: (LocalVideo) -> Unit) {
    ListRow("local", item.name, if (item.positionMs > 0 || item.durationMs > 0) progressText(item.positionMs, item.durationMs) else "未观看", { play(item) }) {
        TextButton(onClick = { askRemove(item) }, modifier = Modifier.semantics { contentDescription = "移除${item.name}" }) { Text("移除", color = MutedText) }
    }
}

@Composable
fun LocalFooter() = Text("移除只会从列表中删除，不会删除手机里的原文件", color = MutedText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))

@Composable
fun LocalRemoveTitle() = Text("移除本地视频？")

@Composable
fun LocalRemoveText() = Text("该视频和它的观看进度将从列表中移除，原文件不会被删除。")

@Composable
fun ConfirmText() = Text("确定")

@Composable
fun CancelText() = Text("取消")

@Composable
fun FavoritesBackRow(back: () -> Unit) = ScreenTitle("我的收藏", null, "←", back)

@Composable
fun EmptyFavoritesNotice() = StatePanel("还没有收藏", "播放时点击“收藏”，喜欢的剧会出现在这里")

// entry is the series id and its title as the store keeps them.
@Composable
fun FavoriteRow(entry: Pair<String, String>, detail: (String) -> Unit, store: LocalStore, changed: () -> Unit) {
    val (id, title) = entry
    ListRow("favorite", title, "点击查看详情", { detail(id) }) {
        TextButton(onClick = { store.toggleFavorite(id, title); changed() }, modifier = Modifier.semantics { contentDescription = "取消收藏$title" }) { Text("取消收藏", color = MutedText) }
    }
}

@Composable
fun HistoryBackRow(back: () -> Unit) = ScreenTitle("观看历史", null, "←", back)

@Composable
fun ClearHistoryRow(onClear: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = onClear) { Text("清空历史", color = MutedText) }
    }
}

@Composable
fun EmptyHistoryNotice() = StatePanel("暂无观看历史", "看过的剧和本地视频会出现在这里")

@Composable
fun HistoryRow(item: History, open: (History) -> Unit) {
    ListRow("history", item.title, if (item.completed) "已看完" else progressText(item.positionMs, item.durationMs), { open(item) })
}

@Composable
fun ClearHistoryTitle() = Text("清空观看历史？")

@Composable
fun ClearHistoryText() = Text("将删除本机的全部观看记录，此操作无法撤销。")

@Composable
fun SettingsBackRow(back: () -> Unit) = ScreenTitle("设置", null, "←", back)

// A switch row: the whole row toggles, writes the preference and reports the change.
@Composable
private fun SettingSwitch(title: String, subtitle: String, key: String, prefs: SharedPreferences, api: YueApi, checked: Boolean, set: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch) {
            prefs.edit().putBoolean(key, it).apply()
            set(it)
            api.accounts?.event("setting_change", "settings", detail = "$key:$it")
        }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = DarkText, fontSize = 16.sp)
            Text(subtitle, color = MutedText, fontSize = 12.sp)
        }
        Switch(checked, null)
    }
}

@Composable
fun SettingsCellularRow(prefs: SharedPreferences, api: YueApi, allowCellular: Boolean, set: (Boolean) -> Unit) =
    SettingSwitch("允许移动网络播放", "关闭后仅在 Wi-Fi 下播放在线视频", "allowCellular", prefs, api, allowCellular, set)

@Composable
fun SettingsAutoNextRow(prefs: SharedPreferences, api: YueApi, autoNext: Boolean, set: (Boolean) -> Unit) =
    SettingSwitch("自动播放下一集", "本集播完后继续播放下一集", "autoNext", prefs, api, autoNext, set)

@Composable
fun SettingsSpeedRow(prefs: SharedPreferences, api: YueApi, speed: Float, set: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("默认倍速", color = DarkText, fontSize = 16.sp)
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PLAYBACK_SPEEDS.forEach { value ->
                val selected = value == speed
                Text(
                    "$value×",
                    color = if (selected) Color.White else DarkText,
                    fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) Coral else PageGray).clickable {
                        prefs.edit().putFloat("speed", value).apply()
                        set(value)
                        api.accounts?.event("setting_change", "settings", detail = "speed:$value")
                    }.padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
    }
}

@Composable
fun SettingsDividerRow() = HorizontalDivider(color = SoftLine)

// Clears the app's cache directory; cleared only changes the label until the screen is left.
@Composable
fun SettingsClearRow(context: Context, api: YueApi, cleared: Boolean, set: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable {
            context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            set(true)
            api.accounts?.event("cache_clear", "settings")
        }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("清除缓存", color = DarkText, fontSize = 16.sp, modifier = Modifier.weight(1f))
        if (cleared) Text("已清除", color = MutedText, fontSize = 13.sp)
    }
}

// The playback preferences are read when playback starts, so changes apply from the next video.
@Composable
fun SettingsFooterRow() = Text("以上设置保存在本机，下次播放时生效", color = MutedText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())

@Composable
fun SettingsAboutRow(api: YueApi, context: Context) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("关于悦映集", color = DarkText, fontSize = 16.sp)
        Text("版本 ${BuildConfig.VERSION_NAME}", color = MutedText, fontSize = 13.sp)
        api.sourceCodeUrl?.let { url ->
            Text("源代码：$url", color = Coral, fontSize = 13.sp, modifier = Modifier.clickable {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            })
        }
    }
}
