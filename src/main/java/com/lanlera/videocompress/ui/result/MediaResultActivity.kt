/*
 * Shows one finished media file in a player, with Share and Save buttons. The MediaEntity comes
 * from the saved state or the intent, and onSaveInstanceState stores it under the same keys so
 * recreation restores it. Save copies the file to the output folder on the IO dispatcher, then
 * finishes with result 100 if the file was already there, or 101 and the copy's path otherwise.
 * onNewIntent reloads the entity and sets the content again, and the key on the uri swaps the
 * player for the new file.
 */
package com.lanlera.videocompress.ui.result

import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem

import com.lanlera.videocompress.PreferenceHelper
import com.lanlera.videocompress.R
import com.lanlera.videocompress.app.AppContext

import com.lanlera.videocompress.base.BaseMediaActivity

import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.util.StorageUtils
import com.lanlera.videocompress.util.showError
import com.lanlera.videosplit.timeline.widget.SimpleMediaPlayer

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.lanlera.videocompress.theme.AppTheme

import com.lanlera.videocompress.util.ToastUtil

class MediaResultActivity : BaseMediaActivity() {
    companion object {
        @JvmStatic
        fun showSavedAndFinish(activity: MediaResultActivity) {
            ToastUtil.show(0, AppContext.get().getString(R.string.saved))
            // Result 100 has no data: the caller's file was already in the output folder, so its
            // path is unchanged.
            activity.setResult(100)
            activity.finish()
        }

        @JvmStatic
        fun finishWithNewFilePath(activity: MediaResultActivity, newFilePath: String?) {
            ToastUtil.show(0, AppContext.get().getString(R.string.saved))
            // Result 101 carries the copy's path under "key_new_file_path"; save passes a non-null
            // path here.
            activity.setResult(101, Intent().putExtra("key_new_file_path", newFilePath))
            activity.finish()
        }

        @JvmField
        val requestCodeCounter: AtomicInteger = AtomicInteger(222)
    }

    /**
     * Read together with the entity and written back in onSaveInstanceState.
     */
    private var fromDocuments = false
    /**
     * Assigned by loadMediaEntity, which onCreate calls before any content that reads it is set.
     */
    private lateinit var mediaEntity: MediaEntity
    /**
     * Holds the player from the most recent createPlayer call, which replaces the reference each
     * time the player view is rebuilt.
     */
    private var mediaPlayer: SimpleMediaPlayer? = null

