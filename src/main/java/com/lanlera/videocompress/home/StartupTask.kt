package com.lanlera.videocompress.home

import com.lanlera.videocompress.CompressService
import com.lanlera.videocompress.HomeActivity
import kotlinx.coroutines.CoroutineScope

/** Startup work off the main thread: tells the model whether a compression is running. */
class StartupTask(private val activity: HomeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.viewModel.processing.postValue(CompressService.currentTask != null)
    }
}
