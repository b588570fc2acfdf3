/*
 * Copies remote config values into AppConfig once a fetch completes. A failed task changes
 * nothing. A successful one stores the flags and the remote version code, and recomputes the
 * blacklist flag only when the task's result is true.
 */
package com.lanlera.videocompress.home

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanlera.videocompress.AppConfig
import org.json.JSONObject

/** Applies the fetched remote settings (R.xml.config keys) to AppConfig, as BaseActivity does. */
class ConfigFetchListener(
    private val remoteConfig: FirebaseRemoteConfig,
    context: Context
) : OnCompleteListener<Boolean> {
    /**
     * The application context is kept, so the listener holds no reference to a passed activity.
     */
    private val context = context.applicationContext

    override fun onComplete(task: Task<Boolean>) {
        if (!task.isSuccessful) return
        AppConfig.maxAdClicksDaily = remoteConfig.getLong("max_ad_clicks_daily")
        AppConfig.canUseApp = remoteConfig.getBoolean("can_use_app")
        AppConfig.isAdmobPriority = remoteConfig.getBoolean("is_admob_priority")
        AppConfig.isAppLovinEnabled = remoteConfig.getBoolean("is_applovin_enable")
        val config = AppConfig.getInstance(context)
        config.setRemoteVersionCode(remoteConfig.getLong("vcode"))
        // The blacklist is recomputed only when activation changed the values.
        if (task.result == true) {
            // Text that is not JSON, or has no gaids key, becomes an empty string, which counts as
            // no blacklist. Example: a gaids value of "x1,x2" with a local gaid of "x2" sets the
            // flag.
            val gaids = runCatching { JSONObject(remoteConfig.getString("gaid_black_list")).getString("gaids") }
                .getOrDefault("")
            val local = config.gaid
            // Both strings must be non-empty, because every string contains the empty string and
            // an empty local gaid would otherwise match.
            config.setGaidBlacklisted(gaids.isNotEmpty() && local.isNotEmpty() && gaids.contains(local))
        }
    }
}
