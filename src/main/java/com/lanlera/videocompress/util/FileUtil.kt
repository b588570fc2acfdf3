package com.lanlera.videocompress.util

/** Size text for the photo grid. */
object FileUtil {
    fun getFileSizeDisplay(size: Long): String = FormatUtils.formatSize(size)
}
