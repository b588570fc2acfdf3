/*
 * Three media helpers for the audio tools. queryMedia resolves a uri into a MediaEntity and fills
 * in its duration and video size. loadWaveform decodes the audio track into peak values for
 * drawing, using the duration queryMedia filled in to place samples in slices. extractAudio
 * creates the MP3 output and hands the cut to runServiceJob. queryMedia and loadWaveform switch to
 * the IO dispatcher themselves. extractAudio does not suspend: it returns the uri as soon as
 * runServiceJob returns, and progress and result arrive only through the callbacks.
 */
package com.lanlera.videocompress.ui.video

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.util.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs

/** The media item behind a uri: its media store row, or the file itself, with the duration and size read from it. */
suspend fun BaseActivity.queryMedia(uri: Uri): MediaEntity? = withContext(Dispatchers.IO) {
    // File uris skip the media store; only an existing regular file gives an entity.
    val item = if (uri.scheme == "file") {
        File(uri.path ?: return@withContext null).takeIf { it.isFile }?.let { MediaEntity(it) }
    } else {
        runCatching {
            // The projection order fixes the indexes: 0 name, 1 size, 2 mime, 3 path. A missing
            // name or path becomes an empty string, and any exception from the query gives null.
            contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                if (!c.moveToFirst()) null
                else MediaEntity(uri, c.getString(2), c.getString(0) ?: "", c.getLong(1), c.getString(3) ?: "")
            }
        }.getOrNull()
    } ?: return@withContext null
    // Metadata is best effort: a failure here still returns the entity, and fields not yet reached
    // keep their earlier values.
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this@queryMedia, uri)
            item.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
            item.width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            item.height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
        } finally {
            // Released in finally, so the retriever is freed even when parsing a value throws.
            retriever.release()
        }
    }
    item
}

/** The audio's peak amplitude (0..1) in each of [slices] equal spans of the item's duration; empty without audio. */
suspend fun loadWaveform(ctx: Context, item: MediaEntity, slices: Int = 100): List<Float> = withContext(Dispatchers.IO) {
    val peaks = FloatArray(slices)
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    try {
        extractor.setDataSource(ctx, item.uri, null)
        // Takes the first track whose mime starts with audio/; with none the result is an empty
        // list, and finally still releases the extractor.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return@withContext emptyList()
        val format = extractor.getTrackFormat(track)
        // item.duration is in ms and decoder times are in µs, hence the factor of 1000: 5000 ms
        // gives 5,000,000 µs. An item without a duration falls back to the track's own duration.
        val durationUs = if (item.duration > 0) item.duration * 1000 else format.getLong(MediaFormat.KEY_DURATION)
        extractor.selectTrack(track)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        decoder = codec
        codec.configure(format, null, null, 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                // Waits up to 10000 µs for a free input buffer; a negative index means none was
                // free yet, and the loop goes on to drain output.
                val index = codec.dequeueInputBuffer(10000)
                if (index >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                    if (size < 0) {
                        // An empty buffer flagged end of stream makes the decoder flush, and its
                        // last output carries the same flag, which ends the loop.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // The sample time carries through to presentationTimeUs, which picks the
                        // slice for the decoded PCM.
                        codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            // Negative indexes (try later, format or buffers changed) are skipped, and the loop
            // keeps feeding input.
            val index = codec.dequeueOutputBuffer(info, 10000)
            if (index >= 0) {
                val pcm = codec.getOutputBuffer(index)!!.order(ByteOrder.nativeOrder())
                // Narrows the buffer to the valid bytes; asShortBuffer then starts at that
                // position.
                pcm.position(info.offset)
                pcm.limit(info.offset + info.size)
                // A whole buffer lands in one slice, chosen by its start time: with 100 slices and
                // 5,000,000 µs, a buffer at 2,500,000 goes to 50. coerceAtLeast(1) avoids dividing
                // by zero, and 5,100,000 gives 102, which is clamped to 99.
                val slice = (info.presentationTimeUs * slices / durationUs.coerceAtLeast(1)).toInt().coerceIn(0, slices - 1)
                val shorts = pcm.asShortBuffer()
                while (shorts.hasRemaining()) {
                    // Treats the PCM as 16-bit samples; dividing by 32768 maps -32768 to 1.0, and
                    // each slot keeps the largest value seen.
                    peaks[slice] = maxOf(peaks[slice], abs(shorts.get().toInt()) / 32768f)
                }
                // Every output buffer must be given back, or the decoder runs out of buffers and
                // stalls.
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
        peaks.toList()
    } catch (e: Exception) {
        // Any failure, such as an unreadable uri, no decoder or no duration in the format, gives
        // an empty list, the same as having no audio.
        emptyList()
    } finally {
        // stop can throw when the codec never started, so it is wrapped; release still runs after
        // it.
        decoder?.run { runCatching { stop() }; release() }
        extractor.release()
    }
}

/**
 * Extracts [startMs]..[endMs] of the item's audio as an MP3 in the audio output folder through the
 * one service (command 2). [onProgress] gets 0..100, [onDone] the result; returns the new file's uri.
 */
fun BaseActivity.extractAudio(item: MediaEntity, startMs: Long, endMs: Long, onProgress: (Float) -> Unit, onDone: (Boolean) -> Unit): Uri? {
    // The display name without its extension: "clip.mp4" gives "clip", while ".mp4" leaves an
    // empty string and becomes "audio".
    val name = item.displayName.substringBeforeLast('.').ifEmpty { "audio" }
    // Returns null before any job starts when no output could be created.
    val (destUri, destPath) = createAudioOutput(name) ?: return null
    // The extras carry the whole job: the item's path and uri, the output's path and uri, and the
    // cut bounds in ms.
    runServiceJob(this, Intent()
        .putExtra("command", 2)
        .putExtra("extractMp3", true)
        .putExtra("videoPath", item.path)
        .putExtra("videoUri", item.uri)
        .putExtra("destPath", destPath)
        .putExtra("destPathUri", destUri.toString())
        .putExtra("startTime", startMs)
        .putExtra("endTime", endMs), onProgress, onDone)
    return destUri
}

/** A new MP3 in Music/IdeaVideoCompressor: a media store row from Android 10 on, else a file in the video folder. */
private fun Context.createAudioOutput(name: String): Pair<Uri, String>? {
    // From Android 10 the output is a media store row placed by RELATIVE_PATH; older versions
    // create a file in the video folder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$name.mp3")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/IdeaVideoCompressor")
        }
        // When the insert returns null, it is tried once more with the name suffixed by
        // _yyyyMMddHHmmss; if that also fails, the result is null.
        val uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values.apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, name + "_" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".mp3")
            }) ?: return null
        // The path is empty when the data column cannot be read for the new row.
        return uri to (StorageUtils.queryDataColumn(this, uri) ?: "")
    }
    // A missing folder or a failed create gives null; the MP3 then goes to the video folder, not
    // to Music.
    val file = StorageUtils.getVideoDir(this)?.createFile("audio/mpeg", "$name.mp3") ?: return null
    return file.uri to (StorageUtils.getFilePath(file) ?: "")
}
