// Stand-in for AppLovin MAX com.applovin.sdk.AppLovinSdkConfiguration (the SDK is not served here).
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
