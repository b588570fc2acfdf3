package com.lanlera.videocompress.ads;

import com.applovin.mediation.ads.MaxInterstitialAd;

/** An interstitial that has been shown; the showing screen destroys it when it goes. */
public class InterstitialAd {
    private final MaxInterstitialAd ad;

    InterstitialAd(MaxInterstitialAd ad) {
        this.ad = ad;
    }

    public void destroy() {
        ad.destroy();
    }
}
