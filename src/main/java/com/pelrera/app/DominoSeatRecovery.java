/*
 * Keeps one record (actor, room, occupancy, away flag and a return count) in private shared
 * preferences and updates it from each table read. A new actor or occupancy starts the count
 * again, and a table in the recorded room without the actor's seat erases the record.
 */
package com.pelrera.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remembers the player's domino seat (room and seat occupancy) across screens and restarts, so
 * the table can be reopened, and counts how often that seat came back after being away.
 */
final class DominoSeatRecovery {
    private final SharedPreferences store;

    DominoSeatRecovery(Context context) {
        store = context.getSharedPreferences("domino_seat", Context.MODE_PRIVATE);
    }

    /**
     * Records the actor's seat at this table and returns how many times it came back from away.
     * A table without the actor's seat forgets a seat recorded at that table.
     */
    long record(String actor, JSONObject table) {
        String room = table == null ? "" : table.optString("id");
        String occupancy = occupancy(table, actor);
        if (occupancy.isEmpty()) {
            // Only a seatless read of the recorded room clears it; a table in another room leaves
            // the stored seat alone.
            if (room.equals(store.getString("room", null))) clear();
            return 0;
        }
        boolean same = actor.equals(store.getString("actor", ""))
                && occupancy.equals(store.getString("occupancy", ""));
        // The count carries over only for the same actor in the same occupancy; any other seat
        // starts again from 0.
        long count = same ? store.getLong("count", 0) : 0;
        boolean away = table.optBoolean("away");
        // Counts the step from away to present: stored away, then a read with away false, raises 1
        // to 2.
        if (same && store.getBoolean("away", false) && !away) count++;
        store.edit().putString("actor", actor).putString("room", room)
                .putString("occupancy", occupancy).putBoolean("away", away)
                .putLong("count", count).apply();
        return count;
    }

    /** The occupancy recorded for the actor at this room, or "". */
    String recorded(String actor, String room) {
        // Both actor and room must match the record; otherwise no occupancy is returned.
        return actor.equals(store.getString("actor", "")) && room.equals(store.getString("room", ""))
                ? store.getString("occupancy", "") : "";
    }

    void clear() {
        store.edit().clear().apply();
    }

    /** The actor's entry in the table's players, or null (also for a null table). */
    static JSONObject player(JSONObject table, String actor) {
        JSONArray players = table == null ? null : table.optJSONArray("players");
        if (players == null || actor == null || actor.isEmpty()) return null;
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && actor.equals(player.optString("userId"))) return player;
        }
        return null;
    }

    /** The actor's seat occupancy id at this table, or "" without a seat. Never null. */
    static String occupancy(JSONObject table, String actor) {
        JSONObject player = player(table, actor);
        // A seat counts only when the table also reports yourSeat, and an occupancy id that fails
        // the uuid check is treated as no seat.
        if (player == null || table.optInt("yourSeat", -1) < 0) return "";
        String occupancy = player.optString("seatOccupancyId");
        return ClubProfilePolicy.uuid(occupancy) ? occupancy : "";
    }
}
