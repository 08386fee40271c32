/*
 * Parses and validates the server's seating-queue entry for a table, then uses it to decide
 * whether a join or cancel response answers the request that was sent. read turns an "entry"
 * object into a TableSeating, or into null if any field breaks its rules; acknowledges builds on
 * read. definitive and full sort API errors, and fixedEntry builds the confirmation dialog for
 * seating.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONObject;

final class TableSeating {
    static final String ROUTE = "/api/table-seating";
    static final String CANCEL = ROUTE + "/cancel";
    static final String TOPIC = "seating";
    static final int AUTOMATIC = -2;
    final String requestId, game, sourceRoom, assignedRoom, status, reason;
    private TableSeating(JSONObject entry) {
        requestId = entry.optString("requestId");
        game = entry.optString("game");
        sourceRoom = entry.optString("sourceRoomId");
        // A JSON null roomId becomes the empty string here; read then decides whether a null room
        // is allowed for the entry's status.
        assignedRoom = entry.isNull("roomId") ? "" : entry.optString("roomId");
        status = entry.optString("status");
        reason = entry.optString("reason");
    }
    static TableSeating read(JSONObject body) {
        JSONObject entry = body == null ? null : body.optJSONObject("entry");
        if (entry == null) return null;
        TableSeating value = new TableSeating(entry);
        // A seated entry needs a room id that passes the uuid check and differs from the source
        // room; any other status needs roomId present and null. For example, status "waiting" with
        // a room id is rejected. A buyIn, when present, must pass the integer check with 0L.
        if (!ClubProfilePolicy.uuid(value.requestId) || !ClubProfilePolicy.uuid(value.sourceRoom)
                || !value.game.matches("cards|domino|chess|baccarat")
                || !value.status.matches("waiting|seated|cancelled|rejected")
                || !entry.has("roomId") || ("seated".equals(value.status)
                    ? !ClubProfilePolicy.uuid(value.assignedRoom) || value.sourceRoom.equals(value.assignedRoom)
                    : !entry.isNull("roomId")) || (entry.has("buyIn")
                    && !TableManagementPolicy.integer(entry.opt("buyIn"), 0L))) return null;
        return value;
    }
    static boolean acknowledges(String route, JSONObject body, JSONObject data) {
        TableSeating value = read(data);
        // On the cancel route, "entry": null means nothing is left queued, so it counts as an
        // acknowledgment; a missing key or an invalid entry does not.
        if (CANCEL.equals(route) && value == null) return data != null && data.has("entry") && data.isNull("entry");
        if (value == null || !value.requestId.equals(body.opt("requestId"))) return false;
        // A cancel is answered once the request has left the queue in any way; "waiting" means it
        // is still queued.
        if (CANCEL.equals(route)) return "cancelled".equals(value.status) || "seated".equals(value.status) || "rejected".equals(value.status);
        // The entry must echo the sent game and room. buyIn is compared only when the request
        // carried one; the defaults -1 and -2 differ, so an entry without buyIn never matches.
        // optJSONObject("entry") is non-null here because read succeeded.
        return value.game.equals(body.opt("game")) && value.sourceRoom.equals(body.opt("roomId"))
                && (!body.has("buyIn") || body.optLong("buyIn", -1L) == data.optJSONObject("entry").optLong("buyIn", -2L));
    }
    /**
     * Only a 4xx error flagged definitive for the same requestId counts; 5xx errors and replies
     * about another request do not.
     */
    static boolean definitive(JSONObject body, NativeApi.ApiError error) {
        JSONObject data = error.data;
        return data != null && error.status >= 400 && error.status < 500 && Boolean.TRUE.equals(data.opt("definitive"))
                && body.optString("requestId").equals(data.opt("requestId"));
    }
    /**
     * Unlike definitive, this ignores the HTTP status and the requestId and looks only at the flag
     * and the code.
     */
    static boolean full(NativeApi.ApiError error) {
        return error != null && error.data != null && Boolean.TRUE.equals(error.data.opt("definitive"))
                && "TABLE_SEATING_FULL".equals(error.data.opt("code"));
    }
    boolean waitingFor(String nextGame, String nextRoom) { return "waiting".equals(status) && game.equals(nextGame) && sourceRoom.equals(nextRoom); }
    /**
     * With queue set, the message explains the twin-table queue and the positive button reads
     * "Entrar en cola". confirm runs only from the positive button; Cancelar just closes the
     * dialog.
     */
    static AlertDialog fixedEntry(Activity activity, boolean dark, String title, boolean queue, Runnable confirm) {
        String body = title + (queue ? "\nLa mesa está llena. Cuando haya dos personas en cola, se sentarán juntas en una mesa gemela." : "");
        return new AlertDialog.Builder(activity, new ClubPanel.Palette(activity, dark).alertTheme())
                .setTitle("Sentarse").setMessage(body).setNegativeButton("Cancelar", null)
                .setPositiveButton(queue ? "Entrar en cola" : "Confirmar", (dialog, which) -> confirm.run()).create();
    }
}
