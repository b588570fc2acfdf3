/*
 * Forwards ON_START lifecycle events to MaxAppOpenManager.onStart; every other event, and any call
 * made with onAny set, returns without effect.
 */
package com.lanlera.videocompress.ads;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MaxAppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    /**
     * Set once in the constructor and the adapter's only state.
     */
    public final MaxAppOpenManager manager;

    public MaxAppOpenManager_LifecycleAdapter(MaxAppOpenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With no logger the call always goes through; with one, only when approveCall returns true.
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                manager.onStart();
            }
            return;
        }
    }
}
