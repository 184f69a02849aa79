/*
 * Home page data: featured and recommended series, plus an optional next-page cursor.
 */
package com.galtedex.app

data class Home(val featured: List<Series>, val recommendations: List<Series>, val nextCursor: String?)
