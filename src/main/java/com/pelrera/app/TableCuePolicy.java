/*
 * Holds the cue names and the scale curve of the own cards' turn pulse. pulse() is a pure function
 * that takes both times from the caller.
 */
package com.pelrera.app;

/** The table's sound cues and the own-turn pulse of the own cards. */
final class TableCuePolicy {
    private TableCuePolicy() {}

    enum Cue { DEAL, DRAW, PASS, POT_ARRIVAL, TURN, WIN }

    /** The pulse lasts as long as TableView keeps redrawing after the cue (560 ms). */
    static final long PULSE_MS = 560;

    /** The own cards' scale: one swell up to 1.06 over the pulse, 1 outside it or with reduced motion. */
    static float pulse(long started, long now, boolean reduced) {
        long elapsed = now - started;
        if (reduced || elapsed < 0 || elapsed >= PULSE_MS) return 1f;
        // Half a sine wave: at 280 ms of 560, sin(π/2) is 1 and the scale is 1.06; at 140 ms it is
        // about 1.042.
        return 1f + .06f * (float) Math.sin(Math.PI * elapsed / PULSE_MS);
    }
}
