/*
 * Drives one online domino table for the local player: it finds or joins a table, keeps it
 * current, sends moves and seat changes, and runs table voice. Table snapshots come from a live
 * stream or from timed fallback reads, and all of them pass through consume. consume checks room,
 * seat occupancy, role and version before it updates the fields and the attached DominoPreview.
 * Writes go through submit, which allows one request at a time and only at the current version;
 * replies that never arrive are kept and replayed from fallback. scheduleFallback owns the single
 * retry timer, every async callback rechecks active(), and attach must run before start.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DominoPreview.Remote, so the preview's play, pass, next and mute actions come back
 * here and are turned into versioned server requests.
 */
final class DominoOnline implements DominoPreview.Remote {
    /**
     * Prefix of every domino endpoint; callers append an action name such as join, play or leave,
     * or a query such as table?roomId=.
     */
    private static final String ROUTE = "/api/domino/";
    /**
     * Request code for this class's own microphone prompt; permissionResult uses it to tell that
     * prompt apart from the one TableVoice raises with TableVoice.PERMISSION.
     */
    private static final int PERMISSION = 6404;

    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    /**
     * Host-supplied liveness check; active() combines it with closed, and each async reply calls
     * active() first so work stops once the screen is gone.
     */
    private final BooleanSupplier current;
    private final boolean dark;
    private final boolean resumeSupported;
    private final DominoSeatRecovery recovery;
    private final Consumer<String> notice;
    private final Runnable dismiss;
    private final SharedPreferences preferences;
    /**
     * Main-looper handler for the fallback timer, the stream timeout and the voice poll; paused
     * and close clear every callback on it at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Seat occupancy ids muted on this device, loaded from and saved to preferences under muteKey,
     * so each actor and room keeps its own list.
     */
    private final HashSet<String> muted = new HashSet<>();
    private final LinearLayout controls;
    private final TableAudioButton microphone;
    private final TableAudioButton speaker;
    private final TableAudioButton spectatorControl;
    private final ImageButton locationPin;
    private final TableStandButton standButton;
    /**
     * These three Runnables are created once so the same instance can be passed to
     * removeCallbacks; a new lambda on each call would never match the posted one.
     */
    private final Runnable fallback = this::fallback;
    private final Runnable tableStreamTimeout = this::tableStreamTimedOut;
    private final Runnable voiceTimer = this::voiceChanged;
    /**
     * Set to true by the first reply that carries walletBalance; after that quick matches need a
     * chosen stake and leave requests add seatOccupancyId.
     */
    private boolean stakesSupported;

    private boolean closed;
    private boolean exiting;
    private boolean live;
    private boolean foreground = true;
    /**
     * Highest table version applied so far. Frames and reads with a lower version are ignored, and
     * submit refuses any action whose expected version differs from it.
     */
    private long version;
    private long quickStake;
    /**
     * -1 means the balance is unknown; canAfford lets every amount through in that state instead
     * of blocking entry.
     */
    private long playBalance = -1;
    /**
     * Empty until a table is chosen. Once set, consume rejects snapshots of any other table id,
     * and changed, readTable and scheduleFallback do nothing while it is empty.
     */
    private String room = "";
    private String selectedRoom = "";
    private JSONObject selectedTable;
    /**
     * -1 means no join is pending; DominoLobby.AUTOMATIC_SEAT asks the server to pick a seat, and
     * a non-negative value is the seat the user picked.
     */
    private int requestedSeat = -1;
    private long requestedBuyIn;
    private AlertDialog seatDialog;
    private AlertDialog seatList;
    /**
     * Limits the 409 conflict recovery in sendEntry to one refresh per join attempt; each new
     * observer join resets it.
     */
    private boolean refreshedJoin;

    private boolean loading;
    private boolean checkingAdmission;
    private boolean reading;
    private long nextFallbackRead;
    /**
     * elapsedRealtime at which the server's next hand is due, derived in consume from nextHandAt
     * and serverNow; 0 when no hand is scheduled.
     */
    private long nextHandProbeAt;
    /**
     * Version named in a move receipt whose table snapshot has not arrived yet; while it is above
     * 0, fallback probes for that snapshot even if the stream claims to be ready.
     */
    private long confirmedMoveVersion;
    private long confirmedMoveProbeAt;
    /**
     * False while the first probe for a confirmed move only reopens the stream; true once probing
     * has moved on to full table reads.
     */
    private boolean receiptResnapshot;
    private FrameLayout scene;
    private DominoPreview preview;
    private NativeApi.TableStream tableStream;
    private String tableStreamRoom = "";
    private boolean tableStreamReady;
    private boolean tableStreamConnecting;
    private boolean tableStreamUnavailable;
    /**
     * Incremented by every closeTableStream; each stream listener captures the value it was
     * created with and drops callbacks once the two differ.
     */
    private long tableStreamEpoch;
    private long streamRestartAt;
    /**
     * Latest stream frame held back while a spectator's entry request is loading; changed applies
     * it once loading ends, and only the newest frame is kept.
     */
    private JSONObject pendingTableFrame;
    /**
     * Earliest elapsedRealtime at which readTable may start another read. It is normally 2.5 s
     * after the previous read and is pushed later after a failure.
     */
    private long readAllowedAt;
    /**
     * Consecutive failed reads, capped at 5, passed to DominoRecoveryPolicy to stretch the delay
     * before the next read.
     */
    private int readFailures;
    /**
     * Incremented on every network change; a table read started before the change discards its
     * reply.
     */
    private int networkRevision;
    private boolean networkAvailable = true;
    /**
     * Incremented whenever a join is sent from observer mode, so table reads already in flight
     * cannot apply a snapshot from before the seat change.
     */
    private long seatReadEpoch;
    private boolean usingMicrophone;
    private boolean listening;
    private boolean wantMicrophone;
    private boolean wantSpeaker;
    private boolean voiceReading;
    private boolean voiceDirty;
    private boolean asking;
    private long nextVoiceOpen;
    private long nextVoiceRead;
    private long voiceConfirmedAt;
    private long voiceDeniedUntil;
    /**
     * Incremented by closeVoiceTransport; a presence reply whose captured generation differs is
     * dropped without touching voiceReading.
     */
    private long voiceGeneration;
    /**
     * Set after the presence endpoint rejects the spectator query with 400; later polls then send
     * only activity=1.
     */
    private boolean legacyVoicePresence;
    private TableVoice transport;
    private TableVoicePause microphonePause;
    private TableVoicePause.State microphoneState;
    /**
     * Set when a spectator grants the microphone for the same voice context that asked;
     * finishGrant then turns the microphone on once voice is current.
     */
    private boolean grant;
    private JSONArray voiceActivity = new JSONArray();
    private String occupancy = "";
    private String speakerSeat = "";
    /**
     * Remembers the seated speaker choice for speakerSeat, so a new snapshot of the same occupancy
     * restores it while a new occupancy starts with the speaker on.
     */
    private boolean seatedSpeaker = true;
    private String permissionSeat = "";
    private String phase = "";
    private String admissionPromptedSeat = "";
    private long lastPassPaymentVersion;
    private AlertDialog exitDialog;
    private AlertDialog rematchDialog;
    private boolean away;
    /**
     * Version at which a resume of an away seat was last sent; resumeAwaySeat sends at most one
     * per version and the value resets to -1 when the seat is no longer away.
     */
    private long resumeAttemptedVersion = -1;
    private boolean spectating;
    private final BooleanSupplier mayRequestSpectatorVoice;
    private boolean spectatorVoiceAuthorized;
    /**
     * Incremented by each submit and again when a newer table version ends the write, so a reply
     * can tell it has been overtaken.
     */
    private long writeTicket;
    private boolean writing;
    private long writingVersion = -1;
    /**
     * Together with the fields below, the last write whose outcome is unknown: operation, exact
     * body with its requestId, retry time and failure count.
     */
    private String uncertainAction;
    private JSONObject uncertainBody;
    private String uncertainRequestId = "";
    private long uncertainRetryAt;
    private int uncertainFailures;
    private int seat = -1;
    private int seatToOffer = -1;
    /**
     * Round in which this seat was removed for a disconnect; applyReconnectState is told about the
     * loss only while the table still shows that round.
     */
    private int disconnectLossRound = -1;
    private boolean standSubmitting;
    private boolean cancelScheduledStandOnReturn;
    /**
     * requestId of the stand sent by requestExit; a matching receipt closes the screen instead of
     * only updating it.
     */
    private String backStandRequest = "";
    /**
     * Body of a pending stand that is not a cancel; consume treats the seat disappearing at a
     * later version than this body as the player standing up.
     */
    private JSONObject standDeparture;

    DominoOnline(
            Activity activity,
            NativeApi api,
            String actor,
            BooleanSupplier current,
            BooleanSupplier mayRequestSpectatorVoice,
            boolean dark,
            boolean resumeSupported,
            DominoSeatRecovery recovery,
            Consumer<String> notice,
            Runnable dismiss
    ) {
        // Builds the header control row: microphone, speaker, a spectator voice chip and the
        // location pin in 38 dp squares, plus an 86 dp stand button; the microphone and speaker
        // stay disabled until updateAudioControls finds voice current.
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.current = current;
        this.mayRequestSpectatorVoice = mayRequestSpectatorVoice;
        this.dark = dark;
        this.resumeSupported = resumeSupported;
        this.recovery = recovery;
        this.notice = notice;
        this.dismiss = dismiss;
        preferences = activity.getSharedPreferences("table_voice_preferences", Activity.MODE_PRIVATE);
        controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        microphone = new TableAudioButton(activity, true);
        speaker = new TableAudioButton(activity, false);
        spectatorControl = new TableAudioButton(activity, false);
        microphone.setTag("domino.microphone");
        speaker.setTag("domino.speaker");
        spectatorControl.setTag("domino.voice.spectator");
        spectatorControl.setVisibility(View.GONE);
        microphone.setEnabled(false);
        speaker.setEnabled(false);
        // Converts 38 dp to pixels; at a display density of 2.0 this is Math.round(76.0) = 76 px.
        int side = Math.round(38f * activity.getResources().getDisplayMetrics().density);
        controls.addView(microphone, new LinearLayout.LayoutParams(side, side));
        controls.addView(speaker, new LinearLayout.LayoutParams(side, side));
        controls.addView(spectatorControl, new LinearLayout.LayoutParams(side, side));
        // The pin only acts when the host is MainActivity; other hosts get a control that does
        // nothing when tapped.
        locationPin = TableLocationBadge.control(activity, () -> {
            if (activity instanceof MainActivity) ((MainActivity) activity).activateTableLocation();
        });
        controls.addView(locationPin, new LinearLayout.LayoutParams(side, side));
        standButton = new TableStandButton(activity, dark, true);
        standButton.setTag("domino.stand-after-hand");
        standButton.setVisibility(View.GONE);
        // A tap during a hand the player is in toggles the stand after the hand, sending cancel
        // when one is already scheduled; outside a hand it asks to stand now. Nothing happens
        // while a stand dialog is open or another write is pending.
        standButton.setOnClickListener(view -> {
            if (!canSubmitStand(occupancy) || exitDialog != null) return;
            if (playingCurrentHand()) submitStand(standScheduled() ? "cancel" : "afterHand");
            else confirmStandNow(occupancy);
        });
        // A long press always goes to the stand-now confirmation, even mid-hand, and returns true
        // so no click follows.
        standButton.setOnLongClickListener(view -> {
            if (canSubmitStand(occupancy) && exitDialog == null) confirmStandNow(occupancy);
            return true;
        });
        int standWidth = Math.round(86f * activity.getResources().getDisplayMetrics().density);
        controls.addView(standButton, new LinearLayout.LayoutParams(standWidth, side));
        microphone.setOnClickListener(view -> toggleAudio(true));
        speaker.setOnClickListener(view -> toggleAudio(false));
        // Toggles the local mute of the single spectator participant found in the latest voice
        // activity; nothing happens when there is none.
        spectatorControl.setOnClickListener(view -> {
            JSONObject participant = TableVoice.spectatorParticipant(voiceActivity);
            if (participant != null) mute(participant.optString("seatOccupancyId"));
        });
    }

    private View notificationControl;

    /**
     * Replaces any earlier notification control with the new one at 40 dp, then reruns
     * showAudioControls, because a trailing control alone keeps the row visible.
     */
    void setNotificationControl(View control) {
        if (notificationControl != null) controls.removeView(notificationControl);
        notificationControl = control;
        if (control != null) {
            int side = Math.round(40f * activity.getResources().getDisplayMetrics().density);
            controls.addView(control, new LinearLayout.LayoutParams(side, side));
        }
        showAudioControls(!spectating || spectatorVoiceAuthorized);
    }

