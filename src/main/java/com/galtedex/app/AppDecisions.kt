/*
 * Stateless playback and search rules; both episode pickers give null unless the series rights
 * status is "playable".
 */
package com.galtedex.app

fun chooseStartEpisode(series: Series, histories: List<History>): EpisodeChoice? {
    if (series.rightsStatus != "playable") return null
    // Only the first unfinished history for this series is tried, even if its episode is
    // unplayable.
    val unfinished = histories.firstOrNull { it.seriesId == series.id && !it.completed && it.episodeId != null }
    series.episodes.firstOrNull { it.id == unfinished?.episodeId && it.playable }?.let { return EpisodeChoice(it, true) }
    return series.episodes.firstOrNull { it.playable }?.let { EpisodeChoice(it, false) }
}

fun nextPlayableEpisode(series: Series, current: Episode): Episode? =
    if (series.rightsStatus != "playable") null else series.episodes.firstOrNull { it.number == current.number + 1 && it.playable }

// An episode counts as completed when playback ended or fewer than 5 seconds remain.
fun shouldMarkCompleted(positionMs: Long, durationMs: Long, ended: Boolean): Boolean {
    // Negative positions count as 0: a 60_000 ms episode at 56_000 leaves 4_000, so it is
    // completed; duration 0 needs ended.
    val remaining = durationMs - positionMs.coerceAtLeast(0)
    return ended || (durationMs > 0 && remaining <= 5_000)
}

fun limitSearchInput(text: String): String {
    val codePoints = text.codePointCount(0, text.length)
    // Cutting at a code-point offset keeps surrogate pairs whole.
    return if (codePoints <= 50) text else text.substring(0, text.offsetByCodePoints(0, 50))
}

fun submittedSearchQuery(text: String): String? = limitSearchInput(text.trim()).takeIf { it.isNotEmpty() }
