/*
 * Keeps the photos of one folder and the user's picks as two Compose snapshot lists. loadPhotos
 * runs the media store scan on the IO dispatcher, but it changes photoList only after withContext
 * returns, back on the caller's dispatcher. Readers therefore see one clear and one addAll, never
 * a half-filled list. Nothing here writes selectedList; it is left for the caller to change.
 */
package com.lanlera.videocompress.photo

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.app.appContext
import com.lanlera.videocompress.model.MediaEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** The photos of one folder and the ones picked among them. */
class SelectPhotoViewModel : ViewModel() {
    val photoList: SnapshotStateList<MediaEntity> = mutableStateListOf()
    val selectedList: SnapshotStateList<MediaEntity> = mutableStateListOf()

    /** The media store images directly in folderPath that exist and are over 10 KB, newest first. */
    suspend fun loadPhotos(folderPath: String) {
        val photos = withContext(Dispatchers.IO) {
            val list = ArrayList<MediaEntity>()
            // The projection order fixes the column indexes read below: 0 id, 1 path, 2 mime, 3
            // width, 4 height.
            appContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT
                ),
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc"
            )?.use { c ->
                while (c.moveToNext()) {
                    val path = c.getString(1) ?: continue
                    val file = File(path)
                    // Only direct children count, because the parent is compared to folderPath as
                    // a string; sizes of 10240 bytes or less are dropped, e.g. 10240 is skipped
                    // and 10241 kept.
                    if (file.parent != folderPath || !file.exists() || file.length() <= 10240) continue
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                    list += MediaEntity(uri, c.getString(2), file.name, file.length(), path,
                        width = c.getInt(3), height = c.getInt(4), dateModified = file.lastModified())
                }
            }
            list
        }
        // Replaces rather than merges, so loading another folder leaves none of the previous
        // folder's rows.
        photoList.clear()
        photoList.addAll(photos)
    }
}
