/*
 * Turns two successive table snapshots into a timed animation plan, then samples that plan into
 * per-seat drawing values for a six-seat card table. plan() compares a previous and a next State
 * and returns one of three things: an immediate switch, a deal sequence for a freshly started
 * hand, or a sequence built from new events (or from snapshot differences). Builder lays those
 * Steps on one timeline, which is then scaled under a time cap. Plan.frame(now) starts from a
 * snapshot and applies every step that has begun, in list order, so a later step overwrites an
 * earlier one for the same slot. Plans of the same hand can be chained with append; presetTotal
 * and resultFaceMask are standalone helpers.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TablePresentation {
    /**
     * Timings in milliseconds. DEAL_MS is a dealt card's travel time and DEAL_GAP_MS offsets the
     * face flip per deal round. DISCARD_MS and REPLACEMENT_MS are the durations of exchange steps,
     * CARD_STAGGER_MS spaces cards within one exchange, and DRAW_GAP_MS separates the discards
     * from the replacements.
     */
    private static final long DEAL_MS = 340L;
    private static final long DEAL_GAP_MS = 120L;
    private static final long DEAL_FACE_MS = 210L;
    private static final long DISCARD_MS = 220L;
    private static final long CARD_STAGGER_MS = 40L;
    private static final long DRAW_GAP_MS = 35L;
    private static final long REPLACEMENT_MS = 270L;

    private TablePresentation() {
    }

    /**
     * One table event as reported for a hand; unset ints are -1 and pot -1 means no pot update.
     * Event ids order events and tell plan() which ones are new relative to the previous snapshot.
     */
    public static final class Event {
        public long id;
        public String type = "";
        public int seat = -1;
        public int index = -1;
        public String action = "";
        public long amount;
        public long total;
        public long hand;
        public long pot = -1;
        public long at;
        public int round = -1;
    }

    /**
     * One seat's snapshot. cardIds holds up to three ids, but only the first privateCards of them
     * are read.
     */
    public static final class Player {
        public String id = "";
        public long chips;
        public long bet;
        public int cardCount;
        /**
         * Bit n set means private card n is face-up, so 0b101 shows cards 0 and 2.
         */
        public int faceMask;
        public boolean folded;
        public boolean sittingOut;
        public int seat;
        public final String[] cardIds = new String[3];
        /**
         * Cards chosen for exchange in each of two draw rounds; -1 means the round has not been
         * chosen yet and 0 means the player kept all cards.
         */
        public final int[] drawCounts = {-1, -1};
        /**
         * Slot indexes exchanged in each draw round; plan() uses them for the own seat only, and
         * only when their length matches the event amount.
         */
        public final int[][] drawSlots = new int[2][];
        /**
         * Id of the draw event for each round; drawCardIds of a round are trusted only when this
         * equals the event being animated.
         */
        public final long[] drawEventIds = new long[2];
        /** Replacement card ids per draw round, if known. */
        public final String[][] drawCardIds = new String[2][];
    }

    /**
     * Whole-table snapshot, indexed by seat 0 to 5; empty seats are null entries in players.
     * version must change for plan() to animate anything.
     */
    public static final class State {
        public long version;
        public long startedAt;
        public String id = "";
        public long hand;
        public String phase = "";
        public String variant = "trio-par";
        public int gameRulesVersion = 1;
        public int dealerSeat = -1;
        public int ownSeat = -1;
        public int boardCount;
        public int privateCards = 2;
        public int communityCards = 3;
        public long pot;
        /**
         * Always six entries; every loop in this class assumes seats 0 to 5.
         */
        public final Player[] players = new Player[6];
        public final List<Event> events = new ArrayList<>();
        public final long[] awards = new long[6];
        public final boolean[] winners = new boolean[6];
    }

    /**
     * Immutable timed instruction: kind selects how frame() reads the other fields, at and
     * duration are milliseconds from plan start, and seat or index is -1 when unused. Discard
     * steps reuse amount for the draw round and total for the card's position within the draw.
     */
    public static final class Step {
        public final String kind;
        public final long at;
        public final long duration;
        public final int seat;
        public final int index;
        public final String action;
        public final long amount;
        public final long total;
        public final long pot;
        public final long[] bets;
        public final int[] faces;

        private Step(String kind, long at, long duration, int seat, int index, String action, long amount, long total, long pot, long[] bets, int[] faces) {
            this.kind = kind;
            this.at = at;
            this.duration = duration;
            this.seat = seat;
            this.index = index;
            this.action = action;
            this.amount = amount;
            this.total = total;
            this.pot = pot;
            this.bets = bets;
            this.faces = faces;
        }

        /**
         * Used by append to place a following plan's steps after this plan; arrays are shared, not
         * copied.
         */
        Step shifted(long delta) {
            return new Step(kind, at + delta, duration, seat, index, action, amount, total, pot, bets, faces);
        }

        /**
         * Duration is kept at least 1 so progress() never sees a zero-length step from rounding;
         * for example, scale 0.5 turns at 1000, duration 220 into at 500, duration 110.
         */
        Step scaled(double scale) {
            return new Step(kind, Math.round(at * scale), Math.max(1L, Math.round(duration * scale)),
                    seat, index, action, amount, total, pot, bets, faces);
        }
    }

    /**
     * Timeline between two snapshots: before feeds the frames while steps run, after is shown once
     * duration has passed. deal marks a dealing sequence, where frames start from after with every
     * card hidden.
     */
    public static final class Plan {
        public final State before;
        public final State after;
        public final List<Step> steps;
        public final long duration;
        public final boolean deal;

        private Plan(State before, State after, List<Step> steps, long duration, boolean deal) {
            this.before = before;
            this.after = after;
            this.steps = Collections.unmodifiableList(steps);
            this.duration = duration;
            this.deal = deal;
        }

        /**
         * Chains a plan that arrives while this one is still playing. It returns following
         * unchanged unless both plans are non-deal plans of the same table and hand, the combined
         * time still fits, and the own seat and its player are unchanged.
         */
        public Plan append(Plan following, long leadMs) {
            if (following == null || deal || following.deal || !after.id.equals(following.after.id) || after.hand != following.after.hand) {
                return following;
            }
            // The limit is 2200 ms when neither plan exchanges cards and 8500 ms otherwise.
            // Example: duration 1000, leadMs 400 and following duration 1500 give 600 + 1500 =
            // 2100, which merges without exchanges.
            boolean drawStrip = !hasExchange() && !following.hasExchange();
            long limit = drawStrip ? 2_200L : 8_500L;
            long remainingParent = Math.max(0L, duration - leadMs);
            if (remainingParent + following.duration > limit
                    || after.ownSeat != following.after.ownSeat
                    || (after.ownSeat >= 0 && !TablePresentation.samePlayer(after.players[after.ownSeat], following.after.players[after.ownSeat]))) {
                return following;
            }
            ArrayList<Step> merged = new ArrayList<>(steps);
            for (Step step : following.steps) {
                // Following steps start at this plan's full duration rather than after leadMs, so
                // the merged duration is the sum of both durations.
                merged.add(step.shifted(duration));
            }
            return new Plan(before, following.after, merged, duration + following.duration, false);
        }

        private boolean hasExchange() {
            for (Step step : steps) {
                if ("replace".equals(step.kind)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True while any replace step of the seat is still running; discard steps alone do not
         * count, and a finished plan always answers false.
         */
        public boolean changingCards(int seat, long now) {
            if (seat < 0 || now >= duration) {
                return false;
            }
            for (Step step: steps) {
                if (step.seat == seat && "replace".equals(step.kind) && now < step.at + step.duration) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Open during the first three fifths of any replace step, the same window in which frame()
         * moves the replacement card in.
         */
        public boolean showingStock(long now) {
            for (Step step : steps) {
                if ("replace".equals(step.kind) && now >= step.at && now < step.at + (step.duration * 3L / 5L)) {
                    return true;
                }
            }
            return false;
        }

        /** Returns the progress of the seat's first discard step, or 1 when it has none. */
        float stripTransferProgress(int seat, long now) {
            // Only the first discard step of the seat in list order is used, which is its earliest
            // because Builder appends discards in time order.
            for (Step step : steps) {
                if (step.seat == seat && "discard".equals(step.kind)) {
                    return progress(now, step.at, step.duration);
                }
            }
            return 1f;
        }

        /**
         * Samples the plan at time now, clamped to zero. A finished or zero-length plan returns
         * the after snapshot with winner set only in the finished phase.
         */
        public Frame frame(long now) {
            now = Math.max(0L, now);
            boolean complete = duration == 0 || now >= duration;
            // Deal plans read from after because the dealt cards already exist there; they are
            // hidden below and brought in by the deal steps.
            Frame frame = new Frame(complete || deal ? after : before);
            if (complete) {
                frame.winner = "finished".equals(after.phase);
                return frame;
            }
            frame.winner = false;
            // -1 card progress means no card is drawn in that slot, so every seat starts empty and
            // the board closed until deal and board steps run.
            if (deal) {
                for (int seat = 0; seat < 6; seat++) {
                    Arrays.fill(frame.cardProgress[seat], -1f);
                    Arrays.fill(frame.faceProgress[seat], 0f);
                }
                Arrays.fill(frame.boardOpen, 0f);
            } else {
                // Newly revealed faces start hidden; show and showdown steps open them.
                for (int seat = 0; seat < 6; seat++) {
                    for (int card = 0; card < after.privateCards; card++) {
                        if (after.players[seat] == null || before.players[seat] == null) {
                            continue;
                        }
                        int bit = 1 << card;
                        if ((after.players[seat].faceMask & bit) != 0 && (before.players[seat].faceMask & bit) == 0) {
                            frame.faceProgress[seat][card] = 0f;
                        }
                    }
                }
                // Slots being discarded start out showing the previous card.
                for (Step step : steps) {
                    // Keeps the old card visible under the discard until that discard step starts
                    // and hides it.
                    if ("discard".equals(step.kind)) {
                        frame.previousCard[step.seat][step.index] = true;
                    }
                }
            }
            // Steps are in time order, so for any slot the most recently started step writes last
            // and wins.
            for (Step step : steps) {
                if (now < step.at) {
                    continue;
                }
                float progress = progress(now, step.at, step.duration);
                if ("deal".equals(step.kind)) {
                    // Deal plans are never scaled, so the fixed DEAL_MS matches the step's own
                    // duration here.
                    frame.cardProgress[step.seat][step.index] = progress(now, step.at, DEAL_MS);
                    Player dealtPlayer = after.players[step.seat];
                    if (dealtPlayer != null && (dealtPlayer.faceMask & (1 << step.index)) != 0) {
                        // The face of card n flips after the card lands plus n gaps. Example: card
                        // 1 with delay 200 flips from 200 + 340 + 120 = 660 until 870.
                        frame.faceProgress[step.seat][step.index] = progress(now, step.at + DEAL_MS + step.index * DEAL_GAP_MS, DEAL_FACE_MS);
                    }
                } else if ("discard".equals(step.kind)) {
                    frame.cardProgress[step.seat][step.index] = -1f;
                    frame.actions[step.seat] = "Cambiando";
                    if (progress >= 1f) {
                        // The counter rises as each discard finishes: total holds the card's
                        // position in the draw, so after the second discard of round 0 the count
                        // becomes 2.
                        frame.drawCounts[step.seat][(int) step.amount] = (int) step.total + 1;
                    }
                } else if ("replace".equals(step.kind)) {
                    frame.previousCard[step.seat][step.index] = false;
                    if (step.seat == after.ownSeat) {
                        frame.cardIds[step.seat][step.index] = step.action;
                    }
                    // With the 270 ms default, the card moves in over the first 162 ms, and the
                    // own seat's card flips from 189 ms to 270 ms; other seats stay face-down.
                    long exitDuration = step.duration * 3L / 5L;
                    long visibleInspection = step.duration * 7L / 10L;
                    frame.cardProgress[step.seat][step.index] = progress(now, step.at, exitDuration);
                    if (step.seat == after.ownSeat && now >= step.at + visibleInspection) {
                        frame.replacementFlip[step.seat][step.index] = progress(now,
                                step.at + visibleInspection, step.duration - visibleInspection);
                    }
                    // Only the own seat's replacement card turns face-up.
                    frame.faceProgress[step.seat][step.index] = step.seat == after.ownSeat
                            ? progress(now, step.at + visibleInspection, step.duration - visibleInspection) : 0f;
                    frame.actions[step.seat] = "Cambiando";
                } else if ("draw".equals(step.kind)) {
                    // Only zero-amount draw steps are produced by plan(), so at half progress the
                    // count for round index settles at 0.
                    frame.actions[step.seat] = step.amount == 0 ? "Conservó" : "Cambió " + step.amount;
                    if (progress >= .5f && step.amount == 0) {
                        frame.drawCounts[step.seat][step.index] = 0;
                    }
                } else if ("show".equals(step.kind)) {
                    for (int card = 0; card < after.privateCards; card++) {
                        if ((step.faces[step.seat] & (1 << card)) != 0) {
                            frame.faceProgress[step.seat][card] = progress;
                        }
                    }
                } else if ("action".equals(step.kind)) {
                    frame.actions[step.seat] = actionLabel(step.action);
                    if (step.pot >= 0) {
                        frame.pot = step.pot;
                    }
                    if (step.amount > 0) {
                        frame.bets[step.seat] = step.total;
                        // chips never drop below zero; bets shows the new total while the pot
                        // follows the event's pot value when one was given.
                        frame.chips[step.seat] = Math.max(0, frame.chips[step.seat] - step.amount);
                    }
                } else if ("fold".equals(step.kind)) {
                    frame.actions[step.seat] = "No va";
                    frame.folded[step.seat] = true; frame.foldProgress[step.seat] = progress;
                    if (step.pot >= 0) {
                        frame.pot = step.pot;
                    }
                } else if ("collect".equals(step.kind)) {
                    // Only seats that had a bet in the collected snapshot are cleared, so bets
                    // placed after the collect stay visible.
                    for (int seat = 0; seat < 6; seat++) {
                        if (step.bets[seat] > 0) {
                            frame.bets[seat] = 0;
                        }
                    }
                } else if ("board".equals(step.kind)) {
                    frame.boardOpen[step.index] = progress; frame.boardRevealing[step.index] = true;
                } else if ("showdown".equals(step.kind)) {
                    // Every shown hand opens within one step, staggered per card.
                    for (int seat = 0; seat < 6; seat++) {
                        for (int card = 0; card < after.privateCards; card++) {
                        if ((step.faces[seat] & (1 << card)) != 0) {
                        // Each card starts min(70, duration / 4) ms after the previous one and
                        // runs shorter by the same amount, so all cards of a hand finish together.
                        // Example: duration 320 gives card 2 a start 140 ms in and a length of 180
                        // ms.
                        frame.faceProgress[seat][card] = progress(now, step.at + Math.min(70L, step.duration / 4) * card, Math.max(1L, step.duration - card * Math.min(70L, step.duration / 4)));
                        }
                    }
                    }
                } else if ("winner".equals(step.kind)) {
                    frame.winner = true;
                } else if ("payout".equals(step.kind)) {
                    frame.payout = true;
                }
            }
            return frame;
        }

        /** Like {@link #frame}, but with the settled economy and board; cards of the own seat settle unless they are being exchanged. */
        public Frame frameForDecision(long now) {
            // Starts from the animated frame, then overwrites pot, chips, bets, folds and board
            // with their final values so a decision can be shown against the settled economy.
            Frame frame = frame(now);
            Frame settled = new Frame(after);
            frame.pot = settled.pot; System.arraycopy(settled.chips, 0, frame.chips, 0, 6); System.arraycopy(settled.bets, 0, frame.bets, 0, 6);
            System.arraycopy(settled.folded, 0, frame.folded, 0, 6); System.arraycopy(settled.foldProgress, 0, frame.foldProgress, 0, 6);
            System.arraycopy(settled.boardOpen, 0, frame.boardOpen, 0, settled.boardOpen.length); Arrays.fill(frame.boardRevealing, false);
            // When there is no own seat (ownSeat below zero), every seat's cards are settled
            // instead.
            for (int seat = 0; seat < 6; seat++) {
                if (seat != after.ownSeat && after.ownSeat >= 0) {
                    continue;
                }
                for (int card = 0; card < after.privateCards; card++) {
                    boolean exchanging = false;
                    for (Step step : steps) {
                        // A slot counts as exchanging until its last discard or replace step ends,
                        // so its animated card state is kept.
                        if (step.seat == seat && step.index == card && ("discard".equals(step.kind) || "replace".equals(step.kind)) && now < step.at + step.duration) {
                            exchanging = true;
                            break;
                        }
                    }
                    if (!exchanging) {
                        frame.cardProgress[seat][card] = settled.cardProgress[seat][card];
                        frame.faceProgress[seat][card] = settled.faceProgress[seat][card];
                        frame.previousCard[seat][card] = false;
                        frame.cardIds[seat][card] = settled.cardIds[seat][card];
        frame.replacementFlip[seat][card] = -1f;
                    }
                }
            }
            return frame;
        }
    }

    /**
     * Drawing values for one instant, one row per seat. Card and face progress run from 0 to 1
     * with -1 meaning no card; actions holds the label text, empty when no label is shown.
     */
    public static final class Frame {
        public final long[] chips = new long[6];
        public final long[] bets = new long[6];
        public long pot;
        public final boolean[] folded = new boolean[6];
        public final String[] actions = new String[6];
        public final float[] foldProgress = new float[6];
        public final int[][] drawCounts = new int[6][2];
        public final float[][] cardProgress, faceProgress;
        public final boolean[][] previousCard;
        public final String[][] cardIds;
        /** Non-negative only while the own seat's replacement card flips; -1 otherwise. */
        public final float[][] replacementFlip;
        public final float[] boardOpen;
        public final boolean[] boardRevealing;
        public boolean winner;
        public boolean payout;

        /**
         * Builds the resting picture of a snapshot, sized by its privateCards and communityCards
         * counts. Board cards up to boardCount are open, and card ids are filled for the own seat
         * only.
         */
        private Frame(State state) {
            boardOpen = new float[state.communityCards];
            boardRevealing = new boolean[state.communityCards];
            cardProgress = new float[6][state.privateCards];
            faceProgress = new float[6][state.privateCards];
            previousCard = new boolean[6][state.privateCards];
            cardIds = new String[6][state.privateCards];
            replacementFlip = new float[6][state.privateCards];
            for (float[] row : replacementFlip) {
                Arrays.fill(row, -1f);
            }
            pot = state.pot;
            Arrays.fill(actions, "");
            // -1 marks a draw round that has not been chosen yet.
            for (int[] counts : drawCounts) {
                Arrays.fill(counts, -1);
            }
            for (int index = 0; index < boardOpen.length; index++) {
                boardOpen[index] = index < state.boardCount ? 1f : 0f;
            }
            for (int seat = 0; seat < 6; seat++) {
                Player player = state.players[seat];
                Arrays.fill(cardProgress[seat], -1f);
                if (player == null) {
                    continue;
                }
                chips[seat] = player.chips;
                bets[seat] = player.bet;
                folded[seat] = player.folded;
                foldProgress[seat] = player.folded ? 1f : 0f;
                System.arraycopy(player.drawCounts, 0, drawCounts[seat], 0, 2);
                // Only dealt cards are drawn: a seat with cardCount 1 in a two-card game shows
                // card 0 and keeps card 1 at -1.
                for (int card = 0; card < Math.min(state.privateCards, player.cardCount); card++) {
                    cardProgress[seat][card] = 1f;
                    faceProgress[seat][card] = (player.faceMask & (1 << card)) != 0 ? 1f : 0f;
                    if (seat == state.ownSeat) {
                        cardIds[seat][card] = player.cardIds[card];
                    }
                }
            }
        }
    }

    /** Builds the animation plan for the transition from {@code previous} to {@code next}. */
    public static Plan plan(State previous, State next, boolean liveTable, long now) {
        // Returns an immediate plan when there is nothing to compare: no previous snapshot, a
        // table that is not live, a different table id or variant, or an unchanged version.
        if (next == null) {
            throw new IllegalArgumentException("Missing state");
        }
        if (previous == null || !liveTable || !previous.id.equals(next.id) || !previous.variant.equals(next.variant) || previous.version == next.version) {
            return immediate(next);
        }
        if (previous.hand != next.hand) {
            // age is measured from the hand start; a deal is animated only within 5000 ms of it
            // and never for a start time in the future.
            long age = now - next.startedAt;
            // Animate a deal only for a freshly started hand whose board holds
            // exactly the variant's initial community cards.
            int expectedBoard = next.gameRulesVersion == 2 ? GameVariant.of(next.variant).initialCommunityCards : 0;
            boolean handStart = next.hand >= 1 && "betting".equals(next.phase) && next.boardCount == expectedBoard && next.startedAt > 0 && age >= 0 && age < 5_000;
            if (!handStart) {
                return immediate(next);
            }
            ArrayList<Player> dealt = new ArrayList<>();
            for (Player player: next.players) {
                if (player != null && player.cardCount == next.privateCards && !player.sittingOut) {
                    dealt.add(player);
                }
            }
            // Ranking (seat - dealer + 5) % 6 puts the seat after the dealer first (rank 0) and
            // the dealer last (rank 5).
            dealt.sort(Comparator.comparingInt(player -> (player.seat - next.dealerSeat + 5) % 6));
            ArrayList<Step> steps = new ArrayList<>();
            long at = 0;
            // The stagger is at most 145 ms and shrinks so that all cards start within about 800
            // ms. Example: 4 players with 2 cards give 800 / 8 = 100 ms.
            double stagger = Math.min(145, 800.0 / Math.max(1, dealt.size() * next.privateCards));
            for (int round = 0; round < next.privateCards; round++) {
                for (int order = 0; order < dealt.size(); order++) {
                    // Cards go round by round, one per player. With a 100 ms stagger, round 1 for
                    // the fourth player starts at (4 * 1 + 3) * 100 = 700 ms.
                    long delay = Math.round((dealt.size() * round + order) * stagger);
                    steps.add(new Step("deal", delay, DEAL_MS, dealt.get(order).seat, round, "", 0, 0, -1, null, null));
                    // The plan runs until the last face flip could end; for that card, 700 + 340 +
                    // 120 + 210 = 1370 ms, after which the board cards open 240 ms apart.
                    at = Math.max(at, delay + DEAL_MS + round * DEAL_GAP_MS + DEAL_FACE_MS);
                }
            }
            for (int index = 0; index < next.boardCount; index++) {
                steps.add(new Step("board", at, 240, -1, index, "", 0, 0, -1, null, null));
                at += 240;
            }
            // Before and after are both next because the deal frames read only from after.
            return steps.isEmpty() ? immediate(next) : new Plan(next, next, steps, at, true);
        }
        if (previous.ownSeat != next.ownSeat) {
            return immediate(next);
        }
        // Events are new when their id exceeds every id already seen in the previous snapshot and
        // they belong to the current hand.
        long seen = 0;
        for (Event event : previous.events) {
            seen = Math.max(seen, event.id);
        }
        ArrayList<Event> events = new ArrayList<>();
        for (Event event : next.events) {
            if (event.id > seen && event.hand == next.hand) {
                events.add(event);
            }
        }
        events.sort(Comparator.comparingLong(event -> event.id));
        if (!events.isEmpty()) {
            // The newest event's timestamp decides staleness. Outside the 0 to 6000 ms window,
            // only a new own-seat draw is still worth animating, so everything else is dropped.
            long arrival = events.get(events.size() - 1).at;
            long ageMs = now - arrival;
            // Stale or future-dated events: only the own seat's new draw choices are still animated.
            if (ageMs < 0 || ageMs > 6_000) {
                if (!hasNewOwnDraw(previous, next)) {
                    return immediate(next);
                }
                events.removeIf(event -> !event.type.equals("draw-choice") || event.seat != next.ownSeat);
            }
        }
        // Draw rounds that appear in the snapshots without a matching event get synthetic
        // draw-choice events, so such draws are still animated.
        addMissingDrawEvents(previous, next, events);
        // Without new events, derive them from the snapshot differences.
        if (events.isEmpty()) {
            for (int seat = 0; seat < 6; seat++) {
                Player before = previous.players[seat];
                Player after = next.players[seat];
                if (before == null || after == null || !before.id.equals(after.id)) {
                    continue;
                }
                // A bet increase is reported as a raise for its difference. Example: bets 20 to 60
                // give amount 40 and total 60.
                if (after.bet > before.bet) {
                    Event bet = new Event();
                    bet.type = "action";
                    bet.action = "raise";
                    bet.seat = seat;
                    bet.amount = after.bet - before.bet;
                    bet.total = after.bet;
                    events.add(bet);
                }
                if (after.folded && !before.folded) {
                    Event fold = new Event();
                    fold.type = "action";
                    fold.action = "fold";
                    fold.seat = seat;
                    events.add(fold);
                }
            }
            for (int index = previous.boardCount; index < next.boardCount; index++) {
                Event board = new Event();
                board.type = "board-reveal";
                board.index = index;
                events.add(board);
            }
            if ("finished".equals(next.phase) && !"finished".equals(previous.phase)) {
                Event finish = new Event();
                finish.type = "finish";
                events.add(finish);
            }
        }
        // The builder starts from previous bets so that collect steps know which bets are
        // outstanding.
        Builder builder = new Builder(previous);
        // Tracks the own seat's card ids across draws, so that a second draw round discards the
        // cards that the first round brought in.
        String[] ownCards = next.ownSeat >= 0 && previous.players[next.ownSeat] != null ? previous.players[next.ownSeat].cardIds.clone() : new String[next.privateCards];
        for (Event event : events) {
            if (event.type.equals("action") && event.seat >= 0 && event.seat < 6) {
                boolean fold = event.action.equals("fold");
                long delta = Math.max(0, event.amount);
                // A step that moves chips takes 220 ms, a fold 200 ms, and anything else (such as
                // a check) only 45 ms.
                builder.add(fold ? "fold" : "action", delta > 0 ? 220 : (fold ? 200 : 45), event.seat, -1, event.action, delta, Math.max(0, event.total), event.pot, null, null);
                if (delta > 0) {
                    // Records the new bet so a later collect sweeps it into the pot.
                    builder.bets[event.seat] = Math.max(0, event.total);
                }
            } else if (event.type.equals("board-reveal") && event.index >= 0 && event.index < Math.min(next.communityCards, next.boardCount)) {
                // Bets are gathered into the pot before each new board card opens.
                builder.collect();
                builder.add("board", 280, -1, event.index, "", 0, 0, -1, null, null);
            } else if (event.type.equals("draw-choice") && event.seat >= 0 && event.seat < 6 && event.round >= 0 && event.round < 2 && event.amount >= 0
                    && event.amount <= next.privateCards) {
                if (event.amount == 0) {
                    builder.add("draw", 90, event.seat, event.round, "", 0, 0, -1, null, null);
                } else {
                    Player priorPlayer = previous.players[event.seat], after = next.players[event.seat];
                    if (priorPlayer == null || after == null || !priorPlayer.id.equals(after.id)) {
                        continue;
                    }
                    boolean ownSeat = event.seat == next.ownSeat;
                    // Other seats use the first N slots; the own seat uses the reported or changed slots.
                    int[] slots = ownSeat ? after.drawSlots[event.round] : null;
                    // Falls back when the reported slots are missing or disagree with the amount.
                    // Other seats have no reported slots and so always animate their first N
                    // positions.
                    if (slots == null || slots.length != event.amount) {
                        slots = ownSeat ? changedSlots(priorPlayer, after, event.amount) : firstSlots((int) event.amount);
                    }
                    if (slots == null) {
                        continue;
                    }
                    String[] oldCards = new String[slots.length];
                    String[] newCards = new String[slots.length];
                    // Replacement ids are used only when they belong to this draw event.
                    String[] revealed = after.drawEventIds[event.round] == event.id ? after.drawCardIds[event.round] : null;
                    if (ownSeat) for (int index = 0; index < slots.length; index++) {
                        int slot = slots[index];
                        oldCards[index] = ownCards[slot];
                        // Replacement ids come from the draw's reported list only when it matches
                        // the slot count, and otherwise from the next snapshot's card ids.
                        String replacement = revealed != null && revealed.length == slots.length ? revealed[index] : after.cardIds[slot];
                        newCards[index] = replacement;
                        ownCards[slot] = replacement;
                    }
                    // For other seats, oldCards and newCards stay all null, so no card ids are
                    // shown for them.
                    builder.exchange(event.seat, event.round, slots, oldCards, newCards);
                }
            } else if (event.type.equals("show") && event.seat >= 0 && event.seat < 6 && next.players[event.seat] != null) {
                int[] faces = new int[6];
                Player priorPlayer = previous.players[event.seat];
                // Only faces newly turned up in this transition are animated; faces that were
                // already shown are left alone.
                faces[event.seat] = next.players[event.seat].faceMask & ~(priorPlayer == null ? 0 : priorPlayer.faceMask);
                if (faces[event.seat] != 0) {
                    builder.add("show", 260, event.seat, -1, "", 0, 0, -1, null, faces);
                }
            } else if (event.type.equals("finish") && "finished".equals(next.phase)) {
                builder.collect();
                int[] faces = new int[6];
                boolean shown = false;
                for (int seat = 0; seat < 6; seat++) {
                    if (next.players[seat] != null) {
                        Player before = previous.players[seat];
                        // Previously shown faces are subtracted only when the same player still
                        // holds the seat; a new occupant's faces all count as new.
                        faces[seat] = next.players[seat].faceMask & ~(before != null && before.id.equals(next.players[seat].id) ? before.faceMask : 0);
                        shown |= faces[seat] != 0;
                    }
                }
                if (shown) {
                    builder.add("showdown", 320, -1, -1, "", 0, 0, -1, null, faces);
                }
                builder.add("winner", 300, -1, -1, "", 0, 0, -1, null, null);
                builder.add("payout", 480, -1, -1, "", 0, 0, -1, null, null);
            }
        }
        if (builder.steps.isEmpty()) {
            return immediate(next);
        }
        boolean exchanging = false;
        for (Step step : builder.steps) {
            exchanging |= step.kind.equals("replace");
        }
        // The timeline is capped at 7800 ms when cards are exchanged and at 1800 ms otherwise.
        long cap = exchanging ? 7_800 : 1_800;
        // Longer timelines are compressed uniformly. Example: 3600 ms without an exchange gives
        // scale 0.5 and a plan lasting 1800 ms.
        double scale = builder.time > cap ? (double) cap / builder.time : 1;
        ArrayList<Step> steps = new ArrayList<>();
        for (Step step : builder.steps) {
            steps.add(step.scaled(scale));
        }
        return new Plan(previous, next, steps, Math.round(builder.time * scale), false);
    }

    /**
     * True only for the same table, hand, own seat and player when at least one draw round either
     * has a newer draw event with reported slots, or is newly chosen with a positive count whose
     * changed slots can be located.
     */
    static boolean hasNewOwnDraw(State previous, State next) {
        int seat = next.ownSeat;
        if (previous == null || seat < 0 || previous.ownSeat != seat || previous.hand != next.hand || !previous.id.equals(next.id)) {
            return false;
        }
        Player oldHand = previous.players[seat], newHand = next.players[seat];
        if (!samePlayer(oldHand, newHand)) {
            return false;
        }
        // Both rounds are checked; the first round that qualifies answers true.
        for (int round = 0; round < newHand.drawSlots.length; round++) {
            if (newHand.drawEventIds[round] > oldHand.drawEventIds[round]
                    && newHand.drawSlots[round] != null && newHand.drawSlots[round].length > 0) {
                return true;
            }
            if (oldHand.drawCounts[round] < 0 && newHand.drawCounts[round] > 0
                    && newHand.drawCounts[round] <= next.privateCards
                    && changedSlots(oldHand, newHand, newHand.drawCounts[round]) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a draw-choice event for each seat and round whose draw count went from unchosen (-1) to
     * a positive value within privateCards and that no existing event covers, then re-sorts the
     * list.
     */
    private static void addMissingDrawEvents(State previous, State next, List<Event> events) {
        for (int seat = 0; seat < next.players.length; seat++) {
            Player oldHand = previous.players[seat], newHand = next.players[seat];
            if (!samePlayer(oldHand, newHand)) {
                continue;
            }
            for (int round = 0; round < newHand.drawCounts.length; round++) {
                int total = newHand.drawCounts[round];
                if (total <= 0 || total > next.privateCards || oldHand.drawCounts[round] >= 0) {
                    continue;
                }
                boolean already = false;
                for (Event event : events) {
                    if (event.seat == seat && event.round == round && event.type.equals("draw-choice")) {
                        already = true;
                        break;
                    }
                }
                if (!already) {
                    Event synthetic = new Event();
                    synthetic.id = newHand.drawEventIds[round];
                    synthetic.type = "draw-choice";
                    synthetic.seat = seat;
                    synthetic.round = round;
                    synthetic.amount = total;
                    events.add(synthetic);
                }
            }
        }
        // Synthetic events that carry id 0 sort last, after every event with a real id.
        events.sort(Comparator.comparingLong(event -> event.id == 0 ? Long.MAX_VALUE : event.id));
    }

    private static boolean samePlayer(Player before, Player after) {
        return before != null && after != null && before.id.equals(after.id);
    }

    /**
     * Returns the slots whose card id changed, in slot order, but only when exactly needed slots
     * changed; otherwise null. Example: needed 2 with slots 0 and 2 changed gives {0, 2}.
     */
    private static int[] changedSlots(Player before, Player after, long needed) {
        int expected = (int) needed;
        int[] slots = new int[expected];
        int count = 0;
        for (int slot = 0; slot < Math.min(before.cardCount, after.cardCount); slot++) {
            String oldCard = before.cardIds[slot], newCard = after.cardIds[slot];
            if (oldCard != null && newCard != null && !oldCard.equals(newCard)) {
                // A change beyond the expected count makes the result ambiguous, so the search
                // stops with null.
                if (count == expected) {
                    return null;
                }
                slots[count++] = slot;
            }
        }
        return count == expected ? slots : null;
    }

    /**
     * Slots 0 to count - 1; for example, 3 gives {0, 1, 2}.
     */
    private static int[] firstSlots(int count) {
        int[] slots = new int[count];
        for (int index = 0; index < count; index++) {
            slots[index] = index;
        }
        return slots;
    }

    /**
     * A zero-length plan; frame() returns the snapshot's resting picture at any time.
     */
    public static Plan immediate(State state) {
        return new Plan(state, state, new ArrayList<>(), 0, false);
    }

    /**
     * Maps action codes to display labels; unknown codes give an empty label.
     */
    public static String actionLabel(String action) {
        if ("check".equals(action)) {
            return "Pasar";
        }
        if ("call".equals(action)) {
            return "Igualar";
        }
        if ("raise".equals(action)) {
            return "Subir";
        }
        if ("fold".equals(action)) {
            return "No va";
        }
        return "";
    }

    /**
     * Linear progress clamped to the range 0 to 1. Example: now 150, start 100 and duration 200
     * give 0.25; a zero duration jumps straight from 0 to 1.
     */
    public static float progress(long now, long start, long duration) {
        if (now <= start) {
            return 0;
        }
        if (now >= start + duration) {
            return 1;
        }
        // The lower bound of 1 guards the division, although a duration of 0 or less already
        // returned above.
        return (float) (now - start) / Math.max(1, duration);
    }

    public static long presetTotal(long table, long call, long bet, long minimum, long cap, int percent) {
        return presetTotal(table, call, bet, minimum, cap, percent, -1);
    }

    /**
     * Sizes a pot-percentage bet: table plus percent of a base, kept between minimum and cap. The
     * base is three times maxAbsoluteTotal when that is positive and at least call, and call + bet
     * otherwise; -1 selects call + bet.
     */
    public static long presetTotal(long table, long call, long bet, long minimum, long cap, int percent, long maxAbsoluteTotal) {
        if (percent != 33 && percent != 50 && percent != 75 && percent != 100) {
            throw new IllegalArgumentException("Unsupported pot shortcut");
        }
        cap = Math.max(0, cap);
        table = Math.max(0, table);
        call = Math.max(0, call);
        bet = Math.max(0, bet);
        // Saturate instead of overflowing while sizing the pot base.
        maxAbsoluteTotal = maxAbsoluteTotal > Long.MAX_VALUE / 3 ? Long.MAX_VALUE : Math.max(0, maxAbsoluteTotal) * 3L;
        // Example: a base of call 50 plus bet 100 gives 150, so 50 percent of it is 75 and table
        // 300 gives a nominal total of 375.
        if (maxAbsoluteTotal <= 0 || call > maxAbsoluteTotal) {
            maxAbsoluteTotal = call <= Long.MAX_VALUE - bet ? call + bet : Long.MAX_VALUE;
        }
        // Splitting the base into hundreds and a remainder keeps the multiplication from
        // overflowing. Example: 150 at 33 gives 1 * 33 + 50 * 33 / 100 = 49.
        long wagerShare = maxAbsoluteTotal / 100 * percent + maxAbsoluteTotal % 100 * percent / 100;
        long nominal = table <= Long.MAX_VALUE - wagerShare ? table + wagerShare : Long.MAX_VALUE;
        // cap wins over minimum: with minimum 500 and cap 400 the result is 400.
        return Math.min(cap, Math.max(Math.max(0, minimum), nominal));
    }

    /**
     * checkedAllFaces forces 0. A fault keeps only the final faces that are also in
     * echoedOnlyMask, and otherwise the final mask passes through.
     */
    static int resultFaceMask(int finalFaceMask, int echoedOnlyMask, boolean fault, boolean checkedAllFaces) {
        if (checkedAllFaces) {
            return 0;
        }
        return fault ? finalFaceMask & echoedOnlyMask : finalFaceMask;
    }

    /**
     * Sequential timeline builder: time is the cursor where the next step starts, and bets tracks
     * uncollected bets per seat.
     */
    private static final class Builder {
        final List<Step> steps = new ArrayList<>();
        long time;
        final long[] bets = new long[6];

        Builder(State start) {
            for (int seat = 0; seat < 6; seat++) {
                if (start.players[seat] != null) {
                    bets[seat] = start.players[seat].bet;
                }
            }
        }

        /**
         * Appends a step at the cursor and advances it by the duration, so steps added this way
         * never overlap.
         */
        void add(String kind, long duration, int seat, int index, String action, long amount, long total, long pot, long[] bets, int[] faces) {
            steps.add(new Step(kind, time, duration, seat, index, action, amount, total, pot, bets, faces));
            time += duration;
        }

        /**
         * Lays out a draw. Example with two slots: discards at t and t + 40, then replacements
         * from t + 295 and t + 335, ending at t + 605.
         */
        void exchange(int seat, int round, int[] slots, String[] old, String[] replacement) {
            for (int index = 0; index < slots.length; index++) {
                // The discard step stores the old id in action, the round in amount and the
                // position in total, which frame() uses to count discards.
                steps.add(new Step("discard", time + index * CARD_STAGGER_MS, DISCARD_MS, seat, slots[index], old[index], round, index, -1, null, null));
            }
            // The cursor moves to the end of the last discard plus the draw gap: with one slot
            // that is 220 + 35 = 255 ms.
            time += (slots.length - 1) * CARD_STAGGER_MS + DISCARD_MS + DRAW_GAP_MS;
            for (int index = 0; index < slots.length; index++) {
                steps.add(new Step("replace", time + index * CARD_STAGGER_MS, REPLACEMENT_MS, seat, slots[index],
                        replacement[index], 0, 0, -1, null, null));
            }
            time += (slots.length - 1) * CARD_STAGGER_MS + REPLACEMENT_MS;
        }

        /**
         * Adds a collect step only when some seat still has a bet, then zeroes the tracked bets so
         * the next collect skips them.
         */
        void collect() {
            boolean any = false;
            for (long bet : bets) {
                any |= bet > 0;
            }
            if (!any) {
                return;
            }
            // The step gets its own copy because the array is cleared right after.
            add("collect", 320, -1, -1, "", 0, 0, -1, bets.clone(), null);
            Arrays.fill(bets, 0);
        }
    }
}
