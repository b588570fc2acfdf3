package com.lanlera.billing;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;

import support.CallTracker;

/**
 * Routes only ON_CREATE and ON_DESTROY to the observer, and every other event is dropped.
 */
public class BillingClientLifecycle_LifecycleAdapter implements GeneratedAdapter {

    public final BillingClientLifecycle observer;

    public BillingClientLifecycle_LifecycleAdapter(BillingClientLifecycle observer) {
        this.observer = observer;
    }

    @Override
    public final void a(Lifecycle.Event event, boolean onAny, CallTracker helper) {
        boolean hasValidator = helper != null;
        // ON_ANY dispatches are skipped because the observer has no ON_ANY handler.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            // With a tracker, each method runs only when approve returns true for its name;
            // without one it always runs.
            if (!hasValidator || helper.approve("create")) {
                observer.create();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasValidator || helper.approve("destroy")) {
                observer.destroy();
            }
            return;
        }
    }
}
