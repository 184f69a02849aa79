/*
 * Moves one ad attempt from LOADING to SHOWING to FINISHED, never backwards; finish and timeout
 * return true only for the call that ends it, so its end is reported once.
 */
package com.galtedex.app

class AdAttempt {
    enum class Stage { LOADING, SHOWING, FINISHED }
    var stage = Stage.LOADING
        private set

    fun show(foreground: Boolean): Boolean {
        if (stage != Stage.LOADING) return false
        // Background shows end the attempt yet return false.
        if (!foreground) {
            finish()
            return false
        }
        stage = Stage.SHOWING
        return true
    }
    val isTerminal get() = stage == Stage.FINISHED
    // Ends the attempt without anyone reporting it.
    fun invalidate() { stage = Stage.FINISHED }

    fun timeout() = if (stage == Stage.LOADING) finish() else false
    fun finish(): Boolean {
        if (stage == Stage.FINISHED) return false
        stage = Stage.FINISHED
        return true
    }
}
