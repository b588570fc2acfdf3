package com.lanlera.videocompress;

import android.content.Context;

import com.lanlera.videocompress.purchase.BillingManager;

/**
 * Ad settings from remote config (the statics) and the ad state kept by PreferenceHelper in the
 * app's one preferences file (GAID, blacklist flag, daily clicks, latest version code).
 */
public class AppConfig {
    public static boolean isAppLovinEnabled;
    public static long maxAdClicksDaily;
    public static boolean canUseApp = true;
    public static boolean isAdmobPriority;

    private static AppConfig instance;
    private final PreferenceHelper helper;

    private AppConfig(Context context) {
        helper = PreferenceHelper.getInstance(context.getApplicationContext());
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    public String getGaid() {
        return helper.getGaId();
    }

    /**
     * Ads show only to users who have not paid, whose id is not blacklisted, and while the daily
     * ad gate of PreferenceHelper is open.
     */
    public boolean canShowAds() {
        return !BillingManager.isPurchased() && !helper.isAdBlocked() && helper.shouldShowInterstitial();
    }

    public void recordAdClick() {
        helper.recordAdClick();
    }

    public void setRemoteVersionCode(long versionCode) {
        helper.setLatestVersionCode(versionCode);
    }

    public void setGaidBlacklisted(boolean blacklisted) {
        helper.setGaidInBlacklist(blacklisted);
    }
}
