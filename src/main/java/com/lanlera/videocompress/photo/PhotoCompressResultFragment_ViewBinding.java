/*
 * Connects a result fragment's view fields to the views in its layout and sends clicks on two of
 * those views to the fragment's onClickDetail handler. The constructor looks up each view by id
 * and assigns it into the fragment. unbind later clears those fields and both click listeners.
 * Between the two calls the binding holds the target and the two clickable views, so unbind works
 * once after construction and throws on any later call.
 */
package com.lanlera.videocompress.photo;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class PhotoCompressResultFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private PhotoCompressResultFragment target;

  /**
   * Kept so unbind can remove the click listener from the same view it was set on.
   */
  private View llImagesView;

  /**
   * tvDetail has no field on the fragment, so this reference is the only way unbind reaches its
   * listener.
   */
  private View tvDetailView;

  @UiThread
  public PhotoCompressResultFragment_ViewBinding(final PhotoCompressResultFragment target,
      View source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType throws an IllegalStateException naming the field when the id is
    // missing from source or the view has another type, so the layout must hold all of these ids.
    target.imgBefore = Utils.findRequiredViewAsType(source, R.id.imgBefore, "field 'imgBefore'", ImageView.class);
    target.imgAfter = Utils.findRequiredViewAsType(source, R.id.imgAfter, "field 'imgAfter'", ImageView.class);
    target.tvResult = Utils.findRequiredViewAsType(source, R.id.tvResult, "field 'tvResult'", TextView.class);
    target.tvBeforeSize = Utils.findRequiredViewAsType(source, R.id.tvBeforeSize, "field 'tvBeforeSize'", TextView.class);
    target.tvAfterSize = Utils.findRequiredViewAsType(source, R.id.tvAfterSize, "field 'tvAfterSize'", TextView.class);
    target.tvSavedPath = Utils.findRequiredViewAsType(source, R.id.tvSavedPath, "field 'tvSavedPath'", TextView.class);
    // llImages is both a field and a click target, so it is found once as a plain View, cast for
    // the field and kept for unbind.
    view = Utils.findRequiredView(source, R.id.llImages, "field 'llImages' and method 'onClickDetail'");
    target.llImages = Utils.castView(view, R.id.llImages, "field 'llImages'", LinearLayout.class);
    llImagesView = view;
    // The debouncing listener ignores a repeat click that arrives before the main thread
    // re-enables clicks, so a quick double tap calls onClickDetail once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDetail(v);
      }
    });
    target.img1 = Utils.findRequiredViewAsType(source, R.id.img1, "field 'img1'", ImageView.class);
    target.img2 = Utils.findRequiredViewAsType(source, R.id.img2, "field 'img2'", ImageView.class);
    target.img3 = Utils.findRequiredViewAsType(source, R.id.img3, "field 'img3'", ImageView.class);
    target.img4 = Utils.findRequiredViewAsType(source, R.id.img4, "field 'img4'", ImageView.class);
    target.adContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adContainer'", LinearLayout.class);
    target.adBannerContainer = Utils.findRequiredViewAsType(source, R.id.adBannerContainer, "field 'adBannerContainer'", FrameLayout.class);
    // tvDetail and llImages both lead to the same onClickDetail handler.
    view = Utils.findRequiredView(source, R.id.tvDetail, "method 'onClickDetail'");
    tvDetailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDetail(v);
      }
    });
  }

  @Override
  public void unbind() {
    PhotoCompressResultFragment target = this.target;
    // A second unbind fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the fragment drop its references to the bound views.
    target.imgBefore = null;
    target.imgAfter = null;
    target.tvResult = null;
    target.tvBeforeSize = null;
    target.tvAfterSize = null;
    target.tvSavedPath = null;
    target.llImages = null;
    target.img1 = null;
    target.img2 = null;
    target.img3 = null;
    target.img4 = null;
    target.adContainer = null;
    target.adBannerContainer = null;

    // Listeners are removed from the views themselves, because each anonymous listener holds a
    // reference to the fragment.
    llImagesView.setOnClickListener(null);
    llImagesView = null;
    tvDetailView.setOnClickListener(null);
    tvDetailView = null;
  }
}
