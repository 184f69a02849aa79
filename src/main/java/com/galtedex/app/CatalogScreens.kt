package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val APP_DOWNLOAD_URL = "https://downloads.example/download/app-latest.apk"
const val RETIRED_DEMO_SERIES_ID = "ser_121b40523c845bf6f9844c0b"

/**
 * Each pair is the key passed to select and compared against selected, then the label shown. List
 * order is the tab order.
 */
private val homeCategories = listOf(
    "all" to "首页",
    "short_drama" to "短剧",
    "tv" to "电视剧",
    "movie" to "电影",
    "anime" to "动漫",
    "variety" to "综艺"
)

@Composable
private fun CategoryTabs(selected: String, select: (String) -> Unit) {
    // Six tabs of at least 64.dp each can be wider than the screen, so the row scrolls sideways.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        homeCategories.forEach { (key, label) ->
            Column(
                Modifier
                    .widthIn(min = 64.dp)
                    .clickable { select(key) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                Arrangement.Top,
                Alignment.CenterHorizontally
            ) {
                Text(label, color = if (selected == key) darkText else mutedText, fontSize = 16.sp, fontWeight = if (selected == key) FontWeight.Bold else FontWeight.Normal)
                Spacer(Modifier.height(8.dp))
                // The bar is drawn for every tab, transparent when unselected, so all tabs keep
                // the same height.
                Box(Modifier.size(20.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(if (selected == key) coral else Color.Transparent))
            }
        }
    }
    // This sits outside the Row, so its placement depends on the caller's layout.
    HorizontalDivider(color = softLine)
}
