/*
 * Lists the folders that contain videos, built from the MediaStore video table, and relays the
 * video picked inside one of them. onCreate sets the content and then runs queryVideoFolders on
 * the IO dispatcher, storing the list in PickVideoDirViewModel.folders, which Content renders.
 * Tapping a folder launches PickVideoActivity for that folder with the videoAction received here;
 * a RESULT_OK from it is passed straight on as this screen's result and the screen finishes.
 */
package com.lanlera.videocompress.ui.video

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope

import com.lanlera.videocompress.base.BaseActivity

import com.bumptech.glide.Glide

import com.lanlera.videocompress.files.FileUtils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.lanlera.videocompress.theme.AppTheme

import com.lanlera.videocompress.video.PickVideoDirViewModel
import com.lanlera.videocompress.video.VideoFolderInfo

class PickVideoDirActivity : BaseActivity() {

    /**
     * Groups every video row by parent directory. Rows come newest first by DATE_MODIFIED, so the
     * first video seen in a folder becomes its entry and cover, and folders are ordered by their
     * newest video. Example: a.mp4 (3 MB) then b.mp4 (2 MB) in one folder give a single entry for
     * a.mp4 with count 2 and size 5 MB.
     */
    fun queryVideoFolders(): ArrayList<VideoFolderInfo> {
        val folderMap = mutableMapOf<String, VideoFolderInfo>()
        val videoFolders = ArrayList<VideoFolderInfo>()

        run {
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
            )

            val cursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc"
            )

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Indices 0 and 1 follow the projection order, _ID then DATA.
                        val id = cursor.getLong(0)
                        // In a do-while, continue jumps to the moveToNext condition, so rows with
                        // no path, missing files or small files are skipped without ending the
                        // loop.
                        val videoPath = cursor.getString(1) ?: continue
                        val videoFile = File(videoPath)
                        // only files larger than 50 KB count
                        if (!videoFile.exists() || videoFile.length() <= 50 * 1024L) continue
                        val parentPath = videoFile.parent
                        val createTime = videoFile.lastModified()

                        // size starts at this file's length and becomes the folder total as later
                        // files add to it.
                        val videoFolderInfo = VideoFolderInfo(id, videoPath, parentPath, createTime).apply {
                            size = videoFile.length()
                        }

                        // A new folder keeps this first video's object in both the list and the
                        // map, so the increments below update the listed entry.
                        if (!folderMap.containsKey(parentPath)) {
                            videoFolderInfo.count = 1
                            videoFolders.add(videoFolderInfo)
                            folderMap[parentPath] = videoFolderInfo
                        } else {
                            val videoFolder = folderMap[parentPath]
                            if (videoFolder != null) {
                                videoFolder.count++
                                videoFolder.size = videoFolder.size + videoFile.length()
                            }
                        }

                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }
        return videoFolders
    }

    var videoAction = 0
    private val viewModel by viewModels<PickVideoDirViewModel>()
    // The picked video goes back to whoever asked this screen for one.
    private val pickVideo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result code leaves this screen open so another folder can be chosen.
        if (it.resultCode == RESULT_OK) { setResult(RESULT_OK, it.data); finish() }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the content is set; it is only passed on to PickVideoActivity.
        videoAction = intent.getIntExtra("videoAction", 0)

        setContent {
            Content()
        }

        lifecycleScope.launch {
            // The query checks each file on disk, so it runs off the main thread; it runs on every
            // onCreate and replaces whatever list the view model held.
            viewModel.folders.value = withContext(Dispatchers.IO) { queryVideoFolders() }
        }
    }

    @Composable
    fun FolderItem(item: VideoFolderInfo, onClick: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth(1f)
                .height(64.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RectangleShape)
                .clickable { onClick() }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {

            AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // The folder's thumbnail is its newest video, loaded once when the
                        // ImageView is created.
                        Glide.with(this).load(item.coverPath).into(this)
                    }
                },
                modifier = Modifier.padding(4.dp)
            )

            Spacer(modifier = Modifier.width(10.dp))
            // Shows the folder's last path segment, or the video's file name when the parent is
            // null, followed by the video count.
            Text("${File(item.parentPath ?: item.coverPath).name}  (${item.count})", Modifier.weight(1f), fontSize = 14.sp)

            Spacer(modifier = Modifier.width(6.dp))
            Text(
                FileUtils.getFileSizeDisplay(item.size), fontSize = 12.sp, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onTertiary, modifier = Modifier
                    .width(70.dp)
                    .background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(6.dp))
            )
            Spacer(modifier = Modifier.width(4.dp))

        }
    }

    @Composable
    fun Content() {
        val folders = viewModel.folders
        AppTheme(false, false) {
            // Folders are keyed by coverPath, which differs per folder because each entry's cover
            // is a different video file.
            LazyColumn(
                content = {
                    items(folders.value, { it.coverPath }) { item ->
                        Card(
                            Modifier.animateItem(), shape = RoundedCornerShape(1.dp), elevation = CardDefaults.cardElevation(3.dp), colors = CardDefaults.cardColors(Color.Transparent)
                        ) {
                            FolderItem(
                                item
                            ) {
                                // FolderPath is what PickVideoActivity loads from; its result
                                // returns through pickVideo.
                                pickVideo.launch(Intent(this@PickVideoDirActivity, PickVideoActivity::class.java).apply {
                                    putExtra("FolderPath", item.parentPath)
                                    putExtra("videoAction", videoAction)
                                })
                            }
                        }
                    }
                }, modifier = Modifier
                    .fillMaxSize(1f)
                    .safeDrawingPadding(), contentPadding = PaddingValues(2.dp)
            )
        }
    }
}
