/*
 * Keeps the grid's photos in a snapshot state list, so adding or removing items recomposes the
 * grid without swapping the list.
 */
package com.lanlera.videocompress.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.model.MediaEntity

/** The compressed photos the grid shows. */
class CompressedPhotoActivityViewModel : ViewModel() {
    val mediaItems: SnapshotStateList<MediaEntity> = mutableStateListOf()
}
