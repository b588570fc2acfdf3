package com.lanlera.videocompress.vip

import android.view.View
import androidx.activity.ComponentActivity
import com.android.billingclient.api.PurchasesUpdatedListener
import com.lanlera.billing.BillingFreeTrialButton
import com.lanlera.videocompress.purchase.BillingManager
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the free-trial button when the store offers the product with a free trial; a click starts
 * the purchase flow. With no such offer the button stays hidden.
 */
class FreeTrialTask(
    private val button: BillingFreeTrialButton,
    private val activity: ComponentActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val trial = BillingManager.queryProducts().firstOrNull { it.freeTrialPeriod.isNotEmpty() }
            ?: return
        if (VipManager.state.isVip()) return
        button.text = trial.title
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            BillingManager.launchPurchase(activity, trial, activity as? PurchasesUpdatedListener
                ?: PurchasesUpdatedListener { _, _ -> })
        }
    }
}
