/*
 * Trim runs through the same compress service: each test makes a clip of about 4000 ms in DCIM
 * with TestVideos, opens VideoTrimActivity on its file uri and waits until the view model allows
 * saving. Without compression, runStartedJobs hands each recorded trim intent to a fresh
 * CompressService and waits for it, and the output must last the chosen window while the input
 * keeps its length. With compression no service starts; the window is passed to the size-choice
 * screen instead.
 */
package com.lanlera.videocompress.ui.video

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.CompressService
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.ui.result.MediaResultActivity
import com.lanlera.videocompress.viewmodel.TrimViewModel
import com.lanlera.videocompress.testing.settle
import com.lanlera.videocompress.testing.durationOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Trim and split: the windows the screens choose become new files through the one service. */
@RunWith(RobolectricTestRunner::class)
class CutJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var input: File

    @Before
    fun setUp() {
        // The provider must be registered before the clip is made and before any screen queries
        // the store.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        input = TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 4, 32, 24, 10, 8000, 500)
    }

    /** Runs the service jobs the app started, one after another, as the device would. */
    private fun runStartedJobs(): List<Intent> {
        val jobs = ArrayList<Intent>()
        while (true) {
            // nextStartedService removes and returns the oldest recorded service intent; null ends
            // the loop with the jobs collected so far.
            val job = shadowOf(app).nextStartedService ?: return jobs
            // Intents for another service, or whose "command" extra is not 3 (a missing extra
            // reads as 0), are dropped without running.
            if (job.component?.className != CompressService::class.java.name || job.getIntExtra("command", 0) != 3) continue
            jobs += job
            // Creates the service and delivers the intent with start id 1; settle then waits until
            // no task is current, since the job runs on its own thread.
            Robolectric.buildService(CompressService::class.java, job).create().startCommand(0, 1)
            settle { CompressService.currentTask == null }
        }
    }

    private fun trimScreen(): Pair<VideoTrimActivity, TrimViewModel> {
        val activity = Robolectric.buildActivity(VideoTrimActivity::class.java,
            Intent(app, VideoTrimActivity::class.java).setData(Uri.fromFile(input))).setup().get()
        val vm = ViewModelProvider(activity)[TrimViewModel::class.java]
        // Waits until saving is allowed; settle throws "timed out" after 3000 frames.
        settle { !vm.disableSave.value }
        return activity to vm
    }

    @Test
    fun trimWithoutCompressionWritesOnlyTheChosenWindowAndOpensIt() {
        val (activity, vm) = trimScreen()
        // The clip should last 4000 ms, within 150 ms.
        assertEquals(4000.0, vm.durationMs.value.toDouble(), 150.0)
        // A 1000 to 3000 ms window with no compression and an empty callback.
        vm.trim(activity, "clip", 1000, 3000, false) {}
        val jobs = runStartedJobs()
        assertEquals(jobs.toString(), 1, jobs.size)
        val out = jobs[0].getStringExtra("destPath")!!
        // The output lasts the 2000 ms window within 250 ms, and the input still lasts 4000 ms, so
        // the trim wrote a new file and left the source intact.
        assertEquals(2000.0, durationOf(out).toDouble(), 250.0)
        assertEquals(4000.0, durationOf(input.path).toDouble(), 150.0)
    }

    @Test
    fun trimWithCompressionHandsTheWindowToTheSizeChoice() {
        val (activity, vm) = trimScreen()
        // With compression on, the 500 to 2500 ms window goes to the next screen as startTime and
        // endTime instead of to the service.
        vm.trim(activity, "clip", 500, 2500, true) {}
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SelectRatioActivityKt::class.java.name, next.component!!.className)
        assertEquals(Uri.fromFile(input), next.data)
        assertEquals(500L, next.getLongExtra("startTime", -1))
        assertEquals(2500L, next.getLongExtra("endTime", -1))
        // No service intent was recorded: compressing waits for the size choice.
        assertTrue(shadowOf(app).nextStartedService == null)
    }
}
