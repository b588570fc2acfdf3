package com.lanlera.videocompress.base

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** A BaseActivity showing one media item under a title bar with a back arrow. */
open class BaseMediaActivity : BaseActivity() {

    /** Window set-up before the content: edge to edge with the bar icons of the night mode. */
    open fun initView() {
        setupSystemBars()
    }

    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    fun AppTopBackBar(title: String, onNavigationIconClicked: () -> Unit) {
        TopAppBar(
            title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onNavigationIconClicked) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "back")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            )
        )
    }
}
