/*
 * Runs a full-screen dialog that shows a club network panel, loads its model from the native API
 * and turns the panel's user actions into checked reads and writes. Reads go through read(), which
 * invalidate() and refreshDelay() throttle on a main-looper Handler; validModel checks each result
 * before it is bound, and the players list loads on its own through readPlayers. Viewing another
 * club pushes the current panel onto a stack for goBack, and each scope change bumps
 * navigationVersion so replies for the old scope are dropped. Only one write runs at a time, and
 * no read starts while a read or write is pending; a dirty flag re-queues the read once that call
 * ends. Callers construct the session and then call open(); dismissing the dialog or calling
 * close() ends in finish(), which runs onClose once.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkSession {
    /**
     * RETRY_READ_MS is the wait before polling again after a failed read or a read made while not
     * live. MIN_LIVE_READ_MS spaces a queued refresh from the start of the last read.
     */
    private static final long RETRY_READ_MS = 10000L, MIN_LIVE_READ_MS = 1000L;
    /**
     * Opens a player's wallet. The supplier reports whether the opening context is still current,
     * and onClosed runs when the wallet closes; this class passes readPlayers so the list reloads.
     */
    interface PlayerWalletAction {
        void open(String clubId, String playerId, boolean general,
                  BooleanSupplier current, Runnable onClosed);
    }
    /**
     * actor is passed to every API call. An empty clubId means the session works at principal
     * scope, and validModel then expects a root of kind "principal" whose id is rootId.
     */
    private final Activity activity; private final NativeApi api; private final String actor,
        clubId, rootId; private final boolean dark; private final BooleanSupplier current;
    private final Runnable onClose, openUnionTables; private final PlayerWalletAction openPlayerWallet;
    private final UnionCurrencyRatesDialog currencyRates; private final ClubNetworkEarningsTracePanel earningsTrace;
    private final ClubNetworkSorteosReport sorteosReport; private final java.util.function.Consumer<View> openUnifiedInbox;
    /**
     * Runs poll and refresh on the main thread, so the flags below are only touched from UI
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * refresh clears refreshQueued before reading, so a later invalidate can queue another
     * refresh.
     */
    private final Runnable poll = this::read, refresh = () -> { refreshQueued = false; read(); };
    /**
     * Maps an action key to its request id, so repeating the same action reuses the id. Insertion
     * order lets the oldest key be evicted once 16 are held.
     */
    private final Map<String, String> requestIds = new LinkedHashMap<>();
    /**
     * Stack of the clubs the user navigated from. goBack pops it to restore both the panel and its
     * selected players club.
     */
    private final java.util.ArrayDeque<PreviousClub> previousClubs = new java.util.ArrayDeque<>();
    /**
     * reading and writing mark API calls in flight, and dirty asks for another read when they end.
     * accessDenied stops reads until a "refresh" action clears it.
     */
    private Dialog dialog; private FrameLayout content; private ClubNetworkView panel; private boolean paused,
        closed, reading, writing, playersReading, dirty, playersDirty, live, refreshQueued, immediateRead, accessDenied;
    /**
     * lastReadAt is the uptime at which the last read started. navigationVersion changes on every
     * scope change, and callbacks compare it to detect stale replies.
     */
    private long lastReadAt, navigationVersion; private int unifiedNoticeCount;
    /**
     * An empty playersClubId means no players list is shown. An empty viewedClubId means the
     * session shows its own scope rather than a viewed club.
     */
    private String playersClubId = "", viewedClubId = "";
    private Runnable noticesChanged = () -> {};
    /**
     * The shorter constructors pass null for each callback they omit.
     */
    ClubNetworkSession(Activity activity, NativeApi api, String actor, String ownClubId,
                       String rootId, boolean dark, BooleanSupplier current, Runnable onClose) {
        this(activity, api, actor, ownClubId, rootId, dark, current, onClose, null);
    }

    ClubNetworkSession(Activity activity, NativeApi api, String actor, String ownClubId,
                       String rootId, boolean dark, BooleanSupplier current, Runnable onClose,
                       java.util.function.Consumer<View> openUnifiedInbox) {
        this(activity, api, actor, ownClubId, rootId, dark, current, onClose, openUnifiedInbox, null);
    }

    ClubNetworkSession(Activity activity, NativeApi api, String actor, String ownClubId,
                       String rootId, boolean dark, BooleanSupplier current, Runnable onClose,
                       java.util.function.Consumer<View> openUnifiedInbox, Runnable openUnionTables) {
        this(activity, api, actor, ownClubId, rootId, dark, current, onClose,
            openUnifiedInbox, openUnionTables, null);
    }

    ClubNetworkSession(Activity activity, NativeApi api, String actor, String ownClubId,
                       String rootId, boolean dark, BooleanSupplier current, Runnable onClose,
                       java.util.function.Consumer<View> openUnifiedInbox, Runnable openUnionTables,
                       PlayerWalletAction openPlayerWallet) {
        this.openUnifiedInbox = openUnifiedInbox;
        this.openUnionTables = openUnionTables;
        // The wallet action is kept only at principal scope (empty ownClubId). Otherwise it is
        // null, and createPanel marks the wallet as unavailable.
        this.openPlayerWallet = ownClubId.isEmpty() ? openPlayerWallet : null;
        this.activity = activity; this.api = api; this.actor = actor; clubId = ownClubId;
        this.rootId = rootId; this.dark = dark; this.current = current; this.onClose = onClose;
        // The back key goes to goBack, which restores a viewed club or closes the session when the
        // stack is empty.
        dialog = new Dialog(activity, dark
            ? android.R.style.Theme_Material_NoActionBar
            : android.R.style.Theme_Material_Light_NoActionBar) {
            @Override public void onBackPressed() { goBack(); }
        };
        // Currency rates may show only while active, in principal scope and not viewing another
        // club.
        currencyRates = new UnionCurrencyRatesDialog(activity, dark, api, actor,
            () -> active() && viewedClubId.isEmpty() && clubId.isEmpty());
        earningsTrace = new ClubNetworkEarningsTracePanel(activity, dark,
            (club, player, general, limit, before, callback) -> api.clubNetworkTrace(
                actor, club, player, general, limit, before, callback),
            this::active);
        sorteosReport = new ClubNetworkSorteosReport(activity, dark, api, actor,
            () -> active() && clubId.isEmpty() && viewedClubId.isEmpty());
        content = new FrameLayout(activity);
        panel = createPanel("");
        content.addView(panel.view(), new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * The action and earnings callbacks capture viewedClub. A panel kept on the stack does nothing
     * until goBack makes it the viewed scope again, and its earnings load only while that holds.
     */
    private ClubNetworkView createPanel(String viewedClub) {
        boolean viewing = !viewedClub.isEmpty();
        String scope = viewing ? viewedClub : clubId;
        ClubNetworkView created = new ClubNetworkView(activity, dark, viewing, this::goBack,
            (kind, details) -> { if (viewedClubId.equals(viewedClub)) action(kind, details); },
            (period, callback) -> api.clubNetworkEarnings(actor, scope, period, viewing, callback),
            () -> active() && viewedClubId.equals(viewedClub));
        if (openUnifiedInbox != null) created.useUnifiedNotifications(openUnifiedInbox, unifiedNoticeCount);
        created.setPlayerWalletAvailable(openPlayerWallet != null);
        return created;
    }

    /** Runs after the panel reads a notice or a bank action ends, so the inbox count can follow. */
    void onNoticesChanged(Runnable changed) { noticesChanged = changed; }

    /**
     * Negative counts are clamped to 0. Stacked panels are updated too, so a restored panel shows
     * the current count.
     */
    void setUnifiedNoticeCount(int count) {
        unifiedNoticeCount = Math.max(0, count);
        panel.setUnifiedNoticeCount(unifiedNoticeCount);
        for (PreviousClub previous : previousClubs) previous.panel.setUnifiedNoticeCount(unifiedNoticeCount);
    }

    /**
     * Refuses to show a session that is already closed or no longer current. The dismiss listener
     * makes every dismissal path run finish(). The pending bank state is set before the first
     * read.
     */
    void open(boolean live) {
        if (closed || !current.getAsBoolean()) { close(); return; }
        this.live = live; dialog.setContentView(content);
        dialog.setOnDismissListener(value -> finish());
        Window window = dialog.getWindow();
        FullscreenWindow.prepare(window);
        dialog.show();
        window.setLayout(-1, -1); FullscreenWindow.hideBars(window); panel.loading();
        refreshPendingBank(); read();
    }
    /**
     * Pausing closes the trace and sorteos overlays, drops live mode and removes both queued
     * callbacks. Resuming queues a read through invalidate.
     */
    void setPaused(boolean value) {
        paused = value;
        if (value) {
            earningsTrace.close();
            sorteosReport.close();
            live = false; handler.removeCallbacks(poll); handler.removeCallbacks(refresh); refreshQueued = false;
        } else invalidate();
    }
    /**
     * Invalidates only when the live mode actually changes.
     */
    void setLive(boolean value) { if (live != value) { live = value; invalidate(); } }
    /**
     * Passes a currency change to the current and stacked panels and refreshes both open reports.
     * Does nothing while inactive.
     */
    void currencyChanged() {
        if (!active()) return;
        panel.currencyChanged();
        for (PreviousClub previous : previousClubs) previous.panel.currencyChanged();
        earningsTrace.refresh();
        sorteosReport.refresh();
    }

    void invalidate() { invalidate(false); }
    /**
     * An expedited request stays in immediateRead until the next read clears it. During a pending
     * call it only sets dirty, and the read callback re-invalidates. A queued normal refresh is
     * kept as is, while an immediate one replaces it with zero delay.
     */
    private void invalidate(boolean expedited) {
        if (!active() || accessDenied) return;
        immediateRead |= expedited;
        earningsTrace.refresh();
        sorteosReport.refresh();
        if (reading || writing) { dirty = true; return; }
        handler.removeCallbacks(poll);
        if (refreshQueued && !immediateRead) return;
        handler.removeCallbacks(refresh);
        refreshQueued = true;
        handler.postDelayed(refresh,
            refreshDelay(immediateRead, SystemClock.uptimeMillis(), lastReadAt));
    }
    /**
     * With a read started at 10000 and now 10200, the delay is max(500, 800) = 800. At now 12000
     * it is max(500, -1000) = 500, so the delay is never under 500 ms unless immediate.
     */
    static long refreshDelay(boolean immediate, long now, long lastRead) {
        if (immediate) return 0L;
        return Math.max(500L, lastRead + MIN_LIVE_READ_MS - now);
    }
    private boolean active() { return !closed && !paused && dialog != null && dialog.isShowing() && current.getAsBoolean(); }
    /**
     * Refused while writing or when the panel rejects the club. Principal-only dialogs are
     * disabled first, then the current state is pushed and a fresh panel for the viewed club
     * replaces it.
     */
    private void viewClub(String viewedClub) {
        if (writing || !panel.canViewClub(viewedClub)) return;
        currencyRates.setAllowed(false);
        earningsTrace.close();
        sorteosReport.setAllowed(false);
        panel.closeOverlays(); content.removeView(panel.view());
        previousClubs.push(new PreviousClub(viewedClubId, playersClubId, panel));
        viewedClubId = viewedClub; playersClubId = "";
        panel = createPanel(viewedClubId);
        content.addView(panel.view(), new FrameLayout.LayoutParams(-1, -1));
        refreshScope();
    }
    /**
     * The restored panel keeps its old data until the read started by refreshScope returns.
     */
    private void goBack() {
        earningsTrace.close();
        if (previousClubs.isEmpty()) { close(); return; }
        panel.closeOverlays(); content.removeView(panel.view());
        PreviousClub previous = previousClubs.pop();
        viewedClubId = previous.id; playersClubId = previous.players;
        panel = previous.panel;
        content.addView(panel.view(), new FrameLayout.LayoutParams(-1, -1));
        refreshScope();
    }
    /**
     * Bumping the version makes pending read and players callbacks return early without clearing
     * their flags, so the flags are reset here to let the new read start at once.
     */
    private void refreshScope() {
        navigationVersion++;
        handler.removeCallbacks(poll); handler.removeCallbacks(refresh);
        playersDirty = playersReading = refreshQueued = dirty = reading = false;
        read();
    }
    /**
     * Each read snapshots the version and scope. The scope is the viewed club when viewing, else
     * the own clubId.
     */
    private void read() {
        if (!active()) return;
        if (reading || writing) { dirty = true; return; }
        reading = true; dirty = false; immediateRead = false;
        lastReadAt = SystemClock.uptimeMillis();
        long version = navigationVersion;
        boolean viewing = !viewedClubId.isEmpty(); String scope = viewing ? viewedClubId : clubId;
        api.clubNetworkRead(actor, scope, viewing, (model, error) -> {
            // A stale reply is ignored; refreshScope has already reset the flags.
            if (version != navigationVersion) return;
            reading = false; if (!active()) return;
            boolean ready = error == null && validModel(model);
            if (ready) {
                accessDenied = false; panel.setBusy(false); panel.bind(model);
                panel.setTableManagementAvailable(!viewing && clubId.isEmpty() && openUnionTables != null);
                JSONObject rates = model.optJSONObject("currencyRates");
                // Rates count as available only in own principal scope, and only when "version"
                // passes TableManagementPolicy.integer with 1 and equals 1.
                boolean ratesAvailable = !viewing && clubId.isEmpty() && rates != null &&
                    TableManagementPolicy.integer(rates.opt("version"), 1) && rates.optLong("version") == 1;
                panel.setCurrencyRatesAvailable(ratesAvailable);
                currencyRates.setAllowed(ratesAvailable);
                currencyRates.refresh();
                boolean sorteosAvailable = !viewing && clubId.isEmpty() && Boolean.TRUE.equals(model.opt("sorteosReportAvailable"));
                panel.setSorteosReportAvailable(sorteosAvailable);
                sorteosReport.setAllowed(sorteosAvailable);
                readPlayers();
                panel.refreshEarnings();
            } else {
                // A viewed club that fails validation or returns 404 is treated as gone. goBack
                // restores the previous panel, which then shows the message.
                if (viewing && (error == null || error.status == 404)) {
                    goBack(); panel.error("El club ya no está disponible en la red."); return;
                }
                if (error != null && error.status == 401) { close(); return; }
                // On 403 or 404 in own scope, polling stops, principal features are hidden and the
                // panel stays busy. Only the "refresh" action clears accessDenied.
                if (error != null && (error.status == 403 || error.status == 404)) {
                    accessDenied = true;
                    handler.removeCallbacks(poll); handler.removeCallbacks(refresh);
                    refreshQueued = dirty = false;
                    currencyRates.setAllowed(false);
                    sorteosReport.setAllowed(false);
                    panel.setCurrencyRatesAvailable(false);
                    panel.setSorteosReportAvailable(false);
                    panel.setTableManagementAvailable(false);
                    panel.error(error.getMessage() +
                        " Toca actualizar para volver a comprobar el acceso.");
                    panel.setBusy(true);
                    return;
                }
                panel.error(error == null
                    ? "No se pudo verificar la red." : error.getMessage());
            }
            // A dirty flag wins and re-queues through invalidate. A successful live read schedules
            // no poll and waits for invalidate calls; every other outcome polls again after
            // RETRY_READ_MS.
            if (dirty) { invalidate(immediateRead); return; }
            if (live && ready) return;
            handler.postDelayed(poll, RETRY_READ_MS);
        });
    }

    /**
     * For a viewed club, the root must be that club, of kind club or union, and the model must be
     * flagged viewingClub and readOnly. In own scope, the root id must be rootId and the model
     * must not be readOnly, with kind "principal" at principal scope and club or union otherwise.
     */
    private boolean validModel(JSONObject model) {
        JSONObject root = model == null ? null : model.optJSONObject("root");
        if (root == null) return false;
        String kind = root.optString("kind");
        if (!viewedClubId.isEmpty()) {
            return viewedClubId.equals(root.optString("id")) &&
                Boolean.TRUE.equals(model.opt("viewingClub")) &&
                Boolean.TRUE.equals(model.opt("readOnly")) &&
                ("club".equals(kind) || "union".equals(kind));
        }
        if (!rootId.equals(root.optString("id")) || Boolean.TRUE.equals(model.opt("readOnly")))
            return false;
        if (clubId.isEmpty()) return "principal".equals(kind);
        return "club".equals(kind) || "union".equals(kind);
    }

    /**
     * The order of checks matters: "refresh" works even when access is denied; players, player
     * details and view-club work while viewing; everything after the viewedClubId check needs own
     * scope.
     */
    private void action(String kind, JSONObject details) {
        if (!active()) return;
        if ("refresh".equals(kind)) { accessDenied = false; invalidate(true); return; }
        if (accessDenied) return;
        if ("players".equals(kind)) {
            // An empty clubId clears the players list; a non-empty one must pass
            // ClubProfilePolicy.uuid.
            String nextClubId = details == null ? "" : details.optString("clubId");
            if (!nextClubId.isEmpty() && !ClubProfilePolicy.uuid(nextClubId)) return;
            playersClubId = nextClubId; readPlayers(); return;
        }
        if ("player-details".equals(kind)) {
            // Details are accepted only for a player of the club whose list is currently shown.
            if (details == null || !playersClubId.equals(details.optString("clubId")) ||
                !ClubProfilePolicy.uuid(playersClubId) ||
                !ClubProfilePolicy.uuid(details.optString("playerId"))) return;
            String clubAtOpen = playersClubId;
            String playerId = details.optString("playerId");
            long openVersion = navigationVersion;
            // The wallet may open only while the session is active, no scope change has happened,
            // the same players club is shown and the trace still shows this player.
            BooleanSupplier stillCurrent = () -> active() && !accessDenied &&
                openVersion == navigationVersion && clubAtOpen.equals(playersClubId) &&
                earningsTrace.showingPlayer(clubAtOpen, playerId);
            earningsTrace.open(clubAtOpen, playerId, details.optString("playerName"),
                details.optBoolean("general"), Boolean.TRUE.equals(details.opt("traceEarnings")),
                openPlayerWallet == null ? null : value -> {
                    if (stillCurrent.getAsBoolean()) {
                        openPlayerWallet.open(clubAtOpen, playerId, value,
                            stillCurrent, this::readPlayers);
                    }
                });
            return;
        }
        if ("view-club".equals(kind)) {
            if (details != null) viewClub(details.optString("clubId"));
            return;
        }
        if (!viewedClubId.isEmpty()) return;
        if ("manage-tables".equals(kind)) {
            if (!clubId.isEmpty() || openUnionTables == null) return;
            // The network dialog closes before the table screen is opened.
            close();
            openUnionTables.run();
            return;
        }
        if ("currency-rates".equals(kind)) { currencyRates.open(); return; }
        if ("sorteos-report".equals(kind)) { sorteosReport.open(); return; }
        if ("commission".equals(kind)) {
            if (!clubId.isEmpty() || writing || details == null) return;
            saveCommission(details); return;
        }
        if ("bank-read".equals(kind)) {
            if (details == null) return;
            String transferId = details.optString("transferId");
            long version = details.optLong("version");
            // The panel is captured so the result reaches the panel that asked, even after
            // navigation. The reply is applied unless the session is closed, and the inbox count
            // is told to update.
            ClubNetworkView targetPanel = panel;
            if (!ClubProfilePolicy.uuid(transferId) || version <= 0) return;
            api.clubNetworkBankRead(actor, transferId, version, (response, error) -> {
                if (closed) return;
                targetPanel.noticeRead(transferId, version,
                    error == null ? response : null);
                noticesChanged.run();
            });
            return;
        }
        if (kind.startsWith("bank-")) {
            if (writing || details == null) return;
            bankAction(kind, details); return;
        }
        // Invitation actions need club scope (non-empty clubId), no write in flight and details.
        if (clubId.isEmpty() || writing || details == null) return;
        boolean invite = "invite".equals(kind);
        String target = details.optString("clubId");
        String publicId = details.optString("targetPublicId");
        String invitation = details.optString("invitationId");
        // An invite must target the own club with a six-digit public id. Accept, reject and
        // approve need a uuid invitation id.
        boolean valid = invite ? clubId.equals(target) && publicId.matches("[0-9]{6}") :
            ("accept".equals(kind) || "reject".equals(kind) || "approve".equals(kind)) &&
                ClubProfilePolicy.uuid(invitation);
        if (!valid) return;
        // An invite key looks like "invite:<club>:123456", and other actions use
        // "<kind>:<invitation>". At 16 stored keys, the oldest is dropped before a new key is
        // added.
        String key = kind + ":" + (invite ? target + ":" + publicId : invitation);
        if (requestIds.size() >= 16 && !requestIds.containsKey(key)) requestIds.remove(requestIds.keySet().iterator().next());
        String request = requestIds.computeIfAbsent(key, ignored -> UUID.randomUUID().toString());
        JSONObject body = new JSONObject();
        try { body.put("requestId", request);
            if (invite) body.put("clubId", target).put("targetPublicId", publicId);
            else body.put("invitationId", invitation).put("decision", kind); }
        catch (JSONException ignored) { return; }
        writing = true; panel.setBusy(true);
        api.clubNetworkWrite(actor, !invite, body, (response, error) -> {
            writing = false; if (!closed) panel.setBusy(false);
            // A reply that arrives while inactive only marks dirty, so the next read happens after
            // invalidate is called again.
            if (!active()) { if (!closed) dirty = true; return; }
            JSONObject receipt = response == null ? null : response.optJSONObject("receipt");
            // Success needs a receipt that echoes this request id. The key is then dropped, so the
            // next identical action gets a new id.
            if (error == null && receipt != null && request.equals(receipt.optString("requestId"))) {
                requestIds.remove(key); if (invite) panel.completeInvite(publicId); invalidate(true); return;
            }
            if (error != null && error.status == 401) { close(); return; }
            // A final 4xx (other than 408 or 429) drops the key. Timeouts, rate limits, 5xx,
            // status 0 and unconfirmed replies keep it, so a retry reuses the same id.
            if (error != null && error.status >= 400 && error.status < 500 &&
                error.status != 408 && error.status != 429) requestIds.remove(key);
            panel.error(error == null ? "La respuesta no confirmó el cambio. Puedes reintentar la misma acción." : error.getMessage());
            // Re-reads when a read was deferred during the write or when the server reports a 409
            // conflict.
            if (dirty || error != null && error.status == 409) invalidate(true);
        });
    }

    /**
     * Any exception while reading the pending intent clears the panel's pending bank request.
     */
    private void refreshPendingBank() {
        try {
            panel.pendingBankRequest(NetworkBankMovement.pendingRequest(api.pendingIntent(actor)));
        } catch (Exception ignored) {
            panel.pendingBankRequest("");
        }
    }

    private void bankAction(String kind, JSONObject details) {
        String path; String request;
        if ("bank-transfer".equals(kind)) {
            // A transfer must name rootId as clubId, a uuid target, deposit or withdraw, and an
            // amount that passes TableManagementPolicy.integer with 1. A supply adjustment is
            // allowed only at principal scope and must pass NetworkBankMovement.adjustsSupply.
            if (!rootId.equals(details.optString("clubId")) ||
                !ClubProfilePolicy.uuid(details.optString("targetClubId")) ||
                !details.optString("action").matches("deposit|withdraw") ||
                !TableManagementPolicy.integer(details.opt("amount"), 1) ||
                details.has("adjustsSupply") &&
                    (!clubId.isEmpty() || !NetworkBankMovement.adjustsSupply(details))) return;
            path = NetworkBankMovement.TRANSFERS; request = null;
        } else if ("bank-decision".equals(kind)) {
            if (!ClubProfilePolicy.uuid(details.optString("transferId")) ||
                !details.optString("decision").matches("accept|reject")) return;
            path = NetworkBankMovement.DECISION; request = null;
        } else if ("bank-retry".equals(kind)) {
            // A retry needs a uuid request id; a null path sends it through retryClubNetworkBank
            // instead.
            request = details.optString("requestId");
            if (!ClubProfilePolicy.uuid(request)) return; path = null;
        } else return;
        writing = true; panel.setBusy(true);
        // Shared by both paths. It clears busy, reloads the pending bank state, reports the result
        // and requests an immediate read.
        NativeApi.Callback completion = (response, error) -> {
            writing = false; if (closed) return;
            panel.setBusy(false); refreshPendingBank();
            if (error != null && error.status == 401) { close(); return; }
            panel.bankResult(response == null ? null : response.optJSONObject("transfer"),
                error == null ? null : error.getMessage());
            noticesChanged.run();
            if (!active()) { dirty = true; return; }
            invalidate(true);
        };
        // If the API refuses the retry, the completion runs with status 0 and a message, which
        // clears the busy state.
        if (path != null) api.clubNetworkBank(actor, path, details, completion);
        else if (!api.retryClubNetworkBank(actor, request, completion))
            completion.done(null, new NativeApi.ApiError(0,
                "Espera a que se confirme la acción actual.", null));
    }
    /**
     * Reads one players list at a time; a request made meanwhile sets playersDirty.
     */
    private void readPlayers() {
        if (!active() || playersClubId.isEmpty()) return;
        if (playersReading) { playersDirty = true; return; }
        playersReading = true; playersDirty = false;
        String target = playersClubId; long version = navigationVersion;
        // The own clubId is passed as common club only when not viewing; a viewed scope sends an
        // empty string.
        String common = viewedClubId.isEmpty() ? clubId : "";
        api.clubNetworkPlayers(actor, common, target, (model, error) -> {
            if (version != navigationVersion) return;
            playersReading = false;
            if (!active()) return;
            // A reply is applied only if its club is still the selected one, and a model must echo
            // that clubId to be bound.
            if (target.equals(playersClubId)) {
                if (error == null && model != null &&
                    target.equals(model.optString("clubId"))) panel.bindPlayers(model);
                else if (error != null && error.status == 401) { close(); return; }
                else if (error != null && (error.status == 403 || error.status == 404))
                    panel.clearPlayers();
                else panel.playersUnavailable();
            }
            // Reads again if a request arrived meanwhile or the selection changed; the early
            // return above skips this when the version is stale.
            if (playersDirty || !target.equals(playersClubId)) readPlayers();
        });
    }

    /**
     * Needs a level from 1 to 4 with exactly that many rates. Each rate must pass
     * TableManagementPolicy.integer with 0 and be at most 10000 bps, and the total must be at most
     * 10000. Rates [3000, 2500] total 5500 and pass, while [6000, 5000] total 11000 and are
     * rejected.
     */
    private void saveCommission(JSONObject body) {
        int level = body.optInt("level", -1);
        long version = body.optLong("expectedVersion", -1);
        JSONArray rates = body.optJSONArray("ratesBps");
        if (level < 1 || level > 4 || version < 0 ||
            rates == null || rates.length() != level) return;
        int total = 0;
        for (int i = 0; i < rates.length(); i++) {
            if (!TableManagementPolicy.integer(rates.opt(i), 0) ||
                rates.optLong(i) > 10_000) return;
            total += rates.optInt(i);
        }
        if (total > 10_000) return;
        // The key includes the rates JSON text, so identical retries share one request id.
        String key = "commission:" + level + ":" + version + ":" + rates;
        if (requestIds.size() >= 16 && !requestIds.containsKey(key))
            requestIds.remove(requestIds.keySet().iterator().next());
        String request = requestIds.computeIfAbsent(key, ignored -> UUID.randomUUID().toString());
        try { body.put("requestId", request); } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        writing = true; panel.setBusy(true);
        api.clubNetworkCommission(actor, body, (response, error) -> {
            writing = false; if (closed) return; panel.setBusy(false);
            if (!active()) { dirty = true; return; }
            JSONObject receipt = response == null ? null : response.optJSONObject("receipt");
            JSONArray savedRates = receipt == null ? null : receipt.optJSONArray("ratesBps");
            // The receipt must echo the request id, level and rates text, with a version one above
            // the expected one: an expectedVersion of 7 needs a receipt version of 8.
            if (error == null && receipt != null && request.equals(receipt.optString("requestId")) &&
                level == receipt.optInt("level", -1) && savedRates != null &&
                rates.toString().equals(savedRates.toString()) &&
                version + 1 == receipt.optLong("version", -1)) {
                requestIds.remove(key); panel.closeCommissionDialog(); invalidate(true); return;
            }
            if (error != null && error.status == 401) { close(); return; }
            if (error != null && error.status >= 400 && error.status < 500 &&
                error.status != 408 && error.status != 429) requestIds.remove(key);
            panel.error(error == null ? "No se confirmaron los porcentajes. Puedes reintentar la misma acción." : error.getMessage());
            if (dirty || error != null && error.status == 409) invalidate(true);
        });
    }
    /**
     * A principal session matches by root id. A club session matches only an empty root and the
     * same own club.
     */
    boolean matchesScope(String ownClub, String root) {
        return clubId.isEmpty() ? rootId.equals(root) : root.isEmpty() && clubId.equals(ownClub);
    }
    /**
     * Dismissing triggers the listener that calls finish(); when nothing is showing, finish() is
     * called directly.
     */
    void close() { if (dialog != null && dialog.isShowing()) dialog.dismiss(); else finish(); }
    /**
     * Runs once. It closes every overlay, drops all queued callbacks and request ids, and nulls
     * dialog so active() turns false before onClose runs.
     */
    private void finish() {
        if (closed) return; closed = true;
        currencyRates.close();
        earningsTrace.close();
        sorteosReport.close();
        panel.closeOverlays();
        for (PreviousClub previous : previousClubs) previous.panel.closeOverlays();
        previousClubs.clear();
        handler.removeCallbacksAndMessages(null); requestIds.clear();
        dialog = null; FullscreenWindow.hideBars(activity.getWindow()); onClose.run();
    }

    /**
     * Holds a viewed club id, the players club selected there and that club's panel.
     */
    private static final class PreviousClub {
        final String id, players; final ClubNetworkView panel;
        PreviousClub(String id, String players, ClubNetworkView panel) {
            this.id = id; this.players = players; this.panel = panel;
        }
    }
}
