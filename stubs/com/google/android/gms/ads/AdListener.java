// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.AdListener: the banner events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
