/*
 * Displays compressed photos as a three-column grid of square thumbnails, each labelled with its
 * path and its resolution. onCreate turns the compressed_pics extra into MediaEntity objects
 * inside a lifecycle coroutine and adds them to the view model's mediaItems. mediaItems is a
 * snapshot list that the grid observes, so the thumbnails appear once it is filled. Without that
 * extra, the activity finishes without setting any content.
 */
package com.lanlera.videocompress.ui.photo

import android.content.Context
import android.net.Uri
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope

import com.lanlera.videocompress.base.BaseActivity

import com.bumptech.glide.Glide
import com.lanlera.videocompress.R
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.util.StorageUtils

import java.io.File

import kotlinx.coroutines.launch

import com.lanlera.videocompress.theme.AppTheme

import com.lanlera.videocompress.util.fileSizeFormat

import com.lanlera.videocompress.viewmodel.CompressedPhotoActivityViewModel

class CompressedPhotoActivity : BaseActivity() {

    /**
     * Activity-scoped view model whose mediaItems list is the only data the grid shows.
     */
    val viewModel: CompressedPhotoActivityViewModel by viewModels()

    @Composable
    fun Content() {
        AppTheme(false, false) {
            Scaffold(bottomBar = {
            }, topBar = {
                TopAppBarCompat(title = stringResource(id = R.string.compress_successfully),
                    this::class)
            }) {
                PhotoList(viewModel.mediaItems)
            }
        }
    }

    @Composable
    fun PhotoItem(item: MediaEntity, onClick: () -> Unit) {
        // aspectRatio(1f) combined with the full cell width makes each tile a square as wide as
        // its grid column.
        Box(modifier = Modifier
            .aspectRatio(1f)
            .fillMaxWidth()
            .clickable(onClick = { onClick() })) {
            // factory creates the ImageView once. update runs on each recomposition and asks Glide
            // to load item.path into that same view.
            AndroidView(factory = { context: Context ->
                ImageView(
                    context
                )
            }, modifier = Modifier.fillMaxSize(), update = { itemView ->
                Glide.with(itemView).load(
                        item.path
                    )
                    .into(itemView)
            })
            val text = item.path
            // The full path is drawn over the bottom of the thumbnail on a semi-transparent dark,
            // rounded backdrop.
            Text(text,
                Modifier
                    .align(Alignment.BottomCenter)
                    .background(Color(0x99000000), RoundedCornerShape(4.dp))
                    .padding(2.dp), Color.White, style = MaterialTheme.typography.bodySmall)
            // Label in the form width*height, with each side passed through fileSizeFormat.
            val resolutionText = item.resolution.run {
                "${width.fileSizeFormat()}*${height.fileSizeFormat()}"
            }
            // The resolution strip spans the top edge, with only its lower corners rounded.
            Text(resolutionText,
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth()
                    .background(
                        Color(0x66000000),
                        RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp)
                    ), Color.White, 10.sp, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
    }

    @Composable
    fun PhotoList(lists: SnapshotStateList<MediaEntity>) {
        // Three fixed columns with 8 dp between cells and around the grid edge. The item click
        // handler is empty, so taps do nothing.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(lists) { item ->
                PhotoItem(item) {}
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val urls = intent.getStringArrayListExtra("compressed_pics")

        if (urls != null) {
            lifecycleScope.launch {
                // Building a local list and adding it with a single addAll changes mediaItems
                // once, rather than once per photo.
                val list = mutableListOf<MediaEntity>()
                // The extra holds content uri strings: each is read from the file it stands for.
                urls.forEach {
                    // When getRealPath returns null, the original string is used directly as the
                    // file path.
                    list += MediaEntity(File(StorageUtils.getRealPath(this@CompressedPhotoActivity, Uri.parse(it)) ?: it))
                }
                viewModel.mediaItems.addAll(list)
            }
            setContent {
                Content()
            }
        } else {
            finish()
        }
    }

}
