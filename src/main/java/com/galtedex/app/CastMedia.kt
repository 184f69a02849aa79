/*
 * Bundles one castable media item's URL, MIME type, title, expiry instant and key.
 */
package com.galtedex.app

import java.time.Instant

data class CastMedia(
    val url: String,
    val mime: String,
    val title: String,
    val expiresAt: Instant,
    val mediaKey: String,
)
