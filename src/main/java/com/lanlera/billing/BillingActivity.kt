/*
 * Shows the billing screen and passes the outcome of a purchase flow back to the activity that
 * started it. onCreate reads the display style, sets up the toolbar and a link to
 * BillingDetailsActivity, then does one of two things: it finishes at once when BillingManager
 * already reports a purchase, or it launches LoadProductsTask to fill the product list. Billing
 * callbacks reach onPurchasesUpdated, which records a result string that finish() then places in
 * the result Intent. onDestroy cancels the delayed finish and removes the activity from
 * BillingManager's flow listeners.
 */
package com.lanlera.billing

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.lanlera.videocompress.R
import com.lanlera.videocompress.purchase.BillingManager
import com.lanlera.videocompress.purchase.LoadProductsTask
import com.lanlera.videocompress.toolkit.UiUtils
import com.lanlera.videocompress.ui.InsetsHelper
import com.lanlera.videocompress.util.AppHandler
import com.lanlera.videocompress.util.Drawables
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

class BillingActivity : ComponentActivity(), PurchasesUpdatedListener {

    /**
     * Built once and reused, so onDestroy removes the Runnable that onPurchasesUpdated() posts.
     */
    private val pendingTask: Runnable by lazy(LazyThreadSafetyMode.NONE) {
        Runnable { finish() }
    }

    /**
     * Holds "None", "Success", "Cancel" or "Failure". It is only read by finish() when building
     * the result Intent.
     */
    private var purchaseResult = "None"
    /**
     * Clamped to 0 or 1 in onCreate. A value of 1 selects the backward navigation icon and the
     * slide-to-bottom exit animation.
     */
    private var dialogStyle = 0

    override fun finish() {
        val data = Intent()
        // The result extra is set before super.finish() so the caller receives it; it stays "None"
        // if onPurchasesUpdated() never runs.
        data.putExtra("key_result", purchaseResult)
        setResult(RESULT_OK, data)
        super.finish()
        // Style 1 gives no enter animation for the revealed activity and an exit toward the
        // bottom. Style 0 keeps the default transition.
        if (dialogStyle == 1) {
            overridePendingTransition(0, R.anim.view_out_to_bottom)
        }
    }

    /**
     * Response code 0 counts as success, 1 as a user cancellation and any other code as failure.
     * The purchases list is not read.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            0 -> {
                purchaseResult = "Success"
                UiUtils.showToast(0, getString(R.string.billing_action_success))
                val handler = AppHandler.handler
                // The finish runs 500 ms later on the shared AppHandler handler. Because
                // pendingTask is a single instance, onDestroy can remove this exact Runnable.
                handler.postDelayed(pendingTask, 500)
            }

            1 -> {
                //取消支付后处理
                purchaseResult = "Cancel"
                UiUtils.showToast(0, getString(R.string.billing_action_cancel))
            }

            else -> {
                //支付失败后处理
                purchaseResult = "Failure"
                UiUtils.showToast(0, getString(R.string.billing_action_error))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val color = ContextCompat.getColor(this, R.color.colorIcon)
        enableEdgeToEdge(
            SystemBarStyle.dark(
                color
            ),
            SystemBarStyle.dark(
                color
            )
        )
        super.onCreate(savedInstanceState)
        // The value is clamped to the range 0 to 1, so an extra of 5 becomes min(max(5, 0), 1) = 1
        // and -3 becomes 0. Saved state takes precedence over the intent, so a recreated activity
        // keeps its style.
        dialogStyle =
            min(
                max(
                    if (savedInstanceState != null)
                        savedInstanceState.getInt("key_style", 0)
                    else
                        intent.getIntExtra("key_style", 0), 0
                ), 1
            )
        setContentView(R.layout.layout_billing)

        val containerView = findViewById<View>(R.id.cl_container)!!
        InsetsHelper.applyPadding(containerView, true, false, true, true)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        InsetsHelper.applyPadding(toolbar, false, true, false, false)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // The backward arrow goes with the style-1 exit toward the bottom. isAutoMirrored flips
        // the icon in right-to-left layouts.
        val navIcon = ContextCompat.getDrawable(
            this,
            if (dialogStyle == 1)
                R.drawable.vector_drawable_backward
            else
                R.drawable.vector_drawable_forward
        )
        navIcon?.isAutoMirrored = true
        toolbar.setNavigationIcon(navIcon)
        val tvDetailsLink = findViewById<TextView>(R.id.uninstalling_tips_skip)!!
        // This is an assignment, so it replaces any existing paint flags with underline only.
        tvDetailsLink.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        val tipIcon = UiUtils.getDrawable(R.drawable.vector_drawable_tip_bulb)
        Drawables.tint(tipIcon, getColor(R.color.colorTipIcon))
        // setCompoundDrawables draws with the drawable's current bounds, so they must be set
        // first, at the intrinsic size.
        tipIcon.setBounds(
            0,
            0,
            tipIcon.intrinsicWidth,
            tipIcon.intrinsicHeight
        )
        tvDetailsLink.setCompoundDrawables(tipIcon, null, null, null)
        tvDetailsLink.setOnClickListener {
            startActivity(Intent(this, BillingDetailsActivity::class.java))
        }

        //已经付费的文字提示
        val tvRestoreSuccess = findViewById<TextView>(R.id.tv_product_restored)!!
        //用于呈现商品的列表，一般为可见内容
        val rySkuDetail = findViewById<RecyclerView>(R.id.billing_purchase_list)!!

        //如果已经付费，则直接提示感谢并退出，不进行后续数据加载
        if (BillingManager.isPurchased()) {
            UiUtils.showToast(0, UiUtils.getString(R.string.restored_purchases))
            // No purchase flow ran, so the result returned here is still "None".
            finish()
        } else {
            val progressBar = findViewById<ContentLoadingProgressBar>(R.id.load_process)!!
            // LoadProductsTask is the coroutine body. Running it in lifecycleScope cancels it when
            // the activity is destroyed.
            lifecycleScope.launch(
                block =
                LoadProductsTask(progressBar, rySkuDetail, tvRestoreSuccess, this)
            )
        }
    }

    override fun onDestroy() {
        // Without this removal, a pending delayed finish() could run on an already destroyed
        // activity.
        AppHandler.remove(pendingTask)
        BillingManager.removeFlowListener(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that onCreate reads it back after recreation instead of using the intent extra.
        outState.putInt("key_style", dialogStyle)
        super.onSaveInstanceState(outState)
    }
}
