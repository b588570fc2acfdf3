/*
 * Binds VideoCompressActivity's annotated view fields by id and wires the background button to
 * clickBackground; unbind later clears them again. Each lookup fails with an exception naming the
 * field or method when the view is missing or of the wrong type.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VideoCompressActivity_ViewBinding implements Unbinder {
    private VideoCompressActivity target;

    private View btnBackgroundView;

    public VideoCompressActivity_ViewBinding(VideoCompressActivity target) {
        // Uses the window's decor view as the root for all lookups.
        this(target, target.getWindow().getDecorView());
    }

    public VideoCompressActivity_ViewBinding(final VideoCompressActivity target, View source) {
        this.target = target;

        target.tvDestPath = Utils.findRequiredViewAsType(source, R.id.tvDestPath, "field 'tvDestPath'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tvProgress, "field 'tvProgress'", TextView.class);
        target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
        target.tvHint = Utils.findRequiredViewAsType(source, R.id.tvHint, "field 'tvHint'", TextView.class);
        target.adContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adContainer'", LinearLayout.class);
        target.adBannerContainer = Utils.findRequiredViewAsType(source, R.id.adBannerContainer, "field 'adBannerContainer'", LinearLayout.class);
        View view = Utils.findRequiredView(source, R.id.btnBackground, "method 'clickBackground'");
        btnBackgroundView = view;
        // A DebouncingOnClickListener drops rapid repeat clicks, so clickBackground runs once per
        // tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBackground();
            }
        });
    }

    @Override
    public void unbind() {
        VideoCompressActivity target = this.target;
        // A second unbind throws, because target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvDestPath = null;
        target.progressBar = null;
        target.tvProgress = null;
        target.tvSize = null;
        target.tvHint = null;
        target.adContainer = null;
        target.adBannerContainer = null;

        // Removes the click listener so the view no longer holds the activity.
        btnBackgroundView.setOnClickListener(null);
        btnBackgroundView = null;
    }
}
