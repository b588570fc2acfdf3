package com.lanlera.videocompress.observer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanlera.videocompress.home.BillingListener
import com.lanlera.videocompress.purchase.BillingManager

/** Takes the home screen's billing listener off BillingManager when the screen is destroyed. */
class ListenerCleanup(private val listener: BillingListener) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        BillingManager.listeners.remove(listener)
    }
}
