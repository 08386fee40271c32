/*
 * Runs seat location checks against the server for the current actor: it asks for precise-location
 * permission, collects a recent device location and sends it through NativeApi, either on demand
 * for a caller waiting on a callback (acquire, activate) or in the background from repeated pulse
 * calls. All jobs share one set of fields, and at most one job runs at a time, marked by working.
 * Each job takes a generation token that every asynchronous reply checks through current, so
 * replies from a superseded job are dropped. finish resets that state, stops location updates,
 * dismisses dialogs and hands the error, or null for success, to the stored callback. The host
 * must forward permission results to permissionResult and call resume, pause and close at the
 * matching lifecycle points.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the TableLocationRecovery calls acquire, confirmNearby and cancel, and the host-driven
 * pulse, activate, permissionResult, resume, pause and close; a new job starts only after the
 * previous one is finished or refused.
 */
final class TableLocationPermission implements NativeApi.TableLocationRecovery {
    /**
     * Request code passed to requestPermissions; permissionResult ignores results carrying any
     * other code.
     */
    static final int REQUEST = 6411;
    /**
     * Minimum gap between two accepted activate calls, measured on elapsedRealtime through
     * nextPin.
     */
    private static final long PIN_COOLDOWN_MS = 5_000L;

    private final Activity activity;
    private final NativeApi api;
    private final Supplier<String> actor;
    private final BooleanSupplier foreground;
    private final Supplier<AlertDialog.Builder> dialogs;
    private final Consumer<String> notice;
    /**
     * The location timeout, the early settle and the nearby-dialog expiry are posted here; stopFix
     * and the dismiss listener remove them again.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationManager locations;
    private final SharedPreferences preferences;

    private boolean closed;
    /**
     * Actor value the cached state belongs to; pulse compares it with actor.get() to detect a
     * switch, and does no work while it is empty.
     */
    private String scope = "";
    /**
     * Last rule read from the server; null until a read succeeds, and cleared on an actor switch,
     * on a 404 from a probe or on a probe reply that cannot be parsed.
     */
    private TableLocationPolicy.Capability capability;
    /**
     * When set, location times and "now" are expressed through it; when null, acceptable and
     * fixTime fall back to the device wall clock.
     */
    private TableLocationPolicy.Clock serverClock;
    private boolean visible;
    private boolean probe;
    private boolean working;
    private boolean interactive;
    private boolean requireFresh;
    private BooleanSupplier selection;
    private Consumer<NativeApi.ApiError> completion;
    /**
     * Incremented when a job starts and again in finish, so a token captured by a callback stops
     * matching once its job ends or is replaced.
     */
    private long generation;
    /**
     * elapsedRealtime deadline before which legacyPulse will not probe the capability again; each
     * probe pushes it 60 seconds ahead.
     */
    private long nextProbe;
    private long nextRefresh;
    /**
     * Set by permissionResult when an interactive job was waiting on the prompt; resume consumes
     * it and continues that job.
     */
    private boolean resultPending;
    /**
     * True while the system permission prompt is open, so pause does not cancel the job that is
     * waiting for it.
     */
    private boolean waitingPermission;
    private TableLocationAdvisory.Seat seat;
    private final TableLocationAdvisory.Schedule schedule = new TableLocationAdvisory.Schedule();
    /**
     * Seat whose capability was last read by advisoryRead; while it matches the selected seat,
     * pulse chooses between the advisory and legacy paths from capability instead of reading
     * again.
     */
    private TableLocationAdvisory.Seat detectedScope;
    /**
     * Seat the hint toast was last shown for; it is reset only on an actor switch, so the toast
     * appears once per seat.
     */
    private TableLocationAdvisory.Seat lastWarned;
    /**
     * Last seen "permission granted and a provider enabled" state; pulse starts a proof when this
     * turns from false to true.
     */
    private boolean deviceReady;
    /**
     * True while the running job uses the advisory endpoint; upload and finish take different
     * branches for it.
     */
    private boolean advisoryWork;
    private TableLocationAdvisory.Seat advisoryScope;
    /**
     * True for a proof the user asked for through activate: it changes dialog wording, suppresses
     * the progress dialog and lets a failure surface as a notice.
     */
    private boolean voluntary;
    private long nextPin;
    /**
     * Starts as a no-op so status updates sent before onStatuses is called are simply dropped; a
     * null snapshot means the status should be cleared.
     */
    private Consumer<TableLocationAdvisory.Snapshot> statuses = snapshot -> { };
    private LocationListener listener;
    /**
     * Both hold the same settle runnable of the running location job: timeout for the 20-second
     * limit, refinement for the earlier settle, so stopFix can remove them.
     */
    private Runnable timeout;
    private Runnable refinement;
    private AlertDialog progress;
    private AlertDialog explanation;
    private AlertDialog nearbyConfirm;

