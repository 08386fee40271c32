/*
 * Builds and drives a shared baccarat lobby and a fullscreen table dialog on top of NativeApi for
 * one actor. A single table stream, opened by ensureStream and invalidated by stopStream through
 * streamTicket, delivers frames that are parsed into projection and scene. Those frames then
 * update the lobby rows through renderLobby and, while the dialog shows, the board, the action
 * buttons and the voice controls through renderTable and syncVoice. User actions go through mutate
 * or dedicated requests, all gated by actionable() and the writing and joining flags; the version
 * from each server receipt is held in awaitVersion so controls stay disabled until a frame at
 * least that new arrives. Host lifecycle calls (view, resumed, paused, close) start and stop the
 * stream, clock, sound and voice, and changingDialog separates code-driven dialog replacement from
 * the user closing the table.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BaccaratSharedPanel {

    /**
     * Asynchronous gate run before a plain seat join. join() passes the table id and a supplier
     * that is true only while the same table is still shown and connected. ready receives a voice
     * admission key, which is added to the join payload only when non-null and non-empty; error
     * receives a message that is shown as status.
     */
    interface SeatAdmission {
        void prepare(String roomId, BooleanSupplier stillCurrent,
                     Consumer<String> ready, Consumer<String> error);
    }

    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    /**
     * Host-supplied liveness check; active() needs it true and disposed false, so every pending
     * callback that checks active() stops acting once the host reports false.
     */
    private final BooleanSupplier current;
    private final boolean dark;
    private final Runnable onClose;
    /**
     * Main-looper handler for the 250 ms status tick and for deferred posts; pulse is one fixed
     * Runnable so removeCallbacks(pulse) can cancel the pending tick without touching other posts.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable pulse = this::tick;
    /**
     * Lobby rows keyed by room id and reused across frames, so each table keeps its views and its
     * expanded state; insertion order does not decide display order, renderLobby positions the
     * views itself.
     */
    private final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
    private final SeatProfilePhotos.Cache photoCache = new SeatProfilePhotos.Cache();
    private final NativeTableSound sound = new NativeTableSound();
    private SeatProfilePhotos photos;
    private SeatAdmission admission;
    private TableVoicePause microphonePause;
    private TableVoicePause.State microphoneState;
    private boolean observerPermissionRequested;
    /**
     * voiceIdentity is "roomId:occupancy" or "roomId:observer" for the live TableVoice, empty when
     * none. voicePreferenceIdentity remembers for which identity wantSpeaker was last defaulted,
     * admissionPromptedVoice stops repeated admission prompts for one identity, and
     * observerMicrophoneIntent marks an observer identity waiting to turn the microphone on after
     * permission.
     */
    private String voiceIdentity = "", voicePreferenceIdentity = "",
            admissionPromptedVoice = "", observerMicrophoneIntent = "";
    private boolean management;
    private boolean lobbyCompact;
    private ClubLobbyTheme lobbyTheme;
    private LobbyTableOrder tableOrder;
    private final AppPalette colors;

    private LinearLayout lobby, list;
    private TextView section, lobbyStatus;
    private Button lobbyRetry;
    private Dialog dialog;
    private LinearLayout tableRoot, actions, seatButtons;
    private HorizontalScrollView seatScroll;
    private TextView rosterStatus;
    private NativeApi.TableStream stream;
    /**
     * streamTicket grows on every stopStream so callbacks of a closed stream are ignored; received
     * is the elapsedRealtime of the last good frame, fed to scene.status for countdowns;
     * awaitVersion is the version of the last receipt, and action buttons stay disabled while it
     * exceeds scene.version.
     */
    private long streamTicket, received, awaitVersion;
    /**
     * writing and joining mark requests in flight and both make actionable() false; changingDialog
     * marks dismissals made by this code; exitAfterReceipt makes a successful stand close the
     * table; inGameOnly and hideFull are lobby filters.
     */
    private boolean connected, foreground = true, writing, joining,
            usingMicrophone, listening, wantSpeaker, disposed,
            changingDialog, exitAfterReceipt, inGameOnly, hideFull;
    private boolean voiceEventConnection; private TableVoice voice; private FrameLayout voiceHost; private TableAudioButton mic, speaker;
    private ImageButton locationPin;
    private TableLocationAdvisory.Snapshot tableLocation;
    private BaccaratSharedProjection projection;
    private BaccaratSharedScene scene, lastResult; private String lastResultClub = "";
    /**
     * seatAfterWatch holds the room id of a watch started from a Sentarse button, so the first
     * shown frame of that room continues into join; query is stored trimmed and lower-cased.
     */
    private String seatAfterWatch = "", club = "", room = "", query = "", actionKey = "", lobbyNoticeKey = "";
    private Runnable onLobbyChanged = () -> { };
    private Button resultDetails;
    private BaccaratSharedView board;
    private TextView tableStatus, wallet, voiceStatus;
    private Button retry;
    private TableStandButton stand;
    private JSONObject rawRoom; private AlertDialog information; private String operationError = "";
    /**
     * Does nothing until setTableMove supplies a real commit; the drag callback built in view()
     * reads this field at call time.
     */
    private LobbyTableOrder.Commit lobbyMove = (lifetime, id, temporaryOrder,
            permanentOrder, referenceRoomId, before) -> { };

    /**
     * Sound is enabled from the activity's gameSound preference, default true; resumed() reads the
     * same preference again so a change made while paused takes effect.
     */
    BaccaratSharedPanel(Activity activity, NativeApi api, String actor,
                    BooleanSupplier current, boolean dark, Runnable onClose) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.current = current;
        this.dark = dark;
        this.onClose = onClose;
        this.colors = AppPalette.of(dark);
        this.lobbyTheme = new ClubLobbyTheme(activity, dark);
        sound.attach(activity);
        sound.enable(activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("gameSound", true));
    }

    /**
     * No-op when the flag is unchanged. Otherwise relabels the section header if the lobby exists
     * and re-renders rows, since management decides edit, delete, grip and sit visibility in each
     * row.
     */
    void setManagement(boolean management) {
        if (this.management == management) return;
        this.management = management;
        if (section != null) section.setText(management
                ? "Mesas de la Unión · Bacará" : "Mesas de jugadores");
        renderLobby();
    }

    void setSeatAdmission(SeatAdmission admission) { this.admission = admission; }

    /**
     * A null theme is ignored. Any change drops every cached Row and its views, because Row reads
     * lobbyTheme and lobbyCompact only when it is built (heading style, preview height 250 or 210
     * dp); renderLobby then builds fresh rows.
     */
    void setLobbyPresentation(ClubLobbyTheme theme, boolean compact) {
        if (theme == null || (lobbyTheme == theme && lobbyCompact == compact)) return;
        lobbyTheme = theme; lobbyCompact = compact; rows.clear();
        if (list != null) list.removeAllViews(); renderLobby();
    }

    void setTableMove(LobbyTableOrder.Commit move) {
        lobbyMove = move;
    }

    /**
     * Returns -1 before the first frame; every lifetime other than "permanent" maps to the
     * temporary order version. renderLobby allows dragging only when this is non-negative.
     */
    long orderVersion(String lifetime) {
        return projection == null ? -1
                : "permanent".equals(lifetime) ? projection.permanentOrder
                : projection.temporaryOrder;
    }

    /**
     * Forces a new stream even when the current one is running, by closing it first, so the
     * catalogue is fetched again from scratch.
     */
    void refreshCatalogue() {
        if (!active() || !foreground) return;
        stopStream(); ensureStream();
    }

    void setOnLobbyChanged(Runnable onChanged) {
        this.onLobbyChanged = onChanged == null ? () -> { } : onChanged;
    }

    /**
     * Accepts an empty club, the management marker or a UUID and throws for anything else. The
     * lobby views are built once and reused on later calls; each call ends by making sure a stream
     * for the current club is open.
     */
    View view(String selectedClub) {
        if (!selectedClub.isEmpty()
                && !"@management".equals(selectedClub)
                && !ClubProfilePolicy.uuid(selectedClub))
            throw new IllegalArgumentException("Invalid selected club");
        // Switching club resets projection, the stored result, rows, room and the stream, so
        // nothing from the previous club can appear before the new club's first frame.
        if (!club.equals(selectedClub)) {
            closeInformation();
            club = selectedClub;
            projection = null;
            lastResult = null; lastResultClub = "";
            rows.clear();
            if (list != null) list.removeAllViews();
            room = "";
            stopStream();
        }
        foreground = true;
        if (lobby == null) {
            lobby = new LinearLayout(activity);
            lobby.setOrientation(LinearLayout.VERTICAL);
            lobbyStatus = text("Conectando con las mesas de Bacará…", 12, false);
            lobby.addView(lobbyStatus);
            lobbyRetry = button("Reintentar el mismo envío", this::retryOriginal);
            lobbyRetry.setVisibility(View.GONE);
            lobby.addView(lobbyRetry);
            list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            section = text(management
                    ? "Mesas de la Unión · Bacará" : "Mesas de jugadores", 12, false);
            section.setPadding(dp(8), dp(5), 0, dp(4));
            lobby.addView(section);
            ScrollView tableScroll = new ScrollView(activity);
            tableScroll.setFillViewport(false);
            tableScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            lobbyTheme.styleTableScroll(tableScroll);
            // The drag gate needs management mode and actionable(), and the move callback goes
            // through lobbyMove when it fires, so a later setTableMove takes effect without
            // rebuilding the order helper; renderLobby is its redraw hook.
            tableOrder = new LobbyTableOrder(tableScroll, list,
                    lobbyTheme.accent, () -> management && actionable(),
                    (lifetime, target, temporary, permanent, before, versions) ->
                            lobbyMove.move(lifetime, target, temporary, permanent,
                                    before, versions),
                    this::renderLobby);
            tableScroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
            lobby.addView(tableScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        ensureStream();
        return lobby;
    }

    /**
     * Reopens the stream only when it is absent, stopped or has not delivered a frame since
     * connecting; unlike refreshCatalogue it leaves a healthy stream alone.
     */
    void refresh() {
        if (!active() || !foreground) return;
        if (stream == null || !stream.running() || !connected) ensureStream();
    }

    /**
     * A null query becomes empty, which disables name matching in renderLobby.
     */
    void filters(boolean startedOnly, boolean hideFull, String query) {
        inGameOnly = startedOnly;
        this.hideFull = hideFull;
        this.query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        renderLobby();
    }

    /**
     * In management mode the manage permission counts, otherwise the create permission; false
     * before the first frame and while any request is in flight.
     */
    boolean canCreate() {
        return projection != null
                && (management ? projection.canManage : projection.canCreate)
                && actionable();
    }

    /**
     * -1 means no data yet; otherwise counts rooms with at least one seated player, ignoring the
     * lobby filters.
     */
    int occupiedTableCount() {
        if (projection == null) return -1;
        int count = 0;
        for (BaccaratSharedProjection.Room table : projection.rooms) {
            if (table.seated > 0) count++;
        }
        return count;
    }

    boolean showing() { return dialog != null && dialog.isShowing(); }

    /**
     * True only while the dialog shows roomId and the actor has no seat in it.
     */
    boolean isObserving(String roomId) {
        return showing() && scene != null && scene.yourSeat < 0
                && room.equals(roomId);
    }

    void seatingChanged() {
        if (showing()) renderTable();
        renderLobby();
    }

    /**
     * Automatic seating exists only when the host activity is MainActivity; other hosts always get
     * the plain join path.
     */
    private boolean automaticSeating() {
        return activity instanceof MainActivity
                && ((MainActivity)activity).automaticSeating();
    }

    /**
     * The raw room JSON of the last frame, offered only while the table dialog is showing.
     */
    JSONObject locationTable() {
        return showing() ? rawRoom : null;
    }

    /**
     * Empty when not seated at the shown table.
     */
    String ownRoom() {
        return scene != null && scene.yourSeat >= 0 ? scene.id : "";
    }

    /**
     * Reads the occupancy of the player at yourSeat; empty when not seated.
     */
    String ownOccupancy() {
        return scene != null && scene.yourSeat >= 0
                ? scene.players.get(scene.yourSeat).occupancyId : "";
    }

    boolean resumeOwnSeat(String roomId, String occupancy) {
        return resumeOwnSeat(roomId, occupancy, false);
    }

    /**
     * Set by resumeOwnSeat and consumed by confirmReturningSeat on the next shown frame. While
     * returnOccupancy is non-empty, a frame whose own seat is gone or holds another occupancy
     * closes the dialog.
     */
    private String returnOccupancy = "";
    private boolean cancelStandOnReturn;

    /**
     * Refuses when inactive, in background, either id is not a UUID, or a table is already
     * showing. Otherwise drops any planned offer and exit, clears scene state, sets awaitVersion
     * to 0 so the first frame can enable actions, and opens the dialog before ensureStream, which
     * reads room to scope the stream.
     */
    boolean resumeOwnSeat(String roomId, String occupancy,
                          boolean cancelStand) {
        if (!active() || !foreground
                || !ClubProfilePolicy.uuid(roomId)
                || !ClubProfilePolicy.uuid(occupancy) || showing())
            return false;
        clearPreparedOffer();
        exitAfterReceipt = false;
        returnOccupancy = occupancy; cancelStandOnReturn = cancelStand;
        room = roomId; scene = null; rawRoom = null; awaitVersion = 0;
        stopStream(); openDialog(); ensureStream();
        return true;
    }

    /**
     * Runs on every shown frame but acts at most once per resume, because it clears both return
     * fields first. The stand cancel is posted, then checked against the scene current at that
     * time: it sends standAfterHand false only if the seat is still ours with the same occupancy,
     * an exit is still scheduled, and LEAVE is allowed.
     */
    private void confirmReturningSeat() {
        String expectedRoom = room;
        String expectedOccupancy = returnOccupancy;
        returnOccupancy = "";
        boolean cancelStand = cancelStandOnReturn;
        cancelStandOnReturn = false;
        if (!cancelStand || expectedOccupancy.isEmpty()) return;
        clock.post(() -> {
            if (!actionable() || !showing()
                    || !expectedRoom.equals(ownRoom())
                    || !expectedOccupancy.equals(ownOccupancy())
                    || !scene.players.get(scene.yourSeat).exitAfterHand
                    || !scene.allows(BaccaratSharedScene.Action.LEAVE))
                return;
            try {
                mutate("stand", command().put("standAfterHand", false));
            } catch (JSONException impossible) { throw new AssertionError(impossible); }
        });
    }

    /**
     * Stores the snapshot so later roster renders use it, and forwards it to the board and the
     * location pin; a null snapshot clears the pin's own state.
     */
    void locationStatus(TableLocationAdvisory.Snapshot snapshot) {
        tableLocation = snapshot;
        if (board != null) board.locationStatus(snapshot);
        TableLocationBadge.controlState(locationPin, snapshot == null ? null : snapshot.own);
        if (showing() && scene != null) renderRosterStatus();
    }

    /**
     * Stretches the dialog window to match both dimensions again after a window size change, then
     * relayouts and redraws the board.
     */
    void resizeForWindow() {
        if (!showing() || dialog.getWindow() == null) return;
        dialog.getWindow().setLayout(-1, -1);
        board.requestLayout();
        board.invalidate();
    }

    /**
     * Amounts are formatted through ChipDisplay at render time, so a currency change needs a full
     * lobby and table redraw.
     */
    void currencyChanged() {
        renderLobby();
        if (scene != null) { renderTable(); board.invalidate(); }
    }

    /**
     * Remembered so a TableVoice created later in syncVoice starts with the same event connection
     * state.
     */
    void setVoiceEventConnection(boolean connected) {
        voiceEventConnection = connected;
        if (voice != null) voice.setEventConnection(connected);
    }

    /**
     * Ignored unless the table is shown in foreground; the voice and microphone pause objects then
     * re-read their state.
     */
    void voiceChanged() {
        if (!active() || !foreground || !showing()) return;
        if (voice != null) voice.signalChanged();
        if (microphonePause != null) microphonePause.refresh();
    }

    /**
     * Only the bank seat and the point seat get photos. The bank falls back to incumbentBankSeat
     * when no bank is chosen, and the point is skipped when it is that same seat; for example
     * bankSeat -1, incumbentBankSeat 2, pointSeat 2 sends just seat 2. force is true for the first
     * frame after connecting.
     */
    void refreshSeatPhotos(boolean force) {
        if (photos == null || rawRoom == null || scene == null
                || !active() || !foreground || !showing()) return;
        JSONArray seats = rawRoom.optJSONArray("players");
        if (seats == null) return;
        JSONArray visible = new JSONArray();
        int bank = scene.bankSeat >= 0 ? scene.bankSeat : scene.incumbentBankSeat;
        if (bank >= 0) visible.put(seats.optJSONObject(bank));
        if (scene.pointSeat >= 0 && scene.pointSeat != bank)
            visible.put(seats.optJSONObject(scene.pointSeat));
        try {
            photos.refresh(new JSONObject().put("players", visible), force);
        } catch (JSONException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Does nothing after close(). Restarts stream and sound, and the status tick only when the
     * table dialog is still up.
     */
    void resumed() {
        if (disposed) return;
        foreground = true;
        sound.enable(activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("gameSound", true));
        ensureStream();
        if (showing()) startClock();
    }

    /**
     * Tears down what depends on being visible but keeps projection, scene and the dialog, so
     * resumed() can reconnect into the same table; the board shows its reconnecting state
     * meanwhile.
     */
    void paused() {
        foreground = false;
        stopStream();
        closeVoice();
        clock.removeCallbacks(pulse);
        sound.close();
        if (board != null) board.reconnecting();
    }

    /**
     * Treated the same as a pause.
     */
    void stopped() { paused(); }

    void close() {
        closeInformation();
        clearPreparedOffer();
        if (tableOrder != null) tableOrder.close();
        lastResult = null;
        lastResultClub = "";
        // disposed makes active() false from here on. The dismiss listener runs later, once dialog
        // is null, so it neither reopens the stream nor calls onClose.
        disposed = true; foreground = false;
        observerMicrophoneIntent = ""; stopStream(); closeVoice();
        clock.removeCallbacksAndMessages(null); sound.close();
        if (photos != null) photos.clear();
        if (board != null) board.clear();
        changingDialog = true;
        if (dialog != null) dialog.dismiss();
        dialog = null; changingDialog = false;
    }

    /**
     * False forever after close(), or whenever the host's supplier says this panel is no longer
     * current.
     */
    boolean active() { return !disposed && current.getAsBoolean(); }

    /**
     * Gate for every user action: a running stream that has delivered a frame since connecting,
     * foreground, no write or join in flight, and no pending request that api holds for actor.
     */
    private boolean actionable() {
        return active() && foreground && connected && stream != null && stream.running()
                && !writing && !joining && !api.hasPending(actor);
    }

    /**
     * Incrementing the ticket before closing makes any late callback of the old stream compare
     * unequal and return.
     */
    private void stopStream() {
        streamTicket++; connected = false;
        if (stream != null) stream.close(); stream = null;
    }

    /**
     * The ticket is captured after stopStream, so this listener serves only this stream. The
     * stream is scoped by club and room; with room empty it serves the lobby alone.
     */
    private void ensureStream() {
        if (!active() || !foreground) return;
        if (stream != null && stream.running()) return;
        stopStream();
        long ticket = streamTicket;
        stream = api.openBaccaratStream(actor, club, room, new NativeApi.TableFrames() {
            @Override public void tableFrame(JSONObject frame) {
                if (!active() || !foreground || ticket != streamTicket) return;
                try {
                    // Parsing happens before any field changes, so a frame that throws leaves the
                    // previous projection and scene in place and only marks the connection lost.
                    BaccaratSharedProjection next =
                            BaccaratSharedProjection.read(frame, actor, club, room);
                    // first is true for the first good frame after a connect; it forces the photo
                    // refresh and always notifies lobby listeners.
                    boolean first = !connected;
                    projection = next; connected = true;
                    rawRoom = frame.optJSONObject("room");
                    scene = next.table;
                    captureResult();
                    received = SystemClock.elapsedRealtime();
                    renderLobby();
                    if (showing()) {
                        // The open table closes when it no longer appears in the frame, or when a
                        // resumed seat's occupancy is no longer ours. The dismiss listener runs
                        // later, once dialog is null, so it keeps off its user-close path and
                        // onClose is not called. The stream is then reopened without a room, so
                        // the lobby keeps updating.
                        if (scene == null || (!returnOccupancy.isEmpty()
                                && (scene.yourSeat < 0 || !returnOccupancy
                                .equals(scene.players.get(scene.yourSeat)
                                        .occupancyId)))) {
                            returnOccupancy = "";
                            cancelStandOnReturn = false;
                            changingDialog = true;
                            dialog.dismiss();
                            dialog = null;
                            changingDialog = false;
                            closeVoice();
                            room = "";
                            stopStream();
                            ensureStream();
                            return;
                        }
                        confirmReturningSeat();
                        board.accept(scene);
                        refreshSeatPhotos(first);
                        renderTable();
                        syncVoice();
                        // A watch started from "Sentarse" continues into seating once the table is shown.
                        if (room.equals(seatAfterWatch)) {
                            seatAfterWatch = "";
                            clock.post(() -> {
                                if (automaticSeating() && scene != null
                                        && scene.yourSeat < 0) join();
                            });
                        }
                    }
                    // Listeners fire on the first frame and afterwards only when the catalogue key
                    // changes, for example a room's seated count going from 2 to 3, not on every
                    // game update.
                    String key = catalogueKey(next);
                    if (!first && key.equals(lobbyNoticeKey)) return;
                    lobbyNoticeKey = key;
                    onLobbyChanged.run();
                } catch (RuntimeException invalid) {
                    connected = false;
                    showStatus("No se pudo comprobar la mesa. Conservamos la vista; vuelve a conectar.");
                }
            }
            // Unlike frames, failures are not filtered by foreground. The message is chosen by
            // failure kind and the board keeps its last scene in its reconnecting state.
            @Override public void tableFailure(NativeApi.TableStreamFailure failure) {
                if (!active() || ticket != streamTicket) return;
                connected = false;
                if (board != null) board.reconnecting();
                showStatus(failure == NativeApi.TableStreamFailure.UNAVAILABLE
                        ? "El servidor todavía no tiene Bacará compartido."
                        : failure == NativeApi.TableStreamFailure.DENIED
                        ? "La sesión o el acceso a esta mesa cambió."
                        : "Reconectando… conservamos la mesa.");
                if (showing()) renderTable();
            }
            @Override public void tableConnection(boolean active) { }
        });
    }

    /**
     * Goes to the table status while the dialog shows, otherwise to the lobby status, where it
     * also reveals the retry button if a request is pending.
     */
    private void showStatus(String value) {
        if (showing() && tableStatus != null) tableStatus.setText(value);
        else if (lobbyStatus != null) {
            lobbyStatus.setText(value);
            lobbyStatus.setVisibility(View.VISIBLE);
            if (lobbyRetry != null)
                lobbyRetry.setVisibility(api.hasPending(actor) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Joins only lobby-relevant fields, such as "c:true:false|r1:2:6:true:permanent:", so the key
     * moves on seating, capacity, permission, lifetime or block-reason changes but not on game
     * progress.
     */
    private String catalogueKey(BaccaratSharedProjection next) {
        StringBuilder key = new StringBuilder(next.clubId).append(':')
                .append(next.canCreate).append(':').append(next.canManage);
        for (BaccaratSharedProjection.Room table : next.rooms) {
            key.append('|').append(table.id).append(':').append(table.seated)
                    .append(':').append(table.capacity).append(':')
                    .append(table.canEdit).append(':').append(table.lifetime)
                    .append(':').append(table.manageBlockedReason);
        }
        return key.toString();
    }

    /**
     * Skips setText when the text is equal, which avoids redundant updates on the 250 ms tick.
     */
    private void label(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    /**
     * Keeps the latest confirmed finished scene of the open room, so its result can still be
     * reviewed after the next hand starts; lastResultClub ties it to the club.
     */
    private void captureResult() {
        if (scene == null || !scene.resultConfirmed
                || scene.phase != BaccaratSharedScene.Phase.FINISHED
                || !room.equals(scene.id)) return;
        lastResult = scene;
        lastResultClub = club;
    }

    /**
     * Shown only for a result of the currently open room and club. The detail text is followed by
     * a result-only board built from the stored scene, and the board is cleared when the dialog
     * goes away.
     */
    private void showResult() {
        if (!active() || !foreground || !showing()
                || lastResult == null || !room.equals(lastResult.id)
                || !club.equals(lastResultClub)) return;
        closeInformation();
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(10), dp(16), dp(10));
        body.addView(text(lastResult.resultDetail(), 14, true));
        BaccaratSharedView view = new BaccaratSharedView(activity, dark);
        view.setResultOnly(true);
        view.accept(lastResult);
        body.addView(view, new LinearLayout.LayoutParams(-1, dp(300)));
        ScrollView scroll = new ScrollView(activity); scroll.addView(body);
        information = new AlertDialog.Builder(activity,
                dark ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Resultado de la mano").setView(scroll)
                .setPositiveButton("Cerrar", null).create();
        information.setCanceledOnTouchOutside(true);
        information.setOnDismissListener(finished -> { view.clear(); information = null; });
        information.show();
    }

    /**
     * The scene is read once so the help text and the acceptance details come from the same
     * snapshot.
     */
    private void showHelp() {
        if (!active() || !foreground || !showing()) return;
        BaccaratSharedScene currentScene = scene;
        String own = currentScene == null ? "" : "\n\nEn esta mesa\n" + currentScene.acceptanceDetails();
        showInformation("Los cinco pasos de Bacará",
                "1 · Elegir banca. Se descubre una carta por jugador y se repiten las vueltas hasta la primera J, Q o K. Sólo al inicio hay 15 segundos.\n\n"
                + "2 · Proponer apuesta. La Banca propone una cantidad.\n\n"
                + "3 · Aceptar apuesta. Por orden, cada jugador acepta una parte, todo lo que falte si puede, o No aceptar. El primero que acepta es el Punto y representa a ese grupo.\n\n"
                + "4 · Jugar cartas. La Banca puede brindar una carta. Con 8 o 9 también puede virarse para resolver. Si brinda, decide el Punto; con 8 o 9 puede no pedir o resolver. "
                + "Si el Punto pide otra carta, todos la ven sobre el paño.\n\n"
                + "5 · Resultado. Se muestran las cartas, los totales y quién ganó. Si gana la Banca puede recoger el premio o dejarlo en el bote para que los demás decidan si lo aceptan en la siguiente mano. En empate se conservan las apuestas y se vuelve a repartir.\n\n"
                + "Oferta es lo propuesto. Aceptado suma lo que aceptaron los demás. Falta todavía no forma parte del bote. Bote en juego suma los dos lados de la parte aceptada."
                + own);
    }

    /**
     * The dismiss listener compares against created, so a dialog dismissed after being replaced
     * does not clear the newer dialog's reference.
     */
    private void showInformation(String title, String message) {
        closeInformation();
        ScrollView scroll = new ScrollView(activity);
        TextView body = text(message, 14, false);
        body.setPadding(dp(16), dp(10), dp(16), dp(10));
        scroll.addView(body);
        AlertDialog created = new AlertDialog.Builder(activity,
                dark ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("Cerrar", null)
                .create();
        information = created;
        created.setOnDismissListener(finished -> {
            if (information == created) information = null;
        });
        created.show();
    }

    /**
     * The field is nulled before dismissing, so a dismiss listener that compares with information
     * sees no match.
     */
    private void closeInformation() {
        AlertDialog old = information; information = null;
        if (old != null) old.dismiss();
    }

    /**
     * Skipped before the lobby exists, before the first frame, and while a drag is in progress so
     * rows do not move under the finger. Visible rows are placed by index, draggable ones are
     * handed to tableOrder, and rows not seen in this pass are removed with their views.
     */
    private void renderLobby() {
        if (list == null || projection == null || tableOrder.dragging()) return;
        HashSet<String> seen = new HashSet<>();
        ArrayList<LobbyTableOrder.Item> ordered = new ArrayList<>();
        ArrayList<BaccaratSharedProjection.Room> sorted =
                new ArrayList<>(projection.rooms);
        // Boolean ordering puts false before true, so rooms whose playerCreated is false come
        // first, then each group by ascending minimum bet.
        sorted.sort(Comparator
                .comparing((BaccaratSharedProjection.Room room) -> room.playerCreated)
                .thenComparingLong(room -> room.min));
        int visible = 0, order = 0;
        for (BaccaratSharedProjection.Room room : sorted) {
            // order counts every sorted room before filtering, so a table keeps its rank number
            // even when filters hide the rows above it.
            order++;
            // The in-game filter drops rooms still waiting or counting down, hide-full drops rooms
            // whose seated count reached capacity, and the query is a case-insensitive substring
            // match on the name.
            if (inGameOnly && (room.phase.equals("waiting")
                    || room.phase.equals("countdown"))) continue;
            if (hideFull && room.seated >= room.capacity) continue;
            if (!query.isEmpty()
                    && !room.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            seen.add(room.id);
            Row row = rows.get(room.id);
            if (row == null) {
                row = new Row(room.id);
                rows.put(room.id, row);
            }
            row.apply(room);
            row.heading.rank(order);
            // Any lifetime other than "temporary" is grouped as permanent for ordering.
            String lifetime = "temporary".equals(room.lifetime)
                    ? "temporary" : "permanent";
            // Dragging needs management mode, the room's reorder permission and a known order
            // version for its lifetime group.
            boolean draggable = management && room.canReorder
                    && orderVersion(lifetime) >= 0;
            row.grip.setVisibility(draggable ? View.VISIBLE : View.GONE);
            row.heading.setLongClickable(draggable);
            row.heading.name.setLongClickable(draggable);
            row.view.setLongClickable(draggable);
            if (draggable)
                ordered.add(new LobbyTableOrder.Item(
                        room.id, lifetime, row.view, room.min, room.playerCreated));
            // A row is moved only when its index differs; a row at index 3 that belongs at 1 is
            // removed and inserted at 1, and the rows after it shift down.
            if (list.indexOfChild(row.view) != visible) {
                if (row.view.getParent() == list) list.removeView(row.view);
                list.addView(row.view, visible);
            }
            visible++;
        }
        tableOrder.showRows("baccarat", projection.permanentOrder,
                projection.temporaryOrder, ordered);
        // Iterates over a copy of the keys because entries are removed from rows inside the loop.
        for (String id : new ArrayList<>(rows.keySet())) {
            if (seen.contains(id)) continue;
            Row removed = rows.remove(id);
            list.removeView(removed.view);
        }
        boolean pending = api.hasPending(actor);
        lobbyRetry.setVisibility(pending ? View.VISIBLE : View.GONE);
        lobbyRetry.setEnabled(foreground && !writing);
        // The text changes only while connected, so a failure or reconnect message stays until a
        // frame arrives. The status is hidden only when connected, at least one row is visible and
        // nothing is pending.
        if (connected) {
            lobbyStatus.setText(pending
                    ? "Hay una solicitud pendiente. Reintenta el mismo envío."
                    : visible == 0
                    ? (inGameOnly || hideFull || !query.isEmpty())
                    ? "No hay mesas con estos filtros. Revisa En juego, "
                            + "Ocultar completas y la búsqueda."
                    : "No hay mesas de Bacará. Usa Crear mesa "
                            + "para abrir una mesa de jugadores."
                    : "");
        }
        lobbyStatus.setVisibility(connected && visible > 0 && !pending
                ? View.GONE : View.VISIBLE);
    }

    private void open(String roomId) { open(roomId, false); }

    /**
     * Looks the room up in the current projection and returns when it is gone. If the room preview
     * shows the actor already seated, the seat is resumed with the scheduled stand cancelled
     * instead of watching. A PIN prompt is shown only when the room needs a PIN that is not yet
     * unlocked and watching without it is not allowed.
     */
    private void open(String roomId, boolean sitAfterWatch) {
        if (!actionable()) return;
        BaccaratSharedProjection.Room selected = null;
        for (BaccaratSharedProjection.Room table : projection.rooms)
            if (table.id.equals(roomId)) selected = table;
        if (selected == null) return;
        // Back at one's own seat: the return cancels a stand scheduled for after this hand.
        if (selected.preview != null) for (BaccaratSharedScene.Player player : selected.preview.players)
            if (player != null && actor.equals(player.userId)
                    && resumeOwnSeat(roomId, player.occupancyId, true)) return;
        if (selected.requiresPin && !selected.pinUnlocked
                && !selected.canWatchWithoutPin) {
            EditText field = field("PIN de cuatro cifras", "");
            field.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            new AlertDialog.Builder(activity, dark
                    ? android.R.style.Theme_Material_Dialog_Alert
                    : android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Mesa privada").setView(field)
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Entrar", (unlockDialog, ignored) -> {
                        // A PIN that TablePinAccess rejects is reported and the prompt closes
                        // without calling the server.
                        String pin = field.getText().toString();
                        if (!TablePinAccess.valid(pin)) {
                            showStatus("El PIN debe tener cuatro cifras."); return;
                        }
                        api.unlockTable(actor, "baccarat", roomId, pin, (result, error) -> {
                            if (!active() || !foreground) return;
                            if (error != null) { showStatus(error.getMessage()); return; }
                            // After a successful unlock the same watch step runs, keeping the
                            // sit-after-watch choice.
                            watch(roomId, sitAfterWatch);
                        });
                    }).show();
            return;
        }
        watch(roomId, sitAfterWatch);
    }

    /**
     * Registers as an observer on the server first; only on success does it switch room, reset the
     * scene and awaitVersion, and open the dialog with a stream scoped to the room. The order
     * matters because ensureStream reads room.
     */
    private void watch(String roomId, boolean sitAfterWatch) {
        if (!actionable()) return;
        JSONObject payload = new JSONObject();
        try { payload.put("roomId", roomId); } catch (JSONException impossible) { throw new AssertionError(impossible); }
        writing = true;
        api.baccaratRequest(actor, "/api/baccarat/watch", payload, (result, error) -> {
            writing = false;
            if (!active() || !foreground) return;
            if (error != null) { showStatus(error.getMessage()); return; }
            room = roomId;
            seatAfterWatch = sitAfterWatch ? roomId : "";
            scene = null; rawRoom = null; awaitVersion = 0;
            stopStream(); openDialog(); ensureStream();
        });
    }

    /**
     * Builds the whole table UI in a new fullscreen dialog, replacing any old one.
     */
    private void openDialog() {
        // A stored result from another room or club is dropped so Ver resultado only shows results
        // of the table being opened.
        if (lastResult != null
                && (!room.equals(lastResult.id) || !club.equals(lastResultClub))) {
            lastResult = null;
            lastResultClub = "";
        }
        operationError = "";
        // The old dialog's listener runs later, once dialog is the new one; otherwise it would act
        // as if the user had closed the table, clearing room and firing onClose in the middle of
        // a replacement.
        changingDialog = true;
        if (dialog != null) dialog.dismiss();
        changingDialog = false;
        dialog = new Dialog(activity, dark
                ? android.R.style.Theme_Material_NoActionBar_Fullscreen
                : android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        tableRoot = new LinearLayout(activity);
        tableRoot.setOrientation(LinearLayout.VERTICAL);
        tableRoot.setBackgroundColor(dark ? 0xFF131F17 : colors.page);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹", this::leaveSafely);
        back.setContentDescription("Volver a las mesas de Bacará");
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text("Bacará · Ayuda", 14, true);
        title.setTextColor(colors.copper);
        title.setContentDescription("Bacará. Ver los cinco pasos y quién aceptó");
        title.setOnClickListener(v -> showHelp());
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        mic = new TableAudioButton(activity, true);
        speaker = new TableAudioButton(activity, false);
        top.addView(mic, new LinearLayout.LayoutParams(dp(48), dp(48)));
        top.addView(speaker, new LinearLayout.LayoutParams(dp(48), dp(48)));
        mic.setEnabled(false); speaker.setEnabled(false);
        mic.setOnClickListener(v -> toggleMicrophone());
        speaker.setOnClickListener(v -> {
            if (voice == null || !foreground) return;
            voice.setSpeaker(wantSpeaker = !wantSpeaker);
        });
        locationPin = TableLocationBadge.control(activity, () -> {
            if (activity instanceof MainActivity)
                ((MainActivity)activity).activateTableLocation();
        });
        top.addView(locationPin, new LinearLayout.LayoutParams(dp(42), dp(42)));
        tableRoot.addView(top);

        tableStatus = text("Conectando con la mesa…", 13, true);
        tableRoot.addView(tableStatus);
        board = new BaccaratSharedView(activity, dark);
        // Board events are mapped to table sounds.
        board.onPotArrival(() -> sound.play(TableCuePolicy.Cue.POT_ARRIVAL));
        board.onPass(() -> sound.play(TableCuePolicy.Cue.PASS));
        board.onCue(sound::play);
        tableRoot.addView(board, new LinearLayout.LayoutParams(-1, 0, 1));
        // Photo loading is bound to the board's seat slots and stops acting once the panel is
        // inactive, in background or the table is closed.
        photos = new SeatProfilePhotos(api, actor, board::seatPhoto,
                () -> active() && showing() && foreground, photoCache);
        rosterStatus = text("", 11, false);
        rosterStatus.setPadding(dp(6), dp(2), dp(6), dp(1));
        tableRoot.addView(rosterStatus);
        wallet = text("", 12, true); tableRoot.addView(wallet);
        seatScroll = new HorizontalScrollView(activity);
        seatScroll.setVisibility(View.GONE);
        seatScroll.setFillViewport(true);
        seatScroll.setHorizontalScrollBarEnabled(false);
        seatButtons = new LinearLayout(activity);
        seatButtons.setGravity(Gravity.CENTER);
        seatScroll.addView(seatButtons, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        tableRoot.addView(seatScroll, new LinearLayout.LayoutParams(-1, dp(48)));
        actions = new LinearLayout(activity); actions.setGravity(Gravity.CENTER);
        tableRoot.addView(actions);
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        stand = new TableStandButton(activity, dark, false);
        stand.setOnClickListener(v -> stand());
        bottom.addView(stand, new LinearLayout.LayoutParams(
                dp(100), dp(48)));
        retry = button("Reintentar", this::retryOriginal);
        retry.setVisibility(View.GONE);
        bottom.addView(retry, new LinearLayout.LayoutParams(dp(110), dp(48)));
        resultDetails = button("Ver resultado", this::showResult);
        resultDetails.setVisibility(View.GONE);
        bottom.addView(resultDetails, new LinearLayout.LayoutParams(dp(110), -2));
        voiceStatus = text("", 10, false);
        bottom.addView(voiceStatus, new LinearLayout.LayoutParams(0, -2, 1));
        tableRoot.addView(bottom);
        voiceHost = new FrameLayout(activity);
        // Hidden 1 by 1 host for the TableVoice view, which syncVoice also makes fully
        // transparent.
        tableRoot.addView(voiceHost, new LinearLayout.LayoutParams(1, 1));
        dialog.setContentView(tableRoot);
        FullscreenWindow.protectContent(tableRoot, true);
        // Only the key-up of Back is consumed and routed through leaveSafely instead of the
        // default cancel; every other key falls through.
        dialog.setOnKeyListener((ignored, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK
                    || event.getAction() != KeyEvent.ACTION_UP) return false;
            leaveSafely();
            return true;
        });
        dialog.setOnDismissListener(dismissed -> {
            closeInformation();
            clock.removeCallbacks(pulse); closeVoice();
            if (board != null) board.reconnecting();
            // Dialog runs this listener after dismiss returns. Code that replaces or closes the
            // dialog itself sets changingDialog, and has replaced or nulled dialog by then. Only a
            // dismissal of the current dialog from elsewhere resets the table state, reopens the
            // lobby stream and calls onClose.
            if (!changingDialog && dismissed == dialog) {
                exitAfterReceipt = false;
                returnOccupancy = "";
                cancelStandOnReturn = false;
                room = ""; scene = null; rawRoom = null; stopStream();
                ensureStream();
                onClose.run();
            }
        });
        // Touching outside does not close the table; leaving goes through back, the back button or
        // code.
        dialog.setCanceledOnTouchOutside(false); dialog.show();
        if (dialog.getWindow() != null) {
            FullscreenWindow.prepare(dialog.getWindow());
            FullscreenWindow.hideBars(dialog.getWindow());
            dialog.getWindow().setLayout(-1, -1);
        } actionKey = ""; startClock();
    }

    /**
     * Refreshes status, wallet, stand, retry and the result button on every call, but rebuilds
     * seat and action buttons only when the action key changes.
     */
    private void renderTable() {
        if (!showing() || scene == null) return;
        renderRosterStatus();
        // Runs before the key check because it may open the offer dialog after a
        // collect-and-offer.
        maybePrepareOffer();
        if (connected) {
            // operationError overrides the live status until the next mutate or retry clears it.
            label(tableStatus, operationError.isEmpty()
                    ? scene.status(received, SystemClock.elapsedRealtime())
                    : operationError);
        }
        label(wallet, "Para jugar · " + ChipDisplay.amount(projection.walletBalance));
        boolean pending = api.hasPending(actor);
        resultDetails.setVisibility(!pending && lastResult != null
                && room.equals(lastResult.id) && club.equals(lastResultClub)
                ? View.VISIBLE : View.GONE);
        retry.setVisibility(pending ? View.VISIBLE : View.GONE);
        retry.setEnabled(foreground && !writing);
        BaccaratSharedScene.Player myPlayer = scene.yourSeat < 0
                ? null : scene.players.get(scene.yourSeat);
        stand.setVisibility(myPlayer != null ? View.VISIBLE : View.GONE);
        stand.render(true, myPlayer != null && myPlayer.exitAfterHand,
                actionable() && myPlayer != null
                        && scene.allows(BaccaratSharedScene.Action.LEAVE));
        // Buttons are enabled only once the scene has reached the version of our last receipt; a
        // receipt of 41 with the scene still at 40 keeps them disabled until frame 41.
        boolean enabled = actionable() && awaitVersion <= scene.version;
        boolean coverAll = scene.allowsCoverAll();
        String missing = coverAll ? ChipDisplay.amount(scene.remainingOffer()) : "";
        // queued reflects MainActivity's seat queue for this table; it swaps the join caption and
        // disables seat buttons.
        boolean queued = automaticSeating()
                && ((MainActivity)activity).queuedForTable("baccarat", scene.id);
        // The action row is rebuilt only when anything it depends on changes.
        StringBuilder key = new StringBuilder(
                connected + ":" + writing + ":" + joining + ":" + pending
                        + ":" + enabled + ":" + scene.phase + ":"
                        + scene.canJoin + ":" + scene.yourSeat + ":" + missing
                        + ":" + scene.bankCollectAndOffer + ":"
                        + automaticSeating() + ":" + queued + ":"
                        + scene.firstFreeSeat());
        // Each free seat index is part of the key, so a seat being taken or freed rebuilds the
        // buttons.
        for (int seat = 0; seat < scene.capacity; seat++)
            if (freeSeat(seat)) key.append(':').append(seat);
        for (BaccaratSharedScene.Action action : BaccaratSharedScene.Action.values()) {
            if (action != BaccaratSharedScene.Action.LEAVE
                    && scene.allows(action)) key.append(':').append(action);
        }
        String next = key.toString();
        if (next.equals(actionKey)) return;
        actionKey = next; actions.removeAllViews();
        renderSeatButtons(enabled && !queued);
        // A join button appears when not seated and either queued, joinable with a free seat, or,
        // under automatic seating, the table is full so join leads to the queue.
        if (scene.yourSeat < 0 && (queued
                || scene.canJoin && scene.firstFreeSeat() >= 0
                || automaticSeating() && scene.firstFreeSeat() < 0)) {
            String caption = queued ? "Salir de la cola"
                    : automaticSeating() ? "Sentarse" : "Sentarme";
            addTableAction(caption, this::join, enabled, true);
        }
    // Offered when the scene allows covering the whole remainder; the callback re-reads the scene
    // so it sends the remainder current at tap time.
    if (coverAll) addTableAction("Aceptar todo\n" + missing, () -> {
            if (scene == null || !scene.allowsCoverAll()) return;
            sendAction(BaccaratSharedScene.Action.COVER, scene.remainingOffer());
        }, enabled, true);
        // LEAVE is handled by the stand button, so it never gets an action button here.
        for (BaccaratSharedScene.Action action : BaccaratSharedScene.Action.values()) {
            if (action == BaccaratSharedScene.Action.LEAVE
                    || !scene.allows(action)) continue;
            boolean needsAmount = action == BaccaratSharedScene.Action.OFFER
                    || action == BaccaratSharedScene.Action.COVER;
            // A bank collect flagged as collect-and-offer is captioned and handled as a combined
            // step instead of a plain collect.
            boolean collectAndOffer = action
                    == BaccaratSharedScene.Action.BANK_COLLECT
                    && scene.bankCollectAndOffer;
            String caption = collectAndOffer
                    ? "Recoger y proponer apuesta" : action.label;
            addTableAction(caption, () -> {
                if (collectAndOffer) collectAndPrepareOffer();
                else if (needsAmount) amount(action);
                else {
                    if (action == BaccaratSharedScene.Action.BANK_KEEP)
                        clearPreparedOffer();
                    sendAction(action, null);
                }
            }, enabled,
                    action == BaccaratSharedScene.Action.BANK_COLLECT
                            || needsAmount && !coverAll);
        }
    }

    /**
     * For example 3 online with 4 seated reads "3 jugadores conectados · 4 sentados". The bank
     * order note is added while more than one player is in bankOrder and bankPosition for the
     * first of them, at estimated server time, returns 1.
     */
    private void renderRosterStatus() {
        if (rosterStatus == null || scene == null) return;
        int occupied = scene.seatedCount();
        int online = scene.connectedCount();
        String value = online + (online == 1 ? " jugador conectado"
                : " jugadores conectados");
        if (online < occupied) value += " · " + occupied + " sentados";
        if (scene.bankOrder.size() > 1
                && scene.bankPosition(scene.bankOrder.get(0),
                scene.serverTime(received, SystemClock.elapsedRealtime())) == 1)
            value += " · Orden de banca";
        label(rosterStatus, value);
    }

    /**
     * Buttons share the row equally at 48 dp high with small side margins.
     */
    private void addTableAction(String caption, Runnable callback, boolean enabled, boolean raised) {
        Button button = button(caption, callback);
        button.setPadding(dp(4), 0, dp(4), 0); button.setMaxLines(2); button.setEnabled(enabled);
        if (raised) {
            button.setBackground(classicWagerButton()); button.setTextColor(0xFF32251D);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMargins(dp(2), 0, dp(2), 0); actions.addView(button, params);
    }

    /**
     * False for out-of-range seats and when there is no scene.
     */
    private boolean freeSeat(int seat) {
        return scene != null && seat >= 0 && seat < scene.capacity
                && scene.players.get(seat) == null;
    }

    /**
     * Seat buttons exist only for unseated actors at a joinable table; the scroll row is hidden
     * when none were added.
     */
    private void renderSeatButtons(boolean enabled) {
        seatButtons.removeAllViews();
        if (scene.yourSeat < 0 && scene.canJoin) {
            for (int seat = 0; seat < scene.capacity; seat++) {
                if (!freeSeat(seat)) continue;
                String label = "Silla " + (seat + 1);
                int chosen = seat;
                Button button = button(label, () -> showSeatEntry(false, chosen));
                button.setEnabled(enabled);
                button.setSingleLine(true);
                button.setTag("baccarat.seat." + seat);
                button.setContentDescription("Sentarme en " + label.toLowerCase(Locale.ROOT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        dp(72), dp(44));
                params.setMargins(dp(2), 0, dp(2), 0);
                seatButtons.addView(button, params);
            }
        }
        seatScroll.setVisibility(seatButtons.getChildCount() <= 0
                ? View.GONE : View.VISIBLE);
    }

    /**
     * With automatic seating it delegates to showSeatEntry, queueing when no seat is free.
     * Otherwise it runs SeatAdmission first and then re-reads the scene, since it may have
     * changed, taking the first free seat at that moment.
     */
    private void join() {
        if (automaticSeating()) {
            if (scene == null) return;
            showSeatEntry(scene.firstFreeSeat() < 0, -1);
            return;
        }
        if (!actionable() || scene == null || !scene.canJoin
                || scene.yourSeat >= 0 || scene.firstFreeSeat() < 0) return;
        if (admission == null) {
            showStatus("No se pudo comprobar el acceso al micrófono de la mesa.");
            return;
        }
        String table = scene.id;
        joining = true; renderTable();
        // This local supplier, not the field of the same name, decides whether the admission
        // callback still applies to the same open table.
        BooleanSupplier current = () -> active() && foreground && showing()
                && connected && scene != null && table.equals(scene.id);
        admission.prepare(table, current, admissionKey -> {
            joining = false;
            if (!current.getAsBoolean()) return;
            int seat = scene.firstFreeSeat();
            if (!scene.canJoin || scene.yourSeat >= 0 || seat < 0) {
                renderTable();
                return;
            }
            try {
                JSONObject payload = new JSONObject().put("roomId", table)
                        .put("expectedVersion", scene.version).put("seat", seat);
                if (admissionKey != null && !admissionKey.isEmpty())
                    payload.put("voiceAdmission", admissionKey);
                mutate("join", payload);
            } catch (JSONException impossible) { throw new AssertionError(impossible); }
        }, error -> {
            joining = false;
            if (!active()) return;
            showStatus(error);
            renderTable();
        });
    }

    /**
     * queue true enqueues for a full table; preferredSeat 0 or above asks for that seat, and -1
     * lets the server pick with "auto". If already queued, a call without a fixed seat leaves the
     * queue and a fixed-seat call does nothing.
     */
    private void showSeatEntry(boolean queue, int preferredSeat) {
        boolean fixedSeat = preferredSeat >= 0;
        if (!actionable() || scene == null || scene.yourSeat >= 0
                || !queue && !scene.canJoin || !(activity instanceof MainActivity)
                || fixedSeat && !freeSeat(preferredSeat)) return;
        MainActivity manager = (MainActivity)activity;
        String table = scene.id;
        if (manager.queuedForTable("baccarat", table)) {
            if (!fixedSeat) manager.leaveTableSeating();
            return;
        }
        BaccaratSharedProjection.Room selected = null;
        for (BaccaratSharedProjection.Room candidate : projection.rooms) {
            if (table.equals(candidate.id)) { selected = candidate; break; }
        }
        if (selected == null) {
            showStatus("No se pudo comprobar el importe de esta mesa."); return;
        }
        // The minimum shown comes from the lobby projection; the current check below also requires
        // that room's minimum to be unchanged, so a table edited meanwhile makes the confirmation
        // do nothing.
        long minimumBet = selected.min;
        String message = (fixedSeat ? "Silla " + (preferredSeat + 1) + "\n" : "")
                + "Mínimo para jugar · " + ChipDisplay.amount(minimumBet)
                + ". Las apuestas se acuerdan en cada mano.";
        BooleanSupplier current = () -> active() && foreground && showing()
                && connected && scene != null && table.equals(scene.id)
                && scene.yourSeat < 0 && (!fixedSeat || scene.canJoin && freeSeat(preferredSeat))
                && projection.rooms.stream().anyMatch(room -> table.equals(room.id)
                && room.min == minimumBet);
        // Chain: PIN check for the table, then the seating sheet, then seat voice preparation,
        // then either the queue entry or the join request, each step guarded by current.
        manager.withTablePin("baccarat", rawRoom, true, current, () ->
                NativeActionSheet.showImmersive(TableSeating.fixedEntry(activity, dark, message, queue, () -> {
                    if (actionable() && current.getAsBoolean()) {
                        joining = true;
                        renderTable();
                        manager.prepareSeatVoice(table, current, admissionKey -> {
                            joining = false;
                            if (!current.getAsBoolean()) return;
                            if (queue) manager.enqueueTableSeat("baccarat", table, null,
                                    admissionKey, error -> {
                                if (!error.isEmpty()) showStatus(error);
                                renderTable();
                            });
                            else try {
                                mutate("join", MainActivity.withVoiceAdmission(new JSONObject()
                                        .put("roomId", table)
                                        .put("expectedVersion", scene.version)
                                        .put("seat", fixedSeat ? preferredSeat : "auto"),
                                        admissionKey));
                            } catch (JSONException impossible) { throw new AssertionError(impossible); }
                        }, error -> {
                            joining = false;
                            if (!error.isEmpty()) showStatus(error);
                            renderTable();
                        });
                    } else if (fixedSeat && showing() && !freeSeat(preferredSeat))
                        showStatus("Esa silla ya está ocupada.");
                })));
    }

    /**
     * Base body for seat commands: room, the version the client saw, the round key or JSON null
     * between rounds, and the own occupancy. Throws when not seated, so callers check yourSeat or
     * LEAVE first.
     */
    private JSONObject command() {
        if (scene == null || scene.yourSeat < 0)
            throw new IllegalStateException("No current occupancy");
        try {
            return new JSONObject().put("roomId", scene.id)
                    .put("expectedVersion", scene.version)
                    .put("roundId", scene.roundKey.isEmpty()
                            ? JSONObject.NULL : scene.roundKey)
                    .put("seatOccupancyId", scene.players.get(scene.yourSeat).occupancyId);
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Non-empty while a collect-and-offer is under way: the room and occupancy in which the bank
     * collected, so the offer dialog can open by itself once OFFER becomes allowed.
     */
    private String preparedOfferRoom = "", preparedOfferSeat = "";

    /**
     * Records the plan before sending the collect; maybePrepareOffer then opens the offer on a
     * later frame.
     */
    private void collectAndPrepareOffer() {
        if (!actionable() || scene == null
                || !scene.allows(BaccaratSharedScene.Action.BANK_COLLECT)
                || awaitVersion > scene.version) return;
        preparedOfferRoom = scene.id;
        preparedOfferSeat = scene.players.get(scene.yourSeat).occupancyId;
        sendAction(BaccaratSharedScene.Action.BANK_COLLECT, null);
    }

    /**
     * Called on each renderTable. Drops the plan if room or occupancy changed; waits while not
     * actionable, before the receipt version, while a bank prize remains or while OFFER is not
     * allowed; then clears the plan before opening the dialog so it opens once.
     */
    private void maybePrepareOffer() {
        if (preparedOfferRoom.isEmpty()) return;
        if (!preparedOfferRoom.equals(scene.id) || scene.yourSeat < 0
                || !preparedOfferSeat.equals(scene.players.get(scene.yourSeat).occupancyId)) {
            clearPreparedOffer(); return;
        }
        if (!actionable() || awaitVersion > scene.version
                || scene.bankPrize != null
                || !scene.allows(BaccaratSharedScene.Action.OFFER)) return;
        clearPreparedOffer();
        amount(BaccaratSharedScene.Action.OFFER);
    }

    private void clearPreparedOffer() {
        preparedOfferRoom = ""; preparedOfferSeat = "";
    }

    /**
     * Silently ignored when the action is not allowed or the receipt version has not been reached.
     */
    private void sendAction(BaccaratSharedScene.Action action, Long amount) {
        if (!actionable() || scene == null || !scene.allows(action)
                || awaitVersion > scene.version) return;
        mutate("action", BaccaratSharedProjection.command(scene, action, amount));
    }

    /**
     * Only one write runs at a time: a call made while writing returns without sending. On success
     * the receipt version goes into awaitVersion, which holds the controls until that frame
     * arrives.
     */
    private void mutate(String operation, JSONObject payload) {
        if (!active() || !foreground || writing) return;
        operationError = "";
        writing = true; renderTable();
        api.baccaratRequest(actor, "/api/baccarat/" + operation, payload, (result, error) -> {
            writing = false;
            if (!active()) return;
            if (error != null) {
                // A join refused because the table is full switches, under automatic seating and
                // with nothing pending, to the queue entry.
                if ("join".equals(operation) && automaticSeating()
                        && TableSeating.full(error) && !api.hasPending(actor)) {
                    renderTable();
                    showSeatEntry(true, -1);
                    return;
                }
                // While a request stays pending for retry, the collect plan and exit intent are
                // kept so the retried request still finishes the same step.
                if (!api.hasPending(actor)) {
                    if ("bank-collect".equals(payload.optString("type")))
                        clearPreparedOffer();
                    if ("stand".equals(operation)) exitAfterReceipt = false;
                }
                showStatus(operationError = error.getMessage());
                renderTable();
                return;
            }
            JSONObject receipt = result.optJSONObject("receipt");
            if (receipt != null) awaitVersion = receipt.optLong("version");
            // For a stand started by leaveSafely the dialog is dismissed on the user-close path,
            // which resets table state and calls onClose.
            if (exitAfterReceipt && "stand".equals(operation) && showing()) {
                dialog.dismiss(); return;
            }
            renderTable();
        });
    }

    /**
     * When api needs the original PIN, it is asked for and checked with recoverTablePin; after a
     * match this method runs again, which prompts again while needsTablePin still reports true.
     */
    private void retryOriginal() {
        if (!active() || !foreground || writing) return;
        if (api.needsTablePin(actor)) {
            EditText pin = field("PIN original de cuatro cifras", "");
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            new AlertDialog.Builder(activity, dark
                    ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Comprobar el envío original").setView(pin)
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Reintentar", (validationDialog, ignored) -> {
                        if (!api.recoverTablePin(actor, pin.getText().toString())) {
                            showStatus("El PIN no corresponde al envío original. La solicitud se conserva.");
                            return;
                        }
                        retryOriginal();
                    }).show();
            return;
        }
        operationError = "";
        writing = true; renderTable();
        api.retryPending(actor, (result, error) -> {
            writing = false;
            if (!active()) return;
            // A retried receipt is handled like a fresh one: its version gates the controls, a
            // retried stand closes the table if it was a leave, and a retried watch opens its room
            // when no table shows.
            if (error != null) showStatus(operationError = error.getMessage());
            else if (result != null && result.optJSONObject("receipt") != null) {
                JSONObject receipt = result.optJSONObject("receipt");
                awaitVersion = receipt.optLong("version");
                if (exitAfterReceipt
                        && "stand".equals(receipt.optString("action"))
                        && room.equals(receipt.optString("roomId")) && showing()) {
                    dialog.dismiss(); return;
                }
                if ("watch".equals(receipt.optString("action")) && !showing()
                        && ClubProfilePolicy.uuid(
                        receipt.optString("roomId"))) {
                    room = receipt.optString("roomId"); awaitVersion = 0;
                    stopStream(); openDialog(); ensureStream();
                }
            }
            renderTable(); renderLobby();
        });
    }

    /**
     * Opens the amount dialog for OFFER with the bank offer range or COVER with the cover range.
     * The scene and chip rate are captured at opening; confirming is refused with a stale message
     * when the rate changed or amountContext says the turn moved on.
     */
    private void amount(BaccaratSharedScene.Action action) {
        if (!actionable() || scene == null || !scene.allows(action)) return;
        BaccaratSharedScene openedScene = scene;
        BaccaratSharedScene.Range range = action == BaccaratSharedScene.Action.OFFER
                ? scene.limits.bankOffer : scene.limits.cover;
        ChipDisplay.Rate rate = ChipDisplay.currentRate();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(16), dp(8), dp(16), 0);
        String detail = BaccaratSharedScene.amountHelp(action,
                ChipDisplay.amount(rate, range.min), ChipDisplay.amount(rate, range.max));
        if (action == BaccaratSharedScene.Action.COVER)
            detail = "Queda por aceptar "
                    + ChipDisplay.amount(rate, scene.remainingOffer()) + ".\n" + detail;
        layout.addView(text(detail, 13, false));
        layout.addView(text("Cantidad · " + ("MN".equals(rate.code) ? "fichas" : rate.code), 12, true));
        EditText field = field("Escribe la cantidad", "");
        ChipInput.bind(field, rate);
        ChipInput.set(field, range.suggested);
        // The field maximum applies only while the rate is unchanged; -1 is passed otherwise.
        ChipInput.maximum(field, () -> rate.equals(ChipDisplay.currentRate()) ? range.max : -1);
        layout.addView(field);
        if (action == BaccaratSharedScene.Action.OFFER) {
            LinearLayout suggestionRow = new LinearLayout(activity);
            suggestionRow.setGravity(Gravity.CENTER_VERTICAL);
            // Suggestion taps fill the field only while the rate captured at opening is still
            // current.
            for (long suggestion : range.bankSuggestions()) {
                Button suggestionButton = button(ChipDisplay.amount(rate, suggestion),
                        () -> { if (rate.equals(ChipDisplay.currentRate())) ChipInput.set(field, suggestion); });
                suggestionButton.setContentDescription(
                        "Preparar " + ChipDisplay.amount(rate, suggestion));
                suggestionButton.setTag("baccarat.offer.suggestion." + suggestion);
                suggestionButton.setPadding(dp(2), 0, dp(2), 0);
                suggestionButton.setTextSize(11);
                suggestionButton.setSingleLine();
                suggestionButton.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, 2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(42), 1);
                params.setMarginEnd(dp(3));
                suggestionRow.addView(suggestionButton, params);
            }
            layout.addView(suggestionRow, new LinearLayout.LayoutParams(-1, -2));
        }
        // The empty callback is replaced in the show listener, where the stale check is available.
        Button maxButton = action == BaccaratSharedScene.Action.COVER
                ? button("Aceptar el máximo\n" + ChipDisplay.amount(rate, range.max), () -> { })
                : null;
        if (maxButton != null) layout.addView(maxButton, new LinearLayout.LayoutParams(-1, -2));
        TextView feedback = text("", 12, false); feedback.setTextColor(colors.danger);
        layout.addView(feedback);
        AlertDialog amountDialog = new AlertDialog.Builder(activity, dark
                ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(action == BaccaratSharedScene.Action.OFFER ? "Proponer apuesta" : "Aceptar la apuesta")
                .setView(layout).setNegativeButton("Cancelar", null)
                .setPositiveButton(action == BaccaratSharedScene.Action.COVER
                        ? "Aceptar cantidad" : action.label, null)
                .create();
        // The positive button's listener is replaced after show, so a failed check keeps the
        // dialog open with feedback.
        amountDialog.setOnShowListener(ignored -> {
            BooleanSupplier current = () -> actionable() && BaccaratSharedProjection.amountContext(
                    openedScene, scene, rate, ChipDisplay.currentRate(), action);
            Runnable stale = () -> feedback.setText(!rate.equals(ChipDisplay.currentRate())
                    ? "Cambió la moneda o el tipo de cambio. Conservamos tu importe; cierra y revisa antes de confirmar."
                    : "El turno cambió. Conservamos tu importe; vuelve a comprobar la mesa.");
            amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
                if (!current.getAsBoolean()) { stale.run(); return; }
                // When clampMaximum reports it changed the value, for example 900 typed against a
                // maximum of 500, the user has to confirm the adjusted amount again.
                if (ChipInput.clampMaximum(field, range.max)) {
                    feedback.setText("Ajustado al máximo permitido. Revisa el importe y vuelve a confirmar.");
                    return;
                }
                // Long.MIN_VALUE is the fallback for unreadable input before the range check.
                long value = ChipInput.read(field, Long.MIN_VALUE);
                if (!range.contains(value)) {
                    feedback.setText("Escribe un importe dentro de los límites de esta jugada.");
                    return;
                }
                sendAction(action, value);
                amountDialog.dismiss();
            });
            if (maxButton != null) maxButton.setOnClickListener(ok -> {
                if (!current.getAsBoolean()) { stale.run(); return; }
                sendAction(action, range.max);
                amountDialog.dismiss();
            });
        });
        amountDialog.show();
    }

    /**
     * Toggles the after-hand exit: sends true when none is scheduled and false to cancel one.
     */
    private void stand() {
        if (!actionable() || scene == null
                || !scene.allows(BaccaratSharedScene.Action.LEAVE)) return;
        try {
            mutate("stand", command().put("standAfterHand",
                    !scene.players.get(scene.yourSeat).exitAfterHand));
        } catch (JSONException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Closes right away when observing or when an exit is already scheduled. A seated player
     * instead requests a stand after the hand and the table closes on its receipt; this is refused
     * while a move is in flight, a request is pending, or LEAVE is not allowed yet.
     */
    void leaveSafely() {
        if (!active() || !showing()) return;
        clearPreparedOffer();
        if (writing || joining) {
            showStatus("Espera a que se confirme el movimiento.");
            return;
        }
        if (scene == null || scene.yourSeat < 0
                || scene.players.get(scene.yourSeat).exitAfterHand) {
            dialog.dismiss(); return;
        }
        if (api.hasPending(actor)) {
            operationError = "Comprueba la acción pendiente antes de salir.";
            renderTable(); return;
        }
        if (!scene.allows(BaccaratSharedScene.Action.LEAVE)) {
            showStatus("Comprobando tu asiento antes de salir…");
            return;
        }
        exitAfterReceipt = true;
        try { mutate("stand", command().put("standAfterHand", true)); }
        catch (JSONException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Voice stays up only while the server voice state is enabled for this room and matches our
     * role (observer means unseated, otherwise the occupancy must match ours) and speaking or
     * listening is allowed. An identity change recreates TableVoice; the speaker defaults on for
     * seated players and off for observers, reset only for a new identity.
     */
    private void syncVoice() {
        if (!showing() || scene == null || rawRoom == null || !foreground) return;
        JSONObject voiceState = rawRoom.optJSONObject("voice");
        boolean configured = voiceState != null
                && Boolean.TRUE.equals(voiceState.opt("enabled"));
        boolean speaks = configured
                && Boolean.TRUE.equals(voiceState.opt("canSpeak"));
        boolean listens = configured
                && Boolean.TRUE.equals(voiceState.opt("canListen"));
        String occupancy = voiceState == null ? ""
                : voiceState.optString("seatOccupancyId", "");
        boolean observer = voiceState != null
                && Boolean.TRUE.equals(voiceState.opt("observer"));
        if (!configured || !scene.id.equals(voiceState.optString("roomId"))
                || (observer ? scene.yourSeat >= 0
                : scene.yourSeat < 0
                || !scene.players.get(scene.yourSeat).occupancyId.equals(occupancy))
                || !speaks && !listens) {
            observerMicrophoneIntent = "";
            closeVoice(); return;
        }
        String identity = scene.id + ":" + (observer ? "observer" : occupancy);
        if (!identity.equals(voiceIdentity)) {
            closeVoice(); voiceIdentity = identity;
            if (!identity.equals(voicePreferenceIdentity)) {
                voicePreferenceIdentity = identity; wantSpeaker = !observer;
            }
            voice = new TableVoice(activity, api, scene.id, actor, actor,
                    observer ? -1 : scene.yourSeat,
                    () -> active() && foreground && showing()
                            && identity.equals(voiceIdentity), () -> { },
                    (microphone, speaker) -> {
                        usingMicrophone = microphone; listening = speaker; paintVoice();
                    }, ignored -> { },
                    status -> voiceStatus.setText(status), true);
            voice.view().setAlpha(0);
            voiceHost.addView(voice.view(), new FrameLayout.LayoutParams(1, 1));
        }
        mic.setEnabled(speaks); speaker.setEnabled(listens);
        voice.setEventConnection(voiceEventConnection);
        voice.setSpeaker(wantSpeaker && listens);
        // Seated speakers go through a microphone pause controller, created once per voice
        // session.
        if (!observer && speaks) ensureMicrophonePause(identity);
        // An observer who asked for the microphone gets it turned on once speaking is allowed and
        // permission is granted, then the intent is cleared.
        if (observer && speaks && !observerPermissionRequested
                && identity.equals(observerMicrophoneIntent)
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            observerMicrophoneIntent = "";
            voice.setMicrophone(true);
        }
    }

    /**
     * Observers toggle audio directly when permission is granted or ask for it once at a time;
     * seated players tap the pause controller when it exists, otherwise they start voice
     * admission.
     */
    private void toggleMicrophone() {
        if (!active() || !foreground || voice == null || scene == null) return;
        if (scene.yourSeat < 0) {
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                voice.toggleAudio(true);
                return;
            }
            if (!(activity instanceof MainActivity) || observerPermissionRequested)
                return;
            String identity = voiceIdentity;
            observerPermissionRequested = true;
            observerMicrophoneIntent = identity;
            ((MainActivity)activity).requestTableMicrophone(() -> {
                observerPermissionRequested = false;
                if (!active() || !foreground || !showing()
                        || !identity.equals(voiceIdentity)) return;
                observerMicrophoneIntent = "";
                voice.setMicrophone(true);
            }, () -> {
                observerPermissionRequested = false;
                observerMicrophoneIntent = "";
                if (active() && voiceStatus != null)
                    voiceStatus.setText("Permite el micrófono en Android para "
                            + "hablar. La bocina sigue disponible.");
            });
            return;
        }
        if (microphonePause != null) {
            microphonePause.tap();
            return;
        }
        // Clearing the prompt marker lets an explicit tap ask for admission again for the same
        // identity.
        admissionPromptedVoice = "";
        requestVoiceAdmission(voiceIdentity);
    }

    /**
     * Asks MainActivity at most once per identity; the callback builds the pause controller only
     * if the same voice session is still live.
     */
    private void requestVoiceAdmission(String identity) {
        if (!(activity instanceof MainActivity)
                || identity.equals(admissionPromptedVoice)) return;
        admissionPromptedVoice = identity;
        ((MainActivity)activity).prepareTableVoice(() -> {
            if (active() && foreground && identity.equals(voiceIdentity))
                ensureMicrophonePause(identity);
        });
    }

    /**
     * Needs table voice admission first; without it an admission request is started instead. The
     * controller turns the microphone on and off for this voice identity only.
     */
    private void ensureMicrophonePause(String identity) {
        if (!(activity instanceof MainActivity) || microphonePause != null) return;
        MainActivity manager = (MainActivity)activity;
        if (!manager.tableVoiceAdmitted()) {
            requestVoiceAdmission(identity); return;
        }
        microphonePause = new TableVoicePause(activity, api, actor, scene.id, () ->
                active() && foreground && showing()
                        && identity.equals(voiceIdentity)
                        && manager.tableVoiceAdmitted(),
                active -> {
                    if (voice != null && identity.equals(voiceIdentity))
                        voice.setMicrophone(active);
                }, state -> { microphoneState = state; paintVoice(); });
        microphonePause.start();
    }

    /**
     * Reflects voice flags and the pause countdown on the buttons; no-op before the dialog builds
     * them.
     */
    private void paintVoice() {
        if (mic == null) return;
        mic.setActive(usingMicrophone); speaker.setActive(listening);
        mic.setCountdown(microphoneState == null ? "" : microphoneState.countdown());
        if (microphoneState != null)
            mic.setContentDescription(microphoneState.description());
    }

    /**
     * Releases the pause controller and TableVoice, empties the host, and resets the buttons to
     * disabled and inactive; a new identity is needed before syncVoice recreates voice.
     */
    private void closeVoice() {
        TableVoicePause pause = microphonePause; microphonePause = null;
        if (pause != null) pause.close();
        microphoneState = null; voiceIdentity = "";
        if (voice != null) { voice.close(); voice = null; }
        if (voiceHost != null) voiceHost.removeAllViews();
        usingMicrophone = false; listening = false;
        if (mic != null) {
            mic.setActive(false); mic.setCountdown(""); mic.setEnabled(false);
        }
        if (speaker != null) { speaker.setActive(false); speaker.setEnabled(false); }
    }

    /**
     * Removing before posting keeps a single tick chain even when called repeatedly.
     */
    private void startClock() { clock.removeCallbacks(pulse); clock.post(pulse); }

    /**
     * Updates the status every 250 ms for countdowns and redraws the board. The chain stops once
     * inactive or hidden, and startClock restarts it.
     */
    private void tick() {
        if (!active() || !foreground || !showing()) return;
        if (connected && scene != null) {
            label(tableStatus, operationError.isEmpty()
                    ? scene.status(received, SystemClock.elapsedRealtime())
                    : operationError);
            if (board != null) board.invalidate();
            if (scene.bankSelection != null) renderRosterStatus();
        }
        clock.postDelayed(pulse, 250);
    }

    /**
     * Only in management mode, with manage permission and while actionable; null otherwise or when
     * the id is not in the projection.
     */
    private BaccaratSharedProjection.Room managedRoom(String id) {
        if (!management || projection == null
                || !projection.canManage || !actionable()) return null;
        for (BaccaratSharedProjection.Room table : projection.rooms)
            if (table.id.equals(id)) return table;
        return null;
    }

    private BaccaratSharedProjection.Room editableRoom(String id) {
        BaccaratSharedProjection.Room table = managedRoom(id);
        return table != null && table.canEdit ? table : null;
    }

    /**
     * Rooms that cannot be deleted show the server's reason, or a default saying the table must be
     * empty. On confirm the room is looked up again and its version compared, so a table changed
     * meanwhile is not deleted.
     */
    private void deleteTable(String id) {
        BaccaratSharedProjection.Room table = managedRoom(id);
        if (table == null) return;
        if (!table.canDelete) {
            showInformation("Eliminar mesa", table.manageBlockedReason.isEmpty()
                    ? "La mesa debe estar vacía." : table.manageBlockedReason);
            return;
        }
        new AlertDialog.Builder(activity, dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Eliminar mesa")
                .setMessage("¿Eliminar «" + table.name
                        + "»? Se conservan el historial y los saldos.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Eliminar", (ignored, choice) -> {
                    BaccaratSharedProjection.Room current = managedRoom(id);
                    if (current == null || !current.canDelete
                            || current.version != table.version) {
                        showStatus("La mesa cambió. Vuelve a comprobarla.");
                        return;
                    }
                    try {
                        JSONObject payload = new JSONObject()
                                .put("roomId", id)
                                .put("expectedVersion", current.version);
                        writing = true; renderLobby();
                        api.baccaratRequest(actor, "/api/baccarat/delete",
                                payload, (result, error) -> {
                            writing = false;
                            if (!active() || !foreground) return;
                            renderLobby();
                            if (error != null) {
                                showStatus(error.getMessage()); return;
                            }
                            onLobbyChanged.run();
                        });
                    } catch (JSONException impossible) {
                        throw new AssertionError(impossible);
                    }
                }).show();
    }

    void createTable() { if (canCreate()) tableForm(null); }

    private void editTable(String id) {
        BaccaratSharedProjection.Room table = editableRoom(id);
        if (table != null) tableForm(table);
    }

    /**
     * Shared create and edit form. New tables default to a minimum of 4_600 and a maximum of
     * 460_000 chips and to the server's seat limit; editing starts from the current values and
     * requires manage permission.
     */
    private void tableForm(BaccaratSharedProjection.Room current) {
        boolean editing = current != null;
        boolean manages = management && projection != null && projection.canManage;
        if (editing && !manages) return;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), 0, dp(16), 0);
        ChipDisplay.Rate rate = ChipDisplay.currentRate();
        long defaultMinimum = editing ? current.min : 4_600;
        long defaultMaximum = editing ? current.max : 460_000;
        String defaultMinimumInput = ChipDisplay.maximumInput(rate, defaultMinimum);
        String defaultMaximumInput = ChipDisplay.maximumInput(rate, defaultMaximum);
        String unit = "MN".equals(rate.code) ? "fichas" : rate.code;
        int maxCapacity = api.baccaratSeatLimit();
        EditText name = field("Nombre de la mesa", editing ? current.name : "Bacará");
        EditText capacity = field("Asientos (2 a " + maxCapacity + ")",
                editing ? String.valueOf(current.capacity)
                        : String.valueOf(maxCapacity));
        EditText minimum = field("Apuesta mínima", defaultMinimumInput);
        EditText maximum = field("Apuesta máxima", defaultMaximumInput);
        EditText pin = field("PIN opcional de cuatro cifras", "");
        creationField(body, "Nombre de la mesa", name,
                "Lo verán los jugadores de la Unión.");
        creationField(body, "Asientos · de 2 a " + maxCapacity, capacity,
                "Incluye a quien tiene la banca.");
        creationField(body, "Apuesta mínima de la Banca · " + unit, minimum,
                "Los demás jugadores pueden aceptar toda la apuesta o una parte.");
        boolean supportsUnlimited = api.baccaratUnlimitedBet()
                || projection != null && projection.unlimitedBetSupported
                || editing && current.unlimitedSupported;
        CheckBox unlimited = new CheckBox(activity);
        unlimited.setText("Sin límite de mesa");
        unlimited.setTextColor(colors.ink);
        unlimited.setTag("baccarat.management.unlimited");
        unlimited.setChecked(editing && current.unlimitedBet);
        unlimited.setVisibility(supportsUnlimited ? View.VISIBLE : View.GONE);
        body.addView(unlimited);
        LinearLayout maximumSection = new LinearLayout(activity);
        maximumSection.setOrientation(LinearLayout.VERTICAL);
        creationField(maximumSection, "Apuesta máxima de la Banca · " + unit,
                maximum, "Tope de cada oferta; no recarga el saldo.");
        body.addView(maximumSection);
        maximumSection.setVisibility(unlimited.isChecked()
                ? View.GONE : View.VISIBLE);
        unlimited.setOnCheckedChangeListener((ignored, checked) ->
                maximumSection.setVisibility(checked ? View.GONE : View.VISIBLE));
        Spinner lifetime = new Spinner(activity);
        lifetime.setTag("baccarat.management.lifetime");
        lifetime.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Permanente",
                        "Temporal · 30 minutos sin actividad"}));
        lifetime.setSelection(editing && "temporary".equals(current.lifetime)
                ? 1 : 0);
        if (manages) {
            body.addView(text("Duración de la mesa", 12, true));
            body.addView(lifetime, new LinearLayout.LayoutParams(-1, dp(48)));
            body.addView(text("La temporal se retira sólo al estar vacía, "
                    + "tras 30 minutos sin actividad. Nunca interrumpe una mano.",
                    11, false));
        } else body.addView(text("Mesa temporal de la Unión · se retira tras "
                + "30 minutos sin actividad, cuando está vacía.", 11, false));
        // The PIN field is shown only when creating; editing never sends a PIN.
        if (!editing) creationField(body, "PIN opcional · 4 cifras", pin,
                "Déjalo vacío para crear una mesa sin PIN.");
        body.addView(text("Mesa compartida en la Unión. Para sentarse hace "
                + "falta saldo Para jugar en el club; editar no cambia saldos "
                + "ni liquidaciones.", 11, false));
        // The name field is switched from the numeric default to text and capped at 80 characters.
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        capacity.setInputType(InputType.TYPE_CLASS_NUMBER);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        TextView warning = text("", 12, false); body.addView(warning);
        ScrollView scroll = new ScrollView(activity); scroll.addView(body);
        AlertDialog form = new AlertDialog.Builder(activity, dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(editing ? "Editar mesa de Bacará" : "Crear mesa de Bacará")
                .setView(scroll).setNegativeButton("Cancelar", null)
                .setPositiveButton(editing ? "Guardar" : "Crear", null).create();
        // The save listener is set after show so invalid input keeps the form open. It refuses
        // when the chip rate changed since opening, or when the edited room's version or the
        // create permission changed.
        form.setOnShowListener(ignored -> form.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(save -> {
                    if (!active() || !foreground) return;
                    if (!rate.equals(ChipDisplay.currentRate())) {
                        warning.setText("Cambió la moneda o el tipo de cambio. Conservamos "
                                + "tus datos; cierra y revisa antes de guardar.");
                        return;
                    }
                    BaccaratSharedProjection.Room freshEdit = editing
                            ? editableRoom(current.id) : null;
                    if ((editing && (freshEdit == null
                            || freshEdit.version != current.version))
                            || (!editing && !canCreate())) {
                        warning.setText("Cambió la mesa o el permiso. Conservamos tus datos; "
                                + "cierra y revisa su estado.");
                        return;
                    }
                    try {
                        String selectedName = name.getText().toString().trim();
                        String selectedPin = pin.getText().toString();
                        int selectedCapacity = Integer.parseInt(capacity.getText().toString());
                        // An amount left at its formatted default keeps the exact default chips
                        // instead of converting the text back, so rate rounding cannot shift it.
                        long selectedMinimum = minimum.getText().toString().equals(defaultMinimumInput)
                                ? defaultMinimum : ChipDisplay.chips(rate,
                                ChipDisplay.entered(minimum.getText().toString()));
                        boolean infinite = supportsUnlimited && unlimited.isChecked();
                        // With no table limit the maximum equals the minimum, which passes
                        // validation; the payload then omits maxBetUnits.
                        long selectedMaximum = infinite
                                ? selectedMinimum
                                : maximum.getText().toString().equals(defaultMaximumInput)
                                ? defaultMaximum : ChipDisplay.chips(rate,
                                ChipDisplay.entered(maximum.getText().toString()));
                        // Any failed rule throws, as does a capacity that does not parse, and the
                        // catch shows one generic warning.
                        if (selectedName.isEmpty() || selectedName.length() > 80
                                || selectedCapacity < 2 || selectedCapacity > maxCapacity
                                || selectedMinimum < 1 || selectedMaximum < selectedMinimum
                                || !editing && !selectedPin.isEmpty()
                                && !TablePinAccess.valid(selectedPin))
                            throw new IllegalArgumentException();
                        JSONObject payload = new JSONObject()
                                .put("name", selectedName).put("capacity", selectedCapacity)
                                .put("minBetUnits", selectedMinimum)
                                .put("lifetime", manages
                                        && lifetime.getSelectedItemPosition() == 0
                                        ? "permanent" : "temporary");
                        if (supportsUnlimited) payload.put("unlimitedBet", infinite);
                        if (!infinite) payload.put("maxBetUnits", selectedMaximum);
                        if (editing) payload.put("roomId", current.id)
                                .put("expectedVersion", current.version);
                        else {
                            payload.put("sharedInUnion", true);
                            if (!selectedPin.isEmpty())
                                payload.put("tablePin", selectedPin);
                        }
                        // The save button stays disabled until the request returns; on success the
                        // form closes and lobby listeners are notified.
                        writing = true; save.setEnabled(false);
                        api.baccaratRequest(actor, editing
                                ? "/api/baccarat/edit" : "/api/baccarat/create", payload,
                                (result, error) -> {
                            writing = false;
                            if (!active()) return;
                            save.setEnabled(true); renderLobby();
                            if (error != null) { warning.setText(error.getMessage()); return; }
                            form.dismiss(); onLobbyChanged.run();
                        });
                    } catch (Exception invalid) {
                        warning.setText("Revisa el nombre, los asientos, los importes y el PIN.");
                    }
                }));
        form.setCanceledOnTouchOutside(true); form.show();
    }

    /**
     * Bold text uses the ink color, normal text the muted color.
     */
    private TextView text(String value, int size, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(bold ? colors.ink : colors.muted);
        textView.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        textView.setPadding(dp(5), dp(2), dp(5), dp(2));
        return textView;
    }

    /**
     * The generated id lets the caption be announced as the field's label by accessibility
     * services.
     */
    private void creationField(LinearLayout form, String label, EditText field, String help) {
        field.setId(View.generateViewId());
        TextView caption = text(label, 12, true);
        caption.setLabelFor(field.getId());
        form.addView(caption);
        form.addView(field);
        form.addView(text(help, 11, false));
    }

    /**
     * Fields default to single-line decimal numbers; callers change the input type for text or PIN
     * fields.
     */
    private EditText field(String hint, String value) {
        EditText field = new EditText(activity);
        field.setHint(hint); field.setContentDescription(hint);
        field.setText(value); field.setTextColor(colors.ink);
        field.setHintTextColor(colors.muted); field.setTextSize(14);
        field.setSingleLine(true); field.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setMinHeight(dp(48)); return field;
    }

    private GradientDrawable portraitTableButton() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF3A4934, 0xFF213025});
        drawable.setCornerRadius(dp(18)); drawable.setStroke(dp(1), 0xFFA7A17F);
        return drawable;
    }

    private GradientDrawable classicWagerButton() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF3D0A9, 0xFFDFA46B});
        drawable.setCornerRadius(dp(18)); drawable.setStroke(dp(1), 0xFFEFD0AA);
        return drawable;
    }

    /**
     * Every panel button shares this look, ending with the fixed light text over the dark gradient
     * and a ripple, and runs callback on click.
     */
    private Button button(String label, Runnable callback) {
        Button button = new RaisedButton(activity);
        button.setAllCaps(false); button.setText(label); button.setTextSize(12);
        button.setTextColor(colors.ink);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(48));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setTextColor(0xFFF0E5D0);
        button.setBackground(new RippleDrawable(ColorStateList
                .valueOf(dark ? 0x33FFFFFF : 0x22553D25), portraitTableButton(), null));
        button.setElevation(dp(3));
        button.setOnClickListener(ignored -> callback.run());
        return button;
    }

    private GradientDrawable surface(int color) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(12)); drawable.setStroke(dp(1), colors.edge); return drawable;
    }

    /**
     * Converts dp to pixels with the display density, rounded.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * One lobby card: heading, then a hidden details section with preview, open, sit, edit and
     * delete buttons; tapping the heading toggles the details.
     */
    private final class Row {
        final String id;
        final LinearLayout view;
        final View grip;
        final LobbyTableHeading heading;
        final LinearLayout details;
        final BaccaratSharedView preview;
        final Button enter, sit, edit, remove;
        final TextView managementStatus;
        private boolean expanded;

        /**
         * The grip and drag surfaces are registered with tableOrder under the room id, so the card
         * can be dragged by its heading, name or body.
         */
        Row(String id) {
            this.id = id;
            view = new LinearLayout(activity);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setTag("lobby.baccarat.room." + id);
            grip = tableOrder.grip(activity, id);
            heading = new LobbyTableHeading(activity, lobbyTheme,
                    lobbyCompact, grip);
            heading.styleCard(view);
            view.addView(heading);
            tableOrder.bindSurface(heading, id);
            tableOrder.bindSurface(heading.name, id);
            tableOrder.bindSurface(view, id);
            details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(dp(8), 0, dp(8), dp(6));
            preview = new BaccaratSharedView(activity, dark);
            preview.setPreviewOnly(true);
            preview.setVisibility(View.GONE);
            // Tapping the preview opens the table like the Abrir mesa button.
            preview.setOnClickListener(ignored -> open(id));
            details.addView(preview, new LinearLayout.LayoutParams(
                    -1, dp(lobbyCompact ? 250 : 210)));
            enter = button("Abrir mesa", () -> open(id));
            enter.setContentDescription("Entrar a la mesa de Bacará");
            details.addView(enter, new LinearLayout.LayoutParams(-1, -2));
            // Under automatic seating, when already queued for this table the button leaves the
            // queue; otherwise it watches the table and continues into seating.
            sit = button("Sentarse", () -> {
                if (automaticSeating()
                        && ((MainActivity)activity)
                        .queuedForTable("baccarat", id)) {
                    ((MainActivity)activity).leaveTableSeating();
                    return;
                }
                open(id, true);
            });
            sit.setTag("lobby.baccarat.seating." + id);
            details.addView(sit, new LinearLayout.LayoutParams(-1, -2));
            edit = button("Editar mesa", () -> editTable(id));
            edit.setTag("lobby.baccarat.edit." + id);
            details.addView(edit, new LinearLayout.LayoutParams(-1, -2));
            remove = button("Eliminar mesa", () -> deleteTable(id));
            remove.setTag("lobby.baccarat.delete." + id);
            details.addView(remove, new LinearLayout.LayoutParams(-1, -2));
            managementStatus = text("", 11, false);
            details.addView(managementStatus);
            details.setVisibility(View.GONE);
            view.addView(details);
            View.OnClickListener toggle = ignored -> {
                expanded = !expanded;
                details.setVisibility(expanded
                        ? View.VISIBLE : View.GONE);
                heading.setContentDescription(
                        (expanded ? "Ocultar opciones de "
                                : "Mostrar opciones de ")
                                + heading.name.getText());
            };
            heading.setOnClickListener(toggle);
            heading.name.setOnClickListener(toggle);
        }

        /**
         * Updates the card from the latest room without rebuilding views. Management controls show
         * only with manage permission and enable only while actionable; the preview is cleared and
         * hidden when the room carries none.
         */
        void apply(BaccaratSharedProjection.Room next) {
            boolean canModify = management && projection != null
                    && projection.canManage;
            edit.setVisibility(canModify ? View.VISIBLE : View.GONE);
            edit.setEnabled(canModify && next.canEdit && actionable());
            remove.setVisibility(canModify ? View.VISIBLE : View.GONE);
            remove.setEnabled(canModify && actionable());
            managementStatus.setVisibility(canModify ? View.VISIBLE : View.GONE);
            label(managementStatus,
                    ("temporary".equals(next.lifetime)
                            ? "Temporal · 30 minutos sin actividad" : "Permanente")
                            + (!next.canEdit && !next.manageBlockedReason.isEmpty()
                            ? " · " + next.manageBlockedReason : ""));
            label(heading.name, next.name);
            label(heading.buyIn, ChipDisplay.amount(next.min));
            heading.seats(next.seated, next.capacity);
            // For example an unlimited table reads "Desde min · Sin límite de mesa", otherwise
            // "Oferta min – max".
            String bet = next.unlimitedBet
                    ? "Desde " + ChipDisplay.format(next.min)
                    + " · Sin límite de mesa"
                    : "Oferta " + ChipDisplay.format(next.min)
                    + " – " + ChipDisplay.format(next.max);
            heading.describe("Bacará · " + bet + ("temporary".equals(next.lifetime) ? " · Temporal" : ""),
                    next.seated, next.capacity);
            if (next.preview == null) {
                preview.clear();
                preview.setVisibility(View.GONE);
            } else {
                preview.accept(next.preview);
                preview.setVisibility(View.VISIBLE);
            }
            enter.setEnabled(connected && !writing && foreground);
            enter.setContentDescription("Entrar a " + next.name);
            view.setContentDescription(next.name + ". "
                    + next.seated + " de " + next.capacity
                    + " asientos. Entrada desde "
                    + ChipDisplay.amount(next.min));
            boolean queuedForSeat = automaticSeating()
                    && ((MainActivity)activity)
                    .queuedForTable("baccarat", id);
            // The sit button shows only under automatic seating, outside management, and while the
            // actor has no seat at an open table.
            sit.setVisibility(automaticSeating() && !management
                    && ownRoom().isEmpty() ? View.VISIBLE : View.GONE);
            sit.setEnabled(actionable());
            label(sit, queuedForSeat ? "Salir de la cola" : "Sentarse");
            if (!expanded) heading.setContentDescription(
                    "Mostrar opciones de " + next.name);
        }
    }
}
