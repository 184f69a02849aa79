/*
 * Renders the account entry of a lazy list as a rounded, white, clickable row with a fixed brand
 * image beside a two-line text column. Both lines read accountState.value during composition, so a
 * change to that State recomposes the row. A tap anywhere on the row calls the account callback.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The account row as lazy-list item content in class form: an item calls `invoke(this)` on it.
 */
internal class MineAccountItem(
    private val account: () -> Unit,
    private val accountState: State<AccountState>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Modifier order matters here: clip comes before background so the white fill takes the
        // 14dp rounded corners, and clickable comes before padding so the 20dp inset is part of
        // the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .clickable(onClick = account)
                .padding(20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the 68dp image as decorative for accessibility
            // services.
            Image(
                painter = painterResource(R.drawable.brand_symbol),
                contentDescription = null,
                modifier = Modifier.size(68.dp),
            )
            Spacer(Modifier.width(16.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Shows the phone number when it is non-null; otherwise a fixed login prompt fills
                // the title line.
                Text(
                    accountState.value.phone ?: "手机号登录",
                    color = DarkText,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(5.dp))
                // The subtitle depends only on loggedIn, not on phone, so a state that is logged
                // in but has a null phone shows the prompt title above the logged-in subtitle.
                Text(
                    if (accountState.value.loggedIn) "账号与云端观看记录 ›" else "验证码登录 · 同步在线观看记录",
                    color = MutedText,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
