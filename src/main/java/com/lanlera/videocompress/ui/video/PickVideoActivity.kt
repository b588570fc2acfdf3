/*
 * Shows the videos of one folder as a grid and returns the tapped one to the caller. onCreate sets
 * the content first and then, if a "FolderPath" extra is present, asks PickVideoViewModel to load
 * that folder's videos; Content renders whatever list viewModel.videos holds. A tap puts the
 * video's uri and the videoAction received at start into the result and finishes, so the caller
 * gets back the same action it passed in.
 */
package com.lanlera.videocompress.ui.video

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope

import com.lanlera.videocompress.base.BaseActivity

import com.bumptech.glide.Glide
import com.lanlera.videocompress.model.MediaEntity

import kotlinx.coroutines.launch

import com.lanlera.videocompress.theme.AppTheme

import com.lanlera.videocompress.util.MediaUtils.formatDuration

import com.lanlera.videocompress.video.PickVideoViewModel

class PickVideoActivity : BaseActivity() {

    /**
     * Copied from the incoming intent and returned unchanged with the result; 0 when the extra is
     * absent.
     */
    var videoAction = 0

    private val viewModel by viewModels<PickVideoViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Content()
        }
        val path = intent.getStringExtra("FolderPath")
        videoAction = intent.getIntExtra("videoAction",0)
        // Without a folder path nothing is loaded and the grid shows the view model's current
        // list.
        path?.let {
            lifecycleScope.launch { viewModel.loadVideos(this@PickVideoActivity, it) }
        }
    }
    @Composable
    fun VideoItem(item: MediaEntity, onClick: () -> Unit) {
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .fillMaxWidth(1f)
                .clickable { onClick() }
        ) {

            // The factory runs only when the view is created, so the thumbnail is requested once
            // per created view and later recompositions do not reload it.
            AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        Glide.with(this).load(item.uri).into(this)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            Text(
                item.displayName,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0x99000000), RoundedCornerShape(4.dp))
                    .padding(2.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )

            // Overlaid in the bottom-end corner of the square thumbnail.
            Text(
                formatDuration(item.duration), modifier = Modifier
                    .align(Alignment.BottomEnd), color = Color.White, fontSize = 11.sp,
                fontWeight = FontWeight.W300, fontFamily = FontFamily.SansSerif
            )

        }
    }

    @Composable
    fun Content() {
        val videos = viewModel.videos
        AppTheme(false, false) {
            LazyVerticalGrid(
                GridCells.Adaptive(160.dp), Modifier
                    .fillMaxSize(1f)
                    .safeDrawingPadding(), contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(
                    8.dp
                )
            ) {
                // Items are keyed by id, which the lazy grid requires to be unique; the key lets
                // animateItem follow a video when the list changes.
                items(videos.value, { it.id }) { item ->
                    Card(
                        Modifier
                            .aspectRatio(3 / 4f)
                            .animateItem(), shape = RoundedCornerShape(1.dp), elevation = CardDefaults.cardElevation(3.dp), colors = CardDefaults.cardColors(Color.Transparent)
                    ) {

                        // The tapped item's uri becomes the result data; PickVideoDirActivity
                        // forwards it to its own caller.
                        VideoItem(item) {
                            setResult(RESULT_OK, Intent().setData(item.uri).putExtra("videoAction", videoAction))
                            finish()
                        }
                    }
                }

            }
        }
    }
}
