/*
 * Checks the rules the app applies to server snapshots, as plain JUnit on JSONObject values. It
 * covers the whole-number test that TableManagementPolicy and SnapshotRules share, and that each
 * GameVariant maps back from its id and fits a TableLayout's discard rows. It also checks that a
 * missing or unknown variant falls back to the one a default TablePresentation.State names, and
 * which room previews SnapshotRules.valid accepts before TablePreviewProjection reads them.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SnapshotRulesTest {
    /**
     * Bound of the accepted range: -SAFE and SAFE pass, SAFE + 1 and -SAFE - 1 fail, and the
     * parsed 9007199254740993 is SAFE + 2.
     */
    private static final long SAFE = 9_007_199_254_740_991L;

    /**
     * The value's text is the failure message, so a failing case names its input.
     */
    private static void integer(boolean expected, Object value, long min) {
        // Both names must give the same answer: they are one rule.
        assertEquals(String.valueOf(value), expected, TableManagementPolicy.integer(value, min));
        assertEquals(String.valueOf(value), expected, SnapshotRules.integer(value, min));
    }

    @Test
    public void integerAcceptsOnlyWholeSafeNumbersAtOrAboveMinimum() throws Exception {
        // org.json keeps each parsed kind: opt on an absent key gives null, a JSON null gives
        // JSONObject.NULL, "7" stays a String and 1.5 a Double.
        JSONObject parsed = new JSONObject("{\"null\":null,\"text\":\"7\",\"half\":1.5,\"big\":9007199254740993,\"int\":7,\"long\":9007199254740991}");
        for (Object value : new Object[]{parsed.opt("missing"), parsed.opt("null"), parsed.opt("text"), parsed.opt("half"),
                parsed.opt("big"), true, Double.NaN, Double.POSITIVE_INFINITY, 1e300, SAFE + 1, -SAFE - 1, Long.MIN_VALUE}) {
            // With the lowest possible minimum, only the type, fraction and range checks can
            // reject; Long.MIN_VALUE fails because it lies below -SAFE.
            integer(false, value, Long.MIN_VALUE);
        }
        // 5.0 passes, so a Double without a fraction counts as whole; -SAFE passes at its own
        // minimum, so the bound is inclusive.
        for (Object value : new Object[]{parsed.opt("int"), parsed.opt("long"), -SAFE, 5.0, 0L}) integer(true, value, -SAFE);
        // The minimum is inclusive: 4 against 5 fails, 5 against 5 passes.
        integer(false, 4, 5);
        integer(true, 5, 5);
    }

    @Test
    public void everyVariantFitsTheTableGeometry() throws Exception {
        for (GameVariant variant : GameVariant.displayOrder()) {
            // of(id) must give the very same instance, which also fails if two variants share an
            // id.
            assertSame(variant, GameVariant.of(variant.id));
            TableLayout layout = new TableLayout(1080, 720, 3, variant.privateCards, variant.communityCards);
            assertTrue(variant.id, variant.drawRounds >= 0 && variant.drawRounds <= 2);
            assertTrue(variant.id, variant.initialCommunityCards >= 0 && variant.initialCommunityCards <= variant.communityCards);
            assertEquals(variant.drawRounds, SnapshotRules.drawRounds(new JSONObject().put("variant", variant.id)));
            // Every card of a full draw gets a place in each discard row.
            for (int row = 0; row < variant.drawRounds; row++) {
                assertEquals(variant.id, variant.maxDrawCards, layout.ownDiscardCards(variant.drawRounds, row, variant.maxDrawCards).length);
            }
        }
    }

    @Test
    public void roomsWithoutKnownVariantUseTheStateDefault() throws Exception {
        TablePresentation.State defaults = new TablePresentation.State();
        GameVariant variant = GameVariant.of(defaults.variant);
        assertEquals(defaults.privateCards, variant.privateCards);
        assertEquals(defaults.communityCards, variant.communityCards);
        // The fallback belongs to SnapshotRules.variant: GameVariant.of gives null for the unknown
        // id, yet variant() gives the default for it and for a null snapshot.
        assertSame(variant, SnapshotRules.variant(null));
        assertSame(variant, SnapshotRules.variant(new JSONObject("{\"variant\":\"other\"}")));
        assertSame(GameVariant.TRES_TRES, SnapshotRules.variant(new JSONObject().put("variant", GameVariant.TRES_TRES.id)));
        assertNull(GameVariant.of("other"));
    }

    @Test
    public void malformedPreviewsAreRejectedBeforeProjection() throws Exception {
        String seated = "{\"id\":\"a\",\"seat\":0,\"cards\":[{\"rank\":\"A\",\"suit\":\"S\"}]}";
        JSONObject good = new JSONObject("{\"serverNow\":5,\"room\":{\"id\":\"r\",\"phase\":\"betting\",\"players\":[" + seated + "]}}");
        assertTrue(SnapshotRules.valid(good));
        assertEquals(1, TablePreviewProjection.from(good, "r").getJSONObject("room").getJSONArray("players")
                .getJSONObject(0).getJSONArray("cards").length());
        // Rejected: no room, a room without players, a player that is a number, and a betting room
        // whose players carry no cards.
        String[] bad = {"{}", "{\"room\":{}}", "{\"room\":{\"players\":[1]}}",
                "{\"room\":{\"phase\":\"betting\",\"players\":[{\"seat\":0},{\"seat\":1}]}}"};
        for (String text : bad) assertFalse(text, SnapshotRules.valid(new JSONObject(text)));
        // Without a hand no cards are read, so players may omit them.
        assertTrue(SnapshotRules.valid(new JSONObject("{\"room\":{\"phase\":\"waiting\",\"players\":[{\"seat\":0}]}}")));
        assertFalse(SnapshotRules.valid(null));
    }
}
