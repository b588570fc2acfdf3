// Stand-in for RangeSeekBar of Jay-Goo's RangeSeekBar (com.github.Jay-Goo:RangeSeekBar, served only by
// JitPack, not here): a horizontal bar over [min, max] with two thumbs a finger drags, kept at least
// minInterval apart; only the members the app calls.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private float min, max = 100, minInterval;
    private float left, right = 100;
    private OnRangeChangedListener listener;
    private boolean dragging, draggingLeft;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        // The attrs reach only View here, so the library's own XML attributes, such as its range
        // and colours, are ignored; the real RangeSeekBar reads them.
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** The values the bar spans, and the least distance between the two thumbs. */
    public void setRange(float min, float max, float minInterval) {
        // This stub accepts any min, max and minInterval, unlike the library, which throws
        // IllegalArgumentException when max is not above min, when minInterval is negative, or
        // when minInterval is not below max minus min.
        this.min = min;
        this.max = max;
        this.minInterval = minInterval;
        left = Math.max(min, Math.min(left, max));
        right = Math.max(left, Math.min(right, max));
        invalidate();
    }

    /** Puts the thumbs at left and right (within the range, minInterval apart) and reports it. */
    public void setProgress(float left, float right) {
        this.left = Math.max(min, Math.min(left, max - minInterval));
        this.right = Math.min(max, Math.max(right, this.left + minInterval));
        invalidate();
        if (listener != null) listener.onRangeChanged(this, this.left, this.right, false);
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - trackStart());
    }

    private float xOf(float value) {
        return max > min ? trackStart() + (value - min) / (max - min) * trackWidth() : trackStart();
    }

    private float valueAt(float x) {
        return min + (x - trackStart()) / trackWidth() * (max - min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(event.getX() - xOf(left)), toRight = Math.abs(event.getX() - xOf(right));
                // thumbs on one spot: the side the finger is on decides
                draggingLeft = toLeft < toRight || (toLeft == toRight && event.getX() < xOf(left));
                dragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, draggingLeft);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                float value = valueAt(event.getX());
                if (draggingLeft) {
                    left = Math.max(min, Math.min(value, right - minInterval));
                } else {
                    right = Math.min(max, Math.max(value, left + minInterval));
                }
                invalidate();
                if (listener != null) listener.onRangeChanged(this, left, right, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                if (listener != null) listener.onStopTrackingTouch(this, draggingLeft);
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(trackStart(), cy, trackStart() + trackWidth(), cy, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(xOf(left), cy, xOf(right), cy, paint);
        paint.setColor(0xFF1E88E5);
        canvas.drawCircle(xOf(left), cy, thumbRadius, paint);
        paint.setColor(0xFFE53935);
        canvas.drawCircle(xOf(right), cy, thumbRadius, paint);
    }
}
