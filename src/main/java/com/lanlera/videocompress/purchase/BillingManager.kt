package com.lanlera.videocompress.purchase

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.lanlera.videocompress.home.BillingListener
import com.lanlera.videocompress.vip.VipManager
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Owns the Play Billing client and the one purchase state of the app ("remove ads"). Home screen
 * listeners and VIP observers hear each change; VipManager reads the same state.
 */
object BillingManager : PurchasesUpdatedListener, BillingClientStateListener {
    const val PRODUCT_REMOVE_ADS = "remove_ads_1.99"

    @JvmField
    val listeners: MutableCollection<BillingListener> = CopyOnWriteArraySet()

    private var client: BillingClient? = null
    private var purchased = false

    /** The screen running a purchase flow hears its result. */
    private var flowListener: PurchasesUpdatedListener? = null

    @JvmStatic
    fun isPurchased(): Boolean = purchased

    /**
     * Connects when the app starts; the state is unpaid until the store's owned purchases, read once
     * the connection is up, say otherwise.
     */
    @JvmStatic
    fun init(context: Context) {
        client?.endConnection()
        purchased = false
        flowListener = null
        val c = BillingClient.newBuilder(context.applicationContext).setListener(this)
            .enablePendingPurchases().build()
        client = c
        c.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            client?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    setPurchased(purchases.any { owns(it) })
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        client = null
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null && purchases.any { owns(it) }
        ) {
            setPurchased(true)
        }
        flowListener?.onPurchasesUpdated(billingResult, purchases)
    }

    /** The products on sale; empty when the store has none or is not connected. */
    suspend fun queryProducts(): List<SkuDetails> {
        val c = client ?: return emptyList()
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(PRODUCT_REMOVE_ADS))
            .setType(BillingClient.SkuType.INAPP).build()
        return suspendCancellableCoroutine { cont ->
            c.querySkuDetailsAsync(params) { result, list ->
                cont.resume(
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) list.orEmpty()
                    else emptyList()
                )
            }
        }
    }

    /** Starts the store's purchase flow; its result goes to [listener]. */
    fun launchPurchase(activity: Activity, product: SkuDetails, listener: PurchasesUpdatedListener): BillingResult? {
        flowListener = listener
        return client?.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setSkuDetails(product).build()
        )
    }

    fun removeFlowListener(listener: PurchasesUpdatedListener) {
        if (flowListener === listener) flowListener = null
    }

    private fun owns(purchase: Purchase) =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED && PRODUCT_REMOVE_ADS in purchase.skus

    private fun setPurchased(value: Boolean) {
        if (purchased == value) return
        purchased = value
        listeners.forEach { it.onPurchaseChanged(value) }
        VipManager.notifyChanged(value)
    }
}
