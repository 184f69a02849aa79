/*
 * One watch-history record holding a media key, optional series, episode and local URI, progress,
 * completion and cover.
 */
package com.galtedex.app

data class History(
    val mediaKey: String,
    val seriesId: String?,
    val episodeId: String?,
    val localUri: String?,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val coverUrl: String = ""
)
