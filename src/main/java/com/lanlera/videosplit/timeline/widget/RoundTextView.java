/*
 * Clips a text view's whole drawing to a rounded rectangle whose radius comes from the first
 * RoundTextView styleable attribute or from setRadius. Each draw with a positive radius rebuilds
 * the clip path from the canvas's current clip bounds and clips before the text view draws; with
 * radius 0 it draws unclipped. onSizeChanged and setRadius also refill the path, and setRadius
 * requests a redraw.
 */
package com.lanlera.videosplit.timeline.widget;

import com.lanlera.videocompress.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RoundTextView extends AppCompatTextView {
  public RectF bounds;
  public Path clipPath;
  public int radius = 0;
  public final Rect clipBounds = new Rect();
  
  public RoundTextView(Context context, AttributeSet attrs) {
    super(context,attrs,-1);
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView);
      radius = a.getDimensionPixelOffset(0, 0);
      a.recycle();
    }
    bounds = new RectF();
    clipPath = new Path();
  }

    @Override
    public final void draw(Canvas canvas) {
      if (radius > 0) {
        // Bounds come from the canvas clip at draw time rather than the view size, so the rounded
        // corners follow whatever region the canvas is clipped to.
        canvas.getClipBounds(clipBounds);
        bounds.set(clipBounds);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
      }
      super.draw(canvas);
    }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    bounds.set(0,0, w, h);

    if (clipPath == null) {
      bounds = new RectF();
      clipPath = new Path();
    }
    clipPath.reset();
    clipPath.addRoundRect(bounds, radius,radius, Path.Direction.CW);
  }

  public void setRadius(int radius) {
    this.radius = radius;
    if (clipPath == null) {
      bounds = new RectF();
      clipPath = new Path();
    }
    clipPath.reset();
    // Before the first size change bounds is still empty, so this path stays empty until
    // onSizeChanged or the next draw rebuilds it.
    clipPath.addRoundRect(bounds,this.radius,this.radius,Path.Direction.CW);
    invalidate();
  }

}
