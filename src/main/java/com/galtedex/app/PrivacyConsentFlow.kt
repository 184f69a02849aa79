package com.galtedex.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.sigmob.windad.WindAds

// Opens the ad SDK privacy view once the SDK is ready, then clears the busy flag.
class PrivacyConsentFlow(
  private val context: Context,
  private val privacyBusy: MutableState<Boolean>
) {
  suspend fun run() {
    if (YueAds.ensure(context)) {
      WindAds.sharedAds().openPrivacyView(context)
    }
    // Cleared whether or not the SDK became ready, so a failed start still releases the busy flag.
    privacyBusy.value = false
  }
}
