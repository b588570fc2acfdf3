/*
 * Tests MP3 extraction on a generated 4 s video whose audio is a 1 kHz tone at 16 kHz. The three
 * tests cover CompressService's command 2, the span chosen by dragging ExtractMP3Activity's
 * waveform handles, and loadWaveform's peaks. Each MP3 produced is decoded back to PCM with
 * jump3r's LameDecoder and measured by zero crossings, so length and pitch are checked instead of
 * bytes. setUp registers MediaProvider and writes the input video to DCIM before every test.
 */
package com.lanlera.videocompress

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.launch.Device
import com.lanlera.videocompress.ui.video.ExtractMP3Activity
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.ui.video.loadWaveform
import de.sciss.jump3r.lowlevel.LameDecoder
import kotlinx.coroutines.runBlocking
import com.lanlera.videocompress.testing.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs

/** MP3 extraction: the service's command 2, the span chosen on ExtractMP3Activity, and the waveform. */
@RunWith(RobolectricTestRunner::class)
class Mp3ExtractionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var input: File

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // 4 s of video with a 1 kHz tone at 16 kHz as its (pass-through) audio
        input = TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/tone.mp4"), 4, 32, 24, 10, 16000, 1000)
    }

    /** Decodes the MP3 (jump3r's decoder) to its mono PCM. */
    private fun decode(mp3: File): ShortArray {
        val decoder = LameDecoder(mp3.path)
        // wavsize is private in LameDecoder and read by reflection. Its growth across one decode
        // call is the number of samples that call wrote into the buffer.
        val samplesDecoded = LameDecoder::class.java.getDeclaredField("wavsize").apply { isAccessible = true }
        val out = ArrayList<Short>()
        // Room for 1152 samples, one MP3 frame's worth, at 4 bytes each.
        val buffer = ByteBuffer.allocate(1152 * 4)
        while (true) {
            val before = samplesDecoded.getInt(decoder)
            decoder.decode(buffer, true)
            val n = samplesDecoded.getInt(decoder) - before
            // No new samples means the stream is exhausted.
            if (n <= 0) break
            val b = buffer.array()
            // Assembles little-endian 16-bit samples: the low byte is masked to 0..255 and the
            // high byte keeps its sign. For example, bytes 0x10, 0xFF give 0xFF10, which is -240.
            for (i in 0 until n) out += ((b[2 * i].toInt() and 0xff) or (b[2 * i + 1].toInt() shl 8)).toShort()
        }
        decoder.close()
        return out.toShortArray()
    }

    /** Seconds of audio and the tone's frequency (from its zero crossings). */
    private fun measure(pcm: ShortArray): Pair<Double, Double> {
        var crossings = 0
        // A sine wave changes sign twice per cycle, so crossings/2 counts cycles.
        for (i in 1 until pcm.size) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++
        val seconds = pcm.size / 16000.0
        // crossings/2 is integer division before the Double divide. For example, 8,000 crossings
        // over 4.0 s give 4,000 / 4.0 = 1000 Hz.
        return seconds to crossings / 2 / seconds
    }

    @Test
    fun command2TurnsTheVideosAudioIntoAnMp3OfTheSameLengthAndTone() {
        val out = File(Environment.getExternalStorageDirectory(), "out/tone.mp3").apply { parentFile!!.mkdirs() }
        // create() and startCommand run the service's onStartCommand directly with command 2, the
        // input path, and the output as both a path and a file Uri.
        Robolectric.buildService(CompressService::class.java, Intent(app, CompressService::class.java)
            .putExtra("command", 2).putExtra("videoPath", input.path).putExtra("destPath", out.path)
            .putExtra("destPathUri", Uri.fromFile(out).toString())).create().startCommand(0, 1)
        // Waits until the service has no current task, which means the extraction has finished.
        settle { CompressService.currentTask == null }

        val (seconds, hz) = measure(decode(out))
        assertEquals(4.0, seconds, 0.15)
        assertEquals(1000.0, hz, 30.0)
    }

    @Test
    fun theSpanChosenOnExtractMP3ActivityBoundsTheMp3() {
        val device = Device()
        MediaProvider.scan(app, input)
        // Assumes the scanned input is the provider's first video row, id 1.
        val screen = device.start(Intent(app, ExtractMP3Activity::class.java).setData(Uri.parse("content://media/external/video/media/1")))!!
        // Depth-first search of the view tree for the Compose root, which gives access to the
        // semantics tree.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val compose = find(screen.window.decorView)!!
        // Flattens the unmerged semantics tree, with each parent before its children.
        fun nodes(n: SemanticsNode = compose.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        // the waveform shows once the audio is decoded (the spinner goes)
        settle { device.settle(); nodes().none { SemanticsProperties.ProgressBarRangeInfo in it.config } }
        // drawn once, as a screen is: the waveform measures its track when it draws
        screen.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        // the waveform lies under the title, as wide as the column; its handles are 14 dp wide
        val title = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "tone.mp4" }.boundsInWindow
        val dp = screen.resources.displayMetrics.density
        // The horizontal line the drags run along: 48 dp below the title.
        val y = title.bottom + 48 * dp
        // The handles' travel is the width minus the title's margin on both sides, minus two 14 dp
        // handles. For example, 1080 px wide, left 48, density 2 gives 1080 − 96 − 56 = 928 px.
        val track = screen.window.decorView.width - 2 * title.left - 28 * dp
        // Each drag is a DOWN, then ten MOVEs 10 ms apart along a straight line, then an UP at 110
        // ms, and finally a device settle.
        fun drag(from: Float, to: Float) {
            val t = SystemClock.uptimeMillis()
            for (i in 0..10) MotionEvent.obtain(t, t + i * 10, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE,
                from + (to - from) * i / 10, y, 0).also { screen.window.decorView.dispatchTouchEvent(it) }.recycle()
            MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0).also { screen.window.decorView.dispatchTouchEvent(it) }.recycle()
            device.settle()
        }
        // the start handle a third of the way in, the end handle a quarter of the way back
        drag(title.left + 14 * dp, title.left + 14 * dp + track / 3)
        // The end handle starts at the far end and moves back to three quarters, near 3,000 ms.
        drag(title.left + 14 * dp + track, title.left + 14 * dp + track * 3 / 4)
        // Parses the "m:ss.t - m:ss.t" label into milliseconds. For example, "0:01.3" gives 0 +
        // 1,000 + 300 = 1,300.
        val span = device.texts().first { it.contains(" - ") }.split(" - ").map { t ->
            t.split(':', '.').let { (m, s, tenths) -> m.toLong() * 60_000 + s.toLong() * 1000 + tenths.toLong() * 100 }
        }
        assertTrue(span.toString(), span[0] in 900L..1400L && span[1] in 2700L..3300L)

        device.click("Extract audio")
        val mp3 = File.createTempFile("span", ".mp3")
        // The screen's last text is the output's content URI; the MP3 is copied out through the
        // resolver so it can be decoded.
        app.contentResolver.openInputStream(Uri.parse(device.texts().last()))!!.use { it.copyTo(mp3.outputStream()) }
        val (seconds, hz) = measure(decode(mp3))
        // The MP3's length must match the chosen span to within 0.15 s.
        assertEquals((span[1] - span[0]) / 1000.0, seconds, 0.15)
        assertEquals(1000.0, hz, 30.0)
    }

    @Test
    fun theWaveformHasOneValuePerSliceWithinZeroToOne() {
        val item = MediaEntity(input).apply { duration = 4000 }
        // Asks for 40 slices over the 4,000 ms duration set on the entity above.
        val peaks = runBlocking { loadWaveform(app, item, 40) }
        assertEquals(40, peaks.size)
        // the tone's amplitude 12000 of 32768 in every slice
        assertTrue(peaks.toString(), peaks.all { abs(it - 12000 / 32768f) < 0.01f })
    }
}
