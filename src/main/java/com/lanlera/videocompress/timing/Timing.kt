package com.lanlera.videocompress.timing

import com.lanlera.videocompress.util.MediaUtils

/** A duration in ms as "m:ss" or "h:mm:ss". */
fun formatDuration(durationMs: Long): String = MediaUtils.formatDuration(durationMs)
