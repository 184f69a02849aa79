/*
 * Holds a local video's URI, name, type and saved playback progress.
 */
package com.galtedex.app

data class LocalVideo(val uri: String, val name: String, val mime: String?, val positionMs: Long, val durationMs: Long)
