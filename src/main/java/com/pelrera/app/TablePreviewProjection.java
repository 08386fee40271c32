/*
 * Builds a read-only spectator view of a card room from a server preview. project validates the
 * preview and room id, copies allowlisted room and player fields, and replaces each card with a
 * null placeholder. When no hand is shown, it resets betting and turn data to a waiting table.
 * from shows any hand in progress, while forLobby shows one only during the betting or draw
 * phases. Occupancy and draw quantities are worked out by TableDecorPolicy.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TablePreviewProjection {
    private TablePreviewProjection() {
    }

    /**
     * Keys missing from source are left out of target rather than written as null.
     */
    private static void copy(JSONObject source, JSONObject target, String... names) throws Exception {
        for (String name : names) {
            if (source.has(name)) {
                target.put(name, source.get(name));
            }
        }
    }

    /**
     * Missing arrays and non-object entries are skipped, so the result holds only objects reduced
     * to the given keys.
     */
    private static JSONArray objects(JSONObject source, String key, String... names) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray array = source.optJSONArray(key);
        if (array == null) {
            return result;
        }
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                JSONObject output = new JSONObject();
                copy(item, output, names);
                result.put(output);
            }
        }
        return result;
    }

    /**
     * Only players with an integer seat from 0 to 5 count as occupied; a missing seat defaults to
     * -1 and is excluded. The count, phase and winner count decide the result.
     */
    public static boolean hasHand(JSONObject room) {
        if (room == null) {
            return false;
        }
        int occupied = 0;
        JSONArray players = room.optJSONArray("players");
        if (players != null) {
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                if (player != null && player.optInt("seat", -1) >= 0 && player.optInt("seat", -1) < 6) {
                    occupied += 1;
                }
            }
        }
        JSONObject result = room.optJSONObject("result");
        JSONArray winners = result == null ? null : result.optJSONArray("winners");
        return TableDecorPolicy.hasHand(occupied, room.optString("phase"), winners == null ? 0 : winners.length());
    }

    /**
     * A missing or non-integral round or count becomes -1 before the policy call. The output keeps
     * only rounds with a non-negative quantity, keyed by index. Example: quantities [2, -1, 0]
     * give rounds 0 and 2.
     */
    static JSONArray publicDrawCounts(JSONObject player, int cap, int rounds) throws Exception {
        JSONArray source = player.optJSONArray("drawCounts");
        int count = source == null ? 0 : source.length();
        int[] entryRounds = new int[count];
        int[] entryCounts = new int[count];
        for (int index = 0; index < count; index++) {
            JSONObject entry = source.optJSONObject(index);
            Object round = entry == null ? null : entry.opt("round");
            Object drawn = entry == null ? null : entry.opt("count");
            entryRounds[index] = round instanceof Number && ((Number) round).doubleValue() == ((Number) round).intValue()
                ? ((Number) round).intValue() : -1;
            entryCounts[index] = drawn instanceof Number && ((Number) drawn).doubleValue() == ((Number) drawn).intValue()
                ? ((Number) drawn).intValue() : -1;
        }
        int[] quantities = TableDecorPolicy.drawQuantities(cap, rounds, entryRounds, entryCounts);
        JSONArray result = new JSONArray();
        for (int round = 0; round < quantities.length; round++) {
            if (quantities[round] >= 0) {
                result.put(new JSONObject().put("round", round).put("count", quantities[round]));
            }
        }
        return result;
    }

    public static JSONObject from(JSONObject preview, String roomId) throws Exception {
        return project(preview, roomId, false);
    }

    public static JSONObject forLobby(JSONObject preview, String roomId) throws Exception {
        return project(preview, roomId, true);
    }

    public static boolean activeInLobby(JSONObject room) {
        String phase = room.optString("phase");
        return phase.equals("betting") || phase.equals("draw");
    }

    /**
     * Throws IllegalArgumentException when the preview fails validation or belongs to another
     * room, so no partial view is returned.
     */
    private static JSONObject project(JSONObject preview, String roomId, boolean gateHand) throws Exception {
        if (!SnapshotRules.valid(preview) ||
                !TableManagementPolicy.integer(preview.opt("serverNow"), 0L)) {
            throw new IllegalArgumentException("Invalid preview");
        }
        JSONObject room = preview.getJSONObject("room");
        if (!room.optString("id").equals(roomId)) {
            throw new IllegalArgumentException("Wrong preview room");
        }

        JSONObject output = new JSONObject();
        copy(
            room,
            output,
            "id",
            "name",
            "variant",
            "variantSpec",
            "gameRulesVersion",
            "rulesProfile",
            "rankingRulesVersion",
            "handRankingRulesVersion",
            "ownerId",
            "ownerName",
            "version",
            "handNumber",
            "phase",
            "street",
            "board",
            "handStartedAt",
            "turnStartedAt",
            "turnDeadlineAt",
            "turnSeconds",
            "turnPlayerId",
            "dealerId",
            "pot",
            "currentBet",
            "minRaise",
            "minRaiseTo",
            "ante",
            "rules",
            "nextHandAt",
            "eligiblePlayerCount",
            "waitingReason",
            "reservations");
        // The lobby gate hides a hand that is in progress but not in the betting or draw phase.
        boolean showHand = hasHand(room) && (!gateHand || activeInLobby(room));
        GameVariant variant = SnapshotRules.variant(room);
        int drawRounds = SnapshotRules.drawRounds(room);

        JSONArray publicPlayers = new JSONArray();
        JSONArray players = room.getJSONArray("players");
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.getJSONObject(index);
            JSONObject projected = new JSONObject();
            copy(
                player,
                projected,
                "id",
                "userId",
                "name",
                "bot",
                "seat",
                "chips",
                "folded",
                "allIn",
                "bet",
                "totalBet",
                "leaving",
                "sittingOut",
                "paused",
                "pendingRebuy",
                "autoStandAt",
                "autoStandReason");
            JSONArray cards = new JSONArray();
            // Spectators learn only how many cards a player holds, capped at the variant's private
            // card count; every player must carry a cards array, or getJSONArray throws.
            int cardCount = showHand ? Math.min(variant.privateCards, player.getJSONArray("cards").length()) : 0;
            for (int card = 0; card < cardCount; card++) {
                cards.put(JSONObject.NULL);
            }
            projected.put("cards", cards);
            projected.put("drawCounts", showHand ? publicDrawCounts(
                player,
                variant.maxDrawCards,
                drawRounds) : new JSONArray());
            // Overwrites the copied betting fields so a hidden hand leaves no bet, fold or all-in
            // state.
            if (!showHand) {
                projected.put("bet", 0)
                    .put("totalBet", 0)
                    .put("folded", false)
                    .put("allIn", false);
            }
            publicPlayers.put(projected);
        }

        if (room.has("potBreakdown")) {
            // The key is kept when present, but set to null unless the hand is shown and the
            // breakdown is an object.
            output.put(
                "potBreakdown",
                showHand && room.optJSONObject("potBreakdown") != null
                    ? CardPotBreakdown.spectator(room.optJSONObject("potBreakdown"))
                    : JSONObject.NULL);
        }
        // Only the round and the variant's draw limit are exposed, and only during the draw phase.
        if (showHand && room.optString("phase").equals("draw")) {
            JSONObject draw = room.optJSONObject("draw");
            if (draw != null) {
                output.put(
                    "draw",
                    new JSONObject()
                        .put("round", draw.optInt("round"))
                        .put("maxCards", variant.maxDrawCards));
            }
        }

        JSONObject can = new JSONObject();
        String[] actions = {
            "seat",
            "stand",
            "pause",
            "resume",
            "rebuy",
            "manage",
            "delete",
            "check",
            "call",
            "raise",
            "fold",
            "draw",
            "show",
            "start",
            "reset",
            "reserve",
            "release"
        };
        // Every action is disabled because a spectator can act on nothing.
        for (String action : actions) {
            can.put(action, false);
        }

        output.put("players", publicPlayers)
            .put("mode", "spectator")
            .put("meId", JSONObject.NULL)
            .put("myTurn", false)
            .put("toCall", 0)
            .put("maxRaiseTo", 0)
            .put("can", can)
            .put("events", new JSONArray());
        JSONObject result = room.optJSONObject("result");
        if (showHand && result != null) {
            JSONObject resultOutput = new JSONObject();
            copy(result, resultOutput, "reason", "text");
            // hands is always empty, so revealed hands never reach spectators even when a result
            // is shown.
            resultOutput.put("winners", objects(result, "winners", "playerId", "name", "amount"))
                .put("refunds", objects(result, "refunds", "playerId", "name", "amount"))
                .put("pots", objects(
                    result,
                    "pots",
                    "amount",
                    "winnerIds",
                    "kind",
                    "grossAmount",
                    "netAmount"))
                .put("hands", new JSONArray());
            output.put("result", resultOutput);
        } else {
            output.put("result", JSONObject.NULL);
        }

        // Overwrites copied fields so a hidden hand looks like an idle waiting table.
        if (!showHand) {
            output.put("phase", "waiting")
                .put("board", new JSONArray())
                .put("draw", JSONObject.NULL)
                .put("dealerId", JSONObject.NULL)
                .put("turnPlayerId", JSONObject.NULL)
                .put("turnStartedAt", 0)
                .put("turnDeadlineAt", 0)
                .put("pot", 0)
                .put("currentBet", 0);
        }
        // Serializing and reparsing detaches the result from nested objects that copy shared with
        // the preview.
        return new JSONObject(new JSONObject()
            .put("room", output)
            .put("serverNow", preview.getLong("serverNow"))
            .toString());
    }
}
