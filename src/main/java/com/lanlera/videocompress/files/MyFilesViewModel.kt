package com.lanlera.videocompress.files

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.lanlera.videocompress.R
import com.lanlera.videocompress.model.MediaEntity

/** The outputs My files lists, by kind, and its tab titles. */
class MyFilesViewModel : ViewModel() {
    val tabs = listOf(R.string.tab_video, R.string.tab_image, R.string.tab_audio)
    val videoFiles = mutableStateListOf<MediaEntity>()
    val imageFiles = mutableStateListOf<MediaEntity>()
    val audioFiles = mutableStateListOf<MediaEntity>()
}
