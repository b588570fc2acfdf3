/*
 * Keeps one AppLovin MAX interstitial for the whole process. loadAd records the screen's listener
 * and starts a load. showAd hands a ready ad over and clears the slot, so the next loadAd builds a
 * fresh one. The manager is the MAX listener of every ad it creates, so it forwards loaded,
 * clicked and closed events to the listener set last, and it records clicks in AppConfig.
 */
package com.lanlera.videocompress.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.lanlera.videocompress.AppConfig;

/**
 * Loads one interstitial (AppLovin MAX) at a time for the screens and shows it when it is ready.
 * Nothing loads while ads are not allowed (AppConfig.canShowAds).
 */
public class InterstitialAdManager implements MaxAdListener {
    private static final String AD_UNIT_ID = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";
    private static InterstitialAdManager instance;
    private final Context context;
    private MaxInterstitialAd ad;
    private InterstitialListener listener;

    private InterstitialAdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized InterstitialAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager(context);
        }
        return instance;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void loadAd(Activity activity, InterstitialListener listener) {
        // The listener is replaced even when ads are not allowed.
        this.listener = listener;
        if (!AppConfig.getInstance(context).canShowAds()) {
            return;
        }
        if (ad == null) {
            // Built with the activity of the first load since the last show; later loads reuse it.
            ad = new MaxInterstitialAd(AD_UNIT_ID, activity);
            ad.setListener(this);
        }
        ad.loadAd();
    }

    /** Shows the loaded ad and hands it over to the caller; null when none is ready or allowed. */
    public InterstitialAd showAd(Activity activity) {
        if (ad == null || !ad.isReady() || !AppConfig.getInstance(context).canShowAds()) {
            return null;
        }
        MaxInterstitialAd shown = ad;
        // Clearing the slot first means the next loadAd builds a new ad, while the shown ad still
        // reports its events to this manager.
        ad = null;
        shown.showAd();
        return new InterstitialAd(shown);
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        if (listener != null) listener.onAdLoaded();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        if (listener != null) listener.onAdClosed();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        AppConfig.getInstance(context).recordAdClick();
        if (listener != null) listener.onAdClicked();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        // A failed display counts as a close, so the screen carries on as it would after a
        // dismissed ad.
        if (listener != null) listener.onAdClosed();
    }
}
