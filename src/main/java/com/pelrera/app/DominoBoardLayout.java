/*
 * Lays out and paints a domino table: a wood frame, a felt area inset inside it, and tile poses
 * for four racks placed around the felt. resize must run before any other call, because every
 * position and shader is derived from the felt rectangle and height it stores. rackSlot is the
 * core placement routine. seatAnchor and rackBounds reuse it, so tiles, rails and play targets
 * share one geometry. drawSurface paints the frame and felt, and drawRackRail paints one rack's
 * backing strip.
 */
package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

/** Domino-board geometry and rendering: felt, racks, and side rails. */
final class DominoBoardLayout {
    /**
     * Pixels per dp; dp() multiplies by it and rounds.
     */
    private final float density;
    private final boolean dark;
    /**
     * Holds 450 speckle positions as (x, y) fractions in [0, 1). drawSurface scales them to the
     * felt's size, so the pattern stretches with the felt instead of being regenerated.
     */
    private final float[] noise = new float[900];
    private final RectF outer = new RectF();
    final RectF felt = new RectF();
    private final RectF ring = new RectF();
    private final RectF rail = new RectF();
    private final Path clip = new Path();
    private Shader woodShader;
    private Shader feltShader;
    private int height;

    DominoBoardLayout(float density, boolean dark) {
        this.density = density;
        this.dark = dark;
        // The fixed seed makes every instance, and every frame, draw the same speckle pattern.
        Random random = new Random(41);
        for (int index = 0; index < noise.length; index++) noise[index] = random.nextFloat();
    }

    /**
     * Rebuilds all size-dependent state; callers pass the full view size.
     */
    void resize(int width, int newHeight) {
        height = newHeight;
        outer.set(dp(1), dp(1), width - dp(1), newHeight - dp(1));
        felt.set(outer);
        felt.inset(dp(8), dp(8));
        // An empty felt skips the shader and clip rebuild. drawSurface returns early for an empty
        // felt, so a null shader from this path is never drawn.
        if (felt.isEmpty()) return;
        woodShader = new LinearGradient(0, 0, width, newHeight,
                new int[] { 0xffa85839, 0xff773920, 0xffad6543, 0xff542918 },
                new float[] { 0f, .33f, .65f, 1f }, Shader.TileMode.CLAMP);
        feltShader = new RadialGradient(felt.centerX(), felt.top + felt.height() * .39f,
                Math.max(felt.width(), felt.height()) * .7f,
                dark ? 0xff137449 : 0xff168051, dark ? 0xff063926 : 0xff064b2d,
                Shader.TileMode.CLAMP);
        clip.reset();
        clip.addRoundRect(felt, dp(16), dp(16), Path.Direction.CW);
    }

    /**
     * Shrinks racks on small felts, clamped to [0.60, 1]. For example, a 240×600 dp felt gives
     * min(0.8, 1.2) = 0.8, and a 150 dp wide felt gives 0.5, raised to 0.60.
     */
    float rackScale() {
        return Math.max(.60f, Math.min(1f, Math.min(felt.width() / dp(300), felt.height() / dp(500))));
    }

    RectF playSpace(int seatRelative, int rackHeight) {
        float scale = rackScale();
        float sideInset = dp(seatRelative == 2 ? 20 : 52) * scale;
        float top = felt.top + dp(seatRelative == 3 ? 46 : 77) * scale;
        // The bottom edge also stays dp(8) above the bottom rack band, so play never runs under
        // the local hand.
        return new RectF(felt.left + sideInset, top, felt.right - sideInset,
                Math.min(felt.bottom, height - rackHeight - dp(8)));
    }

    DominoTileFlow.Rect stockArea() {
        return new DominoTileFlow.Rect(felt.left + dp(3), felt.top + dp(6),
                felt.right - dp(3), felt.bottom - dp(5));
    }

    DominoTileFlow.Pose rackSlot(int id, int kind, int index, int count, int face,
            int playerCount, int maxSlots, int rackHeight, int rackWidth, int peekDp) {
        float scale = rackScale();
        // Offset from the middle of the row in slots: with count 5, index 0 gives -2 and index 4
        // gives +2, so the row is centred on the felt axis.
        float centered = index - Math.max(0, count - 1) / 2f;
        // Kind 0 sits in the band rackHeight tall at the bottom of the view, not on the felt, and
        // its tiles are larger.
        if (kind == 0) {
            float pitch = Math.max(1, Math.min(dp(35), (felt.width() - dp(20)) / maxSlots));
            return new DominoTileFlow.Pose(id, felt.centerX() + centered * pitch,
                    height - rackHeight + rackWidth / 2f + peekDp, Math.max(1, pitch - dp(3)),
                    pitch * 1.72f, 0, face);
        }
        // Kind 2 is a horizontal row just under the felt's top edge, and its tile size shrinks
        // with rackScale.
        if (kind == 2) {
            float gap = dp(4) * scale;
            float width = Math.max(1, Math.min(dp(23) * scale, ((felt.width() - dp(68)) / maxSlots) - gap));
            float length = width * 1.82f;
            return new DominoTileFlow.Pose(id, felt.centerX() + centered * (gap + width),
                    felt.top + dp(32) * scale + length / 2f, width, length, 0, face);
        }

        // Kinds 1 and 3 are vertical columns near the left or right felt edge, rotated 90°, with
        // their slot pitch capped so maxSlots tiles fit in 42% of the felt height.
        float x = kind == 1 ? felt.left + dp(26) * scale : felt.right - dp(26) * scale;
        float slot = Math.min(dp(18) * scale, felt.height() * .42f / maxSlots);
        float width = Math.max(1, Math.min(dp(15) * scale, slot * .84f));
        float length = width * 1.83f;
        return new DominoTileFlow.Pose(id, x, sideRackCenter(playerCount) + centered * slot, width, length, 90, face);
    }

