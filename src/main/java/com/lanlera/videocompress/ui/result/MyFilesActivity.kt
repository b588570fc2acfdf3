/*
 * Lists the media files that the app keeps in its video, image and audio folders, and lets the
 * user open them. onCreate sets the Compose content and then, in a coroutine, fills the view
 * model's three lists by scanning each folder through loadMediaFiles. Video durations come from
 * one shared map. ContentPager owns the pager state and passes it to TabScreen, so the tab row,
 * the swiped page and the folder path above them stay in step. Each page renders its list through
 * MediaList, and every tap goes to openMedia with the tapped item and that page's whole list.
 */
package com.lanlera.videocompress.ui.result

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.ImageView
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.lanlera.videocompress.app.AppContext
import com.lanlera.videocompress.app.DurationFormatter
import com.lanlera.videocompress.base.BaseActivity
import com.bumptech.glide.Glide
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.ui.photo.PhotoPlayActivity
import com.lanlera.videocompress.files.MyFilesViewModel
import com.lanlera.videocompress.util.formatDimension
import kotlinx.coroutines.launch
import com.lanlera.videocompress.media.MediaFileHelper
import com.lanlera.videocompress.media.MediaType
import com.lanlera.videocompress.navigation.NavigationHelper
import com.lanlera.videocompress.theme.AppTheme
import com.lanlera.videocompress.util.FilePaths
import java.io.File
import java.io.FileFilter
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

/**
 * Activity that hosts the screen. The composables are member functions, so they can read viewModel
 * and call openMedia on this activity.
 */
class MyFilesActivity : BaseActivity() {


    /**
     * Holds the three mutable file lists that onCreate refills and the pages read. It is scoped by
     * viewModels(), so it outlives a configuration change.
     */
    private val viewModel: MyFilesViewModel by viewModels()

