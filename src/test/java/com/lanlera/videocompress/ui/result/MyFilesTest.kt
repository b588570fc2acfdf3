/*
 * Builds a media tree with two compressor videos, one image, one audio file and an unrelated
 * camera video, adds it to a Device and checks the "my files" screen. Videos come only from
 * Movies/IdeaVideoCompressor, newest first, each with its duration. The Image and Audio tabs list
 * their file, and each item opens its own viewer with the path under external storage. A
 * separately built activity is then recreated, and its view model must still hold each file once.
 */
package com.lanlera.videocompress.ui.result

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.lanlera.videocompress.VideoPlayActivity
import com.lanlera.videocompress.files.MyFilesViewModel
import com.lanlera.videocompress.launch.Device
import com.lanlera.videocompress.testing.SampleMedia
import com.lanlera.videocompress.ui.photo.PhotoPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyFilesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun outputsByKind_newestFirst_openInTheirViewer() {
        val media = tmp.newFolder("media")
        // 65,000 ms, shown as 1:05; setLastModified sets 1,000,000 ms after the epoch, so this
        // file is older than the one written now and sorts after it.
        SampleMedia.mp4(File(media, "Movies/IdeaVideoCompressor/old_640x480.mp4"), 65_000, 640, 480).setLastModified(1_000_000)
        SampleMedia.mp4(File(media, "Movies/IdeaVideoCompressor/new_320x240.mp4"), 3_000, 320, 240)
        SampleMedia.png(File(media, "Pictures/IdeaPhotoCompressor/shot.png"), 64, 48)
        SampleMedia.mp3(File(media, "Music/IdeaVideoCompressor/tune.mp3"), 5)
        // A video outside the compressor folders: it must not be listed.
        SampleMedia.mp4(File(media, "DCIM/Camera/not_an_output.mp4"), 1_000, 320, 240)
        val device = Device()
        device.addMedia(media)

        device.start(Intent(device.app, MyFilesActivity::class.java))
        val videos = device.texts()
        assertTrue(videos.toString(), "Movies/IdeaVideoCompressor" in videos && "not_an_output.mp4" !in videos)
        // Keeps only names and m:ss durations, in screen order: the new file and its 0:03, then
        // the old one and its 1:05.
        assertEquals(listOf("new_320x240.mp4", "0:03", "old_640x480.mp4", "1:05"),
            videos.filter { it.endsWith(".mp4") || it.matches(Regex("\\d+:\\d\\d")) })

        device.click("Image")
        // The image row shows its size as width*height, here 64*48.
        assertTrue(device.texts().toString(), "64*48" in device.texts())
        device.click("shot.png")
        val shot = File(Environment.getExternalStorageDirectory(), "Pictures/IdeaPhotoCompressor/shot.png")
        // The viewer gets a file uri of the path under external storage, not the temporary folder
        // the files were made in.
        assertEquals(listOf(Uri.fromFile(shot).toString()), (device.top as PhotoPlayActivity).intent.getStringArrayListExtra("vaultItem"))
        device.back()

        device.click("Audio")
        // Name and duration are joined by two spaces; 5 s shows as 0:05.
        assertTrue(device.texts().toString(), "tune.mp3  0:05" in device.texts())
        device.click("tune.mp3")
        val player = device.top as VideoPlayActivity
        assertTrue(player.intent.getBooleanExtra("isAudio", false))
        assertEquals(File(Environment.getExternalStorageDirectory(), "Music/IdeaVideoCompressor/tune.mp3").path, player.intent.getStringExtra("videoPath"))

        // a recreation (a rotation) keeps the view model: each file is still listed once
        val screen = Robolectric.buildActivity(MyFilesActivity::class.java).setup()
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val lists = ViewModelProvider(screen.get())[MyFilesViewModel::class.java]
        // Two videos, one image and one audio file, the same counts as before the recreation, so
        // the reload added no duplicates.
        assertEquals(listOf(2, 1, 1), listOf(lists.videoFiles.size, lists.imageFiles.size, lists.audioFiles.size))
    }
}
