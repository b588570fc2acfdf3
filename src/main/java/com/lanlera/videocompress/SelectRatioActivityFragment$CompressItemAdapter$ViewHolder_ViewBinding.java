/*
 * Wires the four TextViews of a compress list row to the ViewHolder's fields by id, and fails with
 * an exception if any id is missing or has the wrong view type. unbind nulls those fields and
 * drops the target, so it can run once only; a second call throws IllegalStateException.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SelectRatioActivityFragment$CompressItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectRatioActivityFragment.CompressItemAdapter.ViewHolder target;

  public SelectRatioActivityFragment$CompressItemAdapter$ViewHolder_ViewBinding(
      SelectRatioActivityFragment.CompressItemAdapter.ViewHolder target, View source) {
    this.target = target;

    target.tvPercent = Utils.findRequiredViewAsType(source, R.id.tvPercent, "field 'tvPercent'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.tvHint = Utils.findRequiredViewAsType(source, R.id.tvHint, "field 'tvHint'", TextView.class);
    target.tvResolution = Utils.findRequiredViewAsType(source, R.id.tvResolution, "field 'tvResolution'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectRatioActivityFragment.CompressItemAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPercent = null;
    target.tvSize = null;
    target.tvHint = null;
    target.tvResolution = null;
  }
}
