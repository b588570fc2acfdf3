/*
 * Drives the cut flow through the app's screens and checks that the window picked on the range bar
 * reaches the size screen as start and end times. It also checks that choosing a size ends on a
 * screen whose videoPath extra names an output file about as long as that window. A third test
 * works the range bar alone with touch events and checks the listener calls it makes. Each test
 * instance writes its input clip into shared storage, and open passes that clip's path, URI,
 * duration and byte size as extras.
 */
package com.lanlera.videocompress

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaFacts
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.lanlera.videocompress.devicemedia.TestVideos
import com.lanlera.videocompress.launch.Device
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Cut in the Java flow: the range screen, its range bar, the window through the size choice into a new file. */
@RunWith(RobolectricTestRunner::class)
class VideoRangeSelectTest {

    private val device = Device()
    private val input = TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 10, 64, 48, 10, 8000, 1000)

    /** The screen with the extras the action menu hands on. */
    private fun open(screen: Class<*>) = device.start(Intent(device.app, screen).putExtra("videoPath", input.path)
        .putExtra("videoUri", Uri.fromFile(input)).putExtra("duration", 10000L).putExtra("size", input.length()))

    @Test
    fun theChosenWindowGoesThroughTheSizeChoiceIntoANewFile() {
        open(VideoChooseActionActivity::class.java)
        device.click("Cut")
        val range = device.top as VideoRangeSelectActivity
        // The assertions below expect bar values 2 and 7 to come back as 2000 and 7000 ms, so the
        // window spans 5000 ms.
        range.findViewById<RangeSeekBar>(R.id.rangeSeekBar)!!.setProgress(2f, 7f)
        device.click("Compress")
        val ratio = device.top as SelectRatioActivity
        // A default of -1 makes a missing extra fail the check instead of passing as zero.
        assertEquals(2000L, ratio.intent.getLongExtra("startTime", -1))
        assertEquals(7000L, ratio.intent.getLongExtra("endTime", -1))
        assertEquals(input.path, ratio.intent.getStringExtra("videoPath"))
        assertEquals(Uri.fromFile(input), ratio.intent.getParcelableExtra("videoUri"))
        assertEquals(10000L, ratio.intent.getLongExtra("duration", 0))

        device.click("95%")
        // The player screen's videoPath extra names the cut output, which is read back from disk
        // to check its length and tracks.
        val out = File((device.top as VideoPlayActivity).intent.getStringExtra("videoPath")!!)
        val facts = MediaFacts.read(out)
        // The expected length is 7000 − 2000 = 5000 ms, with 300 ms of slack either way.
        assertEquals(5000.0, facts.durationMs.toDouble(), 300.0)
        assertEquals(2, facts.tracks.size)
    }

    @Test
    fun anUntouchedRangeIsTheWholeVideo() {
        open(VideoRangeSelectActivity::class.java)
        device.click("Compress")
        val ratio = device.top as SelectRatioActivity
        // With no drag, the window runs from 0 to the duration extra of 10000 ms.
        assertEquals(0L, ratio.intent.getLongExtra("startTime", -1))
        assertEquals(10000L, ratio.intent.getLongExtra("endTime", -1))
    }

    @Test
    fun theRangeBarReportsWhereItsThumbsAreDragged() {
        val events = ArrayList<String>()
        val bar = RangeSeekBar(ApplicationProvider.getApplicationContext())
        bar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar, left: Float, right: Float, isFromUser: Boolean) {
                events += "range ${Math.round(left)} ${Math.round(right)} $isFromUser"
            }
            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) { events += "start $isLeft" }
            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) { events += "stop $isLeft" }
        })
        // The bar is never added to a layout, so it is laid out by hand, 1000 px wide; the
        // expected values below treat x = 500 as progress 50.
        bar.layout(0, 0, 1000, 60)
        bar.setRange(0f, 100f, 10f)
        // Setting progress from code produces the first expected event, with isFromUser false.
        bar.setProgress(20f, 80f)
        fun touch(action: Int, x: Float) {
            val t = SystemClock.uptimeMillis()
            // Each event is recycled right after dispatch, since it is not used again.
            MotionEvent.obtain(t, t, action, x, 30f, 0).also { bar.dispatchTouchEvent(it); it.recycle() }
        }
        // the right thumb to the middle, then past the left one: it stops the minimum interval short
        touch(MotionEvent.ACTION_DOWN, 1000f)
        touch(MotionEvent.ACTION_MOVE, 500f)
        // The left thumb sits at 20 and the minimum interval is 10, so the right thumb stops at 30
        // rather than at 0.
        touch(MotionEvent.ACTION_MOVE, 0f)
        touch(MotionEvent.ACTION_UP, 0f)
        // the left thumb to the start of the bar
        touch(MotionEvent.ACTION_DOWN, 0f)
        // A drag beyond the bar's left edge clamps the left thumb to the range minimum, 0.
        touch(MotionEvent.ACTION_MOVE, -50f)
        touch(MotionEvent.ACTION_UP, -50f)
        assertEquals(listOf("range 20 80 false", "start false", "range 20 50 true", "range 20 30 true", "stop false",
            "start true", "range 0 30 true", "stop true"), events)
    }
}
