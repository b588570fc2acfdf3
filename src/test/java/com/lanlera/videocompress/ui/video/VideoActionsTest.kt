package com.lanlera.videocompress.ui.video

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.CompressService
import com.lanlera.videocompress.R
import com.lanlera.videocompress.SelectRatioActivity
import com.lanlera.videocompress.VideoCompressActivity
import com.lanlera.videocompress.devicemedia.Mp4Media
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.viewmodel.VideoActionViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoActionsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var video: Uri
    private lateinit var videoFile: File

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        videoFile = TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 2, 32, 24, 10, 8000, 1000)
        video = MediaProvider.scan(app, videoFile)
    }

    /**
     * Runs the tasks queued on Robolectric's paused main looper, since posted work does not run
     * otherwise.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun actionMenu(): VideoActionActivity {
        val activity = Robolectric.buildActivity(VideoActionActivity::class.java, Intent().setData(video)).setup().get()
        // Media reaches the view model asynchronously. The loop runs the looper and sleeps 20 ms
        // until the media is set, gives up after 100 rounds and returns the activity anyway.
        for (i in 0 until 100) {
            idle()
            if (ViewModelProvider(activity)[VideoActionViewModel::class.java].media != null) break
            Thread.sleep(20)
        }
        return activity
    }

    @Test
    fun sharedVideoOpensTheActionMenu() {
        val share = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video)
        val receiver = Robolectric.buildActivity(VideoShareReceiverActivity::class.java, share).setup().get()
        idle()
        val next = shadowOf(receiver).nextStartedActivity
        assertEquals(VideoActionActivity::class.java.name, next.component!!.className)
        assertEquals(video, next.data)
        assertTrue(receiver.isFinishing)
    }

    @Test
    fun eachActionReachesItsScreenOrJob() {
        val activity = actionMenu()
        val vm = ViewModelProvider(activity)[VideoActionViewModel::class.java]
        val shadow = shadowOf(activity)
        // Each call takes the next recorded start from the shadow, so every action is checked
        // against its own intent.
        fun next(action: Int): Intent {
            vm.onAction(activity, action)
            idle()
            return shadow.nextStartedActivity
        }
        assertEquals("com.lanlera.videocompress.ui.video.VideoTrimActivity", next(R.string.action_trim).component!!.className)
        assertEquals("com.lanlera.videocompress.ui.video.ExtractMP3Activity", next(R.string.extract_audio).component!!.className)
        next(R.string.compress).let {
            assertEquals(SelectRatioActivity::class.java.name, it.component!!.className)
            assertEquals(videoFile.path, it.getStringExtra("videoPath"))
            assertEquals(video, it.getParcelableExtra("videoUri"))
        }
        next(R.string.action_convert).let {
            assertEquals(VideoCompressActivity::class.java.name, it.component!!.className)
            // The expected size is the 32 and 24 passed to TestVideos.make in setUp.
            assertEquals(32, it.getIntExtra("resultWidth", 0))
            assertEquals(24, it.getIntExtra("resultHeight", 0))
        }
        // Remove audio starts a service, which Robolectric only records. The test therefore runs
        // the recorded intent in CompressService itself.
        vm.onAction(activity, R.string.remove_audio)
        val job = shadowOf(app).nextStartedService
        assertEquals(3, job.getIntExtra("command", 0))
        // the service writes the copy without the audio track
        Robolectric.buildService(CompressService::class.java, job).create().startCommand(0, 1)
        // Polls up to 400 rounds of looper work and 10 ms sleeps until the service clears
        // currentTask.
        for (i in 0 until 400) { idle(); if (CompressService.currentTask == null) break; Thread.sleep(10) }
        val out = File(job.getStringExtra("destPath")!!)
        val tracks = Mp4Media.read(out)
        // Only the AVC video track may remain, since a surviving audio track would add a second
        // entry.
        assertEquals(listOf("video/avc"), tracks.map { it.mime() })
    }
}
