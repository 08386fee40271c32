/*
 * Runs one player's microphone pause in a table voice room: it polls the server's pause state,
 * turns server timestamps into local elapsed-realtime deadlines, switches the microphone through a
 * callback and paints a State for the UI. Everything runs on a main-looper Handler with two
 * runnables: clock ticks every 250 ms, and poll reads the state. The reading and writing flags,
 * plus writeRevision, keep a read that started before a write from overwriting that write's
 * result. Other players' pause requests appear as a vote dialog. Call start to begin and close to
 * stop.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TableVoicePause {
    /**
     * Immutable snapshot handed to paint; render compares it with the last one painted to skip
     * repaints.
     */
    static final class State {
        private final boolean muted, pending;
        private final String countdown, description;
        State(boolean muted, boolean pending, String countdown, String description) {
            this.muted = muted; this.pending = pending; this.countdown = countdown; this.description = description;
        }
        boolean muted() { return muted; }
        boolean pending() { return pending; }
        String countdown() { return countdown; }
        String description() { return description; }
    }

    private static final String ROUTE = "/api/table-voice/pause";
    /**
     * Five minutes; it caps a direct pause deadline and bounds a server-managed pause.
     */
    private static final long DIRECT_PAUSE_MILLIS = 300000L;
    private static final long POLL_MILLIS = 3000L;
    private final Activity activity;
    private final NativeApi api;
    private final String actor, roomId;
    private final BooleanSupplier current;
    private final Consumer<Boolean> microphone;
    private final Consumer<State> paint;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clock = this::tick;
    private final Runnable poll = this::refresh;
    /**
     * reading and writing each allow one request in flight; refreshQueued records a refresh asked
     * for while busy, so the next reschedule runs it as soon as nextRead allows.
     */
    private boolean closed, reading, writing, pending, refreshQueued, serverManagedPause;
    /**
     * Null until the first applied state and again after stopMicrophone; while null, tap only
     * refreshes.
     */
    private Boolean microphoneWanted;
    /**
     * All deadlines are SystemClock.elapsedRealtime millis, with 0 meaning none; remainingMs of -1
     * means unknown.
     */
    private long retryAt, freeAt, mutedUntil, nextRead, approvedRemainingMs,
            frozenPauseMs, remainingMs = -1L, ballotDeadline, writeRevision;
    private String ballotId = "";
    private State painted;
    private AlertDialog ballot;

    TableVoicePause(Activity activity, NativeApi api, String actor, String roomId, BooleanSupplier current,
            Consumer<Boolean> microphone, Consumer<State> paint) {
        this.activity = activity; this.api = api; this.actor = actor; this.roomId = roomId;
        this.current = current; this.microphone = microphone; this.paint = paint;
    }

    /**
     * Starts the 250 ms clock loop and the first read.
     */
    void start() {
        if (!active()) return;
        tick();
        refresh();
    }

    void refresh() {
        if (!active()) return;
        if (reading || writing) { refreshQueued = true; return; }
        long now = SystemClock.elapsedRealtime();
        // Reads are spaced at least 1500 ms apart; an early call posts poll for the time when
        // reading is allowed again.
        if (now < nextRead) { schedule(nextRead - now); return; }
        handler.removeCallbacks(poll);
        reading = true;
        nextRead = now + 1500L;
        // If a write starts while this read is in flight, writeRevision moves on and the callback
        // drops the stale result.
        long revision = writeRevision;
        api.voiceRequest(actor, ROUTE + "?roomId=" + Uri.encode(roomId), null, (data, error) -> {
            reading = false;
            if (!active()) return;
            if (!writing && revision == writeRevision) {
                // Failures other than 401, 403 and 409 keep the last known state and just retry.
                if (error == null) apply(data);
                else if (error.status == 401 || error.status == 403 || error.status == 409) stopMicrophone();
            }
            // Polling continues after both success and error.
            reschedule(error);
        });
    }

    /**
     * With no known state a tap refreshes. While paused it resumes; otherwise it asks for a pause
     * only if none is pending and retryAt has passed.
     */
    void tap() {
        if (!active() || writing) return;
        long now = SystemClock.elapsedRealtime();
        if (microphoneWanted == null) refresh();
        else if (paused(now)) send("resume", null, false);
        else if (!pending && retryAt <= now) send("request", null, false);
    }

    /**
     * Idempotent. Removing all callbacks ends both the clock and the poll loops. The microphone is
     * switched off only if it was on.
     */
    void close() {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        dismissBallot();
        if (Boolean.TRUE.equals(microphoneWanted)) microphone.accept(false);
    }

    /**
     * Any false here makes every entry point a no-op, and tick then calls close.
     */
    private boolean active() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed() && current.getAsBoolean();
    }

    /**
     * requestId and approve are sent only for votes.
     */
    private void send(String action, String requestId, boolean approve) {
        if (!active() || writing) return;
        JSONObject body = new JSONObject();
        try {
            body.put("roomId", roomId).put("action", action);
            if (requestId != null) body.put("requestId", requestId).put("approve", approve);
        } catch (JSONException error) { throw new IllegalStateException(error); }
        // Bumping writeRevision invalidates any read in flight, and removing poll keeps a read
        // from starting mid-write.
        writing = true; ++writeRevision;
        handler.removeCallbacks(poll);
        api.voiceRequest(actor, ROUTE, body, (data, error) -> {
            writing = false;
            if (!active()) return;
            if (error == null) apply(data);
            else {
                String code = error.data == null ? "" : error.data.optString("code");
                // A 409 with VOICE_PAUSE_NO_VOTERS keeps the current microphone state and only
                // shows its own message; other 409s reset everything.
                if (error.status == 401 || error.status == 403 || (error.status == 409
                        && !"VOICE_PAUSE_NO_VOTERS".equals(code))) stopMicrophone();
                String message = "VOICE_PAUSE_NO_VOTERS".equals(code)
                        ? "Hace falta otro jugador activo para aprobar más tiempo de silencio."
                        : "No se pudo confirmar la solicitud de micrófono.";
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
            // After every write, the state is read again as soon as nextRead allows.
            refreshQueued = true; reschedule(error);
        });
    }

    /**
     * On 429, nextRead moves out by at least 2 s: retryAfterSeconds 0 gives 2000 ms and 10 gives
     * 10000 ms. A queued refresh waits only until nextRead; otherwise the next poll comes after
     * POLL_MILLIS.
     */
    private void reschedule(NativeApi.ApiError error) {
        if (error != null && error.status == 429)
            nextRead = Math.max(nextRead, SystemClock.elapsedRealtime()
                    + Math.max(2, error.retryAfterSeconds) * 1000L);
        long delay = refreshQueued ? Math.max(0L, nextRead - SystemClock.elapsedRealtime()) : POLL_MILLIS;
        refreshQueued = false;
        schedule(delay);
    }

    private void schedule(long delay) {
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, delay);
    }

    /**
     * Clears all pause state and sets microphoneWanted back to null, so the next tap refreshes
     * first; the microphone goes off only if it was wanted on.
     */
    private void stopMicrophone() {
        mutedUntil = retryAt = freeAt = 0L; remainingMs = -1L;
        approvedRemainingMs = frozenPauseMs = 0L; pending = serverManagedPause = false;
        if (Boolean.TRUE.equals(microphoneWanted)) microphone.accept(false);
        microphoneWanted = null; dismissBallot(); render();
    }

    /**
     * Responses without "mine" or without a positive serverNow change nothing.
     */
    private void apply(JSONObject body) {
        JSONObject micPause = body == null ? null : body.optJSONObject("micPause");
        JSONObject mine = micPause == null ? null : micPause.optJSONObject("mine");
        long serverNow = micPause == null ? 0L : micPause.optLong("serverNow");
        if (mine == null || serverNow <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        mutedUntil = deadline(mine.optLong("mutedUntil"), serverNow, now, DIRECT_PAUSE_MILLIS);
        long manualRemaining = mine.optLong("pauseRemainingMs", -1L);
        Object frozen = mine.opt("pauseFrozen");
        // A pause counts as server-managed only while still muted locally, with pauseFrozen a
        // Boolean and pauseRemainingMs in (0, 300000]. Only a frozen pause sets frozenPauseMs,
        // which render then shows as a fixed wait.
        serverManagedPause = mutedUntil > now && frozen instanceof Boolean
                && manualRemaining > 0L && manualRemaining <= DIRECT_PAUSE_MILLIS;
        frozenPauseMs = serverManagedPause && Boolean.TRUE.equals(frozen) ? manualRemaining : 0L;
        retryAt = deadline(mine.optLong("retryAt"), serverNow, now, 60000L);
        freeAt = deadline(mine.optLong("freeAt"), serverNow, now, 3600000L);
        remainingMs = mine.optLong("remainingMs", -1L);
        approvedRemainingMs = mine.optLong("approvedRemainingMs");
        pending = !mine.isNull("pendingId") && !mine.optString("pendingId").isEmpty();
        // The microphone is wanted on exactly when no pause is in effect.
        updateMicrophone(!paused(now));
        updateBallot(micPause.optJSONArray("requests"), serverNow, now);
        render();
    }

    /**
     * Example: serverNow 1000000, server 1045000, elapsed 500000, maximum 60000 gives 545000. A
     * server time at or before serverNow gives 0, and the gap is capped at maximum.
     */
    private static long deadline(long server, long serverNow, long elapsed, long maximum) {
        return server <= serverNow ? 0L : elapsed + Math.min(maximum, server - serverNow);
    }

    private boolean paused(long now) { return serverManagedPause || mutedUntil > now; }

    /**
     * The consumer is called only on the first known state or on a change.
     */
    private void updateMicrophone(boolean enabled) {
        if (microphoneWanted == null || microphoneWanted != enabled) {
            microphoneWanted = enabled; microphone.accept(enabled);
        }
    }

    private void tick() {
        if (!active()) { close(); return; }
        long now = SystemClock.elapsedRealtime();
        // A direct pause has run out locally while the mic is off and not frozen. Unless the
        // server manages the pause, the mic comes back on and the known budget drops to 0; either
        // way the state is re-read to confirm.
        if (Boolean.FALSE.equals(microphoneWanted) && frozenPauseMs == 0L && mutedUntil > 0L && mutedUntil <= now) {
            if (!serverManagedPause) {
                if (remainingMs >= 0L) remainingMs = 0L;
                approvedRemainingMs = 0L; updateMicrophone(true);
            }
            refresh();
        }
        // An expired ballot is closed and the state re-read to pick up newer requests.
        if (ballotDeadline > 0L && ballotDeadline <= now) { dismissBallot(); refresh(); }
        render(); handler.postDelayed(clock, 250L);
    }

    private void render() {
        long now = SystemClock.elapsedRealtime();
        boolean muted = paused(now);
        // A frozen pause shows its stored remaining time. Otherwise the wait runs to mutedUntil
        // while muted, or to retryAt when not.
        long wait = frozenPauseMs > 0L ? frozenPauseMs
                : Math.max(0L, (muted ? mutedUntil : retryAt) - now);
        // A pause budget counts as available when under five minutes or once others approved more.
        // For example, remainingMs 120000 with no wait shows "2:00".
        boolean available = !muted && !pending && frozenPauseMs <= 0L && remainingMs > 0L
                && (remainingMs < DIRECT_PAUSE_MILLIS || approvedRemainingMs > 0L);
        String countdown = wait <= 0L ? (available ? formatTime(remainingMs) : "") : formatTime(wait);
        String description;
        if (frozenPauseMs > 0L) description = "Micrófono en pausa. Te quedan " + countdown
                + ". El tiempo se detuvo porque todos apagaron su micrófono. Toca para reanudar ahora";
        else if (muted) description = countdown.isEmpty()
                ? "Comprobando la pausa del micrófono. Toca para reanudar ahora"
                : "Micrófono en pausa. Se reanuda en " + countdown + ". Toca para reanudar ahora";
        else if (wait > 0L) description = "Puedes volver a pedir una pausa en " + countdown;
        else if (pending) description = "Esperando la aprobación de todos los jugadores";
        else if (microphoneWanted == null) description = "Comprobando el micrófono";
        else if (remainingMs > 0L) description = "Micrófono activo. Pausa disponible: " + formatTime(remainingMs);
        else if (remainingMs == 0L || freeAt > now) description = "Solicitar una pausa del micrófono a los demás jugadores";
        else description = "Pausar el micrófono hasta 5 minutos";
        State state = new State(muted, pending, countdown, description);
        // Paints only when a field changed, so the 250 ms tick does not repaint unchanged text.
        if (painted == null || painted.muted() != muted || painted.pending() != pending
                || !painted.countdown().equals(countdown)
                || !painted.description().equals(description)) {
            painted = state; paint.accept(state);
        }
    }

    private static String formatTime(long milliseconds) {
        // Rounds up to whole seconds: 61001 ms gives 62 s, shown as "1:02"; 0 gives "0:00".
        long seconds = (milliseconds + 999L) / 1000L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Requests without an id or already expired are skipped, and each request deadline is capped
     * at 30 s. If the open ballot's id is still listed, only its deadline is refreshed and the
     * dialog stays. Otherwise the old dialog closes and the first valid request is shown, except
     * while a write is in flight.
     */
    private void updateBallot(JSONArray requests, long serverNow, long now) {
        JSONObject selected = null; long selectedDeadline = 0L;
        for (int i = 0; requests != null && i < requests.length(); ++i) {
            JSONObject request = requests.optJSONObject(i);
            if (request == null || request.optString("id").isEmpty()) continue;
            long deadline = deadline(request.optLong("expiresAt"), serverNow, now, 30000L);
            if (deadline <= now) continue;
            if (request.optString("id").equals(ballotId)) { ballotDeadline = deadline; return; }
            if (selected == null) { selected = request; selectedDeadline = deadline; }
        }
        dismissBallot();
        if (selected == null || writing) return;
        String requestId = selected.optString("id");
        ballotId = requestId; ballotDeadline = selectedDeadline;
        ballot = new AlertDialog.Builder(activity).setTitle("Pausa de micrófono")
                .setMessage(selected.optString("requesterName", "Un jugador")
                        + " pide 5 minutos más de silencio para su micrófono. "
                        + "Todos los demás jugadores tienen que aceptar.")
                .setNegativeButton("Rechazar", (dialog, which) -> vote(requestId, false))
                .setPositiveButton("Aceptar", (dialog, which) -> vote(requestId, true))
                .setCancelable(false).show();
    }

    /**
     * Closing the dialog first stops a second vote; send ignores the call if a write is already
     * running.
     */
    private void vote(String requestId, boolean approve) { dismissBallot(); send("vote", requestId, approve); }

    private void dismissBallot() {
        if (ballot != null) ballot.dismiss();
        // Clearing ballotId makes the next updateBallot treat any listed request as new.
        ballot = null; ballotId = ""; ballotDeadline = 0L;
    }
}
