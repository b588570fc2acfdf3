package com.lanlera.videocompress.coroutine

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs a task in the activity's lifecycle scope (cancelled when the activity is destroyed). */
object Launcher {
    @JvmStatic
    fun launchIn(activity: ComponentActivity, task: suspend CoroutineScope.() -> Unit): Job =
        activity.lifecycleScope.launch(block = task)
}
