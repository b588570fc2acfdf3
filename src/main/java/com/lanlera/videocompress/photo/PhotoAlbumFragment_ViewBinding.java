/*
 * Binds the album fragment's list and empty-text views by id and sends clicks on the select button
 * to onBtnSelectVideo through a debouncing listener; unbind sets the fields to null and removes
 * the listener.
 */
package com.lanlera.videocompress.photo;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class PhotoAlbumFragment_ViewBinding implements Unbinder {
  private PhotoAlbumFragment target;

  /**
   * Kept so unbind can detach the click listener from the same button.
   */
  private View viewSelectVideo;

  public PhotoAlbumFragment_ViewBinding(final PhotoAlbumFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnSelectVideo, "method 'onBtnSelectVideo'");
    viewSelectVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnSelectVideo();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoAlbumFragment target = this.target;
    // Throws on a second unbind, because target was set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.empty = null;

    viewSelectVideo.setOnClickListener(null);
    viewSelectVideo = null;
  }
}
