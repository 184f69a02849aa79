/*
 * Pairs a ranking's update time, kept as text, with the series it lists.
 */
package com.galtedex.app

data class Ranking(val updatedAt: String, val items: List<Series>)
