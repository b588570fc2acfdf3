package com.lanlera.videocompress.home

import androidx.compose.animation.core.KeyframesSpec

/** The "BillingAnim" pulse: one second from the start alpha to the target, easing in the middle. */
class KeyframesBuilder : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        config.durationMillis = 1000
        config.delayMillis = 200
    }
}
