/*
 * Assigns the fragment's RecyclerView from the given root view by id, and fails if it is absent.
 * unbind clears the field, and a second call throws IllegalStateException.
 */
package com.lanlera.videocompress;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SelectRatioActivityFragment_ViewBinding implements Unbinder {
  private SelectRatioActivityFragment target;

  public SelectRatioActivityFragment_ViewBinding(SelectRatioActivityFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SelectRatioActivityFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
