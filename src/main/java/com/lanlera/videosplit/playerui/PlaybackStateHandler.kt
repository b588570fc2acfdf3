package com.lanlera.videosplit.playerui

import androidx.media3.common.Timeline
import com.lanlera.videosplit.timeline.widget.SimpleMediaPlayer

/**
 * Shows the playing state on the play/pause switcher (selected while playing) and, while playing,
 * moves the seek bar and tells the progress listeners the position every 100 ms.
 */
class PlaybackStateHandler(private val player: SimpleMediaPlayer) {

    private val ticker = object : Runnable {
        override fun run() {
            val position = combinedPosition()
            player.updateSeekBarProgress(position)
            player.notifyProgressListeners(position)
            if (SimpleMediaPlayer.getExoPlayerFrom(player).isPlaying) {
                player.postDelayed(this, 100L)
            }
        }
    }

    fun onPlayingChanged(playing: Boolean) {
        SimpleMediaPlayer.getSwitcherFrom(player).isSelected = playing
        player.removeCallbacks(ticker)
        if (playing) {
            player.post(ticker)
        }
    }

    /** The clips before the current one plus the position inside it. */
    private fun combinedPosition(): Long {
        val exoPlayer = SimpleMediaPlayer.getExoPlayerFrom(player)
        val timeline = exoPlayer.currentTimeline
        val window = Timeline.Window()
        var offset = 0L
        for (i in 0 until minOf(exoPlayer.currentMediaItemIndex, timeline.windowCount)) {
            offset += timeline.getWindow(i, window).durationMs
        }
        return offset + player.currentPositionMs
    }
}
