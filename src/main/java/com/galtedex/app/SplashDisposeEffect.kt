/*
 * Cleans up a splash attempt when its composition effect is disposed: the attempt is finished
 * first, then the ad, host views and lifecycle observer are released.
 */
package com.galtedex.app

import android.os.Handler
import android.widget.FrameLayout

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.sigmob.windad.Splash.WindSplashAD

private class SplashDisposeEffect(
  private val attempt: AdAttempt,
  private val handler: Handler,
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val ad: MutableState<WindSplashAD?>,
  private val host: MutableState<FrameLayout?>
) : DisposableEffectResult {
  override fun dispose() {
    attempt.finish()
    // A null token removes every pending runnable on this handler, dropping queued ad callbacks.
    handler.removeCallbacksAndMessages(null)
    ad.value?.destroy()
    host.value?.removeAllViews()
    lifecycle.removeObserver(observer)
  }
}
