/*
 * Assigns PicGalleryFragment's mPager from the view with id viewPager and clears it on unbind. The
 * lookup fails if the view is missing or has the wrong type, and a second unbind throws.
 */
package com.lanlera.videocompress.photo;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.videocompress.R;

public class PicGalleryFragment_ViewBinding implements Unbinder {
    private PicGalleryFragment target;

    public PicGalleryFragment_ViewBinding(PicGalleryFragment target, View source) {
        this.target = target;

        target.mPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        PicGalleryFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPager = null;
    }
}
