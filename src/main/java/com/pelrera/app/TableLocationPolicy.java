/*
 * Decides when a seat-taking request may be retried after a table-location rejection, turns
 * location error codes into Spanish user messages, and validates the location data involved:
 * device fixes, server leases, server clock readings and the capability object. send loops over an
 * Attempt and, on a recoverable 409, calls Recovery to get a fresh location before trying again.
 * Lease and Clock share one time base: a server timestamp from a response plus local elapsed time
 * since that response arrived. FixCollection keeps the best fix seen in a short refinement window,
 * comparing fixes with betterFix.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class TableLocationPolicy {
    static final String OVERRIDE_HEADER = "X-Trio-Table-Location-Override",
    PRECISION_RETRY_HEADER = "X-Trio-Table-Location-Precision-Retry";
    static final String ROUTE = "/api/table-location";
    /**
     * MAX_AGE_MS bounds fix age in validFix and Clock.recordedAt, LEASE_MS caps how long a lease
     * is usable, and Capability.read requires the server to advertise exactly these values
     * (REFRESH_MS as the refresh interval).
     */
    static final long MAX_AGE_MS = 30_000L, LEASE_MS = 120_000L, REFRESH_MS = 60_000L;
    /**
     * Attempt performs one request; Recovery gathers a new location, with highPrecision true when
     * the server rejected the last one as too imprecise.
     */
    interface Attempt { JSONObject send() throws Exception; }
    interface Recovery { void obtain(boolean highPrecision) throws Exception; }

    /**
     * String.matches must match the whole path, so only these exact endpoints count; a trailing
     * query string or slash makes the result false.
     */
    static boolean seatRoute(String path) {
        return path != null && path.matches("/api/(?:game/(?:reserve|seat)|chess/(?:join|search)|domino/join|baccarat/join)");
    }
    /**
     * Each recovery kind may run at most once, so there are at most three attempts. Errors other
     * than NativeApi.ApiError, and any exception from Recovery, pass through unchanged.
     */
    static JSONObject send(String path, JSONObject body, Attempt attempt, Recovery recovery) throws Exception {
        boolean recovered = false, highPrecisionRecovered = false;
        while (true) {
            try { return attempt.send(); }
            catch (NativeApi.ApiError error) {
                if (!recoverable(path, body, error)) throw friendly(error);
                boolean highPrecision = "TABLE_LOCATION_LOW_PRECISION".equals(error.data.optString("code"));
                // Example: REQUIRED leads to an ordinary recovery, LOW_PRECISION to a
                // high-precision one, then a STALE error is thrown because the ordinary recovery
                // is used up.
                if (highPrecision ? highPrecisionRecovered : recovered) throw friendly(error);
                if (highPrecision) highPrecisionRecovered = true; else recovered = true;
                recovery.obtain(highPrecision);
            }
        }
    }
    /**
     * Recoverable only for a non-definitive 409 on a seat route whose body requestId is a UUID
     * echoed back in the error data. A missing "definitive" flag is not treated as false.
     */
    static boolean recoverable(String path, JSONObject body, NativeApi.ApiError error) {
        JSONObject data = error.data;
        return seatRoute(path) && body != null && ClubProfilePolicy.uuid(body.optString("requestId")) && error.status==409 &&
            data!=null && Boolean.FALSE.equals(data.opt("definitive")) && body.optString("requestId").equals(data.optString("requestId")) &&
            data.optString("code").matches("TABLE_LOCATION_REQUIRED|TABLE_LOCATION_STALE|TABLE_LOCATION_LOW_PRECISION");
    }
    /**
     * The counterpart of recoverable: an explicit definitive true, a matching requestId, and
     * NEARBY as either code or reason. A null error yields false.
     */
    static boolean definitiveNearby(JSONObject body,NativeApi.ApiError error) {
        JSONObject data = error == null ? null : error.data;
        return body != null && ClubProfilePolicy.uuid(body.optString("requestId")) && error != null &&
            error.status == 409 && data != null && Boolean.TRUE.equals(data.opt("definitive")) &&
            body.optString("requestId").equals(data.optString("requestId")) &&
            ("TABLE_LOCATION_NEARBY".equals(data.optString("code")) || "TABLE_LOCATION_NEARBY".equals(data.optString("reason")));
    }
    /**
     * Narrower than seatRoute: reserve and chess/search never qualify. An empty string means no
     * override; the room id must also be a UUID.
     */
    static String overrideRoom(String path,JSONObject body,NativeApi.ApiError error) {
        if (path == null || !path.matches("/api/(?:game/seat|chess/join|domino/join|baccarat/join)")) return "";
        if (!definitiveNearby(body,error)) return "";
        String room = body.optString("roomId");
        return ClubProfilePolicy.uuid(room) ? room : "";
    }
    /**
     * A capability that fails Capability.read gives false instead of an exception, so a malformed
     * object never offers the override.
     */
    static boolean mayOfferOverride(JSONObject capability) {
        if (capability == null || !Boolean.TRUE.equals(capability.opt("canOverrideNearby"))) return false;
        try { return Capability.read(capability).enabled; }
        catch (IllegalArgumentException error) { return false; }
    }
    static boolean seatFailure(NativeApi.ApiError error) {
        return error != null && error.data != null &&
            (error.data.optString("code").startsWith("TABLE_LOCATION_") ||
             error.data.optString("reason").startsWith("TABLE_LOCATION_"));
    }
    /**
     * A NEARBY reason takes precedence over the code. Unmapped codes return the same error object;
     * mapped ones get a new ApiError with the same status and data, so callers can still inspect
     * the code.
     */
    static NativeApi.ApiError friendly(NativeApi.ApiError error) {
        String code = error.data == null ? "" : error.data.optString("code");
        if (error.data != null && "TABLE_LOCATION_NEARBY".equals(error.data.optString("reason")))
            code = "TABLE_LOCATION_NEARBY";
        String message;
        switch (code) {
            case "TABLE_LOCATION_LOW_PRECISION":
                message = "No se pudo confirmar la separación de 10 metros. Vuelve a intentarlo con una ubicación más precisa.";
                break;
            case "TABLE_LOCATION_LOW_ACCURACY":
                message = "La ubicación recibida no tiene precisión suficiente para comprobar la separación. Activa la ubicación precisa y vuelve a comprobar el envío original.";
                break;
            case "TABLE_LOCATION_PEER_UNAVAILABLE":
                message = "No se pudo comprobar la ubicación de otro jugador de esta mesa. Vuelve a comprobar el envío original cuando esté disponible.";
                break;
            case "TABLE_LOCATION_NEARBY": {
                String upstream = error.getMessage();
                // For NEARBY the server's message is kept when it has non-blank text; the generic
                // text is used only when it is missing or blank.
                message = upstream == null || upstream.trim().isEmpty()
                    ? "No se pudo confirmar la separación mínima de esta mesa. Mejora la precisión de la ubicación y vuelve a intentarlo."
                    : upstream;
                break;
            }
            default: return error;
        }
        return new NativeApi.ApiError(error.status, message, error.data);
    }
    /**
     * True only for the first non-definitive 409 STALE error; once `already` is set, no further
     * retry is proposed.
     */
    static boolean retryProof(NativeApi.ApiError error, boolean already) {
        return !already && error != null && error.status==409 && error.data!=null &&
            Boolean.FALSE.equals(error.data.opt("definitive")) &&
            "TABLE_LOCATION_STALE".equals(error.data.optString("code"));
    }

    /**
     * Uses the primary 10 m accuracy requirement.
     */
    static boolean validFix(double lat,double lon,double accuracy,long observed,long now) {
        return validFix(lat,lon,accuracy,observed,now,Capability.PRIMARY_ACCURACY_METERS);
    }
    /**
     * requiredAccuracy must be 10, 100 or 150, otherwise the fix is rejected. observed may be up
     * to 1 s ahead of now to tolerate skew, and at most 30 s old. Example: now 100000, observed
     * 69000 gives age 31000, so false.
     */
    static boolean validFix(double lat,double lon,double accuracy,long observed,long now,int requiredAccuracy) {
        return (requiredAccuracy == Capability.PRIMARY_ACCURACY_METERS || requiredAccuracy == 100 || requiredAccuracy == Capability.FALLBACK_ACCURACY_METERS) && Double.isFinite(lat) && lat >= -90 && lat <= 90 &&
            Double.isFinite(lon) && lon >= -180 && lon <= 180 && Double.isFinite(accuracy) &&
            accuracy > 0 && accuracy <= requiredAccuracy && observed > 0 && observed <= now + 1000L && now - observed <= MAX_AGE_MS;
    }

    /**
     * Probes once nextProbeAt is reached if there is no capability, it is disabled or unseated, or
     * it still only accepts 10 m fixes (below 100).
     */
    static boolean needsCapabilityProbe(Capability capability, long now, long nextProbeAt) {
        return now >= nextProbeAt && (capability == null || !capability.enabled ||
            !capability.seated || capability.acceptedAccuracyMeters < 100);
    }

    /**
     * Cards require player mode and a matching meId; chess requires a color of w or b; domino
     * seats are 0 to 5 and baccarat 0 to 11. A fractional seat such as 2.5 fails the integer
     * check. Unknown games return false.
     */
    static boolean ownsSeat(String game, JSONObject snapshot, String currentUserId) {
        if (snapshot == null || currentUserId == null || currentUserId.isEmpty()) return false;
        if ("cards".equals(game)) {
            return "player".equals(snapshot.optString("mode")) && currentUserId.equals(snapshot.optString("meId"));
        }
        if ("chess".equals(game)) return snapshot.optString("yourColor").matches("[wb]");
        if ("domino".equals(game) || "baccarat".equals(game)) {
            Object value = snapshot.opt("yourSeat");
            if (!(value instanceof Number)) return false;
            Number seat = (Number) value;
            return seat.doubleValue() == seat.intValue() && seat.intValue() >= 0 &&
                seat.intValue() < ("baccarat".equals(game) ? 12 : 6);
        }
        return false;
    }

    /** Tracks the best fix received during a short measurement window. */
    static final class FixCollection {
        static final long REFINE_MS = 3_000L;
        private double bestAccuracy = Double.POSITIVE_INFINITY;
        /**
         * firstAt stays -1 until the first valid offer; measuredAt 0 pairs with the infinite best
         * accuracy to mean "no best fix".
         */
        private long measuredAt, firstAt = -1L;

        /**
         * Fixes worse than 150 m, non-positive accuracy, non-positive observed times or negative
         * now are rejected. The window starts on the first valid offer even when betterFix then
         * rejects it. Returns true only when the offer becomes the new best.
         */
        boolean offer(double accuracy, long observed, long now) {
            if (!Double.isFinite(accuracy) || accuracy <= 0 || accuracy > Capability.FALLBACK_ACCURACY_METERS || observed <= 0 || now < 0) return false;
            if (firstAt < 0) firstAt = now;
            if (!betterFix(accuracy, observed, bestAccuracy, measuredAt)) return false;
            bestAccuracy = accuracy;
            measuredAt = observed;
            return true;
        }

        /** Drops the best fix while keeping the start of the measurement window. */
        void forgetBest() {
            // With an infinite best, the next valid offer always wins; firstAt is untouched, so
            // remaining does not restart the window.
            bestAccuracy = Double.POSITIVE_INFINITY;
            measuredAt = 0L;
        }

        /**
         * Returns 0 once the best fix is within 10 m, Long.MAX_VALUE before any valid offer, else
         * the rest of the 3 s window. Example: firstAt 1000, now 2500 gives 1500; if now is
         * earlier than firstAt, elapsed clamps to 0 and 3000 remains.
         */
        long remaining(long now) {
            if (bestAccuracy <= Capability.PRIMARY_ACCURACY_METERS) return 0L;
            if (firstAt < 0) return Long.MAX_VALUE;
            return Math.max(0L, REFINE_MS - Math.max(0L, now - firstAt));
        }
    }

    /**
     * Lease usability. When the server clock is present, a lease is usable until its server
     * expiry or for two minutes, whichever comes first; otherwise for two minutes.
     */
    static final class Lease {
        final String actor, session, token;
        /**
         * obtainedAt and the serverObservedAt passed to header must share the time base the caller
         * uses; usableMs is a duration measured from obtainedAt.
         */
        final long obtainedAt, expiresAt, usableMs;

        Lease(String actor, String session, JSONObject body, long serverObservedAt) {
            // Requires version exactly 1, a 64-character lowercase hex lease, an integral positive
            // expiresAt and a boolean seated flag.
            if (body == null || !integer(body.opt("tableLocationVersion"), 1) ||
                !body.optString("lease").matches("[0-9a-f]{64}") ||
                !positiveInteger(body.opt("expiresAt")) ||
                !(body.opt("seated") instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid table-location lease");
            }
            this.actor = actor;
            this.session = session;
            token = body.optString("lease");
            obtainedAt = serverObservedAt;
            expiresAt = body.optLong("expiresAt");
            Clock clock = Clock.read(body, serverObservedAt);
            // Example: serverNow 1000000 and expiresAt 1090000 give usableMs 90000. Without
            // serverNow, 120000 is used whatever expiresAt says; a malformed serverNow makes
            // Clock.read throw.
            usableMs = clock == null
                ? LEASE_MS
                : Math.min(LEASE_MS, expiresAt - clock.serverAt);
            if (usableMs <= 0) {
                throw new IllegalArgumentException("Expired table-location lease");
            }
        }

        /**
         * Returns the token only for the same actor and session, from obtainedAt up to but
         * excluding obtainedAt + usableMs. Example: obtained 5000, usable 90000: 94999 returns the
         * token, 95000 returns null.
         */
        String header(String currentActor, String currentSession, long serverObservedAt) {
            return actor.equals(currentActor) && session.equals(currentSession) &&
                serverObservedAt >= obtainedAt && serverObservedAt - obtainedAt < usableMs
                ? token : null;
        }
    }

    /**
     * Maps local elapsed time since a response onto the server clock reported in that response.
     */
    static final class Clock {
        final long serverAt, receivedAt;

        private Clock(long serverAt, long receivedAt) {
            this.serverAt = serverAt;
            this.receivedAt = receivedAt;
        }

        /**
         * Returns null when serverNow is absent, but throws when it is present and not a positive
         * integer.
         */
        static Clock read(JSONObject body, long receivedAt) {
            if (body == null || !body.has("serverNow")) return null;
            if (!positiveInteger(body.opt("serverNow")) || receivedAt < 0) {
                throw new IllegalArgumentException("Invalid table-location clock");
            }
            return new Clock(body.optLong("serverNow"), receivedAt);
        }

        /**
         * Rejects local times before receipt and results above 2^53 - 1, the largest integer a
         * JSON double holds exactly. Example: serverAt 1000000, receivedAt 500, elapsed 2500 gives
         * 1002000.
         */
        long now(long elapsedRealtime) {
            if (elapsedRealtime < receivedAt ||
                    elapsedRealtime - receivedAt > 9_007_199_254_740_991L - serverAt) {
                throw new IllegalArgumentException("Invalid elapsed location clock");
            }
            return serverAt + elapsedRealtime - receivedAt;
        }

        /**
         * Converts a fix age in nanoseconds into a server-time timestamp, rounding the age up to
         * whole milliseconds.
         */
        long recordedAt(long elapsedRealtime, long ageNanos) {
            // The age limit is the 30 s fix age expressed in nanoseconds.
            if (ageNanos < 0 || ageNanos > MAX_AGE_MS * 1_000_000L) {
                throw new IllegalArgumentException("Stale measured location");
            }
            // Ceiling division, so the fix never looks newer than it is: 1 ns and 1000000 ns both
            // give 1 ms, while 1000001 ns gives 2 ms.
            long age = (ageNanos + 999_999L) / 1_000_000L;
            long recorded = now(elapsedRealtime) - age;
            if (recorded <= 0) throw new IllegalArgumentException("Invalid measured location time");
            return recorded;
        }
    }

    /** Parsed v1 capability. Non-boolean or inexact contract fields reject the object. */
    static final class Capability {
        static final int PRIMARY_ACCURACY_METERS = 10, FALLBACK_ACCURACY_METERS = 150;
        final boolean enabled, seated, advisoryOnly;
        final int acceptedAccuracyMeters, effectiveMinimumDistanceMeters;

        /**
         * Defaults to the 10 m accuracy, a 20 m distance and no advisory mode.
         */
        Capability(boolean enabled, boolean seated) {
            this(enabled, seated, PRIMARY_ACCURACY_METERS, 20, false);
        }

        /**
         * Only enabled and seated change; accuracy, distance and advisory mode carry over.
         */
        Capability withStatus(boolean enabled, boolean seated) {
            return new Capability(
                enabled, seated, acceptedAccuracyMeters, effectiveMinimumDistanceMeters, advisoryOnly);
        }

        private Capability(
                boolean enabled,
                boolean seated,
                int acceptedAccuracyMeters,
                int effectiveMinimumDistanceMeters,
                boolean advisoryOnly) {
            this.enabled = enabled;
            this.seated = seated;
            this.acceptedAccuracyMeters = acceptedAccuracyMeters;
            this.effectiveMinimumDistanceMeters = effectiveMinimumDistanceMeters;
            this.advisoryOnly = advisoryOnly;
        }

        static Capability read(JSONObject body) {
            boolean advisoryOnly = body != null && Boolean.TRUE.equals(body.opt("advisoryOnly"));
            // Contract constants must match exactly: version 1, distance 20 or 10, 10 m accuracy,
            // 30 s fix age, 120 s lease, and a 60 s refresh interval, or 120 s only in advisory
            // mode. Numeric values compare as doubles, so 10.0 passes but "10" fails.
            if (body == null ||
                !integer(body.opt("tableLocationVersion"), 1) ||
                !(body.opt("enabled") instanceof Boolean) ||
                !(body.opt("seated") instanceof Boolean) ||
                (!integer(body.opt("minimumDistanceMeters"), 20) &&
                    !integer(body.opt("minimumDistanceMeters"), 10)) ||
                !integer(body.opt("maxAccuracyMeters"), PRIMARY_ACCURACY_METERS) ||
                !integer(body.opt("maxFixAgeMs"), MAX_AGE_MS) ||
                !integer(body.opt("leaseTtlMs"), LEASE_MS) ||
                (!integer(body.opt("refreshIntervalMs"), REFRESH_MS) &&
                    (!advisoryOnly || !integer(
                        body.opt("refreshIntervalMs"), LEASE_MS)))) {
                throw new IllegalArgumentException("Invalid table-location capability");
            }

            // Without an advertised accepted accuracy, the 10 m requirement applies.
            int acceptedAccuracy = PRIMARY_ACCURACY_METERS;
            if (body.has("acceptedAccuracyMeters")) {
                if (!integer(body.opt("acceptedAccuracyMeters"), 100)) {
                    throw new IllegalArgumentException("Invalid accepted location accuracy");
                }
                acceptedAccuracy = 100;
            }
            // The advisory 150 m value overrides the 100 m one, so an advisory body carrying both
            // fields ends at 150.
            if (advisoryOnly && body.has("advisoryAcceptedAccuracyMeters")) {
                if (!integer(
                        body.opt("advisoryAcceptedAccuracyMeters"),
                        FALLBACK_ACCURACY_METERS)) {
                    throw new IllegalArgumentException("Invalid advisory location accuracy");
                }
                acceptedAccuracy = FALLBACK_ACCURACY_METERS;
            }
            // The effective distance defaults to the advertised minimum and may be overridden only
            // by 10 or 20.
            int effectiveMinimumDistance = body.optInt("minimumDistanceMeters");
            if (body.has("effectiveMinimumDistanceMeters")) {
                if (!integer(body.opt("effectiveMinimumDistanceMeters"), 10) &&
                    !integer(body.opt("effectiveMinimumDistanceMeters"), 20)) {
                    throw new IllegalArgumentException("Invalid effective location distance");
                }
                effectiveMinimumDistance =
                    body.optInt("effectiveMinimumDistanceMeters");
            }
            return new Capability(
                body.optBoolean("enabled"),
                body.optBoolean("seated"),
                acceptedAccuracy,
                effectiveMinimumDistance,
                advisoryOnly);
        }
    }

    /**
     * True for any finite Number whose double value equals expected, whatever its Java type.
     */
    private static boolean integer(Object value, long expected) {
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue()) &&
            ((Number) value).doubleValue() == expected;
    }

    /**
     * Accepts integral values from 1 to 2^53 - 1, rejecting fractions and non-Number types.
     */
    private static boolean positiveInteger(Object value) {
        return value instanceof Number && ((Number) value).doubleValue() > 0 &&
            ((Number) value).doubleValue() <= 9_007_199_254_740_991d &&
            ((Number) value).doubleValue() == ((Number) value).longValue();
    }

    static boolean betterFix(
        double accuracy,
        long observed,
        double bestAccuracy,
        long bestObserved
    ) {
        // A smaller accuracy wins; a tie goes to the newer observation. Example: 8 m beats 9 m,
        // and 8 m observed later beats 8 m observed earlier.
        return accuracy < bestAccuracy ||
            accuracy == bestAccuracy && observed > bestObserved;
    }

    static boolean mayRefresh(
        boolean foregrounded,
        boolean visible,
        boolean seated,
        boolean permitted,
        long now,
        long nextRefreshAt
    ) {
        // Refresh needs every condition at once, including that nextRefreshAt has been reached.
        return foregrounded && visible && seated && permitted && now >= nextRefreshAt;
    }

    static boolean needsSettings(
        boolean requested,
        boolean rationale,
        boolean permitted
    ) {
        // Sends the user to the app's settings only when the permission was asked for before, no
        // rationale is offered and it is still not granted.
        return !permitted && requested && !rationale;
    }
}
