package com.lanlera.billing

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import b.H_2
import b.I_2
import b.n_2
import g1.h_2
import h.m_2
import r1.c_2
import toolkit.UiUtils
import ui.InsetsHelper

class BillingDetailsActivity : m_2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val overIcon = h_2.getColor(this, R.color.colorIcon)
        n_2.a(
            this,
            I_2(
                overIcon,
                overIcon, 2, H_2.c
            ),
            I_2(
                overIcon,
                overIcon, 2, H_2.c
            )
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_billing_details)

        val cl_container = findViewById<View>(2131361921)
        InsetsHelper.applyPadding(cl_container, true, false, true, true)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        InsetsHelper.applyPadding(toolbar, false, true, false, false)

        toolbar.setNavigationOnClickListener { finish() }
        val navIcon = UiUtils.getDrawable(R.drawable.vector_drawable_forward)
        // Auto-mirroring flips the forward arrow in right-to-left layouts.
        navIcon.isAutoMirrored = true
        toolbar.navigationIcon = navIcon


        val billing_details = findViewById<TextView>(R.id.billing_details)
        val text = getString(R.string.billing_details)
        // The fromHtml overload that takes flags exists only from API 24 (N); older releases use
        // the one-argument form.
        billing_details.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                c_2.a(text, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(text)
            }
    }
}
