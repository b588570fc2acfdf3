/*
 * Handles an AppLovin MAX app open ad for the whole process. The constructor registers with
 * ProcessLifecycleOwner, sets itself as the ad's listener, and loads a first ad if AdPreferences
 * enables ads. Each process ON_START shows the ad when ads are enabled, the SDK is initialized and
 * an ad is ready. onAdHidden then loads the next ad, so one is normally ready for the next start.
 */
package com.lanlera.videocompress.ads;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.sdk.AppLovinSdk;
import com.lanlera.videocompress.adsupport.AdPreferences;

public class MaxAppOpenManager implements LifecycleObserver, MaxAdListener {

  /**
   * The AppOpenAd instance.
   */
    public final MaxAppOpenAd appOpenAd;
    public final Context context;

  /**
   * Constructor.
   */
  public MaxAppOpenManager(Context context) {
    // Register the app lifecycle observer.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    this.context = context;
    // Initialize the app open ad unit.
    appOpenAd = new MaxAppOpenAd("YOUR_MAX_AD_UNIT_ID", context);
    // onAdHidden, and with it every reload after a show, depends on this listener.
    appOpenAd.setListener(this);
    if (AdPreferences.getInstance(context).isAdEnabled()) {
      appOpenAd.loadAd();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {

        // Disabled ads end the method with no action. An ad that is not ready is skipped here, not
        // loaded.
        if (!AdPreferences.getInstance(context).isAdEnabled()) {
        } else if (appOpenAd != null && AppLovinSdk.getInstance(context).isInitialized()) {
            if (appOpenAd.isReady()) {
                appOpenAd.showAd("SOFT_START");
            }
        }
    }

  /**
   * Ad events are received here; only a hidden ad is acted on, by loading the next one.
   */
  @Override
  public final void onAdLoaded(MaxAd maxAd) {
  }

  @Override
  public final void onAdDisplayed(MaxAd maxAd) {
  }

  @Override
  public final void onAdHidden(MaxAd maxAd) {
    // Loads the next ad as soon as the shown one closes, ready for the next ON_START.
    appOpenAd.loadAd();
  }

  @Override
  public final void onAdClicked(MaxAd maxAd) {
  }

  @Override
  public final void onAdLoadFailed(String adUnitId, MaxError maxError) {
  }

  @Override
  public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
  }

}
