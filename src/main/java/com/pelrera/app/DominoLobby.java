/*
 * Builds and keeps up to date a scrolling list of domino table cards from the lobby JSON that
 * invalidate fetches from the server, first seeding it from a persistent cache when one is stored.
 * invalidate stores each good answer in response, repaints and then schedules the fallback
 * refresh. paint filters and sorts the tables, then reuses or creates one TableRow per room id. An
 * expanded TableRow shows seat buttons through SeatMap and a live preview from a table stream or a
 * one-off table request, both guarded by an epoch counter. Seating, editing and deleting are gated
 * by active() and actionsReady(), and edit and delete requests are accepted only when the server
 * receipt matches the request that was sent.
 */
package com.pelrera.app;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DominoLobby {
	/**
	 * Fallback ceiling that maxStake uses when the response has no integer stakeLimits.max
	 * accepted by TableManagementPolicy.integer.
	 */
	private static final long LEGACY_STAKE_LIMIT = 1_000_000;
	/**
	 * Equals 2^53 - 1, the largest integer a double holds exactly; it caps buy-ins, and stake
	 * limits are this value divided by the seat count.
	 */
	private static final long MAX_WIRE_AMOUNT = 9_007_199_254_740_991L;
	/**
	 * Seat value meaning "let the server place me"; being negative, it cannot clash with a real
	 * seat index from 0 to capacity - 1, and -1 is used separately by the observe button.
	 */
	static final int AUTOMATIC_SEAT = -2;

	private final Activity activity;
	private final NativeApi api;
	private final String actor;
	private final BooleanSupplier current;
	private final BiConsumer<JSONObject, Integer> open;
	private final BooleanSupplier canWatch;
	private final Consumer<JSONObject> watch;
	private final Runnable actionsChanged;
	private final BooleanSupplier showOrder;
	private final BooleanSupplier management;
	private final PersistentViewCache cache;
	private final String cacheScope;
	private final String serverScope;
	private final ScrollView scroll;
	private final LinearLayout rows;
	private final LobbyTableOrder tableOrder;
	private final ClubLobbyTheme theme;
	private final boolean compact;
	private final TextView status;
	/**
	 * All timers (the fallback refresh and preview recovery) are posted here, so close can drop
	 * them with one removeCallbacksAndMessages call.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Periodic refresh that schedule posts; it just runs invalidate again.
	 */
	private final Runnable fallback = this::invalidate;
	/**
	 * One TableRow per room id currently painted; paint removes entries whose room is no longer
	 * shown, closing their preview streams first.
	 */
	private final HashMap<String, TableRow> cards = new HashMap<>();
	/**
	 * When live and the last read succeeded, schedule waits 30 seconds between reads instead of 5.
	 */
	private boolean live;
	private boolean closed;
	private boolean visible;
	private boolean paused;
	/**
	 * True while the lobby request is in flight; invalidate then only marks dirty so at most one
	 * request runs at a time.
	 */
	private boolean reading;
	private boolean dirty;
	/**
	 * True only after the most recent lobby read succeeded; pausing clears it, which makes
	 * actionsReady false until the next good read.
	 */
	private boolean confirmed;
	private boolean failed;
	private boolean denied;
	/**
	 * Set when response came from the persistent cache and no network answer has replaced it yet;
	 * card headings ignore taps and watching is hidden meanwhile.
	 */
	private boolean fromCache;
	private long lastConfirmedAt;
	private JSONObject response;
	/**
	 * Only tables whose mode equals this are painted; it starts on the Double 9 game, and variant
	 * changes it.
	 */
	private int selectedMode = 9;
	private boolean onlyPlaying;
	private boolean hideFull;
	/**
	 * Lowercased, trimmed name filter; the empty string matches every table name.
	 */
	private String query = "";
	/**
	 * Room id of the single card whose details are open, or empty when all are collapsed.
	 */
	private String expandedRoom = "";
	/**
	 * Each dialog field is non-null only while its dialog exists; dismiss listeners clear it, and
	 * a non-null value blocks opening another dialog of that kind.
	 */
	private AlertDialog entryDialog;
	private AlertDialog editDialog;
	private AlertDialog deleteDialog;

	/**
	 * Builds scroll > container > (rows, status), paints once so the status line appears at once,
	 * then asks the cache asynchronously for an earlier lobby answer.
	 */
	DominoLobby(Activity activity, NativeApi api, String actor, ClubLobbyTheme theme, boolean compact, boolean live,
			PersistentViewCache cache, String cacheScope, String serverScope, BooleanSupplier current,
			BiConsumer<JSONObject, Integer> open, BooleanSupplier canWatch, Consumer<JSONObject> watch,
			Runnable actionsChanged, BooleanSupplier showOrder, BooleanSupplier canReorder, LobbyTableOrder.Commit commit,
			BooleanSupplier management) {
		this.activity = activity;
		this.api = api;
		this.actor = actor;
		this.theme = theme;
		this.compact = compact;
		this.current = current;
		this.open = open;
		this.canWatch = canWatch;
		this.watch = watch;
		this.actionsChanged = actionsChanged;
		this.showOrder = showOrder;
		this.management = management;
		this.live = live;
		this.cache = cache;
		this.cacheScope = cacheScope;
		this.serverScope = serverScope;
		scroll = new ScrollView(activity);
		scroll.setTag("lobby.domino.scroll");
		theme.styleTableScroll(scroll);
		// The container is what the scroll view holds; table cards go in rows and the status line
		// sits below them.
		LinearLayout container = column();
		container.setPadding(dp(4), dp(6), dp(4), dp(4));
		scroll.addView(container);
		rows = column();
		rows.setTag("lobby.domino.tables");
		// CHANGING transitions animate a card's height as its details section is shown or hidden.
		LayoutTransition transition = new LayoutTransition();
		transition.enableTransitionType(LayoutTransition.CHANGING);
		rows.setLayoutTransition(transition);
		container.addView(rows);
		// Drag reordering is allowed only while actions are ready and the host's canReorder
		// agrees; paint is handed over so the order helper can repaint after a drag.
		tableOrder = new LobbyTableOrder(scroll, rows, theme.accent,
				() -> actionsReady() && canReorder.getAsBoolean(), commit, this::paint);
		status = label("", 13, theme.muted);
		status.setTag("lobby.domino.status");
		status.setPadding(dp(8), dp(8), dp(8), dp(8));
		container.addView(status);
		paint();
		// The cached answer is applied only while response is still null and access was not
		// denied, so a network answer that arrives first always wins over the cache.
		cache.read(actor, PersistentViewCache.Dataset.DOMINO_LOBBY, cacheScope, cached -> {
			if (!active() || denied || response != null || cached == null || cached.optJSONArray("tables") == null)
				return;
			response = cached;
			fromCache = true;
			if (visible) paint();
			actionsChanged.run();
		});
	}

	View view() { return scroll; }

	/**
	 * Hands the card's preview stream to the caller and forgets it; returns null unless the stream
	 * has already delivered a snapshot.
	 */
	NativeApi.TableStream takePreviewStream(String tableId) {
		TableRow card = cards.get(tableId);
		if (card == null || card.previewStream == null || card.previewStream.snapshot() == null) return null;
		NativeApi.TableStream stream = card.previewStream;
		card.previewStream = null;
		card.previewReady = false;
		card.previewLoading = false;
		// Bumping the epoch makes the old stream listener ignore any later frames, so the card
		// stops painting from a stream it no longer owns.
		card.previewEpoch++;
		ui.removeCallbacks(card.previewRecovery);
		return stream;
	}

	/**
	 * Returns the server's ordering version for a group ("permanent" or "temporary"), or -1 when
	 * actions are not ready or the value fails the integer check; bindOrder treats -1 as "no
	 * reordering".
	 */
	long orderVersion(String group) {
		if (!actionsReady()) return -1;
		JSONObject versions = response == null ? null : response.optJSONObject("tableOrderVersions");
		JSONObject domino = versions == null ? null : versions.optJSONObject("domino");
		return domino == null || !TableManagementPolicy.integer(domino.opt(group), 0)
				? -1 : domino.optLong(group);
	}

	/**
	 * Creating tables needs confirmed data, named-table support, and the server's own permission
	 * flag.
	 */
	boolean canCreateUnion() {
		return actionsReady() && supportsNamedTables() && response.optBoolean("canCreateUnion");
	}

	boolean canCreateTemporary() {
		return actionsReady() && supportsNamedTables() && response.optBoolean("canCreateTemporary");
	}

	/**
	 * The presence of the canCreateUnion key, together with enabled, marks a server that knows
	 * named tables.
	 */
	private boolean supportsNamedTables() {
		return response != null && response.optBoolean("enabled") && response.has("canCreateUnion");
	}

	/**
	 * A walletBalance key in the lobby answer is the only sign that stakes are supported.
	 */
	boolean supportsStakes() {
		return response != null && response.has("walletBalance");
	}

	int occupiedTableCount() { return occupiedTableCount(0); }

	/**
	 * Mode 0 counts every mode; returns -1 before any table list is known, so callers can tell
	 * "unknown" from zero.
	 */
	int occupiedTableCount(int mode) {
		JSONArray rooms = response == null ? null : response.optJSONArray("tables");
		if (rooms == null) return -1;
		int occupied = 0;
		for (int index = 0; index < rooms.length(); index++) {
			JSONObject room = rooms.optJSONObject(index);
			if (appearsInLobby(room) && (mode == 0 || mode(room) == mode) && hasSeatedPlayer(room)) occupied++;
		}
		return occupied;
	}

	/**
	 * Without a players array, the count field alone decides; with one, any player not marked
	 * withdrawn counts as seated.
	 */
	private static boolean hasSeatedPlayer(JSONObject room) {
		JSONArray players = room.optJSONArray("players");
		if (players == null) return TableManagementPolicy.integer(room.opt("count"), 1);
		for (int index = 0; index < players.length(); index++) {
			JSONObject player = players.optJSONObject(index);
			if (player != null && !player.optBoolean("withdrawn")) return true;
		}
		return false;
	}

	int totalTableCount() {
		JSONArray rooms = response == null ? null : response.optJSONArray("tables");
		if (rooms == null) return -1;
		int total = 0;
		for (int index = 0; index < rooms.length(); index++)
			if (appearsInLobby(rooms.optJSONObject(index))) total++;
		return total;
	}

	/**
	 * Accepts rule versions 2 through 6 inclusive; a missing tableRules object gives version 0 and
	 * so false.
	 */
	boolean supportsCustomRules() {
		JSONObject tableRules = response == null ? null : response.optJSONObject("tableRules");
		int version = tableRules == null ? 0 : tableRules.optInt("version");
		return version >= 2 && version <= 6;
	}

	/**
	 * Variants need exactly version 6 plus a variants object, so a version-5 server gets only the
	 * classic games.
	 */
	boolean supportsVariants() {
		JSONObject tableRules = response == null ? null : response.optJSONObject("tableRules");
		return tableRules != null && tableRules.optInt("version") == 6
				&& tableRules.optJSONObject("variants") != null;
	}
	/**
	 * Buy-in also needs a positive maxBuyIn, so a flag with a missing or zero limit still reports
	 * no support.
	 */
	boolean supportsBuyIn() {
		JSONObject rules = response == null ? null : response.optJSONObject("tableRules");
		return rules != null && rules.optBoolean("buyIn") && maxBuyIn() > 0;
	}
	boolean supportsUnlimitedBuyIn() {
		JSONObject rules = response == null ? null : response.optJSONObject("tableRules");
		return supportsBuyIn() && rules.optBoolean("unlimitedBuyIn");
	}
	boolean minimumBuyInAtCost() {
		JSONObject rules = response == null ? null : response.optJSONObject("tableRules");
		return supportsBuyIn() && rules.optBoolean("minimumBuyInAtCost");
	}

	/**
	 * Returns 0 when tableRules or an acceptable integer maxBuyIn is missing; that 0 turns off
	 * supportsBuyIn and every check built on it.
	 */
	long maxBuyIn() {
		JSONObject tableRules = response == null ? null : response.optJSONObject("tableRules");
		Object value = tableRules == null ? null : tableRules.opt("maxBuyIn");
		return TableManagementPolicy.integer(value, 1) ? ((Number) value).longValue() : 0;
	}

	/**
	 * supportsCustomRules is true only with a tableRules object, so the chained lookup below
	 * cannot hit a null.
	 */
	long maxPassFee() {
		if (!supportsCustomRules()) return 0;
		Object value = response.optJSONObject("tableRules").opt("maxPassFee");
		return TableManagementPolicy.integer(value, 0) ? ((Number) value).longValue() : 0;
	}

	/**
	 * Caps the stake so that stake times seat count stays within MAX_WIRE_AMOUNT; for example, 4
	 * seats and no server limit give min(1,000,000, 2,251,799,813,685,247) = 1,000,000. Capacities
	 * below 2 are treated as 2.
	 */
	long maxStake(int capacity) {
		JSONObject limits = response == null ? null : response.optJSONObject("stakeLimits");
		Object value = limits == null ? null : limits.opt("max");
		long max = TableManagementPolicy.integer(value, 1) ? ((Number) value).longValue()
				: LEGACY_STAKE_LIMIT;
		return Math.min(max, MAX_WIRE_AMOUNT / Math.max(2, capacity));
	}

	/**
	 * -1 means unknown (no confirmed data or no balance field), which update reads as "do not warn
	 * about low balance".
	 */
	long walletBalance() {
		return actionsReady() ? response.optLong("walletBalance", -1) : -1;
	}

	/**
	 * Negative stakes are clamped to 0, as are pass fees below, so callers compare only
	 * non-negative amounts.
	 */
	static long stake(JSONObject table) {
		return table == null ? 0 : Math.max(0, table.optLong("stake"));
	}

	static long passFee(JSONObject table) {
		return table == null ? 0 : Math.max(0, table.optLong("passFee"));
	}

	static boolean stackMode(JSONObject table) {
		return table != null && table.optBoolean("stackMode");
	}

	/**
	 * A stack-mode table counts as unlimited when it says so or when its maximum equals the wire
	 * ceiling.
	 */
	static boolean unlimitedEntry(JSONObject table) {
		return stackMode(table) && (table.optBoolean("unlimitedBuyIn")
				|| maximumEntry(table) == MAX_WIRE_AMOUNT);
	}

	/**
	 * Outside stack mode the minimum and maximum entry (next method) both equal the stake.
	 */
	static long minimumEntry(JSONObject table) {
		return stackMode(table) ? table.optLong("minBuyIn") : stake(table);
	}

	static long maximumEntry(JSONObject table) {
		return stackMode(table) ? table.optLong("maxBuyIn") : stake(table);
	}

	/**
	 * A missing capacity means 4 seats and a missing maxPip means the Double 9 set; mode and hand
	 * size are derived from these.
	 */
	static int capacity(JSONObject table) {
		return table.optInt("capacity", 4);
	}

	static int maxPip(JSONObject table) {
		return table.optInt("maxPip", 9);
	}

	static int mode(JSONObject table) {
		return DominoVariant.mode(table, maxPip(table));
	}

	static int handSize(JSONObject table) {
		return DominoVariant.handSize(table, mode(table), capacity(table));
	}

	/**
	 * Two tables have the same terms when both are valid and all money, seat, game, turn time and
	 * scoring fields match; a missing turnSeconds counts as 25 on both sides. Names and ids are
	 * not compared.
	 */
	static boolean sameTerms(JSONObject left, JSONObject right) {
		return valid(left) && valid(right) && stake(left) == stake(right)
				&& passFee(left) == passFee(right) && stackMode(left) == stackMode(right)
				&& minimumEntry(left) == minimumEntry(right)
				&& maximumEntry(left) == maximumEntry(right)
				&& unlimitedEntry(left) == unlimitedEntry(right)
				&& capacity(left) == capacity(right) && mode(left) == mode(right)
				&& handSize(left) == handSize(right)
				&& left.optInt("turnSeconds", 25) == right.optInt("turnSeconds", 25)
				&& left.optString("scoring").equals(right.optString("scoring"));
	}

	/**
	 * Invalid tables are never reported full; count is compared against capacity, which defaults
	 * to 4.
	 */
	static boolean full(JSONObject table) {
		return valid(table) && table.optInt("count") >= capacity(table);
	}

	/**
	 * Automatic seating is decided by the host and is only possible when the activity is a
	 * MainActivity.
	 */
	private boolean automaticSeating() {
		return activity instanceof MainActivity
				&& ((MainActivity) activity).automaticSeating();
	}

	/**
	 * Repaints each card's seating controls with its last table object, for when the host's
	 * seating mode or queue changes.
	 */
	void seatingChanged() {
		for (TableRow card : cards.values()) if (card.table != null) card.update(card.table);
	}

	/**
	 * Only Longana tables offer automatic entry, and only while automaticSeat is an integer below
	 * capacity and that seat is actually free; for example, capacity 4 with automaticSeat 2 free
	 * gives true.
	 */
	static boolean hasAutomaticEntry(JSONObject table) {
		if (table == null || mode(table) != DominoVariant.LONGANA) return false;
		Object seat = table.opt("automaticSeat");
		return TableManagementPolicy.integer(seat, 0)
				&& ((Number) seat).longValue() < capacity(table)
				&& seatAvailable(table, ((Number) seat).intValue());
	}

	/**
	 * AUTOMATIC_SEAT is accepted only when automatic entry exists; an explicit seat must be free
	 * and, when automatic entry exists, must equal the automatic seat itself.
	 */
	static boolean entrySeatAvailable(JSONObject table, int seat) {
		boolean automatic = hasAutomaticEntry(table);
		if (seat == AUTOMATIC_SEAT) return automatic;
		return seatAvailable(table, seat)
				&& (!automatic || seat == table.optInt("automaticSeat", -1));
	}

	static String entrySeatUnavailable(int seat) {
		if (seat == AUTOMATIC_SEAT) return "Ya se asignaron los primeros asientos. Elige un asiento libre.";
		return "El asiento elegido ya no está disponible.";
	}

	/**
	 * A seat is free only if the table is valid and joinable, the seat is in range, the players
	 * array length matches count, and no listed player holds it.
	 */
	static boolean seatAvailable(JSONObject table, int seat) {
		if (!valid(table) || !table.optBoolean("canJoin") || seat < 0
				|| seat >= capacity(table)) return false;
		JSONArray players = table.optJSONArray("players");
		// A players list that disagrees with count is treated as stale, so every seat reports
		// unavailable instead of guessing.
		if (players == null || players.length() != table.optInt("count", -1)) return false;
		for (int index = 0; index < players.length(); index++) {
			JSONObject player = players.optJSONObject(index);
			// A null player entry also counts as "taken", so damaged lists offer no seats.
			if (player == null || player.optInt("seat", -1) == seat) return false;
		}
		return true;
	}

	/**
	 * The pass-fee paragraph is added only when the fee is non-zero.
	 */
	static String reservationMessage(JSONObject table) {
		long stake = stake(table);
		long fee = passFee(table);
		String base = "Se apartarán " + chips(stake) + " para esta partida.";
		if (fee == 0) return base;
		return base + "\n\nCada pase paga al momento hasta " + chips(fee)
				+ " al último que colocó. El cobro se limita al saldo disponible para jugar de ambos.";
	}

	static String chips(long value) {
		return ChipDisplay.amount(value);
	}

	/**
	 * The needed amount is shown as at least 1, so a zero minimum still reads as a real
	 * requirement.
	 */
	static String insufficientFunds(long balance, long stake) {
		return "Tienes " + chips(balance) + " para jugar. Necesitas "
				+ chips(Math.max(1, stake)) + ".";
	}

	static boolean needsSeatConfirmation(JSONObject table) {
		return stake(table) > 0 || passFee(table) > 0;
	}

	/**
	 * Shared with other screens; the dialog is returned unshown and onConfirm runs only on the
	 * positive button.
	 */
	static AlertDialog seatConfirmation(Activity activity, boolean dark, JSONObject table,
			Runnable onConfirm) {
		return new AlertDialog.Builder(activity, new ClubPanel.Palette(activity, dark).alertTheme())
				.setTitle("Entrar a la mesa").setMessage(reservationMessage(table))
				.setNegativeButton("Cancelar", null)
				.setPositiveButton("Entrar", (dialog, which) -> onConfirm.run()).create();
	}

	/**
	 * Does nothing while a dialog is open, the lobby is hidden, actions are not ready, the player
	 * already has a room, or the card has no table yet.
	 */
	private void chooseSeat(TableRow card) {
		if (entryDialog != null || !visible || !actionsReady() || !activeRoom().isEmpty()
				|| card.table == null) return;
		// With automatic seating, the button toggles the queue: if already queued it leaves,
		// otherwise it opens with AUTOMATIC_SEAT when the table is joinable or full, so the host
		// can queue for a full table.
		if (automaticSeating()) {
			MainActivity host = (MainActivity) activity;
			if (host.queuedForTable("domino", card.id)) host.leaveTableSeating();
			else if (card.table.optBoolean("canJoin") || full(card.table))
				open.accept(card.table, AUTOMATIC_SEAT);
			return;
		}
		// Tables with automatic entry skip the picker and ask for the server-assigned seat.
		if (hasAutomaticEntry(card.table)) {
			requestSeat(card, AUTOMATIC_SEAT);
			return;
		}
		// entryDialog is cleared before requestSeat because requestSeat returns early while it is
		// set, and the dismiss listener may not have run yet.
		AlertDialog confirmation = seatPicker(activity, theme.dark, card.table, seat -> {
			entryDialog = null;
			requestSeat(card, seat);
		});
		rememberDialog(confirmation);
		NativeActionSheet.showImmersive(confirmation);
	}

	/**
	 * Lists only the seats that are free right now, labelled from 1; the parallel seats list turns
	 * the picked row back into a seat index. For example, with seats 1 and 3 free, the labels are
	 * "Asiento 2" and "Asiento 4", and choice 1 gives seat 3.
	 */
	static AlertDialog seatPicker(Activity activity, boolean dark, JSONObject table, IntConsumer choose) {
		ArrayList<String> labels = new ArrayList<>();
		ArrayList<Integer> seats = new ArrayList<>();
		for (int seat = 0; seat < capacity(table); seat++) {
			if (!seatAvailable(table, seat)) continue;
			seats.add(seat);
			labels.add("Asiento " + (seat + 1));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,
				new ClubPanel.Palette(activity, dark).alertTheme()).setTitle("Elige un asiento libre");
		if (seats.isEmpty()) return builder.setMessage("No hay asientos libres ahora.")
				.setPositiveButton("Entendido", null).create();
		return builder.setItems(labels.toArray(new String[0]), (dialog, choice) -> {
			dialog.dismiss();
			choose.accept(seats.get(choice));
		}).setNegativeButton("Cancelar", null).create();
	}

	/**
	 * Re-checks against the card's latest table, since the picker or seat button may have been
	 * shown from older data.
	 */
	private void requestSeat(TableRow card, int seat) {
		if (entryDialog != null || !visible || !actionsReady() || !activeRoom().isEmpty()) return;
		// A card replaced in cards, or a seat taken meanwhile, gives a toast and a refresh instead
		// of a join.
		if (cards.get(card.id) != card || !entrySeatAvailable(card.table, seat)) {
			Toast.makeText(activity, entrySeatUnavailable(seat), Toast.LENGTH_SHORT).show();
			invalidate();
			return;
		}
		open.accept(card.table, seat);
	}

	/**
	 * Editing needs the lobby shown and active, unlimited buy-in and union creation support, the
	 * host's order view, and the room's own canEdit flag.
	 */
	private boolean canEdit(JSONObject room) {
		return active() && visible && supportsUnlimitedBuyIn() && canCreateUnion() && showOrder.getAsBoolean() && room != null
				&& room.optBoolean("canEdit");
	}

	/**
	 * Refuses while a delete dialog is open, outside management, before actions are ready, while
	 * the API has a pending request, or for a card without a table.
	 */
	private void deleteTable(TableRow card) {
		if (deleteDialog != null || !management.getAsBoolean() || !actionsReady() || api.hasPending(actor) || card.table == null) return;
		JSONObject room = card.table;
		// Takes the first reason field present; the literal text "null" is treated like no reason,
		// so the default message is shown.
		String reason = room.optString("blockedReason",
				room.optString("deleteBlockedReason", room.optString("manageBlockedReason", "")));
		// Single-element array so the click lambda can record that a submission has started.
		final boolean[] submitting = {false};
		if (!room.optBoolean("canDelete")) {
			Toast.makeText(activity, reason.isEmpty() || "null".equals(reason) ? "La mesa debe estar vacía." : reason, Toast.LENGTH_LONG).show();
			return;
		}
		// The body is built once with a single requestId and this version, so every retry from
		// this dialog resends the identical request.
		long expected = room.optLong("version");
		JSONObject body;
		try {
			body = new JSONObject().put("roomId", card.id).put("version", expected).put("requestId", UUID.randomUUID().toString());
		} catch (JSONException error) { throw new AssertionError(error); }
		AlertDialog dialog = new AlertDialog.Builder(activity,
				theme.dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
				.setTitle("Eliminar mesa")
				.setMessage("¿Eliminar «" + room.optString("name") + "»? Se conservan el historial y los saldos.")
				.setNegativeButton("Cancelar", null).setPositiveButton("Eliminar", null).create();
		deleteDialog = dialog;
		dialog.setOnDismissListener(entry -> { if (deleteDialog == dialog) deleteDialog = null; });
		// The listener is set on show, replacing the builder's null handler, so a tap no longer
		// closes the dialog and the dialog stays open while the request runs.
		dialog.setOnShowListener(entry -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			if (!management.getAsBoolean() || !actionsReady() || card.table == null) return;
			// Before the first submission, a changed version or a lost canDelete closes the dialog
			// and refreshes; once submitting, retries skip this check.
			if (!submitting[0] && (card.table.optLong("version") != expected || !card.table.optBoolean("canDelete"))) {
				dialog.dismiss();
				invalidate();
				Toast.makeText(activity, "La mesa cambió. Vuelve a comprobarla.", Toast.LENGTH_SHORT).show();
				return;
			}
			submitting[0] = true;
			submitDelete(dialog, body);
		}));
		dialog.show();
	}

	/**
	 * Disables the button for the duration of the request; the result is dropped if the lobby went
	 * inactive or the dialog was closed.
	 */
	private void submitDelete(AlertDialog dialog, JSONObject body) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		api.dominoRequest(actor, "/api/domino/delete", body, (result, error) -> {
			if (!active() || !dialog.isShowing()) return;
			JSONObject receipt = result == null ? null : result.optJSONObject("receipt");
			// Deletion counts as confirmed only when the receipt echoes the action, room, request
			// id and version, duplicate is a boolean, and no table is returned.
			boolean confirmed = error == null && receipt != null && "delete".equals(receipt.optString("action"))
					&& body.optString("roomId").equals(receipt.optString("roomId"))
					&& body.optString("requestId").equals(receipt.optString("requestId"))
					&& receipt.optLong("version", -1) == body.optLong("version")
					&& result.opt("duplicate") instanceof Boolean && (!result.has("table") || result.isNull("table"));
			if (confirmed) {
				dialog.dismiss();
				invalidate();
				return;
			}
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			dialog.setMessage(error == null
					? "No se pudo confirmar la eliminación. Puedes reintentar la misma solicitud."
					: error.getMessage());
			// A 409 answer refreshes the lobby and leaves the button disabled, since resending the
			// same version cannot succeed.
			if (error != null && error.status == 409) {
				invalidate();
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});
	}

	/**
	 * Opens a form prefilled from the room; the editor, and so any new request id, needs canEdit
	 * to hold and no other dialog to be open.
	 */
	private void editTable(TableRow card) {
		JSONObject room = card.table;
		if (entryDialog != null || editDialog != null || !canEdit(room)) return;
		TableCreationForm form = new TableCreationForm(activity, theme.dark, false);
		EditText name = form.name();
		name.setText(room.optString("name"));
		name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
		EditText stake = form.amount("stake", "Apuesta por mano", stake(room));
		// When the server bills the minimum buy-in at cost, no separate minimum-entry field exists
		// and the minimum is stake plus one pass.
		boolean billedAtMinimum = minimumBuyInAtCost();
		EditText minimumEntryField = billedAtMinimum ? null
				: form.amount("minBuyIn", "Mínimo para sentarse", Math.max(1, minimumEntry(room)));
		EditText turnInput = form.number("turnSeconds", "Tiempo por turno (15–300)", room.optInt("turnSeconds", 25), "segundos");
		int currentMode = mode(room);
		boolean additionalVariant = DominoVariant.additional(currentMode);
		// Additional variants fix their own pip count and use a format spinner; classic games
		// offer Double 6/9 and 2 or 4 players.
		android.widget.Spinner pipChoice = additionalVariant ? null
				: form.choice("maxPip", "Juego", new String[] {"Doble 6", "Doble 9"}, currentMode == 6 ? 0 : 1);
		android.widget.Spinner playersSpinner = additionalVariant
				? DominoVariant.formats(form, currentMode, capacity(room), handSize(room))
				: form.choice("capacity", "Jugadores", new String[] {"2 jugadores", "4 jugadores"},
						capacity(room) == 2 ? 0 : 1);
		if (currentMode == DominoVariant.LONGANA) form.note("La Longana reparte 6 fichas.");
		EditText passFeeInput = form.amount("passFee", "Cobro por pase", passFee(room));
		// For classic games, spinner row 0 means 2 players and any other row means 4; the stake
		// limit then follows the chosen capacity.
		IntSupplier capacityNow = () -> additionalVariant ? DominoVariant.capacity(playersSpinner)
				: playersSpinner.getSelectedItemPosition() == 0 ? 2 : 4;
		LongSupplier limit = () -> maxStake(capacityNow.getAsInt());
		// When billed at minimum, the fee is capped at min(maxPassFee, maxBuyIn - stake); for
		// example, maxBuyIn 1000, stake 800 and maxPassFee 500 allow a fee of 200.
		LongSupplier feeLimit = () -> {
			long stakeAmount = number(stake);
			return billedAtMinimum && stakeAmount > 0
					? Math.min(maxPassFee(), Math.max(0, maxBuyIn() - stakeAmount)) : maxPassFee();
		};
		ChipInput.maximum(stake, limit);
		ChipInput.maximum(passFeeInput, feeLimit);
		if (minimumEntryField != null) ChipInput.maximum(minimumEntryField, this::maxBuyIn);
		if (billedAtMinimum) form.note("Mínimo para sentarse: apuesta por mano más un pase.");
		AlertDialog dialog = form.dialog("Editar mesa de Dominó")
						.setNegativeButton("Cancelar", null).setPositiveButton("Guardar", null).create();
		editDialog = dialog;
		dialog.setOnDismissListener(entry -> { if (editDialog == dialog) editDialog = null; });
		form.show(dialog);
		// The save button exists only after the form is shown; its own listener keeps the dialog
		// open on validation errors.
		Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// These arrays keep the last request and its content across clicks, so repeated saves of
		// unchanged content reuse one request id.
		JSONObject[] request = {null};
		String[] payload = {""};
		save.setOnClickListener(entry -> {
			if (editDialog != dialog || !actionsReady() || !visible) return;
			String displayName = name.getText().toString().trim();
			if (displayName.isEmpty()) {
				name.setError("Escribe el nombre de la mesa.");
				return;
			}
			// Uses the non-short-circuit | so all three fields are clamped in a single click
			// before the user is asked to review.
			boolean amountWasReviewed = ChipInput.reviewMaximum(stake, limit.getAsLong())
					| ChipInput.reviewMaximum(passFeeInput, feeLimit.getAsLong())
					| ChipInput.reviewMaximum(minimumEntryField, maxBuyIn());
			if (amountWasReviewed) {
				Toast.makeText(activity,
						"Ajusté el importe al máximo. Revisa antes de guardar.", Toast.LENGTH_SHORT).show();
				return;
			}
			int limitedCapacity = capacityNow.getAsInt();
			long value = number(stake);
			long timer = number(turnInput);
			long passFee = number(passFeeInput);
			long minimumEntry = minimumEntryField == null ? 0 : number(minimumEntryField);
			// Unreadable numbers come back as -1 and fail these range checks; a stake of 0 is
			// allowed only if the room already had no stake.
			if (value < (stake(room) > 0 ? 1 : 0) || value > maxStake(limitedCapacity)) {
				stake.setError("Comprueba el importe de la apuesta por mano.");
				return;
			}
			// With a stake, the minimum entry must lie between the stake and maxBuyIn.
			if (minimumEntryField != null && value > 0
					&& (minimumEntry < value || minimumEntry > maxBuyIn())) {
				minimumEntryField.setError("La entrada mínima debe cubrir la apuesta por mano.");
				return;
			}
			if (timer < 15 || timer > 300) {
				turnInput.setError("Introduce de 15 a 300 segundos.");
				return;
			}
			// A pass fee needs a positive stake and must not exceed maxPassFee.
			if (passFee < 0 || passFee > maxPassFee()
					|| passFee > 0 && value == 0) {
				passFeeInput.setError("Introduce un cobro válido para esta apuesta.");
				return;
			}
			// For example, stake 800 with maxBuyIn 1000 allows a fee of up to 200; a fee of 250 is
			// rejected.
			if (billedAtMinimum && passFee > maxBuyIn() - value) {
				passFeeInput.setError("La apuesta más un pase supera el máximo de fichas admitido.");
				return;
			}
			int maxPip = additionalVariant ? DominoVariant.maxPip(currentMode)
					: pipChoice.getSelectedItemPosition() == 0 ? 6 : 9;
			JSONObject body = new JSONObject();
			try {
				body.put("roomId", card.id).put("version", room.optLong("version")).put("name", displayName)
						.put("stake", value).put("turnSeconds", timer)
						.put("capacity", limitedCapacity).put("maxPip", maxPip).put("scoring", "individual")
						.put("passFee", passFee);
				if (additionalVariant) body.put("variant", DominoVariant.wire(currentMode))
						.put("handSize", DominoVariant.handSize(currentMode, playersSpinner));
				if (minimumEntryField != null && value > 0) body.put("minBuyIn", minimumEntry);
				// Encoded before requestId is added, so the comparison covers only the edited
				// content.
				String encoded = body.toString();
				// A new request id is issued only when the edited content changes, so retries stay idempotent.
				if (!encoded.equals(payload[0])) {
					// A version or permission change is detected only when new content is about to
					// get a new request id; the editor then closes and the lobby refreshes.
					if (!canEdit(card.table) || room.optLong("version") != card.table.optLong("version")) {
						Toast.makeText(activity, "La mesa cambió. Abre de nuevo el editor.", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						invalidate();
						return;
					}
					// put adds the field to body and returns the same object, so request holds the
					// body with its id.
					request[0] = body.put("requestId", UUID.randomUUID().toString());
					payload[0] = encoded;
				}
			} catch (JSONException error) { throw new IllegalStateException(error); }
			submitEdit(dialog, save, request[0], true);
		});
	}

	/**
	 * Sends the edit with one automatic retry of the identical body, and so the same request id,
	 * on status 0, 408 or 5xx.
	 */
	private void submitEdit(AlertDialog dialog, Button save, JSONObject body, boolean retry) {
		if (!actionsReady()) return;
		save.setEnabled(false);
		api.dominoRequest(actor, "/api/domino/edit", body, (result, error) -> {
			if (editDialog != dialog || !active()) return;
			// retry is passed as false on the resend, so at most two attempts are made per click.
			if (error != null && (error.status == 0 || error.status == 408 || error.status >= 500) && retry) {
				submitEdit(dialog, save, body, false);
				return;
			}
			JSONObject receipt = result == null ? null : result.optJSONObject("receipt");
			// The save counts as confirmed only when the receipt echoes action, request and room
			// and its version is exactly one above the sent version; for example, 7 sent needs 8
			// back.
			boolean confirmed = error == null && receipt != null
					&& "edit".equals(receipt.optString("action"))
					&& body.optString("requestId").equals(receipt.optString("requestId"))
					&& body.optString("roomId").equals(receipt.optString("roomId"))
					&& receipt.optLong("version") == body.optLong("version") + 1;
			if (confirmed) {
				dialog.dismiss();
				invalidate();
				return;
			}
			save.setEnabled(true);
			Toast.makeText(activity, error == null
					? "No se pudo confirmar el guardado. Vuelve a pulsar Guardar." : error.getMessage(),
					Toast.LENGTH_SHORT).show();
			// On a conflict the lobby refreshes but the dialog stays open, so the user can close
			// it and reopen with fresh data.
			if (error != null && error.status == 409) invalidate();
		});
	}

	/**
	 * Returns -1 for empty or unreadable input, which every range check in editTable rejects.
	 */
	private static long number(EditText field) {
		return ChipInput.read(field, -1);
	}

	/**
	 * Clears the field only if it still points at this dialog, so a newer dialog is not forgotten.
	 */
	private void rememberDialog(AlertDialog dialog) {
		entryDialog = dialog;
		dialog.setOnDismissListener(value -> { if (entryDialog == dialog) entryDialog = null; });
	}

	/**
	 * Prefers the server's confirmed myRoomId; a response with scheduledRoomIds but no valid
	 * myRoomId means no active room; otherwise it falls back to the seat shown in the table list.
	 */
	private String activeRoom() {
		if (actionsReady() && response != null) {
			String confirmed = response.optString("myRoomId");
			if (ClubProfilePolicy.uuid(confirmed)) return confirmed;
			if (response.has("scheduledRoomIds")) return "";
		}
		return displayedOwnRoom();
	}
	/**
	 * Unlike activeRoom, also reports a table where the player has a seat even when
	 * scheduledRoomIds is present.
	 */
	String myRoom() {
		String active = activeRoom();
		return active.isEmpty() ? displayedOwnRoom() : active;
	}
	/**
	 * Returns empty before actions are ready; otherwise myRoomId, or else the first valid table
	 * listing a non-negative yourSeat.
	 */
	private String displayedOwnRoom() {
		if (!actionsReady()) return "";
		String room = response == null ? "" : response.optString("myRoomId");
		if (ClubProfilePolicy.uuid(room)) return room;
		JSONArray rooms = response == null ? null : response.optJSONArray("tables");
		if (rooms != null) for (int index = 0; index < rooms.length(); index++) {
			JSONObject table = rooms.optJSONObject(index);
			if (valid(table) && table.optInt("yourSeat", -1) >= 0) return table.optString("id");
		}
		return "";
	}
	JSONObject myTable() { return find(response, myRoom()); }

	/**
	 * Returns null for a room that is not a UUID or for a missing or invalid table.
	 */
	static JSONObject find(JSONObject response, String room) {
		JSONArray rooms = response == null ? null : response.optJSONArray("tables");
		if (rooms == null || !ClubProfilePolicy.uuid(room)) return null;
		for (int index = 0; index < rooms.length(); index++) {
			JSONObject candidate = rooms.optJSONObject(index);
			if (valid(candidate) && room.equals(candidate.optString("id"))) return candidate;
		}
		return null;
	}

	/**
	 * A table is usable only with a UUID id, version 1 or more, a positive hand size and integer
	 * money fields; in stack mode, stake ≤ min ≤ max ≤ MAX_WIRE_AMOUNT; and the stake times
	 * capacity must fit, for example at most 2,251,799,813,685,247 for 4 seats.
	 */
	static boolean valid(JSONObject table) {
		return table != null && ClubProfilePolicy.uuid(table.optString("id"))
				&& table.optLong("version") >= 1
				&& handSize(table) > 0
				&& (!table.has("stake") || TableManagementPolicy.integer(table.opt("stake"), 0))
				&& (!table.has("passFee") || TableManagementPolicy.integer(table.opt("passFee"), 0))
				&& (!stackMode(table) || (
						TableManagementPolicy.integer(table.opt("minBuyIn"), 1)
								&& TableManagementPolicy.integer(table.opt("maxBuyIn"), 1)
								&& minimumEntry(table) >= stake(table)
								&& maximumEntry(table) >= minimumEntry(table)
								&& maximumEntry(table) <= MAX_WIRE_AMOUNT))
				&& stake(table) <= MAX_WIRE_AMOUNT / capacity(table);
	}

	private static boolean playerCreated(JSONObject table) {
		return LobbyTableOrder.playerCreated(table, "temporary".equals(table.optString("kind")));
	}

	/**
	 * Union and temporary tables always show; matchmaking tables show only when someone is seated
	 * or the player holds a seat there.
	 */
	private static boolean appearsInLobby(JSONObject table) {
		if (!valid(table)) return false;
		String kind = table.optString("kind");
		return "union".equals(kind) || "temporary".equals(kind)
				|| "matchmaking".equals(kind)
						&& (table.optInt("count") > 0 || table.optInt("yourSeat", -1) >= 0);
	}

	/**
	 * Accepts only the Double 6 and Double 9 games or a known additional variant, and repaints
	 * only on an actual change.
	 */
	void variant(int mode) {
		if ((mode != 6 && mode != 9 && !DominoVariant.additional(mode))
				|| selectedMode == mode) return;
		selectedMode = mode;
		paint();
	}
	/**
	 * Repaints only when a filter actually changed; the text is compared after trimming and
	 * lowercasing.
	 */
	void filters(boolean playingOnly, boolean hideFullTables, String text) {
		String clean = text.trim().toLowerCase(Locale.ROOT);
		if (onlyPlaying == playingOnly && hideFull == hideFullTables && clean.equals(query)) return;
		onlyPlaying = playingOnly;
		hideFull = hideFullTables;
		query = clean;
		paint();
	}
	void currencyChanged() { if (visible) paint(); }

	/**
	 * The view's visibility is applied even when the flag is unchanged, while the rest runs only
	 * on a real change.
	 */
	void setVisible(boolean show) {
		scroll.setVisibility(show ? View.VISIBLE : View.GONE);
		if (visible == show) return;
		visible = show;
		if (show) {
			paint();
			// On show, a new read starts unless one is in flight or a read was confirmed less than
			// a second ago.
			if (!reading && (!confirmed || SystemClock.elapsedRealtime() - lastConfirmedAt >= 1000)) invalidate();
			return;
		}
		// Hiding collapses the open card, stops every preview stream and dismisses any open
		// dialog.
		expandedRoom = "";
		for (TableRow card : cards.values()) card.closePreviewStream();
		if (entryDialog != null) entryDialog.dismiss();
		if (editDialog != null) editDialog.dismiss();
		if (deleteDialog != null) deleteDialog.dismiss();
	}

	/**
	 * Pausing stops streams, drops confirmation so actions lock, and cancels the timer; resuming
	 * reads again.
	 */
	void setPaused(boolean paused) {
		if (this.paused == paused) return;
		this.paused = paused;
		if (paused) {
			for (TableRow card : cards.values()) card.closePreviewStream();
			confirmed = false;
			ui.removeCallbacks(fallback);
		} else invalidate();
	}
	/**
	 * Going live reads at once; leaving live reschedules, and with live false the timer uses the
	 * 5-second interval.
	 */
	void setLive(boolean live) {
		if (this.live == live) return;
		this.live = live;
		if (live) invalidate();
		else schedule();
	}
	/**
	 * Reads only if nothing is in flight and the data is not already confirmed.
	 */
	void prefetch() { if (!reading && !confirmed) invalidate(); }

	/**
	 * Fetches the lobby list; calls made during a read set dirty and cause exactly one more read
	 * when it ends.
	 */
	void invalidate() {
		if (!active()) return;
		// Coalesces bursts of calls into a single follow-up read.
		if (reading) {
			dirty = true;
			return;
		}
		reading = true;
		api.dominoRequest(actor, "/api/domino/tables?lobby=1", null, (result, error) -> {
			reading = false;
			if (!active()) {
				dirty = false;
				return;
			}
			// A revoked answer wipes the response and removes the cached copy, so the cache cannot
			// show the tables again.
			denied = CachedCatalog.revoked(error);
			// An answer counts only with a boolean enabled field and a tables array; on failure
			// the previous response, even a cached one, stays on screen.
			failed = error != null || result == null || !(result.opt("enabled") instanceof Boolean)
					|| result.optJSONArray("tables") == null;
			confirmed = !failed;
			// Only successful reads are written to the cache, through CachedCatalog.tables, which
			// may return nothing to store.
			if (denied) {
				response = null;
				fromCache = false;
				cache.remove(actor, PersistentViewCache.Dataset.DOMINO_LOBBY, cacheScope);
			} else if (!failed) {
				response = result;
				fromCache = false;
				lastConfirmedAt = SystemClock.elapsedRealtime();
				JSONObject persistent = CachedCatalog.tables(result, PersistentViewCache.Dataset.DOMINO_LOBBY);
				if (persistent != null)
					cache.write(actor, PersistentViewCache.Dataset.DOMINO_LOBBY, cacheScope, persistent);
			}
			if (visible) paint();
			actionsChanged.run();
			// The follow-up read replaces scheduling; schedule runs only when no further read is
			// pending.
			if (dirty) {
				dirty = false;
				invalidate();
			}
			else schedule();
		});
	}
	/**
	 * Closing is permanent: active() stays false afterwards, so callbacks that arrive later do
	 * nothing.
	 */
	void close() {
		closed = true;
		for (TableRow card : cards.values()) card.closePreviewStream();
		tableOrder.close();
		if (entryDialog != null) entryDialog.dismiss();
		if (editDialog != null) editDialog.dismiss();
		if (deleteDialog != null) deleteDialog.dismiss();
		// Clears every posted runnable, including each card's preview recovery.
		ui.removeCallbacksAndMessages(null);
	}
	/**
	 * Everything requires not closed, not paused, and the host saying this lobby is current.
	 */
	private boolean active() { return !closed && !paused && current.getAsBoolean(); }
	/**
	 * Actions also need a non-empty server scope and a confirmed read, so cached data never
	 * enables seating or editing.
	 */
	private boolean actionsReady() { return !serverScope.isEmpty() && confirmed && active(); }
	/**
	 * Refreshes every 30 seconds when live and healthy, otherwise every 5 seconds; nothing is
	 * posted while inactive.
	 */
	private void schedule() {
		ui.removeCallbacks(fallback);
		if (active()) ui.postDelayed(fallback, live && !failed ? 30_000 : 5_000);
	}

	/**
	 * Rebuilds the visible card list from response; skipped while a drag is in progress so rows do
	 * not move under the finger.
	 */
	private void paint() {
		// A drag end triggers paint through the callback given to LobbyTableOrder, so no update is
		// lost.
		if (closed || tableOrder.dragging()) return;
		ArrayList<JSONObject> ordered = new ArrayList<>();
		JSONArray rooms = response == null ? null : response.optJSONArray("tables");
		if (rooms != null) for (int index = 0; index < rooms.length(); index++) {
			JSONObject table = rooms.optJSONObject(index);
			if (appearsInLobby(table) && mode(table) == selectedMode) ordered.add(table);
		}
		// Tables not created by players come first (false sorts before true), then lower minimum
		// entry; for example, a union table at 100 precedes a temporary table at 50.
		ordered.sort(Comparator.comparing(DominoLobby::playerCreated)
				.thenComparingLong(DominoLobby::minimumEntry));
		long permanentVersion = orderVersion("permanent");
		long temporaryVersion = orderVersion("temporary");
		HashSet<String> visibleRooms = new HashSet<>();
		ArrayList<LobbyTableOrder.Item> orderItems = new ArrayList<>();
		int rank = 0;
		int position = 0;
		for (JSONObject table : ordered) {
			// rank counts every table of the mode before filtering, so the shown rank reflects
			// the full ordering.
			rank++;
			// Hidden tables still consume a rank; hideFull compares count with the raw capacity,
			// which defaults to 4.
			if (!table.optString("name").toLowerCase(Locale.ROOT).contains(query)
					|| onlyPlaying && !table.optString("phase").equals("playing")
					|| hideFull && table.optInt("count") >= table.optInt("capacity", 4)) continue;
			TableRow card = placeTable(table, position++, visibleRooms);
			card.heading.rank(rank);
			String type = table.optString("kind");
			if ("union".equals(type))
				bindOrder(card, "permanent", permanentVersion, orderItems);
			else if ("temporary".equals(type))
				bindOrder(card, "temporary", temporaryVersion, orderItems);
		}
		// Cards for rooms not placed in this pass are removed together with their views and
		// streams.
		cards.entrySet().removeIf(entry -> {
			if (visibleRooms.contains(entry.getKey())) return false;
			entry.getValue().closePreviewStream();
			rows.removeView(entry.getValue().view);
			return true;
		});
		// Collapses the expanded card if its table was filtered out or vanished.
		if (!visibleRooms.contains(expandedRoom)) expandedRoom = "";
		boolean empty = visibleRooms.isEmpty();
		// Priority: denied, then failed, then not yet confirmed, then a message based on what the
		// server supports.
		String message = denied
				? "Entra desde un club de la Unión para ver las mesas de Dominó."
				: failed ? "Reconectando las mesas de Dominó…"
						: !confirmed ? "Consultando mesas de Dominó…"
								: supportsNamedTables() ? "No hay mesas de Dominó con estos filtros."
										: response.optBoolean("enabled")
												? "Cuatro puestos · Sin fichas de saldo" : "El Dominó en línea aún no está disponible.";
		if (!message.contentEquals(status.getText())) status.setText(message);
		// The status line shows when there are no cards or when the data is failed or unconfirmed.
		status.setVisibility(empty || failed || !confirmed ? View.VISIBLE : View.GONE);
		tableOrder.showRows("domino", permanentVersion, temporaryVersion, orderItems);
	}

	/**
	 * Shows the drag handle and enables long press only when the group has a version, the host
	 * shows ordering, and the table allows reordering; only such cards are handed to the order
	 * helper.
	 */
	private void bindOrder(TableRow card, String group, long version,
			ArrayList<LobbyTableOrder.Item> orderItems) {
		// canReorder must be a real Boolean true; strings or numbers do not count.
		boolean canReorder = version >= 0 && showOrder.getAsBoolean()
				&& Boolean.TRUE.equals(card.table.opt("canReorder"));
		card.orderHandle.setVisibility(canReorder ? View.VISIBLE : View.GONE);
		card.heading.setLongClickable(canReorder);
		card.view.setLongClickable(canReorder);
		if (canReorder) orderItems.add(new LobbyTableOrder.Item(card.id, group, card.view,
				minimumEntry(card.table), playerCreated(card.table)));
	}

	/**
	 * Reuses the existing card for a room so its preview stream and expansion state survive
	 * repaints.
	 */
	private TableRow placeTable(JSONObject table, int position,
			HashSet<String> visibleRooms) {
		String room = table.optString("id");
		visibleRooms.add(room);
		TableRow card = cards.get(room);
		if (card == null) {
			card = new TableRow(room);
			cards.put(room, card);
		}
		card.update(table);
		place(card.view, position);
		return card;
	}

	/**
	 * Moves a view only when it is not already at the target index, which avoids needless layout
	 * transitions.
	 */
	private void place(View view, int target) {
		if (rows.indexOfChild(view) == target) return;
		if (view.getParent() == rows) rows.removeView(view);
		// The index is clamped because children that are later removed may still sit before the
		// target.
		rows.addView(view, Math.min(target, rows.getChildCount()));
	}

	/**
	 * One lobby card: a heading, and details holding action buttons, seat help, the seat map with
	 * preview, and edit and delete buttons.
	 */
	private final class TableRow {
		final String id;
		final LinearLayout view = column();
		final LinearLayout details = column();
		final LinearLayout actions = new LinearLayout(activity);
		final DominoLobbyPreview preview = new DominoLobbyPreview(activity, theme.dark);
		final ImageButton join = iconAction("chair", "Elegir asiento", true);
		final ImageButton observe = iconAction("eye", "Ver mesa", false);
		final Button edit = action("Editar mesa", false);
		final Button remove = action("Eliminar mesa", false);
		final Button automaticJoin = action("Sentarse", true);
		final TextView seatHelp = label("", 12, theme.muted);
		final ImageButton orderHandle;
		final SeatMap seatMap;
		final LobbyTableHeading heading;
		/**
		 * The last table passed to update; listeners read it to act on current data.
		 */
		JSONObject table;
		/**
		 * The preview stream this card owns; it is closed or handed over through
		 * takePreviewStream.
		 */
		NativeApi.TableStream previewStream;
		long previewVersion;
		/**
		 * Incremented whenever preview work is cancelled; callbacks carrying an older epoch are
		 * ignored.
		 */
		long previewEpoch;
		boolean previewReady;
		boolean previewLoading;
		boolean previewUnavailable;
		/**
		 * Runs loadPreview again after a stream timeout or failure.
		 */
		final Runnable previewRecovery = this::loadPreview;

		/**
		 * Builds the card's view tree once; update later only changes texts and visibility.
		 */
		TableRow(String id) {
			this.id = id;
			orderHandle = tableOrder.grip(activity, id);
			seatMap = new SeatMap(this);
			heading = new LobbyTableHeading(activity, theme, compact, orderHandle);
			heading.styleCard(view);
			heading.setTag("lobby.domino.table." + id);
			heading.name.setTag("lobby.domino.name." + id);
			heading.buyIn.setTag("lobby.domino.buyIn." + id);
			heading.variant.setTag("lobby.domino.rules." + id);
			heading.variant.setMaxLines(1);
			heading.variant.setEllipsize(TextUtils.TruncateAt.END);
			view.addView(heading, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Toggles expansion, except while the data is cached; after the repaint, it scrolls so
			// the heading and actions are on screen.
			heading.setOnClickListener(ignored -> {
				if (!active() || !visible || table == null || fromCache) return;
				expandedRoom = expandedRoom.equals(id) ? "" : id;
				paint();
				// Posted so the scroll runs after layout, when the actions' size is known;
				// conditions are checked again in case the state changed.
				if (id.equals(expandedRoom)) actions.post(() -> {
					if (active() && visible && id.equals(expandedRoom) && actions.isShown())
						actions.requestRectangleOnScreen(new Rect(
								0, -heading.getHeight(), actions.getWidth(), actions.getHeight()), false);
				});
			});
			tableOrder.bindSurface(view, id);
			tableOrder.bindSurface(heading, id);
			tableOrder.bindSurface(heading.name, id);
			details.setPadding(dp(8), dp(4), dp(8), dp(6));
			preview.setTag("lobby.domino.preview." + id);
			join.setTag("lobby.domino.join." + id);
			actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			join.setOnClickListener(ignored -> chooseSeat(this));
			// A seated player reopens their own seat with -1 once actions are ready (otherwise a
			// refresh is asked for); others watch when allowed.
			observe.setOnClickListener(ignored -> {
				if (!active() || !visible || table == null) return;
				if (table.optInt("yourSeat", -1) >= 0) {
					if (actionsReady()) open.accept(table, -1);
					else invalidate();
				} else if (canWatch.getAsBoolean()) watch.accept(table);
			});
			LinearLayout.LayoutParams joinLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
			joinLayout.setMarginEnd(dp(6));
			actions.addView(join, joinLayout);
			automaticJoin.setTag("lobby.domino.seating." + id);
			automaticJoin.setVisibility(View.GONE);
			automaticJoin.setOnClickListener(ignored -> chooseSeat(this));
			LinearLayout.LayoutParams queueLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
			queueLayout.setMarginEnd(dp(6));
			actions.addView(automaticJoin, queueLayout);
			actions.addView(observe, new LinearLayout.LayoutParams(dp(48), dp(48)));
			details.addView(actions, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			seatHelp.setTag("lobby.domino.seat.help." + id);
			seatHelp.setPadding(dp(6), dp(6), dp(6), dp(6));
			seatHelp.setVisibility(View.GONE);
			details.addView(seatHelp, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			details.addView(seatMap, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			edit.setTag("lobby.domino.edit." + id);
			edit.setVisibility(View.GONE);
			edit.setOnClickListener(ignored -> editTable(this));
			details.addView(edit, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
			remove.setTag("lobby.domino.delete." + id);
			remove.setOnClickListener(ignored -> deleteTable(this));
			details.addView(remove, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
			details.setVisibility(View.GONE);
			view.addView(details, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Refreshes every text, visibility and the preview from a table object; it runs on each
		 * paint and on seating changes.
		 */
		void update(JSONObject table) {
			this.table = table;
			int count = table.optInt("count");
			int capacity = capacity(table);
			String name = table.optString("name", "Dominó");
			String state = table.optString("phase");
			boolean playing = state.equals("playing");
			String phaseLabel = playing ? "En juego" : state.equals("finished")
					? "Mano terminada" : "Esperando";
			boolean seated = table.optInt("yourSeat", -1) >= 0;
			String ownRoom = activeRoom();
			boolean actions = actionsReady();
			// Joining needs confirmed data, the table's canJoin, and no active room elsewhere.
			boolean open = actions && table.optBoolean("canJoin") && ownRoom.isEmpty();
			// Watching is never offered on cached data.
			boolean watch = !fromCache && canWatch.getAsBoolean();
			boolean expanded = expandedRoom.equals(id);
			heading.seats(count, capacity);
			heading.name.setText(name);
			long stake = stake(table);
			long minimumEntry = minimumEntry(table);
			long maximumEntry = maximumEntry(table);
			long passFee = passFee(table);
			long balance = walletBalance();
			int turnSeconds = table.optInt("turnSeconds", 25);
			// Warns only when the balance is known; a minimum of 0 still needs a balance of 1, so
			// a balance of 0 is flagged.
			boolean lowBalance = open && !seated && balance >= 0
					&& balance < Math.max(1, minimumEntry);
			boolean unlimited = unlimitedEntry(table);
			// Empty for free tables, "Desde X" when unlimited, and "min–max" when the entry is a
			// range, with the minimum compacted for foreign currency.
			String buyIn = ChipDisplay.format(minimumEntry);
			if (minimumEntry == 0) buyIn = "";
			else if (unlimited) buyIn = "Desde " + buyIn;
			else if (minimumEntry != maximumEntry) {
				if (ChipDisplay.isForeign()) buyIn = ChipDisplay.compact(minimumEntry);
				buyIn += "–" + ChipDisplay.format(maximumEntry);
			}
			heading.buyIn.setText(buyIn);
			String buyInSuffix = buyIn.isEmpty() ? "" : " · Entrada " + buyIn
					+ (ChipDisplay.isForeign() ? "" : " fichas");
			int currentMode = mode(table);
			String game = DominoVariant.additional(currentMode)
					? DominoVariant.name(currentMode) + " · " + handSize(table) + " fichas"
					: "Doble " + maxPip(table);
			String stakeText = stake > 0 ? " · " + chips(stake) + " por mano" : "";
			String feeText = passFee > 0 ? " · " + chips(passFee) + " por pase" : "";
			String rules = game + stakeText + feeText;
			String accessibleRules = (DominoVariant.additional(currentMode)
					? game : "Dominó · D" + maxPip(table))
					+ " · " + turnSeconds + " s";
			if (stake > 0) accessibleRules += " · " + ChipDisplay.compact(stake);
			if (passFee > 0) accessibleRules += "/" + ChipDisplay.compact(passFee);
			if (ChipDisplay.isForeign() && (stake > 0 || passFee > 0))
				accessibleRules += " " + ChipDisplay.code();
			accessibleRules += TablePinAccess.badge(table);
			if ("temporary".equals(table.optString("kind"))) accessibleRules += " · Temporal";
			if ("matchmaking".equals(table.optString("kind"))) accessibleRules += " · Partida rápida";
			heading.variant.setText(compact ? accessibleRules + " · " + count + "/" + capacity : accessibleRules);
			heading.showSummary(playing ? phaseLabel : "");
			// The heading stays tappable before actions are ready, and afterwards only if the
			// player can sit, watch, return or edit.
			heading.setEnabled(!actions || seated || open || watch || canEdit(table));
			heading.setContentDescription(name + ". " + count + " de " + capacity
					+ " puestos. " + rules + ". " + turnSeconds + " segundos por turno. "
					+ phaseLabel + buyInSuffix + (lowBalance ? ". Saldo insuficiente para sentarse" : "")
					+ (expanded ? ". Ocultar mesa" : ". Mostrar mesa"));
			join.setVisibility(open && !seated ? View.VISIBLE : View.GONE);
			automaticJoin.setVisibility(View.GONE);
			// In automatic seating mode the seat icon is replaced by a queue button.
			if (automaticSeating()) {
				boolean queued = ((MainActivity) activity).queuedForTable("domino", id);
				join.setVisibility(View.GONE);
				// Hidden when seated or managing; when not queued, also hidden if data is
				// unconfirmed, another room is active, or the table is neither joinable nor full;
				// a queued player always sees "leave the queue".
				automaticJoin.setVisibility(!queued
						&& (!actions || !ownRoom.isEmpty() || !open && !full(table)) || seated
						|| management.getAsBoolean() ? View.GONE : View.VISIBLE);
				String label = queued ? "Salir de la cola" : "Sentarse";
				if (!label.contentEquals(automaticJoin.getText()))
					automaticJoin.setText(label);
			}
			// Shown to a seated player once actions are ready, or to a non-seated player allowed
			// to watch.
			observe.setVisibility(seated && actions || !seated && watch ? View.VISIBLE : View.GONE);
			String action = seated ? table.optBoolean("away")
					? "Volver a mi asiento" : "Volver a mi mesa" : "Ver mesa";
			if (!action.contentEquals(observe.getContentDescription()))
				paintIcon(observe, seated ? "enter" : "eye", action, seated);
			// The first matching reason wins, so another room outranks a full table, which
			// outranks pending data.
			String help = "";
			if (!seated) {
				if (!ownRoom.isEmpty()) help = "Ya tienes asiento en otra mesa de Dominó.";
				else if (count >= capacity)
					help = automaticSeating()
							? "Mesa llena · Puedes entrar en cola." : "No hay asientos libres ahora.";
				else if (!actions) help = "Comprobando los asientos disponibles…";
				else if (!open) help = "No puedes sentarte en esta mesa ahora.";
				else if (lowBalance) help = insufficientFunds(balance, minimumEntry);
				else if (playing) help = "Si te sientas ahora, jugarás en la próxima mano.";
			}
			if (!help.contentEquals(seatHelp.getText())) seatHelp.setText(help);
			seatHelp.setVisibility(help.isEmpty() ? View.GONE : View.VISIBLE);
			observe.setTag(expanded ? "lobby.domino.watch" : null);
			edit.setVisibility(canEdit(table) ? View.VISIBLE : View.GONE);
			remove.setVisibility(management.getAsBoolean() && table.has("canDelete")
					? View.VISIBLE : View.GONE);
			remove.setEnabled(actionsReady() && !api.hasPending(actor));
			details.setVisibility(expanded ? View.VISIBLE : View.GONE);
			// Seat buttons appear only on an expanded, joinable card for an unseated player, not
			// for tables using server-placed entry outside automatic mode, and not while queued.
			seatMap.bind(table, expanded && open && !seated
					&& (automaticSeating() || !hasAutomaticEntry(table))
					&& (!automaticSeating() || !((MainActivity) activity)
							.queuedForTable("domino", id)));
			// A PIN-locked table that is neither unlocked nor watchable without the PIN shows no
			// preview at all.
			boolean pinGate = TablePinAccess.locked(table)
					&& !Boolean.TRUE.equals(table.opt("pinUnlocked"))
					&& !Boolean.TRUE.equals(table.opt("canWatchWithoutPin"));
			// An expanded card shows a still preview from lobby data unless the player is seated
			// or allowed to watch, in which case live loading starts.
			if (expanded && !pinGate) {
				if (!watch && !seated) {
					preview.setTable(table);
					return;
				}
				// The lobby data fills the preview only until the first fetched or streamed
				// version arrives.
				if (previewVersion == 0) preview.setTable(table);
				loadPreview();
				return;
			}
			// Collapsing stops the stream and resets the preview, so the next expansion starts
			// fresh.
			closePreviewStream();
			if (previewVersion > 0 || previewLoading) {
				previewEpoch++;
				previewVersion = 0;
				previewLoading = false;
				preview.setTable(null);
			}
			if (pinGate) preview.setTable(null);
		}

		/**
		 * Prefers a live stream; if the stream is marked unavailable, it falls back to one-off
		 * table requests when the lobby version moves ahead of the preview.
		 */
		private void loadPreview() {
			if (!visible || !active() || !expandedRoom.equals(id)) return;
			// A stream that stopped on its own is dropped so a new one can be opened, unless the
			// last failure was final.
			if (previewStream != null && !previewStream.running() && !previewUnavailable) {
				previewStream.close();
				previewStream = null;
				previewReady = false;
			}
			// Each new stream gets a fresh epoch; its callbacks act only while that epoch is
			// current and the card is still expanded and visible.
			if (previewStream == null && !previewUnavailable) {
				long epoch = ++previewEpoch;
				previewStream = api.openTableStream(actor, "domino", id, "", new NativeApi.TableFrames() {
					@Override public void tableFrame(JSONObject frame) {
						if (epoch != previewEpoch || !visible || !active()
								|| !expandedRoom.equals(id)) return;
						JSONObject room = frame.optJSONObject("table");
						// A frame with an invalid or foreign table schedules a retry instead of
						// painting.
						if (!valid(room) || !id.equals(room.optString("id"))) {
							previewReady = false;
							ui.removeCallbacks(previewRecovery);
							ui.postDelayed(previewRecovery, 2_400);
							return;
						}
						previewReady = true;
						ui.removeCallbacks(previewRecovery);
						previewVersion = room.optLong("version");
						preview.setTable(room);
						seatMap.requestLayout();
					}
					@Override public void tableConnection(boolean ready) {
						if (epoch != previewEpoch) return;
						previewReady = ready;
						if (ready) ui.removeCallbacks(previewRecovery);
					}
					@Override public void tableFailure(NativeApi.TableStreamFailure failure) {
						if (epoch != previewEpoch) return;
						previewReady = false;
						// Any failure except RETRYING stops reopening streams; DENIED also clears
						// the preview.
						previewUnavailable = failure != NativeApi.TableStreamFailure.RETRYING;
						if (failure == NativeApi.TableStreamFailure.DENIED) {
							previewVersion = 0;
							preview.setTable(null);
						}
						ui.removeCallbacks(previewRecovery);
						ui.postDelayed(previewRecovery, 4_000);
					}
				});
				// If the stream does not confirm within 2.4 seconds, recovery runs loadPreview
				// again.
				ui.postDelayed(previewRecovery, 2_400);
				return;
			}
			// A one-off fetch runs only when no stream is ready, nothing is loading, and the lobby
			// reports a newer version than the preview.
			if (previewReady || previewLoading || table.optLong("version") <= previewVersion) return;
			previewLoading = true;
			long epoch = previewEpoch;
			long known = table.optLong("version");
			// The epoch is captured so a collapse or a new stream during the request discards this
			// result.
			api.dominoRequest(actor, "/api/domino/table?roomId=" + id, null, (result, error) -> {
				if (epoch != previewEpoch) return;
				previewLoading = false;
				if (!visible || !active() || cards.get(id) != this
						|| !expandedRoom.equals(id)) return;
				JSONObject room = result == null ? null : result.optJSONObject("table");
				if (error != null || !valid(room) || !id.equals(room.optString("id"))) {
					if (CachedCatalog.revoked(error)) {
						previewVersion = 0;
						preview.setTable(null);
					}
					if (previewVersion == 0) preview.unavailable();
					return;
				}
				// Older answers are ignored; for example, with preview version 6, a fetched
				// version 5 is dropped.
				if (room.optLong("version") >= previewVersion) {
					previewVersion = room.optLong("version");
					preview.setTable(room);
					seatMap.requestLayout();
				}
				// Fetches again if the lobby advanced during this request; for example, known 5
				// and fetched 5 while the lobby is now at 6 trigger another fetch.
				if (previewVersion < table.optLong("version") && known < table.optLong("version"))
					loadPreview();
			});
		}

		/**
		 * Bumps the epoch so in-flight frames and fetches are ignored, and resets every preview
		 * flag, including unavailable.
		 */
		private void closePreviewStream() {
			previewEpoch++;
			if (previewStream != null) previewStream.close();
			previewStream = null;
			previewUnavailable = false;
			previewReady = false;
			previewLoading = false;
			ui.removeCallbacks(previewRecovery);
		}
	}

	/**
	 * Lays seat buttons over the preview at the anchors the preview gives for each seat.
	 */
	private final class SeatMap extends FrameLayout {
		private final TableRow row;
		/**
		 * Four buttons are built; only the first capacity of them are laid out.
		 */
		private final ImageButton[] choices = new ImageButton[4];
		private int capacity = 4;

		SeatMap(TableRow row) {
			super(activity);
			this.row = row;
			addView(row.preview, new LayoutParams(-1, -1));
			for (int seat = 0; seat < choices.length; seat++) {
				int target = seat;
				ImageButton choice = iconAction("chair", "Asiento libre " + (seat + 1), true);
				choice.setTag("lobby.domino.seat." + row.id + "." + seat);
				choice.setVisibility(GONE);
				choice.setOnClickListener(view -> requestSeat(row, target));
				choices[seat] = choice;
				addView(choice, new LayoutParams(dp(48), dp(48)));
			}
		}

		/**
		 * Capacity changes force a new layout; each button shows only for seats entrySeatAvailable
		 * accepts, so out-of-range seats stay hidden.
		 */
		void bind(JSONObject table, boolean showChoices) {
			int nextCapacity = capacity(table);
			if (capacity != nextCapacity) {
				capacity = nextCapacity;
				requestLayout();
			}
			for (int seat = 0; seat < choices.length; seat++)
				choices[seat].setVisibility(showChoices
						&& entrySeatAvailable(table, seat) ? VISIBLE : GONE);
		}

		/**
		 * The height is fixed from the width by DominoLobbyPreview.heightForWidth, whatever height
		 * the parent offers.
		 */
		@Override protected void onMeasure(int widthSpecification,
				int heightSpecification) {
			super.onMeasure(widthSpecification, MeasureSpec.makeMeasureSpec(
					DominoLobbyPreview.heightForWidth(
							MeasureSpec.getSize(widthSpecification)),
					MeasureSpec.EXACTLY));
		}

		/**
		 * The preview fills the frame; each visible button is centred on its anchor and clamped
		 * inside the frame.
		 */
		@Override protected void onLayout(boolean changed, int left, int top,
				int right, int bottom) {
			int width = right - left;
			int height = bottom - top;
			row.preview.layout(0, 0, width, height);
			// Buttons for seats at or beyond capacity are not laid out.
			for (int seat = 0; seat < capacity; seat++) {
				ImageButton choice = choices[seat];
				if (choice.getVisibility() != VISIBLE) continue;
				PointF anchor = row.preview.seatAnchor(seat, width, height);
				// For example, a 48-pixel button with its anchor at x=10 would start at -14, so it
				// is clamped to 0.
				int x = Math.max(0,
						Math.min(width - choice.getMeasuredWidth(),
								Math.round(anchor.x - choice.getMeasuredWidth() / 2f)));
				int y = Math.max(0,
						Math.min(height - choice.getMeasuredHeight(),
								Math.round(anchor.y - choice.getMeasuredHeight() / 2f)));
				choice.layout(x, y, x + choice.getMeasuredWidth(),
						y + choice.getMeasuredHeight());
			}
		}
	}

	/**
	 * Plain text button in the theme's primary or secondary colours with a ripple.
	 */
	private Button action(String text, boolean primary) {
		Button button = new Button(activity);
		button.setText(text);
		button.setTextSize(13);
		button.setAllCaps(false);
		styleAction(button, primary);
		return button;
	}

	/**
	 * Square icon button with 12dp padding; paintIcon sets its look and label.
	 */
	private ImageButton iconAction(String icon, String description, boolean primary) {
		ImageButton button = new RaisedImageButton(activity);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setPadding(dp(12), dp(12), dp(12), dp(12));
		paintIcon(button, icon, description, primary);
		return button;
	}

	/**
	 * Also called on an existing button to switch its icon, colours and description.
	 */
	private void paintIcon(ImageButton button, String icon, String description, boolean primary) {
		button.setBackground(theme.surface(primary ? theme.primary : theme.tint, 12));
		button.setImageDrawable(new HomeGlyph(icon,
				primary ? theme.primaryInk : theme.ink, dp(24)));
		button.setContentDescription(description);
		button.setTooltipText(description);
	}

	/**
	 * The ripple tint depends on whether the theme is dark.
	 */
	private void styleAction(Button button, boolean primary) {
		button.setTextColor(primary ? theme.primaryInk : theme.ink);
		int ripple = theme.dark ? 0x38EDC29A : 0x3841576E;
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple),
				theme.surface(primary ? theme.primary : theme.tint, 12), null));
	}

	/**
	 * Vertical LinearLayout used for cards, details and the list container.
	 */
	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private TextView label(String text, int sp, int color) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextSize(sp);
		view.setTextColor(color);
		return view;
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest pixel.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}
}
