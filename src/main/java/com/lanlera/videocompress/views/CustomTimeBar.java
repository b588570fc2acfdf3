/*
 * ExoPlayer's DefaultTimeBar, except every buffered-position update is replaced by 0, so no
 * buffered segment is drawn past the start.
 */
package com.lanlera.videocompress.views;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import android.content.Context;
import android.util.AttributeSet;

public class CustomTimeBar extends DefaultTimeBar {

    public CustomTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, attrs);
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        super.setBufferedPosition(0);
    }
}
