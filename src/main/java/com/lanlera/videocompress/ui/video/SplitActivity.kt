/*
 * Sets up a video split screen. The video uri is found in the intent, and the media entity is read
 * from it. Split options that depend on the clip's length are pushed into SplitViewModel. An
 * ExoPlayer that starts playing at once backs the SplitContent UI. The player is created in
 * onCreate, paused in onPause and released in onDestroy. A missing entity or a negative duration
 * ends the activity with an error message.
 */
package com.lanlera.videocompress.ui.video

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.lanlera.videocompress.R
import com.lanlera.videocompress.app.App
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.util.formatDimension
import com.lanlera.videocompress.util.showError
import com.lanlera.videocompress.util.showToast
import com.lanlera.videocompress.viewmodel.SplitViewModel
import kotlinx.coroutines.runBlocking

class SplitActivity : BaseActivity() {

    private var player: ExoPlayer? = null

    private val vm: SplitViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupSystemBars()
        // The uri is looked up in turn in the intent data, then the SEND stream extra, then the
        // first clipData item.
        var uri: Parcelable? = intent?.data
        if (uri == null && Intent.ACTION_SEND == intent.action) {
            uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        }
        if (uri == null) {
            if (this.intent.clipData != null) {
                if (this.intent.clipData!!.itemCount > 0) {
                    uri = this.intent.clipData!!.getItemAt(0).uri
                }
            }
        }
        // The home grid hands over only the uri: the entity is then read from it.
        val mediaEntity: MediaEntity? = BaseActivity.readMediaEntity(intent, savedInstanceState)
            ?: (uri as? Uri)?.let { runBlocking { queryMedia(it) } }
        if (mediaEntity != null) {
            // A negative duration is treated as unreadable media and goes to showError.
            if (mediaEntity.durationMilliseconds >= 0) {
                vm.mediaEntity.value = mediaEntity
                vm.durationMs = mediaEntity.durationMilliseconds
                val options = ArrayList<Int>()
                // The one-minute option is only offered for videos longer than a minute
                if (vm.durationMs > 60000L) {
                    options.add(R.string.split_every_minute)
                }
                options.addAll(listOf(R.string.split_every_30s, R.string.split_every_15s))
                vm.splitOptions.value = options
                // Called only after durationMs and splitOptions are both set, so the segments are
                // computed from the current values.
                vm.updateSegments()
                val size = mediaEntity.videoSize()
                // Builds the header text as "width*height | size", for example "1920*1080 | "
                // followed by the formatted file size.
                val info = formatDimension(size.width) + "*" + formatDimension(size.height) + " | " + mediaEntity.formattedSize()
                // The player is built on the application context. The activity holds it in player
                // so that onPause and onDestroy can reach it.
                val exoPlayer = ExoPlayer.Builder(App.getAppContext()).build()
                player = exoPlayer
                exoPlayer.setMediaItem(MediaItem.fromUri(uri!! as Uri))
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
                setContent {
                    SplitContent(
                        info,
                        exoPlayer,
                        onBack = {
                            onBackPressed()
                        }
                    )
                }
            } else {
                showError()
                finish()
            }
        } else {
            showToast(0, "No video uri found")
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reference is cleared after release, so later lifecycle calls on the null-safe player
        // do nothing.
        player?.release()
        player = null
    }
}
