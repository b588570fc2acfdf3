/*
 * Turns user drags on a seek bar into seeks on a SimpleMediaPlayer. It pauses at touch start and
 * plays again at touch end only if the player was playing when the touch began.
 */
package com.lanlera.videosplit.playerui

import android.widget.SeekBar
import com.lanlera.videosplit.timeline.widget.SimpleMediaPlayer

/** Seeks the player as the user drags; playback pauses while dragging and resumes after. */
class SeekBarChangeListener(private val player: SimpleMediaPlayer) : SeekBar.OnSeekBarChangeListener {

    private var resumeAfterTracking = false

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser || seekBar.max <= 0) {
            return
        }
        // Scales progress to the combined duration: 60000 ms total, max 1000 and progress 250 give
        // 15000 ms. The max check above avoids dividing by zero.
        val position = (player.totalDurationMs * progress.toDouble() / seekBar.max).toLong()
        player.seekToPosition(position, SimpleMediaPlayer.getExoPlayerFrom(player).playWhenReady)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        resumeAfterTracking = SimpleMediaPlayer.getExoPlayerFrom(player).isPlaying
        player.pausePlayback()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (resumeAfterTracking) {
            SimpleMediaPlayer.getExoPlayerFrom(player).play()
        }
    }
}
