// Stand-in for AppLovin MAX com.applovin.mediation.MaxAd (the SDK is not served here).
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}
