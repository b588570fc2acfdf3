/*
 * Looks up the three views of a folder row by id inside the row's root view and stores them on the
 * holder, failing if any is missing or has the wrong type; unbind later clears them again.
 */
package com.lanlera.videocompress.photo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class PhotoAlbumFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PhotoAlbumFragment.PicsAdapter.ViewHolder target;

  public PhotoAlbumFragment$PicsAdapter$ViewHolder_ViewBinding(
      PhotoAlbumFragment.PicsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
  }

  @Override
  public void unbind() {
    PhotoAlbumFragment.PicsAdapter.ViewHolder target = this.target;
    // A second unbind call throws, since target is set to null on the first, so each binding can
    // be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.tvName = null;
    target.tvSize = null;
  }
}
