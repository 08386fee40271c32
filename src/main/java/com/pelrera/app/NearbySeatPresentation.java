/*
 * Computes where seats appear on screen: orderedWithOppositePair reorders a base layout so early
 * joiners sit across from each other, rotateToBottom turns the result so the viewer lands at slot
 * 0, and index finds the viewer's seat.
 */
package com.pelrera.app;

import java.util.Arrays;

/** Screen slots of the seats: the first joined pairs face each other and the viewer sits at the bottom. */
final class NearbySeatPresentation {
    private NearbySeatPresentation() {}

    /**
     * For each of the first pairs (by join order, Long.MAX_VALUE = empty seat), the second player's
     * slot is swapped with the slot opposite the first player's.
     */
    static int[] orderedWithOppositePair(int[] base, long[] joinOrder, int seatCount, int pairs) {
        int[] slots = base.clone();
        Integer[] seats = new Integer[seatCount];
        for (int i = 0; i < seatCount; i++) seats[i] = i;
        // Object sort is stable, so equal join orders keep seat order; empty seats
        // (Long.MAX_VALUE) sort last.
        Arrays.sort(seats, (a, b) -> Long.compare(joinOrder[a], joinOrder[b]));
        for (int pair = 0; pair < pairs && 2 * pair + 1 < seatCount; pair++) {
            int first = seats[2 * pair], second = seats[2 * pair + 1];
            // An empty partner ends pairing, since all later seats are empty too.
            if (joinOrder[second] == Long.MAX_VALUE) break;
            // Example: 4 seats and the first player at slot 1 give opposite (1 + 2) % 4 = 3.
            int opposite = (slots[first] + seatCount / 2) % seatCount;
            for (int seat = 0; seat < seatCount; seat++) {
                // A swap, so the slots stay a permutation of the base.
                if (slots[seat] == opposite) { slots[seat] = slots[second]; slots[second] = opposite; break; }
            }
        }
        return slots;
    }

    /** Turns the slots so that the viewer's seat is slot 0; a spectator (-1) keeps them, an unknown seat gives null. */
    static int[] rotateToBottom(int[] slots, int viewerSeat, int seatCount) {
        // Null when there are no slots or the seat is out of range.
        if (slots == null || viewerSeat >= seatCount) return null;
        if (viewerSeat < 0) return slots;
        int[] out = new int[slots.length];
        // Example: 4 seats, slots [2, 0, 3, 1] and viewer 0 give [0, 2, 1, 3].
        for (int seat = 0; seat < slots.length; seat++) out[seat] = (slots[seat] - slots[viewerSeat] + seatCount) % seatCount;
        return out;
    }

    static int index(String[] seatUsers, String userId) {
        for (int seat = 0; userId != null && seatUsers != null && seat < seatUsers.length; seat++) {
            if (userId.equals(seatUsers[seat])) return seat;
        }
        // -1 for a null user or list, or a user who holds no seat.
        return -1;
    }
}
