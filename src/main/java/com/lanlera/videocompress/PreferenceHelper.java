/*
 * Stores the app's settings and counters in the default SharedPreferences through one process-wide
 * instance, with a getter and setter per key. Each setter writes through the one shared editor and
 * calls apply, so the new value can be read from prefs at once while the disk write happens in the
 * background. The ad-click methods work as a pair over two keys, a day timestamp and a click
 * count. recordAdClick counts clicks within the day, and shouldShowInterstitial both answers
 * whether an ad may show and resets the count when a new day starts. Both use isSameDay to decide
 * which day a timestamp falls in.
 */
package com.lanlera.videocompress;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanlera.videocompress.util.Analytics;
import com.lanlera.videocompress.util.Logger;

import java.util.Calendar;

public class PreferenceHelper {
    private static PreferenceHelper instance = null;
    private Context mContext;
    private SharedPreferences prefs;
    /**
     * Fetched once and reused by every setter; each setter calls apply itself, so callers need no
     * separate commit step.
     */
    private SharedPreferences.Editor editor;
    /**
     * Mirrors the "im" key in memory and is updated only by setIm.
     */
    private static boolean ignoreFlag;
    /**
     * Daily click cap compared against the stored count; it is not persisted, so a change to it
     * lasts only for the process.
     */
    public static long adClickLimit = 10;
    /**
     * When false, isAdBlocked reports ads as blocked whatever the stored blacklist flag says.
     */
    public static boolean adsAllowed = true;
    public static boolean secondSwitch = true;
    public static boolean thirdSwitch = true;
    public static boolean fourthSwitch = true;
    public static boolean flagG;
    private PreferenceHelper(Context context) {
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = prefs.edit();
    }

    /**
     * Synchronized so two threads cannot build two instances; the context passed on the first call
     * is the one kept, and contexts passed later are ignored.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    /** The one preferences file of the app (the default SharedPreferences). */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public void setLatestVersionCode(long versionCode) {
        editor.putLong("LatestVersionCode", versionCode).apply();
    }

    public long getLatestVersionCode() {
        return prefs.getLong("LatestVersionCode", 0);
    }

    public long getLastRemindVideoId() {
        return prefs.getLong("last_remind_video_id", 0);
    }

    public void setLastRemindVideoId(long videoId) {
        editor.putLong("last_remind_video_id", videoId).apply();
    }

    public long getLastRemindUpgradeTime() {
        return prefs.getLong("LastRemindUpgradeTime", 0);
    }

    public void setLastRemindUpgradeTime(long time) {
        editor.putLong("LastRemindUpgradeTime", time).apply();
    }

    public boolean isFeatureOneEnabled() {
        return true;
    }

    public boolean isFeatureTwoEnabled() {
        return true;
    }

    public void setVersionCode(int versionCode) {
        editor.putInt("version_code", versionCode).apply();
    }

    public int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    public void setEnterMainCount(int count) {
        editor.putInt("enter_main_count", count).apply();
    }

    public void setRootFolderUri(String uri) {
        editor.putString("root_folder_uri", uri).apply();
    }

    public String getRootFolderUri(String def) {
        return prefs.getString("root_folder_uri", def);
    }

    public void setLastInterstitialAdShowTime(long time) {
        editor.putLong("LastInterstitialAdShowTime", time).apply();
    }

    public String getBackupFolder(String def) {
        return prefs.getString("backup_folder", def);
    }

    public String getBackupFolderUri(String def) {
        return prefs.getString("backup_folder_uri", def);
    }

    public void setBackupFolderUri(String uri) {
        editor.putString("backup_folder_uri", uri).apply();
    }

    public void setGaId(String id) {
        editor.putString("ga_id", id).apply();
    }

    public String getGaId() {
        // Returns an empty string, not null, when no id was saved.
        return prefs.getString("ga_id", "");
    }

    public int getMusicSortType() {
        return prefs.getInt("music_sort_type", 0);
    }

    public void setMusicSortType(int sortType) {
        editor.putInt("music_sort_type", sortType).apply();
    }

