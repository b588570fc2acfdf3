/*
 * Butter Knife binding for VideoPlayActivity. It finds each required view by id under a source
 * view, casts it and assigns it to the matching activity field. The share and delete buttons get
 * debouncing click listeners that call clickShare and onClickDelete. unbind clears the fields and
 * listeners, and it can succeed only once.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;

public class VideoPlayActivity_ViewBinding implements Unbinder {
    private VideoPlayActivity target;

    private View deleteView;

    private View shareView;

    /**
     * Without an explicit source, views are looked up under the window's decor view.
     */
    public VideoPlayActivity_ViewBinding(VideoPlayActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public VideoPlayActivity_ViewBinding(final VideoPlayActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the layout or the view has
        // another type. The quoted text names the field in that error.
        target.audioView = Utils.findRequiredViewAsType(source, R.id.audioView, "field 'audioView'", AudioView.class);
        target.musicView = Utils.findRequiredView(source, R.id.music, "field 'musicView'");
        target.tvPath = Utils.findRequiredViewAsType(source, R.id.tvPath, "field 'tvPath'", TextView.class);
        target.playerView = Utils.findRequiredViewAsType(source, R.id.playerView, "field 'playerView'", PlayerView.class);
        View view;
        // One view serves both the shareBtn field and the click method.
        view = Utils.findRequiredView(source, R.id.share, "field 'shareBtn' and method 'clickShare'");
        target.shareBtn = Utils.castView(view, R.id.share, "field 'shareBtn'", TextView.class);
        // Kept so unbind can remove the listener.
        shareView = view;
        // The debouncing listener ignores a click that follows another too closely, so one tap
        // cannot run clickShare twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickShare();
            }
        });
        view = Utils.findRequiredView(source, R.id.delete, "field 'deleteBtn' and method 'onClickDelete'");
        target.deleteBtn = Utils.castView(view, R.id.delete, "field 'deleteBtn'", TextView.class);
        deleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDelete();
            }
        });
        target.adBannerContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adBannerContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        VideoPlayActivity target = this.target;
        // A second unbind throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.audioView = null;
        target.musicView = null;
        target.tvPath = null;
        target.playerView = null;
        target.shareBtn = null;
        target.deleteBtn = null;
        target.adBannerContainer = null;

        shareView.setOnClickListener(null);
        this.shareView = null;
        deleteView.setOnClickListener(null);
        this.deleteView = null;
    }
}
