package com.lanlera.videosplit.playerui

/** Told the position on the player's combined timeline, in milliseconds. */
fun interface ProgressListener {
    fun onProgressChanged(positionMs: Long)
}
