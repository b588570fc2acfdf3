/*
 * Exposes PreferenceHelper's ad flag to the app-open ad code through one lazily created instance
 * for the process, built on the application context.
 */
package com.lanlera.videocompress.adsupport;

import android.content.Context;

import com.lanlera.videocompress.PreferenceHelper;

/** The app-open ad managers' view of PreferenceHelper's ad switch (same file and flag). */
public class AdPreferences {
    private static AdPreferences instance;
    private final PreferenceHelper helper;

    private AdPreferences(Context context) {
        helper = PreferenceHelper.getInstance(context.getApplicationContext());
    }

    public static synchronized AdPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AdPreferences(context);
        }
        return instance;
    }

    public boolean isAdEnabled() {
        // Nothing is cached here; each call asks PreferenceHelper.
        return helper.isAdEnabled();
    }
}
