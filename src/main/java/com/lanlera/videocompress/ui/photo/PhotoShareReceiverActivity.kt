/*
 * Receives images shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE and shows no
 * screen of its own. onCreate collects the image uris through addSharedUri, which takes read
 * permission where it can, and then starts PhotoCompressSetActivity with the uris, their file
 * paths and clip data that carries the read grant. The activity finishes in every case.
 */
package com.lanlera.videocompress.ui.photo

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.photo.PhotoCompressSetActivity
import com.lanlera.videocompress.util.StorageUtils
import com.lanlera.videocompress.util.LogUtils
import java.util.ArrayList

class PhotoShareReceiverActivity : BaseActivity() {

    val pendingUris = ArrayList<String>()

    fun addSharedUri(uri: Uri?) {
        if (uri != null) {
            // Null uris are skipped. takePersistableUriPermission can throw when the sender offers
            // no persistable grant; that is logged and the uri is still kept.
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                LogUtils.logError()
            }
            pendingUris.add(uri.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent.action
        val type = intent.type
        try {
            // Other actions, a missing type and types that are not images add nothing, so the
            // activity just finishes.
            if (Intent.ACTION_SEND == action && type != null) {
                if (type.startsWith("image/")) {
                    val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    addSharedUri(imageUri)
                }
            } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
                if (type.startsWith("image/")) {
                    val imageUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    if (imageUris != null) {
                        val count = imageUris.size
                        for (index in 0 until count) {
                            val imageUri = imageUris[index]
                            addSharedUri(imageUri)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (pendingUris.size > 0) {
            // The settings screen takes the file paths alongside the uris, in the same order.
            val paths = ArrayList(pendingUris.map { StorageUtils.getRealPath(this, Uri.parse(it)) ?: Uri.parse(it).lastPathSegment })
            val settingsIntent = Intent(this, PhotoCompressSetActivity::class.java)
                .putStringArrayListExtra("PhotoUris", pendingUris)
                .putStringArrayListExtra("Photos", paths)
            // The read grant travels with the uris in the clip data.
            val clip = ClipData.newRawUri(null, Uri.parse(pendingUris[0]))
            for (index in 1 until pendingUris.size) clip.addItem(ClipData.Item(Uri.parse(pendingUris[index])))
            settingsIntent.clipData = clip
            settingsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(settingsIntent)
        }
        finish()
    }
}
