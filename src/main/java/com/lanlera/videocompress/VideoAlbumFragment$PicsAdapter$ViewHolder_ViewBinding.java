/*
 * Binds a folder-list row's image view and two text views into the holder's fields from its item
 * view, and clears them on unbind. Each lookup throws at bind time if the view is missing or has
 * another type.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VideoAlbumFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VideoAlbumFragment.PicsAdapter.ViewHolder target;

  public VideoAlbumFragment$PicsAdapter$ViewHolder_ViewBinding(
      VideoAlbumFragment.PicsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoAlbumFragment.PicsAdapter.ViewHolder target = this.target;
    // A second unbind is rejected, so the target reference is dropped before its fields are
    // nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.tvName = null;
    target.tvSize = null;
  }
}
