/*
 * Draws one of a few filled shapes, chosen by name, in a single colour centred in its bounds. It
 * reports a square intrinsic size of size px. draw() sizes the shape from the shorter side of
 * whatever bounds it gets, so shapes keep their proportions in any bounds.
 */
package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Placeholder icon: one solid shape per name, so the actions tell apart. "chair" (take a seat) is
 * a square, "eye" (watch) an oval, "enter" (go to the table) a triangle pointing right, "grip"
 * (move a row) three bars; any other name is a circle.
 */
final class HomeGlyph extends Drawable {
  private final String name;
  private final int size;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  HomeGlyph(String name, int color, int size) {
    this.name = name;
    this.size = size;
    paint.setColor(color);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect box = getBounds();
    // r is half of 80% of the shorter side, and each shape is laid out as fractions of r around
    // the centre.
    float side = Math.min(box.width(), box.height()) * 0.8f;
    float x = box.exactCenterX(), y = box.exactCenterY(), r = side / 2;
    switch (name) {
      case "chair":
        canvas.drawRect(x - r * 0.8f, y - r * 0.8f, x + r * 0.8f, y + r * 0.8f, paint);
        break;
      case "eye":
        canvas.drawOval(x - r, y - r * 0.55f, x + r, y + r * 0.55f, paint);
        break;
      case "enter":
        Path arrow = new Path();
        arrow.moveTo(x - r * 0.7f, y - r);
        arrow.lineTo(x + r, y);
        arrow.lineTo(x - r * 0.7f, y + r);
        arrow.close();
        canvas.drawPath(arrow, paint);
        break;
      case "grip":
        for (int bar = -1; bar <= 1; bar++) {
          // Bars sit at -0.6r, 0 and 0.6r from the centre; each is 0.3r tall and 2r wide.
          canvas.drawRect(x - r, y + bar * r * 0.6f - r * 0.15f, x + r, y + bar * r * 0.6f + r * 0.15f, paint);
        }
        break;
      default:
        canvas.drawCircle(x, y, r, paint);
    }
  }

  @Override
  public int getIntrinsicWidth() {
    return size;
  }

  @Override
  public int getIntrinsicHeight() {
    return size;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    // Alpha and colour filter go straight to the single paint, so they apply to every shape.
    paint.setColorFilter(filter);
  }

  @Override
  public int getOpacity() {
    // Translucent because the shape never fills its bounds and the colour may carry alpha.
    return PixelFormat.TRANSLUCENT;
  }
}
