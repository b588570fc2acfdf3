/*
 * Receives videos shared from other apps and forwards them to VideoActionActivity. The shared uri
 * is set as that activity's data. This activity shows no UI: finish is called at the end of
 * onCreate on every path.
 */
package com.lanlera.videocompress.ui.video

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.R
import com.lanlera.videocompress.CompressService
import kotlinx.coroutines.launch
import com.lanlera.videocompress.util.showError
import com.lanlera.videocompress.util.showToast

class VideoShareReceiverActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shareIntent = intent
        val action = shareIntent.action
        val type = shareIntent.type
        val currentTask = CompressService.currentTask
        // The share is refused while CompressService has a current task, and also for non-SEND
        // intents or intents with no MIME type.
        if (currentTask == null && Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("video/")) {
                val uri = shareIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                // Any exception thrown while starting the action screen is turned into the "unable
                // to process" toast instead of crashing the receiver.
                try {
                    if (uri != null) {
                        lifecycleScope.launch {
                            startActivity(
                                Intent(this@VideoShareReceiverActivity, VideoActionActivity::class.java)
                                    .setData(uri)
                            )
                        }
                    } else {
                        // A video share whose EXTRA_STREAM is missing or not a Uri ends up here.
                        showError()
                    }
                } catch (e: Exception) {
                    showToast(0, getString(R.string.unable_to_process_video))
                }
            }
        } else {
            showToast(0, getString(R.string.unable_to_process_video))
        }
        finish()
    }

}
