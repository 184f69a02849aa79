package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Series card with its rank badge in the top-left corner; the top three ranks get the accent colour.
@Composable
private fun RankedSeriesCard(series: Series, rank: Int, onClick: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        // The card comes first because Box draws its children in order, so the badge declared
        // after it stays visible on top.
        SeriesCard(series = series, onClick = onClick)
        // The accent test is only rank <= 3, so zero or negative ranks also get coral.
        Text(
            text = rank.toString(),
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 9.dp, bottomEnd = 9.dp))
                .background(if (rank <= 3) coral else Color(0xFF7E8795))
                .padding(horizontal = 9.dp, vertical = 4.dp),
        )
    }
}
