package com.lanlera.videosplit.playerui

import androidx.activity.OnBackPressedCallback
import com.lanlera.videosplit.timeline.widget.SimpleMediaPlayer

/** Enabled only while the player is full screen: back leaves full screen. */
class FullScreenBackPressedCallback(private val player: SimpleMediaPlayer) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        SimpleMediaPlayer.toggleFullScreen(player)
    }
}
