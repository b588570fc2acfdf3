package com.lanlera.videocompress.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A plain local record of the app's events: each event name counts up in a preferences file of
 * its own. No analytics service is reached.
 */
public class Analytics {
    public static final String EVENT_FROM_NOTIFY = "from_notify";
    public static final String EVENT_COMPRESS = "compress";
    public static final String EVENT_CUT = "cut";
    public static final String EVENT_DELETE = "delete";
    public static final String EVENT_EDITOR = "editor";
    public static final String EVENT_FAST_FORWARD = "fast_forward";
    public static final String EVENT_MP3 = "mp3";
    public static final String EVENT_PLAY = "play";
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_OPEN_EDITOR = "open_editor";
    public static final String COMPRESS_PHOTO = "compress_photo";
    public static final String AD_CLICKS = "ad_clicks";

    private static Analytics instance;
    private final SharedPreferences events;

    private Analytics(Context context) {
        events = context.getApplicationContext().getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void logEvent(String event) {
        events.edit().putInt(event, events.getInt(event, 0) + 1).apply();
        Logger.d("Analytics", event);
    }

    /** Records the day's ad click count as reported by PreferenceHelper. */
    public void logAdClicks(int clicks) {
        events.edit().putInt(AD_CLICKS, clicks).apply();
        Logger.d("Analytics", AD_CLICKS + "=" + clicks);
    }
}
