// Stand-in for AppLovin MAX com.applovin.mediation.ads.MaxInterstitialAd. The SDK is not served
// here: it is never ready, and a load reports "no fill".
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) {
                listener.onAdLoadFailed(adUnitId, new NoFill());
            }
        });
    }

    /** Nothing to show: the ad is never ready. */
    public void showAd() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
