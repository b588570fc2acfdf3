package com.lanlera.videocompress.home

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.lanlera.videocompress.PreferenceHelper
import com.lanlera.videocompress.util.AppContext

/** The home screen's handle on the app's one preferences file (PreferenceHelper's). */
class AppPrefs private constructor(helper: PreferenceHelper) {
    @JvmField
    val prefs: SharedPreferences = helper.prefs

    @JvmField
    val editor: SharedPreferences.Editor = helper.editor

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = AppPrefs(PreferenceHelper.getInstance(context))

        /** The install is valid when Google Play installed the app; nothing in the app sets it. */
        @JvmStatic
        val isValid: Boolean
            get() {
                val context = AppContext.get()
                val installer = try {
                    if (Build.VERSION.SDK_INT >= 30) {
                        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                    } else {
                        @Suppress("DEPRECATION")
                        context.packageManager.getInstallerPackageName(context.packageName)
                    }
                } catch (e: Exception) {
                    null
                }
                return installer == "com.android.vending"
            }
    }
}
