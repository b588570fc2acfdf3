package com.lanlera.videocompress

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlayActivityTest {

    @Test
    fun playsTheGivenFile_sharesIt_deletesIt() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = File(app.cacheDir, "out_640x360.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        val intent = Intent(app, VideoPlayActivity::class.java).putExtra("videoPath", file.path).putExtra("videoUri", uri)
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
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.lanlera.videocompress.fileprovider/cache/out_640x360.mp4", stream.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<android.view.View>(R.id.delete)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
