/*
 * Shows the clip in a platform VideoView above a Material range slider whose thumbs are
 * milliseconds of the clip, and reports the chosen window upward. The duration comes from the view
 * model's state. When it changes, the remembered range resets to the whole clip and the effect
 * reports that full window once. Dragging a thumb updates the range, seeks the video to the moved
 * thumb and reports the new window, while the text row below shows both ends.
 */
package com.lanlera.videocompress.ui.video

import android.widget.VideoView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanlera.videocompress.util.MediaUtils
import com.lanlera.videocompress.viewmodel.TrimViewModel

/** The video and a range control over its duration in milliseconds; every change goes to [onRangeChanged]. */
@Composable
fun LayoutRangBar(viewModel: TrimViewModel, onRangeChanged: (Long, Long) -> Unit) {
    val duration = viewModel.durationMs.value
    // Keyed on duration, so a newly loaded duration replaces the old range; before loading, a
    // duration of 0 gives the range 0..0.
    var range by remember(duration) { mutableStateOf(0f..duration.toFloat()) }
    // Kept so the slider callback can seek the view the factory created; it is null until the
    // factory has run.
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    LaunchedEffect(duration) {
        // Runs again on each duration change; a duration of 0 (not loaded or unreadable) reports
        // nothing.
        if (duration > 0) onRangeChanged(0, duration)
    }
    Column(Modifier.fillMaxWidth()) {
        AndroidView(
            factory = { ctx -> VideoView(ctx).apply { viewModel.uri?.let { setVideoURI(it) } }.also { videoView = it } },
            modifier = Modifier.fillMaxWidth().height(240.dp)
        )
        // valueRange never shrinks below 0..1, so a zero duration still gives a valid slider, kept
        // disabled. Example: dragging 0..10000 to 2000..10000 changes start, so the video seeks to
        // 2000.
        RangeSlider(
            value = range,
            onValueChange = { r ->
                // the video shows the thumb that moved
                val seek = if (r.start != range.start) r.start else r.endInclusive
                range = r
                videoView?.seekTo(seek.toInt())
                onRangeChanged(r.start.toLong(), r.endInclusive.toLong())
            },
            valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
            enabled = duration > 0
        )
        Row {
            // Recomposes with every range change, so the text follows the thumbs.
            Text(
                MediaUtils.formatDurationPadded(range.start.toLong()) + " - " +
                    MediaUtils.formatDurationPadded(range.endInclusive.toLong()),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
