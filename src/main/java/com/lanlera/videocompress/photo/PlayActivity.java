/*
 * Full-screen photo viewer opened for a result with a list of photo URI strings and a start
 * position. It hosts a PicGalleryFragment built from its own intent extras and forwards the bottom
 * bar's details, delete, share and edit buttons to it. It also owns the visibility of the toolbar,
 * the bottom bar and the system bars, with controlsVisible holding the current state. A
 * main-thread Handler runs delayed runnables: hiding the controls enters immersive mode 300 ms
 * later, and showing them clears the hide flags at once and brings the bars back 300 ms later.
 * hideControls cancels a pending show, and showControls cancels a pending immersive switch.
 */
package com.lanlera.videocompress.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.videocompress.MediaBaseActivity;
import com.lanlera.videocompress.R;

import java.util.ArrayList;

public class PlayActivity extends MediaBaseActivity implements PhotoControls {

    @BindView(R.id.toolbar2)
    protected ActionMenuView actionMenuView;

    @BindView(R.id.fragment)
    protected FrameLayout frameLayout;

    @BindView(R.id.llBottom)
    protected LinearLayout llBottom;

    /**
     * Set in onCreate, either newly created or found again in the fragment manager after
     * recreation.
     */
    BasePhotoFragment fragment;

    private ActionBar actionBar;

    /**
     * Starts true because the bars are visible when the activity opens. toggleControls reads it to
     * choose a direction.
     */
    private boolean controlsVisible = true;

    /**
     * Hides the status and navigation bars. The LAYOUT_ flags keep content laid out full screen so
     * it does not move when the bars go, and IMMERSIVE lets an edge swipe bring the bars back.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    };

    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (actionBar != null)
                actionBar.show();
            if (fragment != null)
                fragment.showOverlay();
            llBottom.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Created during activity construction, so the runnables run on the main thread where views
     * may be touched.
     */
    private final Handler handler = new Handler();

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private BasePhotoFragment createFragment() {
        return PicGalleryFragment.newInstance(getIntent().getExtras());
    }

    /**
     * The extra keys match the ones PicGalleryFragment.onCreate reads. The result arrives in the
     * caller with request code 123.
     */
    public static void launch(Activity activity, ArrayList<String> paths, int position) {
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("vaultItem", paths);
        activity.startActivityForResult(intent, 123);
    }

    /**
     * Removing the pending runnable first means only the latest call counts. For example, a call
     * with 500 followed 100 ms later by a call with 200 hides the controls once, 300 ms after the
     * first call.
     */
    public void scheduleHideControls(int delay) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    public void hideControls() {
        if (actionBar != null)
            actionBar.hide();
        if (fragment != null)
            fragment.hideOverlay();
        llBottom.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showControlsRunnable);
        // The system bars go 300 ms after the app's own bars are hidden.
        handler.postDelayed(hideSystemUiRunnable, 300L);
    }

    /**
     * On KitKat the status bar is made translucent. From Lollipop that flag is cleared again, and
     * the window draws transparent status and navigation bar backgrounds itself.
     */
    protected void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void showControls() {
        // Keeps the full-screen layout flags but drops the hide flags, so the system bars come
        // back without the content shifting.
        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        controlsVisible = true;
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showControlsRunnable, 300L);
    }

    public void toggleControls() {
        if (controlsVisible)
            hideControls();
        else
            showControls();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick({R.id.imgDetails, R.id.imgDelete, R.id.imgShare, R.id.imgEdit})
    public void onClickMenu(View view) {
        // Each button id matches exactly one branch, so one action runs per click.
        int id = view.getId();
        if (id == R.id.imgDetails) {
            fragment.showDetails();
        }
        if (id == R.id.imgDelete) {
            fragment.deleteItem();
        }
        if (id == R.id.imgShare) {
            fragment.shareItem();
        }
        if (id == R.id.imgEdit) {
            fragment.editItem();
        }
    }

    @BindView(R.id.imgDelete)
    protected ImageButton imgDelete;

    @BindView(R.id.imgDetails)
    protected ImageButton imgDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView.
        setTransparentStatusBar();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pic_view_layout);

        setTitle("");

        ButterKnife.bind(this);

        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager has already restored the fragment. Looking it up
        // by container id reuses that instance instead of adding a second one.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = createFragment();
            ft.replace(R.id.fragment, fragment);
            ft.commit();
        } else {
            fragment = (BasePhotoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
    }
}
