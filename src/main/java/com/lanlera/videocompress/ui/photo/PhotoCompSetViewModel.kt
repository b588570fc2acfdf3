package com.lanlera.videocompress.ui.photo

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/** One photo to compress: its uri, its size in bytes and that size as text. */
data class PhotoItem(val uri: Uri, val size: Long, val sizeText: String)

/** The photos handed to the settings screen and the target size worked out for them (KB). */
class PhotoCompSetViewModel : ViewModel() {
    val photoUris: MutableList<String> = ArrayList()
    val photoItems: MutableState<List<PhotoItem>> = mutableStateOf(emptyList())
    val totalSize: MutableState<Long> = mutableStateOf(0L)
    val minSize: MutableState<Long> = mutableStateOf(0L)
    val maxSize: MutableState<Long> = mutableStateOf(0L)
    val targetSize: MutableState<String> = mutableStateOf("")
    val customSizeEnabled: MutableState<Boolean> = mutableStateOf(false)
    val customSize: MutableState<String> = mutableStateOf("")
}
