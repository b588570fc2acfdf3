package com.lanlera.videocompress.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.lanlera.videocompress.AppConfig
import com.lanlera.videocompress.AppPreferences
import com.lanlera.videocompress.VideoContentJob
import com.lanlera.videocompress.ads.AppOpenManager
import com.lanlera.videocompress.ads.MaxAppOpenManager
import com.lanlera.videocompress.purchase.BillingManager

/** The app's Application: holds the application context that the code reads globally. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        BillingManager.init(this)
        // The app-open ad of the network remote config picks (AppLovin MAX or AdMob).
        if (AppConfig.isAppLovinEnabled) {
            MaxAppOpenManager(this)
        } else {
            val appOpenManager = AppOpenManager()
            registerActivityLifecycleCallbacks(appOpenManager)
            ProcessLifecycleOwner.get().lifecycle.addObserver(appOpenManager)
        }
        // New camera videos are watched while the settings switch is on.
        if (AppPreferences.getInstance(this).isNewVideoDetectionEnabled) {
            VideoContentJob.scheduleJob(this)
        }
    }

    companion object {
        private lateinit var context: Context

        @JvmStatic
        fun getAppContext(): Context = context
    }
}
