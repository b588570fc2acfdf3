package utils

import android.content.pm.ApplicationInfo
import com.lanlera.videocompress.app.App

object DebugUtils {
    /** True when the app is built debuggable. */
    @JvmStatic
    fun isDebug(): Boolean =
        (App.getAppContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
