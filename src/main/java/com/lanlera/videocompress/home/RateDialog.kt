package com.lanlera.videocompress.home

import androidx.appcompat.app.AlertDialog
import com.lanlera.videocompress.HomeActivity
import com.lanlera.videocompress.PreferenceHelper
import com.lanlera.videocompress.R

/** Asks the user to rate the app; "rate now" opens the store page and records that they rated. */
class RateDialog(private val activity: HomeActivity) {
    fun show(): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.rate_title)
        .setMessage(R.string.rate_message)
        .setPositiveButton(R.string.rate_now) { _, _ ->
            PreferenceHelper.getInstance(activity).setHasRate(true)
            activity.openMarketPage(activity.packageName)
        }
        .setNegativeButton(R.string.do_later, null)
        .show()
}
