package com.lanlera.videocompress.ui.video

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import com.lanlera.videocompress.CompressService
import com.lanlera.videocompress.ConversionListener
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.util.FilePaths
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A new, not yet existing MP4 in the video output folder named after the item, with [suffix]. */
fun newVideoOutput(item: MediaEntity, suffix: String): File {
    val dir = FilePaths.videoDir.apply { mkdirs() }
    val name = item.displayName.substringBeforeLast('.').ifEmpty { "video" }
    val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
    return File(dir, "${name}_${suffix}_$stamp.mp4")
}

/**
 * Copies [startMs]..[endMs] of the item into [dest] without re-encoding, through the one service
 * (command 3); [onDone] gets the result on the main thread.
 */
fun remuxWindow(ctx: Context, item: MediaEntity, startMs: Long, endMs: Long, dest: File, onDone: (Boolean) -> Unit) =
    runServiceJob(ctx, Intent()
        .putExtra("command", 3)
        .putExtra("videoPath", item.path)
        .putExtra("videoUri", item.uri)
        .putExtra("destPath", dest.path)
        .putExtra("destPathUri", Uri.fromFile(dest).toString())
        .putExtra("startTime", startMs)
        .putExtra("endTime", endMs), {}, onDone)

/** Starts the job through the one service and follows it: [onProgress] gets 0..100, [onDone] the result. */
fun runServiceJob(ctx: Context, job: Intent, onProgress: (Float) -> Unit, onDone: (Boolean) -> Unit) {
    val app = ctx.applicationContext
    app.startService(job.setClass(app, CompressService::class.java))
    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val connection = this
            (service as? CompressService.CompressBinder)?.setListener(object : ConversionListener {
                override fun isCanceled() = false
                override fun onAudioStart() {}
                override fun onStart() {}
                override fun onProgress(progress: Float) = onProgress(progress)
                override fun onSuccess() = done(true)
                override fun onFailure() = done(false)
                override fun onFinish() {}
                private fun done(ok: Boolean) {
                    app.unbindService(connection)
                    onDone(ok)
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    app.bindService(Intent(app, CompressService::class.java), connection, 0)
}