    @Composable
    fun FileItem(
        name: String,
        icon: Int,
        modifier: Modifier,
    ) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The factory runs once, so the icon is fixed when the view is created; a different
            // icon on recomposition is not applied.
            AndroidView(
                factory = {
                    ImageView(this@MediaResultActivity).apply { setImageResource(icon) }
                }
            )
            Spacer(Modifier.width(4.dp))
            Text(name, fontSize = 14.sp)
        }
    }

    @Composable
    fun TitleBar(title: String) {
        AppTheme(false, false) {
            // Back finishes without setting a result.
            AppTopBackBar(title = title, onNavigationIconClicked = { finish() })
        }
    }

    /**
     * The title bar, the new file playing in a SimpleMediaPlayer, its name, and Share and Save.
     */
    @Composable
    fun ResultContent() {
        AppTheme(false, false) {
            Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
                TitleBar(mediaEntity.displayName)
                // Keying on the uri rebuilds the AndroidView when onNewIntent loads a different
                // file, so createPlayer runs again; without it the old player view would stay.
                key(mediaEntity.uri) {
                    AndroidView(
                        factory = { createPlayer() },
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                }
                // An entity with an empty path, as for a content uri, shows its display name
                // instead.
                FileItem(mediaEntity.path.ifEmpty { mediaEntity.displayName }, R.drawable.ic_result_file,
                    Modifier.padding(16.dp))
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Button(onClick = { share() }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.share))
                    }
                    Button(onClick = { save() }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.save))
                    }
                }
            }
        }
    }

    /** The player, playing the whole file from the start once its length is known. */
    private fun createPlayer(): View {
        val root = layoutInflater.inflate(R.layout.layout_media_result_player, null)
        val player = root.findViewById<SimpleMediaPlayer>(R.id.media_player)
        mediaPlayer = player
        // A stored duration of 0 or less falls back to reading the file; readDuration gives 0 when
        // that fails too.
        val duration = mediaEntity.duration.takeIf { it > 0 } ?: readDuration(mediaEntity.uri)
        // When no length is found, no item is queued and the player stays empty. Otherwise the
        // clip ends at the full length, so a 12500 ms file plays from 0 to 12500 ms.
        if (duration > 0) {
            val item = MediaItem.Builder()
                .setUri(mediaEntity.uri)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder().setEndPositionMs(duration).build()
                )
                .build()
            player.setMediaItems(listOf(item), true, 0L)
        }
        return root
    }

    private fun readDuration(uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            // Both file and content uris go through the context overload; any failure here, or a
            // missing or non-numeric duration, yields 0.
            retriever.setDataSource(this, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            // Release runs on success and failure alike, after the return value has been computed.
            retriever.release()
        }
    }

    private fun share() {
        // A file uri is turned into a content uri through the "<package>.fileprovider" authority
        // so the receiving app can open it with the read grant. If getUriForFile or the path!!
        // throws, the raw uri is sent instead.
        val uri = if (mediaEntity.uri.scheme == "file") {
            runCatching {
                FileProvider.getUriForFile(this, "$packageName.fileprovider", File(mediaEntity.uri.path!!))
            }.getOrDefault(mediaEntity.uri)
        } else {
            mediaEntity.uri
        }
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mediaEntity.mimeType ?: "video/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    /**
     * Copies the new file into the output folder and returns 101 with the copy's path; a file
     * already there returns 100.
     */
    private fun save() {
        lifecycleScope.launch {
            // Any exception thrown while saving becomes null here and is shown as an error, so a
            // failed copy never finishes the activity.
            val newPath = withContext(Dispatchers.IO) { runCatching { saveToOutputFolder() }.getOrNull() }
            when (newPath) {
                null -> showError()
                // Getting back the entity's own path means no copy was made.
                mediaEntity.path -> showSavedAndFinish(this@MediaResultActivity)
                else -> finishWithNewFilePath(this@MediaResultActivity, newPath)
            }
        }
    }

    /**
     * The output folder is IdeaVideoCompressor: in Movies (Music for audio) through the media store
     * under scoped storage when no folder was chosen, else StorageUtils.getVideoDir.
     */
    private fun saveToOutputFolder(): String? {
        // A null mime type counts as video, so it is saved as "video/mp4" into Movies.
        val isAudio = mediaEntity.mimeType?.startsWith("audio/") == true
        val mimeType = mediaEntity.mimeType ?: if (isAudio) "audio/mpeg" else "video/mp4"
        // The media store is used only under scoped storage when the backup folder setting is
        // empty; otherwise the chosen document folder is used.
        val useMediaStore = StorageUtils.scopedStorage &&
                PreferenceHelper.getInstance(this).getBackupFolderUri("").isEmpty()
        val publicDir = if (isAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        val outputDir = if (useMediaStore) {
            // This path is only compared with the file's parent folder; the media store itself
            // places the file through RELATIVE_PATH below.
            File(Environment.getExternalStoragePublicDirectory(publicDir), "IdeaVideoCompressor").path
        } else {
            StorageUtils.getFilePath(StorageUtils.getVideoDir(this))
        }
        // For example, an entity at "<Movies>/<folder>/a.mp4" whose parent equals outputDir is
        // returned as is, with nothing copied.
        if (mediaEntity.path.isNotEmpty() && File(mediaEntity.path).parent == outputDir) {
            return mediaEntity.path
        }
        if (useMediaStore) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, mediaEntity.displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$publicDir/IdeaVideoCompressor")
            }
            val collection = if (isAudio) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // A failed insert returns null, which save reports as an error.
            val item = contentResolver.insert(collection, values) ?: return null
            copyTo(item)
            // The saved path is read back from the data column of the new media store row.
            return StorageUtils.queryDataColumn(this, item)
        }
        // A null DocumentFile from createFile also ends in the error branch of save.
        val document = StorageUtils.getVideoDir(this).createFile(mimeType, mediaEntity.displayName) ?: return null
        copyTo(document.uri)
        return StorageUtils.getFilePath(document)
    }

    private fun copyTo(target: Uri) {
        // A stream that cannot be opened throws on !!, and runCatching in save catches it; use
        // closes both streams even if the copy fails.
        contentResolver.openInputStream(mediaEntity.uri)!!.use { input ->
            contentResolver.openOutputStream(target)!!.use { output -> input.copyTo(output) }
        }
    }

    /**
     * Reads the media entity from the saved state or the intent.
     * Returns true when no media entity is available.
     */
    fun loadMediaEntity(intent: Intent, savedInstanceState: Bundle?): Boolean {
        // The saved state comes first because onNewIntent does not replace getIntent, so after a
        // new intent the saved entity is the current one and the intent still holds the first.
        val entity: MediaEntity = savedInstanceState?.getBundle("key_extra_data")
            ?.getParcelable<MediaEntity>("key_media")
            ?: intent.getBundleExtra("key_extra_data")?.getParcelable<MediaEntity>("key_media")
            ?: return true
        mediaEntity = entity
        // The flag is read from the same source as the entity, with false by default.
        fromDocuments = if (savedInstanceState != null) {
            savedInstanceState.getBoolean("key_from_documents", false)
        } else {
            intent.getBooleanExtra("key_from_documents", false)
        }
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        if (loadMediaEntity(intent, savedInstanceState)) {
            // Without an entity, the activity closes before any content is set.
            super.finish()
            return
        }
        lifecycleScope.launch {
            setContent { ResultContent() }
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // null means loading threw. In debug builds the exception is rethrown; otherwise it is
        // dropped and the current screen stays, as it also does when no entity is found.
        val noMedia: Boolean? = try {
            loadMediaEntity(intent, null)
        } catch (e: Exception) {
            if (AppContext.isDebug()) {
                throw e
            }
            null
        }
        if (noMedia == false) {
            lifecycleScope.launch {
                setContent { ResultContent() }
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        val extraData = Bundle()
        // Uses the same bundle and keys that loadMediaEntity reads first on recreation.
        extraData.putParcelable("key_media", mediaEntity)
        outState.putBundle("key_extra_data", extraData)
        outState.putBoolean("key_from_documents", fromDocuments)
        super.onSaveInstanceState(outState)
    }
}
