/*
 * Shows a white, rounded row of four quick-action buttons inside a lazy list item. The favorites,
 * local and history callbacks come from the caller, while the share action is built here from the
 * account manager and context. Content is an extension on LazyItemScope, so it can only be called
 * from within a lazy list item block.
 */
package com.galtedex.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MineQuickActionsItem(
    private val favorites: () -> Unit,
    private val local: () -> Unit,
    private val history: () -> Unit,
    private val accounts: AccountManager,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.Content() {
        // Share action is remembered per account manager / context
        val share: () -> Unit = remember(accounts, context) {
            {
                // The share event is recorded before the intent is launched, so it is logged even
                // if starting the chooser fails.
                accounts.event("share")
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "悦映集 · 好故事，随时看\n$APP_DOWNLOAD_URL")
                }
                // Wrapping the intent in a chooser makes the user pick the target app on every
                // share.
                context.startActivity(Intent.createChooser(intent, "分享悦映集"))
            }
        }
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(vertical = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The list order sets the left-to-right button order, and each Triple destructures
            // into an icon key, a visible label and a click action.
            listOf(Triple("favorite", "收藏", favorites), Triple("local", "本地", local), Triple("history", "历史", history), Triple("share", "分享", share)).forEach { (icon, label, action) ->
                Column(modifier = Modifier.weight(1f).clickable(onClick = action), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    AppIcon(icon, Modifier.size(27.dp)); Spacer(Modifier.height(8.dp)); Text(label, color = DarkText, fontSize = 13.sp)
                }
            }
        }
    }
}
