package com.lanlera.videocompress.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.lanlera.videocompress.VideoPlayActivity
import com.lanlera.videocompress.app.App
import com.lanlera.videocompress.model.MediaEntity
import java.io.File
import java.net.URLConnection
import java.util.Locale

/** Builds MediaEntity items for output files and opens them in the viewer that fits their kind. */
object MediaFileHelper {

    private val EXTENSIONS = mapOf(
        "mp4" to "video/mp4", "m4v" to "video/mp4", "3gp" to "video/3gpp", "mov" to "video/quicktime",
        "mkv" to "video/x-matroska", "webm" to "video/webm", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
        "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif", "mp3" to "audio/mpeg",
        "m4a" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/x-wav"
    )

    /** The file's MIME type from its extension, or null. */
    @JvmStatic
    fun getMimeType(file: File): String? {
        val ext = file.extension.lowercase(Locale.ROOT)
        return EXTENSIONS[ext] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: URLConnection.guessContentTypeFromName(file.name)
    }

    @JvmStatic
    fun isSupported(file: File, type: MediaType): Boolean =
        file.isFile && getMimeType(file)?.startsWith(type.mimePrefix) == true

    /** Durations (ms) of the indexed videos and audio, by absolute path, from the media store. */
    @JvmStatic
    fun queryDurations(context: Context): HashMap<String, Long> {
        val map = HashMap<String, Long>()
        for (collection in listOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            context.contentResolver.query(
                collection, arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION), null, null, null
            )?.use { c ->
                while (c.moveToNext()) c.getString(0)?.let { map[it] = c.getLong(1) }
            }
        }
        return map
    }

    /**
     * A MediaEntity for the file, with the duration and size in pixels the media store knows of it.
     * useContentUri gives the item its media store uri instead of a file uri; tag is the caller's
     * own marker and does not change the facts.
     */
    @JvmStatic
    fun createMediaEntity(file: File, useContentUri: Boolean, type: MediaType, tag: Int): MediaEntity {
        var uri = Uri.fromFile(file)
        var duration = 0L
        var width = 0
        var height = 0
        val collection = when (type) {
            MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaType.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        val projection = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT
        )
        App.getAppContext().contentResolver.query(
            collection, projection, MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath), null
        )?.use { c ->
            if (c.moveToFirst()) {
                if (useContentUri) uri = Uri.withAppendedPath(collection, c.getLong(0).toString())
                duration = c.getLong(1)
                width = c.getInt(2)
                height = c.getInt(3)
            }
        }
        return MediaEntity(
            uri, getMimeType(file), file.name, file.length(), file.absolutePath, duration, width, height, file.lastModified()
        )
    }

    /** Opens the item in the player (video and audio); images go to the photo viewer from the caller. */
    @JvmStatic
    suspend fun openMedia(activity: Activity, item: MediaEntity, position: Int) {
        activity.startActivity(
            Intent(activity, VideoPlayActivity::class.java)
                .putExtra("videoUri", item.uri)
                .putExtra("videoPath", item.path)
                .putExtra("isAudio", item.mimeType?.startsWith("audio/") == true)
        )
    }
}
