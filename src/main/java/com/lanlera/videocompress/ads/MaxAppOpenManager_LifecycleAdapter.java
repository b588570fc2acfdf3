package com.lanlera.videocompress.ads;

import ads.MaxAppOpenManager;

import androidx.lifecycle.F_2;
import androidx.lifecycle.i;
import androidx.lifecycle.n_2;

/**
 * Forwards lifecycle ON_START to the manager; other events and onAny calls are ignored.
 */
public class MaxAppOpenManager_LifecycleAdapter implements i {
    public final MaxAppOpenManager manager;

    public MaxAppOpenManager_LifecycleAdapter(MaxAppOpenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void a(n_2 event, boolean onAny, F_2 logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == n_2.ON_START) {
            // With no logger the call always goes through; with one, only when a() returns true.
            if (!hasLogger || logger.a()) {
                manager.onStart();
            }
            return;
        }
    }
}
