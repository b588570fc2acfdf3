package com.lanlera.videocompress.app

import com.lanlera.videocompress.util.MediaUtils

/** A duration in ms as "m:ss" or "h:mm:ss". */
object DurationFormatter {
    @JvmStatic
    fun format(durationMs: Long): String = MediaUtils.formatDuration(durationMs)
}
