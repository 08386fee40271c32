/*
 * Turns a match JSON and a location-advisory response into checked values for the viewer's seat.
 * seat() builds a Seat only when the viewer holds a seat in one of four games; route() gives the
 * request path for that seat. Snapshot.read() validates a response body against that Seat and
 * returns null on any mismatch. Schedule decides when to fetch again, using seat identity, elapsed
 * time and the move fingerprint captured in the Seat. State maps the wire strings to Spanish
 * labels.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TableLocationAdvisory {
    enum State {
        PENDING("Ubicación pendiente"),
        VERIFIED("Ubicación verificada"),
        UNVERIFIED("Ubicación sin verificar"),
        NEARBY("Jugador cercano");

        final String label;

        State(String label) {
            this.label = label;
        }

        /**
         * Only the four exact lowercase strings are accepted. Non-strings and unknown values give
         * null, which Snapshot.read treats as a rejection.
         */
        static State read(Object raw) {
            if (!(raw instanceof String)) {
                return null;
            }
            final String value = (String) raw;
            switch (value) {
                case "verified": return VERIFIED;
                case "pending": return PENDING;
                case "unverified": return UNVERIFIED;
                case "nearby": return NEARBY;
                default: return null;
            }
        }
    }

    /**
     * Identifies a seat by game, room and occupancy. move is the turn fingerprint at capture time
     * and is left out of same(), so a new turn does not count as a new seat.
     */
    static final class Seat {
        final String game;
        final String room;
        final String occupancy;
        final String move;

        private Seat(String game, String room, String occupancy, String move) {
            this.game = game;
            this.room = room;
            this.occupancy = occupancy;
            this.move = move;
        }

        /**
         * A null argument is never the same seat.
         */
        boolean same(Seat next) {
            return next != null && game.equals(next.game)
                && room.equals(next.room) && occupancy.equals(next.occupancy);
        }

        /**
         * game is one of four fixed words and room has passed the UUID check in seat(); the
         * occupancy id is not sent.
         */
        String route() {
            return "/api/table-location?game=" + game + "&roomId=" + room;
        }
    }

    /**
     * After Snapshot.read, first always sorts before second.
     */
    static final class Pair {
        final String first;
        final String second;

        Pair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    static final class Snapshot {
        final Seat seat;
        final State own;
        final Map<String, State> players;
        final List<Pair> nearby;

        private Snapshot(Seat seat, State own, Map<String, State> players, List<Pair> nearby) {
            this.seat = seat;
            this.own = own;
            this.players = Collections.unmodifiableMap(players);
            this.nearby = Collections.unmodifiableList(nearby);
        }

        State player(String userId) {
            return players.get(userId);
        }

        /**
         * The match ignores order, so (a, b) and (b, a) both connect.
         */
        boolean connects(String first, String second) {
            for (Pair pair : nearby) {
                if (pair.first.equals(first) && pair.second.equals(second)
                    || pair.first.equals(second) && pair.second.equals(first)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rejection is all-or-nothing for the flags, scope and statuses: any malformed status row
         * discards the whole body. Nearby pairs are lenient, and bad entries are skipped instead.
         */
        static Snapshot read(JSONObject body, Seat seat, String userId) {
            // Each flag must be the JSON boolean true; the string "true" fails
            // Boolean.TRUE.equals.
            if (seat == null || body == null || !Boolean.TRUE.equals(body.opt("advisoryOnly"))
                || !Boolean.TRUE.equals(body.opt("enabled"))
                || !Boolean.TRUE.equals(body.opt("seated"))) {
                return null;
            }
            final JSONObject scope = body.optJSONObject("scope");
            final JSONArray statuses = body.optJSONArray("statuses");
            // Baccarat allows at most 12 status rows and other games at most 6; larger lists
            // reject the body.
            if (scope == null || !seat.game.equals(scope.optString("game"))
                || !seat.room.equals(scope.optString("roomId")) || statuses == null
                || statuses.length() > ("baccarat".equals(seat.game) ? 12 : 6)) {
                return null;
            }
            final Map<String, State> players = new HashMap<>();
            for (int index = 0; index < statuses.length(); index += 1) {
                final JSONObject row = statuses.optJSONObject(index);
                if (row == null) {
                    return null;
                }
                final String player = row.optString("userId");
                final State state = State.read(row.opt("status"));
                // put returns the earlier state when a userId repeats, so a duplicate player
                // rejects the body.
                if (!ClubProfilePolicy.uuid(player) || state == null
                    || players.put(player, state) != null) {
                    return null;
                }
            }
            final State own = State.read(body.opt("ownStatus"));
            // The viewer's own status must match their row; if userId has no row, the lookup gives
            // null and the body is rejected.
            if (own == null || own != players.get(userId)) {
                return null;
            }
            final List<Pair> nearby = new ArrayList<>();
            final Set<String> seen = new HashSet<>();
            final JSONArray pairs = body.optJSONArray("nearbyPairs");
            // The caps of 66 and 15 equal the number of distinct pairs among 12 and 6 players
            // (12·11/2 and 6·5/2). A longer list is ignored entirely, and the snapshot is still
            // returned with no pairs.
            if (pairs != null
                && pairs.length() <= ("baccarat".equals(seat.game) ? 66 : 15)) {
                for (int index = 0; index < pairs.length(); index += 1) {
                    final JSONObject row = pairs.optJSONObject(index);
                    final JSONArray ids = row == null ? null : row.optJSONArray("userIds");
                    if (ids == null || ids.length() != 2) {
                        continue;
                    }
                    String first = ids.optString(0);
                    String second = ids.optString(1);
                    if (first.equals(second) || !players.containsKey(first)
                        || !players.containsKey(second)) {
                        continue;
                    }
                    // Order each pair so duplicates in either direction collapse.
                    if (first.compareTo(second) > 0) {
                        final String value = first;
                        first = second;
                        second = value;
                    }
                    // After sorting, (b, a) and (a, b) both give the key "ab", so only the first
                    // one is kept.
                    if (seen.add(first + second)) {
                        nearby.add(new Pair(first, second));
                    }
                }
            }
            return new Snapshot(seat, own, players, nearby);
        }
    }

    /**
     * Returns null unless the game is supported, the policy confirms the viewer owns a seat, the
     * match id is a UUID, and a player entry matches viewerId. That entry is found through
     * "userId", falling back to "id".
     */
    static Seat seat(String game, JSONObject match, String viewerId) {
        if (!game.matches("cards|chess|domino|baccarat")
            || !TableLocationPolicy.ownsSeat(game, match, viewerId)) {
            return null;
        }
        final String room = match.optString("id");
        if (!ClubProfilePolicy.uuid(room)) {
            return null;
        }
        final JSONArray players = match.optJSONArray("players");
        if (players == null) {
            return null;
        }
        for (int index = 0; index < players.length(); index += 1) {
            final JSONObject player = players.optJSONObject(index);
            if (player != null && viewerId.equals(player.optString("userId", player.optString("id")))) {
                final String occupancy = player.optString(
                    "seatOccupancyId", player.optString("occupancyId"));
                // Without an occupancy id, the viewer id and seat (or colour) form one; for
                // example, viewer "u1" in seat 3 gives "u1:3".
                final String id = occupancy.isEmpty()
                    ? viewerId + ":" + player.optString("seat", player.optString("color"))
                    : occupancy;
                return new Seat(game, room, id, move(game, match));
            }
        }
        return null;
    }

    // Fingerprint of the table's current turn, used to notice that play has moved on.
    private static String move(String game, JSONObject match) {
        // The default case covers cards; missing numbers read as 0, so it gives "0:0:0:0" at
        // worst. Chess and baccarat give "" when their nested object is absent.
        switch (game) {
            default:
                return match.optLong("handNumber") + ":" + match.optInt("street") + ":"
                    + match.optLong("turnDeadlineAt") + ":" + match.optLong("pot");
            case "chess": {
                final JSONObject position = match.optJSONObject("position");
                return position == null ? ""
                    : match.optString("matchId") + ":" + position.optString("fen");
            }
            case "domino": {
                final JSONObject move = match.optJSONObject("lastMove");
                return match.optLong("roundNumber") + ":" + (move == null ? ""
                    : move.optLong("version") + ":" + move.optString("action"));
            }
            case "baccarat": {
                final JSONObject round = match.optJSONObject("round");
                return round == null ? "" : round.optString("id") + ":"
                    + round.optLong("dealNumber") + ":" + round.optLong("turnStartedAt")
                    + ":" + round.optLong("coveredUnits") + ":" + match.optString("phase");
            }
        }
    }

    /**
     * last is the time of the latest attempt, with -1 meaning never attempted; checkedMove is the
     * move fingerprint seen at that attempt.
     */
    static final class Schedule {
        private Seat wanted;
        private String checkedMove = "";
        private long last = -1L;

        /**
         * Two nulls count as unchanged. wanted is always replaced, so an unchanged seat still
         * brings its newer move into due(). A real change resets the timer, making the next due()
         * true at once.
         */
        boolean update(Seat next) {
            final boolean changed = wanted != null || next != null
                ? wanted == null || !wanted.same(next) : false;
            wanted = next;
            if (changed) {
                last = -1L;
                checkedMove = "";
            }
            return changed;
        }

        /**
         * For example, with an attempt at 0, a changed move is due from 120000 ms, and an
         * unchanged one from 125000 ms.
         */
        boolean due(long now) {
            return wanted != null && (last < 0L || now - last >= IDLE_REFRESH_MS
                || now - last >= MOVE_REFRESH_MS && !checkedMove.equals(wanted.move));
        }

        /**
         * Called when a fetch starts; it records the time and the move that fetch covers.
         */
        void attempt(long now) {
            if (wanted != null) {
                last = now;
                checkedMove = wanted.move;
            }
        }
    }

    static final long MOVE_REFRESH_MS = 120_000L;
    static final long IDLE_REFRESH_MS = 125_000L;
}
