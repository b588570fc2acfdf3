package com.lanlera.videocompress.common

import com.lanlera.videocompress.util.FormatUtils

/** File helpers of the photo folder list. */
object FileUtils {
    /** A byte count as text, e.g. 2048 gives "2 KB" (the app's FormatUtils form). */
    fun getFileSizeDisplay(size: Long): String = FormatUtils.formatSize(size)
}
