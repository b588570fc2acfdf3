/*
 * Loads one folder's videos from the MediaStore on the IO dispatcher and exposes them as read-only
 * Compose state. The query matches data paths under the folder with a LIKE pattern, newest
 * modification first. Each row is then kept only if its file's parent equals the folder, so
 * subfolders drop out. Each kept row becomes a MediaEntity with a content uri built from its id.
 */
package com.lanlera.videocompress.video

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.model.MediaEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The videos of one folder, newest first, as PickVideoActivity lists them. */
class PickVideoViewModel : ViewModel() {
    private val _videos = mutableStateOf<List<MediaEntity>>(emptyList())
    val videos: State<List<MediaEntity>> = _videos

    suspend fun loadVideos(ctx: Context, folderPath: String) {
        // The state is replaced in one assignment after the query, so the list never shows partly
        // filled; the caller suspends until then.
        _videos.value = withContext(Dispatchers.IO) { queryVideos(ctx, folderPath) }
    }

    private fun queryVideos(ctx: Context, folderPath: String): List<MediaEntity> {
        val projection = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_MODIFIED
        )
        val list = ArrayList<MediaEntity>()
        // The trailing slash is trimmed first, so "/x/Movies/" and "/x/Movies" both give
        // "/x/Movies/%", and the parent check uses the same trim. A null cursor leaves the list
        // empty.
        ctx.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + " like ?",
            arrayOf(folderPath.trimEnd('/') + "/%"), MediaStore.Video.Media.DATE_MODIFIED + " desc"
        )?.use { c ->
            while (c.moveToNext()) {
                val path = c.getString(1) ?: continue
                // only the folder's own videos, not those of its subfolders
                if (File(path).parent != folderPath.trimEnd('/')) continue
                val id = c.getLong(0)
                // Column indexes follow the projection order. DATE_MODIFIED is in seconds, hence
                // the multiplication to ms, and a missing display name falls back to the file
                // name.
                list += MediaEntity(
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), c.getString(7),
                    c.getString(2) ?: File(path).name, c.getLong(3), path, c.getLong(4), c.getInt(5), c.getInt(6),
                    c.getLong(8) * 1000, id
                )
            }
        }
        return list
    }
}