    public long getTodayAdClickTime() {
        return prefs.getLong("today_ad_click_time", 0);
    }

    public void setTodayAdClickTime(long time) {
        editor.putLong("today_ad_click_time", time).apply();
    }

    public int getTodayAdClicks() {
        return prefs.getInt("today_ad_clicks", 0);
    }

    public void setTodayAdClicks(int clicks) {
        editor.putInt("today_ad_clicks", clicks).apply();
    }

    public void setIm(boolean is) {
        editor.putBoolean("im", is).apply();
        ignoreFlag = is;
    }

    public void setHasShowRate(boolean b) {
        editor.putBoolean("has_show_rate", b).apply();
    }

    public boolean isNewVideoNotifyEnabled() {
        return prefs.getBoolean("new_video_notify_switch", true);
    }

    public boolean isAdBlocked() {
        return isGaidInBlacklist() || !adsAllowed;
    }

    public boolean isGaidInBlacklist() {
        return prefs.getBoolean("gaid_in_blacklist", false);
    }

    public void setGaidInBlacklist(boolean gaidInBlacklist) {
        editor.putBoolean("gaid_in_blacklist", gaidInBlacklist).apply();
    }

    public boolean isAdEnabled(){
        return true;
    }

    public void setHasRate(boolean b) {
        editor.putBoolean("has_rate", b).apply();
    }

    public void recordAdClick() {
        int timesClick = getTodayAdClicks();
        long ts = Calendar.getInstance().getTimeInMillis();
        // Example with the default limit of 10: nine clicks stored earlier today become 10, and
        // one analytics event logs 10; counts 20 and 50 log again, and other counts only update
        // the store. If the stored time falls on another day, or is still 0 because nothing was
        // stored, the count restarts at 1 with now as the day.
        if (isSameDay(ts, getTodayAdClickTime())) {
            timesClick++;
            Logger.d("AdClick","setTodayAdClicks="+timesClick);
            setTodayAdClicks(timesClick);
            if (timesClick == adClickLimit) {
                Analytics.getInstance(mContext).logAdClicks(timesClick);
            } else if (timesClick == 20) {
                Analytics.getInstance(mContext).logAdClicks(timesClick);
            } else if (timesClick == 50) {
                Analytics.getInstance(mContext).logAdClicks(timesClick);
            }
        } else {
            setTodayAdClickTime(ts);
            setTodayAdClicks(1);
        }
    }

    /**
     * Has a side effect: on the first call of a new day it logs the previous day's count if that
     * stayed under the limit, then resets the count to 0, stamps now as the day and returns true.
     */
    public boolean shouldShowInterstitial() {
        if (!isAdEnabled()) {
            return false;
        }
        long ts = Calendar.getInstance().getTimeInMillis();
        int timesClick = getTodayAdClicks();
        if (isSameDay(ts, getTodayAdClickTime())) {
            // On the same day, an ad is allowed only while clicks are under the cap; for example 9
            // of 10 allows it and 10 does not.
            if (timesClick < adClickLimit) {
                return true;
            }
        } else {
            if (timesClick < adClickLimit) {
                Analytics.getInstance(mContext).logAdClicks(timesClick);
            }
            setTodayAdClickTime(ts);
            setTodayAdClicks(0);
            return true;
        }
        return false;
    }

    /**
     * Compares calendar year and day of year in the default time zone, so 23:59 and 00:01 on the
     * next local day differ although they are two minutes apart; the year check keeps the same day
     * number in different years apart.
     */
    public static boolean isSameDay(long ts1, long ts2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(ts1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(ts2);
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int dayOfYear1 = cal1.get(Calendar.DAY_OF_YEAR);
        int dayOfYear2 = cal2.get(Calendar.DAY_OF_YEAR);
        return year1 == year2 && dayOfYear1 == dayOfYear2;
    }



    /** The store itself, for callers that read and write keys directly. */
    public SharedPreferences getPreferences() {
        return prefs;
    }
}
