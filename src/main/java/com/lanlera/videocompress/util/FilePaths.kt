package com.lanlera.videocompress.util

import android.os.Environment
import com.lanlera.videocompress.PreferenceHelper
import com.lanlera.videocompress.app.App
import java.io.File

/**
 * The folders the jobs write their outputs into: under scoped storage with no folder chosen, the
 * media store folders (Movies/IdeaVideoCompressor, Pictures/IdeaPhotoCompressor,
 * Music/IdeaVideoCompressor); otherwise StorageUtils' video and photo folders (MP3s go with the videos).
 */
object FilePaths {
    private val useMediaStore: Boolean
        get() = StorageUtils.scopedStorage && PreferenceHelper.getInstance(App.getAppContext()).getBackupFolderUri("").isEmpty()

    val videoDir: File
        get() = if (useMediaStore) publicDir(Environment.DIRECTORY_MOVIES, "IdeaVideoCompressor")
        else File(StorageUtils.getFilePath(StorageUtils.getVideoDir(App.getAppContext())))

    val imageDir: File
        get() = if (useMediaStore) publicDir(Environment.DIRECTORY_PICTURES, "IdeaPhotoCompressor")
        else File(StorageUtils.getFilePath(StorageUtils.getPhotoDir(App.getAppContext())))

    val audioDir: File
        get() = if (useMediaStore) publicDir(Environment.DIRECTORY_MUSIC, "IdeaVideoCompressor") else videoDir

    private fun publicDir(type: String, name: String) = File(Environment.getExternalStoragePublicDirectory(type), name)

    /** The path as the user knows it: relative to the storage root when it lies under it. */
    fun displayPath(path: String): String {
        val root = Environment.getExternalStorageDirectory().absolutePath
        return if (path.startsWith("$root/")) path.substring(root.length + 1) else path
    }
}
