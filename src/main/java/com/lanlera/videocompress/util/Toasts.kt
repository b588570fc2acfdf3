package com.lanlera.videocompress.util

import android.content.Context
import android.widget.Toast
import com.lanlera.videocompress.R

/** Shows a toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
fun Context.showToast(duration: Int, text: String) {
    Toast.makeText(this, text, duration).show()
}

/** Shows the generic error toast. */
fun Context.showError() {
    showToast(Toast.LENGTH_SHORT, getString(R.string.error))
}
