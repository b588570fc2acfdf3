// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.AdRequest: the SDK is not served
// here. An ad request carries nothing; no ad is ever served for it.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code the SDK reports when the ad server returned no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
