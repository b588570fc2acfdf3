/*
 * Sets up a compression screen for a batch of photos whose content uri strings arrive in the
 * "PhotoUris" extra. onCreate opens each uri to read its byte size, builds PhotoItem entries and
 * fills the view model with the items and the total, smallest and largest sizes. It then picks a
 * default target size in KB from fixed steps, or a custom fallback for small files, and only after
 * that sets the Compose content. Without the extra the activity closes at once. PhotoPreview wraps
 * a platform EditText that shows a path and reports each edit back through onChange.
 */
package com.lanlera.videocompress.ui.photo

import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.widget.EditText
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.doAfterTextChanged
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.R
import com.lanlera.videocompress.theme.ContentSurface
import com.lanlera.videocompress.util.LogUtils
import java.util.ArrayList

class PhotoCompSetActivity : BaseActivity() {

    /**
     * Scoped to this activity by viewModels(), so the state filled in onCreate outlives
     * configuration changes.
     */
    val viewModel: PhotoCompSetViewModel by viewModels()

    @Composable
    fun Content() {
        ContentSurface(false, false) {
        }
    }

    @Composable
    fun PhotoPreview(path: String, onChange: (String) -> Unit) {
        // The factory below runs once per view, so its text listener reads this holder to always
        // call the latest onChange rather than the one captured first.
        val currentOnChange by rememberUpdatedState(onChange)
        val shape = RoundedCornerShape(4)
        // Compose colors are turned into ARGB ints because the platform EditText takes Android
        // color values.
        val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
        val backgroundColor = MaterialTheme.colorScheme.surface.toArgb()
        Box(
            modifier = Modifier
                .width(50.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline, shape)
                .background(MaterialTheme.colorScheme.surface, shape)
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            AndroidView(
                factory = { context ->
                    EditText(context).apply {
                        setTextColor(textColor)
                        setBackgroundColor(backgroundColor)
                        // The text is set before the listener is attached, so filling in the first
                        // path does not call onChange.
                        setText(path)
                        doAfterTextChanged { currentOnChange(it.toString()) }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                update = { view ->
                    view.setTextColor(textColor)
                    view.setBackgroundColor(backgroundColor)
                    if (view.text.toString() != path) {
                        view.setText(path)
                    }
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uriStrings = intent.getStringArrayListExtra("PhotoUris")
        title = getString(R.string.images_compress)
        if (uriStrings != null) {
            viewModel.photoUris.addAll(uriStrings)
            val totalCount = uriStrings.size
            title = getString(R.string.images_compress) + "(${totalCount})"
            val photoModels = ArrayList<PhotoItem>()
            var totalSize = 0L
            // minSize tracks the smallest nonzero size. Long.MAX_VALUE means none has been
            // seen yet.
            var minSize = Long.MAX_VALUE
            var maxSize = 0L
            for (uriStr in uriStrings) {
                try {
                    val uri = Uri.parse(uriStr)
                    val pfd = contentResolver.openFileDescriptor(uri, "r")
                    // A null descriptor counts as 0 bytes; use closes the descriptor once the size
                    // is read.
                    val size = pfd?.use { it.statSize } ?: 0L
                    totalSize += size
                    if (size > maxSize) {
                        maxSize = size
                    }
                    // Zero-byte files never become the minimum: for sizes 0, 3000 and 2000 the
                    // minimum ends at 2000.
                    if (size in 1 until minSize) {
                        minSize = size
                    }
                    val sizeText = Formatter.formatFileSize(LogUtils.getAppContext(), size)
                    photoModels.add(
                        PhotoItem(
                            uri,
                            size,
                            sizeText
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Turns the sentinel into 0 when no file had a nonzero size.
            val smallestFile = if (minSize == Long.MAX_VALUE) 0L else minSize
            viewModel.photoItems.value = photoModels
            viewModel.totalSize.value = totalSize
            viewModel.minSize.value = smallestFile
            viewModel.maxSize.value = maxSize
            val candidates = arrayListOf<Long>()
            // Keeps the KB steps whose byte count is below the largest file, and the list is
            // ascending, so the last one kept is the largest step that fits: for maxSize 307200
            // (300 KB) the steps 50, 100 and 200 pass, 500 fails, and the target becomes "200".
            for (size in arrayListOf(50L, 100L, 200L, 500L, 1024L)) {
                if (size * 1024 < maxSize) candidates.add(size)
            }
            if (!candidates.isEmpty()) {
                val largest = candidates.last()
                viewModel.targetSize.value = largest.toString()
            } else if (maxSize > 0L) {
                // Reached when the largest file is at most 50 KB: half its size in whole KB, but
                // at least 10. For 40960 bytes that is 40 / 2 = 20; for 10000 bytes it is 9 / 2 =
                // 4, raised to 10.
                val fallbackSize = maxOf(10L, maxSize / 1024L / 2)
                viewModel.customSizeEnabled.value = true
                viewModel.customSize.value = fallbackSize.toString()
                viewModel.targetSize.value = fallbackSize.toString()
            }
            // The view model is filled before this, so the first composition already sees the
            // sizes and target.
            setContent { Content() }
        } else {
            finish()
        }
    }
}
