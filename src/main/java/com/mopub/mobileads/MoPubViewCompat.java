/*
 * Wraps the banner view so that each successful load whose base ad class is the Google Play
 * Services banner is rebuilt with the width and height of the AdSize given at construction before
 * normal handling continues.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.mopub.network.AdResponse;

/**
 * MoPubView that installs its own AdViewController so Google Play Services banner responses
 * use the dimensions of the given AdSize.
 */
public class MoPubViewCompat extends MoPubView {

    private AdSize adSize;

    public MoPubViewCompat(Context context, AdSize adSize){
        super(context);
        this.adSize = adSize;
        // The installed controller reads adSize on every load, so a null adSize leaves all
        // responses unchanged.
        initAdViewController();
    }

    private void initAdViewController() {
        setAdViewController(new AdViewController(getContext(), this){
            @Override
            void onAdLoadSuccess(AdResponse response) {
                // The class name match ignores case; responses from any other base ad class pass
                // through untouched.
                if(adSize != null && response.getBaseAdClassName().equalsIgnoreCase("com.mopub.mobileads.GooglePlayServicesBanner")) {
                    int width = adSize.getWidth();
                    int height = adSize.getHeight();
                    // A rebuilt response carries the new dimensions, e.g. a 320x50 AdSize gives
                    // width 320 and height 50.
                    AdResponse.Builder builder = response.toBuilder();
                    builder.setDimensions(width, height);
                    response = builder.build();
                }

                // Every response, adjusted or not, reaches the standard success handling.
                super.onAdLoadSuccess(response);
            }

        });
    }
}
