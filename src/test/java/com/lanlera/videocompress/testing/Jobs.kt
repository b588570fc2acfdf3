package com.lanlera.videocompress.testing

import android.media.MediaMetadataRetriever
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper a frame at a time until [until] holds, as a job of the service runs on its own thread. */
fun settle(until: () -> Boolean) {
    for (i in 0 until 3000) {
        // a frame at a time: the running job's progress bar animates for ever
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (until()) return
        Thread.sleep(5)
    }
    error("timed out")
}

/** A media file's duration in ms, as the device reads it. */
fun durationOf(path: String): Long = MediaMetadataRetriever().run {
    setDataSource(path)
    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong().also { release() }
}
