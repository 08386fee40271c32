/*
 * Recognises journaled network-bank writes by their route and reads one flag of a transfer body.
 */
package com.pelrera.app;

import org.json.JSONObject;

/** Rules of the network bank's transfers: the journaled request and the supply adjustment. */
final class NetworkBankMovement {
    /**
     * The only two routes pendingRequest accepts.
     */
    static final String TRANSFERS = "/api/union/network/transfers", DECISION = TRANSFERS + "/decision";

    private NetworkBankMovement() {}

    /** The requestId of a journaled network-bank transfer or decision, or "" for none. */
    static String pendingRequest(JSONObject pendingIntent) {
        if (pendingIntent == null) return "";
        String route = pendingIntent.optString("route");
        JSONObject payload = pendingIntent.optJSONObject("payload");
        // && binds tighter: "" when the payload is missing or the route is neither of the two.
        if (payload == null || !TRANSFERS.equals(route) && !DECISION.equals(route)) return "";
        // optString gives "" when the payload has no requestId.
        return payload.optString("requestId");
    }

    /** A supply adjustment (chips created or retired by the union) is asked with true alone. */
    static boolean adjustsSupply(JSONObject body) {
        // Only a JSON boolean true counts; the string "true" or a missing key gives false.
        return Boolean.TRUE.equals(body.opt("adjustsSupply"));
    }
}
