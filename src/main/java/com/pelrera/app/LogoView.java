/*
 * Draws the emblem as two filled kite-shaped diamonds that share one centre, the inner one half
 * the size of the outer. onDraw centres the largest square that fits the view. drawEmblem can also
 * paint onto any other canvas.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** The club's emblem: a gold diamond with a dark inner mark, drawn on card backs or as a view. */
final class LogoView extends View {
    /**
     * One Paint is shared by every view and every static caller, so drawEmblem locks it while it
     * sets the colour and draws.
     */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    LogoView(Context context) { super(context); }

    @Override protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        drawEmblem(canvas, (getWidth() - size) / 2f, (getHeight() - size) / 2f, size);
    }

    /** Draws the emblem inside the square (left, top, size). */
    static void drawEmblem(Canvas c, float left, float top, float size) {
        synchronized (PAINT) {
            PAINT.setStyle(Paint.Style.FILL);
            PAINT.setColor(0xFFE6C16B);
            c.drawPath(diamond(left + size / 2f, top + size / 2f, size / 2f), PAINT);
            PAINT.setColor(0xFF263E30);
            c.drawPath(diamond(left + size / 2f, top + size / 2f, size / 4f), PAINT);
        }
    }

    private static Path diamond(float cx, float cy, float r) {
        Path p = new Path();
        // The points go top, right, bottom, left, and the width is 0.7 of the height: r = 50 gives
        // a kite 70 wide and 100 tall.
        p.moveTo(cx, cy - r); p.lineTo(cx + r * .7f, cy); p.lineTo(cx, cy + r); p.lineTo(cx - r * .7f, cy); p.close();
        return p;
    }
}
