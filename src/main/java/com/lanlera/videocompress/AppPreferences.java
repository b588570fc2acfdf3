package com.lanlera.videocompress;

import android.content.Context;

/**
 * The names the new-video job and the player use for settings kept by PreferenceHelper: the same
 * file and keys (new_video_notify_switch, last_remind_video_id).
 */
public class AppPreferences {
    private static AppPreferences instance;
    private final Context context;
    private final PreferenceHelper helper;

    private AppPreferences(Context context) {
        this.context = context.getApplicationContext();
        helper = PreferenceHelper.getInstance(this.context);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /** The settings switch "new video notification". */
    public boolean isNewVideoDetectionEnabled() {
        return helper.isNewVideoNotifyEnabled();
    }

    public long getLastVideoId() {
        return helper.getLastRemindVideoId();
    }

    public void setLastVideoId(long videoId) {
        helper.setLastRemindVideoId(videoId);
    }

    public boolean shouldShowAds() {
        return AppConfig.getInstance(context).canShowAds();
    }
}
