/*
 * Binds PlayActivity's action menu view, frame, bottom bar and delete and details buttons to its
 * fields, and routes clicks on the delete, details, share and edit buttons to onClickMenu through
 * debouncing listeners. The one-argument constructor searches the window's decor view. The four
 * clickable views are kept so unbind can remove their listeners. unbind also clears the activity's
 * bound fields and throws if called a second time.
 */
package com.lanlera.videocompress.photo;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionMenuView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class PlayActivity_ViewBinding implements Unbinder {
    private PlayActivity target;

    /**
     * Kept only so unbind can detach the click listeners, since share and edit have no field in
     * the activity.
     */
    private View viewImgDelete;
    private View viewImgDetails;
    private View viewImgShare;
    private View viewImgEdit;

    public PlayActivity_ViewBinding(PlayActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public PlayActivity_ViewBinding(final PlayActivity target, View source) {
        this.target = target;

        target.actionMenuView = Utils.findRequiredViewAsType(source, R.id.toolbar2, "field 'actionMenuView'", ActionMenuView.class);
        target.frameLayout = Utils.findRequiredViewAsType(source, R.id.fragment, "field 'frameLayout'", FrameLayout.class);
        target.llBottom = Utils.findRequiredViewAsType(source, R.id.llBottom, "field 'llBottom'", LinearLayout.class);
        View view;
        // One lookup serves both the imgDelete field and its click handler.
        view = Utils.findRequiredView(source, R.id.imgDelete, "field 'imgDelete' and method 'onClickMenu'");
        target.imgDelete = Utils.castView(view, R.id.imgDelete, "field 'imgDelete'", ImageButton.class);
        viewImgDelete = view;
        // The binding library's debouncing listener, which forwards every button's click to the
        // single onClickMenu.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickMenu(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.imgDetails, "field 'imgDetails' and method 'onClickMenu'");
        target.imgDetails = Utils.castView(view, R.id.imgDetails, "field 'imgDetails'", ImageButton.class);
        viewImgDetails = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickMenu(clicked);
            }
        });
        // Share and edit are wired for clicks only and are not assigned to activity fields.
        view = Utils.findRequiredView(source, R.id.imgShare, "method 'onClickMenu'");
        viewImgShare = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickMenu(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.imgEdit, "method 'onClickMenu'");
        viewImgEdit = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickMenu(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        PlayActivity target = this.target;
        // A second unbind throws instead of failing on the already-cleared views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.actionMenuView = null;
        target.frameLayout = null;
        target.llBottom = null;
        target.imgDelete = null;
        target.imgDetails = null;

        // Detaching the listeners stops the views from calling back into the activity after
        // unbind.
        viewImgDelete.setOnClickListener(null);
        viewImgDelete = null;
        viewImgDetails.setOnClickListener(null);
        viewImgDetails = null;
        viewImgShare.setOnClickListener(null);
        viewImgShare = null;
        viewImgEdit.setOnClickListener(null);
        viewImgEdit = null;
    }
}
