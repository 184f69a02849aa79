/*
 * Maps playback URLs between API hosts and records picked local videos in LocalStore after a MIME
 * check; importVideo returns false only when the resolver reports a non-video type.
 */
package com.galtedex.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

fun routePlaybackUrl(url: String, apiBaseUrl: String): String {
    val primary = "https://api.primary.example/v1/media/"
    val alternate = "https://alt.mirror.example/api/v1/media/"
    return if (
        apiBaseUrl == "https://alt.mirror.example/api" &&
        url.startsWith(primary)
    ) alternate + url.removePrefix(primary) else url
}

fun importVideo(context: Context, store: LocalStore, uri: Uri): Boolean {
    val mime = context.contentResolver.getType(uri)
    // A null MIME type is accepted, so files the resolver cannot type are still imported.
    if (mime != null && !mime.startsWith("video/")) return false
    val name = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "本地视频"
    store.addLocal(uri.toString(), name, mime)
    return true
}
