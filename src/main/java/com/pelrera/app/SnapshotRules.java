/*
 * Checks table previews and reads their variant, draw rounds and club capabilities. Every lookup
 * tolerates null and falls back to a default or to false.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class SnapshotRules {
    private SnapshotRules() {}

    /**
     * A preview needs a room object with a players array of objects; while the room shows a hand,
     * every player also needs a cards array.
     */
    static boolean valid(JSONObject preview) {
        JSONObject room = preview == null ? null : preview.optJSONObject("room");
        JSONArray players = room == null ? null : room.optJSONArray("players");
        if (players == null) return false;
        boolean hand = TablePreviewProjection.hasHand(room);
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            // && binds tighter than ||, so a null player always fails, and a missing cards array
            // fails only while hasHand is true.
            if (player == null || hand && player.optJSONArray("cards") == null) return false;
        }
        return true;
    }

    /** The room's "variant"; a null room or an unknown id gives the default trio-par. */
    static GameVariant variant(JSONObject room) {
        // optString gives "" for a missing variant, which goes to GameVariant.of like any other
        // id.
        GameVariant variant = room == null ? null : GameVariant.of(room.optString("variant"));
        return variant == null ? GameVariant.TRIO_PAR : variant;
    }

    /** Always the variant's own count, so drawing and parsing agree. */
    static int drawRounds(JSONObject room) { return variant(room).drawRounds; }

    /**
     * Delegates to TableManagementPolicy, so both classes share one integer rule.
     */
    static boolean integer(Object value, long min) { return TableManagementPolicy.integer(value, min); }

    static boolean supportsTresTres(JSONObject capabilities) {
        JSONObject policy = capabilities == null ? null : capabilities.optJSONObject("clubMemberPolicy");
        // Only a JSON true counts; a string "true" or a missing capabilities object gives false.
        return policy != null && Boolean.TRUE.equals(policy.opt("tresTresStakeLimits"));
    }
}
