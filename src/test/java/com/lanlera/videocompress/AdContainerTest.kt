package com.lanlera.videocompress

import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.TestStore
import com.lanlera.videocompress.purchase.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A screen with a banner and an MREC container, as the app's ad screens have. */
class AdScreen : BaseEmbedAdsActivity()

@RunWith(RobolectricTestRunner::class)
class AdContainerTest {

    @After
    fun tearDown() {
        TestStore.reset()
        PreferenceHelper.getInstance(ApplicationProvider.getApplicationContext()).prefs.edit().clear().commit()
    }

    /** No ad loads (the stand-ins have no fill): the banner's container stays hidden and the MREC's empty; once ads are bought, a resume empties the banner's too. */
    @Test
    fun adContainersShowNoUnfilledAdAndEmptyOnceAdsAreBought() {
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

        TestStore.grant(BillingManager.PRODUCT_REMOVE_ADS)
        ShadowLooper.idleMainLooper()
        controller.pause().resume()
        assertEquals(0, banner.childCount)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(View.GONE, mrec.visibility)
    }

    /** The daily gate: open for an unpaid user, shut at the day's ad-click limit, open again the next day. */
    @Test
    fun adGateShutsAtTheDailyClickLimitUntilTheNextDay() {
        val activity = Robolectric.buildActivity(AdScreen::class.java).setup().get()
        val config = AppConfig.getInstance(activity)
        assertTrue(config.canShowAds())

        repeat(PreferenceHelper.adClickLimit.toInt()) { config.recordAdClick() }
        assertFalse(config.canShowAds())

        val helper = PreferenceHelper.getInstance(activity)
        helper.setTodayAdClickTime(helper.todayAdClickTime - 24 * 3600 * 1000L)
        assertTrue(config.canShowAds())
        assertEquals(0, helper.todayAdClicks)
    }
}
