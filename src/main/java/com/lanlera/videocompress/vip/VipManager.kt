package com.lanlera.videocompress.vip

import com.lanlera.videocompress.purchase.BillingManager
import java.util.concurrent.CopyOnWriteArrayList

/** VIP = the "remove ads" purchase: the state is BillingManager's, observers hear its changes. */
object VipManager {
    @JvmField
    val state = VipState()

    @JvmField
    val listeners: MutableList<VipStateObserver> = CopyOnWriteArrayList()

    fun notifyChanged(isVip: Boolean) {
        listeners.forEach { it.onVipChanged(isVip) }
    }

    class VipState {
        fun isVip(): Boolean = BillingManager.isPurchased()
    }
}
