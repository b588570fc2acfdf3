package com.lanlera.videocompress.home

import com.lanlera.videocompress.purchase.BillingManager
import com.lanlera.videocompress.util.AppHandler

/**
 * Puts the current purchase state into the home screen's model. With [needDelay] (already paid at
 * start) it waits 500 ms, so the title bar first shows before the premium icon goes.
 */
class PurchaseStateTask(
    private val viewModel: HomeViewModel,
    private val needDelay: Boolean,
    private val callback: (Boolean) -> Unit
) : Runnable {
    override fun run() {
        if (needDelay) {
            AppHandler.handler.postDelayed(PurchaseStateTask(viewModel, false, callback), 500)
            return
        }
        val purchased = BillingManager.isPurchased()
        viewModel.purchased.value = purchased
        callback(purchased)
    }
}
