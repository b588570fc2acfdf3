/*
 * Opens a three-tab aspect-ratio picker for one video. The video uri comes from the intent data,
 * the media entity from the intent or saved state, and the trim window from the "startTime" and
 * "endTime" extras. These are handed to SelectRatioViewModel, and only then is the Compose UI set.
 * The tab row's highlight follows the view model's selectedRatioIndex. An intent with no data
 * shows a toast and closes at once.
 */
package com.lanlera.videocompress.ui.video

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.R
import kotlinx.coroutines.launch
import com.lanlera.videocompress.theme.AppTheme
import com.lanlera.videocompress.viewmodel.SelectRatioViewModel

class SelectRatioActivityKt : BaseActivity() {

    val vm: SelectRatioViewModel by viewModels()
    private var videoUri: Uri? = null
    private var label: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoUri = intent.data
        val mediaEntity = BaseActivity.readMediaEntity(intent, savedInstanceState)
        // A missing extra reads as 0, so both bounds default to 0 when the caller sends no range.
        val startTime = intent.getLongExtra("startTime", 0)
        val endTime = intent.getLongExtra("endTime", 0)
        val uri = videoUri
        if (uri != null) {
            // setContent sits inside the coroutine, after init returns, so the screen stays blank
            // until the view model is ready.
            lifecycleScope.launch {
                vm.init(uri, mediaEntity, startTime, endTime)
                setContent { RenderScaffold() }
            }
        } else {
            Toast.makeText(this, R.string.unable_to_process_video, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @Composable
    fun RenderScaffold() {
        AppTheme(false, false) {
            RatioOptions()
        }
    }

    @Composable
    fun RatioOptions() {
        // Until the LiveData first emits, 0 is used, so the first tab shows as selected.
        val selectedIndex by vm.selectedRatioIndex.observeAsState(0)

        // List order must match the indices used by selectedRatioIndex: 0 is original, 1 is
        // custom, 2 is the 1:1 title.
        val titles = listOf(
            R.string.original_ratio,
            R.string.custom_ratio,
            R.string.original_ratio_1_1,
        ).map { stringResource(it) }

        TabRow(
            selectedTabIndex = selectedIndex,
            modifier = Modifier.fillMaxWidth(1f),
            divider = {}
        ) {
            titles.forEachIndexed { index, it ->
                Tab(
                    selected = selectedIndex == index,
                    selectedContentColor = MaterialTheme.colorScheme.primary,
                    unselectedContentColor = MaterialTheme.colorScheme.onSurface,
                    onClick = { },
                    text = { Text(it) }
                )
            }
        }
    }
}
