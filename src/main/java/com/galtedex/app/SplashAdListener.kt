/*
 * Turns splash-ad SDK callbacks into steps of one ad attempt. A load success shows the ad in the
 * host view if the screen is resumed and ads are allowed. A show callback marks the attempt shown
 * and cancels the timeout. Load or show errors, close and skip all end through finishSplash. Each
 * callback is reposted to the handler, so checks run in posted order on that thread.
 */
package com.galtedex.app

import android.app.Activity
import android.os.Handler
import android.widget.FrameLayout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

import com.sigmob.windad.Splash.WindSplashAD
import com.sigmob.windad.Splash.WindSplashADListener
import com.sigmob.windad.WindAdError

import kotlinx.coroutines.Job

// Reports and leaves the splash only once per attempt.
private fun finishSplash(attempt: AdAttempt, finished: State<() -> Unit>, message: String) {
  // finish() returning false means another path already ended this attempt, so nothing is reported
  // and finished is not called a second time.
  if (attempt.finish()) { YueAds.report(message); finished.value() }
}

// SDK callbacks are handed over to the handler's thread before touching the attempt state.
private class SplashAdListener(
  private val handler: Handler,
  private val attempt: AdAttempt,
  private val lifecycle: Lifecycle,
  private val activity: Activity,
  private val host: FrameLayout,
  private val showRequested: MutableState<Boolean>,
  private val finished: State<() -> Unit>,
  private val ad: MutableState<WindSplashAD?>,
  private val timeout: Job,
  private val splashShown: MutableState<Boolean>
) : WindSplashADListener {
  override fun onSplashAdLoadSuccess(placement: String?) {
    handler.post {
      // A repeated load success, or one arriving after the attempt left LOADING, does nothing, so
      // show is requested at most once.
      if (attempt.stage != AdAttempt.Stage.LOADING || showRequested.value) return@post
      if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !YueAds.allowed(activity)) {
        finishSplash(attempt, finished, "已取消广告展示")
        return@post
      }
      YueAds.report("广告加载成功")
      if (ad.value?.isReady == true) {
        showRequested.value = true
        ad.value?.show(host)
      } else finishSplash(attempt, finished, "广告素材尚未就绪")
    }
  }

  override fun onSplashAdShow(placement: String?) {
    handler.post {
      if (attempt.stage == AdAttempt.Stage.SHOWING) return@post
      // show() is given whether the screen is resumed; when it refuses, the ad is destroyed and
      // finished is called directly, with no report.
      if (attempt.show(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))) {
        timeout.cancel()
        splashShown.value = true
        YueAds.report("广告展示成功")
      } else {
        ad.value?.destroy()
        finished.value()
      }
    }
  }

  override fun onSplashAdLoadFail(error: WindAdError?, placement: String?) {
    handler.post {
      // Cancelling the timeout first keeps it from also ending the attempt; a null error is
      // reported as code -1.
      timeout.cancel()
      finishSplash(attempt, finished, "广告加载失败，错误码 ${error?.errorCode ?: -1}")
    }
  }

  override fun onSplashAdShowError(error: WindAdError?, placement: String?) {
    handler.post {
      timeout.cancel()
      finishSplash(attempt, finished, "广告展示失败，错误码 ${error?.errorCode ?: -1}")
    }
  }

  override fun onSplashAdClick(placement: String?) {
    handler.post {
      YueAds.report("广告被点击")
    }
  }

  override fun onSplashAdClose(placement: String?) {
    handler.post {
      finishSplash(attempt, finished, "广告已关闭")
    }
  }

  override fun onSplashAdSkip(placement: String?) {
    handler.post {
      finishSplash(attempt, finished, "广告已跳过")
    }
  }
}
