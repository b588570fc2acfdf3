/*
 * Shows one media item as a waveform with a trimmable span and starts audio extraction for that
 * span. onCreate resolves the MediaEntity from the intent or saved state, or else by querying the
 * uri, and only then sets Content. Content owns the range, progress and resulting uri as Compose
 * state; WaveformTrimmer only draws and reports drags through onRangeChange, which rewrites range.
 * Extraction progress is mapped onto the same millisecond timeline so the trimmer can draw a
 * cursor.
 */
package com.lanlera.videocompress.ui.video

import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

import androidx.compose.material3.Button
import androidx.compose.ui.res.stringResource
import com.lanlera.videocompress.R
import com.lanlera.videocompress.base.BaseActivity

import com.lanlera.videocompress.model.MediaEntity

import kotlinx.coroutines.launch

import com.lanlera.videocompress.theme.AppTheme

import kotlin.math.abs

class ExtractMP3Activity : BaseActivity() {

    /**
     * Example: 75432 ms gives 75 s, so 1 min 15 s, and 432 / 100 = 4 tenths, i.e. "01:15.4".
     * Minutes do not roll into hours (3725000 gives "62:05.0"), and negative input clamps to
     * "00:00.0".
     */
    fun formatDuration(durationMs: Long): String {
        val totalSeconds   = (durationMs / 1000).coerceAtLeast(0)
        val minutes        = totalSeconds / 60
        val seconds        = totalSeconds % 60
        val tenths         = ((durationMs % 1000).coerceAtLeast(0) / 100).toInt()
        return minutes.toString().padStart(2, '0') + ":" + seconds.toString().padStart(2, '0') + "." + tenths
    }

