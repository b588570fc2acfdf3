// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.AdSize: a width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Configuration;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * An anchored banner as wide as asked; its height is the usual banner height for the screen:
     * 50 dp on phones, 90 dp where the screen is at least 728 dp wide in this orientation.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        Configuration config = context.getResources().getConfiguration();
        return new AdSize(width, config.screenWidthDp >= 728 ? 90 : 50);
    }
}
