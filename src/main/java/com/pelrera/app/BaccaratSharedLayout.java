/*
 * Derives shared baccarat table geometry from a TableLayout: the bounding box of all board slots,
 * twelve roster rows split into two side columns, and the width left for results. Static helpers
 * map seats to roster slots and to six visual positions, and Placement keeps each player's side
 * stable within a room across calls to resolve.
 */
package com.pelrera.app;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class BaccaratSharedLayout {
    final TableLayout table;
    final TableLayout.Bounds boardArea;
    private final float rosterInset;
    private final TableLayout.Bounds[] roster = new TableLayout.Bounds[12];

    /**
     * boardArea is the union of all board slots, so table.board must not be empty.
     */
    BaccaratSharedLayout(TableLayout table) {
        this.table = table;
        float left = table.board[0].left, top = table.board[0].top;
        float right = table.board[0].right, bottom = table.board[0].bottom;
        for (TableLayout.Bounds slot : table.board) {
            left = Math.min(left, slot.left);
            top = Math.min(top, slot.top);
            right = Math.max(right, slot.right);
            bottom = Math.max(bottom, slot.bottom);
        }
        boardArea = new TableLayout.Bounds(left, top, right, bottom);
        float unit = table.unit, margin = unit * 5f;
        // The roster fits the narrower gap beside the board minus a margin on each side, capped at
        // 101 units; rosterInset is that column plus both margins.
        float rosterWidth = Math.min(101f * unit,
                Math.min(left, table.width - right) - margin * 2f);
        rosterInset = margin * 2f + rosterWidth;
        // The list spans the table height minus 9% at top and bottom and is split into six slots;
        // rows are at most 34 units tall, leave 3 units of gap and never go below zero.
        float listTop = table.table.top + table.table.height() * .09f;
        float listBottom = table.table.bottom - table.table.height() * .09f;
        float slotHeight = (listBottom - listTop) / 6f;
        float rowHeight = Math.min(34f * unit, Math.max(0, slotHeight - unit * 3f));
        // Even slots sit on the left edge, odd slots on the right, six rows each.
        for (int i = 0; i < roster.length; i++) {
            float rosterLeft = i % 2 == 0 ? margin : table.width - margin - rosterWidth;
            // i / 2 picks the row, so slots 0 and 1 share the top row and slots 10 and 11 the
            // bottom one.
            float center = listTop + slotHeight * (i / 2 + .5f);
            float rowTop = center - rowHeight / 2f;
            roster[i] = new TableLayout.Bounds(rosterLeft, rowTop,
                    rosterLeft + rosterWidth, rowTop + rowHeight);
        }
    }

    /**
     * Seats are counted from the user's seat (0 when it is negative) and spread over twelve
     * positions. The first six climb the right column from the bottom (11, 9 … 1) and the rest
     * descend the left column from the top (0, 2 … 10). With four seats, offsets 0–3 give
     * positions 0, 3, 6, 9 and slots 11, 5, 0, 6. seatCount must be positive.
     */
    static int rosterSlot(int seat, int userSeat, int seatCount) {
        int from = Math.max(0, userSeat);
        int visual = Math.floorMod(seat - from, seatCount) * 12 / seatCount;
        return visual < 6 ? 11 - visual * 2 : (visual - 6) * 2;
    }
    TableLayout.Bounds roster(int seat, int userSeat, int seatCount) {
        return roster[rosterSlot(seat, userSeat, seatCount)];
    }
    /**
     * At least the board width, widening to the space between the two roster columns.
     */
    float resultWidth() { return Math.max(boardArea.width(), table.width - rosterInset * 2f); }

    /**
     * Only west and east get positions, opposite each other: 0 and 3 when the user sits west,
     * otherwise 3 and 0; every other seat stays -1.
     */
    static int[] visualSeats(int userSeat, int seatCount, int west, int east) {
        int[] visuals = new int[seatCount]; Arrays.fill(visuals, -1);
        int origin = userSeat == west ? 0 : 3;
        if (west >= 0) visuals[west] = origin;
        if (east >= 0) visuals[east] = (origin + 3) % 6;
        return visuals;
    }

    static float[][] pipCenters(int rank) {
        // Only ranks 8 to 10 are accepted, and the rank is passed to CardPips as decimal text.
        if (rank < 8 || rank > 10) throw new IllegalArgumentException("Only extra 52-card ranks");
        return CardPips.centers(Integer.toString(rank));
    }

    static final class Placement {
        private String room = "";
        /**
         * Maps a player name to the visual position last assigned in the current room.
         */
        private final Map<String, Integer> remembered = new HashMap<>();

        int[] resolve(String roomId, String[] players, int userIndex,
                int westIndex, int eastIndex) {
            // A new room forgets everything, and players who left are dropped.
            if (!room.equals(roomId)) { room = roomId; remembered.clear(); }
            remembered.keySet().retainAll(Arrays.asList(players));
            int[] visuals = new int[players.length];
            Arrays.fill(visuals, -1);
            if (westIndex >= 0) {
                // Precedence: the user's own seat wins (west 0, east 3), then a remembered west
                // position, then the opposite of a remembered east one, else 3; a remembered east
                // of 0 gives west 3.
                Integer west = remembered.get(players[westIndex]);
                Integer east = eastIndex >= 0 ? remembered.get(players[eastIndex]) : null;
                // Spectators keep the sides they saw before in this room.
                int origin = userIndex == westIndex ? 0
                        : userIndex >= 0 && userIndex == eastIndex ? 3 :
                                west != null ? west : east != null ? (east + 3) % 6 : 3;
                visuals[westIndex] = origin;
                remembered.put(players[westIndex], origin);
                // Both sides are stored, so a later call can recover the layout from either
                // player.
                if (eastIndex >= 0) {
                    visuals[eastIndex] = (origin + 3) % 6;
                    remembered.put(players[eastIndex], visuals[eastIndex]);
                }
            }
            return visuals;
        }

        /**
         * Returns to the initial empty room, so the next resolve starts with no memory.
         */
        void clear() { room = ""; remembered.clear(); }
    }
}
