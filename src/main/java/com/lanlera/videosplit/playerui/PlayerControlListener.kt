package com.lanlera.videosplit.playerui

/** Set by the host of a SimpleMediaPlayer; the player declares no calls on it. */
interface PlayerControlListener
