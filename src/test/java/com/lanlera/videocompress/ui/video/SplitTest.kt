package com.lanlera.videocompress.ui.video

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.launch.Device
import com.lanlera.videocompress.process.ResultListActivity
import androidx.lifecycle.ViewModelProvider
import com.lanlera.videocompress.viewmodel.SplitViewModel
import com.lanlera.videocompress.testing.durationOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Split: the chosen option's segments become files of their own, listed on the result list. */
@RunWith(RobolectricTestRunner::class)
class SplitTest {
    /**
     * Reads the view model of whatever activity is on top, so it works only while the split screen
     * is showing, not after Split opens the result list.
     */
    private fun vm(device: Device) = ViewModelProvider(device.top as SplitActivity)[SplitViewModel::class.java]

    /** The split screen as the home grid opens it: the picked video's media store uri as data. */
    private fun splitScreen(device: Device, seconds: Int): SplitActivity {
        val file = TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), seconds, 16, 16, 1, 8000, 500)
        MediaProvider.scan(device.app, file)
        return device.start(Intent().setClassName(device.app, SplitActivity::class.java.name)
            .setData(Uri.parse("content://media/external/video/media/1"))) as SplitActivity
    }

    @Test
    fun oneMinuteSplitOfA150sVideoWritesThreeSegmentsThatCoverIt() {
        val device = Device()
        splitScreen(device, 150)
        assertTrue(device.texts().containsAll(listOf("Every 1 minute", "Every 30 seconds", "Every 15 seconds")))
        device.click("Every 1 minute")
        val vm = vm(device)
        // The duration may be off by up to 100 ms. The last segment ends at this measured
        // duration, not at a rounded 150 000.
        assertEquals(150_000.0, vm.durationMs.toDouble(), 100.0)
        assertEquals(listOf(0L to 60_000L, 60_000L to 120_000L, 120_000L to vm.durationMs), vm.segments.value)
        device.click("Split")
        val parts = (device.top as ResultListActivity).outputList.value
        assertEquals(3, parts.size)
        // A 150 s clip cut every 60 s gives 60, 60 and a 30 s remainder, and each part is allowed
        // 250 ms of slack.
        listOf(60_000.0, 60_000.0, 30_000.0).zip(parts).forEach { (want, part) -> assertEquals(want, durationOf(part).toDouble(), 250.0) }
        assertEquals(150_000.0, parts.sumOf { durationOf(it) }.toDouble(), 500.0)
    }

    @Test
    fun aVideoUnderAMinuteIsNotOfferedTheOneMinuteSplit() {
        val device = Device()
        splitScreen(device, 45)
        val texts = device.texts()
        assertFalse(texts.toString(), "Every 1 minute" in texts)
        assertTrue("1.  00:00:00 - 00:00:30" in texts)
        // A 45 s clip at 30 s steps gives one full segment and a 15 s remainder that ends at the
        // measured duration.
        assertEquals(listOf(0L to 30_000L, 30_000L to vm(device).durationMs), vm(device).segments.value)
    }
}