    @Composable
    fun Content(item: MediaEntity) {
        val context = LocalContext.current
        var pendingUri by remember { mutableStateOf<Uri?>(null) }
        var progress by remember { mutableStateOf(0L) }
        var progressVisible by remember { mutableStateOf(false) }
        var range by remember { mutableStateOf(0L to item.duration) }

        // These mirror range; the button handler and progress lambda read them when they run, so
        // they use the span selected at that moment.
        val startValue by rememberUpdatedState(range.first)
        val endValue by rememberUpdatedState(range.second)
        var samples by remember { mutableStateOf(emptyList<Float>()) }
        var loading by remember { mutableStateOf(true) }

        // Reloads only when the uri changes; the spinner shows until the first load returns.
        LaunchedEffect(item.uri) {
            samples = loadWaveform(context, item)
            loading = false
        }

        AppTheme(false, false) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp)
            ) {
                Text(item.displayName, style = MaterialTheme.typography.titleMedium)
                if (loading) {
                    CircularProgressIndicator()
                } else {
                    WaveformTrimmer(
                        samples, item.duration, startValue, endValue, progress,
                        { start, end -> range = start to end },
                        Modifier
                            .fillMaxWidth()
                            .height(96.dp)
                    )
                }
                Text("${formatDuration(startValue)} - ${formatDuration(endValue)}", Modifier.padding(10.dp))
                // Extracts the chosen span through the service; the cursor follows its progress.
                Button({
                    progressVisible = true
                    // The callback maps a percentage onto the span for the cursor: start 10000,
                    // end 30000 and p = 50 give 10000 + 20000 * 50 / 100 = 20000 ms. The last
                    // lambda hides the bar, which re-enables the button, so one extraction at a
                    // time is started here.
                    pendingUri = extractAudio(item, startValue, endValue,
                        { p -> progress = startValue + ((endValue - startValue) * p / 100).toLong() }) { progressVisible = false }
                }, enabled = !progressVisible) {
                    Text(stringResource(R.string.extract_audio))
                }
                if (progressVisible) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                pendingUri?.let {
                    Text(it.toString(), Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    /**
     * A time t sits at x = handlePx + track * t / duration, where track is the width minus one
     * handle on each side. For a 400 px canvas and 28 px handles the track is 344 px and half the
     * duration lands at 28 + 172 = 200 px. The handles are drawn in those margins, outside the
     * selection.
     */
    @Composable
    fun WaveformTrimmer(
        samples: List<Float>,
        duration: Long,
        start: Long,
        end: Long,
        position: Long,
        onRangeChange: (Long, Long) -> Unit,
        modifier: Modifier
    ) {
        val selectionColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.82f)
        val waveColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.22f)
        val maskColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.36f)
        val gripColor = Color.White
        val cursorColor = Color.White.copy(alpha = 0.98f)
        // The gesture block restarts only when duration changes, so it reads start, end and the
        // canvas size through State holders to get current values.
        val currentStart = rememberUpdatedState(start)
        val currentEnd = rememberUpdatedState(end)
        // Set by each draw pass; it is zero before the first draw, and then the track > 0 check
        // stops any drag from changing the range.
        val canvasSize = remember { mutableStateOf(Size.Zero) }
        val dragTarget = remember { mutableStateOf(0) }
        val dragStartValue = remember { mutableStateOf(0L) }
        val dragEndValue = remember { mutableStateOf(0L) }
        val dragDistance = remember { mutableStateOf(0f) }
        val handleWidth = 14.dp
        val touchSlop = 24.dp
        val density = LocalDensity.current

        Canvas(
            modifier.pointerInput(duration) {
                val handlePx = with(density) { handleWidth.toPx() }
                val slopPx = with(density) { touchSlop.toPx() }
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        val track = canvasSize.value.width - handlePx * 2
                        val startX = handlePx + track * currentStart.value / duration
                        val endX = handlePx + track * currentEnd.value / duration
                        // 0 = nothing, 1 = start handle, 2 = end handle
                        dragTarget.value = when {
                            // Tested in this order, so when both handles are within slop, as with
                            // an empty selection, the start handle is taken.
                            abs(offset.x - startX) <= slopPx -> 1
                            abs(offset.x - endX) <= slopPx -> 2
                            else -> 0
                        }
                        dragStartValue.value = currentStart.value
                        dragEndValue.value = currentEnd.value
                        dragDistance.value = 0f
                    },
                    onHorizontalDrag = { _, dragAmount ->
                        val track = canvasSize.value.width - handlePx * 2
                        if (dragTarget.value != 0 && track > 0f) {
                            // Movement is summed from the drag start and converted once onto the
                            // values captured then, so truncation does not build up: with a 344 px
                            // track and 60000 ms, 10 px adds 10 / 344 * 60000 = 1744 ms.
                            dragDistance.value += dragAmount
                            val delta = (dragDistance.value / track * duration).toLong()
                            if (dragTarget.value == 1) {
                                // The clamps keep 0 <= start <= end <= duration, so the handles
                                // cannot cross.
                                onRangeChange((dragStartValue.value + delta).coerceIn(0L, currentEnd.value), currentEnd.value)
                            } else {
                                onRangeChange(currentStart.value, (dragEndValue.value + delta).coerceIn(currentStart.value, duration))
                            }
                        }
                    }
                )
            }
        ) {
            canvasSize.value = size
            val handlePx = handleWidth.toPx()
            val track = size.width - handlePx * 2
            // Skipped for zero duration or a canvas narrower than two handles, which also keeps
            // the divisions below defined.
            if (duration > 0L && track > 0f) {
                if (samples.isNotEmpty()) {
                    // Bars share the track evenly, each 80 % of its slot and centred vertically,
                    // with height from amplitude clamped to 0..1: 100 samples on 344 px give 3.44
                    // px slots.
                    val barWidth = track / samples.size
                    samples.forEachIndexed { index, amplitude ->
                        val barHeight = size.height * amplitude.coerceIn(0f, 1f)
                        drawRect(
                            waveColor,
                            Offset(handlePx + index * barWidth, (size.height - barHeight) / 2),
                            Size(barWidth * 0.8f, barHeight)
                        )
                    }
                }
                val startX = handlePx + track * start / duration
                val endX = handlePx + track * end / duration
                // Masks dim the track outside startX..endX; the grips below run from 35 % to 65 %
                // of the height through each handle's centre.
                drawRect(maskColor, Offset(handlePx, 0f), Size(startX - handlePx, size.height))
                drawRect(maskColor, Offset(endX, 0f), Size(handlePx + track - endX, size.height))
                drawRect(selectionColor, Offset(startX - handlePx, 0f), Size(handlePx, size.height))
                drawRect(selectionColor, Offset(endX, 0f), Size(handlePx, size.height))
                drawLine(
                    gripColor,
                    Offset(startX - handlePx / 2, size.height * 0.35f),
                    Offset(startX - handlePx / 2, size.height * 0.65f),
                    strokeWidth = 2.dp.toPx()
                )
                drawLine(
                    gripColor,
                    Offset(endX + handlePx / 2, size.height * 0.35f),
                    Offset(endX + handlePx / 2, size.height * 0.65f),
                    strokeWidth = 2.dp.toPx()
                )
                // progress starts at 0, so before any report the cursor sits at the track's left
                // end.
                val cursorX = handlePx + track * position / duration
                drawLine(cursorColor, Offset(cursorX, 0f), Offset(cursorX, size.height), strokeWidth = 2.dp.toPx())
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a uri the screen finishes at once, even if saved state holds an item.
        val uri = intent?.data

        // A stored item is used directly; otherwise it is queried by uri, and if that yields null
        // no content is set.
        var data = BaseActivity.readMedia(intent, savedInstanceState)
        if (uri != null) {
            lifecycleScope.launch {
                if (data == null) {
                    data = queryMedia(uri)
                }
                data?.let { item ->
                    setContent {
                        Content(item)
                    }
                }
            }
        } else {
            finish()
        }
    }

}