    /**
     * Gives the location feature the table only while seated; spectators and inactive screens get
     * null.
     */
    JSONObject locationTable() {
        return active() && !spectating ? currentTable : null;
    }

    /**
     * A null snapshot clears the pin state; the row's visibility is then recomputed because it
     * depends on the pin being shown.
     */
    void locationStatus(TableLocationAdvisory.Snapshot status) {
        TableLocationBadge.controlState(locationPin,
                status == null ? null : status.own);
        if (preview != null) preview.locationStatus(status);
        showAudioControls(!spectating || spectatorVoiceAuthorized);
    }

    JSONObject rotationTable() {
        // Copies only the listed fields that the current table has; fields it lacks are left out,
        // and an invalid table or a JSON failure gives null.
        if (!DominoLobby.valid(currentTable)) return null;
        JSONObject out = new JSONObject();
        String[] fields = {"id", "version", "kind", "phase", "capacity", "maxPip",
                "variant", "handSize", "stake", "passFee", "stackMode", "minBuyIn",
                "maxBuyIn", "unlimitedBuyIn", "yourSeat"};
        try {
            for (String field : fields) {
                if (currentTable.has(field)) out.put(field, currentTable.opt(field));
            }
            return out;
        } catch (JSONException failure) {
            return null;
        }
    }

    boolean rotationSpectator() {
        return spectating;
    }

    void resizeForWindow() {
        if (preview != null) preview.resizeForWindow();
    }

    private void showAudioControls(boolean voice) {
        // The row stays visible when voice is on, the stand button applies, or a notification
        // control or visible pin trails it. The spectator chip is hidden when voice is off but
        // shown only by paintVoice.
        boolean standChoice = canStand();
        boolean trail = notificationControl != null || locationPin.getVisibility() == View.VISIBLE;
        controls.setVisibility(voice || standChoice || trail
                ? View.VISIBLE : View.GONE);
        microphone.setVisibility(voice ? View.VISIBLE : View.GONE);
        speaker.setVisibility(voice ? View.VISIBLE : View.GONE);
        if (!voice) spectatorControl.setVisibility(View.GONE);
    }

    private JSONObject currentTable;

    void attach(FrameLayout scene, DominoPreview preview) {
        // Must be called before start: start, consume and the stand paths use preview without a
        // null check.
        this.scene = scene;
        this.preview = preview;
        preview.setHeaderActions(controls);
    }

    void start(JSONObject table, long stake, int seat) {
        // Three paths: a valid table that already shows our seat is opened directly; a valid table
        // without it is joined, after checking that a picked seat is still free; anything else
        // goes through the lobby lookup in start().
        quickStake = stake;
        requestedSeat = seat;
        if (DominoLobby.valid(table)) {
            selectedRoom = table.optString("id");
            selectedTable = table;
            preview.configureTable(table);
            if (table.optInt("yourSeat", -1) >= 0) {
                room = selectedRoom;
                changed();
            } else {
                if (seat != -1 && !DominoLobby.entrySeatAvailable(table, seat)) {
                    failOpen("El asiento elegido ya no está disponible.");
                    return;
                }
                enter("join", joinRequest(table, seat), true);
            }
        } else start();
    }

    void startExistingSeat(JSONObject reply, String expectedOccupancy) {
        JSONObject table = reply == null ? null : reply.optJSONObject("table");
        // Opens the seat only when the reply's table still shows the expected occupancy for this
        // actor; an empty expectation always fails.
        if (expectedOccupancy.isEmpty() || !expectedOccupancy.equals(seatOccupancy(table))) {
            failOpen("Tu asiento de Dominó ya no está disponible.");
            return;
        }
        room = table.optString("id");
        preview.configureTable(table);
        if (!consumeReply(reply)) {
            failOpen("Tu asiento de Dominó ya no está disponible.");
        } else { changed(); scheduleFallback(); }
    }

    void cancelStandOnReturn() {
        cancelScheduledStandOnReturn = true;
    }

    void startSpectating(JSONObject table, int seatToOffer) {
        startSpectating(table, seatToOffer, null);
    }

    void startSpectating(JSONObject table, int seatToOffer, NativeApi.TableStream stream) {
        // Refuses tables that already show our seat, because observer mode must never hold one; a
        // handed-over stream is closed so it does not leak.
        if (!DominoLobby.valid(table) || table.optInt("yourSeat", -1) >= 0) {
            if (stream != null) stream.close();
            failOpen("No se pudo comprobar el permiso para ver la mesa.");
            return;
        }
        spectating = true;
        this.seatToOffer = seatToOffer;
        showAudioControls(false);
        room = table.optString("id");
        // Loads this room's saved mutes before the first voice activity is painted.
        muted.addAll(preferences.getStringSet(muteKey(), Collections.emptySet()));
        preview.configureTable(table);
        preview.showAsObserver();
        if (stream != null) {
            // Take over an already open stream only if it belongs to this room.
            if (stream.matches(actor, "domino", room, "", false)) {
                tableStreamRoom = room;
                tableStream = stream;
                // If the stream cannot be handed to a listener for this room it is closed; the
                // changed() call below then opens a new one.
                if (!stream.transferTo(tableStreamListener(room, tableStreamEpoch))) closeTableStream();
            } else stream.close();
        }
        changed();
    }

    private JSONObject joinRequest(JSONObject table, int seat) {
        // Builds the join body from stakeRequest. A non-negative seat is sent as given and
        // AUTOMATIC_SEAT becomes "auto" only under automatic seating; any other value, such as -1
        // from quick match, sends no seat. Stack-mode tables also get a buy-in, which is the
        // chosen amount or else the table minimum.
        JSONObject body = stakeRequest(table, table.optLong("version"));
        try {
            if (seat >= 0) body.put("seat", seat);
            else if (seat == DominoLobby.AUTOMATIC_SEAT && automaticSeating()) body.put("seat", "auto");
            if (DominoLobby.stackMode(table)) {
                long amount = requestedBuyIn > 0 ? requestedBuyIn : DominoLobby.minimumEntry(table);
                body.put("buyIn", amount);
            }
            return body;
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private void showSeatPicker() {
        // Automatic seating shows one entry action and a live queue state; otherwise the preview
        // shows free seats, or a single automatic-entry action when the table forces one.
        if (preview == null) return;
        if (automaticSeating()) {
            MainActivity host = (MainActivity) activity;
            JSONObject table = currentTable;
            boolean waiting = host.queuedForTable("domino", room);
            // Entry is offered only in the foreground as a spectator with nothing loading and no
            // join or admission check pending; a full table still counts so the player can queue.
            boolean open = foreground && spectating && !loading && !checkingAdmission
                    && requestedSeat == -1 && table != null
                    && (table.optBoolean("canJoin") || DominoLobby.full(table));
            // Picking a seat needs a joinable table, no queue membership and no pending API work;
            // when queued, the action button leaves the queue instead.
            IntConsumer choose = open && !waiting && table.optBoolean("canJoin") && !api.hasPending(actor)
                    ? this::chooseObserverSeat : null;
            Runnable action = open || waiting ? (waiting ? host::leaveTableSeating
                    : () -> chooseObserverSeat(DominoLobby.AUTOMATIC_SEAT)) : null;
            preview.showAutomaticSeat(table, choose, action, waiting);
            return;
        }
        boolean open = foreground && spectating && !loading && !checkingAdmission
                && requestedSeat == -1 && currentTable != null && currentTable.optBoolean("canJoin");
        boolean automatic = open && DominoLobby.hasAutomaticEntry(currentTable);
        preview.showSeatPicker(currentTable,
                open && !automatic ? this::chooseObserverSeat : null,
                open ? (automatic ? () -> chooseObserverSeat(DominoLobby.AUTOMATIC_SEAT) : this::showSeatList) : null);
    }

    void seatingChanged() {
        showSeatPicker();
    }

    private boolean automaticSeating() {
        return activity instanceof MainActivity
                && ((MainActivity) activity).automaticSeating();
    }

    private void showSeatList() {
        // Shows at most one seat list at a time, and none while an entry dialog is open; tables
        // with forced automatic entry skip the list and join automatically.
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1 || currentTable == null
                || seatDialog != null || seatList != null) return;
        if (DominoLobby.hasAutomaticEntry(currentTable)) {
            chooseObserverSeat(DominoLobby.AUTOMATIC_SEAT);
            return;
        }
        AlertDialog dialog = DominoLobby.seatPicker(activity, dark,
                currentTable, this::chooseObserverSeat);
        seatList = dialog;
        // The dismiss listener clears seatList only if it still points at this dialog, so a newer
        // list is not forgotten.
        dialog.setOnDismissListener(value -> {
            if (seatList == dialog) seatList = null;
        });
        NativeActionSheet.showImmersive(dialog);
    }

    // A seat of -2 asks the server to choose the seat.
    private void chooseObserverSeat(int seat) {
        // Runs the seat choice through MainActivity's table pin check; the check lambda reruns the
        // choice only if the same table id is still shown as a spectator.
        JSONObject table = currentTable;
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1 || seatDialog != null) return;
        Runnable chooseSeat = () -> chooseUnlockedObserverSeat(seat);
        if (activity instanceof MainActivity && table != null) {
            ((MainActivity) activity).withTablePin("domino", table, true,
                    () -> active() && foreground && spectating && currentTable != null
                            && table.optString("id").equals(
                                    currentTable.optString("id")), chooseSeat);
            return;
        }
        chooseSeat.run();
    }

