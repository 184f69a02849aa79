// Stand-in for the Sigmob ad SDK (com.sigmob.windad.Splash): the splash ad callbacks. The app has
// two listeners that use two sets of names for the same events, so each is declared here with an
// empty default, and the stand-in reports every event under both names.
package com.sigmob.windad.Splash;

import com.sigmob.windad.WindAdError;

public interface WindSplashADListener {
    default void onSplashAdSuccessLoad(String placementId) {}
    default void onSplashAdLoadSuccess(String placementId) {}

    default void onSplashAdFailToLoad(WindAdError error, String placementId) {}
    default void onSplashAdLoadFail(WindAdError error, String placementId) {}

    default void onSplashAdSuccessPresent(String placementId) {}
    default void onSplashAdShow(String placementId) {}

    default void onSplashAdFailToPresent(String placementId, WindAdError error) {}
    default void onSplashAdShowError(WindAdError error, String placementId) {}

    default void onSplashAdClicked(String placementId) {}
    default void onSplashAdClick(String placementId) {}

    default void onSplashAdLoadSkip(String placementId) {}
    default void onSplashAdSkip(String placementId) {}

    default void onSplashAdDismissed(String placementId, WindSplashADWrapper info) {}
    default void onSplashAdClose(String placementId) {}
}
