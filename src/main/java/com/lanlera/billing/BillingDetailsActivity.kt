/*
 * Displays the billing details string as formatted HTML under a toolbar whose navigation button
 * closes the screen. onCreate sets both system bars to the dark style in the icon colour before
 * super.onCreate. It then applies inset padding to the container and the toolbar and converts the
 * string resource from HTML.
 */
package com.lanlera.billing

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.lanlera.videocompress.R
import com.lanlera.videocompress.toolkit.UiUtils
import com.lanlera.videocompress.ui.InsetsHelper

class BillingDetailsActivity : AppCompatActivity() {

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
        setContentView(R.layout.layout_billing_details)

        val containerView = findViewById<View>(R.id.cl_container)!!
        InsetsHelper.applyPadding(containerView, true, false, true, true)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        InsetsHelper.applyPadding(toolbar, false, true, false, false)

        // The forward icon is used here even though the button closes the screen. It is mirrored
        // automatically in right-to-left layouts.
        toolbar.setNavigationOnClickListener { finish() }
        val navIcon = UiUtils.getDrawable(R.drawable.vector_drawable_forward)
        navIcon.isAutoMirrored = true
        toolbar.navigationIcon = navIcon


        val tvDetails = findViewById<TextView>(R.id.billing_details)!!
        val text = getString(R.string.billing_details)
        // API 24 and above use HtmlCompat with legacy mode. Older versions use the one-argument
        // Html.fromHtml, which takes no mode flag.
        tvDetails.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(text)
            }
    }
}
