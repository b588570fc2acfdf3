/*
 * Routes player, click and layout events of a SimpleMediaPlayer to their reactions. Play-state
 * changes go to one PlaybackStateHandler, which runs the position ticker, and size changes rerun
 * the aspect-ratio update. A click on the full-screen toggle switches full screen. A click on any
 * other registered view toggles playback: it restarts from zero after the end and prepares an idle
 * player first.
 */
package com.lanlera.videosplit.playerui

import android.view.View
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.lanlera.videosplit.timeline.widget.SimpleMediaPlayer

/**
 * The player's listener: play state to the switcher, video size and layout changes to the surface
 * size, clicks on the switcher or surface to play/pause and on the toggle to full screen.
 */
class PlayerComponentListener(private val player: SimpleMediaPlayer) :
    Player.Listener, View.OnClickListener, View.OnLayoutChangeListener {

    private val stateHandler = PlaybackStateHandler(player)

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        stateHandler.onPlayingChanged(isPlaying)
    }

    /**
     * The ticker stops once playback stops, so its last report can fall short of the end; at the
     * end, the seek bar and listeners are set to the full duration instead.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            stateHandler.onPlayingChanged(false)
            player.updateSeekBarProgress(player.totalDurationMs)
            player.notifyProgressListeners(player.totalDurationMs)
        } else if (playbackState == Player.STATE_IDLE) {
            stateHandler.onPlayingChanged(false)
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        player.updateAspectRatio()
    }

    override fun onClick(v: View) {
        if (v === SimpleMediaPlayer.getToggleFrom(player)) {
            SimpleMediaPlayer.toggleFullScreen(player)
            return
        }
        val exoPlayer = SimpleMediaPlayer.getExoPlayerFrom(player)
        when {
            exoPlayer.isPlaying -> player.pausePlayback()
            exoPlayer.playbackState == Player.STATE_ENDED -> player.seekToPosition(0L, true)
            else -> {
                // An idle player has to be prepared before play() can start it.
                if (exoPlayer.playbackState == Player.STATE_IDLE) {
                    exoPlayer.prepare()
                }
                exoPlayer.play()
            }
        }
    }

    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            // Resized after this layout pass, not during it.
            player.post { player.updateAspectRatio() }
        }
    }
}
