/*
 * Base for screens that show a full-screen interstitial. onCreate asks the shared
 * InterstitialAdManager to load one, and showInterstitial displays it through the same listener.
 * Closing the ad calls onInterstitialClosed, which subclasses override.
 */
package com.lanlera.videocompress;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lanlera.videocompress.ads.InterstitialAd;
import com.lanlera.videocompress.ads.InterstitialAdManager;
import com.lanlera.videocompress.ads.InterstitialListener;

public class BaseInterstitialAdsActivity extends BaseActivity {

    private InterstitialAd interstitialAd;
    protected InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdClicked() {

        }

        @Override
        public void onAdClosed() {
            onInterstitialClosed();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadInterstitial();
    }

    /**
     * Returns true when the manager returned an ad to show. That ad is kept so that onDestroy can
     * destroy it.
     */
    protected boolean showInterstitial() {
        InterstitialAdManager.getInstance(context).setListener(interstitialListener);
        interstitialAd = InterstitialAdManager.getInstance(context).showAd(this);
        return null != interstitialAd;
    }

    protected void loadInterstitial() {
        InterstitialAdManager interstitialAdManager = InterstitialAdManager.getInstance(context);
        interstitialAdManager.loadAd(this, interstitialListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != interstitialAd)
            interstitialAd.destroy();
    }

    protected void onInterstitialClosed() {

    }
}
