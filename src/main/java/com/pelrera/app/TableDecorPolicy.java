/*
 * Pure decisions behind a table's decor: whether a hand is shown, and how many cards each draw
 * round took.
 */
package com.pelrera.app;

import java.util.Arrays;

final class TableDecorPolicy {
    private TableDecorPolicy() {}

    /**
     * A seated table shows a hand while betting or drawing, and a finished hand while its result
     * names a winner.
     */
    static boolean hasHand(int occupied, String phase, int winners) {
        // occupied > 0 guards all three phases, and "finished" with no winners counts as no hand.
        return occupied > 0 && ("betting".equals(phase) || "draw".equals(phase) || "finished".equals(phase) && winners > 0);
    }

    /**
     * Count per round, -1 where no valid entry exists. Counts above cap, negative counts and rounds
     * outside 0..rounds-1 are dropped; the first valid entry of a round wins.
     */
    static int[] drawQuantities(int cap, int rounds, int[] entryRounds, int[] entryCounts) {
        // A negative rounds gives an empty array, and entryCounts must be at least as long as
        // entryRounds. Example: cap 3, rounds 2, entryRounds {0,0,1,2} and entryCounts {4,2,1,1}
        // give {2,1}. The 4 is over the cap, 2 fills round 0, 1 fills round 1, and round 2 is out
        // of range.
        int[] quantities = new int[Math.max(0, rounds)];
        Arrays.fill(quantities, -1);
        for (int index = 0; index < entryRounds.length; index++) {
            int round = entryRounds[index], count = entryCounts[index];
            if (round >= 0 && round < quantities.length && count >= 0 && count <= cap && quantities[round] < 0) {
                quantities[round] = count;
            }
        }
        return quantities;
    }
}