    float sideRackCenter(int playerCount) {
        // With three players the side racks rise by 9% of the felt height.
        return felt.centerY() - (playerCount == 3 ? felt.height() * .09f : 0f);
    }

    PointF seatAnchor(int seatRelative, int playerCount, int maxSlots, int rackHeight) {
        if (seatRelative == 0) return new PointF(felt.centerX(), height - rackHeight / 2f);
        // A single-tile row (index 0, count 1) gives centred = 0, so this is the middle of that
        // seat's rack.
        DominoTileFlow.Pose slot = rackSlot(0, seatRelative, 0, 1, -1, playerCount,
                maxSlots, rackHeight, 0, 0);
        // Play from the visible horizon, not from the invisible center of the top rack.
        float y = seatRelative == 2 ? felt.top + dp(24) * rackScale() : slot.y;
        return new PointF(slot.x, y);
    }

    /**
     * Paints the frame, then the felt, then the speckles, then the felt outline; later steps draw
     * over earlier ones.
     */
    void drawSurface(Canvas canvas, Paint paint) {
        if (felt.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        // Opaque white keeps the paint's alpha at full, so the shader's colours show unfaded.
        paint.setColor(0xffffffff);
        paint.setShader(woodShader);
        canvas.drawRoundRect(outer, dp(24), dp(24), paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        // Six 1 dp rings step inward from the frame edge. Their corner radius drops by the same dp
        // as the inset, which keeps them concentric.
        for (int index = 1; index <= 6; index++) {
            paint.setColor((index % 2 == 0) ? 0x779b5939 : 0x66ebaa72);
            ring.set(outer);
            ring.inset(dp(index), dp(index));
            canvas.drawRoundRect(ring, dp(24 - index), dp(24 - index), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setShader(feltShader);
        canvas.drawRoundRect(felt, dp(16), dp(16), paint);
        paint.setShader(null);
        // Clipping to the rounded felt keeps speckles out of the corners; restoreToCount removes
        // the clip before the outline is drawn.
        int state = canvas.save();
        canvas.clipPath(clip);
        for (int index = 0; index < noise.length; index += 2) {
            paint.setColor((index % 4 == 0) ? 0x0bf5ffda : 0x12052616);
            float radius = Math.max(.45f, dp(1) * .45f);
            canvas.drawCircle(felt.left + noise[index] * felt.width(),
                    felt.top + noise[index + 1] * felt.height(), radius, paint);
        }
        canvas.restoreToCount(state);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(0x80492c18);
        canvas.drawRoundRect(felt, dp(16), dp(16), paint);
        // Leaves the paint filled and without a shader. drawRackRail sets only colours, so it
        // draws filled after this.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Writes into the caller's RectF without allocating. The first and last slots are computed
     * with maxSlots equal to count, and the box is padded by dp(3).
     */
    void rackBounds(int kind, int playerCount, int count, int rackHeight,
                    int rackWidth, int peekDp, RectF output) {
        DominoTileFlow.Pose first = rackSlot(0, kind, 0, count, -1, playerCount, count, rackHeight, rackWidth, peekDp);
        DominoTileFlow.Pose last = rackSlot(0, kind, count - 1, count, -1, playerCount, count, rackHeight, rackWidth, peekDp);
        float padding = dp(3);
        boolean sideRack = kind == 1 || kind == 3;
        // Side tiles are rotated 90°, so their on-screen extent swaps width and length.
        float halfWidth = (sideRack ? first.height : first.width) * .5f;
        float halfHeight = (sideRack ? first.width : first.height) * .5f;
        output.set(first.x - halfWidth - padding, first.y - halfHeight - padding,
                last.x + halfWidth + padding, last.y + halfHeight + padding);
    }

    void drawRackRail(Canvas canvas, Paint paint, int kind, int playerCount, int count,
                      int rackHeight, int rackWidth, int peekDp) {
        // Reuses the rail field, so there is no allocation per frame.
        rackBounds(kind, playerCount, count, rackHeight, rackWidth, peekDp, rail);
        paint.setColor(0x79493222);
        canvas.drawRoundRect(rail, dp(4), dp(4), paint);
        paint.setColor(0x969d7341);
        // Adds a 3 dp lip on the rail's edge: the right edge for kind 1, the left edge for kind 3,
        // and the bottom edge for the others.
        if (kind == 1 || kind == 3) {
            float x = kind == 1 ? rail.right - dp(3) : rail.left;
            canvas.drawRoundRect(x, rail.top, x + dp(3), rail.bottom, dp(2), dp(2), paint);
        } else {
            canvas.drawRoundRect(rail.left, rail.bottom - dp(3), rail.right, rail.bottom, dp(2), dp(2), paint);
        }
    }

    /**
     * For example, a density of 2.625 turns dp(8) into 21 px.
     */
    int dp(int value) { return Math.round(density * value); }
}
