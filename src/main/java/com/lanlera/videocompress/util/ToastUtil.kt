package com.lanlera.videocompress.util

import com.lanlera.videocompress.app.AppContext

object ToastUtil {
    /** A toast on the application context; duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1). */
    @JvmStatic
    fun show(duration: Int, text: String) {
        AppContext.get().showToast(duration, text)
    }
}
