/*
 * Butter Knife binding for VideoRangeSelectActivity. It assigns the video view, the three labels
 * and the range bar from the source view, and calls onClickCompress from the compress button
 * through a debouncing listener. unbind clears them once and throws if called again.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaygoo.widget.RangeSeekBar;

public class VideoRangeSelectActivity_ViewBinding implements Unbinder {
    private VideoRangeSelectActivity target;
    private View compressView;

    /**
     * Looks views up under the window's decor view.
     */
    public VideoRangeSelectActivity_ViewBinding(VideoRangeSelectActivity target) {
            this(target, target.getWindow().getDecorView());
    }

    public VideoRangeSelectActivity_ViewBinding(final VideoRangeSelectActivity target, View view) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view's type does not
        // match.
        target.videoView = Utils.findRequiredViewAsType(view, R.id.videoView, "field 'videoView'", VideoView.class);
        target.tvPath = Utils.findRequiredViewAsType(view, R.id.tvPath, "field 'tvPath'", TextView.class);
        target.tvStartTime = Utils.findRequiredViewAsType(view, R.id.tvStartTime, "field 'tvStartTime'", TextView.class);
        target.tvEndTime = Utils.findRequiredViewAsType(view, R.id.tvEndTime, "field 'tvEndTime'", TextView.class);
        target.rangeSeekBar = Utils.findRequiredViewAsType(view, R.id.rangeSeekBar, "field 'rangeSeekBar'", RangeSeekBar.class);
        View view2;
        // The compress button has no field; only its listener is bound, and the view is kept so
        // unbind can remove it.
        view2 = Utils.findRequiredView(view, R.id.btnCompress, "method 'onClickCompress'");
        compressView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCompress();
            }
        });
    }

    @Override
    public void unbind() {
        VideoRangeSelectActivity target = this.target;
        // target is null after the first unbind, so a repeat call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.videoView = null;
        target.tvPath = null;
        target.tvStartTime = null;
        target.tvEndTime = null;
        target.rangeSeekBar = null;

        compressView.setOnClickListener(null);
        this.compressView = null;
    }
}
