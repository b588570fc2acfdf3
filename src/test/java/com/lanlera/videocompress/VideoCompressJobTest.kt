package com.lanlera.videocompress

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.android.providers.media.MediaFacts
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.launch.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCompressJobTest {

    @Test
    fun aRowsExtrasRunThroughTheServiceToTheNewFileInThePlayer() {
        val device = Device()
        val input = TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 3, 32, 24, 10, 8000, 1000)
        // what a row of the ratio list hands on
        val intent = Intent(device.app, VideoCompressActivity::class.java)
            .putExtra("videoPath", input.path).putExtra("videoUri", Uri.fromFile(input))
            .putExtra("resultWidth", 16).putExtra("resultHeight", 12).putExtra("bitRate", 100000)
            .putExtra("startTime", -1L).putExtra("endTime", -1L).putExtra("size", 10000L)
            .putExtra("deleteAudio", false)

        val shown = device.start(intent)

        assertTrue("the success opens the player", shown is VideoPlayActivity)
        val out = File(shown!!.intent.getStringExtra("videoPath")!!)
        assertEquals(File(Environment.getExternalStorageDirectory(), "Movies/IdeaVideoCompressor/clip_16x12.mp4"), out)
        val facts = MediaFacts.read(out)
        assertEquals(16, facts.width)
        assertEquals(12, facts.height)
        assertEquals(2, facts.tracks.size)
    }
}
