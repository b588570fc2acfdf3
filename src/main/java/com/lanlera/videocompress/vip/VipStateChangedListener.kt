package com.lanlera.videocompress.vip

/** Told when the VIP state shown by a view changes. */
fun interface VipStateChangedListener {
    fun onVipStateChanged(isVip: Boolean)
}
