/*
 * Checks the video result list: from four output paths (two real files, one empty file and one
 * that does not exist), the screen keeps only the non-empty existing ones in their given order and
 * deletes the empty file. Its delete action then removes the remaining files and their media store
 * rows, and the screen finishes. clickDescribed and click walk the view tree into Compose
 * semantics to find and fire that action by content description.
 */
package com.lanlera.videocompress.process

import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.android.providers.media.MediaProvider
import com.lanlera.videocompress.launch.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultListActivityTest {

    @Test
    fun dropsMissingAndEmptyOutputs_deleteRemovesTheRest() {
        val device = Device()
        val dir = File(Environment.getExternalStorageDirectory(), "Movies/IdeaVideoCompressor").apply { mkdirs() }
        val part1 = File(dir, "cat_1.mp4").apply { writeBytes(ByteArray(2048) { 1 }) }
        val part2 = File(dir, "cat_2.mp4").apply { writeBytes(ByteArray(2048) { 2 }) }
        val empty = File(dir, "cat_3.mp4").apply { writeBytes(ByteArray(0)) }
        val missing = File(dir, "cat_4.mp4")
        // Only the two real parts are scanned, so the final query checks that their two rows are
        // gone.
        MediaProvider.scan(device.app, part1)
        MediaProvider.scan(device.app, part2)
        // The missing and empty paths sit between and after the real ones; the expected list keeps
        // part1 then part2 in input order.
        val outputs = arrayOf(part1.path, missing.path, part2.path, empty.path)
        val activity = device.start(
            Intent(device.app, ResultListActivity::class.java).putExtra(ResultListActivity.KEY_MEDIA, outputs)
        ) as ResultListActivity

        assertEquals(listOf(part1.path, part2.path), activity.outputList.value)
        assertTrue(device.texts().containsAll(listOf("cat_1.mp4", "cat_2.mp4")))
        // Opening the screen deletes the zero-byte output.
        assertFalse(empty.exists())

        clickDescribed(activity.window.decorView, "delete")
        device.settle()
        assertFalse(part1.exists() || part2.exists())
        // DATA LIKE "%/cat_%" matches any row whose path contains "/cat_"; a count of 0 means both
        // scanned rows were removed.
        device.app.contentResolver.query(MediaStore.Files.getContentUri("external"), null,
            "${MediaStore.MediaColumns.DATA} LIKE ?", arrayOf("%/cat_%"), null)!!.use { assertEquals(0, it.count) }
        assertTrue(activity.isFinishing)
    }

    /** Clicks the Compose node whose content description is the given one (the top bar's delete icon). */
    private fun clickDescribed(v: View, description: String): Boolean {
        // A Compose root is searched through its unmerged semantics tree; any other view group
        // recurses into its children, stopping at the first click; returns false when nothing
        // matched.
        if (v is ViewRootForTest && click(v.semanticsOwner.unmergedRootSemanticsNode, description)) return true
        return v is ViewGroup && (0 until v.childCount).any { clickDescribed(v.getChildAt(it), description) }
    }

    private fun click(n: SemanticsNode, description: String): Boolean {
        // ContentDescription is a list, so contains needs one exact entry; from the match it
        // climbs to the nearest node with OnClick, since the icon itself may carry none, and
        // returns what the action returns, or false when no ancestor has one.
        if (n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true) {
            var node: SemanticsNode? = n
            while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
            return node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false
        }
        // Searches depth first and stops at the first subtree that clicked.
        return n.children.any { click(it, description) }
    }
}
