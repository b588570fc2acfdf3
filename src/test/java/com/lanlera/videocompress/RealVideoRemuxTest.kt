package com.lanlera.videocompress

import android.media.MediaExtractor
import androidx.test.core.app.ApplicationProvider
import com.lanlera.videocompress.compressor.Remuxer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Command 3's copy of a real camera video (camera.mp4: H.264 High and AAC, made with ffmpeg). */
@RunWith(RobolectricTestRunner::class)
class RealVideoRemuxTest {

    /** csd-0 / csd-1 of each track, as the device's extractor reads them from avcC and esds. */
    private fun configOf(file: File) = MediaExtractor().run {
        setDataSource(file.path)
        (0 until trackCount).flatMap { t -> listOf("csd-0", "csd-1").mapNotNull { getTrackFormat(t).getByteBuffer(it) } }.also { release() }
    }

    @Test
    fun aTrimKeepsEachTracksCodecConfigurationByteForByte() {
        val input = File(javaClass.getResource("/camera.mp4")!!.toURI())
        val out = File.createTempFile("trim", ".mp4")
        assertTrue(Remuxer.remux(ApplicationProvider.getApplicationContext(), input.path, null, null, out.path, 500_000, 1_500_000, true, true, null))
        val config = configOf(input)
        assertEquals(3, config.size)
        assertEquals(config, configOf(out))
    }
}
