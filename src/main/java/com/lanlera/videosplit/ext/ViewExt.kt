package com.lanlera.videosplit.ext

import android.content.res.Resources
import android.util.Log

/** Converts a length in dp to pixels with the display density. */
fun Float.dpToPx(): Float = this * Resources.getSystem().displayMetrics.density

/** Debug log line. */
fun logD(tag: String, msg: String) {
    Log.d(tag, msg)
}
