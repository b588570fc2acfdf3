/*
 * Implements a suspend function type, so a caller can run it as a coroutine block. invoke waits
 * for BillingManager.queryProducts, then fills the RecyclerView with one plain TextView row per
 * product. The scope argument is not used. Taps reach the purchase flow by casting activity to
 * PurchasesUpdatedListener, so the activity passed in must implement it or a tap throws
 * ClassCastException.
 */
package com.lanlera.videocompress.purchase

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the products on sale into the premium screen's list while its progress bar shows; a tap on
 * a product starts the purchase flow, whose result goes to the screen. The "restored" note shows
 * only when the purchase is already owned.
 */
class LoadProductsTask(
    private val progress: ContentLoadingProgressBar,
    private val list: RecyclerView,
    private val tvRestored: TextView,
    private val activity: Activity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        progress.show()
        // Suspends until the store answers; an empty result (no connection or an error) leaves an
        // empty list, not an error.
        val products = BillingManager.queryProducts()
        progress.hide()
        // Read once here, so a later change of the purchase state does not update the note.
        tvRestored.visibility = if (BillingManager.isPurchased()) View.VISIBLE else View.GONE
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = ProductAdapter(products)
    }

    private inner class ProductAdapter(val products: List<SkuDetails>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = TextView(parent.context)
            // 16 dp converted to pixels and truncated, e.g. density 2.0 gives 32 px.
            val pad = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f, parent.resources.displayMetrics
            ).toInt()
            view.setPadding(pad, pad, pad, pad)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val product = products[position]
            (holder.itemView as TextView).text = "${product.title}  ${product.price}"
            // The listener is set on every bind, so a recycled row launches the product at its
            // current position.
            holder.itemView.setOnClickListener {
                // The returned BillingResult is not read; with no client launchPurchase returns
                // null and nothing shows.
                BillingManager.launchPurchase(activity, product, activity as PurchasesUpdatedListener)
            }
        }

        override fun getItemCount() = products.size
    }
}
