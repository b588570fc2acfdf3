package com.lanlera.videocompress.home

import com.lanlera.videocompress.PreferenceHelper
import com.lanlera.videocompress.util.AppContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The rate prompt's record in the app's preferences file. Changes made between the start of a
 * transaction (set [inTransaction], clear [pending]) and [endTransaction] are written together.
 */
object RatePrefs {
    @JvmField
    val pending = LinkedHashMap<String, Any>()

    @JvmField
    val inTransaction = AtomicBoolean(false)

    private val prefs get() = PreferenceHelper.getInstance(AppContext.get()).prefs

    var lastShowTime: Long
        get() = (pending["rate_last_show_time"] as Long?) ?: prefs.getLong("rate_last_show_time", 0L)
        set(value) = put("rate_last_show_time", value)

    var showCount: Int
        get() = (pending["rate_show_count"] as Int?) ?: prefs.getInt("rate_show_count", 0)
        set(value) = put("rate_show_count", value)

    /** Set once the user went to rate the app (PreferenceHelper.setHasRate). */
    val rated: Boolean
        get() = prefs.getBoolean("has_rate", false)

    private fun put(key: String, value: Any) {
        pending[key] = value
        if (!inTransaction.get()) endTransaction()
    }

    fun endTransaction() {
        val editor = prefs.edit()
        for ((key, value) in pending) {
            when (value) {
                is Long -> editor.putLong(key, value)
                is Int -> editor.putInt(key, value)
            }
        }
        editor.apply()
        pending.clear()
        inTransaction.set(false)
    }
}
