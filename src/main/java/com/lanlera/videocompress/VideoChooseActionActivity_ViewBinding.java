/*
 * Connects VideoChooseActionActivity's @BindView fields and @OnClick methods to views found under
 * a root view. The constructor looks up each view by id, writes it into the activity's field or
 * keeps it here, and wraps each click handler in a DebouncingOnClickListener. unbind() undoes this
 * and may be called only once. The findRequired lookups throw when an id is missing, so the layout
 * must contain every bound view.
 */
package com.lanlera.videocompress;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VideoChooseActionActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; unbind() nulls it and checks it to reject a second call.
   */
  private VideoChooseActionActivity target;

  /**
   * Clickable views are kept so unbind() can remove their listeners; only btnEditor is also stored
   * in an activity field.
   */
  private View editorView;
  private View compressView;
  private View cutView;
  private View playView;
  private View deleteView;
  private View shareView;
  private View fastForwardView;
  private View mp3View;

  /**
   * Uses the window's decor view as the root, so the activity's content view must already be set.
   */
  public VideoChooseActionActivity_ViewBinding(VideoChooseActionActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  public VideoChooseActionActivity_ViewBinding(final VideoChooseActionActivity target, View source) {
    this.target = target;

    View view;
    target.tvPath = Utils.findRequiredViewAsType(source, R.id.tvPath, "field 'tvPath'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.adContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adContainer'", FrameLayout.class);
    target.btnAd = Utils.findRequiredViewAsType(source, R.id.btnAd, "field 'btnAd'", TextView.class);
    // btnEditor is both a field and a click target, so it is found once as a View, cast for the
    // field, and reused for the listener.
    view = Utils.findRequiredView(source, R.id.btnEditor, "field 'btnEditor' and method 'onClickEditor'");
    target.btnEditor = Utils.castView(view, R.id.btnEditor, "field 'btnEditor'", Button.class);
    editorView = view;
    // Debouncing listeners suppress rapid repeat clicks, so a double tap does not start an action
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to Button to match onClickEditor's parameter, which
        // reads the view's tag.
        target.onClickEditor(Utils.castParam(p0, "doClick", 0, "onClickEditor", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCompress, "method 'onClickCompress'");
    compressView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCompress();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCut, "method 'onClickCut'");
    cutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCut();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPlay, "method 'onClickPlay'");
    playView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPlay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDelete, "method 'onClickDelete'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnShare, "method 'onClickShare'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFF, "method 'onClickFF'");
    fastForwardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFF();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMp3, "method 'onClickMp3'");
    mp3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMp3();
      }
    });
  }

  @Override
  public void unbind() {
    VideoChooseActionActivity target = this.target;
    // A second unbind() fails here because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to the views of the discarded layout.
    target.tvPath = null;
    target.imageView = null;
    target.tvDuration = null;
    target.tvSize = null;
    target.adContainer = null;
    target.btnAd = null;
    target.btnEditor = null;

    // Removing listeners cuts each view's link back to the activity through its anonymous
    // listener.
    editorView.setOnClickListener(null);
    editorView = null;
    compressView.setOnClickListener(null);
    compressView = null;
    cutView.setOnClickListener(null);
    cutView = null;
    playView.setOnClickListener(null);
    playView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    fastForwardView.setOnClickListener(null);
    fastForwardView = null;
    mp3View.setOnClickListener(null);
    mp3View = null;
  }
}
