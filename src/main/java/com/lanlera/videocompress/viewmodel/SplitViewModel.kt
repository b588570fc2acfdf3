package com.lanlera.videocompress.viewmodel

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.R
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.process.ResultListActivity
import com.lanlera.videocompress.ui.video.newVideoOutput
import com.lanlera.videocompress.ui.video.remuxWindow
import com.lanlera.videocompress.util.showError

/**
 * The video being split, its split options (string ids naming a segment length), the segments of
 * the chosen one, and the start: each segment remuxed into a file of its own, then the result list.
 */
class SplitViewModel : ViewModel() {
    val mediaEntity = mutableStateOf<MediaEntity?>(null)
    var durationMs = 0L
    val splitOptions = mutableStateOf(ArrayList<Int>())
    /** The chosen option; 0 means the first one offered. */
    val chosen = mutableStateOf(0)
    /** The segments as (start, end) in ms. */
    val segments = mutableStateOf<List<Pair<Long, Long>>>(emptyList())
    val running = mutableStateOf(false)

    fun option(): Int = chosen.value.takeIf { it != 0 } ?: splitOptions.value.firstOrNull() ?: 0

    /** The length of one segment in ms for the chosen option. */
    val segmentSize: Long
        get() = when (option()) {
            R.string.split_every_minute -> 60_000L
            R.string.split_every_30s -> 30_000L
            else -> 15_000L
        }

    fun choose(option: Int) {
        chosen.value = option
        updateSegments()
    }

    /** Cuts 0..durationMs into segments of segmentSize; the last one holds what is left. */
    fun updateSegments() {
        val size = segmentSize
        segments.value = (0 until durationMs step size).map { it to minOf(it + size, durationMs) }
    }

    /**
     * Writes the segments one after another through the one service (it runs one job at a time),
     * each started when the previous is done, then lists the files in ResultListActivity.
     */
    fun start(ctx: Context) {
        val item = mediaEntity.value ?: return
        val windows = segments.value
        if (running.value || windows.isEmpty()) return
        running.value = true
        val outputs = ArrayList<String>()
        fun next(i: Int) {
            if (i == windows.size) {
                running.value = false
                ctx.startActivity(Intent(ctx, ResultListActivity::class.java)
                    .putExtra(ResultListActivity.KEY_MEDIA, outputs.toTypedArray()))
                return
            }
            val dest = newVideoOutput(item, "part${i + 1}")
            remuxWindow(ctx, item, windows[i].first, windows[i].second, dest) { ok ->
                if (ok) {
                    outputs += dest.path
                    next(i + 1)
                } else {
                    running.value = false
                    ctx.showError()
                }
            }
        }
        next(0)
    }
}
