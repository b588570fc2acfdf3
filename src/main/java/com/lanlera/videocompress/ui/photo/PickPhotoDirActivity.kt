/*
 * Lists the device's image folders, each row showing a cover thumbnail, the folder name with its
 * photo count, and a size badge; tapping a row opens SelectPhotoActivity with the folder's path in
 * "FolderPath". onCreate sets the Compose content first and then checks read access:
 * READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE below it. With permission granted,
 * whether already or through the request launcher, loadDirectories asks the view model to load
 * inside lifecycleScope, and the list recomposes as the view model publishes entries.
 */
package com.lanlera.videocompress.ui.photo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lanlera.videocompress.base.BaseActivity
import com.bumptech.glide.Glide
import com.lanlera.videocompress.photo.SelectPhotoActivity
import com.lanlera.videocompress.files.FileUtils
import kotlinx.coroutines.launch
import com.lanlera.videocompress.theme.ContentSurface
import java.io.File

class PickPhotoDirActivity : BaseActivity() {

    private val viewModel: PickDirViewModel by viewModels()

    @Composable
    fun Content() {
        val directories = viewModel.directories
        ContentSurface(false, false) {
            // Collected as Compose state, so the list redraws whenever the view model publishes a
            // new directory list.
            val entries by directories.collectAsState()
            LazyColumn {
                // Rows carry no key, so they are matched to entries by position.
                items(entries) { entry ->
                    DirectoryItem(entry) {
                        startActivity(Intent(this@PickPhotoDirActivity, SelectPhotoActivity::class.java)
                            .putExtra("FolderPath", entry.path))
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Content() }
        // The folders are listed once the app may read the photos.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadDirectories()
        } else {
            permissionRequest.launch(permission)
        }
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the result API requires; a denial leaves the list empty.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) loadDirectories()
        }

    private fun loadDirectories() {
        // The launch is tied to the activity's lifecycle and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            viewModel.loadDirectories(this@PickPhotoDirActivity)
        }
    }

    @Composable
    fun DirectoryItem(item: DirectoryEntry, onClick: () -> Unit) {

        // Compose implementation for displaying a directory entry.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable { onClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // update runs on every recomposition with the current item, so a row that is reused
            // for another folder loads that folder's cover; Glide.with(view) ties the request to
            // this ImageView.
            AndroidView(
                factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
                modifier = Modifier.padding(4.dp).size(56.dp),
                update = { view -> Glide.with(view).load(item.cover).into(view) }
            )
            Spacer(Modifier.width(10.dp))
            val file = File(item.path)
            // Name and count are separated by two spaces, as in "Camera  (12)".
            val fullString = "${file.getName()}  (${item.count})"
            // The weight makes the name take the width left over, so the size badge keeps its
            // fixed 70 dp at the row's end.
            Text(fullString, Modifier.weight(1f), fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
            val dirSizeStr = FileUtils.getFileSizeDisplay(item.size)
            Text(
                dirSizeStr,
                Modifier
                    .width(70.dp)
                    .background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(6.dp)),
                color = MaterialTheme.colorScheme.onTertiary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.width(4.dp))
        }
    }
}
