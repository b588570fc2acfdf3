package com.lanlera.videocompress.ads;

/** What a screen hears about its interstitial. */
public interface InterstitialListener {
    void onAdLoaded();

    void onAdClicked();

    void onAdClosed();
}
