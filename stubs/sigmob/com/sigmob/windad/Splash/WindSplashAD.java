// Stand-in for the Sigmob ad SDK (com.sigmob.windad.Splash): a splash ad. It serves no real ad:
// a request loads after LOAD_MS, shows a plain placeholder view in the given container, and
// reports the ad closed SHOW_MS later. Before the SDK is started, or without a placement id, the
// request reports a load failure. Callbacks arrive on the main thread.
package com.sigmob.windad.Splash;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

public final class WindSplashAD {
    public static final long LOAD_MS = 300;
    public static final long SHOW_MS = 1_500;
    public static final String PLACEHOLDER_TEXT = "广告占位（Sigmob 广告 SDK 替身）";

    private final WindSplashAdRequest request;
    private final WindSplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean shown;
    private boolean destroyed;
    private TextView placeholder;

    public WindSplashAD(WindSplashAdRequest request, WindSplashADListener listener) {
        this.request = request;
        this.listener = listener;
    }

    private String placementId() { return request == null ? null : request.getPlacementId(); }

    public void loadAd() {
        final String id = placementId();
        final boolean servable = WindAds.sharedAds().isStarted() && id != null && !id.trim().isEmpty();
        handler.postDelayed(() -> {
            if (destroyed || listener == null) return;
            if (!servable) {
                WindAdError error = new WindAdError(600_100, WindAds.sharedAds().isStarted() ? "no placement id" : "SDK not started");
                listener.onSplashAdFailToLoad(error, id);
                listener.onSplashAdLoadFail(error, id);
                return;
            }
            ready = true;
            listener.onSplashAdSuccessLoad(id);
            listener.onSplashAdLoadSuccess(id);
        }, LOAD_MS);
    }

    public boolean isReady() { return ready && !shown && !destroyed; }

    public boolean isReady(String placementId) { return isReady(); }

    public boolean show(ViewGroup container) { return show(container, placementId()); }

    public boolean show(ViewGroup container, final String placementId) {
        if (!isReady() || container == null) return false;
        shown = true;
        placeholder = new TextView(container.getContext());
        placeholder.setText(PLACEHOLDER_TEXT);
        placeholder.setContentDescription(PLACEHOLDER_TEXT);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextSize(18);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xED));
        container.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(() -> {
            if (destroyed || listener == null) return;
            listener.onSplashAdSuccessPresent(placementId);
            listener.onSplashAdShow(placementId);
        });
        handler.postDelayed(() -> {
            if (destroyed || listener == null) return;
            listener.onSplashAdDismissed(placementId, new WindSplashADWrapper(placementId));
            listener.onSplashAdClose(placementId);
        }, SHOW_MS);
        return true;
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (placeholder != null && placeholder.getParent() instanceof ViewGroup) ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        placeholder = null;
    }
}
