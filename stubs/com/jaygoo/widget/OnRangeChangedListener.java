// Stand-in for OnRangeChangedListener of Jay-Goo's RangeSeekBar (com.github.Jay-Goo:RangeSeekBar, served
// only by JitPack, not here): the callbacks RangeSeekBar (stubs/) makes.
package com.jaygoo.widget;

public interface OnRangeChangedListener {
    /** The thumbs are at leftValue..rightValue; isFromUser is true while a finger drags one. */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    /** A finger took the left (isLeft) or the right thumb. */
    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    /** The finger let go of that thumb. */
    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
