package com.lanlera.videocompress.util

/** A pixel dimension as text. */
fun formatDimension(value: Int): String = value.toString()

/** The same formatter in extension form. */
fun Int.fileSizeFormat(): String = formatDimension(this)
