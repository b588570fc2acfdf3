package com.lanlera.videocompress.common

import android.view.View
import com.lanlera.videocompress.ui.InsetsHelper

/** Pads a view by the system bars' insets on the chosen sides: the same job as InsetsHelper. */
object ViewInsets {
    fun applyInsets(view: View, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean) =
        InsetsHelper.applyPadding(view, left, top, right, bottom)
}
