package com.lanlera.videocompress.home

import com.lanlera.videocompress.HomeActivity

/** A purchase change on the home screen: the premium icon in the title bar shows only unpaid. */
class PurchaseCallback(private val activity: HomeActivity) : (Boolean) -> Unit {
    override fun invoke(purchased: Boolean) {
        activity.viewModel.setTitleVisible(!purchased)
    }
}
