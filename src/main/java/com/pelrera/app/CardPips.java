/*
 * Gives, for a rank, where its pips sit on a card: columns at 30%, 50% and 70% of the width, rows
 * as fractions of the height. Higher ranks are built from the corner set plus extra pips.
 */
package com.pelrera.app;

/** Pip centres of the number cards, as [x, y] fractions of the card's width and height. */
final class CardPips {
    private CardPips() {}

    private static final float L = .3f, C = .5f, R = .7f;

    static float[][] centers(String rank) {
        // A null rank is treated like an unknown one and gets the empty array.
        switch (rank == null ? "" : rank) {
            case "A": return new float[][]{{C, .5f}};
            case "2": return new float[][]{{C, .25f}, {C, .75f}};
            case "3": return new float[][]{{C, .25f}, {C, .5f}, {C, .75f}};
            case "4": return corners();
            case "5": return join(corners(), new float[][]{{C, .5f}});
            case "6": return join(corners(), new float[][]{{L, .5f}, {R, .5f}});
            // Seven is six plus one pip above the middle, and eight adds a matching one below.
            case "7": return join(centers("6"), new float[][]{{C, .375f}});
            case "8": return join(centers("6"), new float[][]{{C, .375f}, {C, .625f}});
            case "9": return join(corners(), new float[][]{{L, .417f}, {R, .417f}, {L, .583f}, {R, .583f}, {C, .5f}});
            case "10": return join(corners(), new float[][]{{L, .417f}, {R, .417f}, {L, .583f}, {R, .583f}, {C, .333f}, {C, .667f}});
            // Any other rank, face cards included, gives an empty array rather than null.
            default: return new float[0][];
        }
    }

    private static float[][] corners() { return new float[][]{{L, .25f}, {R, .25f}, {L, .75f}, {R, .75f}}; }

    private static float[][] join(float[][] a, float[][] b) {
        // copyOf grows the outer array, and arraycopy then places b's pairs after a's.
        float[][] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
