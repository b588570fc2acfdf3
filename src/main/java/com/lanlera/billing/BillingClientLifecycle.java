/*
 * Receives Google Play Billing callbacks and two lifecycle events, and logs each result by its
 * response code. When setup finishes with code 0, onBillingSetupFinished builds the product id
 * list to query. handleSkuDetailsResponse indexes the returned SkuDetails by product id. When
 * onPurchasesUpdated gets code 0, it hands the purchase list, or null, to processPurchases. The
 * generated adapter calls create and destroy for ON_CREATE and ON_DESTROY. No instance state is
 * kept; TAG is the only field.
 */
package com.lanlera.billing;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingLifecycle";

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        throw new IllegalArgumentException("Please provide a valid Context.");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        throw null;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "BillingClient onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Only code 0 does more than the log line above; every other code reaches default and ends
        // the method.
        switch (responseCode) {
            case 0: {
                // Query SKU Details
                Log.d(TAG, "querySkuDetails");
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add("remove_ads_1.99");
                new ArrayList<>(skuList);
                Log.i(TAG, "querySkuDetailsAsync");
                throw null;
            }
            default:
                break;
        }
    }

    /**
     * Static, so it needs no instance. The raw list is cast item by item to SkuDetails, so an item
     * of any other type fails with ClassCastException.
     */
    public static void handleSkuDetailsResponse(BillingResult billingResult, ArrayList skuDetailsList) {
        // A null result is logged and the method returns before any code is read.
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case 0:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                if (skuDetailsList == null) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    Collections.emptyMap();
                    throw null;
                } else {
                    // Keyed by getSku(). If entries A and then B share one id, only B is kept.
                    HashMap<String, SkuDetails> skuDetails = new HashMap<>();

                    for (Object item : skuDetailsList) {
                        SkuDetails skuDetail = (SkuDetails) item;
                        String sku = skuDetail.getSku();
                        skuDetails.put(sku, skuDetail);
                    }
                    throw null;
                }
            // Code 1 is the user-cancel code that onPurchasesUpdated also handles, so it is logged
            // at info level rather than as an error.
            case 1:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // Codes -1 and 2 through 6 are logged as errors. Any other code, for example 7,
            // reaches default and goes to Log.wtf.
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
        // Only logs; nothing here tries to reconnect.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // A null result is logged and nothing else runs.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
        } else {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);

            switch (responseCode) {
                case 0:
                    // Both branches reach processPurchases; the null branch only adds a log line,
                    // so processPurchases must accept null.
                    if (purchases == null) {
                        Log.d(TAG, "onPurchasesUpdated: null purchase list");
                        processPurchases(null);
                    } else {
                        processPurchases(purchases);
                    }
                    break;
                case 1:
                    // Handle an error caused by a user cancelling the purchase flow.
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    break;
                case 7:
                    // The user has already purchased one of the products being sold in this flow.
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    break;
                // Code 5 is the last case, so it ends the switch without a break. Codes not listed
                // here get only the log line above.
                case 5:
                    Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play does " + "not recognize the configuration. If you are just getting started, " + "make sure you have configured the application correctly in the " + "Google Play Console. The SKU product ID must match and the APK you " + "are using must be signed with release keys.");
            }
        }
    }

    /**
     * Logs the purchase count, or a no-purchases line for null. An empty non-null list logs "0
     * purchase(s)".
     */
    public static void processPurchases(List purchasesList) {
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        throw null;
    }
}
