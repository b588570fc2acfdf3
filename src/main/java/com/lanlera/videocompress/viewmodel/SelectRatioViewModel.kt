/*
 * Holds the video for the ratio tabs and the trim window it was opened with. Width, height and
 * duration are filled in once init reads them on the IO dispatcher. Metadata from
 * MediaMetadataRetriever comes first, and each missing value falls back to the passed entity and
 * then to 0. Any exception takes the entity's values for all three.
 */
package com.lanlera.videocompress.viewmodel

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.app.appContext
import com.lanlera.videocompress.model.MediaEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The video the ratio tabs are for: its size and duration, and the trim window (an end of 0
 * means the whole clip, as the callers of this screen pass no window).
 */
class SelectRatioViewModel : ViewModel() {
    /**
     * Starts at the first tab; no method here changes it.
     */
    private val _selectedRatioIndex = MutableLiveData(0)
    val selectedRatioIndex: LiveData<Int> = _selectedRatioIndex

    var uri: Uri? = null
    var media: MediaEntity? = null
    var width = 0
    var height = 0
    var durationMs = 0L
    /**
     * -1 on both ends marks that no window was given.
     */
    var startTime = -1L
    var endTime = -1L

    suspend fun init(uri: Uri, media: MediaEntity?, startTime: Long, endTime: Long) {
        this.uri = uri
        this.media = media
        // A window counts only when end is after start. (0, 0) and (5000, 2000) both become -1,
        // -1, while (2000, 5000) is kept.
        this.startTime = if (endTime > startTime) startTime else -1
        this.endTime = if (endTime > startTime) endTime else -1
        withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(appContext(), uri)
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: media?.width ?: 0
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: media?.height ?: 0
                durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: media?.duration ?: 0
            } catch (e: Exception) {
                width = media?.width ?: 0
                height = media?.height ?: 0
                durationMs = media?.duration ?: 0
            } finally {
                // Runs in every case, including after an exception.
                retriever.release()
            }
        }
    }
}
