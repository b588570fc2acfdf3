/*
 * Shows a trim screen for one video. The uri comes from the intent data and the media entity from
 * the intent or saved state; a "key_need_compress" flag comes with them. TrimViewModel is
 * initialised in a coroutine, querying the media when no entity was passed. The Compose UI is set
 * right away, without waiting for init. The range bar reports start and end into local state. Save
 * passes that range, the compress flag and the activity's finish to viewModel.trim. With no uri,
 * the activity finishes.
 */
package com.lanlera.videocompress.ui.video

import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.R
import kotlinx.coroutines.launch
import com.lanlera.videocompress.theme.AppTheme
import com.lanlera.videocompress.viewmodel.TrimViewModel

class VideoTrimActivity : BaseActivity() {

    private val vm: TrimViewModel by viewModels()

    /**
     * Read once from the intent in onCreate and passed unchanged to trim when saving.
     */
    private var needCompress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoUri: Uri? = intent?.data
        // A missing intent or extra both give false.
        needCompress = this@VideoTrimActivity.intent?.getBooleanExtra(
            "key_need_compress",
            false
        ) ?: false
        val mediaEntity = BaseActivity.readMediaEntity(this.intent, savedInstanceState)
        if (videoUri != null) {
            lifecycleScope.launch {
                // The fallback query runs inside the coroutine, so onCreate does not wait for it.
                vm.init(videoUri, mediaEntity ?: queryMedia(videoUri))
            }
            // Unlike the other screens, setContent runs right away, so the UI can show before init
            // has finished.
            setContent {
                // The title is the video's display name, or the generic trim label when the entity
                // is absent. The lambda handed in is the activity's finish.
                TrimScreen(mediaEntity?.displayName ?: getString(R.string.tool_trim), vm) { finish() }
            }
        } else {
            finish()
        }
    }

    @Composable
    fun TrimScreen(
        title: String,
        viewModel: TrimViewModel,
        onSaveClicked: () -> Unit
    ) {
        val context = LocalContext.current
        // Selected range, updated by the range bar and read when saving
        var rangeStart by remember { mutableStateOf<Long?>(null) }
        // Both values stay null until the range bar first calls onRangeChanged, and a null bound
        // is passed to trim as is.
        var rangeEnd by remember { mutableStateOf<Long?>(null) }
        AppTheme(false, false) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                LayoutRangBar(
                    viewModel = viewModel,
                    onRangeChanged = { start, end ->
                        rangeStart = start
                        rangeEnd = end
                    }
                )
                Row(
                    horizontalArrangement = Arrangement.Center,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Cancel closes the screen without calling trim.
                    Button(onClick = ::finish) {
                        Text(stringResource(R.string.cancel))
                    }
                    Spacer(Modifier.width(16.dp))
                    Button(
                        onClick = {
                            if (!viewModel.disableSave.value) {
                                // The title also goes to trim as an argument, along with the
                                // current range, needCompress and onSaveClicked, which is the
                                // finish callback.
                                viewModel.trim(
                                    context,
                                    title,
                                    rangeStart,
                                    rangeEnd,
                                    needCompress,
                                    onSaveClicked
                                )
                            }
                        }
                    ) {
                        Text(stringResource(R.string.save))
                    }
                }
            }
        }
    }
}
