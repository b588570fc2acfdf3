/*
 * Finds the path label and the delete-audio checkbox by id and stores them on SelectRatioActivity.
 * unbind nulls both and refuses a second call with IllegalStateException.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SelectRatioActivity_ViewBinding implements Unbinder {
  private SelectRatioActivity target;

  /**
   * Uses the window's decor view as the root, so the lookup covers the whole content the activity
   * has set.
   */
  public SelectRatioActivity_ViewBinding(SelectRatioActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SelectRatioActivity_ViewBinding(SelectRatioActivity target, View source) {
    this.target = target;

    target.tvPath = Utils.findRequiredViewAsType(source, R.id.tvPath, "field 'tvPath'", TextView.class);
    target.cbDeleteAudio = Utils.findRequiredViewAsType(source, R.id.cbDeleteAudio, "field 'cbDeleteAudio'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SelectRatioActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPath = null;
    target.cbDeleteAudio = null;
  }
}
