/*
 * Computes reconnect and retry waits from the failure count: each failure doubles the wait, up to
 * a cap.
 */
package com.pelrera.app;

/** How long the domino table waits before reading the table again or replaying a command. */
final class DominoRecoveryPolicy {
    private DominoRecoveryPolicy() {}

    /**
     * The wait before the next full table read, in ms: 2.5 s during a hand and 5 s otherwise,
     * doubled for each failed read in a row up to 30 s, and 15 s while the network is down.
     * Example: "playing" after two failures gives 10 s.
     */
    static long fullReadDelay(String phase, int readFailures, boolean networkAvailable) {
        if (!networkAvailable) return 15_000;
        long base = "playing".equals(phase) ? 2_500 : 5_000;
        // The shift stops at 5 and negative counts act as 0, so the doubling cannot overflow and
        // the 30 s cap always applies.
        return Math.min(30_000, base << Math.max(0, Math.min(5, readFailures)));
    }

    /** The wait before the attempt-th replay of an uncertain command: 1, 2, 4, 8 s, then 15 s. */
    static long actionRetryDelay(int attempt) {
        // Attempts of 1 or less wait 1 s.
        return Math.min(15_000, 1_000L << Math.max(0, Math.min(4, attempt - 1)));
    }
}
