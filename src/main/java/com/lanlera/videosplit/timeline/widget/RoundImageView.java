/*
 * Draws an image view with rounded corners by masking. onSizeChanged records the view bounds and
 * rebuilds an alpha-only bitmap holding a filled rounded rectangle; draw renders the normal image
 * into an offscreen layer and then blends that mask over it with DST_IN, so only pixels under the
 * mask's opaque area survive. setRadius rebuilds the mask and requests a redraw.
 */
package com.lanlera.videosplit.timeline.widget;

import com.lanlera.videocompress.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {
  public final PorterDuffXfermode xfermode;
  public int radius = 0;
  public RectF bounds;
  public Bitmap bitmap;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public RoundImageView(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffffffff);
    xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
      // Radius is read in pixels from the first RoundImageView styleable attribute, defaulting to
      // 0.
      radius = a.getDimensionPixelOffset(0, 0);
      a.recycle();
    }
  }

  @Override
  public final void draw(Canvas canvas) {

    // The offscreen layer confines the DST_IN blend to this view's own pixels; without it the mask
    // would also cut into whatever was already on the canvas.
    final int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
    // Dst
    super.draw(canvas);

    // Src
    if (bitmap != null && !bitmap.isRecycled()) {
      // DST_IN keeps destination pixels scaled by the mask's alpha, so corners outside the rounded
      // rect become transparent; with no mask the image draws unclipped.
      paint.setXfermode(xfermode);
      canvas.drawBitmap(bitmap, 0, 0, paint);//src 绘制在幕布上
      paint.setXfermode(null);
    }

    canvas.restoreToCount(saved);//取消混合模式
  }

  // Rebuilds the rounded-rect alpha mask at the current measured size.
  public final void rebuildMask() {
    final int w = getMeasuredWidth();
    final int h = getMeasuredHeight();
    // Before layout the measured size is 0, and createBitmap rejects zero sizes, so no mask is
    // built then.
    if (w != 0 && h != 0) {
      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
      Canvas canvas = new Canvas(bitmap);

      // The paint is opaque white, so mask alpha is full inside the rounded rect and zero outside.
      canvas.drawRoundRect(bounds, radius, radius, paint);
    }
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    bounds = new RectF(0, 0, w, h);
    rebuildMask();
  }

  public void setRadius(int radius) {
    this.radius = radius;
    rebuildMask();
    invalidate();
  }

}
