/*
 * Attaches the fragment's list, empty-state text and select button from its layout. The
 * constructor looks up the views and routes button clicks to onBtnSelectVideo; unbind undoes both.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VideoAlbumFragment_ViewBinding implements Unbinder {
  private VideoAlbumFragment target;

  private View btnSelectVideo;

  public VideoAlbumFragment_ViewBinding(final VideoAlbumFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnSelectVideo, "method 'onBtnSelectVideo'");
    btnSelectVideo = view;
    // The debouncing listener ignores clicks that arrive while an earlier one is still pending, so
    // a quick double tap opens one picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnSelectVideo();
      }
    });
  }

  @Override
  public void unbind() {
    VideoAlbumFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.empty = null;

    // The button is kept only so its listener, which captures the fragment, can be detached here.
    btnSelectVideo.setOnClickListener(null);
    btnSelectVideo = null;
  }
}