    TableLocationPermission(
            Activity activity,
            NativeApi api,
            Supplier<String> actor,
            BooleanSupplier foreground,
            Supplier<AlertDialog.Builder> dialogs,
            Consumer<String> notice
    ) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.foreground = foreground;
        this.dialogs = dialogs;
        this.notice = notice;
        // Holds the "requested" flag written by askAndroid, which blocked passes to
        // TableLocationPolicy.needsSettings together with the rationale flag and the current
        // grant.
        preferences = activity.getSharedPreferences("table-location-permission", Activity.MODE_PRIVATE);
        // May be null; locate and providerAvailable check for that before use.
        locations = activity.getSystemService(LocationManager.class);
    }

    void onStatuses(Consumer<TableLocationAdvisory.Snapshot> listener) {
        statuses = listener;
    }

    /**
     * True from askAndroid until permissionResult arrives or the job finishes.
     */
    boolean runtimePrompt() { return waitingPermission; }

    private boolean fine() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A token is current only while its job is still running, the actor matches, the app is in the
     * foreground and no newer job has started; interactive jobs also need a selection supplier
     * that still returns true, so a null selection makes them stale.
     */
    private boolean current(long token) {
        if (closed || !working || generation != token || !scope.equals(actor.get())
                || !foreground.getAsBoolean()) return false;
        if (interactive) {
            BooleanSupplier selected = selection;
            return selected != null && selected.getAsBoolean();
        }
        return true;
    }

    /**
     * Status-0 error used wherever a job is abandoned; callers receive it as the cancellation
     * outcome.
     */
    private NativeApi.ApiError cancelled() {
        return new NativeApi.ApiError(
                0,
                "La comprobación de ubicación se canceló. Reintenta el envío original cuando quieras continuar.",
                null
        );
    }

    @Override
    public void acquire(
            String expectedScope,
            boolean fresh,
            BooleanSupplier expectedSelection,
            Consumer<NativeApi.ApiError> callback
    ) {
        // Refused at once when closed, in the background, for another actor, or while another
        // interactive job is running.
        if (closed || !foreground.getAsBoolean() || !expectedScope.equals(actor.get())
                || (working && interactive)) {
            callback.accept(cancelled());
            return;
        }
        // A running background job gives way; finishing it bumps generation so its pending replies
        // are ignored.
        if (working) finish(cancelled());
        scope = expectedScope;
        interactive = true;
        working = true;
        requireFresh = fresh;
        selection = expectedSelection;
        completion = callback;
        final long token = ++generation;
        api.tableLocation(expectedScope, null, (status, error) -> {
            if (!current(token)) {
                finishIf(token, cancelled());
                return;
            }
            if (error != null) {
                // A 404 means the table has no location rule, so the caller proceeds with a null
                // error.
                finishIf(token, error.status == 404 ? null : TableLocationPolicy.friendly(error));
                return;
            }
            try {
                readCapability(status);
            } catch (RuntimeException ignored) {
                finishIf(token, new NativeApi.ApiError(
                        0,
                        "No se pudo comprobar la regla de ubicación de la mesa.",
                        null
                ));
                return;
            }
            if (!capability.enabled || capability.advisoryOnly) {
                // The token was confirmed current above, so finish can be called directly; a
                // disabled or advisory-only rule needs no proof from acquire.
                finish(null);
            } else if (fine()) {
                locate(token, requireFresh);
            } else {
                explainPermission(token);
            }
        });
    }

    /**
     * Asks the user to confirm a seat despite a nearby player; the callback receives true only if
     * the positive button was pressed and current still holds when the dialog closes.
     */
    @Override
    public void confirmNearby(String expectedScope, BooleanSupplier current, Consumer<Boolean> callback) {
        if (closed || !foreground.getAsBoolean() || !expectedScope.equals(actor.get()) || !current.getAsBoolean()) {
            callback.accept(false);
            return;
        }
        // Dismissing an earlier dialog makes its own listener report false to its own callback.
        if (nearbyConfirm != null) nearbyConfirm.dismiss();
        // One-element array so the button lambda can record the choice for the dismiss listener.
        final boolean[] proceed = {false};
        final AlertDialog dialog = dialogs.get()
                .setTitle("Hay un jugador cerca")
                .setMessage("Estás dentro del margen de 10 metros de esta mesa. Como administrador de la Unión principal puedes confirmar este asiento.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Sentarme de todos modos", (dialogInterface, which) -> proceed[0] = current.getAsBoolean())
                .create();
        nearbyConfirm = dialog;
        final Runnable expire = dialog::dismiss;
        dialog.setOnDismissListener(dialogInterface -> {
            main.removeCallbacks(expire);
            // The identity check keeps the reference to a newer dialog when an older dialog's
            // dismiss listener runs later.
            if (nearbyConfirm == dialog) nearbyConfirm = null;
            callback.accept(proceed[0] && current.getAsBoolean());
        });
        dialog.show();
        // Unanswered dialogs close after 30 seconds, which reports false; the dismiss listener
        // removes this callback when the user answers first.
        main.postDelayed(expire, 30_000L);
    }

    /**
     * Called repeatedly with the selected seat: it resets state on an actor switch, clears the
     * shown status when the selection changes, then either continues a known advisory rule, hands
     * over to legacyPulse, or reads the advisory status for an undetected seat.
     */
    void pulse(TableLocationAdvisory.Seat selectedSeat) {
        final String currentActor = actor.get();
        final boolean actorReady = scope.equals(currentActor);
        if (!actorReady) {
            if (working) finish(cancelled());
            scope = currentActor;
            capability = null;
            serverClock = null;
            nextProbe = 0L;
            nextRefresh = 0L;
            lastWarned = null;
        }
        // The actor reset above runs even when closed or in the background, so stale state for an
        // old actor is dropped immediately.
        if (closed || !foreground.getAsBoolean()) return;

        // The value returned by schedule.update is used as the "selection changed" signal.
        final boolean selectionChanged = schedule.update(selectedSeat);
        this.seat = selectedSeat;
        if (selectionChanged || !actorReady) {
            // Background and advisory jobs are cancelled on a change, while an interactive
            // non-advisory acquire keeps running.
            if (working && (!interactive || advisoryWork)) finish(cancelled());
            statuses.accept(null);
            visible = false;
            detectedScope = null;
            deviceReady = false;
        }
        if (selectedSeat == null || scope.isEmpty() || working) return;
        visible = true;

        if (detectedScope != null && detectedScope.same(selectedSeat)) {
            if (capability != null && capability.advisoryOnly) {
                if (!capability.enabled) return;
                final boolean ready = fine() && providerAvailable();
                // For example, if permission is granted while the seat is shown, ready becomes
                // true while deviceReady was false, so a proof starts without waiting for the
                // schedule.
                final boolean becameReady = ready && !deviceReady;
                deviceReady = ready;
                if (becameReady || schedule.due(SystemClock.elapsedRealtime())) {
                    // Seated and ready sends a location proof; otherwise the advisory status is
                    // only read again.
                    if (capability.seated && ready) {
                        startAdvisoryProof(selectedSeat, false);
                    } else {
                        advisoryRead(selectedSeat, false);
                    }
                }
                return;
            }
            legacyPulse(true);
            return;
        }

        // An undetected seat is read when the schedule allows it, with refresh true so a proof can
        // follow directly if the device is ready.
        if (schedule.due(SystemClock.elapsedRealtime())) advisoryRead(selectedSeat, true);
    }

    /**
     * True when GPS or network positioning is enabled; a missing manager or a provider query that
     * throws counts as unavailable.
     */
    private boolean providerAvailable() {
        if (locations == null) return false;
        try {
            return locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Background read of the advisory status (null body) for a seat; errors finish silently
     * because the schedule decides when to try again.
     */
    private void advisoryRead(TableLocationAdvisory.Seat request, boolean refresh) {
        // Recording the attempt lets schedule.due space out later reads.
        schedule.attempt(SystemClock.elapsedRealtime());
        working = true;
        advisoryWork = true;
        interactive = false;
        advisoryScope = request;
        final long token = ++generation;
        api.tableLocationAdvisory(scope, request, null, (status, error) -> {
            // The reply is dropped if the user has since selected another seat.
            if (!current(token) || !request.same(seat)) {
                finishIf(token, cancelled());
                return;
            }
            if (error != null) {
                /* Detection is best-effort; the schedule decides when to ask again. */
                finish(null);
                return;
            }
            try { readCapability(status); } catch (RuntimeException ignored) { finish(null); return; }
            // Recorded even when the rule is not advisory, so the next pulse for this seat goes to
            // legacyPulse instead of reading again.
            detectedScope = request;
            final boolean supported = capability.advisoryOnly && capability.enabled
                    && capability.seated;
            // The job must finish first because startAdvisoryProof refuses to start while working
            // is true.
            finish(null);
            if (supported) {
                paintAdvisory(status, request);
                deviceReady = fine() && providerAvailable();
                // Without permission or provider the user gets a one-time hint; a proof starts
                // only when called from the detection path with refresh set.
                if (!deviceReady) hint(request);
                else if (refresh) startAdvisoryProof(request, false);
            }
        });
    }

    private void paintAdvisory(JSONObject status, TableLocationAdvisory.Seat request) {
        // Builds the status for this seat and actor from the server reply and hands it to the
        // statuses listener.
        final TableLocationAdvisory.Snapshot snapshot =
                TableLocationAdvisory.Snapshot.read(status, request, scope);
        statuses.accept(snapshot);
    }

    private void hint(TableLocationAdvisory.Seat request) {
        if (lastWarned != null && lastWarned.same(request)) return;
        lastWarned = request;
        Toast.makeText(activity, "Toca el icono de ubicación para verificarla mientras juegas.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a location proof for the selected seat through the advisory endpoint; it does nothing
     * if the seat changed or another job is running.
     */
    private void startAdvisoryProof(TableLocationAdvisory.Seat request, boolean explicitRequest) {
        if (!request.same(seat) || working) return;
        schedule.attempt(SystemClock.elapsedRealtime());
        advisoryScope = request;
        working = true;
        advisoryWork = true;
        voluntary = explicitRequest;
        interactive = explicitRequest;
        requireFresh = false;
        // Binds the job to this seat, so for an explicit request current fails as soon as another
        // seat is selected.
        selection = () -> request.same(seat);
        final long token = ++generation;
        if (!fine()) {
            // Without permission only an explicit request explains and asks; a background proof
            // ends silently.
            if (explicitRequest) explainPermission(token);
            else finish(null);
        } else {
            locate(token);
        }
    }

    /**
     * User request to verify the location of the selected seat, accepted only for an advisory,
     * enabled, seated rule outside the cooldown.
     */
    void activate(TableLocationAdvisory.Seat request) {
        final long now = SystemClock.elapsedRealtime();
        if (closed || !foreground.getAsBoolean() || request == null || !request.same(seat)
                || capability == null || !capability.advisoryOnly || !capability.enabled
                || !capability.seated || now < nextPin) return;
        // The cooldown is armed before the busy check, so a tap ignored during interactive work
        // still counts; for example, a tap at 10000 ms blocks further taps until 15000 ms.
        nextPin = now + PIN_COOLDOWN_MS;
        if (working) {
            /* Interactive work is left alone; background work gives way to the requested proof. */
            if (interactive) return;
            finish(null);
        }
        startAdvisoryProof(request, true);
    }

    /**
     * Background path for tables whose rule is not advisory: it probes the capability at most once
     * a minute and, when the rule is enabled and TableLocationPolicy.mayRefresh allows, refreshes
     * the seat with a new location.
     */
    private void legacyPulse(boolean currentlyVisible) {
        String currentActor = actor.get();
        // Same actor reset as in pulse, also clearing the visibility and probe flags.
        if (!scope.equals(currentActor)) {
            if (working) finish(cancelled());
            scope = currentActor;
            capability = null;
            serverClock = null;
            nextProbe = 0L;
            nextRefresh = 0L;
            visible = false;
            probe = false;
        }
        if (closed || !foreground.getAsBoolean()) return;
        if (visible != currentlyVisible) {
            visible = currentlyVisible;
            // Becoming visible forces a probe when no rule is known or the player is not seated;
            // becoming hidden cancels background work.
            if (currentlyVisible) probe = capability == null || !capability.seated;
            else if (working && !interactive) finish(cancelled());
        }
        if (!visible || scope.isEmpty() || working) return;
        final long now = SystemClock.elapsedRealtime();
        if (TableLocationPolicy.needsCapabilityProbe(capability, now, nextProbe)) probe = true;
        if (probe && now >= nextProbe) {
            probe = false;
            nextProbe = now + 60_000L;
            working = true;
            interactive = false;
            final long token = ++generation;
            api.tableLocation(scope, null, (status, error) -> {
                if (!current(token)) {
                    finishIf(token, cancelled());
                    return;
                }
                // A parse failure or a 404 clears the rule; other errors keep the previous one.
                if (error == null) try { readCapability(status); } catch (RuntimeException ignored) { capability = null; }
                else if (error.status == 404) capability = null;
                finish(null);
                // A successful probe of a non-advisory rule runs the path again at once, so a
                // refresh can follow in the same pulse now that working is false.
                if (error == null && capability != null && !capability.advisoryOnly) legacyPulse(true);
            });
            return;
        }
        if (capability == null || !capability.enabled) return;
        if (!TableLocationPolicy.mayRefresh(
                foreground.getAsBoolean(), visible, capability.seated, fine(),
                SystemClock.elapsedRealtime(), nextRefresh)) return;
        // The next refresh time is set before locating, so a failed attempt also waits REFRESH_MS
        // before the next one.
        nextRefresh = SystemClock.elapsedRealtime() + TableLocationPolicy.REFRESH_MS;
        working = true;
        interactive = false;
        locate(++generation);
    }

    private boolean blocked() {
        return TableLocationPolicy.needsSettings(
                preferences.getBoolean("requested", false),
                activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION),
                fine()
        );
    }

    /**
     * Explains why precise location is needed and then opens either the system prompt or the app
     * settings, depending on blocked; dismissing without choosing cancels the job.
     */
    private void explainPermission(long token) {
        if (!current(token)) return;
        final boolean settings = blocked();
        // A positive click also closes the dialog, and this flag keeps that dismissal from
        // cancelling the job the click just continued.
        final boolean[] chosen = {false};
        explanation = dialogs.get()
                .setTitle("Ubicación para la mesa")
                .setMessage(voluntary
                        ? "Activa la ubicación precisa si quieres verificarla. Puedes seguir jugando con tu asiento actual."
                        : settings
                        ? "Permite Ubicación precisa en los ajustes de Trío y Par. Al volver pulsa Reintentar para comprobar el mismo asiento."
                        : "Permite Ubicación precisa para comprobar el asiento en esta versión del servidor.")
                .setNegativeButton("Ahora no", null)
                .setPositiveButton(settings ? "Abrir ajustes" : "Permitir ubicación", (dialogInterface, which) -> {
                    chosen[0] = true;
                    explanation = null;
                    if (settings) openSettings(token, true);
                    else askAndroid(token);
                })
                .create();
        explanation.setOnDismissListener(dialogInterface -> {
            explanation = null;
            if (!chosen[0]) finishIf(token, cancelled());
        });
        explanation.show();
    }

    private void askAndroid(long token) {
        if (!current(token)) {
            finishIf(token, cancelled());
            return;
        }
        // Marked before the prompt so that pause, which Android triggers while its prompt is
        // shown, leaves the job alone.
        waitingPermission = true;
        // Persisted before asking, so blocked can later tell a first request from a repeated one.
        preferences.edit().putBoolean("requested", true).apply();
        try {
            activity.requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST);
        } catch (RuntimeException ignored) {
            waitingPermission = false;
            finishIf(token, new NativeApi.ApiError(
                    0,
                    "No se pudo abrir el permiso de ubicación. El envío original se conserva.",
                    null
            ));
        }
    }

    /**
     * Returns whether the code was ours; the job continues only if an interactive job is still
     * running, and a call that arrives in the background waits for resume.
     */
    boolean permissionResult(int request) {
        if (request != REQUEST) return false;
        waitingPermission = false;
        resultPending = working && interactive;
        resume();
        return true;
    }

    void resume() {
        if (closed || !foreground.getAsBoolean() || !resultPending) return;
        resultPending = false;
        // Uses the live generation as the token, so any job that was replaced meanwhile fails
        // current and is cancelled.
        final long token = generation;
        if (!current(token)) {
            finishIf(token, cancelled());
            return;
        }
        // Granted continues with the saved freshness rule; a refusal ends a voluntary proof
        // quietly and re-explains otherwise.
        if (fine()) locate(token, requireFresh);
        else if (voluntary) finishIf(token, null);
        else explainPermission(token);
    }

    private void openSettings(long token, boolean application) {
        // The job ends before leaving the app, so after returning the user retries, as the
        // settings message asks.
        finishIf(token, cancelled());
        try {
            activity.startActivity(application ? new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())
            ) : new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (RuntimeException ignored) {
            notice.accept("Abre los ajustes de Android y activa Ubicación precisa. El envío original se conserva.");
        }
    }

    /**
     * Both values are parsed before either field is assigned, so a parse failure leaves the
     * previous rule and clock in place.
     */
    private void readCapability(JSONObject value) {
        final TableLocationPolicy.Capability nextCapability = TableLocationPolicy.Capability.read(value);
        final TableLocationPolicy.Clock nextClock = TableLocationPolicy.Clock.read(
                value, SystemClock.elapsedRealtime());
        capability = nextCapability;
        serverClock = nextClock;
    }

    /**
     * With a server clock the recording time is derived from the elapsed time and the reading's
     * age; without one the device UTC time of the location is used.
     */
    private long fixTime(Location location, long age, long elapsedNow) {
        if (serverClock == null) return location.getTime();
        return serverClock.recordedAt(elapsedNow, age);
    }

    /**
     * A reading needs an accuracy, a non-negative age of at most 30 seconds (30000000000 ns, so a
     * 45-second-old cached position fails) and TableLocationPolicy.validFix for its coordinates,
     * accuracy, time and the rule's accepted accuracy.
     */
    private boolean acceptable(Location location) {
        if (location == null || !location.hasAccuracy()) return false;
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        long elapsedNow = SystemClock.elapsedRealtime();
        if (age < 0 || age > 30_000_000_000L) return false;
        try {
            return TableLocationPolicy.validFix(
                    location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), fixTime(location, age, elapsedNow),
                    serverClock == null ? System.currentTimeMillis() : serverClock.now(elapsedNow),
                    capability == null ? TableLocationPolicy.Capability.PRIMARY_ACCURACY_METERS : capability.acceptedAccuracyMeters);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private void locate(long token) {
        locate(token, false);
    }

    @SuppressWarnings("MissingPermission")
    private void locate(long token, boolean fresh) {
        if (!current(token)) {
            finishIf(token, cancelled());
            return;
        }
        if (!fine()) {
            finishIf(token, new NativeApi.ApiError(
                    0,
                    "Permite Ubicación precisa para comprobar el asiento. El asiento que ya tienes se conserva.",
                    null
            ));
            return;
        }
        if (locations == null) {
            finishIf(token, new NativeApi.ApiError(
                    0,
                    "Este dispositivo no ofrece ubicación. El envío original se conserva.",
                    null
            ));
            return;
        }
        try {
            boolean gps = locations.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps && !network) {
                // Background jobs do not prompt; they end quietly when location is off.
                if (!interactive) {
                    finish(cancelled());
                    return;
                }
                final boolean[] chosen = {false};
                explanation = dialogs.get()
                        .setTitle("Activa la ubicación")
                        .setMessage(voluntary
                                ? "Android tiene la ubicación apagada. Actívala para verificarla mientras sigues jugando."
                                : "Activa la ubicación en Android y vuelve a comprobar el envío.")
                        .setNegativeButton("Ahora no", null)
                        .setPositiveButton("Abrir ajustes", (dialogInterface, which) -> {
                            chosen[0] = true;
                            explanation = null;
                            openSettings(token, false);
                        })
                        .create();
                explanation.setOnDismissListener(dialogInterface -> {
                    explanation = null;
                    if (!chosen[0]) finishIf(token, cancelled());
                });
                explanation.show();
                return;
            }
            // Readings stamped at or before this instant are rejected when fresh is requested.
            final long requestedAt = SystemClock.elapsedRealtimeNanos();
            Location best = null;
            // Cached positions from enabled providers are considered only when fresh is false,
            // keeping the one TableLocationPolicy.betterFix prefers.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if ((!LocationManager.GPS_PROVIDER.equals(provider) || gps)
                        && (!LocationManager.NETWORK_PROVIDER.equals(provider) || network)) {
                    Location candidate = locations.getLastKnownLocation(provider);
                    if (!fresh && acceptable(candidate)
                            && (best == null || TableLocationPolicy.betterFix(
                                    candidate.getAccuracy(), candidate.getElapsedRealtimeNanos(),
                                    best.getAccuracy(), best.getElapsedRealtimeNanos()))) {
                        best = candidate;
                    }
                }
            }
            final Location[] accepted = {null};
            final boolean[] completed = {false};
            final TableLocationPolicy.FixCollection collection = new TableLocationPolicy.FixCollection();
            // Absolute limit shared by the refinement wait and the 20-second timeout posted below.
            final long deadline = SystemClock.elapsedRealtime() + 20_000L;
            // Runs at the earlier of the refinement wait and the timeout; completed ensures it
            // acts once. stopFix(false) keeps the progress dialog open during the upload, and
            // finish closes it later.
            final Runnable settle = () -> {
                if (completed[0]) return;
                if (!current(token)) {
                    finishIf(token, cancelled());
                    return;
                }
                Location result = accepted[0];
                completed[0] = true;
                if (result != null) {
                    stopFix(false);
                    upload(token, result, fresh);
                } else {
                    finishIf(token, new NativeApi.ApiError(
                            0,
                            "No se obtuvo una ubicación reciente con margen de error de hasta "
                                    + (capability == null ? TableLocationPolicy.Capability.PRIMARY_ACCURACY_METERS : capability.acceptedAccuracyMeters)
                                    + " metros. Comprueba que Android tenga la ubicación activada y reintenta el envío original.",
                            null
                    ));
                }
            };
            // Filters each reading, drops a held reading that has since aged out, and keeps a copy
            // of any reading FixCollection.offer prefers.
            final Consumer<Location> evaluate = fix -> {
                if (completed[0] || fix == null
                        || !current(token) || (fresh && fix.getElapsedRealtimeNanos() <= requestedAt)
                        || !acceptable(fix)) return;
                Location held = accepted[0];
                if (held != null && !acceptable(held)) {
                    accepted[0] = null;
                    collection.forgetBest();
                }
                long now = SystemClock.elapsedRealtime();
                if (collection.offer(fix.getAccuracy(), fix.getElapsedRealtimeNanos(), now)) {
                    accepted[0] = new Location(fix);
                }
                // The wait is capped by the time left before the deadline; for example, with 5000
                // ms requested but 2000 ms left, settle runs after 2000 ms, and a wait of zero
                // settles immediately.
                long wait = Math.min(collection.remaining(now), Math.max(0L, deadline - now));
                if (wait == 0L) {
                    settle.run();
                    return;
                }
                // Only the first accepted reading schedules the early settle; later readings can
                // still replace accepted[0] before it runs.
                if (refinement == null) {
                    refinement = settle;
                    main.postDelayed(settle, wait);
                }
            };
            if (best != null) {
                evaluate.accept(best);
                // If the cached position settled the job already, no listener is registered.
                if (completed[0] || !current(token)) return;
            }
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!current(token)) {
                        finishIf(token, cancelled());
                    } else {
                        evaluate.accept(location);
                    }
                }

                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                @Override public void onProviderEnabled(String provider) { }
                @Override public void onProviderDisabled(String provider) { }
            };
            // Zero interval and distance request every update; they are delivered on the main
            // looper.
            if (gps) locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            if (network) locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            timeout = settle;
            main.postDelayed(settle, 20_000L);
            // Only the interactive, non-voluntary check blocks the user with a progress dialog,
            // whose button or back cancels the job.
            if (interactive && !voluntary && progress == null) {
                progress = dialogs.get()
                        .setTitle("Comprobando ubicación")
                        .setMessage("Buscando una ubicación reciente para comprobar la separación de esta mesa…")
                        .setNegativeButton("Cancelar", (dialogInterface, which) -> finishIf(token, cancelled()))
                        .create();
                progress.setOnCancelListener(dialogInterface -> finishIf(token, cancelled()));
                progress.show();
            }
        } catch (SecurityException ignored) {
            finishIf(token, new NativeApi.ApiError(
                    0,
                    "Android no permitió la ubicación precisa. Revisa el permiso y reintenta el envío original.",
                    null
            ));
        } catch (RuntimeException ignored) {
            finishIf(token, new NativeApi.ApiError(
                    0,
                    "No se pudo consultar la ubicación del dispositivo. El envío original se conserva.",
                    null
            ));
        }
    }

    /**
     * Refreshes rule and clock from the server, then locates again with fresh true; a rule that is
     * now disabled completes successfully.
     */
    private void retryFreshFix(long token) {
        if (!current(token)) {
            finishIf(token, cancelled());
            return;
        }
        api.tableLocation(scope, null, (status, error) -> {
            if (!current(token)) {
                finishIf(token, cancelled());
                return;
            }
            if (error != null) {
                finishIf(token, TableLocationPolicy.friendly(error));
                return;
            }
            try { readCapability(status); } catch (RuntimeException ignored) {
                finishIf(token, new NativeApi.ApiError(
                        0,
                        "No se pudo comprobar la hora de ubicación. El envío original se conserva.",
                        null
                ));
                return;
            }
            if (!capability.enabled) finish(null);
            else locate(token, true);
        });
    }

    private void upload(long token, Location location, boolean fresh) {
        if (!current(token)) {
            finishIf(token, cancelled());
            return;
        }
        // Time passed since collection, so acceptability is checked again; a stale legacy reading
        // gets one fresh retry, while a fresh or advisory one fails, which stops the retry from
        // repeating.
        if (!acceptable(location)) {
            if (fresh || advisoryWork) finishIf(token, new NativeApi.ApiError(
                    0, "La ubicación recibida ya no es reciente.", null));
            else retryFreshFix(token);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            long elapsedNow = SystemClock.elapsedRealtime();
            long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            body.put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("recordedAt", fixTime(location, age, elapsedNow));
        } catch (JSONException | IllegalArgumentException ignored) {
            finishIf(token, cancelled());
            return;
        }
        // Advisory proofs post to the advisory endpoint for the seat captured when the job
        // started, and the server error is passed on unchanged.
        if (advisoryWork) {
            final TableLocationAdvisory.Seat request = advisoryScope;
            api.tableLocationAdvisory(scope, request, body, (status, error) -> {
                if (!current(token) || !request.same(seat)) {
                    finishIf(token, cancelled());
                    return;
                }
                if (error == null) {
                    try {
                        readCapability(status);
                        paintAdvisory(status, request);
                    } catch (RuntimeException ignored) {
                        // An unreadable reply clears the shown status but does not change the
                        // error reported.
                        statuses.accept(null);
                    }
                }
                finishIf(token, error);
            });
            return;
        }
        api.tableLocation(scope, body, (status, error) -> {
            if (!current(token)) {
                finishIf(token, cancelled());
                return;
            }
            // TableLocationPolicy.retryProof decides whether this reply calls for a fresh reading
            // and a second upload.
            if (TableLocationPolicy.retryProof(error, fresh)) {
                retryFreshFix(token);
                return;
            }
            if (error == null) {
                try {
                    serverClock = TableLocationPolicy.Clock.read(status, SystemClock.elapsedRealtime());
                } catch (IllegalArgumentException ignored) {
                    finishIf(token, new NativeApi.ApiError(
                            0,
                            "No se pudo comprobar la hora de ubicación. El envío original se conserva.",
                            null
                    ));
                    return;
                }
                nextRefresh = SystemClock.elapsedRealtime() + TableLocationPolicy.REFRESH_MS;
                // The rule is updated only when the reply carries a boolean seated; enabled stays
                // true only if it was true and the reply does not send false.
                if (status != null && status.opt("seated") instanceof Boolean && capability != null) {
                    capability = capability.withStatus(
                            capability.enabled && !Boolean.FALSE.equals(status.opt("enabled")),
                            status.optBoolean("seated")
                    );
                }
            }
            finishIf(token, error == null ? null : TableLocationPolicy.friendly(error));
        });
    }

    private void stopFix() {
        stopFix(true);
    }

    /**
     * Removes location updates and both pending settle runnables; the progress dialog is left open
     * only when settle is moving on to upload.
     */
    private void stopFix(boolean dismissProgress) {
        if (listener != null && locations != null) {
            try { locations.removeUpdates(listener); } catch (RuntimeException ignored) { }
        }
        listener = null;
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        if (refinement != null) main.removeCallbacks(refinement);
        refinement = null;
        if (dismissProgress) {
            AlertDialog current = progress;
            progress = null;
            if (current != null) current.dismiss();
        }
    }

    /**
     * Ignores late callbacks: once finish has bumped generation or no job is working, the call
     * does nothing.
     */
    private void finishIf(long token, NativeApi.ApiError error) {
        if (generation == token && working) finish(error);
    }

    /**
     * Values are captured and every field is cleared before the callback runs, so the callback can
     * start a new job immediately, and generation++ invalidates all outstanding tokens.
     */
    private void finish(NativeApi.ApiError error) {
        boolean advisory = advisoryWork;
        boolean voluntaryProof = voluntary;
        Consumer<NativeApi.ApiError> callback = completion;
        completion = null;
        selection = null;
        advisoryScope = null;
        voluntary = false;
        advisoryWork = false;
        resultPending = false;
        waitingPermission = false;
        interactive = false;
        working = false;
        generation++;
        stopFix();
        AlertDialog current = explanation;
        explanation = null;
        if (current != null) current.dismiss();
        if (callback != null) callback.accept(error);
        else if (error != null && advisory && voluntaryProof && foreground.getAsBoolean()) {
            notice.accept("No se pudo verificar la ubicación. Puedes seguir jugando.");
        }
    }

    @Override
    public void cancel() {
        if (working) finish(cancelled());
    }

    /**
     * Dismissing the nearby dialog reports false to its caller.
     */
    void pause() {
        if (nearbyConfirm != null) nearbyConfirm.dismiss();
        /* Android pauses this activity while its own permission modal is open; the
           pending result must survive until control returns here. */
        if (waitingPermission) return;
        visible = false;
        cancel();
    }

    /**
     * Sets closed so no new work starts; stopFix also clears listener and runnables when no job is
     * working.
     */
    void close() {
        closed = true;
        if (nearbyConfirm != null) nearbyConfirm.dismiss();
        cancel();
        stopFix();
    }
}
