/*
 * Reads a player's turn grace reserve from a game snapshot and works out how much is left. amount
 * validates the raw field, capping it at LIMIT_MS and returning -1 when invalid, and remaining
 * trims it to the grace window that active detects. caption formats the result for display.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class TurnReserve {
    static final long LIMIT_MS = 60_000;
    private TurnReserve() {}

    static long amount(JSONObject snapshot) { return amount(snapshot, "turnGraceRemainingMs"); }

    /**
     * Returns -1 when the snapshot is null, the field fails the integer check, or the value
     * exceeds 60000.
     */
    static long amount(JSONObject snapshot, String field) {
        Object raw = snapshot == null
                ? null : snapshot.opt(field);
        if (!SnapshotRules.integer(
                raw,
                0L
        )) return -1;
        long value = ((Number) raw).longValue();
        return value <= LIMIT_MS ? value : -1;
    }

    /**
     * Counts as active when the turnGraceActive flag is true, or when a positive start before end
     * has been reached; the end itself is not checked, so remaining handles a passed end.
     */
    static boolean active(JSONObject snapshot, long now, String startField, String endField) {
        if (snapshot == null) return false;
        long start = snapshot.optLong(startField, 0);
        long end = snapshot.optLong(endField, 0);
        return Boolean.TRUE.equals(snapshot.opt("turnGraceActive")) || (start > 0 && start < end && now >= start);
    }

    /**
     * Returns -1 for an invalid amount. Example: 45000 requested with end 20000 ms away gives
     * 20000, and a passed end gives 0; without an applied, active window with a positive end, the
     * full amount is returned.
     */
    static long remaining(
            JSONObject snapshot,
            long now,
            boolean applyWindow,
            String startField,
            String endField
    ) {
        long requested = amount(snapshot);
        if (requested < 0) return -1;
        if (!applyWindow || !active(
                snapshot,
                now,
                startField,
                endField
        )) return requested;
        long end = snapshot.optLong(endField, 0);
        if (end <= 0) return requested;
        return Math.min(
                requested,
                Math.max(
                        0,
                        end - now
                )
        );
    }

    static String caption(long milliseconds, boolean saved) {
        // Seconds round up, so 1500 ms reads "Reserva 2 s", or "Tiempo extra 2 s" when saved.
        return (saved ? "Tiempo extra " : "Reserva ") + ((milliseconds + 999) / 1000) + " s";
    }
}
