/*
 * Checks TablePresentation's animation planning on hand-built States. immediate gives a
 * zero-length plan at the end state. plan compares a before and after State and gives timed steps
 * whose frames move board cards from 0 to 1 and player cards from -1 (in the deck) to 1 (in
 * place). progress maps a time onto one step.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TablePresentationTest {
    /**
     * Fixed clock passed to plan; startedAt values are set relative to it.
     */
    private static final long NOW = 1_700_000_000_000L;

    /** Seats 0 and 3 hold two face-down cards each, with 10 bet from 990 chips left. */
    private static TablePresentation.State state(long version, long hand, int board) {
        TablePresentation.State state = new TablePresentation.State();
        state.id = "r1"; state.version = version; state.hand = hand; state.phase = "betting";
        state.boardCount = board; state.pot = 30; state.dealerSeat = 0;
        for (int seat : new int[]{0, 3}) {
            TablePresentation.Player player = new TablePresentation.Player();
            player.id = "p" + seat; player.seat = seat; player.chips = 990; player.bet = 10; player.cardCount = 2;
            state.players[seat] = player;
        }
        return state;
    }

    @Test
    public void immediatePlanShowsTheEndStateAtOnce() {
        TablePresentation.State end = state(7, 1, 3);
        end.phase = "finished";
        TablePresentation.Plan plan = TablePresentation.immediate(end);
        TablePresentation.Frame frame = plan.frame(0);
        assertEquals(0, plan.duration);
        assertEquals(30, frame.pot);
        assertEquals(1f, frame.boardOpen[2], 0f);
        assertEquals(1f, frame.cardProgress[3][1], 0f);
        // Seat 1 holds no player, so its cards stay at -1.
        assertEquals(-1f, frame.cardProgress[1][0], 0f);
        // The finished phase makes the frame show a winner.
        assertTrue(frame.winner);
    }

    @Test
    public void boardCardRevealIsAnimatedOnlyOnALiveTable() {
        TablePresentation.State before = state(1, 1, 0), after = state(2, 1, 1);
        TablePresentation.Plan plan = TablePresentation.plan(before, after, true, NOW);
        assertFalse(plan.steps.isEmpty());
        assertTrue(plan.duration > 0);
        assertEquals(0f, plan.frame(0).boardOpen[0], 0f);
        assertEquals(1f, plan.frame(plan.duration).boardOpen[0], 0f);
        // No steps when the table is not live, nor when the version stays at 1 even though the
        // board changed.
        assertTrue(TablePresentation.plan(before, after, false, NOW).steps.isEmpty());
        assertTrue(TablePresentation.plan(before, state(1, 1, 1), true, NOW).steps.isEmpty());
    }

    @Test
    public void freshHandIsDealtWhenTheBoardHoldsTheVariantsInitialCards() {
        TablePresentation.State before = state(1, 1, 3), after = state(2, 2, 0);
        // A new hand, rules version 2 and a start 100 ms before NOW; the board holds exactly the
        // variant's initial cards.
        after.gameRulesVersion = 2;
        after.startedAt = NOW - 100;
        after.boardCount = GameVariant.of(after.variant).initialCommunityCards;
        TablePresentation.Plan plan = TablePresentation.plan(before, after, true, NOW);
        assertTrue(plan.deal);
        assertEquals(4, plan.steps.size());
        // The dealer's last card is still in the deck at the start and in place at the end.
        assertEquals(-1f, plan.frame(0).cardProgress[0][1], 0f);
        assertEquals(1f, plan.frame(plan.duration).cardProgress[0][1], 0f);
        // A hand started 5 s ago is not dealt, so only a recent start brings the deal animation.
        after.startedAt = NOW - 5_000;
        assertFalse(TablePresentation.plan(before, after, true, NOW).deal);
    }

    @Test
    public void progressIsClampedToTheStep() {
        // progress(now, start, duration): before the start it is 0, 125 gives (125 - 100) / 50 =
        // .5, past the end it stays 1, and a zero duration after the start gives 1 without
        // dividing by zero.
        assertEquals(0f, TablePresentation.progress(90, 100, 50), 0f);
        assertEquals(.5f, TablePresentation.progress(125, 100, 50), 0f);
        assertEquals(1f, TablePresentation.progress(200, 100, 50), 0f);
        assertEquals(1f, TablePresentation.progress(101, 100, 0), 0f);
    }
}
