package com.lanlera.videocompress;

/**
 * Base of screens whose actions may wait for an interstitial ad. A subclass asks deferAction()
 * before an action: true means an ad is showing and onDeferredAction() runs the action when the
 * ad closes; false means the subclass runs it at once.
 */
public class BaseAdActivity extends MediaBaseActivity {

    /**
     * Interstitials show only when PreferenceHelper allows one, and this app build loads no ad, so
     * no action waits.
     */
    protected boolean deferAction() {
        return false;
    }

    /**
     * Runs the action that deferAction() held back, once the ad has closed.
     */
    protected void onDeferredAction() {
    }
}
