package com.lanlera.videocompress.photo

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ScaleDrawable
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.R
import com.lanlera.videocompress.util.StorageUtils

/** State of the photo compression result: the outputs (content uri strings) and their sizes. */
class PhotoCompResultActViewModel : ViewModel() {
    var outputImages: ArrayList<String>? = null
    var outputCount = 0
    var inputSize = 0L
    var outputSize = 0L
    var arrowDrawable: ScaleDrawable? = null

    /** Percent of the size saved, e.g. 4 MB before and 1 MB after gives 75. */
    val compressionRatio: Int
        get() = if (inputSize > 0) ((inputSize - outputSize) * 100 / inputSize).toInt() else 0

    /** Shares every output as JPEG through the system chooser. */
    fun doShare(ctx: Context) {
        val uris = ArrayList((outputImages ?: return).map { Uri.parse(it) })
        if (uris.isEmpty()) return
        val share = if (uris.size > 1) {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        }
        share.setType("image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(share, ctx.getString(R.string.share)))
    }

    /**
     * The outputs were written into the photo output folder as they were compressed; this tells
     * where they are kept.
     */
    fun saveAllFiles(ctx: Context) {
        val first = outputImages?.firstOrNull() ?: return
        val folder = StorageUtils.getRealPath(ctx, Uri.parse(first))?.let { java.io.File(it).parent }
            ?: StorageUtils.getFilePath(StorageUtils.getPhotoDir(ctx))
        Toast.makeText(ctx, ctx.getString(R.string.saved_path) + ": " + folder, Toast.LENGTH_LONG).show()
    }
}
