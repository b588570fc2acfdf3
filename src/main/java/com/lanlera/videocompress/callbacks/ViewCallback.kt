package com.lanlera.videocompress.callbacks

import androidx.appcompat.widget.Toolbar

/**
 * Applies a VIP state to the toolbar: it is marked selected for VIP users, so a selector
 * background or icon tint in its layout can tell the two states apart.
 */
class ViewCallback(private val toolbar: Toolbar) : (Boolean) -> Unit {
    override fun invoke(isVip: Boolean) {
        toolbar.isSelected = isVip
    }
}
