/*
 * Finds chip movements by comparing consecutive room snapshots and times their badges. observe
 * adds a bet flight when a seated player's bet grows within one hand, and award or refund flights
 * when the room turns finished. active drops flights that have ended, consumePotArrivals counts
 * bet flights that reached the pot, and stage takes chips still in the air out of the drawn pot
 * and stacks so they do not appear early. All times are uptime milliseconds, and flights are kept
 * until the room changes or they end.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chip badges flying between the seats and the pot, found by comparing consecutive rooms: a bet
 * that grows flies to the pot, a settled hand's pots fly to their winners (refunds marked).
 */
final class CardChipMotion {
    /**
     * Only BET flies to the pot; AWARD and REFUND fly from the pot to a seat.
     */
    enum Kind {
        BET, AWARD, REFUND;

        boolean toPot() { return this == BET; }
    }

    /**
     * A flight moves for FLY_MS, then its badge stays HOLD_MS: a bet at 1000 lands at 1520 and is
     * dropped at 2220, while awards start AWARD_DELAY_MS later.
     */
    static final long FLY_MS = 520, HOLD_MS = 700, AWARD_DELAY_MS = 420;

    static final class Flight {
        final long start;
        final int seat;
        final Kind kind;
        final long visualAmount;
        final String name;
        private final String playerId;
        /**
         * Set once by consumePotArrivals, so each bet lands in the pot count once.
         */
        private boolean arrived;

        Flight(long start, int seat, Kind kind, long visualAmount, String playerId, String name) {
            this.start = start;
            this.seat = seat;
            this.kind = kind;
            this.visualAmount = visualAmount;
            this.playerId = playerId;
            this.name = name == null ? "" : name;
        }

        /**
         * Clamped to 0..1, so an award still inside its delay reads 0 and one past FLY_MS reads 1.
         */
        float progress(long uptimeMs) { return Math.max(0f, Math.min(1f, (uptimeMs - start) / (float) FLY_MS)); }

        long end() { return start + FLY_MS + HOLD_MS; }

        boolean landed(long uptimeMs) { return uptimeMs >= start + FLY_MS; }

        boolean matches(JSONObject player) { return player != null && player.optString("id").equals(playerId); }
    }

    private final List<Flight> flights = new ArrayList<>();

    void clear() { flights.clear(); }

    void observe(JSONObject previous, JSONObject next, long serverNowMs, long uptimeMs, boolean animate) {
        // A missing snapshot or a different room drops every flight, since none of them belongs to
        // the table now shown.
        if (next == null || previous == null || !previous.optString("id").equals(next.optString("id"))) { clear(); return; }
        // When animation is off or the hand number changed, bets are not compared, but flights
        // already running go on.
        if (!animate || previous.optLong("handNumber") != next.optLong("handNumber")) return;
        JSONArray players = next.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            int seat = player == null ? -1 : player.optInt("seat", -1);
            // Only seats 0 to 5 get a bet flight.
            if (seat < 0 || seat >= 6) continue;
            JSONObject before = find(previous, player.optString("id"));
            long grown = player.optLong("bet") - (before == null ? 0 : before.optLong("bet"));
            // A player absent from the previous snapshot gets no flight, so a newcomer's bet does
            // not fly in.
            if (before != null && grown > 0) {
                flights.add(new Flight(uptimeMs, seat, Kind.BET, grown, player.optString("id"), player.optString("name")));
            }
        }
        JSONObject result = next.optJSONObject("result");
        // Awards are made only when the phase turns finished, so later snapshots of the same
        // finished hand add nothing.
        if (result == null || !"finished".equals(next.optString("phase")) || "finished".equals(previous.optString("phase"))) return;
        JSONArray pots = result.optJSONArray("pots");
        for (int i = 0; pots != null && i < pots.length(); i++) {
            JSONObject pot = pots.optJSONObject(i);
            JSONArray winners = pot == null ? null : pot.optJSONArray("winnerIds");
            if (winners == null || winners.length() == 0) continue;
            boolean refund = "refund".equals(pot.optString("kind"));
            long amount = refund ? GrossFlightAmounts.pass(pot) : GrossFlightAmounts.award(pot, pot.optLong("netAmount"));
            if (amount <= 0) continue;
            for (int w = 0; w < winners.length(); w++) {
                JSONObject winner = find(next, winners.optString(w));
                // A winner missing from the room gets seat -1; the flight is still added, but
                // stage never changes a stack for it.
                int seat = winner == null ? -1 : winner.optInt("seat", -1);
                // The odd chip of a split goes to the first winner, as the server deals it.
                long share = amount / winners.length() + (w == 0 ? amount % winners.length() : 0);
                flights.add(new Flight(uptimeMs + AWARD_DELAY_MS, seat, refund ? Kind.REFUND : Kind.AWARD, share,
                        winners.optString(w), winner == null ? "" : winner.optString("name")));
            }
        }
    }

    /** Flights still shown, oldest first; never null. */
    List<Flight> active(long uptimeMs) {
        // Ended flights are removed here as well as filtered, so the list does not grow.
        flights.removeIf(flight -> flight.end() <= uptimeMs);
        // A copy, so removals in later calls cannot disturb a caller still iterating.
        return flights.isEmpty() ? Collections.emptyList() : new ArrayList<>(flights);
    }

    int consumePotArrivals(long uptimeMs) {
        int count = 0;
        for (Flight flight : flights) {
            if (flight.kind.toPot() && !flight.arrived && flight.landed(uptimeMs)) { flight.arrived = true; count++; }
        }
        return count;
    }

    /** Chips still in the air are in neither place yet: the pot and the winners' stacks wait for them. */
    static void stage(List<Flight> flights, JSONObject room, TablePresentation.State state, TablePresentation.Frame frame, long uptimeMs) {
        for (Flight flight : flights) {
            if (flight.landed(uptimeMs)) continue;
            // Clamped at zero, so flights that add up to more than the frame shows never make a
            // negative pot or stack.
            if (flight.kind.toPot()) frame.pot = Math.max(0, frame.pot - flight.visualAmount);
            else if (flight.seat >= 0 && flight.seat < 6) frame.chips[flight.seat] = Math.max(0, frame.chips[flight.seat] - flight.visualAmount);
        }
    }

    boolean awardInFlight(int seat, JSONObject player, long uptimeMs) {
        for (Flight flight : flights) {
            // The player id must match as well as the seat, so another player now in that seat
            // does not count.
            if (!flight.kind.toPot() && flight.seat == seat && flight.matches(player) && !flight.landed(uptimeMs)) return true;
        }
        return false;
    }

    private static JSONObject find(JSONObject room, String playerId) {
        JSONArray players = room.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && player.optString("id").equals(playerId)) return player;
        }
        return null;
    }
}
