/*
 * Sets the fragment's recyclerView field from the view with that ID when the fragment's layout is
 * bound, and clears it again on unbind. Unbinding twice throws IllegalStateException, because the
 * first call drops the target reference.
 */
package com.lanlera.videocompress.photo;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class CompressedPhotoFragment_ViewBinding implements Unbinder {
  private CompressedPhotoFragment target;

  public CompressedPhotoFragment_ViewBinding(CompressedPhotoFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CompressedPhotoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
