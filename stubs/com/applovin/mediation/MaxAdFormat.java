// Stand-in for AppLovin MAX com.applovin.mediation.MaxAdFormat (the SDK is not served here).
package com.applovin.mediation;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat(320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat(300, 250);

    private final int width;
    private final int height;

    private MaxAdFormat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The format's size for this screen, in dp: the full screen width; a banner is 90 dp high where
     * the screen is at least 728 dp wide, else its own height.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity) {
        int widthDp = activity.getResources().getConfiguration().screenWidthDp;
        int h = (this == BANNER && widthDp >= 728) ? 90 : height;
        return new AppLovinSdkUtils.Size(this == BANNER ? widthDp : width, h);
    }
}
