package com.lanlera.videocompress.ui.video

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.lanlera.videocompress.launch.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mp4parser.boxes.iso14496.part12.FileTypeBox
import org.mp4parser.boxes.iso14496.part12.HandlerBox
import org.mp4parser.boxes.iso14496.part12.MediaBox
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox
import org.mp4parser.boxes.iso14496.part12.MovieBox
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PickVideoTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun folderThenVideo_returnsUriAndActionToCaller() {
        val media = tmp.newFolder("media")
        writeMp4(File(media, "Movies/Trip/beach.mp4"), 3_000, 320, 240)
        writeMp4(File(media, "DCIM/Camera/cat.mp4"), 65_000, 640, 480)
        val device = Device()
        device.addMedia(media)

        device.start(Intent(device.app, PickVideoDirActivity::class.java).putExtra("videoAction", 3))
        val folders = device.texts()
        assertTrue(folders.toString(), "Trip  (1)" in folders && "Camera  (1)" in folders)

        device.click("Camera")
        assertTrue(device.top is PickVideoActivity)
        val videos = device.texts()
        assertTrue(videos.toString(), "cat.mp4" in videos && "1:05" in videos && "beach.mp4" !in videos)

        device.click("cat.mp4")
        val (code, data) = device.result!!
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(3, data!!.getIntExtra("videoAction", 0))
        device.app.contentResolver.query(data.data!!, arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(0).endsWith("/DCIM/Camera/cat.mp4"))
        }
    }

    /** A small MP4 (header boxes of one video track, then 60 KB of free space, over the picker's 50 KB floor). */
    private fun writeMp4(file: File, durationMs: Long, w: Int, h: Int) {
        file.parentFile!!.mkdirs()
        val now = Date()
        val moov = MovieBox()
        moov.addBox(MovieHeaderBox().apply { creationTime = now; modificationTime = now; timescale = 1000; duration = durationMs; nextTrackId = 2 })
        val trak = TrackBox()
        trak.addBox(TrackHeaderBox().apply { creationTime = now; modificationTime = now; trackId = 1; duration = durationMs; width = w.toDouble(); height = h.toDouble() })
        trak.addBox(MediaBox().apply {
            addBox(MediaHeaderBox().apply { creationTime = now; modificationTime = now; language = "eng"; timescale = 1000; duration = durationMs })
            addBox(HandlerBox().apply { handlerType = "vide" })
        })
        moov.addBox(trak)
        FileOutputStream(file).channel.use { ch ->
            FileTypeBox("isom", 0, listOf("isom", "mp42")).getBox(ch)
            moov.getBox(ch)
            val free = ByteBuffer.allocate(60_000)
            free.putInt(60_000).put("free".toByteArray()).position(0)
            ch.write(free)
        }
    }
}
