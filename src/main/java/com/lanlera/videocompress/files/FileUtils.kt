package com.lanlera.videocompress.files

import com.lanlera.videocompress.util.FormatUtils

object FileUtils {
    /** A size in bytes as B, KB, MB or GB text. */
    @JvmStatic
    fun getFileSizeDisplay(size: Long): String = FormatUtils.formatSize(size)
}
