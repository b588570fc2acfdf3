/*
 * Shows the photos of one folder as square tiles, with a check mark, file size and resolution on
 * each. The folder path comes from the "FolderPath" intent extra. SelectPhotoViewModel.loadPhotos
 * fills the view model's photo list in a coroutine. The screen is set first and reads photoList
 * and selectedList from the view model, then hands them to SelectPhotoScreen together with a
 * dialog flag. ShowPhotoItem draws a single tile, and the caller supplies its checked state and
 * click action.
 */
package com.lanlera.videocompress.ui.photo

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope

import com.lanlera.videocompress.R
import com.lanlera.videocompress.base.BaseActivity

import com.lanlera.videocompress.model.MediaEntity

import java.io.File

import kotlinx.coroutines.launch

import com.lanlera.videocompress.photo.SelectPhotoViewModel

import com.lanlera.videocompress.theme.AppTheme

import com.lanlera.videocompress.files.FileUtils

class SelectPhotoActivity : BaseActivity() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * The view model comes from viewModels(), so its lists outlive a configuration change, but
     * onCreate still calls loadPhotos again on every creation.
     */
    val viewModel: SelectPhotoViewModel by viewModels()

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Content is set before loading starts, so the screen shows whatever the view model's
        // lists hold until loadPhotos has run.
        setContent { ScreenContent() }
        val folderPath: String? = intent.getStringExtra("FolderPath")
        // When the extra is missing nothing is loaded, and the lists stay as the view model
        // already has them.
        if (folderPath != null) {
            // lifecycleScope cancels the load if the activity is destroyed first.
            lifecycleScope.launch {
                viewModel.loadPhotos(folderPath)
            }
        }
    }

    @Composable
    fun ScreenContent() {
        val photoList = viewModel.photoList
        val selectedList = viewModel.selectedList
        val context = LocalContext.current
        // remember keeps the dialog flag across recompositions only, so it is false again after
        // the activity is recreated.
        val showDialog = remember { mutableStateOf(false) }
        AppTheme(false, false) {
            SelectPhotoScreen(photoList, this@SelectPhotoActivity, showDialog, selectedList)
        }
    }

    @Composable
    fun ShowPhotoItem(
        item: MediaEntity,
        isChecked: Boolean,
        onClick: () -> Unit,
    ) {
        // aspectRatio(1.0f) makes the tile's height follow its width, so every tile is square at
        // whatever width the parent gives it.
        Box(
            modifier = Modifier
                .aspectRatio(1.0f)
                .fillMaxWidth()
                .clickable { onClick() }
        ) {
            // Thumbnail of the photo
            AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        // CENTER_CROP fills the square and cuts off the longer side, so a 1920 x
                        // 1080 photo loses its left and right edges.
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // The factory runs only when the view is created and no update block is
                        // given, so the image is loaded from item.path once at that point.
                        setImageURI(Uri.fromFile(File(item.path)))
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            val checkIconPainter = if (isChecked) {
                painterResource(R.drawable.ic_photo_checked)
            } else {
                painterResource(R.drawable.ic_photo_unchecked)
            }
            val contentDescription = stringResource(R.string.select_check)
            // Tint is Unspecified so the checked and unchecked drawables keep their own colors
            // instead of taking the theme's content color.
            Icon(
                painter = checkIconPainter,
                contentDescription = contentDescription,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp),
                tint = Color.Unspecified
            )
            val text = FileUtils.getFileSizeDisplay(item.size)
            // The size label sits in the middle of the tile on a black box with alpha 0x99 (about
            // 60% opaque).
            Text(
                text = text,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0x99000000), RoundedCornerShape(4.dp))
                    .padding(2.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
            // A 4000 by 3000 photo is shown as "4000 x 3000" along the bottom edge, on a lighter
            // backing with alpha 0x66.
            val resolutionText = item.width.toString() + " x " + item.height.toString()
            Text(
                text = resolutionText,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Color(0x66000000),
                        RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp)
                    ),
                color = Color.White,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
