// Stand-in for the Sigmob ad SDK (com.sigmob.windad.Splash): what a dismissed splash ad hands
// back; the stand-in carries only the placement id.
package com.sigmob.windad.Splash;

public final class WindSplashADWrapper {
    private final String placementId;

    public WindSplashADWrapper(String placementId) { this.placementId = placementId; }

    public String getPlacementId() { return placementId; }
}
