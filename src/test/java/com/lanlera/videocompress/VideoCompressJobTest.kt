/*
 * Runs VideoCompressActivity with the extras a ratio-list row hands on: a 16×12 target at 100 kbps
 * for a generated 3 s, 32×24 clip with audio. The first test starts it through Device and expects
 * the player to open on the output file. MediaFacts then reads that file's size and track count.
 * The second test clicks Background and checks that the task was moved back.
 */
package com.lanlera.videocompress

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import com.android.providers.media.MediaFacts
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.launch.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCompressJobTest {

    private val device = Device()
    private val input = TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 3, 32, 24, 10, 8000, 1000)
    // what a row of the ratio list hands on
    private val intent = Intent(device.app, VideoCompressActivity::class.java)
        .putExtra("videoPath", input.path).putExtra("videoUri", Uri.fromFile(input))
        .putExtra("resultWidth", 16).putExtra("resultHeight", 12).putExtra("bitRate", 100000)
        .putExtra("startTime", -1L).putExtra("endTime", -1L).putExtra("size", 10000L)
        .putExtra("deleteAudio", false)

    @Test
    fun aRowsExtrasRunThroughTheServiceToTheNewFileInThePlayer() {
        val shown = device.start(intent)

        assertTrue("the success opens the player", shown is VideoPlayActivity)
        val out = File(shown!!.intent.getStringExtra("videoPath")!!)
        // The output goes to Movies/IdeaVideoCompressor and is named after the input plus the
        // target size.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Movies/IdeaVideoCompressor/clip_16x12.mp4"), out)
        val facts = MediaFacts.read(out)
        assertEquals(16, facts.width)
        assertEquals(12, facts.height)
        // With deleteAudio false, both the video track and the audio track are kept.
        assertEquals(2, facts.tracks.size)
    }

    /** With notifications allowed (the device grants the app's permissions), Background sends the running job's screen back. */
    @Test
    fun backgroundMovesTheTaskBack() {
        val screen = Robolectric.buildActivity(VideoCompressActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btnBackground)!!.performClick()
        // the click's debounce is lifted on the main looper
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(screen).isTaskMovedToBack)
    }
}
