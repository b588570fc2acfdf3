/*
 * Tests VideoContentJob's notification for newly recorded camera videos. The helper writes videos
 * under the job's DCIM path and scans them into MediaProvider. It then builds JobParameters
 * carrying their URIs and calls onStartJob directly instead of going through the scheduler.
 * Notifications are read from the shadow NotificationManager. The tap intent must open
 * VideoChooseActionActivity with the newest video's path, URI, duration and size, and nothing is
 * posted when the switch preference is off.
 */
package com.lanlera.videocompress

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.launch.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewVideoNotificationTest {
    private val device = Device()
    private val prefs = PreferenceHelper.getInstance(device.app).prefs

    @After
    fun tearDown() {
        prefs.edit().clear().commit()
    }

    /** Videos recorded into DCIM while the job runs: one media store change wakes the job. */
    private fun recordVideosAndRunJob(vararg names: String): List<File> {
        // The job's DCIM folder, fixed when the process first loaded the class (as on a device).
        val files = names.map { TestVideos.make(File(VideoContentJob.dcimPath, "Camera/$it"), 2, 16, 16, 2, 8000, 0) }
        // scan returns each file's media row URI, which the job receives as a triggered content
        // URI.
        val uris = files.map { MediaProvider.scan(device.app, it) }
        // The URIs go in as the triggered content URIs and "media" as the triggered authority.
        val params = JobParameters(null, null, 1, null, null, null, 0, false, false, false,
            uris.toTypedArray(), arrayOf("media"), null)
        val job = Robolectric.buildService(VideoContentJob::class.java).create().get()
        job.onStartJob(params)
        return files
    }

    private fun notifications() =
        shadowOf(device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** The tap of the one notification the job posts. */
    private fun notificationTap(): Intent {
        // Polls for up to 5 s, sleeping and running the main looper between checks, because the
        // notification is not posted synchronously with onStartJob.
        val deadline = System.currentTimeMillis() + 5000
        while (notifications().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // single() fails if the job posted more than one notification; savedIntent is the Intent
        // inside the PendingIntent.
        return shadowOf(notifications().single().contentIntent).savedIntent
    }

    @Test
    fun newDcimVideoPostsNotificationThatOpensActionMenu() {
        val scheduler = device.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Job id 1 must already be pending without this test scheduling anything.
        assertTrue("scheduled at app start", scheduler.allPendingJobs.any { it.id == 1 })

        val file = recordVideosAndRunJob("new.mp4").single()
        val tap = notificationTap()
        assertEquals("com.lanlera.videocompress.VideoChooseActionActivity", tap.component!!.className)
        assertEquals(file.path, tap.getStringExtra("videoPath"))
        // the action menu acts only on a known duration
        assertEquals(2000L, tap.getLongExtra("duration", 0))
        // The size extra must equal the file's length in bytes.
        assertEquals(file.length(), tap.getLongExtra("size", 0))
    }

    @Test
    fun twoVideosInOneChangeNotifyTheNewestWithItsOwnPath() {
        // second.mp4 is written last, so it is the newest.
        val newest = recordVideosAndRunJob("first.mp4", "second.mp4")[1]
        val tap = notificationTap()
        assertEquals(newest.path, tap.getStringExtra("videoPath"))
        // The videoUri's row must resolve to the same file as videoPath, so the URI and the path
        // cannot come from different videos.
        device.app.contentResolver.query(tap.getParcelableExtra<Uri>("videoUri")!!, arrayOf("_data"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(newest.path, it.getString(0))
        }
    }

    @Test
    fun switchOffPostsNone() {
        prefs.edit().putBoolean("new_video_notify_switch", false).commit()
        recordVideosAndRunJob("other.mp4")
        // An absence cannot be polled for, so the test waits a fixed 500 ms and runs the looper
        // before checking.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertTrue(notifications().isEmpty())
    }
}
