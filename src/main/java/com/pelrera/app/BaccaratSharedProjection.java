/*
 * Turns one stream frame into immutable fields: club flags and orders, the room catalogue, and the
 * followed room's scene. read() wraps JSON errors in IllegalArgumentException. command() builds
 * the request body for a move from the scene the viewer acted on. amountContext() decides whether
 * an amount dialog opened on an earlier scene still matches the newest one.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame of the baccarat stream: the lobby's catalogue for the chosen club and, when the stream
 * follows a room, that room's scene. Requests built from a scene go through command().
 */
final class BaccaratSharedProjection {
    static final class Room {
        final String id, name, lifetime, manageBlockedReason, phase;
        final int seated, capacity;
        final long min, max, version;
        final boolean canEdit, canDelete, canReorder, playerCreated, requiresPin, pinUnlocked,
                canWatchWithoutPin, unlimitedSupported, unlimitedBet;
        final BaccaratSharedScene preview;

        Room(JSONObject room) throws JSONException {
            id = room.getString("id");
            name = room.getString("name");
            // A room without a lifetime reads as "permanent".
            lifetime = room.optString("lifetime", "permanent");
            manageBlockedReason = room.optString("manageBlockedReason");
            phase = room.getString("phase");
            seated = room.getInt("seated");
            capacity = room.getInt("capacity");
            min = room.getLong("minBetUnits");
            // Without a maximum, the maximum equals the minimum bet.
            max = room.optLong("maxBetUnits", min);
            version = room.getLong("version");
            canEdit = room.optBoolean("canEdit");
            canDelete = room.optBoolean("canDelete");
            canReorder = room.optBoolean("canReorder");
            playerCreated = room.optBoolean("playerCreated");
            requiresPin = room.optBoolean("requiresPin");
            pinUnlocked = room.optBoolean("pinUnlocked");
            canWatchWithoutPin = room.optBoolean("canWatchWithoutPin");
            unlimitedSupported = room.optBoolean("unlimitedSupported");
            unlimitedBet = room.optBoolean("unlimitedBet");
            // Each room may carry its own scene as a preview; any malformed preview rejects the
            // whole frame.
            preview = room.optJSONObject("preview") == null ? null
                    : new BaccaratSharedScene(room.getJSONObject("preview"));
        }
    }

    final String clubId;
    final boolean canCreate, canManage, unlimitedBetSupported;
    final long permanentOrder, temporaryOrder, walletBalance;
    final List<Room> rooms = new ArrayList<>();
    final BaccaratSharedScene table;

    private BaccaratSharedProjection(JSONObject frame, String room) throws JSONException {
        clubId = frame.optString("clubId");
        canCreate = frame.optBoolean("canCreate");
        canManage = frame.optBoolean("canManage");
        unlimitedBetSupported = frame.optBoolean("unlimitedBetSupported");
        // Both orders read as -1 when absent, and walletBalance reads as 0.
        permanentOrder = frame.optLong("permanentOrder", -1);
        temporaryOrder = frame.optLong("temporaryOrder", -1);
        walletBalance = frame.optLong("walletBalance");
        // The room list is required; a frame without it throws.
        JSONArray list = frame.getJSONArray("rooms");
        for (int i = 0; i < list.length(); i++) rooms.add(new Room(list.getJSONObject(i)));
        JSONObject open = frame.optJSONObject("room");
        // Only the room the stream follows becomes the table; a lobby frame has none.
        table = room.isEmpty() || open == null || !room.equals(open.optString("id")) ? null
                : new BaccaratSharedScene(open);
    }

    /** Reads a frame; an invalid one throws a RuntimeException. */
    static BaccaratSharedProjection read(JSONObject frame, String actor, String club, String room) {
        try {
            // RuntimeExceptions thrown by the scene itself, such as a rejected seat count, pass
            // through unwrapped.
            return new BaccaratSharedProjection(frame, room);
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
    }

    /** The body of /api/baccarat/action for a seated viewer's move. */
    static JSONObject command(BaccaratSharedScene scene, BaccaratSharedScene.Action action, Long amount) {
        try {
            // A scene without a round sends JSON null as roundId instead of an empty string.
            JSONObject body = new JSONObject().put("roomId", scene.id)
                    .put("expectedVersion", scene.version)
                    .put("roundId", scene.roundKey.isEmpty() ? JSONObject.NULL : scene.roundKey)
                    .put("seatOccupancyId", scene.players.get(scene.yourSeat).occupancyId)
                    .put("type", action.type);
            // The amount is sent only for moves that take one.
            if (amount != null) body.put("amount", amount.longValue());
            return body;
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** The amount dialog still fits: same rate, same room, round, deal and turn, move allowed. */
    static boolean amountContext(BaccaratSharedScene opened, BaccaratSharedScene current,
            ChipDisplay.Rate openedRate, ChipDisplay.Rate currentRate, BaccaratSharedScene.Action action) {
        // Any change invalidates the dialog. Example: opened in COVERAGE on deal 1 and now
        // COVERAGE on deal 2 gives false, as does a rate change or the action leaving the allowed
        // list.
        return current != null && openedRate.equals(currentRate) && opened.id.equals(current.id)
                && opened.roundKey.equals(current.roundKey) && opened.dealNumber == current.dealNumber
                && opened.phase == current.phase && opened.turnSeat == current.turnSeat
                && current.allows(action);
    }
}
