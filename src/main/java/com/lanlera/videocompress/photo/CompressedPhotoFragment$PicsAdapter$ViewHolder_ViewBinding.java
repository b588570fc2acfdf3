/*
 * Connects a photo grid cell's view holder to its layout. The constructor finds the image, the two
 * labels, the cover view and the select icon by resource ID in the cell view and stores each one
 * in the holder. The unbind method sets them all back to null. The description string names the
 * field in the exception the lookup raises when a view is missing or has the wrong type.
 */
package com.lanlera.videocompress.photo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class CompressedPhotoFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CompressedPhotoFragment.PicsAdapter.ViewHolder target;

  public CompressedPhotoFragment$PicsAdapter$ViewHolder_ViewBinding(CompressedPhotoFragment.PicsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.imageCover = Utils.findRequiredView(source, R.id.imageCover, "field 'imageCover'");
    target.imgSelect = Utils.findRequiredViewAsType(source, R.id.imgSelect, "field 'imgSelect'", ImageView.class);
  }

  @Override
  public void unbind() {
    CompressedPhotoFragment.PicsAdapter.ViewHolder target = this.target;
    // The first unbind drops the target reference, so a second call finds it null and throws.
    // Bindings can therefore be cleared at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.tvDuration = null;
    target.tvSize = null;
    target.imageCover = null;
    target.imgSelect = null;
  }
}
