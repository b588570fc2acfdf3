// Stand-in for Google Play Billing (com.android.billingclient:billing is not served here).
// Not part of the vendor API: the one way to make the stand-in store report a purchase, for tests
// only (nothing in the app calls it). grant() records an owned product and tells every connected
// client, as the store does when a purchase completes.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TestStore {
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    private TestStore() {
    }

    public static void grant(String productId) throws JSONException {
        Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseState\":0}", "");
        owned.add(purchase);
        for (BillingClient client : BillingClient.connected) {
            client.deliver(BillingClient.ok(), Collections.singletonList(purchase));
        }
    }

    public static void reset() {
        owned.clear();
    }
}
