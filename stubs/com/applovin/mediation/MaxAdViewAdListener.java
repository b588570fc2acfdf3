// Stand-in for AppLovin MAX com.applovin.mediation.MaxAdViewAdListener (the SDK is not served here).
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
