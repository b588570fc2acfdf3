/*
 * Robolectric tests for the billing screen against TestStore. With nothing bought, every purchase
 * result code ends the screen with RESULT_OK and a key_result text. With the remove-ads product
 * granted, the screen closes at once and shows the restored-purchases toast.
 */
package com.lanlera.billing

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.TestStore
import com.lanlera.videocompress.R
import com.lanlera.videocompress.purchase.BillingManager
import com.lanlera.videocompress.vip.VipManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingActivityTest {

    /**
     * TestStore keeps its grants between tests, so they are cleared after each one.
     */
    @After
    fun tearDown() = TestStore.reset()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /** The unpaid store offers nothing; each purchase result code comes back as its key_result. */
    @Test
    fun unpaidScreenReportsEachPurchaseResult() {
        ShadowLooper.idleMainLooper() // billing connection made by App.onCreate
        assertFalse(BillingManager.isPurchased())
        // A fresh activity is built for each code and destroyed at the loop's end, so one result
        // cannot affect the next. Its list is empty because the store offers no products.
        for ((code, expected) in listOf(1 to "Cancel", 7 to "Failure", 6 to "Failure", 0 to "Success")) {
            val controller = Robolectric.buildActivity(BillingActivity::class.java).setup()
            ShadowLooper.idleMainLooper()
            val activity = controller.get()
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.billing_purchase_list)!!.adapter!!.itemCount)
            assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tv_product_restored)!!.visibility)
            assertFalse(activity.isFinishing)

            activity.onPurchasesUpdated(result(code), null)
            // Only the success code closes the screen by itself, and not at once, so the main
            // looper is run 500 ms ahead. The other codes leave the screen open until close is
            // pressed.
            if (code == 0) {
                assertFalse(activity.isFinishing)
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
            } else {
                val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
                (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
                    .first { it is ImageButton }.performClick() // the navigation (close) button
            }
            // Whichever way the screen closed, its result is RESULT_OK and the outcome travels in
            // the key_result extra.
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertEquals(expected, shadowOf(activity).resultIntent.getStringExtra("key_result"))
            controller.destroy()
        }
    }

    /** Only the test's own purchase makes the user paid: the screen then closes as restored. */
    @Test
    fun purchaseSetByTestClosesScreenAsRestored() {
        ShadowLooper.idleMainLooper()
        // BillingManager sees the grant only after the main looper runs, hence the idle before
        // checking both BillingManager and VipManager.
        TestStore.grant(BillingManager.PRODUCT_REMOVE_ADS)
        ShadowLooper.idleMainLooper()
        assertTrue(BillingManager.isPurchased())
        assertTrue(VipManager.state.isVip())

        // The purchase is already known, so the screen finishes during setup.
        val activity = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(
            ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.restored_purchases),
            ShadowToast.getTextOfLatestToast()
        )
    }
}
