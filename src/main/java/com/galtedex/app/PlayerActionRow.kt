/*
 * Lays out the player's row of optional actions, spaced evenly across the width: favourite, cast,
 * playback speed and share. Each button appears only when its condition holds. Cast and speed act
 * by writing a key into the shared sheet state. Favourite goes through the local store, and share
 * opens the Android chooser. Favourite and share need a non-null series, and cast and share also
 * log an event when accounts are available.
 */
package com.galtedex.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.PlayerActionRow(
    series: Series?,
    favorite: MutableState<Boolean>,
    store: LocalStore,
    target: PlayTarget,
    cast: CastState,
    api: YueApi,
    context: Context,
    sheet: MutableState<String>,
    speed: MutableFloatState
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
        // The label comes from whatever toggleFavorite returns, which is stored back into the
        // favourite state, not from a local flip.
        series?.let { s ->
            PlayerAction("favorite", if (favorite.value) "已收藏" else "收藏", if (favorite.value) Coral else DarkText) { favorite.value = store.toggleFavorite(s.id, s.title) }
        }
        // Cast is offered only when the target has no local value.
        if (target.local == null) {
            PlayerAction("cast", if (cast.device == null) "投屏" else "投屏中", if (cast.device == null) DarkText else Coral) {
                // This event is skipped when accounts is null, and seriesId is null when there is
                // no series.
                api.accounts?.event("cast_open", seriesId = series?.id)
                sheet.value = "cast"
            }
        }
        // This button is hidden while a cast device is set or connecting. The label prints the
        // Float as Kotlin formats it, so a speed of 1 reads "倍速 1.0×" and 1.5 reads "倍速 1.5×".
        if (cast.device == null && cast.connecting == null) PlayerAction("history", "倍速 ${speed.floatValue}×") { sheet.value = "speed" }
        // The shared plain text embeds the title in book-title marks, followed by APP_DOWNLOAD_URL
        // on a new line.
        series?.let { s ->
            PlayerAction("share", "分享") { api.accounts?.event("share", seriesId = s.id); context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "我正在悦映集看《${s.title}》\n$APP_DOWNLOAD_URL") }, "分享影视")) }
        }
    }
}

// One labelled icon of the action row; the label names the button for accessibility too.
@Composable
private fun PlayerAction(icon: String, label: String, tint: Color = DarkText, onClick: () -> Unit) {
    // Clickable comes before padding, so the padded margin around the icon and label also takes
    // taps.
    Column(Modifier.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AppIcon(icon, Modifier.size(24.dp), tint)
        // The label reuses the icon's tint, so an active favourite or cast turns both Coral.
        Text(label, color = tint, fontSize = 12.sp)
    }
}
