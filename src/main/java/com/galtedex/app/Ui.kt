/*
 * Shared colours and small Compose pieces that screens build from: a canvas-drawn icon, an icon
 * button, title and section rows, a state panel, a spinner row and a poster loaded over the
 * network. ActionIcon draws its picture through AppIcon, and every widget takes its colours from
 * the constants at the top, with DarkText as the default tint. Only PosterImage keeps state: the
 * decoded bitmap sits in remembered state keyed by the URL, and a LaunchedEffect fills it from a
 * fetch on the IO dispatcher.
 */
package com.galtedex.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The shared look: colours and the small widgets more than one screen draws.
val Coral = Color(0xFFFF5A4E)
val DarkText = Color(0xFF1F2329)
/**
 * MutedText marks secondary text: subtitles, section actions and state-panel messages.
 */
val MutedText = Color(0xFF8A9099)
val PageGray = Color(0xFFF4F5F7)
val SoftLine = Color(0xFFE8EAED)

/**
 * A placeholder for a named icon: one solid shape filled with the tint, the shape chosen by name
 * so neighbours are told apart; unknown names get a dot.
 */
@Composable
fun AppIcon(name: String, modifier: Modifier = Modifier.size(24.dp), tint: Color = DarkText) {
    // Canvas draws at the measured size of the modifier, so with the default 24.dp, w and h are
    // the pixel size of 24 dp and every shape scales with it.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // A filled polygon through corners given as x, y fractions of the size.
        fun shape(vararg corners: Float) = drawPath(Path().apply {
            // Corners are read as flat x, y pairs, so the list must hold an even count of at least
            // two values. For "back" on a 24 px square, the first point is (4.8, 12), and the
            // lines run to (18, 3.6) and (18, 20.4) before closing.
            moveTo(w * corners[0], h * corners[1]); for (i in 2 until corners.size step 2) lineTo(w * corners[i], h * corners[i + 1]); close()
        }, tint)
        // drawCircle without a centre uses the centre of the canvas, so 0.38 of a 24 px width
        // gives a radius of 9.12 px around (12, 12).
        when (name) {
            "search", "favorite", "user" -> drawCircle(tint, w * 0.38f)
            "home", "browse" -> drawRect(tint, Offset(w * 0.15f, h * 0.15f), Size(w * 0.7f, h * 0.7f))
            "local", "cast" -> drawRect(tint, Offset(w * 0.08f, h * 0.25f), Size(w * 0.84f, h * 0.5f))
            "short", "settings" -> drawRoundRect(tint, Offset(w * 0.28f, h * 0.08f), Size(w * 0.44f, h * 0.84f), CornerRadius(w * 0.12f))
            "rank", "share" -> shape(0.5f, 0.1f, 0.9f, 0.85f, 0.1f, 0.85f)
            "history" -> shape(0.5f, 0.05f, 0.95f, 0.5f, 0.5f, 0.95f, 0.05f, 0.5f)
            "back" -> shape(0.2f, 0.5f, 0.75f, 0.15f, 0.75f, 0.85f)
            "chevron" -> shape(0.8f, 0.5f, 0.25f, 0.15f, 0.25f, 0.85f)
            else -> drawCircle(tint, w * 0.25f)
        }
    }
}

/**
 * A button of at least 44 dp showing its icon and its description as its word; the description
 * alone names it for accessibility.
 */
@Composable
fun ActionIcon(icon: String, description: String, tint: Color = DarkText, onClick: () -> Unit) {
    // Modifiers apply outside-in, so the padding sits inside the clickable area.
    // clearAndSetSemantics drops the child Text's own semantics, so screen readers read the
    // description once instead of twice.
    Column(
        Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp).clickable(onClick = onClick).clearAndSetSemantics { contentDescription = description }.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is shrunk to 18 dp and stacked above an 11 sp label, which keeps the column
        // near its 44 dp minimum.
        AppIcon(icon, Modifier.size(18.dp), tint)
        Text(description, color = tint, fontSize = 11.sp)
    }
}

/**
 * A screen title; with back set, a back label before it leaves the screen.
 */
@Composable
fun ScreenTitle(title: String, subtitle: String? = null, backLabel: String? = null, back: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back text falls back to an arrow when no label is given. Its fixed content
        // description is what a lookup by that description finds. Because the end padding comes
        // after clickable, the 12 dp gap before the title also takes the tap.
        if (back != null) Text(backLabel ?: "←", color = DarkText, fontSize = 22.sp, modifier = Modifier.clickable(onClick = back).semantics { contentDescription = "返回" }.padding(end = 12.dp))
        Column {
            Text(title, color = DarkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The subtitle line is left out entirely when subtitle is null.
            subtitle?.let { Text(it, color = MutedText, fontSize = 13.sp) }
        }
    }
}

/**
 * The title takes all spare width through weight(1f), which pushes the action text to the end of
 * the row.
 */
@Composable
fun SectionHeading(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = DarkText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // An action without a handler is still shown, but as plain text that ignores taps.
        if (action != null) Text(action, color = MutedText, fontSize = 13.sp, modifier = if (onAction != null) Modifier.clickable(onClick = onAction) else Modifier)
    }
}

/**
 * A titled message for loading, empty and error states, with an optional action button.
 */
@Composable
fun StatePanel(title: String, message: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = DarkText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(message, color = MutedText, fontSize = 14.sp)
        // The button needs both a label and a handler; either one alone draws no button.
        if (action != null && onAction != null) Button(onClick = onAction) { Text(action) }
    }
}

@Composable
fun LoadingRow() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        // The spinner is centred in a full-width row, so it can sit between list items.
        CircularProgressIndicator(Modifier.size(28.dp), color = Coral)
    }
}

/**
 * Loads the cover from its URL; a grey block stands in until it arrives or when it fails.
 */
@Composable
fun PosterImage(url: String, modifier: Modifier = Modifier, description: String? = null) {
    // Keying remember on url resets the bitmap to null when the URL changes, so the old cover
    // never shows under a new address.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // LaunchedEffect(url) cancels the previous load when the URL changes, so a slow earlier fetch
    // can't overwrite the newer one.
    LaunchedEffect(url) {
        // runCatching turns any failure, whether network, timeout or decode, into null, so the
        // grey block stays.
        bitmap = runCatching {
            withContext(Dispatchers.IO) {
                // A URL that doesn't open an HTTP connection fails this cast, and runCatching
                // above turns that into the placeholder.
                val connection = URL(url).openConnection() as HttpURLConnection
                // Connecting and reading each get 8 s, so a stalled server leaves the placeholder
                // for up to about 16 s.
                connection.connectTimeout = 8_000; connection.readTimeout = 8_000
                // decodeStream returns null for data it can't decode, and the safe call keeps that
                // null. The finally block disconnects whether decoding succeeds or throws.
                try { connection.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap() } finally { connection.disconnect() }
            }
        }.getOrNull()
    }
    // Copying the delegated property into a local val lets the null check smart-cast it.
    val image = bitmap
    // In the placeholder branch, the grey box carries the description, so accessibility still
    // names a poster that hasn't loaded.
    if (image != null) Image(image, description, modifier, contentScale = ContentScale.Crop)
    else Box(modifier.background(Color(0xFFD9DCE1)).semantics { if (description != null) contentDescription = description })
}
