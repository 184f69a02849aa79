package com.galtedex.app

/**
 * One episode of a series as the API lists it; durationMs is 0 when unknown.
 */
data class Episode(val id: String, val number: Int, val title: String, val playable: Boolean, val durationMs: Long, val unavailableReason: String?)

data class Genre(val id: String, val name: String)

/**
 * One page of series; nextCursor is null on the last page.
 */
data class Page(val items: List<Series>, val nextCursor: String?, val totalApprox: Int? = null)

data class Quality(val id: String, val label: String)

/**
 * The start episode of a series; resume is true when it comes from an unfinished history entry.
 */
data class EpisodeChoice(val episode: Episode, val resume: Boolean)

/**
 * What the player plays: a local video, or an episode of a series.
 */
data class PlayTarget(val local: LocalVideo? = null, val series: Series? = null, val episode: Episode? = null)
