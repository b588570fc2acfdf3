package com.lanlera.videocompress.home

/** Registered with BillingManager: a purchase change reaches the home screen's model and callback. */
class BillingListener(
    private val viewModel: HomeViewModel,
    private val callback: (Boolean) -> Unit
) {
    fun onPurchaseChanged(purchased: Boolean) {
        viewModel.purchased.postValue(purchased)
        callback(purchased)
    }
}
