/*
 * Dispatches lifecycle events to BillingClientLifecycle: ON_CREATE calls create, ON_DESTROY calls
 * destroy, and each call to callMethods runs at most one of them. Any other event, or an onAny
 * pass, does nothing.
 */
package com.lanlera.billing;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BillingClientLifecycle_LifecycleAdapter implements GeneratedAdapter {

    public final BillingClientLifecycle observer;

    public BillingClientLifecycle_LifecycleAdapter(BillingClientLifecycle observer) {
        this.observer = observer;
    }

    @Override
    public final void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The observer declares no ON_ANY method, so these passes return at once.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            // With a logger, each method runs only when approveCall returns true for its name;
            // without one it always runs.
            if (!hasLogger || logger.approveCall("create", 1)) {
                observer.create();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Same logger check as for create, keyed by the name "destroy".
            if (!hasLogger || logger.approveCall("destroy", 1)) {
                observer.destroy();
            }
            return;
        }
    }
}
