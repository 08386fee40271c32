/*
 * Checks the rules behind the action bar, snapshot ordering, raise presets, hand naming and the
 * card squeeze by calling NativeUiPolicy, TablePresentation, HandHighlight and CardSqueeze
 * directly. The squeeze test drives one CardSqueeze in a fixed order: setMode and observe, then
 * arrive, then press, drag, release and advance for each peel, and finish before the next observe.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the card table's bar, snapshots, captions and squeeze rest on. */
public class CardTableRulesTest {
    /**
     * Only readiness, phase, deadline and the clock vary; the nine other flags stay fixed in every
     * call.
     */
    private static NativeUiPolicy.TurnControls controls(boolean ready, String phase, long deadline, long now) {
        return NativeUiPolicy.turnControls(ready, true, false, true, true, phase, deadline, now, true, false, true, true, true);
    }

    @Test
    public void turnControlsFollowPhaseReadinessAndTheDeadline() {
        NativeUiPolicy.TurnControls betting = controls(true, "betting", 2_000, 1_000);
        assertTrue(betting.fold && betting.match && betting.raise && !betting.draw);
        NativeUiPolicy.TurnControls draw = controls(true, "draw", 0, 1_000);
        assertTrue(draw.draw && !draw.betting && !draw.fold);
        assertFalse(controls(false, "betting", 0, 1_000).betting);
        // A deadline equal to the clock already turns betting off.
        assertFalse(controls(true, "betting", 1_000, 1_000).betting);
        // Equal last two amounts make the all-in a call; a larger third amount makes it a raise.
        assertEquals("call", NativeUiPolicy.allInAction(true, true, 300, 300));
        assertEquals("raise", NativeUiPolicy.allInAction(true, true, 300, 200));
    }

    @Test
    public void potShortcutsSizeTheRaiseWithinMinimumAndStack() {
        // Facing 100 with a pot of 300: half the pot after calling is 200 on top of the 100.
        assertEquals(300, TablePresentation.presetTotal(100, 300, 100, 200, 5_000, 50));
        // For the full pot, 400 after calling plus the 100 gives 500.
        assertEquals(500, TablePresentation.presetTotal(100, 300, 100, 200, 5_000, 100));
        // With nothing in the pot, 33 % of it is 0, so the minimum of 250 wins.
        assertEquals(250, TablePresentation.presetTotal(100, 0, 0, 250, 5_000, 33));
        // The full-pot 500 is capped at the stack of 400.
        assertEquals(400, TablePresentation.presetTotal(100, 300, 100, 200, 400, 100));
    }

    @Test
    public void snapshotsOfTheOpenTableReplaceOnlyWhenNewer() {
        assertEquals(NativeUiPolicy.SnapshotDecision.REPLACE,
                NativeUiPolicy.snapshotDecision(2, "r", 2, "r", -1, "", -1, 5, "r", 1));
        // A first argument below the third is treated as older and rejected.
        assertEquals(NativeUiPolicy.SnapshotDecision.REJECT,
                NativeUiPolicy.snapshotDecision(1, "r", 2, "r", -1, "", -1, 5, "r", 1));
        assertEquals(NativeUiPolicy.SnapshotDecision.REJECT,
                NativeUiPolicy.snapshotDecision(2, "r", 2, "r", 6, "r", 1, 5, "r", 1));
        assertEquals(NativeUiPolicy.SnapshotDecision.KEEP_CURRENT_ROOM,
                NativeUiPolicy.snapshotDecision(2, "r", 2, "r", 6, "r", 2, 7, "r", 1));
        // The offset is the third amount minus the fourth, 10 000 - 9 400 = 600, and only when
        // replacing; a rejected snapshot leaves 0.
        assertEquals(600, NativeUiPolicy.roomClockOffset(NativeUiPolicy.SnapshotDecision.REPLACE, 0, 10_000, 9_400));
        assertEquals(0, NativeUiPolicy.roomClockOffset(NativeUiPolicy.SnapshotDecision.REJECT, 0, 10_000, 9_400));
    }

    private static JSONArray cards(String... codes) throws Exception {
        JSONArray cards = new JSONArray();
        for (String code : codes) {
            // The last character is the suit and the rest is the rank, so "10H" would give rank 10
            // and suit H.
            cards.put(new JSONObject().put("id", code).put("rank", code.substring(0, code.length() - 1))
                    .put("suit", code.substring(code.length() - 1)));
        }
        return cards;
    }

    @Test
    public void handsRankTheBestFiveAndNameTheirCards() throws Exception {
        JSONArray board = cards("AS", "5D", "9H");
        // A-2-3-4-5 from the hand and the board is a straight.
        assertEquals("Escalera", HandHighlight.NAMES[HandHighlight.best(cards("2C", "3H", "4S"), cards("AS", "5D", "KH")).category]);
        // Only the pair of nines, one in the hand and one on the board, is primary; the deuce is
        // not.
        assertEquals(new HashSet<>(Arrays.asList("9C", "9H")), HandHighlight.primary(cards("9C", "2D"), board, null));
        assertEquals("Carta alta", HandHighlight.NAMES[HandHighlight.best(cards("KC", "2D"), board).category]);
        // Pocket nines make a pair and outrank ace-king's high card.
        assertTrue(HandHighlight.best(cards("9C", "9D"), board).score > HandHighlight.best(cards("AC", "KD"), board).score);
        JSONObject room = new JSONObject().put("meId", "p1").put("board", board).put("phase", "betting");
        JSONObject me = new JSONObject().put("id", "p1").put("cards", cards("5C", "5H"));
        // The fives in the hand plus the 5D on the board make three of a kind.
        assertEquals("Tu jugada: Trío", HandHighlight.ownCaption(room, me));
        // The caption is empty when the given player isn't the room's meId.
        assertEquals("", HandHighlight.ownCaption(room, new JSONObject().put("id", "p2").put("cards", cards("5C", "5H"))));
        // While betting, no public caption is given.
        assertEquals(null, HandHighlight.publicCaption(room, me));
    }

    @Test
    public void squeezeCoversOnlyNewCardsAndPeelsThemOneByOne() {
        CardSqueeze squeeze = new CardSqueeze();
        squeeze.setMode(CardSqueeze.Mode.TOP, 0);
        squeeze.observe("r", "me", 1, new String[]{"a", "b"});
        assertTrue(squeeze.active() && squeeze.covers(0) && squeeze.covers(1));
        squeeze.arrive(10);
        assertTrue(squeeze.press(50, 50));
        squeeze.drag(20, 52, 60, 8);
        // Moving from x 50 to 20 is leftwards, so the direction is -1.
        assertEquals(-1, squeeze.direction());
        squeeze.release(100);
        squeeze.advance(400, false);
        // Peeled leftwards, the left card is uncovered first.
        assertFalse(squeeze.covers(0));
        assertTrue(squeeze.covers(1));
        // A short drag falls back and uncovers nothing.
        squeeze.press(50, 50);
        squeeze.drag(30, 50, 60, 8);
        squeeze.release(500);
        squeeze.advance(800, false);
        assertTrue(squeeze.covers(1));
        // finish closes this squeeze before the same round is observed again with one card
        // replaced.
        squeeze.finish();
        // The same cards again stay open; only the replacement arrives covered.
        squeeze.observe("r", "me", 1, new String[]{"a", "c"});
        assertTrue(squeeze.active() && !squeeze.covers(0) && squeeze.covers(1));
    }
}
