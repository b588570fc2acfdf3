package com.lanlera.videocompress.views;

import player.BaseTimeBar;

import android.content.Context;
import android.util.AttributeSet;

public class CustomTimeBar extends BaseTimeBar {

    public CustomTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs, attrs, 0);
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        // Always 0, so the bar never gets a buffered position from the player.
        super.setBufferedPosition(0);
    }
}
