package com.lanlera.videocompress.callbacks

import java.util.concurrent.atomic.AtomicBoolean

/** Applies the VIP state read at attach time and records it as the state applied last. */
class StateRunnable(
    private val isVip: Boolean,
    private val holder: AtomicBoolean,
    private val onChange: (Boolean) -> Unit
) : Runnable {
    override fun run() {
        holder.set(isVip)
        onChange(isVip)
    }
}
