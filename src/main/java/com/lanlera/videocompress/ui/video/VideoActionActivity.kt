/*
 * Shows the list of editing actions for one video as a three-column grid of icon buttons. The uri
 * is taken from the intent data and the media entity from the intent or saved state. Both go to
 * VideoActionViewModel, and the Compose grid is set once init returns. Each cell is keyed by its
 * title's string resource id. The same id picks the cell's icon and is passed to vm.onAction when
 * the cell is tapped. With no uri, a toast is shown and the activity finishes.
 */
package com.lanlera.videocompress.ui.video

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.base.BaseThemeActivity
import com.lanlera.videocompress.R
import com.lanlera.videocompress.model.MediaEntity
import kotlinx.coroutines.launch
import com.lanlera.videocompress.theme.AppTheme
import com.lanlera.videocompress.viewmodel.VideoActionViewModel

class VideoActionActivity : BaseThemeActivity() {

    private val vm: VideoActionViewModel by viewModels()
    private var videoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupSystemBars()
        videoUri = intent?.data
        val mediaEntity: MediaEntity? = BaseActivity.readMediaEntity(intent, savedInstanceState)
        val uri = videoUri
        if (uri != null) {
            lifecycleScope.launch {
                vm.init(uri, mediaEntity)
                // The grid is set only after init completes, so the view model already holds the
                // video when a tap calls onAction.
                setContent { ActionScreen() }
            }
        } else {
            showErrorAndFinish()
        }
    }

    /**
     * Shows the "unable to process" toast and closes the activity. It is used when the intent
     * carries no video uri.
     */
    fun showErrorAndFinish() {
        Toast.makeText(this, R.string.unable_to_process_video, Toast.LENGTH_SHORT).show()
        finish()
    }

    @Composable
    fun ActionScreen() {
        AppTheme(false, false) {
            // List order is the on-screen order: with three fixed columns, the six actions fill
            // two rows, trim, convert and compress first.
            val actionList = listOf(
                R.string.action_trim,
                R.string.action_convert,
                R.string.compress,
                R.string.remove_audio,
                R.string.remove_video,
                R.string.extract_audio,
            )
            // Fixed(3) splits the available width into three equal columns, whatever the screen
            // size.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(8.dp)
            ) {
                // The string id itself is passed as actionId, and ActionItem switches on it to choose
                // the icon.
                items(items = actionList) { item: Int ->
                    ActionItem(
                        modifier = Modifier,
                        actionId = item,
                        title = getString(item),
                        onClick = {
                            vm.onAction(this@VideoActionActivity, item)
                        }
                    )
                }
            }
        }
    }

    /**
     * Draws one action cell: a 56 dp circular icon button over a centred title. The icon is chosen
     * by matching actionId against the same string ids used in ActionScreen.
     */
    @Composable
    fun ActionItem(
        modifier: Modifier,
        actionId: Int,
        title: String,
        onClick: () -> Unit
    ) {
        Column(
            modifier = modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            IconButton(
                onClick = { onClick() },
                modifier = Modifier
                    .size(56.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                content = {
                    Icon(
                        painter = painterResource(
                            when (actionId) {
                                R.string.action_trim -> R.drawable.action_trim
                                R.string.compress -> R.drawable.action_compress
                                R.string.action_convert -> R.drawable.action_conversion
                                R.string.extract_audio -> R.drawable.action_extract_audio
                                R.string.remove_audio -> R.drawable.action_remove_audio
                                R.string.remove_video -> R.drawable.action_remove_video
                                else -> R.drawable.ic_launcher_foreground
                            }
                        ),
                        contentDescription = title,
                        modifier = Modifier,
                        tint = Color.Unspecified
                    )
                }
            )
            Spacer(Modifier.height(8.dp))
            // Long titles wrap to at most two lines, so every cell keeps a bounded height in the
            // grid.
            Text(
                text = title,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }


    /**
     * The system bars are set up again on every delivered configuration change, whether the
     * night-mode bits say night or not.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                setupSystemBars()
            }

            else -> {
                setupSystemBars()
            }
        }
    }
}
