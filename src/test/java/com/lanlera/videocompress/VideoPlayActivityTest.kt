/*
 * Opens VideoPlayActivity on a file of 4096 non-video bytes scanned into MediaProvider, with
 * ShadowMediaScanner installed. It checks that ExoPlayer gets the content URI and plays when
 * ready. Share must send a chooser with a readable stream. Delete must confirm, remove the file,
 * return RESULT_OK, finish, and have the scanner drop the media row.
 */
package com.lanlera.videocompress

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.android.providers.media.MediaProvider
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.lanlera.videocompress.launch.Device
import com.lanlera.videocompress.launch.ShadowMediaScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMediaScanner::class])
class VideoPlayActivityTest {

    @Test
    fun playsTheGivenFile_sharesIt_deletesItAndItsRow() {
        val device = Device()
        val file = File(Environment.getExternalStorageDirectory(), "Movies/IdeaVideoCompressor/cat_640x360.mp4")
        file.parentFile!!.mkdirs()
        // The bytes cycle through 0..255 and form no valid video, so the player may fail; the
        // later check allows that.
        file.writeBytes(ByteArray(4096) { it.toByte() })
        val uri = MediaProvider.scan(device.app, file)!!
        val intent = Intent(device.app, VideoPlayActivity::class.java).putExtra("videoPath", file.path).putExtra("videoUri", uri)
        val activity = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup().get()

        val player = activity.findViewById<PlayerView>(R.id.playerView)!!.player!!
        assertEquals(uri, player.currentMediaItem!!.localConfiguration!!.uri)
        assertTrue(player.playWhenReady)
        // prepared: buffering, or failed on these bytes that are no video (never idle without an error)
        assertTrue(player.playbackState != Player.STATE_IDLE || player.playerError != null)

        activity.findViewById<android.view.View>(R.id.share)!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/*", send.type)
        @Suppress("DEPRECATION")
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The grant flag lets the receiving app read the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<android.view.View>(R.id.delete)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // the scanner (off the main thread) drops the row of the deleted file
        var rows = -1
        val end = System.currentTimeMillis() + 10_000
        while (rows != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            rows = device.app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }
        }
        assertEquals(0, rows)
    }
}
