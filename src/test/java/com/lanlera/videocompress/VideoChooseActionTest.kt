/*
 * Tests VideoChooseActionActivity's menu and the screens it leads to. For a 1280×720 video, the
 * ratio list is recomputed independently of the app and compared with the rendered rows. Its first
 * row must reach VideoCompressActivity and from there a CompressService job with command 1. Each
 * menu button must start its own screen, and fast-forward must start a 2× job. compressJob binds a
 * real CompressService instance so the compress screen's bind succeeds and its started-service
 * intent can be read. MediaProvider is registered before each test.
 */
package com.lanlera.videocompress

import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.compressor.VideoCompressor
import com.lanlera.videocompress.devicemedia.TestVideos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoChooseActionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    /**
     * Clicks and dialogs post work to the main looper; this runs it before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes a 2 s test video of the given size into DCIM.
     */
    private fun video(name: String, w: Int, h: Int): File =
        TestVideos.make(File(Environment.getExternalStorageDirectory(), "DCIM/$name"), 2, w, h, 2, 8000, 1000)

    /**
     * The extras a notification tap carries to the menu.
     */
    private fun menuIntent(file: File) = Intent(app, VideoChooseActionActivity::class.java)
        .putExtra("videoPath", file.path).putExtra("videoUri", Uri.fromFile(file))
        .putExtra("duration", 2000L).putExtra("size", file.length())

    /** The compress screen, bound to the service as the device binds it; returns the job it starts. */
    private fun compressJob(intent: Intent): Intent {
        val service = Robolectric.buildService(CompressService::class.java).create().get()
        // Makes bindService to CompressService return this instance's binder. setup() then runs
        // create through resume, so the screen binds and starts its job.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CompressService::class.java), service.onBind(null))
        val screen = Robolectric.buildActivity(VideoCompressActivity::class.java, intent).setup().get()
        return shadowOf(screen).nextStartedService
    }

    /**
     * Rounds an odd side up by one, so 675 becomes 676 and 684 stays 684.
     */
    private fun evenUp(v: Int) = if (v % 2 != 0) v + 1 else v

    @Test
    fun ratioListOf720pFollowsTheRulesAndARowStartsTheCompress() {
        val file = video("hd.mp4", 1280, 720)
        val activity = Robolectric.buildActivity(SelectRatioActivity::class.java, menuIntent(file)).setup().get()
        idle()
        // There can be more than one ratio fragment; the test takes the one whose isLowQuality
        // argument is false.
        val fragment = activity.supportFragmentManager.fragments.first { it is SelectRatioActivityFragment && !it.requireArguments().getBoolean("isLowQuality") }
        val vbr = fragment.requireArguments().getInt("videoBitRate")
        assertTrue(vbr > 0)
        // 95 % .. 20 % in 5 % steps with even sides, bitrate vbr·r², until it drops below 100 kbps;
        // 480 and 240 lines are added when they fall inside the range
        val expected = mutableListOf<Triple<Int, Int, Int>>()
        var smallest = 0
        // Example at 95 %: the height is 720 × 0.95 = 684, the width 1216, and the bitrate vbr ×
        // 0.9025.
        for (per in 95 downTo 20 step 5) {
            val f = per / 100f
            // Assigned before the bitrate check, so after a break it holds the height of the first
            // step below 100 kbps. If no step breaks, it holds 144, the 20 % height.
            smallest = evenUp((720 * per / 100f).toInt())
            val bitrate = (vbr * f * f).toInt()
            if (bitrate < 100000) break
            expected.add(Triple(evenUp((1280 * per / 100f).toInt()), smallest, bitrate))
        }
        val rows = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
        // Each row is bound through the adapter by hand, so its text is read without laying out
        // the list.
        val texts = (0 until rows.adapter!!.itemCount).map {
            val holder = rows.adapter!!.createViewHolder(rows, 0)
            @Suppress("UNCHECKED_CAST")
            (rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, it)
            holder.itemView.findViewById<android.widget.TextView>(R.id.tvResolution)!!.text.toString()
        }
        for (e in expected) assertTrue(texts.contains("${e.first}x${e.second}"))
        if (smallest < 480) assertTrue(texts.contains("854x480"))
        // The row count is the computed rows plus one 480-line row and one 240-line row, each
        // added only when the range reaches below it.
        assertEquals(expected.size + (if (smallest < 480) 1 else 0) + (if (smallest < 240) 1 else 0), texts.size)

        // A measure and layout creates the view holders so that row 0 can be found and clicked.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VideoCompressActivity::class.java.name, next.component!!.className)
        // 1216×684 is the 95 % row computed above.
        assertEquals(1216, next.getIntExtra("resultWidth", 0))
        assertEquals(684, next.getIntExtra("resultHeight", 0))
        assertEquals(expected[0].third, next.getIntExtra("bitRate", 0))
        assertEquals(file.path, next.getStringExtra("videoPath"))

        // the compress screen hands the job to the service
        val job = compressJob(next)
        assertEquals(CompressService::class.java.name, job.component!!.className)
        // Command 1 is the compress job; the width and bitrate pass through unchanged.
        assertEquals(1, job.getIntExtra("command", 0))
        assertEquals(1216, job.getIntExtra("resultWidth", 0))
        assertEquals(expected[0].third, job.getIntExtra("bitRate", 0))
    }

    @Test
    fun eachMenuActionReachesItsScreen() {
        val file = video("clip.mp4", 32, 24)
        val activity = Robolectric.buildActivity(VideoChooseActionActivity::class.java, menuIntent(file)).setup().get()
        val shadow = shadowOf(activity)
        // Clicks a button, runs the looper, and returns the activity the click started.
        fun click(id: Int): Intent {
            activity.findViewById<android.view.View>(id)!!.performClick(); idle()
            return shadow.nextStartedActivity
        }
        assertEquals(SelectRatioActivity::class.java.name, click(R.id.btnCompress).component!!.className)
        assertEquals("com.lanlera.videocompress.VideoRangeSelectActivity", click(R.id.btnCut).component!!.className)
        click(R.id.btnMp3).let {
            assertEquals(VideoCompressActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("extractMp3", false))
        }
        click(R.id.btnPlay).let {
            assertEquals(VideoPlayActivity::class.java.name, it.component!!.className)
            assertEquals(Uri.fromFile(file), it.getParcelableExtra("videoUri"))
        }
        assertEquals(Intent.ACTION_CHOOSER, click(R.id.btnShare).action)

        // Delete asks for confirmation; only the positive button removes the file and finishes the
        // menu.
        activity.findViewById<android.view.View>(R.id.btnDelete)!!.performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(!file.exists() && activity.isFinishing)
    }

    @Test
    fun fastForwardTwiceStartsAJobWithThatRatio() {
        val file = video("ff.mp4", 32, 24)
        val activity = Robolectric.buildActivity(VideoChooseActionActivity::class.java, menuIntent(file)).setup().get()
        // Fast-forward shows a dialog; accepting its default leads to the ff_20 ratio and a
        // "_2.0x.mp4" output name.
        activity.findViewById<android.view.View>(R.id.btnFF)!!.performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(next.getBooleanExtra("isFF", false))
        val job = compressJob(next)
        assertEquals(1, job.getIntExtra("command", 0))
        assertEquals(VideoCompressor.CompressCallback.ff_20, job.getSerializableExtra("ffRatio"))
        assertTrue(job.getStringExtra("destPath")!!.endsWith("_2.0x.mp4"))
    }
}
