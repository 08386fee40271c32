/*
 * Draws the "nearby players" marker: a short dashed line with a gap in the middle, where a rounded
 * badge holding two almond eyes sits. icon wraps the drawing in a fixed-size Drawable, and view
 * returns an accessible View, hidden at first, that draws across its full width. Each wrapper owns
 * its own connector, because draw changes that instance's Paint and Path.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

final class NearbySeatConnector {
    /**
     * Used as both the content description and the tooltip of the view.
     */
    static final String LABEL = "Jugadores cerca";

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path eye = new Path();

    /**
     * Bounds are 28 by 18 dp, and the line runs across the vertical center at 0.65 of density.
     * setAlpha and setColorFilter do nothing, so alpha and tint are not applied.
     */
    static Drawable icon(final float density) {
        Drawable drawable = new Drawable() {
            private final NearbySeatConnector connector = new NearbySeatConnector();

            @Override
            public void draw(Canvas canvas) {
                float y = getBounds().exactCenterY();
                connector.draw(canvas, getBounds().left, y, getBounds().right, y,
                        density * 0.65F);
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter filter) {}

            @Override
            public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        int width = Math.round(28F * density), height = Math.round(18F * density);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * Starts GONE, so the caller has to make it visible. It draws at 0.83 of density along the
     * middle of its height.
     */
    static View view(Context context) {
        View view = new View(context) {
            private final NearbySeatConnector connector = new NearbySeatConnector();

            @Override
            protected void onDraw(Canvas canvas) {
                float density = getResources().getDisplayMetrics().density;
                connector.draw(canvas, 0F, getHeight() / 2F, getWidth(), getHeight() / 2F,
                        density * 0.83F);
            }
        };
        view.setContentDescription(LABEL);
        view.setTooltipText(LABEL);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Does nothing when the segment is shorter than one scale unit. The half-length is capped at
     * 26 scale units. Dashes are 2.5 units long and spaced every 5, and any dash starting within
     * 11 units of the center is skipped, leaving room for the badge of half-width 11. Example: at
     * scale 2, dashes start from -52 every 10 px and none starts inside ±22.
     */
    void draw(Canvas canvas, float x1, float y1, float x2, float y2, float scale) {
        float dx = x2 - x1, dy = y2 - y1;
        float length = (float) Math.hypot(dx, dy);
        if (length < scale) return;
        float cx = (x1 + x2) / 2F, cy = (y1 + y2) / 2F;
        float half = Math.min(26F * scale, length / 2F);
        float ux = dx / length, uy = dy / length;

        ink.setColor(0xFFE7BF85);
        // Resets the style every call, because eyes leaves the shared Paint in FILL.
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(Math.max(1F, 1.1F * scale));
        ink.setStrokeCap(Paint.Cap.ROUND);
        for (float offset = -half; offset < half; offset += 5F * scale) {
            if (Math.abs(offset) < 11F * scale) continue;
            // Clamps the last dash so it does not reach past the half-length.
            float end = Math.min(offset + 2.5F * scale, half);
            canvas.drawLine(cx + ux * offset, cy + uy * offset,
                    cx + ux * end, cy + uy * end, ink);
        }
        eyes(canvas, cx, cy, scale);
    }

    /**
     * The badge is 22 by 11.6 scale units. Each eye sits 4.5 units from the center and is built
     * from two quadratic curves, with a pupil of radius 1.45. The Path is reset before each eye is
     * reused.
     */
    private void eyes(Canvas canvas, float x, float y, float scale) {
        ink.setStyle(Paint.Style.FILL);
        ink.setColor(0xEE273329);
        float width = 11F * scale, height = 5.8F * scale;
        canvas.drawRoundRect(x - width, y - height, x + width, y + height,
                5F * scale, 5F * scale, ink);
        for (int i = 0; i < 2; i++) {
            float centerX = x + (i == 0 ? -4.5F : 4.5F) * scale;
            eye.reset();
            eye.moveTo(centerX - 3.8F * scale, y);
            eye.quadTo(centerX, y - 5F * scale, centerX + 3.8F * scale, y);
            eye.quadTo(centerX, y + 5F * scale, centerX - 3.8F * scale, y);
            eye.close();
            ink.setColor(0xFFF4DBB1);
            canvas.drawPath(eye, ink);
            ink.setColor(0xFF25372A);
            canvas.drawCircle(centerX, y, 1.45F * scale, ink);
        }
    }
}
