/*
 * Holds a series' catalogue details; synopsis, year and episodes may be omitted and default to
 * empty.
 */
package com.galtedex.app

data class Series(
  val id: String, val title: String, val coverUrl: String, val genres: String,
  val status: String, val episodeCount: Int, val rightsStatus: String,
  val synopsis: String = "", val year: Int? = null, val episodes: List<Episode> = emptyList()
)
