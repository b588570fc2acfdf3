package com.lanlera.videocompress.home

import androidx.core.splashscreen.SplashScreen

/**
 * Keeps the splash screen up on a user launch until the launch work posted 300 ms after the start
 * (LaunchTask) is due; other starts drop it at once.
 */
class SplashKeepCondition(private val startMillis: Long, private val isUserLaunch: Boolean) :
    SplashScreen.KeepOnScreenCondition {
    override fun shouldKeepOnScreen(): Boolean =
        isUserLaunch && System.currentTimeMillis() - startMillis < 300
}
