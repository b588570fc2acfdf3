/*
 * Shows the output files as rows of name, size and folder, and deletes one output from both the
 * media store and the disk. Each row reads its file through File while it is composed. Size and
 * folder therefore reflect the disk at that moment, and a missing file shows a size of 0.
 */
package com.lanlera.videocompress.process

import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lanlera.videocompress.R
import com.lanlera.videocompress.app.App
import com.lanlera.videocompress.files.FileUtils
import java.io.File

/** One row per output file: its name, size and folder. */
@Composable
fun ResultMediaListContent(paths: List<String>, modifier: Modifier = Modifier) {
    LazyColumn(modifier) {
        // Paths double as item keys, so the same path must not appear twice, or LazyColumn fails
        // on the duplicate key.
        items(paths, key = { it }) { path ->
            val file = File(path)
            Row(
                Modifier.fillMaxWidth().padding(16.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Image(painterResource(R.drawable.ic_result_file), null, Modifier.size(40.dp))
                Column {
                    Text(file.name, style = MaterialTheme.typography.titleMedium)
                    // file.parent is null for a bare file name; then only the size shows.
                    Text(
                        "${FileUtils.getFileSizeDisplay(file.length())}  ${file.parent ?: ""}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/** Deletes the file and its media store row. */
fun delFile(path: String) {
    // The media store delete is best effort: any exception is swallowed, so the file on disk is
    // still removed below.
    try {
        App.getAppContext().contentResolver.delete(
            MediaStore.Files.getContentUri("external"), "${MediaStore.MediaColumns.DATA}=?", arrayOf(path)
        )
    } catch (_: Exception) {
    }
    val file = File(path)
    if (file.exists()) {
        file.delete()
    }
}
