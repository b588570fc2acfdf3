/*
 * Shows a photo gallery fragment full screen under a toolbar, with a bottom bar of delete, info,
 * edit and share buttons that forward to the fragment. As PhotoControls it lets the fragment
 * toggle the controls or hide them after a delay. A main-thread handler orders the hiding: the app
 * bars go at once and the system bars 300 ms later, while showing cancels any pending system-bar
 * hide. controlsVisible records which state the controls are in, and both back and up finish the
 * activity.
 */
package com.lanlera.videocompress.ui.photo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.R
import com.lanlera.videocompress.photo.BasePhotoFragment
import com.lanlera.videocompress.photo.PhotoControls
import com.lanlera.videocompress.photo.PicGalleryFragment
import com.lanlera.videocompress.ui.InsetsHelper

class PhotoPlayActivity : BaseActivity(), PhotoControls {

    private lateinit var fragmentFrameLayout: FrameLayout
    private lateinit var llBottom: LinearLayout
    private lateinit var imgDelete: ImageButton
    private lateinit var mFragment: BasePhotoFragment
    private lateinit var actionBar: ActionBar
    private var controlsVisible = true

    /**
     * Posted with a delay by hideControls, so the status and navigation bars leave after the app
     * bars.
     */
    private val hideBarsRunnable = Runnable {
        WindowCompat.getInsetsController(window, fragmentFrameLayout)
            .hide(WindowInsetsCompat.Type.systemBars())
    }
    /**
     * Posted by toggleControls so the flag becomes true on the next pass of the main loop, after
     * the bars are shown.
     */
    private val showBarsRunnable = Runnable { controlsVisible = true }
    /**
     * Bound to the main looper, so every posted runnable touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val toggleBarsRunnable = Runnable { controlsVisible = !controlsVisible }

    private val hideControlsRunnable = Runnable { hideControls() }

    /** The page asks for the bars to hide after a delay, as the Java viewer does. */
    override fun scheduleHideControls(delay: Int) {
        // Removing first makes repeated calls restart the countdown instead of stacking: calls at
        // 0 and 1000 ms with a 3000 ms delay hide once, at 4000 ms.
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, delay.toLong())
    }

    /** A tap on the page shows the bars when hidden and hides them when shown. */
    override fun toggleControls() {
        if (!controlsVisible) {
            // Cancels a system-bar hide still pending from hideControls, which would otherwise
            // hide the bars again just after they are shown.
            handler.removeCallbacks(hideBarsRunnable)
            WindowCompat.getInsetsController(window, fragmentFrameLayout).show(WindowInsetsCompat.Type.systemBars())
            actionBar.show()
            llBottom.visibility = View.VISIBLE
            handler.post(showBarsRunnable)
        } else {
            hideControls()
        }
    }

    fun hideControls() {
        actionBar.hide()
        // Throws if the fragment has not been set yet
        mFragment
        llBottom.visibility = View.GONE
        controlsVisible = false
        // Drops a pending showBarsRunnable so it cannot flip controlsVisible back to true after
        // this hide.
        handler.removeCallbacks(showBarsRunnable)
        handler.postDelayed(hideBarsRunnable, 300L)
    }

    /**
     * Views with other ids are ignored; mFragment must already be set, as it is by onCreate.
     */
    fun handleControlClick(view: View) {
        when (view.id) {
            R.id.main_del -> mFragment.deleteItem()
            R.id.main_info -> mFragment.showDetails()
            R.id.main_edit -> mFragment.editItem()
            R.id.main_share -> mFragment.shareItem()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the system bars; the InsetsHelper calls below pad the
        // content and bottom bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_photo_play)
        title = ""
        fragmentFrameLayout = findViewById(R.id.fragment)
        llBottom = findViewById(R.id.menu_bottom)
        imgDelete = findViewById(R.id.main_del)
        val imgInfo = findViewById<ImageButton>(R.id.main_info)
        imgInfo.setOnClickListener { handleControlClick(it) }
        imgDelete.setOnClickListener { handleControlClick(it) }
        findViewById<View>(R.id.main_share).setOnClickListener { handleControlClick(it) }
        findViewById<View>(R.id.main_edit).setOnClickListener { handleControlClick(it) }
        val contentLayout = findViewById<View>(R.id.layout_content)
        InsetsHelper.applyPadding(contentLayout, true, true, true, false)
        InsetsHelper.applyPadding(llBottom, true, false, true, true)

        val toolbar = findViewById<Toolbar>(R.id.appbar)
        setSupportActionBar(toolbar)
        actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        // On a fresh start a new fragment is created; after recreation the fragment manager has
        // restored the old one, so it is looked up instead of adding a second.
        if (savedInstanceState == null) {
            val beginTransaction = supportFragmentManager.beginTransaction()
            val galleryFragment = PicGalleryFragment()
            // The fragment receives this activity's intent extras as its arguments.
            galleryFragment.arguments = intent.extras
            mFragment = galleryFragment
            beginTransaction.replace(R.id.fragment, galleryFragment, null)
            beginTransaction.commit()
        } else {
            // The cast throws if the fragment in R.id.fragment is not a BasePhotoFragment.
            mFragment = supportFragmentManager.findFragmentById(R.id.fragment) as BasePhotoFragment
        }

        // Back closes the viewer directly, whatever the fragment is showing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Routes up through the dispatcher so it reaches the same callback and finishes.
            onBackPressedDispatcher.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
