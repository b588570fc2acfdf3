// Stand-in for AppLovin MAX com.applovin.mediation.ads.MaxInterstitialAd. The SDK is not served
// here: it is never ready, and a load reports "no fill".
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd extends NoFillAd {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    /** Nothing to show: the ad is never ready. */
    public void showAd() {
    }

    /** A load still pending reports nothing after this. */
    public void destroy() {
        listener = null;
    }
}
