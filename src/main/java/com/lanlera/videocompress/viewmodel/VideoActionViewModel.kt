/*
 * Reads one video's path, metadata and bitrate, then routes each action-menu string id to its next
 * step. Trim and extract audio open Kotlin screens with the uri as data and the entity in a
 * bundle. Compress and convert open Java screens with the path, uri and sizes as separate extras.
 * Remove audio and remove video create a MediaStore entry under Movies/IdeaVideoCompressor and
 * start command 3 of the compress service with keep flags. They then bind to the service to attach
 * a listener that opens the output on success. init should complete before onAction, since the
 * extras read path, media and bitRate as they stand at the call.
 */
package com.lanlera.videocompress.viewmodel

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.CompressService
import com.lanlera.videocompress.ConversionListener
import com.lanlera.videocompress.R
import com.lanlera.videocompress.SelectRatioActivity
import com.lanlera.videocompress.VideoCompressActivity
import com.lanlera.videocompress.ui.result.MediaResultActivity
import com.lanlera.videocompress.ui.video.ExtractMP3Activity
import com.lanlera.videocompress.ui.video.VideoTrimActivity
import com.lanlera.videocompress.app.appContext
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.util.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The video of the action menu and where each action goes: trim, extract audio and compress open
 * their screens; convert, remove audio and remove video run as jobs of the compress service.
 */
class VideoActionViewModel : ViewModel() {
    var uri: Uri? = null
    var media: MediaEntity? = null
    /** The video's file path, or its uri text when it has none. */
    var path: String = ""
    /**
     * Stays 0 when the retriever gives no bitrate; passed unchanged to the convert screen.
     */
    var bitRate = 0

    /** Reads the video: its path, size, duration, frame size and bitrate. */
    suspend fun init(uri: Uri, media: MediaEntity?) {
        this.uri = uri
        // The caller suspends until path, media and bitRate are all set.
        withContext(Dispatchers.IO) {
            val ctx = appContext()
            // The passed entity's non-empty path comes first, then a path resolved from the uri,
            // then the uri text. A content uri that resolves to no file leaves the uri string, for
            // which File(path) does not exist, so the size below becomes 0.
            path = media?.path?.takeIf { it.isNotEmpty() } ?: StorageUtils.getRealPath(ctx, uri) ?: uri.toString()
            val file = File(path)
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(ctx, uri)
                fun meta(key: Int) = retriever.extractMetadata(key)
                bitRate = meta(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() ?: 0
                // A passed entity wins, so the metadata only builds a new entity when none was
                // passed. Missing values become 0 and the mime type defaults to video/mp4.
                this@VideoActionViewModel.media = media ?: MediaEntity(
                    uri, meta(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "video/mp4", file.name,
                    if (file.exists()) file.length() else 0L, path,
                    duration = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0,
                    width = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
                    height = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0,
                )
            } catch (e: Exception) {
                // On failure media is just the passed entity, possibly null. A clip the retriever
                // cannot open that came without an entity leaves media null, and the size,
                // duration and dimension extras in onAction become 0.
                this@VideoActionViewModel.media = media
            } finally {
                retriever.release()
            }
        }
    }

    /** The video handed on to a Kotlin tool screen: the uri as data, the entity in its bundle. */
    private fun withMedia(intent: Intent): Intent = intent.setData(uri).putExtra(
        BaseActivity.KEY_EXTRA_DATA, Bundle().apply { putParcelable(BaseActivity.KEY_MEDIA, media) })

    /**
     * Ids other than the six handled here do nothing.
     */
    fun onAction(activity: ComponentActivity, actionStringId: Int) {
        val item = media
        when (actionStringId) {
            R.string.action_trim -> activity.startActivity(
                withMedia(Intent(activity, VideoTrimActivity::class.java)))
            R.string.extract_audio -> activity.startActivity(
                withMedia(Intent(activity, ExtractMP3Activity::class.java)))
            // Compress and convert get plain extras instead of the bundle that withMedia builds.
            R.string.compress -> activity.startActivity(
                Intent(activity, SelectRatioActivity::class.java)
                    .putExtra("videoPath", path).putExtra("videoUri", uri)
                    .putExtra("duration", item?.duration ?: 0L).putExtra("size", item?.size ?: 0L))
            // Convert: a new MP4 at the source's size and bitrate, through the engine.
            R.string.action_convert -> activity.startActivity(
                Intent(activity, VideoCompressActivity::class.java)
                    .putExtra("videoPath", path).putExtra("videoUri", uri)
                    .putExtra("resultWidth", item?.width ?: 0).putExtra("resultHeight", item?.height ?: 0)
                    .putExtra("bitRate", bitRate).putExtra("size", item?.size ?: 0L))
            // Each run keeps exactly one track and names the output after what was dropped.
            R.string.remove_audio -> remux(activity, keepVideo = true, keepAudio = false, "noaudio")
            R.string.remove_video -> remux(activity, keepVideo = false, keepAudio = true, "novideo")
        }
    }

    /**
     * A copy of the video with one track dropped (remuxed, not re-encoded), written by the compress
     * service into the app's video folder; the new file then opens in the result screen.
     */
    private fun remux(activity: ComponentActivity, keepVideo: Boolean, keepAudio: Boolean, suffix: String) {
        // The name is the source file name without its extension: /a/clip.mov with suffix novideo
        // gives clip_novideo.mp4.
        val name = File(path).name.substringBeforeLast('.') + "_" + suffix + ".mp4"
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/IdeaVideoCompressor")
        }
        // insert returns null when no entry can be created; then only an error toast shows and no
        // job starts.
        val dest = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        if (dest == null) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
            return
        }
        // The file path behind the new entry, possibly null. The service gets both path and uri,
        // and the listener needs the path to open the result.
        val destPath = StorageUtils.queryDataColumn(activity, dest)
        val service = Intent(activity, CompressService::class.java)
        // A copy of the bind intent carries the job extras, so the intent used for binding stays
        // without extras.
        activity.startService(
            Intent(service).putExtra("command", 3).putExtra("videoPath", path).putExtra("videoUri", uri)
                .putExtra("destPath", destPath).putExtra("destPathUri", dest.toString())
                .putExtra("keepVideo", keepVideo).putExtra("keepAudio", keepAudio))
        // Passes itself to the listener so onFinish can unbind this same connection.
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                (binder as? CompressService.CompressBinder)?.setListener(JobListener(activity, this, destPath, dest))
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        activity.bindService(service, connection, Context.BIND_AUTO_CREATE)
    }

    /** Opens the new file in the result screen when the job succeeds; tells of a failure. */
    private class JobListener(
        val activity: ComponentActivity, val connection: ServiceConnection, val destPath: String?, val dest: Uri,
    ) : ConversionListener {
        /**
         * The job is never cancelled from here and progress is ignored.
         */
        override fun isCanceled() = false
        override fun onAudioStart() {}
        override fun onStart() {}
        override fun onProgress(progress: Float) {}
        /**
         * The return inside the inline apply leaves onSuccess, so with a null destPath no screen
         * opens.
         */
        override fun onSuccess() {
            activity.startActivity(Intent(activity, MediaResultActivity::class.java).putExtra(BaseActivity.KEY_EXTRA_DATA,
                Bundle().apply { putParcelable(BaseActivity.KEY_MEDIA, MediaEntity(File(destPath ?: return))) }))
        }

        override fun onFailure() {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
        }

        /**
         * Runs after success or failure; runCatching absorbs the exception unbindService throws
         * when the connection is no longer bound.
         */
        override fun onFinish() {
            runCatching { activity.unbindService(connection) }
        }
    }
}
