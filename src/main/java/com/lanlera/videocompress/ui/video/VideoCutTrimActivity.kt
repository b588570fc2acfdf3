/*
 * Reads the video uri and media entity from the intent or saved state and hands them to
 * CutTrimViewModel in a lifecycle coroutine. It sets no content of its own. With no uri the
 * activity finishes at once.
 */
package com.lanlera.videocompress.ui.video

import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.lanlera.videocompress.base.BaseActivity
import kotlinx.coroutines.launch
import com.lanlera.videocompress.viewmodel.CutTrimViewModel

class VideoCutTrimActivity : BaseActivity() {

    val vm: CutTrimViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupSystemBars()
        val videoUri: Uri? = intent?.data
        val mediaEntity = BaseActivity.readMediaEntity(intent, savedInstanceState)
        if (videoUri != null) {
            lifecycleScope.launch {
                vm.init(videoUri, mediaEntity)
            }
        } else {
            finish()
        }

    }

}
