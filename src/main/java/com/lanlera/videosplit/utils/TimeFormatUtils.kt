package com.lanlera.videosplit.utils

import com.lanlera.videocompress.util.MediaUtils

/** Player time texts, in milliseconds. */
object TimeFormatUtils {

    fun interface TimeFormat {
        fun format(timeMs: Long): String
    }

    /** m:ss, for positions under an hour. */
    val shortFormat = TimeFormat { MediaUtils.formatDuration(it) }

    /** h:mm:ss (00:mm:ss under an hour). */
    val longFormat = TimeFormat { MediaUtils.formatDurationPadded(it) }

    fun formatTime(timeMs: Long): String = MediaUtils.formatDuration(timeMs)
}
