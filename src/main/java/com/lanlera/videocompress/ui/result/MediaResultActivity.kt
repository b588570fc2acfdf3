package com.lanlera.videocompress.ui.result

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope

import app.AppContext

import base.BaseMediaActivity

import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videosplit.timeline.widget.SimpleMediaPlayer

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.launch

import theme.AppTheme

import util.ToastUtil

class MediaResultActivity : BaseMediaActivity() {
    companion object {
        @JvmStatic
        fun showSavedAndFinish(activity: MediaResultActivity) {
            val string = AppContext.get().getString(2131952066)
            ToastUtil.show(0, string)
            // Result 100 reports a save with no new path. finishWithNewFilePath uses 101 and puts
            // the path, which may be null, under "key_new_file_path".
            activity.setResult(100)
            activity.finish()
        }

        @JvmStatic
        fun finishWithNewFilePath(activity: MediaResultActivity, newFilePath: String?) {
            val string = AppContext.get().getString(2131952066)
            ToastUtil.show(0, string)
            activity.setResult(101, Intent().putExtra("key_new_file_path", newFilePath))
            activity.finish()
        }

        /**
         * Starts at 222; being atomic, updates from several threads never lose an increment.
         */
        @JvmField
        val requestCodeCounter: AtomicInteger = AtomicInteger(222)
    }

    private var fromDocuments = false
    /**
     * Set only by loadMediaEntity; reading it before a successful load throws.
     */
    private lateinit var mediaEntity: MediaEntity
    private var mediaPlayer: SimpleMediaPlayer? = null

    @Composable
    fun FileItem(
        name: String,
        index: Int,
        modifier: Modifier,
    ) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AndroidView(
                factory = {
                    ImageView(this@MediaResultActivity).apply { setImageResource(index) }
                }
            )
            Spacer(Modifier.width(4.dp))
            Text(name, fontSize = 14.sp)
        }
    }

    @Composable
    fun TitleBar(title: String) {
        AppTheme(false, false) {
            AppTopBackBar(title = title, onNavigationIconClicked = { finish() })
        }
    }

    /**
     * Reads the media entity from the saved state or the intent.
     * Returns true when no media entity is available.
     */
    fun loadMediaEntity(intent: Intent, savedInstanceState: Bundle?): Boolean {
        // Saved state wins over the intent; a saved bundle without "key_media" falls back to the
        // intent.
        val entity: MediaEntity = savedInstanceState?.getBundle("key_extra_data")
            ?.getParcelable<MediaEntity>("key_media")
            ?: intent.getBundleExtra("key_extra_data")?.getParcelable<MediaEntity>("key_media")
            ?: return true
        mediaEntity = entity
        // The flag's source depends only on whether saved state exists, not on where the entity
        // was found.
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
        // True means no entity, so the activity finishes at once and no content is set.
        if (loadMediaEntity(intent, savedInstanceState)) {
            super.finish()
            return
        }
        lifecycleScope.launch {
            setContent { TitleBar(mediaEntity.displayName) }
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Exceptions are rethrown in debug builds and swallowed otherwise. A null result leaves
        // the current entity and title unchanged.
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
                setContent { TitleBar(mediaEntity.displayName) }
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        val extraData = Bundle()
        // These keys mirror those read in loadMediaEntity, so a recreated activity restores the
        // same entity and flag.
        extraData.putParcelable("key_media", mediaEntity)
        outState.putBundle("key_extra_data", extraData)
        outState.putBoolean("key_from_documents", fromDocuments)
        super.onSaveInstanceState(outState)
    }
}
