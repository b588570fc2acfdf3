package com.lanlera.videocompress

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.ui.video.loadWaveform
import de.sciss.jump3r.lowlevel.LameDecoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs

/** MP3 extraction: the service's command 2, whole or the span ExtractMP3Activity sends, and the waveform. */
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

    private fun settle(until: () -> Boolean) {
        for (i in 0 until 3000) {
            // a frame at a time: the running job's progress bar animates for ever
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            if (until()) return
            Thread.sleep(5)
        }
        error("timed out")
    }

    /** Decodes the MP3 (jump3r's decoder) to its mono PCM. */
    private fun decode(mp3: File): ShortArray {
        val decoder = LameDecoder(mp3.path)
        val samplesDecoded = LameDecoder::class.java.getDeclaredField("wavsize").apply { isAccessible = true }
        val out = ArrayList<Short>()
        val buffer = ByteBuffer.allocate(1152 * 4)
        while (true) {
            val before = samplesDecoded.getInt(decoder)
            decoder.decode(buffer, true)
            val n = samplesDecoded.getInt(decoder) - before
            if (n <= 0) break
            val b = buffer.array()
            for (i in 0 until n) out += ((b[2 * i].toInt() and 0xff) or (b[2 * i + 1].toInt() shl 8)).toShort()
        }
        decoder.close()
        return out.toShortArray()
    }

    /** Seconds of audio and the tone's frequency (from its zero crossings). */
    private fun measure(pcm: ShortArray): Pair<Double, Double> {
        var crossings = 0
        for (i in 1 until pcm.size) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++
        val seconds = pcm.size / 16000.0
        return seconds to crossings / 2 / seconds
    }

    @Test
    fun command2TurnsTheVideosAudioIntoAnMp3OfTheSameLengthAndTone() {
        val out = File(Environment.getExternalStorageDirectory(), "out/tone.mp3").apply { parentFile!!.mkdirs() }
        Robolectric.buildService(CompressService::class.java, Intent(app, CompressService::class.java)
            .putExtra("command", 2).putExtra("videoPath", input.path).putExtra("destPath", out.path)
            .putExtra("destPathUri", Uri.fromFile(out).toString())).create().startCommand(0, 1)
        settle { CompressService.currentTask == null }

        val (seconds, hz) = measure(decode(out))
        assertEquals(4.0, seconds, 0.15)
        assertEquals(1000.0, hz, 30.0)
    }

    @Test
    fun theSpanExtractMP3ActivitySendsBoundsTheMp3() {
        val out = File(Environment.getExternalStorageDirectory(), "out/span.mp3").apply { parentFile!!.mkdirs() }
        // the extras ExtractMP3Activity's "Extract audio" sends for the span 1.0 s .. 3.0 s
        Robolectric.buildService(CompressService::class.java, Intent(app, CompressService::class.java)
            .putExtra("command", 2).putExtra("extractMp3", true).putExtra("videoPath", input.path)
            .putExtra("videoUri", Uri.fromFile(input)).putExtra("destPath", out.path)
            .putExtra("destPathUri", Uri.fromFile(out).toString()).putExtra("startTime", 1000L).putExtra("endTime", 3000L))
            .create().startCommand(0, 1)
        settle { CompressService.currentTask == null }

        val (seconds, hz) = measure(decode(out))
        assertEquals(2.0, seconds, 0.15)
        assertEquals(1000.0, hz, 30.0)
    }

    @Test
    fun theWaveformHasOneValuePerSliceWithinZeroToOne() {
        val item = MediaEntity(input).apply { duration = 4000 }
        val peaks = runBlocking { loadWaveform(app, item, 40) }
        assertEquals(40, peaks.size)
        // the tone's amplitude 12000 of 32768 in every slice
        assertTrue(peaks.toString(), peaks.all { abs(it - 12000 / 32768f) < 0.01f })
    }
}
