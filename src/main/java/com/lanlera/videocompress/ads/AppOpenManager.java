/*
 * Shows or loads an app open ad when the app comes to the foreground. The activity callbacks keep
 * currentActivity: a started activity is recorded while adsDisabled is false, a resumed one
 * always, and any destroy clears it. onStart acts only when AdPreferences enables ads and that
 * activity is an AdHostActivity. It shows a cached ad younger than four hours after 50 ms;
 * otherwise it starts a load whose AppOpenLoadCallback is given this manager.
 */
package com.lanlera.videocompress.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lanlera.videocompress.adsupport.AdHostActivity;
import com.lanlera.videocompress.adsupport.AdPreferences;
import com.lanlera.videocompress.app.App;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Static, so every instance shares it. When true, started activities are not recorded and a
     * cached ad is not shown.
     */
    public static boolean adsDisabled = false;

    public AppOpenAd appOpenAd;
    public AppOpenLoadCallback loadCallback;
    /**
     * Subtracted from new Date().getTime(), so it must hold epoch milliseconds from when appOpenAd
     * loaded; no method here assigns it.
     */
    public long loadTimeMillis;
    public Activity currentActivity;

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Cleared for any destroyed activity, even one that is not current.
        currentActivity = null;
    }
    @Override
    public final void onActivityPaused(Activity activity) {

    }

    @Override
    public final void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
      if (!adsDisabled) {
          currentActivity = activity;
      }
    }

    @Override
    public final void onActivityStopped(Activity activity) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
      Context context = App.getAppContext();
        if (AdPreferences.getInstance(context).isAdEnabled()) {
            Activity activity = currentActivity;
            if (activity != null && activity instanceof AdHostActivity) {
                // A loaded ad is reused for up to four hours.
                if (!adsDisabled && appOpenAd != null && new Date().getTime() - this.loadTimeMillis < 14400000L) {
                    // The lambda reads currentActivity when it runs 50 ms later, not the activity
                    // checked above.
                    new Handler().postDelayed(() -> appOpenAd.show(currentActivity), 50);
                } else if (appOpenAd == null || new Date().getTime() - this.loadTimeMillis >= 14400000L) {
                    loadCallback = new AppOpenLoadCallback(this);
                    AdRequest request = (new AdRequest.Builder()).build();

                    try {
                        AppOpenAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY",
                                request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Logged on every ON_START, whether or not an ad was handled.
        Log.d("AppOpenManager", "onStart");
    }
}
