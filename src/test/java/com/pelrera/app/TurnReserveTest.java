/*
 * Checks how TurnReserve reads a turn's grace time from a snapshot. amount validates the remaining
 * milliseconds, and active tells whether the window named by two keys has begun. remaining caps
 * the amount to that window, and caption turns milliseconds into whole seconds.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class TurnReserveTest {
    private static long amount(String json) throws Exception {
        return TurnReserve.amount(new JSONObject(json));
    }

    @Test
    public void amountIsAWholeNumberOfAtMostOneMinute() throws Exception {
        // The accepted range is 0 to 60000 inclusive and must be a number; anything else, a
        // missing key or a null snapshot gives -1.
        assertEquals(60_000, amount("{\"turnGraceRemainingMs\":60000}"));
        assertEquals(-1, amount("{\"turnGraceRemainingMs\":60001}"));
        assertEquals(-1, amount("{\"turnGraceRemainingMs\":-1}"));
        assertEquals(-1, amount("{\"turnGraceRemainingMs\":\"500\"}"));
        assertEquals(-1, amount("{}"));
        assertEquals(-1, TurnReserve.amount(null));
        assertEquals(500, TurnReserve.amount(new JSONObject("{\"myTurnGraceRemainingMs\":500}"), "myTurnGraceRemainingMs"));
    }

    @Test
    public void windowIsActiveOnceStartedOrWhenTheServerSaysSo() throws Exception {
        JSONObject window = new JSONObject("{\"start\":1000,\"end\":5000}");
        // Active once now reaches start; a window whose end has passed, or one without a start, is
        // not, while turnGraceActive true wins regardless of time.
        assertTrue(TurnReserve.active(window, 1000, "start", "end"));
        assertFalse(TurnReserve.active(window, 999, "start", "end"));
        assertFalse(TurnReserve.active(new JSONObject("{\"start\":5000,\"end\":5000}"), 6000, "start", "end"));
        assertFalse(TurnReserve.active(new JSONObject("{\"end\":5000}"), 6000, "start", "end"));
        assertTrue(TurnReserve.active(new JSONObject("{\"turnGraceActive\":true}"), 0, "start", "end"));
        assertFalse(TurnReserve.active(null, 0, "start", "end"));
    }

    @Test
    public void remainingIsClampedToAnActiveWindow() throws Exception {
        JSONObject snapshot = new JSONObject("{\"turnGraceRemainingMs\":40000,\"start\":1000,\"end\":20000}");
        // Active and inside the window: the smaller of 40000 and end - now = 20000 - 5000 = 15000.
        assertEquals(15_000, TurnReserve.remaining(snapshot, 5_000, true, "start", "end"));
        assertEquals(0, TurnReserve.remaining(snapshot, 25_000, true, "start", "end"));
        // When not active, or before the start (500 < 1000), the amount comes back uncapped.
        assertEquals(40_000, TurnReserve.remaining(snapshot, 5_000, false, "start", "end"));
        assertEquals(40_000, TurnReserve.remaining(snapshot, 500, true, "start", "end"));
        assertEquals(-1, TurnReserve.remaining(new JSONObject("{\"start\":1000,\"end\":20000}"), 5_000, true, "start", "end"));
    }

    @Test
    public void captionRoundsUpToWholeSeconds() {
        // Milliseconds round up: 1 ms and 1000 ms both show 1 s, 1001 ms shows 2 s; the flag picks
        // the label.
        assertEquals("Reserva 1 s", TurnReserve.caption(1, false));
        assertEquals("Tiempo extra 1 s", TurnReserve.caption(1_000, true));
        assertEquals("Reserva 2 s", TurnReserve.caption(1_001, false));
    }
}
