/*
 * Connects the compress settings activity's view fields to its layout and sends clicks on the
 * compress button to onClickCompress. The constructor assigns each view into the activity by id.
 * unbind clears those fields and the button listener, and a second unbind throws because the first
 * one clears target.
 */
package com.lanlera.videocompress.photo;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class PhotoCompressSetActivity_ViewBinding implements Unbinder {
  private PhotoCompressSetActivity target;

  private View btnCompressView;

  @UiThread
  public PhotoCompressSetActivity_ViewBinding(PhotoCompressSetActivity target) {
    // The one-argument form searches the whole window from its decor view, so any view in the
    // activity's content can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhotoCompressSetActivity_ViewBinding(final PhotoCompressSetActivity target,
      View source) {
    this.target = target;

    View view;
    // A missing id or a view of another type makes the lookup throw an IllegalStateException whose
    // message names the field.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
    target.tvQualityPercent = Utils.findRequiredViewAsType(source, R.id.tvQualityPercent, "field 'tvQualityPercent'", TextView.class);
    target.etWidth = Utils.findRequiredViewAsType(source, R.id.etWidth, "field 'etWidth'", EditText.class);
    target.etHeight = Utils.findRequiredViewAsType(source, R.id.etHeight, "field 'etHeight'", EditText.class);
    target.radioOriginal = Utils.findRequiredViewAsType(source, R.id.radioOriginal, "field 'radioOriginal'", RadioButton.class);
    target.radioCustom = Utils.findRequiredViewAsType(source, R.id.radioCustom, "field 'radioCustom'", RadioButton.class);
    target.adContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adContainer'", LinearLayout.class);
    target.adBannerContainer = Utils.findRequiredViewAsType(source, R.id.adBannerContainer, "field 'adBannerContainer'", FrameLayout.class);
    // The button has no field on the activity; its view is kept in btnCompressView only so unbind
    // can remove the listener.
    view = Utils.findRequiredView(source, R.id.btnCompress, "method 'onClickCompress'");
    btnCompressView = view;
    // The debouncing listener drops a second tap that arrives before the main thread re-enables
    // clicks, so a quick double tap starts a single compress task.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCompress();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoCompressSetActivity target = this.target;
    // target doubles as the bound flag: null means the bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seekBar = null;
    target.tvQualityPercent = null;
    target.etWidth = null;
    target.etHeight = null;
    target.radioOriginal = null;
    target.radioCustom = null;
    target.adContainer = null;
    target.adBannerContainer = null;

    // Removing the listener drops the reference to the activity that the anonymous listener holds
    // through the button.
    btnCompressView.setOnClickListener(null);
    btnCompressView = null;
  }
}
