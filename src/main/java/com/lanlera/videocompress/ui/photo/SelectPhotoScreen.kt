/*
 * Renders the photo picker from state the caller owns: photoList, selectedList and showDialog all
 * come in as parameters. Each tap changes selectedList, so the title count, the OK button and the
 * grid marks recompose together. On confirm, the picks are sent as two parallel string lists in
 * selection order, uris under PhotoUris and paths under Photos. Index i of one list matches index
 * i of the other.
 */
package com.lanlera.videocompress.ui.photo

import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lanlera.videocompress.R
import com.lanlera.videocompress.model.MediaEntity
import com.lanlera.videocompress.photo.PhotoCompressSetActivity

/**
 * The photos of a folder in three columns; a tap picks or drops one. OK asks to confirm, then hands
 * the picked photos (uris and paths) to the compression settings.
 */
@Composable
fun SelectPhotoScreen(
    photoList: SnapshotStateList<MediaEntity>,
    activity: SelectPhotoActivity,
    showDialog: MutableState<Boolean>,
    selectedList: SnapshotStateList<MediaEntity>,
) {
    Scaffold(topBar = {
        activity.TopAppBarCompat(stringResource(R.string.select_photos) + "(${selectedList.size})", SelectPhotoActivity::class)
    }, floatingActionButton = {
        if (selectedList.isNotEmpty()) {
            // Shown only while something is picked, so the dialog cannot be opened here with an
            // empty selection.
            Button(onClick = { showDialog.value = true }) { Text(stringResource(R.string.ok)) }
        }
    }) { padding ->
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.padding(padding)) {
            // Keyed by MediaEntity.id, which must be unique within photoList.
            items(photoList, key = { it.id }) { item ->
                activity.ShowPhotoItem(item, item in selectedList) {
                    // Membership goes through equals and a linear search of the selection, and the
                    // same check decides the checked mark above.
                    if (item in selectedList) selectedList.remove(item) else selectedList.add(item)
                }
            }
        }
    }
    // Visibility lives in showDialog, so the dialog stays open across recompositions for as long
    // as the caller keeps that state.
    if (showDialog.value) {
        // Confirm closes the dialog before starting the settings screen and leaves the selection
        // as it is, so coming back shows the same picks.
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            text = { Text(stringResource(R.string.compress_photo) + "(${selectedList.size})") },
            confirmButton = {
                TextButton(onClick = {
                    showDialog.value = false
                    activity.startActivity(
                        Intent(activity, PhotoCompressSetActivity::class.java)
                            .putStringArrayListExtra("PhotoUris", ArrayList(selectedList.map { it.uri.toString() }))
                            .putStringArrayListExtra("Photos", ArrayList(selectedList.map { it.path }))
                    )
                }) { Text(stringResource(R.string.compress)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) { Text(stringResource(android.R.string.cancel)) }
            }
        )
    }
}
