/*
 * Turns the played line, a JSONArray of {first, second} tiles, into one Pose per tile, laid as a
 * snake of rows inside a rectangle. line() first shrinks the tile length until rows() says the
 * rows fit the height. It then walks the tiles, closing a row whenever the next tile would
 * overflow the width, and places that row's tiles centred, alternating direction row by row.
 * span() gives each tile's width along the line and is shared by both passes, so the row count and
 * the layout agree.
 */
package com.pelrera.app;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where domino tiles lie: the line of played tiles laid out as a snake across the play space,
 * and the pose (place, size, turn and face) of each tile the board draws.
 */
final class DominoTileFlow {
    private DominoTileFlow() {}

    /** A pixel rectangle: the same thing as TableLayout.Bounds, under the board's name. */
    static final class Rect extends TableLayout.Bounds {
        Rect(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }
    }

    /**
     * One tile: centre x, y; width and height of the upright tile (short side, long side);
     * rotation in degrees about the centre; face is first * 10 + second (first in the upper half
     * of the upright tile), or -1 for a tile shown from the back.
     */
    static final class Pose {
        final int id;
        final float x, y, width, height, rotation;
        final int face;

        Pose(int id, float x, float y, float width, float height, float rotation, int face) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.face = face;
        }

        /**
         * Tests against a square of the long side around the centre, so a hit counts whatever the
         * rotation; a 20 by 40 tile accepts points up to 20 px from its centre in both x and y.
         */
        boolean contains(float px, float py) {
            float half = Math.max(width, height) / 2f;
            return Math.abs(px - x) <= half && Math.abs(py - y) <= half;
        }
    }

    /**
     * Example: 3 and 5 give 35; 0 and 0 give 0.
     */
    static int face(int first, int second) {
        return first * 10 + second;
    }

    /**
     * Lays the line (tiles {first, second} in order from the line's start) in rows that turn at
     * the space's edges: the first row runs left to right from the top, the next right to left,
     * and so on. Doubles stand across the line. The tile size shrinks until every row fits,
     * down to a floor of minimum px for the long side.
     */
    static Pose[] line(JSONArray tiles, RectF space, float maximum, float minimum) {
        int count = tiles == null ? 0 : tiles.length();
        Pose[] poses = new Pose[count];
        // A null or empty line gives an empty array; tiles with a space of no area give an array
        // of null poses.
        if (count == 0 || space.isEmpty()) return poses;
        float length = maximum;
        // Steps down 1 px at a time and stops once the rows stack within the height or the length
        // is no longer above minimum, so a very long line may still overflow the height.
        while (length > minimum && rows(tiles, space.width(), length) * length > space.height()) {
            length -= 1f;
        }
        // The gap is 6% of the long side and counts in each tile's width, the same figure rows()
        // uses.
        float gap = length * .06f;
        int rows = rows(tiles, space.width(), length);
        // Rows stack with no gap, each one length tall, and the whole block is centred vertically.
        float top = space.centerY() - rows * length / 2f;
        int row = 0;
        float used = 0;
        float[] widths = new float[count];
        for (int index = 0; index < count; index++) widths[index] = span(tiles.optJSONObject(index), length) + gap;
        // Each row is centred: its width is known once the row is filled, so rows are laid twice.
        int start = 0;
        for (int index = 0; index <= count; index++) {
            // A row closes before the tile that would overflow it, but only once the row holds a
            // tile, so a tile wider than the space still gets a row. Example: width 100, length
            // 40: plain tiles take 42.4 each, two fit (84.8) and the third starts a new row.
            boolean full = index == count || used + widths[index] > space.width() && index > start;
            if (!full) { used += widths[index]; continue; }
            boolean forward = row % 2 == 0;
            // Even rows start at the left end of their centred run and move right; odd rows start
            // at the right end and move left, so the line stays joined end to end at each turn.
            float cursor = forward ? space.centerX() - used / 2f : space.centerX() + used / 2f;
            float y = top + row * length + length / 2f;
            for (int at = start; at < index; at++) {
                JSONObject tile = tiles.optJSONObject(at);
                int first = tile == null ? 0 : tile.optInt("first");
                int second = tile == null ? 0 : tile.optInt("second");
                float x = forward ? cursor + widths[at] / 2f : cursor - widths[at] / 2f;
                cursor += forward ? widths[at] : -widths[at];
                // An upright tile turned by -90 shows its upper half on the left.
                float rotation = first == second ? 0 : forward ? -90 : 90;
                // Every pose has the upright size (half length by length); doubles keep rotation 0
                // and stand across the horizontal row, while others lie along it with their first
                // half toward the line's start in either direction.
                poses[at] = new Pose(at, x, y, length / 2f, length, rotation, face(first, second));
            }
            // After the last row the loop ends; otherwise the tile that did not fit opens the next
            // row with its width already counted.
            if (index == count) break;
            row++;
            start = index;
            used = widths[index];
        }
        return poses;
    }

    private static float span(JSONObject tile, float length) {
        // A double takes half the length along the line since it stands across; a null tile counts
        // a full length, and the -1 default keeps a tile with neither field from reading as a
        // double.
        return tile != null && tile.optInt("first") == tile.optInt("second", -1) ? length / 2f : length;
    }

    /**
     * Counts rows by the same rule as line(): a new row begins when the next tile would overflow a
     * row that already holds something.
     */
    private static int rows(JSONArray tiles, float width, float length) {
        int rows = 1;
        float used = 0;
        float gap = length * .06f;
        for (int index = 0; index < tiles.length(); index++) {
            float next = span(tiles.optJSONObject(index), length) + gap;
            if (used + next > width && used > 0) { rows++; used = 0; }
            used += next;
        }
        return rows;
    }
}
