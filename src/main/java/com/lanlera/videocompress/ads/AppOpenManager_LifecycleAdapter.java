package com.lanlera.videocompress.ads;

import ads.AppOpenManager;

import androidx.lifecycle.F_2;
import androidx.lifecycle.i;
import androidx.lifecycle.n_2;

/**
 * The manager argument is not kept.
 */
public class AppOpenManager_LifecycleAdapter implements i {

    public AppOpenManager_LifecycleAdapter(AppOpenManager manager) {
    }

    @Override
    public final void a(n_2 event, boolean onAny, F_2 logger) {
        boolean hasLogger = logger != null;
        // Calls flagged onAny are ignored; only ON_START reaches the check.
        if (onAny) {
            return;
        }
        if (event == n_2.ON_START) {
            if (!hasLogger || logger.a()) {
                throw null;
            }
            return;
        }
    }
}
