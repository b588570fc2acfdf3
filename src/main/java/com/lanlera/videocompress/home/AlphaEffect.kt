package com.lanlera.videocompress.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Starts the premium icon's pulse: the alpha target goes from 0.7 to fully opaque. */
class AlphaEffect(private val alphaTarget: MutableState<Float>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        alphaTarget.value = 1f
    }
}
