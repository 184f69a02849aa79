package com.galtedex.app

import androidx.compose.runtime.State

import kotlinx.coroutines.delay

// Gives up on the splash ad after five seconds if it has not been shown yet.
private class SplashTimeout(
  private val attempt: AdAttempt,
  private val finished: State<() -> Unit>
) {
  suspend fun run() {
    delay(ADVERTISEMENT_TIMEOUT_MS)
    // The listener cancels this job once the ad shows; timeout() guards the remaining races.
    if (attempt.timeout()) {
      YueAds.report("广告加载超时，已继续使用")
      finished.value()
    }
  }
}
