package com.lanlera.videocompress.vip

import android.view.View
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps a view in step with the VIP state while it is attached: on a change it records the state in
 * [holder], applies it with [onChange] and tells [listener]; on detach it unregisters itself.
 */
class VipStateObserver(
    private val holder: AtomicBoolean,
    private val view: View,
    private val onChange: (Boolean) -> Unit,
    private val listener: VipStateChangedListener?
) : View.OnAttachStateChangeListener {

    fun onVipChanged(isVip: Boolean) {
        view.post {
            if (holder.getAndSet(isVip) != isVip) {
                onChange(isVip)
                listener?.onVipStateChanged(isVip)
            }
        }
    }

    override fun onViewAttachedToWindow(v: View) {}

    override fun onViewDetachedFromWindow(v: View) {
        VipManager.listeners.remove(this)
        v.removeOnAttachStateChangeListener(this)
    }
}
