package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The CatalogToolbar composable lays out the search field, the browse button
// and the local and history icons.
@Composable
private fun CatalogToolbar(
    search: () -> Unit,
    browse: () -> Unit,
    local: () -> Unit,
    history: () -> Unit
) {
    // The pill is weighted, so the two icons keep their own width and the pill gets the rest. Its
    // 22dp corner radius is half its 44dp height, so both ends are full semicircles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rounded search pill with the browse button at its end
        Row(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(PageGray),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clickable comes before padding, so the tap area includes the 12dp start inset and
            // the full pill height. weight(1f) gives this area whatever width the browse button
            // leaves.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(onClick = search)
                    .padding(start = 12.dp)
                    .semantics { contentDescription = "搜索影视" },
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppIcon("search", Modifier.size(21.dp), MutedText)
                Spacer(Modifier.width(7.dp))
                Text("搜索影视", color = MutedText, fontSize = 14.sp)
            }
            // Thin divider between the search field and the browse button
            Box(
                Modifier
                    .width(1.dp)
                    .height(16.dp)
                    .background(Color(0xFFD8DADF))
            )
            // The button is inside the pill's clip, so its ripple is clipped to the rounded end.
            // The reduced horizontal padding keeps it narrow.
            TextButton(
                onClick = browse,
                contentPadding = PaddingValues(horizontal = 10.dp)
            ) {
                Text("浏览", color = MutedText, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.width(4.dp))
        ActionIcon("local", "本地视频", onClick = local)
        ActionIcon("history", "观看历史", onClick = history)
    }
}
