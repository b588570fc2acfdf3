/*
 * Walks the video picker: two sample videos in different folders appear in the folder list with
 * their counts. Choosing Camera opens the video list showing only that folder's video with its
 * duration. Choosing the video finishes with RESULT_OK, the videoAction extra passed back and a
 * content uri whose DATA row points to the file.
 */
package com.lanlera.videocompress.ui.video

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.lanlera.videocompress.launch.Device
import com.lanlera.videocompress.testing.SampleMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickVideoTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun folderThenVideo_returnsUriAndActionToCaller() {
        val media = tmp.newFolder("media")
        SampleMedia.mp4(File(media, "Movies/Trip/beach.mp4"), 3_000, 320, 240)
        SampleMedia.mp4(File(media, "DCIM/Camera/cat.mp4"), 65_000, 640, 480)
        val device = Device()
        device.addMedia(media)

        // The action 3 given on the way in must come back unchanged in the result.
        device.start(Intent(device.app, PickVideoDirActivity::class.java).putExtra("videoAction", 3))
        val folders = device.texts()
        // Each folder row is its name, two spaces and its video count in brackets.
        assertTrue(folders.toString(), "Trip  (1)" in folders && "Camera  (1)" in folders)

        device.click("Camera")
        assertTrue(device.top is PickVideoActivity)
        val videos = device.texts()
        // 65,000 ms shows as 1:05, and the video from the other folder must be absent.
        assertTrue(videos.toString(), "cat.mp4" in videos && "1:05" in videos && "beach.mp4" !in videos)

        device.click("cat.mp4")
        val (code, data) = device.result!!
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(3, data!!.getIntExtra("videoAction", 0))
        // The returned uri must resolve in the store to a row whose path ends with the camera
        // file.
        device.app.contentResolver.query(data.data!!, arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(0).endsWith("/DCIM/Camera/cat.mp4"))
        }
    }
}
