/*
 * Reads the clip's duration on the IO dispatcher and exposes it, with a save-disabled flag, as
 * Compose state for the trim screens. trim then takes one of two paths. It either opens the size
 * choice screen with the window, or remuxes the window through the compress service into a new
 * output file and opens the result screen. init must finish first: trim returns at once while
 * media is null, and save stays disabled until a positive duration is read.
 */
package com.lanlera.videocompress.viewmodel

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.app.appContext
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.ui.result.MediaResultActivity
import com.lanlera.videocompress.ui.video.SelectRatioActivityKt
import com.lanlera.videocompress.ui.video.newVideoOutput
import com.lanlera.videocompress.ui.video.remuxWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** The second trim screen's (VideoCutTrimActivity's) name for the one trim view model. */
typealias CutTrimViewModel = TrimViewModel

/** The video being trimmed, its duration, and the save: a remuxed copy of the range, or the range handed to the size choice. */
class TrimViewModel : ViewModel() {
    var uri: Uri? = null
    var media: MediaEntity? = null
    val durationMs = mutableStateOf(0L)
    private val _disableSave = mutableStateOf(true)
    val disableSave: State<Boolean> = _disableSave

    suspend fun init(uri: Uri, media: MediaEntity?) {
        this.uri = uri
        // With no entity passed, a file uri becomes a file entity and any other uri an mp4 entity
        // named after its last path segment. A file uri without a path throws here.
        this.media = media ?: if (uri.scheme == "file") MediaEntity(File(uri.path!!))
        else MediaEntity(uri, "video/mp4", uri.lastPathSegment ?: "video", 0)
        // The try yields the duration or null. The elvis after finally falls back to the passed
        // parameter's duration (not this.media), then to 0.
        durationMs.value = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(appContext(), uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            } ?: media?.duration ?: 0
        }
        // Writes the read duration into the held entity so what is handed on carries it; media was
        // set above, so it is non-null.
        this.media!!.duration = durationMs.value
        // A duration of 0 means unknown, so save stays disabled.
        _disableSave.value = durationMs.value <= 0
    }

    fun trim(ctx: Context, title: String, startMs: Long?, endMs: Long?, needCompress: Boolean, onSaved: () -> Unit) {
        val item = media ?: return
        // Null ends mean the whole clip: (null, null) with a 90000 ms clip gives 0..90000.
        val start = startMs ?: 0
        val end = endMs ?: durationMs.value
        val extra = Bundle().apply { putParcelable(BaseActivity.KEY_MEDIA, item) }
        // This path opens the next screen and calls onSaved at once, with no job and no change to
        // the flag.
        if (needCompress) {
            ctx.startActivity(Intent(ctx, SelectRatioActivityKt::class.java).setData(uri)
                .putExtra(BaseActivity.KEY_EXTRA_DATA, extra)
                .putExtra("startTime", start)
                .putExtra("endTime", end))
            onSaved()
            return
        }
        // Disabled while the job runs so another tap cannot start a second remux; the callback
        // re-enables it on either result.
        _disableSave.value = true
        val dest = newVideoOutput(item, "trim")
        remuxWindow(ctx, item, start, end, dest) { ok ->
            _disableSave.value = false
            // A failed job only re-enables save; onSaved is not called.
            if (ok) {
                // The duration comes from the window, not from the new file: 2000..5000 gives 3000
                // ms.
                val result = MediaEntity(dest).apply { duration = end - start }
                ctx.startActivity(Intent(ctx, MediaResultActivity::class.java)
                    .putExtra(BaseActivity.KEY_EXTRA_DATA, Bundle().apply { putParcelable(BaseActivity.KEY_MEDIA, result) }))
                onSaved()
            }
        }
    }
}