    private void chooseUnlockedObserverSeat(int seat) {
        JSONObject table = currentTable;
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1 || seatDialog != null) return;
        // Under automatic seating the server-chosen seat opens the automatic entry dialog; a full
        // table opens it in queue mode.
        if (automaticSeating() && seat == DominoLobby.AUTOMATIC_SEAT) {
            showAutomaticEntry(table, DominoLobby.full(table), 0L);
            return;
        }
        if (!automaticSeating() && DominoLobby.hasAutomaticEntry(table)) {
            seat = DominoLobby.AUTOMATIC_SEAT;
        }
        if (!DominoLobby.entrySeatAvailable(table, seat)) {
            notice.accept(DominoLobby.entrySeatUnavailable(seat));
            changed();
            return;
        }
        int chosen = seat;
        long minimum = DominoLobby.minimumEntry(table);
        long maximum = DominoLobby.maximumEntry(table);
        // Stack mode asks for a buy-in. The suggested amount is the minimum on unlimited tables
        // and three stakes otherwise, for example 3 × 50 = 150; seat 0 is labelled "Asiento 1".
        if (DominoLobby.stackMode(table)) {
            String message = (seat >= 0
                    ? "Asiento " + (seat + 1) + " · " : "")
                    + DominoLobby.chips(DominoLobby.stake(table)) + " por mano.";
            if (DominoLobby.passFee(table) > 0) {
                message += "\nCobro por pase · hasta "
                        + DominoLobby.chips(DominoLobby.passFee(table)) + ".";
            }
            if ("playing".equals(table.optString("phase"))) {
                message += "\nEntrarás en la próxima mano.";
            }
            showEntryDialog(DominoBuyIn.create(activity, dark, "Entrar a la mesa",
                    "Entrar", message, minimum, maximum,
                    DominoLobby.unlimitedEntry(table) ? minimum
                            : DominoLobby.stake(table) * 3L,
                    DominoLobby.unlimitedEntry(table), () -> playBalance,
                    buyIn -> confirmObserverSeat(table, chosen, buyIn)));
            return;
        }
        // Fixed-entry tables only need the minimum entry to be affordable; the seat is then joined
        // right away or after a confirmation, as DominoLobby decides.
        if (!canAfford(minimum)) {
            notice.accept(DominoLobby.insufficientFunds(playBalance, minimum));
            return;
        }
        Runnable action = () -> confirmObserverSeat(table, chosen, 0L);
        if (!DominoLobby.needsSeatConfirmation(table)) {
            action.run();
            return;
        }
        showEntryDialog(DominoLobby.seatConfirmation(activity, dark,
                table, action));
    }

    private void showAutomaticEntry(JSONObject table, boolean queued, long initialBuyIn) {
        // Offers nothing for an invalid table, or for a non-queued entry when joining is closed;
        // when already queued for this table, the call leaves the queue instead.
        if (!DominoLobby.valid(table) || (!queued && !table.optBoolean("canJoin"))) return;
        MainActivity host = (MainActivity) activity;
        if (host.queuedForTable("domino", table.optString("id"))) {
            host.leaveTableSeating();
            return;
        }
        long minimum = DominoLobby.minimumEntry(table);
        // A missing initial buy-in (0) defaults the amount field to the table minimum; a value
        // carried over from a failed automatic join keeps it.
        if (DominoLobby.stackMode(table)) {
            String message = DominoLobby.chips(DominoLobby.stake(table)) + " por mano."
                    + (DominoLobby.passFee(table) > 0
                    ? "\nPor pase · hasta "
                    + DominoLobby.chips(DominoLobby.passFee(table)) + "." : "");
            if (queued) message += "\nCuando haya dos personas en cola, se sentarán juntas en una mesa gemela.";
            showEntryDialog(DominoBuyIn.create(activity, dark, "Sentarse",
                    queued ? "Entrar en cola" : "Confirmar", message, minimum,
                    DominoLobby.maximumEntry(table),
                    initialBuyIn > 0 ? initialBuyIn : minimum,
                    DominoLobby.unlimitedEntry(table), () -> playBalance,
                    buyIn -> confirmAutomaticEntry(table, queued, buyIn)));
            return;
        }
        // Fixed-entry tables show the minimum as the entry fee, or a no-chips label when it is 0,
        // and confirm with that minimum.
        String fact = minimum > 0 ? "Entrada · " + DominoLobby.chips(minimum)
                : "Entrada sin fichas";
        showEntryDialog(TableSeating.fixedEntry(activity, dark, fact, queued,
                () -> confirmAutomaticEntry(table, queued, minimum)));
    }

    private boolean confirmAutomaticEntry(JSONObject table, boolean queued, long buyIn) {
        // Returns false when entry is blocked or unaffordable, and true otherwise, including when
        // the terms changed and only a notice was shown.
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1) return false;
        JSONObject current = currentTable;
        if (!DominoLobby.sameTerms(table, current)) {
            notice.accept("Las condiciones de la mesa cambiaron. Vuelve a revisar el importe.");
            return true;
        }
        if (!canAfford(buyIn)) {
            notice.accept(DominoLobby.insufficientFunds(playBalance, buyIn));
            return false;
        }
        // Queueing first obtains voice admission; checkingAdmission blocks every other entry path
        // until the admission or its failure arrives.
        if (queued) {
            MainActivity host = (MainActivity) activity;
            String tableId = current.optString("id");
            checkingAdmission = true;
            showSeatPicker();
            host.prepareSeatVoice(tableId, () -> active() && foreground && spectating
                            && tableId.equals(room),
                    admission -> {
                checkingAdmission = false;
                host.enqueueTableSeat("domino", tableId, buyIn,
                        DominoLobby.stake(current), DominoLobby.passFee(current),
                        admission, error -> {
                            if (!error.isEmpty()) notice.accept(error);
                            showSeatPicker();
                        });
            }, failure -> {
                checkingAdmission = false;
                if (!failure.isEmpty()) notice.accept(failure);
                showSeatPicker();
            });
        } else {
            // A direct automatic join records its seat and buy-in so replies, stream frames and
            // conflict retries can check them.
            selectedTable = current;
            requestedSeat = DominoLobby.AUTOMATIC_SEAT;
            requestedBuyIn = buyIn;
            refreshedJoin = false;
            seatReadEpoch++;
            enter("join", joinRequest(current, DominoLobby.AUTOMATIC_SEAT), true);
        }
        return true;
    }

    private boolean confirmObserverSeat(JSONObject table, int selectedSeat, long buyIn) {
        // Rechecks state at confirm time because the table may have changed while the dialog was
        // open; changed terms or a taken seat give a notice and a refresh.
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1) return false;
        JSONObject current = currentTable;
        if (!DominoLobby.sameTerms(table, current)) {
            notice.accept("Las condiciones de la mesa cambiaron. Vuelve a elegir un asiento.");
            changed();
            return true;
        }
        if (!automaticSeating() && DominoLobby.hasAutomaticEntry(current)) {
            selectedSeat = DominoLobby.AUTOMATIC_SEAT;
        }
        if (!DominoLobby.entrySeatAvailable(current, selectedSeat)) {
            notice.accept(DominoLobby.entrySeatUnavailable(selectedSeat));
            changed();
            return true;
        }
        // A zero buy-in means a fixed entry, so the table minimum is checked instead.
        long required = buyIn > 0 ? buyIn : DominoLobby.minimumEntry(current);
        if (!canAfford(required)) {
            notice.accept(DominoLobby.insufficientFunds(playBalance, required));
            return false;
        }
        selectedTable = current;
        requestedSeat = selectedSeat;
        requestedBuyIn = buyIn;
        refreshedJoin = false;
        // Invalidates reads already in flight before the join goes out.
        seatReadEpoch++;
        enter("join", joinRequest(current, selectedSeat), true);
        return true;
    }

    private void showEntryDialog(AlertDialog dialog) {
        // Records the dialog so chooseObserverSeat refuses a second one; the listener clears it
        // only if no newer dialog replaced it.
        seatDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (seatDialog == dialog) seatDialog = null;
        });
        NativeActionSheet.showImmersive(dialog);
    }

    private JSONObject stakeRequest(JSONObject table, long version) {
        // The stake is sent when positive and the pass fee only when positive, but a positive pass
        // fee always sends the stake too. For example, stake 0 with pass fee 5 sends both, while
        // stake 10 with no pass fee sends only the stake.
        String id = table.optString("id");
        long stake = DominoLobby.stake(table);
        long passFee = DominoLobby.passFee(table);
        if (passFee > 0) return request("roomId", id, "version", version,
                "stake", stake, "passFee", passFee);
        if (stake > 0) return request("roomId", id, "version", version, "stake", stake);
        return request("roomId", id, "version", version);
    }

    private void updateBalance(JSONObject reply) {
        // Only replies carrying walletBalance update the balance; a missing value there is stored
        // as -1, meaning unknown.
        if (reply != null && reply.has("walletBalance")) {
            stakesSupported = true;
            playBalance = reply.optLong("walletBalance", -1);
        }
    }

    private boolean canAfford(long amount) {
        // A known balance must reach the amount and at least 1, so even a free entry needs a
        // positive balance. With balance 0 and amount 0 this is false; with balance -1 it is true.
        return playBalance < 0 || playBalance >= Math.max(1, amount);
    }

    private boolean consumeReply(JSONObject reply) {
        if (reply == null) return false;
        updateBalance(reply);
        return consume(reply.optJSONObject("table"));
    }

    private void start() {
        // Looks up where the player already sits before joining; it runs only without a room and
        // with no other request or admission check pending.
        if (!active() || loading || checkingAdmission || !room.isEmpty()) return;
        loading = true;
        boolean selected = !selectedRoom.isEmpty();
        api.dominoRequest(actor, ROUTE + (selected ? "tables?lobby=1" : "tables"), null, (reply, error) -> {
            if (!active()) return;
            loading = false;
            if (error == null && reply != null && reply.optBoolean("enabled")) {
                updateBalance(reply);
                // A valid myRoomId means the player is already seated; it is accepted only if it
                // matches the selected table and any requested seat.
                String id = reply.optString("myRoomId");
                if (ClubProfilePolicy.uuid(id)) {
                    if (selected && !id.equals(selectedRoom)) {
                        failOpen("Ya tienes un asiento en otra mesa de Dominó.");
                        return;
                    }
                    if (selected && requestedSeat >= 0) {
                        JSONObject own = DominoLobby.find(reply, id);
                        if (own == null || own.optInt("yourSeat", -1) != requestedSeat) {
                            failOpen("Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa.");
                            return;
                        }
                    }
                    room = id;
                    changed();
                    return;
                }
                // For a picked table, the lobby row must still exist with the same terms, an
                // affordable stake and the requested seat free before the join is sent.
                if (selected) {
                    JSONObject selectedTable = DominoLobby.find(reply, selectedRoom);
                    if (selectedTable != null && selectedTable.optInt("yourSeat", -1) >= 0) {
                        if (requestedSeat >= 0 && selectedTable.optInt("yourSeat", -1) != requestedSeat) {
                            failOpen("Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa.");
                            return;
                        }
                        room = selectedRoom;
                        changed();
                        return;
                    }
                    if (selectedTable == null) {
                        failOpen("La mesa seleccionada ya no está disponible.");
                        return;
                    }
                    if (!DominoLobby.sameTerms(this.selectedTable, selectedTable)) {
                        failOpen("Las condiciones de la mesa cambiaron. Vuelve a elegirla.");
                        return;
                    }
                    if (!canAfford(DominoLobby.stake(selectedTable))) {
                        failOpen(DominoLobby.insufficientFunds(playBalance,
                                DominoLobby.stake(selectedTable)));
                        return;
                    }
                    if (requestedSeat != -1 && !DominoLobby.entrySeatAvailable(
                            selectedTable, requestedSeat)) {
                        failOpen(DominoLobby.entrySeatUnavailable(requestedSeat));
                        return;
                    }
                    if (selectedTable.optBoolean("canJoin")) {
                        enter("join", joinRequest(selectedTable, requestedSeat), true);
                        return;
                    }
                    failOpen("La mesa seleccionada ya no tiene puestos disponibles.");
                    return;
                }
                // Quick match needs an affordable stake and, once stakes are supported, a positive
                // one; it joins a waiting matchmaking table with that stake or creates one.
                if (!canAfford(quickStake)) {
                    failOpen(DominoLobby.insufficientFunds(playBalance, quickStake));
                    return;
                }
                if (stakesSupported && quickStake <= 0) {
                    failOpen("Elige la apuesta antes de buscar rival.");
                    return;
                }
                JSONObject waiting = waitingTable(reply.optJSONArray("tables"));
                if (waiting == null) enter("create", quickStake > 0 ? request("stake", quickStake)
                        : request(), true);
                else enter("join", joinRequest(waiting, -1), true);
                return;
            }
            // A lobby reply without enabled and no error means the feature is off on the server.
            failOpen(error == null
                    ? "La mesa de Dominó todavía no está disponible."
                    : error.getMessage());
        });
    }

    private JSONObject waitingTable(JSONArray rows) {
        // Returns the first joinable matchmaking row with a valid id, version 1 or more and
        // exactly the quick-match stake. Rows without a kind count as matchmaking.
        if (rows == null) return null;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject table = rows.optJSONObject(index);
            if (table != null && ClubProfilePolicy.uuid(table.optString("id"))
                    && table.optLong("version") >= 1
                    && table.optBoolean("canJoin")
                    && table.optString("kind", "matchmaking")
                    .equals("matchmaking")
                    && DominoLobby.stake(table) == quickStake) return table;
        }
        return null;
    }

    private void enter(String type, JSONObject body, boolean allowStaleRecovery) {
        // Only MainActivity hosts can enter, and only one admission check runs at a time.
        if (!(activity instanceof MainActivity) || checkingAdmission) return;
        // A join without voiceAdmission first asks MainActivity for it and resends the body with
        // the admission added. An empty failure message means the user backed out: a seated
        // player's screen closes, while a spectator's pending seat is reset.
        if ("join".equals(type) && !body.has("voiceAdmission")) {
            checkingAdmission = true;
            showSeatPicker();
            String tableId = body.optString("roomId");
            ((MainActivity) activity).prepareSeatVoice(tableId, () -> active() && foreground,
                    admission -> {
                        checkingAdmission = false;
                        if (active() && foreground) sendEntry(type, MainActivity.withVoiceAdmission(
                                body, admission), allowStaleRecovery);
                    },
                    failure -> {
                        checkingAdmission = false;
                        if (!active()) return;
                        if (!failure.isEmpty()) failEntry(failure);
                        else if (!spectating && foreground) dismiss.run();
                        else {
                            requestedSeat = -1;
                            requestedBuyIn = 0;
                            showSeatPicker();
                            changed();
                        }
                    });
            return;
        }
        sendEntry(type, body, allowStaleRecovery);
    }

    private void sendEntry(String type, JSONObject body, boolean allowStaleRecovery) {
        // loading blocks reads and other entry paths until the reply arrives; updateBalance runs
        // before the active check so the balance is kept even after the screen closes.
        loading = true;
        showSeatPicker();
        api.dominoRequest(actor, ROUTE + type, body, (reply, error) -> {
            JSONObject table = reply == null ? null : reply.optJSONObject("table");
            updateBalance(reply);
            if (!active()) return;
            loading = false;
            if ("join".equals(type) && error != null) {
                // A spectator's automatic join that finds the tables full reopens the automatic
                // entry in queue mode with the same buy-in.
                if (spectating && automaticSeating()
                        && requestedSeat == DominoLobby.AUTOMATIC_SEAT
                        && TableSeating.full(error)) {
                    long buyIn = requestedBuyIn;
                    requestedSeat = -1;
                    requestedBuyIn = 0;
                    showSeatPicker();
                    showAutomaticEntry(currentTable, true, buyIn);
                    return;
                }
                // When the server cannot tell whether a seat override applied, the table is read
                // back instead of sending the join again.
                if ("seat-override-unknown".equals(error.diagnosticOutcome)) {
                    recoverJoin(body);
                    return;
                }
                if (TableLocationPolicy.seatFailure(error)) {
                    failEntry(error.getMessage());
                    return;
                }
            }
            // An ambiguous failure resends the same body once, with the same requestId. After that
            // a join is read back and a create gives up.
            if (ambiguous(error)) {
                if (allowStaleRecovery) sendEntry(type, body, false);
                else if (type.equals("join")) recoverJoin(body);
                else failOpen(error.getMessage());
                return;
            }
            // One 409 per attempt is handled by refreshing: spectators re-read the table, others
            // repeat the lobby lookup.
            if (error != null && error.status == 409 && !refreshedJoin) {
                refreshedJoin = true;
                if (spectating) {
                    retryObserverJoin(error);
                } else {
                    start();
                }
                return;
            }
            // A new table is joined only when the server created it with the requested stake.
            if (error == null && type.equals("create")
                    && table != null
                    && ClubProfilePolicy.uuid(table.optString("id"))
                    && table.optLong("version") >= 1) {
                if (DominoLobby.stake(table) == quickStake) {
                    enter("join", joinRequest(table, -1), true);
                } else {
                    failOpen("El servidor no confirmó la apuesta elegida.");
                }
                return;
            }
            // Success needs a table that really shows our seat, and the picked seat if one was
            // sent.
            if (error == null && consumeEntered(table, body.optInt("seat", -1))) afterJoin();
            else failEntry(error == null
                    ? "El servidor no confirmó tu asiento."
                    : error.getMessage());
        });
    }

    // After a conflict, re-reads the table and retries the join only if the terms and seat still hold.
    private void retryObserverJoin(NativeApi.ApiError failure) {
        // Reads the table the spectator is watching; a seat that already shows means an earlier
        // attempt went through.
        loading = true;
        api.dominoRequest(actor, ROUTE + "table?roomId=" + room, null, (reply, error) -> {
            if (!active()) return;
            loading = false;
            JSONObject table = reply == null ? null : reply.optJSONObject("table");
            if (error == null && DominoLobby.valid(table)
                    && room.equals(table.optString("id"))) {
                updateBalance(reply);
                if (table.optInt("yourSeat", -1) >= 0) {
                    if (consumeEntered(table, requestedSeat)) afterJoin();
                    else failOpen("Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa.");
                    return;
                }
                // Applies the fresh snapshot as observer first, so the checks below and the seat
                // picker use it.
                consume(table);
                if (!DominoLobby.sameTerms(selectedTable, table)) {
                    failEntry("Las condiciones de la mesa cambiaron. Vuelve a elegir un asiento.");
                } else if ((automaticSeating() && requestedSeat == DominoLobby.AUTOMATIC_SEAT)
                        ? !table.optBoolean("canJoin")
                        : !DominoLobby.entrySeatAvailable(table, requestedSeat)) {
                    failEntry(DominoLobby.entrySeatUnavailable(requestedSeat));
                } else {
                    // Uses the chosen buy-in, or the minimum for fixed-entry tables, before
                    // retrying the join.
                    long buyIn = requestedBuyIn > 0
                            ? requestedBuyIn : DominoLobby.minimumEntry(table);
                    if (!canAfford(buyIn)) {
                        failEntry(DominoLobby.insufficientFunds(playBalance,
                                requestedBuyIn > 0
                                        ? requestedBuyIn : DominoLobby.minimumEntry(table)));
                    } else {
                        enter("join", joinRequest(table, requestedSeat), true);
                    }
                }
                return;
            }
            failEntry(error == null ? failure.getMessage() : error.getMessage());
        });
    }

    private void recoverJoin(JSONObject body) {
        // Reads the table back after a join with an unknown outcome and accepts it only if id,
        // stake, pass fee and seat match the body. optLong gives 0 for a missing key, so a body
        // without stake matches only when the table's stake is 0.
        String selected = body.optString("roomId");
        if (!active() || !ClubProfilePolicy.uuid(selected)) return;
        loading = true;
        api.dominoRequest(actor, ROUTE + "table?roomId=" + selected, null, (reply, error) -> {
            if (!active()) return;
            loading = false;
            JSONObject table = reply == null ? null : reply.optJSONObject("table");
            updateBalance(reply);
            if (error == null
                    && table != null
                    && selected.equals(table.optString("id"))
                    && DominoLobby.stake(table) == body.optLong("stake")
                    && DominoLobby.passFee(table) == body.optLong("passFee")
                    && consumeEntered(table, body.optInt("seat", -1))) afterJoin();
            else if (spectating && ambiguous(error)) {
                notice.accept("No se pudo confirmar el asiento. Revisa si aparece Volver a mi mesa.");
                nextFallbackRead = SystemClock.elapsedRealtime();
                changed();
            } else failEntry("No se pudo confirmar el asiento. Revisa si aparece Volver a mi mesa.");
        });
    }

    private boolean consumeEntered(JSONObject table, int selectedSeat) {
        // A table counts as entered only when it shows our occupancy, and the picked seat when one
        // was given.
        if (!DominoLobby.valid(table) || seatOccupancy(table).isEmpty()) return false;
        if (selectedSeat >= 0 && table.optInt("yourSeat", -1) != selectedSeat) return false;
        boolean watching = spectating;
        // When joining from observer mode the snapshot must be no older than the one shown and
        // keep the same terms.
        if (watching && (table.optLong("version") < version
                || !DominoLobby.sameTerms(selectedTable, table))) return false;
        // Clears spectating before consume so the snapshot is checked as a seated one; on failure
        // the previous role is restored.
        spectating = false;
        if (!consume(table)) { spectating = watching; return false; }
        requestedSeat = -1;
        requestedBuyIn = 0;
        return true;
    }

    private void afterJoin() {
        changed();
        scheduleFallback();
    }

    private void failEntry(String message) {
        // A spectator's failed entry clears the request, refreshes the picker and keeps watching;
        // a seated or opening player's screen is closed with the message.
        if (spectating) {
            requestedSeat = -1;
            requestedBuyIn = 0;
            notice.accept(message);
            showSeatPicker();
            changed();
            scheduleFallback();
            return;
        }
        failOpen(message);
    }

    private static boolean ambiguous(NativeApi.ApiError error) {
        // Status 0, 408 and any 5xx count as unknown outcomes that may still have been applied;
        // all other errors are final.
        return error != null && (error.status == 0 || error.status == 408
                || error.status >= 500);
    }

    void setLive(boolean value) {
        // The voice transport is told only when liveness actually changes.
        if (live != value && transport != null) transport.setEventConnection(value);
        live = value;
        scheduleFallback();
    }

    void networkChanged(boolean available) {
        // A real change bumps networkRevision, so reads in flight drop their replies; coming back
        // online calls changed(), going offline reports the interruption.
        if (networkAvailable == available) return;
        networkAvailable = available;
        networkRevision++;
        if (available) changed();
        else connectionInterrupted();
        scheduleFallback();
    }

    void connectionInterrupted() {
        // Shows the reconnect state only when no stream is delivering and the screen is in the
        // foreground.
        if (!tableStreamReady && foreground && preview != null) {
            preview.reconnectReadFailed();
        }
    }

    void currencyChanged() {
        if (active() && preview != null) preview.currencyChanged();
    }

    void changed() {
        // Opens or keeps the stream and applies any held frame. Without a ready or connecting
        // stream, the next read is brought forward: at once when no table is known, otherwise
        // within 120 ms, keeping an earlier time if one is set.
        if (!active() || !foreground || room.isEmpty()) return;
        openTableStream();
        if (pendingTableFrame != null && !loading) {
            JSONObject frame = pendingTableFrame;
            pendingTableFrame = null;
            acceptTableFrame(frame);
        }
        if (!tableStreamReady && !tableStreamConnecting && (live || currentTable == null)) {
            long soon = SystemClock.elapsedRealtime()
                    + (currentTable == null ? 0 : 120);
            nextFallbackRead = nextFallbackRead == 0
                    ? soon : Math.min(nextFallbackRead, soon);
        }
        scheduleFallback();
    }

    private void openTableStream() {
        // The same room keeps its stream while it runs, and never retries after a final failure;
        // otherwise the old stream is closed and a new one opened.
        if (room.equals(tableStreamRoom)) {
            if (tableStreamUnavailable) return;
            if (tableStream != null && tableStream.running()) return;
        }
        closeTableStream();
        String streamRoom = room;
        // Captured after closeTableStream has advanced the epoch, so only callbacks of this stream
        // pass the listener's check.
        long epoch = tableStreamEpoch;
        tableStreamRoom = streamRoom;
        // Starts the connect timeout before opening, so a stream that never answers hands over to
        // fallback reads.
        waitForTableStream();
        tableStream = api.openTableStream(actor, "domino", streamRoom, "",
                tableStreamListener(streamRoom, epoch));
    }

    private NativeApi.TableFrames tableStreamListener(String streamRoom, long epoch) {
        return new NativeApi.TableFrames() {
            // Callbacks count only while the screen is active and in the foreground, the epoch
            // still matches and the room has not changed.
            private boolean current() {
                return active() && foreground && epoch == tableStreamEpoch
                        && room.equals(streamRoom);
            }

            @Override
            public void tableConnection(boolean open) { }

            @Override
            public void tableFrame(JSONObject reply) {
                if (!current()) return;
                // While a spectator's entry request is loading, keep the frame until it finishes.
                if (spectating && loading) {
                    pendingTableFrame = reply;
                    return;
                }
                pendingTableFrame = null;
                acceptTableFrame(reply);
            }

            @Override
            public void tableFailure(NativeApi.TableStreamFailure failure) {
                if (!current()) return;
                // RETRYING only matters after the stream had been ready: it is then treated as
                // connecting again. Any other failure marks the stream unavailable for this room
                // and switches to fallback reads at once.
                if (failure == NativeApi.TableStreamFailure.RETRYING) {
                    if (tableStreamReady) {
                        tableStreamReady = false;
                        connectionInterrupted();
                        waitForTableStream();
                    }
                } else {
                    tableStreamUnavailable = true;
                    tableStreamReady = false;
                    tableStreamTimedOut();
                }
                scheduleFallback();
            }
        };
    }

    // Restarts the table stream at most once every 2.4 seconds.
    private void reopenTableStream() {
        // Does nothing while the stream is unavailable or still connecting, so repeated stale
        // errors cannot loop.
        long instant = SystemClock.elapsedRealtime();
        if (tableStreamUnavailable || tableStreamConnecting
                || instant < streamRestartAt) return;
        streamRestartAt = instant + 2_400;
        closeTableStream();
        openTableStream();
    }

    private void waitForTableStream() {
        // Waits 2.4 s when no table is shown yet and 4 s otherwise before tableStreamTimedOut
        // triggers a read.
        tableStreamConnecting = true;
        ui.removeCallbacks(tableStreamTimeout);
        ui.postDelayed(tableStreamTimeout, currentTable == null ? 2_400 : 4_000);
    }

    private void closeTableStream() {
        // Bumping the epoch first silences the old listener before close, and clearing unavailable
        // lets the next openTableStream try again.
        tableStreamEpoch++;
        NativeApi.TableStream old = tableStream;
        tableStream = null;
        tableStreamRoom = "";
        tableStreamUnavailable = false;
        tableStreamReady = false;
        tableStreamConnecting = false;
        pendingTableFrame = null;
        ui.removeCallbacks(tableStreamTimeout);
        if (old != null) old.close();
    }

    private void tableStreamTimedOut() {
        // Has no effect once the stream is ready; otherwise it stops waiting and makes a fallback
        // read due now.
        if (!active() || !foreground || room.isEmpty() || tableStreamReady) return;
        tableStreamConnecting = false;
        ui.removeCallbacks(tableStreamTimeout);
        nextFallbackRead = SystemClock.elapsedRealtime();
        scheduleFallback();
    }

    private void acceptTableFrame(JSONObject reply) {
        JSONObject table = reply == null ? null : reply.optJSONObject("table");
        // Drops frames of other rooms, invalid tables and versions older than the one shown; the
        // first accepted frame marks the stream ready.
        if (!DominoLobby.valid(table) || !room.equals(table.optString("id"))
                || table.optLong("version") < version) return;
        tableStreamReady = true;
        tableStreamConnecting = false;
        ui.removeCallbacks(tableStreamTimeout);
        // A frame that consume rejects withdraws readiness and asks for a full read instead.
        if (!consumeBoardReply(reply, table)) {
            tableStreamReady = false;
            // Fall back to an immediate table read.
            tableStreamTimedOut();
            return;
        }
        readFailures = 0;
        scheduleFallback();
    }

    private boolean consumeBoardReply(JSONObject reply, JSONObject table) {
        // A spectator with a pending join uses a current snapshot to settle it: if our seat shows,
        // the join is finished here.
        if (spectating && !checkingAdmission && requestedSeat != -1
                && DominoLobby.valid(table) && table.optLong("version") >= version) {
            if (table.optInt("yourSeat", -1) >= 0) {
                updateBalance(reply);
                if (!consumeEntered(table, requestedSeat)) return false;
                afterJoin();
                return true;
            }
            // A current board without our seat means the requested join did not happen.
            requestedSeat = -1;
        }
        return consumeReply(reply);
    }

    private void readTable() {
        // Reads are throttled to one per 2.5 s, never overlap, and never start while an entry
        // request is loading.
        long instant = SystemClock.elapsedRealtime();
        if (!active() || !foreground || room.isEmpty() || reading || loading
                || instant < readAllowedAt) return;
        reading = true;
        readAllowedAt = instant + 2_500;
        // Snapshots of room, seat epoch and network revision let the reply tell whether anything
        // changed while it was away.
        String selected = room;
        long epoch = seatReadEpoch;
        int revision = networkRevision;
        api.dominoRequest(actor, ROUTE + "table?roomId=" + selected, null, (reply, error) -> {
            reading = false;
            if (!active() || !foreground || !room.equals(selected)) return;
            // Failures count up to 5, and DominoRecoveryPolicy turns phase, failure count and
            // network state into the next read time; after an error no read may start before then.
            readFailures = error == null ? 0 : Math.min(5, readFailures + 1);
            nextFallbackRead = SystemClock.elapsedRealtime() + DominoRecoveryPolicy.fullReadDelay(
                    phase, readFailures, networkAvailable);
            if (error != null) {
                readAllowedAt = Math.max(readAllowedAt, nextFallbackRead);
            }
            // The reply is dropped when a ready stream already covers the table and no move
            // receipt is waiting, or when the network, seat epoch or loading state changed.
            if ((tableStreamReady && confirmedMoveVersion <= 0)
                    || revision != networkRevision || epoch != seatReadEpoch || loading) {
                scheduleFallback();
                return;
            }
            // 401, 403 and 404 close the screen; a pin-related refusal also forgets the saved pin
            // for this table.
            if (error != null && (error.status == 401 || error.status == 403
                    || error.status == 404)) {
                if (TablePinAccess.required(error)
                        && activity instanceof MainActivity) {
                    ((MainActivity) activity).forgetTablePin("domino", selected);
                }
                failOpen(error.getMessage());
                return;
            }
            if (reply == null && ambiguous(error)) connectionInterrupted();
            JSONObject table = reply == null ? null : reply.optJSONObject("table");
            // A non-null reply is applied unless its table is older. An invalid table also goes
            // through, so it fails the check and closes the screen.
            if (reply != null && (!DominoLobby.valid(table) || table.optLong("version") >= version)) {
                // Worked out before consume changes the state: a spectator whose pending join
                // meets a table showing some seat of ours that does not match gets the "other
                // seat" message.
                boolean requestedSeatRejected = spectating && !checkingAdmission
                        && requestedSeat != -1 && table != null
                        && table.optInt("yourSeat", -1) >= 0;
                if (!consumeBoardReply(reply, table)) {
                    failOpen(requestedSeatRejected
                            ? "Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa."
                            : spectating
                            ? "La mesa de Dominó ya no está disponible."
                            : "Tu asiento de Dominó ya no está disponible.");
                    return;
                }
            }
            scheduleFallback();
        });
    }

    private boolean consume(JSONObject table) {
        if (!DominoLobby.valid(table)) return false;
        String id = table.optString("id");
        long nextVersion = table.optLong("version");
        int nextSeat = table.optInt("yourSeat", -1);
        String nextOccupancy = seatOccupancy(table);
        // While leaving, a table that no longer shows our seat is accepted without applying it.
        if (exiting && id.equals(room) && nextSeat < 0
                && nextOccupancy.isEmpty()) {
            return true;
        }
        // removedSelf is true when our seat is listed as timed out, in the table or its result, or
        // as disconnected; a spectator's seat of -1 never matches.
        JSONArray hand = table.optJSONArray("hand");
        JSONObject outcome = table.optJSONObject("result");
        int roundNumber = table.optInt("roundNumber", -1);
        boolean removedSelf = hasSeat(table.optJSONArray("timedOutSeats"), seat)
                || (outcome != null && hasSeat(outcome.optJSONArray("timedOutSeats"), seat))
                || hasSeat(table.optJSONArray("disconnectedSeats"), seat);
        // A seated player whose occupancy vanished in the same round, having been removed or ended
        // by a disconnect result, is treated as an automatic disconnect rather than an error.
        boolean automaticDisconnect = !spectating && nextOccupancy.isEmpty()
                && !occupancy.isEmpty()
                && currentTable != null
                && roundNumber == currentTable.optInt("roundNumber")
                && (removedSelf || (outcome != null
                && "disconnect".equals(outcome.optString("exitKind"))));
        // Otherwise a vanished occupancy at a newer version counts as standing up when a stand
        // after the hand was scheduled, or when it comes after the stand request body that was
        // sent.
        boolean stoodUp = !spectating && !automaticDisconnect
                && nextOccupancy.isEmpty() && !occupancy.isEmpty()
                && currentTable != null && nextVersion > version
                && (standScheduled() || (standDeparture != null
                && nextVersion > standDeparture.optLong("version")));
        // Rejects ids that are not UUIDs, other rooms and versions below 1.
        if (!ClubProfilePolicy.uuid(id)
                || (!room.isEmpty() && !room.equals(id))
                || nextVersion < 1) return false;
        // A spectator must not see a seat or a hand of its own; a seated view must keep its
        // occupancy unless it is leaving by one of the two departures above.
        if (spectating ? (nextSeat >= 0 || (hand != null && hand.length() > 0))
                : (nextOccupancy.isEmpty() && !automaticDisconnect
                && !stoodUp)) return false;
        // An older snapshot that passed these checks is accepted but not applied.
        if (nextVersion < version) return true;
        // A different non-empty occupancy means the seat now belongs to another sitting, so the
        // snapshot is refused.
        if (!occupancy.isEmpty() && !nextOccupancy.isEmpty() && !occupancy.equals(nextOccupancy)) return false;
        // After a departure the view switches to observer mode; the round is recorded as a
        // disconnect loss when our seat was removed or forfeited.
        if (automaticDisconnect || stoodUp) {
            if (automaticDisconnect && (removedSelf || (outcome != null
                    && hasSeat(outcome.optJSONArray("forfeitedSeats"), seat)))) {
                disconnectLossRound = roundNumber;
            }
            standDeparture = null;
            spectating = true;
            preview.showAsObserver();
            if (stoodUp) notice.accept("Te levantaste de la mesa.");
        }
        room = id;
        seat = nextSeat;
        boolean voiceWasAway = away;
        // Only a seated player can be away; becoming away stops voice, and returning clears the
        // resume marker.
        away = !spectating && table.optBoolean("away");
        if (away && !voiceWasAway) stopVoice();
        if (!away) resumeAttemptedVersion = -1;
        // A new occupancy resets voice, pass-payment memory and denial, and loads mutes. The
        // speaker turns on for a new seat and keeps the remembered choice for a known one.
        boolean sameOccupancy = nextOccupancy.equals(occupancy);
        if (!sameOccupancy) {
            spectatorVoiceAuthorized = false;
            stopVoice();
            occupancy = nextOccupancy;
            wantSpeaker = false;
            if (!spectating && ClubProfilePolicy.uuid(occupancy)) {
                if (!occupancy.equals(speakerSeat)) {
                    speakerSeat = occupancy;
                    seatedSpeaker = true;
                }
                wantSpeaker = seatedSpeaker;
            }
            lastPassPaymentVersion = 0;
            voiceDeniedUntil = 0;
            muted.clear();
            muted.addAll(preferences.getStringSet(muteKey(), Collections.emptySet()));
        }
        phase = table.optString("phase");
        currentTable = table;
        long nextHand = table.optLong("nextHandAt");
        long serverNow = table.optLong("serverNow");
        // Turns the server's wait into local time. For example, serverNow 1000 and nextHandAt 4000
        // put the probe 3000 ms after now; it applies only in the finished phase.
        nextHandProbeAt = phase.equals("finished") && serverNow > 0 && nextHand > serverNow
                ? SystemClock.elapsedRealtime() + (nextHand - serverNow) : 0;
        boolean initialVersion = version == 0;
        if (nextVersion > version || !sameOccupancy) {
            JSONObject move = table.optJSONObject("lastMove");
            // A pass by any seat at exactly this new version is checked for a payment, but only
            // for the same seated occupancy and not on the first snapshot.
            if (!spectating && sameOccupancy && version > 0 && move != null
                    && move.optLong("version") == nextVersion
                    && "pass".equals(move.optString("action"))) {
                showPassPayment(move.optJSONObject("passPayment"), nextVersion);
            }
            version = nextVersion;
        }
        preview.applyRemoteState(table);
        // A snapshot past the write's version ends the write even without its reply; the ticket
        // bump marks that reply as late.
        if (writing && nextVersion > writingVersion) {
            writing = false;
            writeTicket++;
        }
        // The snapshot the move receipt promised has arrived, so receipt probing stops.
        if (confirmedMoveVersion > 0 && nextVersion >= confirmedMoveVersion) {
            confirmedMoveVersion = 0;
            confirmedMoveProbeAt = 0;
            receiptResnapshot = false;
        }
        // A newer version supersedes the unsure write, so it will not be replayed.
        if (uncertainBody != null && nextVersion > uncertainBody.optLong("version")) {
            if (standDeparture == uncertainBody) standDeparture = null;
            clearUncertainAction();
        }
        paintStandButton();
        // Recovery records the table and returns a count that the preview shows with the reconnect
        // state.
        long count = recovery.record(actor, table);
        preview.applyReconnectState(table, spectating
                        && roundNumber >= 0 && roundNumber == disconnectLossRound,
                canResumeSeat(), count);
        JSONArray gestures = table.optJSONArray("gestures");
        preview.applyRemoteGestures(gestures == null ? new JSONArray() : gestures);
        // Any accepted snapshot counts as fresh evidence for voice; a new seat, the first version,
        // the first evidence or a return from away also re-polls presence.
        boolean firstVoiceEvidence = voiceConfirmedAt == 0;
        voiceConfirmedAt = SystemClock.elapsedRealtime();
        updateAudioControls();
        finishGrant();
        maintainVoice();
        if (!sameOccupancy || initialVersion || firstVoiceEvidence
                || (voiceWasAway && !away)) voiceChanged();
        // Away seats try to resume. Otherwise a pending request to cancel a scheduled stand on
        // return is carried out once, if stand is supported and one is scheduled.
        if (away) resumeAwaySeat();
        else if (cancelScheduledStandOnReturn && !spectating
                && canSubmitStand(occupancy)) {
            cancelScheduledStandOnReturn = false;
            if (standSupported() && standScheduled()) submitStand("cancel");
        }
        showSeatPicker();
        // A seat offered when spectating began is tried once, after the first snapshot is in.
        if (foreground && spectating && seatToOffer != -1) {
            int offer = seatToOffer;
            seatToOffer = -1;
            chooseObserverSeat(offer);
        }
        return true;
    }

    private boolean canResumeSeat() {
        // Resume is available when the host enables it or the table advertises it.
        return resumeSupported || (currentTable != null
                && currentTable.optBoolean("resumeSupported"));
    }

    // Asks once per table version to resume a seat marked away.
    private void resumeAwaySeat() {
        // Resume is skipped while exiting, while another write or unsure write is pending, and
        // without a valid occupancy.
        if (!active() || !foreground || !away || exiting || writing
                || uncertainBody != null || resumeAttemptedVersion == version
                || !ClubProfilePolicy.uuid(occupancy)) return;
        resumeAttemptedVersion = version;
        submit("resume", version, request("roomId", room, "version", version,
                "seatOccupancyId", occupancy));
    }

    // A pass whose transfer is already listed in the table's pass events is not announced again.
    private void showPassPayment(JSONObject payment, long passVersion) {
        // Each pass version is announced at most once.
        if (passVersion <= lastPassPaymentVersion) return;
        JSONObject current = currentTable;
        JSONArray passEvents = current == null ? null : current.optJSONArray("passEvents");
        if (passEvents != null) {
            for (int index = passEvents.length() - 1; index >= 0; index--) {
                JSONObject passEvent = passEvents.optJSONObject(index);
                if (passEvent != null && passEvent.optLong("version") == passVersion
                        && passEvent.optJSONObject("transfer") != null) {
                    lastPassPaymentVersion = passVersion;
                    return;
                }
            }
        }
        // A message is produced only when this seat paid or received, and only then is the version
        // marked as shown.
        String message = passPaymentNotice(payment, seat);
        if (message != null) {
            lastPassPaymentVersion = passVersion;
            notice.accept(message);
        }
    }

    static String passPaymentNotice(JSONObject payment, int currentSeat) {
        // Returns null for spectators and for passes that do not involve this seat. For example,
        // payer 1, receiver 2 and amount 20 give seat 1 the "Pagaste" message and seat 2 the
        // "Recibiste" message. Amount 0 with fractionAccrued gives the receiver a fraction notice,
        // and any other amount of 0 or less gives null.
        if (payment == null || currentSeat < 0) return null;
        int payer = payment.optInt("payerSeat", -1);
        int receiver = payment.optInt("receiverSeat", -1);
        boolean paid = payer == currentSeat;
        boolean received = receiver == currentSeat;
        if (!paid && !received) return null;
        long settled = payment.optLong("amount", -1);
        if (settled == 0 && received && !paid && payment.optBoolean("fractionAccrued")) {
            return "La fracción del pase se acumuló en tu saldo.";
        }
        if (settled <= 0) return null;
        String amount = DominoLobby.chips(settled);
        return paid
                ? "Pagaste " + amount + " por pasar."
                : "Recibiste " + amount + " por un pase.";
    }

    private JSONObject ownSeatPlayer(JSONObject table) {
        return DominoSeatRecovery.player(table, actor);
    }

    private String seatOccupancy(JSONObject table) {
        return DominoSeatRecovery.occupancy(table, actor);
    }

    private static boolean hasSeat(JSONArray seats, int selected) {
        // Matches an integer seat in the array; a null array or a negative seat never matches.
        if (seats == null || selected < 0) return false;
        for (int index = 0; index < seats.length(); index++) {
            if (seats.optInt(index, -1) == selected) return true;
        }
        return false;
    }

    @Override
    public void gesture(int toSeat, boolean request, float x, float y, boolean style) {
    }

    @Override
    public void play(int first, int second, int targetEnd, long observedVersion,
            boolean leftHand) {
        // The observed version is the one the preview drew the move on; submit refuses it when the
        // table has moved on.
        submit("play", observedVersion, request("roomId", room,
                "version", observedVersion, "first", first,
                "second", second, "end", targetEnd, "leftHand", leftHand));
    }

    // An arm seat of 4 is sent as null.
    @Override
    public void playArm(int first, int second, int armSeat, long observedVersion,
            boolean leftHand) {
        // armSeat is sent as given except 4, which goes out as JSON null.
        submit("play", observedVersion, request("roomId", room,
                "version", observedVersion, "first", first,
                "second", second, "armSeat",
                armSeat == 4 ? JSONObject.NULL : armSeat,
                "leftHand", leftHand));
    }

    @Override
    public void pass(long observedVersion, boolean leftHand) {
        submit("pass", observedVersion, request("roomId", room,
                "version", observedVersion, "leftHand", leftHand));
    }

    @Override
    public void next(long settledVersion) {
        JSONObject current = currentTable;
        // A new hand needs a seated player on the current version and a table that offers rebuy,
        // canNew, or canStart when canNew is absent; any other case is reported back to the
        // preview as failed.
        if (spectating || current == null || settledVersion != version
                        || !(current.optBoolean("canRebuy")
                                || current.optBoolean("canNew",
                                        current.optBoolean("canStart")))) {
            preview.remoteActionFailed(settledVersion);
            return;
        }
        if (DominoLobby.stackMode(current)) {
            rebuy(current, settledVersion);
            return;
        }
        // A player already marked ready skips the funds check and the confirmation; tables without
        // a pass fee also skip the confirmation.
        long entry = DominoLobby.stake(current);
        JSONObject own = ownSeatPlayer(current);
        boolean alreadyReady = own != null && own.optBoolean("readyForNextRound");
        if (!alreadyReady && entry > 0 && !canAfford(entry)) {
            preview.remoteActionFailed(settledVersion);
            notice.accept(DominoLobby.insufficientFunds(playBalance, entry));
            changed();
            return;
        }
        if (alreadyReady || DominoLobby.passFee(current) == 0) {
            submit("new", settledVersion, stakeRequest(current, settledVersion));
            return;
        }
        if (rematchDialog != null) return;
        // A one-element array lets the button lambda tell the dismiss listener that the request
        // was sent, so dismissing only reports a failure when nothing was sent.
        boolean[] committed = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Otra mano")
                .setMessage(DominoLobby.reservationMessage(current))
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Confirmar", (input, selected) -> {
                    committed[0] = true;
                    submit("new", settledVersion, stakeRequest(current,
                            settledVersion));
                })
                .create();
        rematchDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (rematchDialog == dialog) rematchDialog = null;
            if (!committed[0] && preview != null) preview.remoteActionFailed(settledVersion);
        });
        NativeActionSheet.showImmersive(dialog);
    }

    private void rebuy(JSONObject current, long settledVersion) {
        // Rebuy needs canRebuy and a valid range, at least 1 and with max no lower than min, and
        // no other rematch dialog open.
        long min = current.optLong("rebuyMin");
        long max = current.optLong("rebuyMax");
        if (!current.optBoolean("canRebuy") || min < 1 || max < min
                || rematchDialog != null) {
            preview.remoteActionFailed(settledVersion);
            return;
        }
        String expectedOccupancy = occupancy;
        boolean[] committed = {false};
        AlertDialog dialog = DominoBuyIn.create(activity, dark, "Añadir fichas",
                "Añadir",
                "Se sumarán a las fichas de tu asiento.", min, max, min,
                DominoLobby.unlimitedEntry(current),
                () -> playBalance, buyIn -> {
            // At confirm time the seat, terms and rebuy range are checked again on the latest
            // table; the request then uses that table's version.
            JSONObject latest = currentTable;
            if (!active() || !foreground || spectating
                    || !expectedOccupancy.equals(occupancy)
                    || !DominoLobby.sameTerms(current, latest)
                    || !latest.optBoolean("canRebuy")
                    || buyIn < latest.optLong("rebuyMin")
                    || buyIn > latest.optLong("rebuyMax")) {
                notice.accept("La mesa cambió. Comprueba cuántas fichas puedes añadir.");
                changed();
                return true;
            }
            long authorizedVersion = latest.optLong("version");
            JSONObject body = stakeRequest(latest, authorizedVersion);
            try { body.put("buyIn", buyIn); }
            catch (JSONException failure) { throw new IllegalStateException(failure); }
            committed[0] = true;
            submit("new", authorizedVersion, body);
            return true;
        });
        rematchDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (rematchDialog == dialog) rematchDialog = null;
            if (!committed[0] && preview != null) preview.remoteActionFailed(settledVersion);
        });
        NativeActionSheet.showImmersive(dialog);
    }

    private void submit(String operation, long expected, JSONObject body) {
        // One write at a time: refused for spectators, while exiting, while an unsure write is
        // pending, or when the expected version is not the one shown; each refusal is reported to
        // the preview.
        if (!active() || !foreground || spectating || writing || exiting
                || expected != version || uncertainBody != null) {
            if (preview != null) preview.remoteActionFailed(expected);
            return;
        }
        writing = true;
        writingVersion = expected;
        // The ticket and the writer's occupancy let the reply detect that the table or the seat
        // moved on while it was in flight.
        long ticket = ++writeTicket;
        String writerOccupancy = occupancy;
        boolean stand = "stand".equals(operation);
        if (stand) {
            // standSubmitting disables the stand button until the reply; a non-cancel stand body
            // is remembered for departure detection in consume.
            standSubmitting = true;
            // A cancel request is not tracked as a pending departure.
            if (!"cancel".equals(body.optString("timing"))) {
                standDeparture = body;
            }
        }
        paintStandButton();
        api.dominoRequest(actor, ROUTE + operation, body, (reply, error) -> {
            if (stand) standSubmitting = false;
            if (!active()) return;
            JSONObject receipt = reply == null ? null : reply.optJSONObject("receipt");
            // A receipt counts only if it names this room, this requestId and this action at a
            // version past the expected one.
            boolean sameReceipt = receipt != null && room.equals(receipt.optString("roomId"))
                    && body.optString("requestId").equals(receipt.optString("requestId"))
                    && operation.equals(receipt.optString("action"))
                    && receipt.optLong("version") > expected;
            // True only for the reply to the stand sent by requestExit.
            boolean cancellationWithoutSeat = stand
                    && body.optString("requestId").equals(backStandRequest);
            // The seat changed meanwhile: only the exit stand's receipt, now with no seat, closes
            // the screen.
            if (!writerOccupancy.equals(occupancy)) {
                if (cancellationWithoutSeat && sameReceipt && occupancy.isEmpty()) {
                    backStandRequest = "";
                    dismiss.run();
                } else paintStandButton();
                return;
            }
            // A newer snapshot already ended this write: the stale departure marker is cleared,
            // and the receipt may still close the screen or announce a pass payment.
            if (ticket != writeTicket) {
                if (standDeparture == body) {
                    standDeparture = null;
                }
                paintStandButton();
                if (cancellationWithoutSeat && sameReceipt) {
                    backStandRequest = "";
                    dismiss.run();
                    return;
                }
                if (sameReceipt && "pass".equals(operation)) {
                    showPassPayment(receipt.optJSONObject("passPayment"), receipt.optLong("version"));
                }
                return;
            }
            // Play and pass receipts with tableReceipt 1 leave writing set until consume sees that
            // version, and ask for a probe 1.65 s later.
            if (error == null && sameReceipt && reply.optInt("tableReceipt") == 1
                    && ("play".equals(operation) || "pass".equals(operation))) {
                // The move is confirmed; wait for a table frame at the receipt's version.
                confirmedMoveVersion = receipt.optLong("version");
                confirmedMoveProbeAt = SystemClock.elapsedRealtime() + 1_650;
                receiptResnapshot = false;
                clearUncertainAction();
                scheduleFallback();
                return;
            }
            writing = false;
            // A matching receipt whose snapshot applies completes the write; an exit stand then
            // closes the screen.
            if (error == null && sameReceipt && consumeReply(reply)) {
                clearUncertainAction();
                if (standDeparture == body) {
                    standDeparture = null;
                }
                if (cancellationWithoutSeat) {
                    backStandRequest = "";
                    dismiss.run();
                    return;
                }
                if ("pass".equals(operation)) {
                    showPassPayment(receipt.optJSONObject("passPayment"), receipt.optLong("version"));
                }
                return;
            }
            // A final error drops the write and tells the preview. Anything else, including a
            // success without a matching receipt, is kept for replay.
            if (error != null && !ambiguous(error)) {
                clearUncertainAction();
                if (cancellationWithoutSeat) {
                    backStandRequest = "";
                }
                if (standDeparture == body) {
                    standDeparture = null;
                }
                preview.remoteActionFailed(expected);
            } else rememberUncertainAction(operation, body);
            paintStandButton();
            if (error != null) {
                notice.accept(error.getMessage());
                // A stale table error means the stream missed an update; reopen it.
                if (error.status == 409 && error.data != null
                        && "DOMINO_STALE_TABLE".equals(error.data.optString("code"))) {
                    reopenTableStream();
                }
            }
            // Each completed reply refreshes the stream state and rearms the fallback timer.
            changed();
        });
    }

    // An uncertain reply can mean either "not committed" or "committed but
    // the reply was lost". Keep the original versioned body and its request id
    // for a later retry.
    private void rememberUncertainAction(String operation, JSONObject body) {
        // A new requestId restarts the failure count; each failure lengthens the delay that
        // DominoRecoveryPolicy gives before the replay.
        String requestId = body.optString("requestId");
        if (!requestId.equals(uncertainRequestId)) uncertainFailures = 0;
        uncertainRequestId = requestId;
        uncertainAction = operation;
        uncertainBody = body;
        uncertainRetryAt = SystemClock.elapsedRealtime()
                + DominoRecoveryPolicy.actionRetryDelay(++uncertainFailures);
    }

    private void clearUncertainAction() {
        // Resets the replay state together, so scheduleFallback and submit see no pending write.
        uncertainBody = null;
        uncertainAction = null;
        uncertainRetryAt = 0;
        uncertainRequestId = "";
        uncertainFailures = 0;
    }

    private String voiceContext() {
        // Seated voice is keyed by occupancy. Spectators need a table version and the host's
        // consent, and are keyed by room; an empty result means no voice.
        if (!spectating) return occupancy;
        if (version <= 0 || !mayRequestSpectatorVoice.getAsBoolean()) return "";
        return "spectator:" + room;
    }

    private boolean mayReadVoice() {
        // Voice may be read only while active, in the foreground, not exiting or away, with a
        // context and at least one snapshot seen since the last pause.
        return active() && foreground && !exiting && !away
                && !voiceContext().isEmpty() && voiceConfirmedAt != 0;
    }

    private boolean voiceCurrent() {
        // Controls and transport also wait out a recent denial, and spectators need a presence
        // reply that confirmed them.
        return mayReadVoice()
                && SystemClock.elapsedRealtime() >= voiceDeniedUntil
                && (!spectating || spectatorVoiceAuthorized);
    }

    private void updateAudioControls() {
        boolean current = voiceCurrent();
        showAudioControls(current);
        microphone.setEnabled(current);
        speaker.setEnabled(current);
    }

    void voiceChanged() {
        // When voice may not be read, everything voice-related is torn down and the buttons are
        // hidden.
        if (!mayReadVoice()) {
            if (transport != null || microphonePause != null) stopVoice();
            updateAudioControls();
            return;
        }
        maintainVoice();
        if (microphonePause != null) microphonePause.refresh();
        if (transport != null) {
            transport.signalChanged();
            // A seated transport, or an authorized spectator's, reports presence itself; an
            // unconfirmed spectator keeps polling to get authorized.
            if (!spectating || spectatorVoiceAuthorized) return;
        }
        // A change during a poll is remembered and handled when the poll finishes.
        if (voiceReading) {
            voiceDirty = true;
            return;
        }
        // Polls at most once per 8 s; an earlier call schedules voiceTimer for the remaining wait.
        long wait = nextVoiceRead - SystemClock.elapsedRealtime();
        if (wait > 0) {
            ui.removeCallbacks(voiceTimer);
            ui.postDelayed(voiceTimer, wait);
            return;
        }
        voiceReading = true;
        nextVoiceRead = SystemClock.elapsedRealtime() + 8_000;
        String selected = room;
        long generation = voiceGeneration;
        String query = legacyVoicePresence ? "&activity=1"
                : "&activity=1&spectator=1";
        api.voiceRequest(actor, "/api/table-voice/presence?roomId=" + selected + query, null, (reply, error) -> {
            // A reply from a closed voice session is dropped before it can clear the reading flag.
            if (generation != voiceGeneration) return;
            voiceReading = false;
            if (!mayReadVoice() || !room.equals(selected)) return;
            if (reply != null && selected.equals(reply.optString("roomId"))) {
                // The first matching reply authorizes a spectator, enabling the controls and any
                // granted microphone.
                if (spectating && !spectatorVoiceAuthorized) {
                    spectatorVoiceAuthorized = true;
                    updateAudioControls();
                    finishGrant();
                    maintainVoice();
                }
                voiceDeniedUntil = 0;
                updateAudioControls();
                maintainVoice();
                JSONArray activityValue = TableVoice.activity(reply);
                voiceActivity = activityValue == null ? new JSONArray() : activityValue;
                paintVoice();
            } else if (error != null) {
                // 401 or 403 stops voice and blocks both controls and polling for 8 s.
                if (error.status == 401 || error.status == 403) {
                    if (spectating) spectatorVoiceAuthorized = false;
                    stopVoice();
                    voiceDeniedUntil = SystemClock.elapsedRealtime() + 8_000;
                    nextVoiceRead = voiceDeniedUntil;
                    updateAudioControls();
                    ui.postDelayed(voiceTimer, 8_000);
                    return;
                }
                // A server that rejects the spectator parameter gets the older query.
                if (error.status == 400 && !legacyVoicePresence) {
                    legacyVoicePresence = true;
                    voiceDirty = true;
                }
                voiceActivity = new JSONArray();
                paintVoice();
            }
            // A change that arrived during the poll triggers one more pass.
            if (voiceDirty) {
                voiceDirty = false;
                voiceChanged();
            }
        });
    }

    private void toggleAudio(boolean microphoneButton) {
        // The speaker toggles for everyone, and a seated choice is remembered. A seated microphone
        // tap goes to the pause helper, or asks for admission first. A spectator without
        // permission is prompted; one with permission toggles the microphone.
        if (!voiceCurrent()) return;
        if (!microphoneButton) {
            wantSpeaker = !wantSpeaker;
            if (!spectating) seatedSpeaker = wantSpeaker;
        } else if (!spectating && microphonePause != null) {
            microphonePause.tap();
            return;
        } else if (!spectating) {
            requestSeatedAdmission();
            return;
        } else if (!hasMicrophonePermission()) {
            if (!asking) {
                asking = true;
                permissionSeat = voiceContext();
                // MainActivity runs its own prompt and reports back through permissionResult with
                // a one-element result array; other hosts use the platform request.
                if (activity instanceof MainActivity) ((MainActivity) activity)
                        .requestTableMicrophone(
                                () -> permissionResult(PERMISSION,
                                        new int[]{PackageManager.PERMISSION_GRANTED}),
                                () -> permissionResult(PERMISSION,
                                        new int[]{PackageManager.PERMISSION_DENIED}));
                else activity.requestPermissions(new String[]{
                        Manifest.permission.RECORD_AUDIO}, PERMISSION);
            }
            return;
        } else {
            wantMicrophone = !wantMicrophone;
        }
        // Clearing nextVoiceOpen skips the 5 s reopen throttle for this user action.
        nextVoiceOpen = 0;
        syncVoiceTransport();
    }

    private boolean hasMicrophonePermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestSeatedAdmission() {
        if (!(activity instanceof MainActivity) || spectating
                || !voiceCurrent()) return;
        // Records the occupancy that was prompted, so maintainVoice does not ask again for the
        // same seat.
        String expected = admissionPromptedSeat = occupancy;
        ((MainActivity) activity).prepareTableVoice(
                () -> {
                    if (expected.equals(occupancy)) maintainVoice();
                });
    }

    private void maintainVoice() {
        // Seated players need host voice admission. Once admitted, one TableVoicePause per seat
        // drives the microphone; without admission the pause is closed and admission is asked for
        // once per occupancy.
        if (!voiceCurrent()) return;
        if (!spectating && activity instanceof MainActivity) {
            MainActivity host = (MainActivity) activity;
            if (host.tableVoiceAdmitted()) {
                if (microphonePause == null) {
                    String expected = occupancy;
                    microphonePause = new TableVoicePause(activity, api, actor, room,
                            () -> voiceCurrent() && !spectating
                                    && expected.equals(occupancy)
                                    && host.tableVoiceAdmitted(),
                            open -> { wantMicrophone = open; syncVoiceTransport(); },
                            state -> { microphoneState = state; paintMicrophone(); });
                    microphonePause.start();
                }
            } else {
                closeMicrophonePause();
                // Ask only once per seat.
                if (!occupancy.equals(admissionPromptedSeat)) {
                    requestSeatedAdmission();
                }
            }
        }
        syncVoiceTransport();
    }

    private void syncVoiceTransport() {
        // Seated players without admission lose any open transport.
        if (!voiceCurrent() || scene == null) return;
        if (!spectating && activity instanceof MainActivity
                && !((MainActivity) activity).tableVoiceAdmitted()) {
            if (transport != null) closeVoiceTransport();
            return;
        }
        boolean open = wantMicrophone && hasMicrophonePermission();
        if (transport == null) {
            long instant = SystemClock.elapsedRealtime();
            // A transport opens only when the microphone or the speaker is wanted, and at most
            // once every 5 s.
            if (instant < nextVoiceOpen || (!open && !wantSpeaker)) return;
            nextVoiceOpen = instant + 5_000;
            String selected = voiceContext();
            try {
                // The transport stays valid only while voice is current in the same context it
                // opened for; it can close itself through closeVoiceTransport.
                transport = new TableVoice(activity, api, room, actor, actor,
                        seat, () -> voiceCurrent() && selected.equals(voiceContext()),
                        this::closeVoiceTransport, (using, playing) -> {
                    usingMicrophone = using;
                    paintMicrophone();
                    listening = playing;
                    speaker.setActive(playing);
                    paintVoice();
                }, participants -> {
                    voiceActivity = participants;
                    paintVoice();
                }, status -> {
                    if (TableVoice.noticeStatus(status)) notice.accept(status);
                });
                transport.setEventConnection(live);
                // The transport's view is added invisibly at 1 × 1 px in the scene and hidden from
                // accessibility.
                transport.view().setAlpha(0f);
                transport.view().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                scene.addView(transport.view(), new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.END));
                // Saved mutes are applied to the new transport before audio starts.
                for (String mutedSeat : muted) transport.setOccupancyMuted(mutedSeat, true);
            } catch (RuntimeException failure) {
                closeVoiceTransport();
                notice.accept("Android no pudo abrir la voz.");
                return;
            }
        }
        transport.setMicrophone(open);
        transport.setSpeaker(wantSpeaker);
    }

    boolean requestingPermission() {
        return asking;
    }

    boolean permissionResult(int request, int[] results) {
        // Allowed only when exactly one result is granted. Results for TableVoice's own code go to
        // the transport; unknown codes return false.
        boolean allowed = results.length == 1
                && results[0] == PackageManager.PERMISSION_GRANTED;
        if (request == TableVoice.PERMISSION && transport != null) {
            transport.finishPermission(allowed);
            return true;
        }
        if (request != PERMISSION) return false;
        asking = false;
        // A grant counts only for a spectator still in the voice context that asked.
        grant = spectating && allowed && !permissionSeat.isEmpty()
                && permissionSeat.equals(voiceContext());
        permissionSeat = "";
        if (!allowed) notice.accept("Permite el micrófono para hablar. La bocina sigue disponible.");
        finishGrant();
        return true;
    }

    private void finishGrant() {
        // Runs once, as soon as the spectator's voice is current.
        if (grant && spectating && voiceCurrent()) {
            grant = false;
            wantMicrophone = true;
            syncVoiceTransport();
        }
    }

    @Override
    public void mute(String targetOccupancy) {
        // Ignores invalid ids and our own occupancy; each call flips the mute and saves the whole
        // set.
        if (!active() || !ClubProfilePolicy.uuid(targetOccupancy)
                || targetOccupancy.equals(occupancy)) return;
        boolean muting = !muted.contains(targetOccupancy);
        if (muting) muted.add(targetOccupancy);
        else muted.remove(targetOccupancy);
        preferences.edit().putStringSet(muteKey(), new HashSet<>(muted)).apply();
        if (transport != null) transport.setOccupancyMuted(targetOccupancy, muting);
        paintVoice();
    }

    private String muteKey() {
        // Keys mutes by actor and room, so each table keeps its own list.
        return "muted-seat:" + actor + ":" + room;
    }

    private void paintVoice() {
        if (preview != null) {
            // The preview gets a copy of the mute set, not the live one.
            preview.setVoiceActivity(voiceActivity, listening, new HashSet<>(muted));
        }
        JSONObject audience = TableVoice.spectatorParticipant(voiceActivity);
        // The spectator chip shows only when a spectator participant exists and voice is current.
        spectatorControl.setVisibility(audience != null && voiceCurrent() ? View.VISIBLE : View.GONE);
        if (audience != null) {
            TableVoice.paintParticipant(spectatorControl, listening,
                    muted.contains(audience.optString("seatOccupancyId")),
                    audience.optBoolean("speaking"),
                    audience.optString("username", "Unión"));
        }
    }

    void resumed() {
        // With a room it reconnects; without one it starts the lobby lookup unless one is already
        // running.
        foreground = true;
        if (!room.isEmpty()) changed();
        else if (!loading) start();
        voiceChanged();
        scheduleFallback();
    }

    void paused() {
        // Closes the stream, forgets voice confirmation and authorization, drops every pending
        // timer and stops voice; resumed rebuilds all of it.
        foreground = false;
        if (preview != null) preview.suspendMoneyMotion();
        closeTableStream();
        voiceConfirmedAt = 0;
        voiceDeniedUntil = 0;
        spectatorVoiceAuthorized = false;
        showSeatPicker();
        ui.removeCallbacksAndMessages(null);
        stopVoice();
    }

    private void stopVoice() {
        closeMicrophonePause();
        closeVoiceTransport();
    }

    private void closeMicrophonePause() {
        // Clears the field before closing the pause, so re-entrant callbacks see no pause; the
        // microphone is only repainted if a state was shown.
        TableVoicePause pause = microphonePause;
        microphonePause = null;
        if (pause != null) pause.close();
        boolean hadState = microphoneState != null;
        microphoneState = null;
        wantMicrophone = false;
        if (hadState) paintMicrophone();
    }

    private void paintMicrophone() {
        microphone.setActive(usingMicrophone);
        // The countdown and description come from the pause state; an empty countdown is shown
        // without one.
        microphone.setCountdown(microphoneState == null
                ? "" : microphoneState.countdown());
        if (microphoneState != null) {
            microphone.setContentDescription(microphoneState.description());
        }
    }

    // Advancing the generation discards presence replies from the closed voice session.
    private void closeVoiceTransport() {
        // Also clears the poll flags and activity, so the next voiceChanged can poll at once.
        voiceGeneration++;
        listening = false;
        voiceDirty = false;
        voiceReading = false;
        nextVoiceRead = 0;
        ui.removeCallbacks(voiceTimer);
        TableVoice old = transport;
        transport = null;
        if (old != null) old.close();
        usingMicrophone = false;
        paintMicrophone();
        speaker.setActive(false);
        voiceActivity = new JSONArray();
        paintVoice();
    }

    private void scheduleFallback() {
        // Picks the earliest of three deadlines: the unsure write's retry, the move receipt probe,
        // and a read when no stream is delivering. For example, a retry due in 3 s and a read due
        // in 1 s but allowed only after 2.5 s post the timer for 2.5 s.
        ui.removeCallbacks(fallback);
        if (!active() || !foreground || room.isEmpty() || loading) return;
        long instant = SystemClock.elapsedRealtime();
        long due = Long.MAX_VALUE;
        if (uncertainBody != null && !writing) {
            due = Math.min(due, uncertainRetryAt);
        }
        if (confirmedMoveVersion > 0 && !reading) {
            // After the stream probe, receipt reads also wait for readAllowedAt.
            due = Math.min(due, receiptResnapshot
                    ? Math.max(confirmedMoveProbeAt, readAllowedAt)
                    : confirmedMoveProbeAt);
        }
        if (!reading && !tableStreamReady && !tableStreamConnecting) {
            long readDue = nextFallbackRead == 0 ? instant : nextFallbackRead;
            // A future next-hand time wakes a read 140 ms after it.
            if (nextHandProbeAt > 0 && nextHandProbeAt >= instant) {
                // Wake just after the server's next-hand time.
                readDue = Math.min(readDue, nextHandProbeAt + 140);
            }
            due = Math.min(due, Math.max(readAllowedAt, readDue));
        }
        if (due != Long.MAX_VALUE) {
            ui.postDelayed(fallback, Math.max(0, due - instant));
        }
    }

    private void fallback() {
        // Handles one thing per tick, in order: replaying an unsure write, probing a move receipt,
        // then a plain read; it always rearms the timer.
        if (!active() || !foreground || loading) return;
        long instant = SystemClock.elapsedRealtime();
        if (uncertainBody != null && !writing && instant >= uncertainRetryAt) {
            String operation = uncertainAction;
            JSONObject body = uncertainBody;
            // Clearing uncertainBody first lets submit accept the replay, which keeps the same
            // body and requestId.
            uncertainBody = null;
            // Replay only while the table is still at the command's version.
            if (body.optLong("version") == version) {
                submit(operation, version, body);
            } else {
                clearUncertainAction();
            }
        } else if (confirmedMoveVersion > 0 && !reading
                && instant >= confirmedMoveProbeAt) {
            // First reopen the stream once, then fall back to full table reads.
            if (!receiptResnapshot && !tableStreamUnavailable) {
                // The first probe reopens the stream and checks again after 4 s; later probes read
                // the table as the read throttle allows.
                receiptResnapshot = true;
                confirmedMoveProbeAt = instant + 4_000;
                reopenTableStream();
            } else if (instant >= readAllowedAt) {
                receiptResnapshot = true;
                confirmedMoveProbeAt = instant
                        + DominoRecoveryPolicy.fullReadDelay(
                        phase, readFailures, networkAvailable);
                readTable();
            } else confirmedMoveProbeAt = readAllowedAt;
        } else if (!reading && !tableStreamReady && !tableStreamConnecting
                && instant >= readAllowedAt) {
            // A passed next-hand probe is cleared so it does not keep waking reads.
            if (nextHandProbeAt <= instant) nextHandProbeAt = 0;
            readTable();
        }
        scheduleFallback();
    }

    void requestExit() {
        if (!active()) return;
        // Spectators and seatless views just close. A pending action blocks leaving, and a stand
        // already scheduled closes the screen.
        if (spectating || occupancy.isEmpty()) {
            dismiss.run();
            return;
        }
        if (!canSubmitStand(occupancy)) {
            notice.accept("Comprueba la acción pendiente antes de salir.");
            return;
        }
        if (standScheduled()) {
            dismiss.run();
            return;
        }
        // Tables without stand support leave the seat now.
        if (!standSupported()) {
            exitConfirmed();
            return;
        }
        // Leaving schedules a stand after the current hand.
        JSONObject request = request("roomId", room, "version", version,
                "seatOccupancyId", occupancy, "timing", "afterHand");
        // Remembered so the stand's receipt closes the screen.
        backStandRequest = request.optString("requestId");
        submit("stand", version, request);
    }

    private boolean standSupported() {
        // True only when the table sets standSupported.
        return currentTable != null && currentTable.optBoolean("standSupported");
    }

    private boolean canStand() {
        // Standing applies to a valid seat when the table supports it, or in the waiting and
        // finished phases.
        return !spectating && currentTable != null
                && ClubProfilePolicy.uuid(occupancy)
                && (standSupported() || phase.equals("waiting")
                || phase.equals("finished"));
    }

    private boolean standScheduled() {
        // Reads standAfterHand from our own player entry; a null table gives false.
        JSONObject own = ownSeatPlayer(currentTable);
        return own != null && own.optBoolean("standAfterHand");
    }

    private boolean playingCurrentHand() {
        JSONObject own = ownSeatPlayer(currentTable);
        // A player waiting for the next round is not in the current hand.
        return phase.equals("playing") && own != null
                && !own.optBoolean("waitingForNextRound");
    }

    private boolean canSubmitStand(String expectedOccupancy) {
        // Requires an idle seat: no write, stand, load or unsure write pending, and the same
        // occupancy as when the button was drawn.
        return active() && foreground && canStand()
                && expectedOccupancy.equals(occupancy) && !exiting
                && !writing && !standSubmitting && !loading
                && uncertainBody == null;
    }

    private void paintStandButton() {
        // Hidden when standing does not apply; otherwise drawn with the in-hand, scheduled and
        // enabled states.
        boolean visible = canStand();
        standButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            standButton.render(playingCurrentHand(), standScheduled(),
                    canSubmitStand(occupancy));
        }
    }

    private void confirmStandNow(String expected) {
        // Captures whether the player was in a hand and the round number, so a confirm made after
        // a new hand began is refused.
        boolean inHand = playingCurrentHand();
        int round = currentTable.optInt("roundNumber");
        String message = inHand
                ? "Pierdes la apuesta de esta mano y dejas el asiento. Las fichas que queden en la mesa volverán a tu saldo de juego."
                : "Las fichas que queden en la mesa volverán a tu saldo de juego.";
        showStandDialog(new AlertDialog.Builder(activity)
                .setTitle("Levantarme ahora")
                .setMessage(message)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Levantarme", (input, selected) -> {
                    // The hand may have changed while the dialog was open.
                    if (!canSubmitStand(expected)) return;
                    if (playingCurrentHand() && (!inHand
                            || currentTable.optInt("roundNumber") != round)) {
                        notice.accept("Empezó otra mano. Revisa la mesa antes de levantarte.");
                        return;
                    }
                    if (standSupported()) {
                        submitStand("now");
                    } else {
                        exitConfirmed();
                    }
                })
                .create());
    }

    private void showStandDialog(AlertDialog dialog) {
        // Like the other dialogs, the field is cleared only if no newer dialog replaced it.
        exitDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (exitDialog == dialog) exitDialog = null;
        });
        NativeActionSheet.showImmersive(dialog);
    }

    private void submitStand(String timing) {
        // Stands at the current version with the current occupancy and the given timing.
        submit("stand", version, request("roomId", room, "version", version,
                "seatOccupancyId", occupancy, "timing", timing));
    }

    private void exitConfirmed() {
        // exiting blocks writes and resume while leaving. Success clears recovery, room and
        // occupancy before closing; an error restores the stand button and refreshes.
        if (!active() || exiting) return;
        exiting = true;
        paintStandButton();
        stopVoice();
        leave(room, version, occupancy, error -> {
            if (!active()) return;
            exiting = false;
            if (error != null) {
                paintStandButton();
                notice.accept(error.getMessage());
                changed();
                return;
            }
            recovery.clear();
            occupancy = "";
            room = "";
            dismiss.run();
        });
    }

    void close() {
        // Runs once. closed makes active() false, so every pending callback returns early;
        // dialogs, timers, stream and voice are released.
        if (closed) return;
        closed = true;
        closeTableStream();
        if (exitDialog != null) exitDialog.dismiss();
        if (rematchDialog != null) rematchDialog.dismiss();
        if (seatDialog != null) seatDialog.dismiss();
        if (seatList != null) seatList.dismiss();
        ui.removeCallbacksAndMessages(null);
        stopVoice();
    }

    private void leave(String target, long expected, String targetOccupancy,
            Consumer<NativeApi.ApiError> consumer) {
        // An invalid room, a version below 1 or a missing occupancy skips the request and reports
        // success as a null error.
        if (!ClubProfilePolicy.uuid(target) || expected < 1
                || !ClubProfilePolicy.uuid(targetOccupancy)) {
            consumer.accept(null);
            return;
        }
        sendLeave(stakesSupported ? request("roomId", target, "version", expected,
                "seatOccupancyId", targetOccupancy)
                        : request("roomId", target, "version", expected), true, error -> {
            // Only a 409 is retried, after reading the table.
            if (error == null || error.status != 409) { consumer.accept(error); return; }
            // On a version conflict, retry at the table's current version if the seat is still ours.
            api.dominoRequest(actor, ROUTE + "table?roomId=" + target, null, (reply, failure) -> {
                JSONObject table = reply == null ? null : reply.optJSONObject("table");
                if (failure != null || table == null || !target.equals(table.optString("id"))) {
                    consumer.accept(error);
                    return;
                }
                String currentOccupancy = seatOccupancy(table);
                // If our occupancy is gone, the leave already happened and is reported as success.
                if (currentOccupancy.isEmpty()) { consumer.accept(null); return; }
                // Mid-hand the conflict is not retried.
                if ("playing".equals(table.optString("phase"))) {
                    consumer.accept(error);
                    return;
                }
                long current = table.optLong("version");
                // Retries once at the newer version if the seat is still ours.
                if (targetOccupancy.equals(currentOccupancy) && current > expected) {
                    sendLeave(stakesSupported ? request("roomId", target, "version", current,
                                    "seatOccupancyId", targetOccupancy)
                                    : request("roomId", target, "version", current),
                            true, consumer);
                } else consumer.accept(error);
            });
        });
    }

    private void sendLeave(JSONObject body, boolean retry,
            Consumer<NativeApi.ApiError> consumer) {
        api.dominoRequest(actor, ROUTE + "leave", body, (reply, error) -> {
            // An ambiguous failure resends the same body, with the same requestId, once.
            if (retry && ambiguous(error)) { sendLeave(body, false, consumer); return; }
            consumer.accept(error);
        });
    }

    private void failOpen(String message) {
        // Shows the message and closes the table screen.
        notice.accept(message);
        dismiss.run();
    }

    private boolean active() {
        // False after close() or once the host reports the screen as no longer current.
        return !closed && current.getAsBoolean();
    }

    private static JSONObject request(Object... values) {
        // Adds a random requestId, so replays that reuse the body keep the same id while new
        // requests get a fresh one.
        JSONObject out = payload(values);
        try { return out.put("requestId", UUID.randomUUID().toString()); }
        catch (JSONException failure) { throw new IllegalStateException(failure); }
    }

    private static JSONObject payload(Object... values) {
        JSONObject out = new JSONObject();
        // Reads the values as key and value pairs, for example ("roomId", id, "version", 3).
        try { for (int index = 0; index < values.length; index += 2) {
            out.put((String) values[index], values[index + 1]); } }
        catch (JSONException failure) { throw new IllegalArgumentException(failure); }
        return out;
    }
}
