/*
 * Holds the folder list as Compose state, so assigning a new list recomposes the screen.
 */
package com.lanlera.videocompress.video

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/** The folders that PickVideoDirActivity lists. */
class PickVideoDirViewModel : ViewModel() {
    val folders = mutableStateOf<List<VideoFolderInfo>>(emptyList())
}