    /**
     * Draws the tab row and the horizontal pager that share pagerState. A page index maps to a
     * media type by position: 0 is video, 1 is image, and any other index is audio. The order of
     * viewModel.tabs must match this mapping for the titles to label the right pages.
     */
    @Composable
    fun TabScreen(pagerState: PagerState) {
        val tabTitles = viewModel.tabs.map { stringResource(it) }
        val scope = rememberCoroutineScope()
        // Keyed on Unit, so this jumps to the default tab once when TabScreen enters composition,
        // not on every recomposition. scrollToPage moves there without animation.
        LaunchedEffect(Unit) {
            pagerState.scrollToPage(DEFAULT_TAB_INDEX)
        }
        // The tab indicator and each Tab's selected flag follow the pager's current page, which a
        // tab click or a swipe moves.
        TabRow(
            selectedTabIndex = pagerState.currentPage,
            modifier = Modifier.fillMaxWidth(),
            divider = {}
        ) {
            // A click animates the pager to that index in the remembered scope, because
            // animateScrollToPage suspends and cannot run directly inside the click lambda.
            tabTitles.forEachIndexed { index, title ->
                Tab(
                    selected = index == pagerState.currentPage,
                    onClick = {
                        scope.launch { pagerState.animateScrollToPage(index) }
                    },
                    text = { Text(title) }
                )
            }
        }
        val videoFiles = viewModel.videoFiles
        val imageFiles = viewModel.imageFiles
        val audioFiles = viewModel.audioFiles
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            when (page) {
                0 -> MediaList(MediaType.VIDEO, videoFiles)
                1 -> MediaList(MediaType.IMAGE, imageFiles)
                else -> MediaList(MediaType.AUDIO, audioFiles)
            }
        }
    }

    /**
     * Root composable. It creates the pager state, whose page count is the number of tab titles,
     * and shows the folder of the current page above the tabs.
     */
    @Composable
    fun ContentPager() {
        val tabTitles = viewModel.tabs.map { stringResource(it) }
        val pagerState = rememberPagerState { tabTitles.size }
        // Folder of the currently shown tab
        val folderPath = when (pagerState.currentPage) {
            0 -> FilePaths.displayPath(FilePaths.videoDir.absolutePath)
            1 -> FilePaths.displayPath(FilePaths.imageDir.absolutePath)
            2 -> FilePaths.displayPath(FilePaths.audioDir.absolutePath)
            else -> ""
        }
        AppTheme(false, false) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(folderPath)
                TabScreen(pagerState)
            }
        }
    }

    /**
     * One row of the audio list. It shows an image view, then the file name taken from item.path,
     * the last-modified date and time, and the display name followed by the formatted duration.
     * item.path must be set, because File(item.path) is read twice.
     */
    @Composable
    fun MediaItemView(item: MediaEntity, onClick: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable { onClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            AndroidView(
                factory = { context -> ImageView(context) },
                modifier = Modifier.padding(4.dp)
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                val fileName = File(item.path).name
                Text(fileName, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))

                val context = AppContext.get()
                val fileLastModified = File(item.path).lastModified()

                // Formats an abbreviated month, the date and the time in the device locale.
                // File.lastModified returns 0 for a missing file, so such a row shows the epoch
                // date.
                val modifyDateText = DateUtils.formatDateTime(
                    context,
                    fileLastModified,
                    DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                )
                Text(modifyDateText, fontSize = 14.sp)

                // Two spaces separate the display name from the duration text.
                Text(item.displayName + "  " + DurationFormatter.format(item.duration), fontSize = 14.sp)
            }
        }
    }


    /**
     * One square grid cell for an image or a video. The thumbnail fills the cell. The modification
     * date sits at top left and the display name at top right. At the bottom, a video shows its
     * duration and an image shows its pixel size.
     */
    @Composable
    fun MediaInfoRow(
        item: MediaEntity,
        mediaType: MediaType,
        onClick: () -> Unit
    ) {
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .fillMaxWidth()
                .clickable { onClick() }
        ) {
            // Glide loads item.uri when the view is created and again on each update pass, so a
            // reused cell that now holds another item shows the new thumbnail. CENTER_CROP fills
            // the square by cropping the longer side.
            AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        Glide.with(context).load(item.uri).into(this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { imageView -> Glide.with(imageView).load(item.uri).into(imageView) }
            )

            val context = AppContext.get()
            val fileLastModified = File(item.path).lastModified()
            val currentModify = Calendar.getInstance()
            val modifyDate = Calendar.getInstance()
            modifyDate.timeInMillis = fileLastModified
            val currentYear = currentModify.get(Calendar.YEAR)
            val modifyYear = modifyDate.get(Calendar.YEAR)
            // Only the year decides the format. A file modified in an earlier year than the
            // current one gets the numeric date. A file modified this year gets the abbreviated
            // month and day with no year. A timestamp in a later year also takes the second
            // branch.
            val modifyDateText = if (currentYear > modifyYear) {
                DateUtils.formatDateTime(
                    context,
                    fileLastModified,
                    DateUtils.FORMAT_NUMERIC_DATE
                )
            } else {
                DateUtils.formatDateTime(
                    context,
                    fileLastModified,
                    DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE
                )
            }
            Text(
                modifyDateText,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .background(Color(0x66000000), RoundedCornerShape(topStart = 4.dp)),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                item.displayName,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(Color(0x99000000), RoundedCornerShape(4.dp))
                    .padding(2.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
            // Audio gets no bottom label here, and MediaList never renders audio through this
            // cell.
            if (mediaType == MediaType.VIDEO) {
                Text(
                    DurationFormatter.format(item.duration),
                    modifier = Modifier.align(Alignment.BottomEnd),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            } else if (mediaType == MediaType.IMAGE) {
                // Width and height each go through formatDimension and are joined with an
                // asterisk.
                val resolution = item.resolution
                Text(
                    formatDimension(resolution.width) + "*" + formatDimension(resolution.height),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0x66000000), RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp)),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }


    /**
     * Chooses the layout by type. Audio becomes a vertical list of MediaItemView rows with 2dp
     * gaps. Video and images become a fixed three-column grid of MediaInfoRow cells with 8dp gaps.
     * The full list is passed to openMedia so the tapped item's position can be found in it.
     */
    @Composable
    fun MediaList(mediaType: MediaType, lists: List<MediaEntity>) {
        if (mediaType == MediaType.AUDIO) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                items(lists) { item ->
                    MediaItemView(item) { openMedia(item, lists) }
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(lists) { item ->
                    MediaInfoRow(item, mediaType) { openMedia(item, lists) }
                }
            }
        }
    }

    /**
     * Builds one tab's entries from its folder on disk. A file is kept only if it passes
     * MediaFileHelper.isSupported for the type, exists and is non-empty. Video entries are built
     * here with the path set and a duration looked up in fileInfoMap by absolute path. Image and
     * audio entries come from MediaFileHelper.createMediaEntity.
     */
    private fun loadMediaFiles(mediaType: MediaType, fileInfoMap: HashMap<String, Long>): ArrayList<MediaEntity> {
        val mediaDir = when (mediaType) {
            MediaType.VIDEO -> FilePaths.videoDir
            MediaType.AUDIO -> FilePaths.audioDir
            MediaType.IMAGE -> FilePaths.imageDir
        }
        // listFiles returns null when the folder is missing or is not a directory, and then this
        // empty list is returned. Otherwise the files are sorted newest first by comparing second
        // against first, so files modified at 300 and at 100 come out 300 first.
        val mediaItems = ArrayList<MediaEntity>()
        (mediaDir.listFiles(FileFilter { MediaFileHelper.isSupported(it, mediaType) }) ?: return mediaItems)
            .filter { it.exists() && it.length() > 0L }
            .sortedWith(Comparator { first, second -> second.lastModified().compareTo(first.lastModified()) })
            .forEach {
                val mediaItem = if (mediaType == MediaType.VIDEO) {
                    val videoItem = MediaEntity(Uri.fromFile(it), MediaFileHelper.getMimeType(it), it.name, it.length())
                    videoItem.path = it.absolutePath
                    // A path absent from the map leaves the duration at 0, and DurationFormatter
                    // then formats that 0 for the grid label.
                    videoItem.duration = fileInfoMap[it.absolutePath] ?: 0L
                    videoItem
                } else {
                    MediaFileHelper.createMediaEntity(it, false, mediaType, 4)
                }
                mediaItems.add(mediaItem)
            }
        return mediaItems
    }

    /**
     * Opens a tapped item. position is the item's index in the tab's list, found by equality. It
     * is -1 if the item is absent and the first match if equal entries repeat. A null mimeType
     * fails the image check through == true and falls to the other branch.
     */
    private fun openMedia(
        file: MediaEntity,
        items: List<MediaEntity>
    ) {
        val position = items.indexOf(file)
        // File-based images open in PhotoPlayActivity with every item's uri as a string plus the
        // tapped position, so the viewer can page through the whole tab.
        if (file.isFileBased() && file.mimeType?.startsWith("image/") == true) {
            val mediaItems = ArrayList<String>()
            mediaItems.addAll(items.map { it.uri.toString() })
            val intent = Intent(this, PhotoPlayActivity::class.java)
            intent.putExtra("position", position)
            intent.putStringArrayListExtra("vaultItem", mediaItems)
            NavigationHelper.startActivity(this, intent) { }
        } else {
            // Other items go to MediaFileHelper.openMedia from a coroutine in the activity's
            // lifecycle scope, so the call is cancelled if the activity is destroyed first.
            lifecycleScope.launch {
                MediaFileHelper.openMedia(this@MyFilesActivity, file, position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ContentPager() }
        // Content is set first so the screen shows at once. The lists are filled afterwards, in
        // the order video, image, audio, and all three loads share one map. A view model kept
        // across a recreation has its lists replaced, not added to.
        lifecycleScope.launch {
            // Queried once, before any list is rebuilt. All three loads receive the map, but only
            // the video branch of loadMediaFiles reads it.
            val fileInfoMap = MediaFileHelper.queryDurations(this@MyFilesActivity)
            viewModel.videoFiles.apply { clear(); addAll(loadMediaFiles(MediaType.VIDEO, fileInfoMap)) }
            viewModel.imageFiles.apply { clear(); addAll(loadMediaFiles(MediaType.IMAGE, fileInfoMap)) }
            viewModel.audioFiles.apply { clear(); addAll(loadMediaFiles(MediaType.AUDIO, fileInfoMap)) }
        }
    }

    companion object {
        /**
         * The page the tab row jumps to on first composition. In TabScreen's mapping, 0 is the
         * video page.
         */
        const val DEFAULT_TAB_INDEX = 0
    }
}
