package com.lanlera.videocompress;

import android.os.Bundle;

import com.lanlera.videocompress.ads.InterstitialAd;
import com.lanlera.videocompress.ads.InterstitialAdManager;
import com.lanlera.videocompress.ads.InterstitialListener;

/**
 * Base of screens whose actions may wait for an interstitial ad. A subclass asks deferAction()
 * before an action: true means an ad is showing and onDeferredAction() runs the action when the
 * ad closes; false means the subclass runs it at once.
 */
public class BaseAdActivity extends MediaBaseActivity {

    private InterstitialAd interstitialAd;

    private final InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdClosed() {
            onDeferredAction();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InterstitialAdManager.getInstance(appContext).loadAd(this, interstitialListener);
    }

    /**
     * Shows the loaded interstitial when PreferenceHelper allows one; true when it shows.
     */
    protected boolean deferAction() {
        if (!PreferenceHelper.getInstance(appContext).shouldShowInterstitial()) {
            return false;
        }
        InterstitialAdManager.getInstance(appContext).setListener(interstitialListener);
        interstitialAd = InterstitialAdManager.getInstance(appContext).showAd(this);
        return interstitialAd != null;
    }

    /**
     * Runs the action that deferAction() held back, once the ad has closed.
     */
    protected void onDeferredAction() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
