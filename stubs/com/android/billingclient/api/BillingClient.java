// Stand-in for Google Play Billing (com.android.billingclient:billing is not served here).
// The store here has no products and no purchases: a connection succeeds, queries answer OK with
// empty lists, and a purchase flow never completes (no PurchasesUpdatedListener call). Only a
// test's own call, TestStore.grant, records a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    static final List<BillingClient> connected = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the library, which uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds on the next main-looper turn, and onBillingServiceDisconnected is
     * never called, whereas the library can fail or disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            connected.add(this);
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>(TestStore.owned);
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), owned));
    }

    /**
     * Answers an empty list whatever products are asked for, where the library returns details for
     * the requested ones.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        main.post(() -> responseListener.onSkuDetailsResponse(ok(), Collections.emptyList()));
    }

    /** The flow is accepted but never completes: no result ever reaches the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return ok();
    }

    void deliver(BillingResult result, List<Purchase> purchases) {
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
    }

    static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }
}
