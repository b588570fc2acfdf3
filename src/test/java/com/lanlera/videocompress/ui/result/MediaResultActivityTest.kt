/*
 * Opens the result screen on an 8 KB file in the cache folder, passed as a MediaEntity parcelled
 * in a bundle, and checks that the file's name is shown and that the player's current item is the
 * entity's uri. It then taps Save and waits for the result: code 101 and key_new_file_path naming
 * a copy under Movies/IdeaVideoCompressor with the same name and the same bytes.
 */
package com.lanlera.videocompress.ui.result

import android.content.Intent
import android.os.Bundle
import com.lanlera.videocompress.R
import com.lanlera.videocompress.launch.Device
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videosplit.timeline.widget.SimpleMediaPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaResultActivityTest {

    @Test
    fun showsTheNewFile_saveReturns101WithTheSavedPath() {
        val device = Device()
        // it * 7 truncated to a byte gives a varying pattern, so the byte comparison catches a
        // copy that is shifted or cut short.
        val bytes = ByteArray(8192) { (it * 7).toByte() }
        val file = File(device.app.cacheDir, "trip_1.5x.mp4").apply { writeBytes(bytes) }
        val media = MediaEntity(file).apply { duration = 3_000 }
        val intent = Intent(device.app, MediaResultActivity::class.java)
            .putExtra("key_extra_data", Bundle().apply { putParcelable("key_media", media) })
        val activity = device.start(intent)!!

        assertTrue(device.texts().toString(), "trip_1.5x.mp4" in device.texts())
        val player = activity.findViewById<SimpleMediaPlayer>(R.id.media_player)!!
        assertEquals(media.uri, SimpleMediaPlayer.getExoPlayerFrom(player).currentMediaItem!!.localConfiguration!!.uri)

        device.click("Save")
        // the copy runs off the main thread
        val end = System.currentTimeMillis() + 20_000
        // Settles until a result is set, for at most 20 s of wall time; if none came,
        // device.result!! below throws.
        while (device.result == null && System.currentTimeMillis() < end) device.settle()
        val (code, data) = device.result!!
        assertEquals(101, code)
        val saved = File(data!!.getStringExtra("key_new_file_path")!!)
        assertTrue(saved.path, saved.path.endsWith("/Movies/IdeaVideoCompressor/trip_1.5x.mp4"))
        assertArrayEquals(bytes, saved.readBytes())
    }
}
