// Part of the AppLovin MAX stand-in (not served here): what its full-screen ads share. Never ready; a
// load reports "no fill" to the listener on the main thread.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;

abstract class NoFillAd {
    private final String adUnitId;
    MaxAdListener listener;

    NoFillAd(String adUnitId) {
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
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, new NoFill());
            }
        });
    }
}
