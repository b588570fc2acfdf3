// Stand-in for AppLovin MAX com.applovin.mediation.ads.MaxAppOpenAd. The SDK is not served here: it
// is never ready, and a load reports "no fill".
package com.applovin.mediation.ads;

import android.content.Context;

public class MaxAppOpenAd extends NoFillAd {

    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId);
    }

    /** Nothing to show: the ad is never ready. */
    public void showAd(String placement) {
    }
}
