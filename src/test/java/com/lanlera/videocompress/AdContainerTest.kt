package com.lanlera.videocompress

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A screen with a banner and an MREC container, as the app's ad screens have. */
class AdScreen : BaseEmbedAdsActivity()

@RunWith(RobolectricTestRunner::class)
class AdContainerTest {

    /** No ad loads (the stand-ins have no fill, and the app's own flags keep ads off): both stay empty and hidden. */
    @Test
    fun adContainersStayEmptyAndHiddenWhenNoAdLoads() {
        val controller = Robolectric.buildActivity(AdScreen::class.java).setup()
        val activity = controller.get()
        val banner = FrameLayout(activity).apply { visibility = View.GONE }
        val mrec = FrameLayout(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(banner); addView(mrec) })

        activity.loadBanner("banner-unit", "max-unit", banner)
        activity.showMrecAd(mrec)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, banner.visibility)
        assertEquals(0, mrec.childCount)

        controller.pause().resume()
        assertEquals(0, banner.childCount)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(View.GONE, mrec.visibility)
    }
}
