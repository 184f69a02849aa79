// Stand-in for the Sigmob ad SDK (com.sigmob.windad.Splash): a splash ad request.
package com.sigmob.windad.Splash;

import java.util.Map;

public final class WindSplashAdRequest {
    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;
    private int fetchDelay;

    public WindSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public String getPlacementId() { return placementId; }
    public String getUserId() { return userId; }
    public Map<String, Object> getOptions() { return options; }
    /** Seconds the SDK may spend fetching. */
    public int getFetchDelay() { return fetchDelay; }
    public void setFetchDelay(int seconds) { fetchDelay = seconds; }
}
