package com.lanlera.videocompress.home

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.lanlera.videocompress.HomeActivity
import com.lanlera.videocompress.R
import com.lanlera.videocompress.toolkit.UiUtils
import com.lanlera.videocompress.ui.video.PickVideoDirActivity

/**
 * Results of the home screen's two launchers: tag 0, the media permission (granted: the video
 * picker opens for the chosen tool, as videoAction); tag 1, the picked video (its tool's screen
 * opens with the video as data).
 */
class LauncherCallback<O>(private val tag: Int, private val activity: HomeActivity) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        if (tag == 0) {
            if (result == true) {
                if (activity.mode != 0) {
                    activity.contentLauncher.launch(
                        Intent(activity, PickVideoDirActivity::class.java).putExtra("videoAction", activity.mode)
                    )
                }
            } else {
                UiUtils.showToast(0, activity.getString(R.string.permission_request))
            }
        } else {
            val picked = result as ActivityResult
            val data = picked.data
            val uri = data?.data
            if (picked.resultCode != Activity.RESULT_OK || uri == null) return
            val screen = GridContent.screenFor(data.getIntExtra("videoAction", activity.mode)) ?: return
            activity.startActivity(Intent().setClassName(activity, screen).setData(uri))
        }
    }
}
