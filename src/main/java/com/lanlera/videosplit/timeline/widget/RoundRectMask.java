/*
 * Paints opaque black over the parts of its area that fall outside a rounded rectangle, with each
 * corner enabled by its own flag. updatePath, run on every size change, traces the rounded outline
 * clockwise and subtracts it from the full view rectangle, leaving only the corner slivers that
 * onDraw fills. Nothing is drawn unless the radius is positive and at least one corner flag is
 * set.
 */
package com.lanlera.videosplit.timeline.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundRectMask extends View {
  public final RectF bounds = new RectF();
  public boolean bottomLeft;
  public boolean bottomRight;
  public float cornerArc;
  public float cornerRadius;
  public final float density = getResources().getDisplayMetrics().density;
  public final Paint paint;
  public final Path path = new Path();
  public boolean topLeft;
  public boolean topRight;

  public RoundRectMask(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The default radius is 2dp; at density 3.0 that is 6px, with a 12px bounding square for each
    // arc.
    cornerRadius = 2.0F * density;
    cornerArc = cornerRadius * 2.0F;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xff000000);
    paint.setStyle(Paint.Style.FILL);
  }

  public final boolean isClipEnabled() {
    // Gates both path building and drawing.
    return cornerRadius > 0.0F && (topLeft || topRight || bottomLeft || bottomRight);
  }

  // Builds a path covering the view outside the rounded corners.
  public final void updatePath() {
    if (isClipEnabled()) {
      bounds.left = 0;
      bounds.right = getWidth();
      bounds.top = 0;
      bounds.bottom = getHeight();
      path.reset();

      if (topLeft) {
        // Each enabled corner ends its incoming edge one radius short of the corner and adds a
        // 90-degree arc inside a square of side cornerArc; a disabled corner runs the line
        // straight to the corner point.
        path.moveTo(bounds.left, bounds.top + cornerRadius);
        // Arc angles follow the clockwise walk: 180 to 270 for top-left, 270 to 360 for top-right,
        // 0 to 90 for bottom-right and 90 to 180 for bottom-left.
        path.arcTo(new RectF(bounds.left, bounds.top, bounds.left + cornerArc, bounds.top + cornerArc),
            180.0F, 90.0F);
      } else {
        path.moveTo(bounds.left, bounds.top);
      }

      if (topRight) {
        path.lineTo(bounds.right - cornerRadius, bounds.top);
        path.arcTo(new RectF(bounds.right - cornerArc, bounds.top, bounds.right, bounds.top + cornerArc),
            270.0F, 90.0F);
      } else {
        path.lineTo(bounds.right, bounds.top);
      }

      if (bottomRight) {
        path.lineTo(bounds.right, bounds.bottom - cornerRadius);
        path.arcTo(
            new RectF(bounds.right - cornerArc, bounds.bottom - cornerArc, bounds.right, bounds.bottom),
            0.0F, 90.0F);
      } else {
        path.lineTo(bounds.right, bounds.bottom);
      }

      if (bottomLeft) {
        path.lineTo(bounds.left + cornerRadius, bounds.bottom);
        path.arcTo(new RectF(bounds.left, bounds.bottom - cornerArc, bounds.left + cornerArc, bounds.bottom),
            90.0F, 90.0F);
      } else {
        path.lineTo(bounds.left, bounds.bottom);
      }

      path.close();
      Path rectPath = new Path();
      // rectPath starts at the implicit origin (0,0), so these lines outline the full view
      // rectangle.
      rectPath.lineTo(getWidth(), 0.0F);
      rectPath.lineTo(getWidth(), getHeight());
      rectPath.lineTo(0.0F, getHeight());
      rectPath.close();
      // REVERSE_DIFFERENCE keeps rectPath minus the rounded outline, which is only the pieces
      // outside the enabled arcs.
      path.op(rectPath, Path.Op.REVERSE_DIFFERENCE);
    }
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (isClipEnabled()) {
      canvas.drawPath(path, paint);
    }
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updatePath();
  }

  /**
   * Changes only the fields; the path keeps its old shape until updatePath runs again on a size
   * change, and no redraw is requested.
   */
  public void setCornerRadiusDp(float dp) {
    cornerRadius = density * dp;
    cornerArc = cornerRadius * 2.0F;
  }
}
