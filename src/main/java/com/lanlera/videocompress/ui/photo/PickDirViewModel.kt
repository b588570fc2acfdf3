package com.lanlera.videocompress.ui.photo

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.File

/** One folder holding photos: its path, how many, their total bytes and the newest as cover. */
data class DirectoryEntry(val path: String, val count: Int, val size: Long, val cover: String = "")

/** The image folders of the media store, as the photo folder list shows them. */
class PickDirViewModel : ViewModel() {
    private val _directories = MutableStateFlow<List<DirectoryEntry>>(emptyList())
    val directories: StateFlow<List<DirectoryEntry>> = _directories

    /**
     * Groups the media store images by folder, newest first, counting the files over 10 KB that
     * exist: the same photos the selection grid of a folder lists.
     */
    suspend fun loadDirectories(ctx: Context) {
        val folders = LinkedHashMap<String, DirectoryEntry>()
        withContext(Dispatchers.IO) {
            ctx.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc"
            )?.use { cursor ->
                val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                while (cursor.moveToNext()) {
                    val path = cursor.getString(dataCol) ?: continue
                    val file = File(path)
                    if (!file.exists() || file.length() <= 10240) continue
                    val folder = file.parent ?: continue
                    val entry = folders[folder]
                    folders[folder] = if (entry == null) DirectoryEntry(folder, 1, file.length(), path)
                    else entry.copy(count = entry.count + 1, size = entry.size + file.length())
                }
            }
        }
        _directories.value = folders.values.toList()
    }
}
