/*
 * Checks the table's Android-free policies: UUID text validation, when a hand panel shows, how
 * draw counts collapse to one per round, and how a pot breakdown is read from a room and stripped
 * for spectators. Every method here is static or reads a JSONObject, so the tests call them
 * directly with literal values and compare the results.
 */
package com.pelrera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

public class CardTablePoliciesTest {
    @Test
    public void uuidAcceptsAnyHexUuidInEitherCase() {
        assertTrue(ClubProfilePolicy.uuid(UUID.randomUUID().toString()));
        assertTrue(ClubProfilePolicy.uuid("00000000-0000-1000-8000-00805F9B34FB"));
        // Rejected are null, empty text, non-UUID words, a trailing extra digit, a missing hyphen
        // and a non-hex first character.
        for (String text : new String[]{null, "", "@management", "123456", "00000000-0000-1000-8000-00805f9b34fb0",
                "00000000-0000-1000-800000805f9b34fb", "g0000000-0000-1000-8000-00805f9b34fb"}) {
            assertFalse(text, ClubProfilePolicy.uuid(text));
        }
    }

    @Test
    public void handShowsWhileSeatedPlayersBetDrawOrHaveWinners() {
        assertTrue(TableDecorPolicy.hasHand(2, "betting", 0));
        assertTrue(TableDecorPolicy.hasHand(1, "draw", 0));
        assertTrue(TableDecorPolicy.hasHand(2, "finished", 1));
        assertFalse(TableDecorPolicy.hasHand(2, "finished", 0));
        assertFalse(TableDecorPolicy.hasHand(2, "waiting", 0));
        assertFalse(TableDecorPolicy.hasHand(2, "", 0));
        // A first argument of zero hides the hand even in the middle of betting.
        assertFalse(TableDecorPolicy.hasHand(0, "betting", 0));
    }

    @Test
    public void drawQuantitiesKeepTheFirstValidCountPerRound() {
        // Round 0 sees 3 and then 1, and it keeps 1 because 3 is over the limit of 2. Round 1
        // keeps its first count, 2, and ignores the later 0. Rounds 2 and -1 fall outside the two
        // slots.
        int[] rounds = {1, 0, 0, 2, -1, 1}, counts = {2, 3, 1, 1, 1, 0};
        assertArrayEquals(new int[]{1, 2}, TableDecorPolicy.drawQuantities(2, 2, rounds, counts));
        // A round with no valid count stays at -1.
        assertArrayEquals(new int[]{-1}, TableDecorPolicy.drawQuantities(2, 1, new int[]{0}, new int[]{-1}));
    }

    /**
     * Shared pot JSON: 300 is eligible to a and b, 100 only to b, plus 50 uncalled.
     */
    private static final String POTS = "\"pots\":[{\"amount\":300,\"eligibleIds\":[\"a\",\"b\"]},"
            + "{\"amount\":100,\"eligibleIds\":[\"b\"]}],\"uncalledAmount\":50";

    @Test
    public void breakdownTotalsPotsAndUncalledAndKeepsTheViewerShareOnlyWhenPersonalized() throws Exception {
        JSONObject room = new JSONObject("{\"potBreakdown\":{" + POTS
                + ",\"personalized\":true,\"myEligibleAmount\":300,\"myUncalledAmount\":0}}");
        CardPotBreakdown pots = CardPotBreakdown.read(room);
        assertTrue(pots.partitioned() && pots.personalized);
        // The total is 300 + 100 + 50 uncalled = 450.
        assertEquals(450, pots.total);
        assertEquals(300, pots.myEligibleAmount);
        assertEquals("Bote principal", pots.pots.get(0).label());
        assertEquals("Bote lateral 1", pots.pots.get(1).label());
        assertFalse(pots.pots.get(1).eligible.contains("a"));
        // The spectator copy drops the viewer's own fields but keeps the pots and the uncalled
        // amount, so it reads back to the same 450, unpersonalized.
        JSONObject spectator = (JSONObject) CardPotBreakdown.spectator(room.getJSONObject("potBreakdown"));
        assertFalse(spectator.has("personalized") || spectator.has("myEligibleAmount") || spectator.has("myUncalledAmount"));
        CardPotBreakdown seen = CardPotBreakdown.read(new JSONObject().put("potBreakdown", spectator));
        assertEquals(450, seen.total);
        assertFalse(seen.personalized);
    }

    @Test
    public void malformedBreakdownReadsAsNothing() throws Exception {
        // Each of these is refused: a string amount, a numeric eligible id, a fractional uncalled
        // amount, and a personalized flag without the viewer's amounts.
        String[] bad = {"{\"pots\":[{\"amount\":\"300\",\"eligibleIds\":[]}],\"uncalledAmount\":0}",
                "{\"pots\":[{\"amount\":300,\"eligibleIds\":[1]}],\"uncalledAmount\":0}",
                "{\"pots\":[],\"uncalledAmount\":1.5}",
                "{" + POTS + ",\"personalized\":true}"};
        for (String text : bad) {
            assertNull(text, CardPotBreakdown.read(new JSONObject().put("potBreakdown", new JSONObject(text))));
            assertSame(text, JSONObject.NULL, CardPotBreakdown.spectator(new JSONObject(text)));
        }
        // A room without potBreakdown also reads as null.
        assertNull(CardPotBreakdown.read(new JSONObject()));
    }
}
