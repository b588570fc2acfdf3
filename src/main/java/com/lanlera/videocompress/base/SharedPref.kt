package com.lanlera.videocompress.base

import android.content.Context
import com.lanlera.videocompress.PreferenceHelper

/** The app's one preferences store (PreferenceHelper's file and keys). */
fun Context.getSharedPref(): PreferenceHelper = PreferenceHelper.getInstance(this)
