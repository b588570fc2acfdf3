/*
 * Wires the grid cell's views into SelectPhotoFragment.PicsAdapter.ViewHolder. The constructor
 * looks up each required child of the inflated row by id, casts it to the field's type and assigns
 * it. unbind clears every field again. ButterKnife.bind(this, itemView) in the ViewHolder
 * constructor creates this binding.
 */
package com.lanlera.videocompress.photo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class SelectPhotoFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectPhotoFragment.PicsAdapter.ViewHolder target;

  public SelectPhotoFragment$PicsAdapter$ViewHolder_ViewBinding(SelectPhotoFragment.PicsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the row layout, and the quoted string names the
    // field in that error. imageCover is fetched as a plain View, so no cast is done for it.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.imageCover = Utils.findRequiredView(source, R.id.imageCover, "field 'imageCover'");
    target.imgSelect = Utils.findRequiredViewAsType(source, R.id.imgSelect, "field 'imgSelect'", ImageView.class);
  }

  @Override
  public void unbind() {
    SelectPhotoFragment.PicsAdapter.ViewHolder target = this.target;
    // Nulling target before the fields makes the binding single-use: a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.tvDuration = null;
    target.tvSize = null;
    target.tvDate = null;
    target.imageCover = null;
    target.imgSelect = null;
  }
}
