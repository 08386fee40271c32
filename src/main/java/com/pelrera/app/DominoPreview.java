/*
 * Renders a domino table from the last table JSON it was given and turns taps into calls on the
 * Remote. Every entry point updates a few fields and then calls paint(), which rebuilds the status
 * line, the visible bar buttons and the hand tiles' state from those fields. Board draws the felt,
 * the other racks, the stock and the played line itself, and lays out its children (hand tiles and
 * free-seat buttons). A move goes through send(), which stores pendingVersion and blocks further
 * moves until a newer table arrives or remoteActionFailed matches it. Seats are drawn relative to
 * the player, whose own rack is always at the bottom.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The domino table on screen: a header with the turn and scores and the table's controls, the
 * board (the line of played tiles, the other seats' racks, the stock, names and scores) with the
 * player's own hand, and a bar with the moves that are open now. It shows what the table sends
 * and hands each move to the Remote, which answers with a newer table or remoteActionFailed.
 *
 * Table fields it reads besides the common ones: board [{first, second}] from the line's start
 * to its end, ends [start pip, end pip], turnSeat, stockCount, hand [{first, second}], and per
 * player userId, name, seatOccupancyId, tiles (tiles in hand) and score; result {winnerSeat,
 * points, blocked}.
 */
final class DominoPreview extends LinearLayout {
    /** The moves the table sends to the server. */
    interface Remote {
        void gesture(int toSeat, boolean request, float x, float y, boolean style);

        void play(int first, int second, int targetEnd, long observedVersion, boolean leftHand);

        void playArm(int first, int second, int armSeat, long observedVersion, boolean leftHand);

        void pass(long observedVersion, boolean leftHand);

        void next(long settledVersion);

        void mute(String targetOccupancy);
    }

    /** Rack position of each relative seat (0 = the player's own) by capacity: 0 bottom, 1 left, 2 top, 3 right. */
    private static final int[][] RACKS = {{0}, {0}, {0, 2}, {0, 3, 1}, {0, 3, 2, 1}};

    private final Remote remote;
    private final boolean dark;
    private final ClubPanel.Palette ui;
    private final LinearLayout header;
    private final TextView status;
    private final Board board;
    private final RaisedButton pass, start, end, next, sit;
    private JSONObject table;
    private JSONArray hand = new JSONArray();
    private long version;
    private int yourSeat = -1;
    private int capacity = 4;
    /**
     * The table version a move was last sent against, or -1 when no move is in flight; while it is
     * set, myTurn() is false and the pass and next buttons do nothing.
     */
    private long pendingVersion = -1;
    /**
     * Index into hand of the tile waiting for an end choice, or -1; any new table version resets
     * it because the index may then name a different tile.
     */
    private int selected = -1;
    /**
     * Short notice appended to the status line, such as a wrong-turn warning; cleared on a new
     * version or when a move is sent.
     */
    private String hint = "";
    /**
     * When not empty, this replaces the whole status line.
     */
    private String reconnect = "";
    /**
     * While set, Board.seats() adds a free-seat button to each empty chair that reports the chosen
     * seat here.
     */
    private IntConsumer seatChoice;
    private Runnable seatAction;
    private JSONArray voice = new JSONArray();
    private Set<String> muted = new HashSet<>();
    private TableLocationAdvisory.Snapshot location;

    DominoPreview(Context context, boolean dark, Remote remote) {
        super(context);
        this.remote = remote;
        this.dark = dark;
        ui = new ClubPanel.Palette(context, dark);
        setOrientation(VERTICAL);
        setBackgroundColor(dark ? 0xFF101512 : 0xFFF7F1E8);
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.dp(10), ui.dp(4), ui.dp(6), ui.dp(4));
        status = ui.text("Dominó", 14, ui.ink, true);
        status.setTag("domino.status");
        header.addView(status, new LayoutParams(0, -2, 1));
        addView(header, new LayoutParams(-1, -2));
        board = new Board(context);
        addView(board, new LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(6));
        // The bar buttons only check for a move in flight here; paint() already hides them outside
        // the phase and turn that allow them.
        pass = action(bar, "Pasar", "domino.pass", view -> {
            if (pendingVersion < 0) send(() -> remote.pass(version, false));
        });
        // Start and end are shown only while a tile is selected, which tap() does when the tile
        // fits both differing ends.
        start = action(bar, "Al inicio", "domino.end.0", view -> playSelected(0));
        end = action(bar, "Al final", "domino.end.1", view -> playSelected(1));
        next = action(bar, "Otra mano", "domino.next", view -> {
            if (pendingVersion < 0) send(() -> remote.next(version));
        });
        sit = action(bar, "Sentarse", "domino.sit", view -> {
            if (seatAction != null) seatAction.run();
        });
        addView(bar, new LayoutParams(-1, -2));
        paint();
    }

    private RaisedButton action(LinearLayout bar, String label, String tag, OnClickListener click) {
        // Buttons start hidden; paint() alone decides when each one shows.
        RaisedButton button = ui.button(label, tag, false, false);
        button.setOnClickListener(click);
        button.setVisibility(GONE);
        LayoutParams params = new LayoutParams(-2, -2);
        params.setMargins(ui.dp(4), 0, ui.dp(4), 0);
        bar.addView(button, params);
        return button;
    }

    void setHeaderActions(View controls) {
        header.addView(controls, new LayoutParams(-2, -2));
    }

    void configureTable(JSONObject table) {
        // Capacity is clamped to 2..4 so RACKS[capacity] always has one rack per seat; for example
        // 6 becomes 4 and 1 becomes 2.
        capacity = Math.max(2, Math.min(4, table.optInt("capacity", 4)));
        // A table already shown is kept, so this call changes only the capacity and never replaces
        // newer state.
        if (this.table == null) this.table = table;
        paint();
    }

    void showAsObserver() {
        // Clearing the pending version also reopens moves once the view is seated again.
        yourSeat = -1;
        hand = new JSONArray();
        selected = -1;
        pendingVersion = -1;
        paint();
    }

    void showSeatPicker(JSONObject table, IntConsumer choose, Runnable action) {
        showAutomaticSeat(table, choose, action, false);
    }

    void showAutomaticSeat(JSONObject table, IntConsumer choose, Runnable action, boolean waiting) {
        seatChoice = choose;
        seatAction = action;
        sit.setText(waiting ? "Salir de la cola" : "Sentarse");
        // Rebuilds the free-seat buttons so they use the new seat callback.
        board.seats();
        paint();
    }

    void reconnectReadFailed() {
        reconnect = "Reconectando…";
        paint();
    }

    void currencyChanged() {
        paint();
    }

    void applyRemoteState(JSONObject table) {
        long shown = table.optLong("version");
        // A different version means the hand may have changed, so the selected index and any hint
        // are dropped.
        if (shown != version) {
            selected = -1;
            hint = "";
        }
        // The pending move ends only with a newer table: a move sent at version 12 stays pending
        // when table 12 arrives again and clears at 13.
        if (shown > pendingVersion) pendingVersion = -1;
        this.table = table;
        version = shown;
        reconnect = "";
        capacity = Math.max(2, Math.min(4, table.optInt("capacity", 4)));
        yourSeat = table.optInt("yourSeat", -1);
        JSONArray tiles = table.optJSONArray("hand");
        // Only a seated player keeps a hand; an observer always gets an empty one, even if the
        // table carries tiles.
        hand = yourSeat >= 0 && tiles != null ? tiles : new JSONArray();
        // Tile children are rebuilt before paint() so it can set their enabled and lifted state.
        board.hand();
        board.seats();
        paint();
    }

    void applyReconnectState(JSONObject table, boolean lostByDisconnect, boolean canResumeSeat,
            long count) {
        // Losing the seat takes precedence over an away seat; canResumeSeat only picks which away
        // message is shown.
        if (lostByDisconnect) reconnect = "Perdiste el asiento por desconexión.";
        else if (yourSeat >= 0 && table.optBoolean("away")) {
            reconnect = canResumeSeat ? "Volviendo a tu asiento…" : "Tu asiento está ausente.";
        } else if (count > 0 && reconnect.isEmpty()) reconnect = "";
        paint();
    }

    /** Gestures arrive with every table; this board draws none. */
    void applyRemoteGestures(JSONArray gestures) {
    }

    void remoteActionFailed(long version) {
        // A failure for an older move is ignored: with 12 pending, a failure for 11 leaves the
        // move pending, while a failure for 12, or any failure with nothing pending, unlocks the
        // table and drops the selection.
        if (version == pendingVersion || pendingVersion < 0) {
            pendingVersion = -1;
            selected = -1;
            paint();
        }
    }

    void setVoiceActivity(JSONArray participants, boolean listening, Set<String> muted) {
        voice = participants == null ? new JSONArray() : participants;
        this.muted = muted;
        // Only a redraw is needed, since the speaking and silenced markers are part of the drawn
        // seat labels.
        board.invalidate();
    }

    /** This board moves no chips, so there is no motion to stop. */
    void suspendMoneyMotion() {
    }

    void locationStatus(TableLocationAdvisory.Snapshot status) {
        location = status;
        board.invalidate();
    }

    void resizeForWindow() {
        board.requestLayout();
        board.invalidate();
    }

    private String phase() {
        return table == null ? "" : table.optString("phase");
    }

    private boolean myTurn() {
        // The pending check is part of the turn, so taps and bar buttons stay locked while a move
        // is in flight.
        return yourSeat >= 0 && "playing".equals(phase()) && table.optInt("turnSeat", -1) == yourSeat
                && pendingVersion < 0;
    }

    /** The ends (0 start, 1 end) the tile fits; an empty line takes any tile at its start. */
    static boolean[] fits(JSONObject table, int first, int second) {
        JSONArray line = table == null ? null : table.optJSONArray("board");
        JSONArray ends = table == null ? null : table.optJSONArray("ends");
        if (line == null || line.length() == 0 || ends == null || ends.length() < 2) {
            return new boolean[] {true, false};
        }
        // Example: with ends [3, 5], tile 5·3 fits both ends, tile 3·3 fits only the start and 6·6
        // fits neither.
        int head = ends.optInt(0), tail = ends.optInt(1);
        return new boolean[] {first == head || second == head, first == tail || second == tail};
    }

    /**
     * With an empty hand this is false, so the pass button can show on the player's turn even with
     * no tiles.
     */
    private boolean anyFits() {
        for (int index = 0; index < hand.length(); index++) {
            JSONObject tile = hand.optJSONObject(index);
            boolean[] open = fits(table, tile.optInt("first"), tile.optInt("second"));
            if (open[0] || open[1]) return true;
        }
        return false;
    }

    private void tap(int index) {
        if (!myTurn()) {
            hint = "Espera tu turno.";
            paint();
            return;
        }
        JSONObject tile = hand.optJSONObject(index);
        boolean[] open = fits(table, tile.optInt("first"), tile.optInt("second"));
        JSONArray ends = table.optJSONArray("ends");
        // Matching ends, such as [4, 4], make both placements equivalent, so a tile that fits both
        // is played at once instead of asking.
        boolean sameEnds = ends != null && ends.length() == 2 && ends.optInt(0) == ends.optInt(1);
        if (!open[0] && !open[1]) {
            hint = "Esa ficha no entra en la mesa.";
            selected = -1;
            paint();
        } else if (open[0] && open[1] && !sameEnds) {
            selected = index;
            hint = "¿En qué punta?";
            paint();
        } else {
            selected = index;
            // Fitting only the start plays at 0; fitting only the end, or both equal ends, plays
            // at 1.
            playSelected(open[1] ? 1 : 0);
        }
    }

    private void playSelected(int target) {
        // The turn is checked again because a selection made earlier can outlive the turn.
        if (selected < 0 || !myTurn()) return;
        JSONObject tile = hand.optJSONObject(selected);
        send(() -> remote.play(tile.optInt("first"), tile.optInt("second"), target, version, false));
    }

    private void send(Runnable move) {
        // The pending version is set before the move runs, so a failure reported for this version
        // matches it and a repeat tap is already blocked.
        pendingVersion = version;
        hint = "";
        paint();
        move.run();
    }

    /**
     * Finds the entry whose seat field equals the seat; null for an empty chair or with no table
     * yet.
     */
    private JSONObject player(int seat) {
        JSONArray players = table == null ? null : table.optJSONArray("players");
        for (int index = 0; players != null && index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && player.optInt("seat", -1) == seat) return player;
        }
        return null;
    }

    private String name(int seat) {
        JSONObject player = player(seat);
        // The player's own seat always reads as "Tú"; other empty or unnamed seats show the
        // 1-based seat number.
        return seat == yourSeat ? "Tú" : player == null ? "Asiento " + (seat + 1)
                : player.optString("name", "Asiento " + (seat + 1));
    }

    /** The header line and the bar: whose turn it is, the result, and the moves open now. */
    private void paint() {
        String phase = phase();
        String line;
        // With no table the status falls back to the game name; other phases than playing and
        // finished count as waiting.
        if (table == null) line = "Dominó";
        else if ("playing".equals(phase)) {
            int turn = table.optInt("turnSeat", -1);
            line = turn == yourSeat ? "Tu turno" : "Turno de " + name(turn);
        } else if ("finished".equals(phase)) {
            JSONObject result = table.optJSONObject("result");
            int winner = result == null ? -1 : result.optInt("winnerSeat", -1);
            // A negative or missing winnerSeat reads as a tie, and the points are shown only when
            // there is a winner.
            line = (result != null && result.optBoolean("blocked") ? "Mesa cerrada · " : "")
                    + (winner < 0 ? "Empate" : winner == yourSeat ? "Ganaste la mano"
                    : "Gana " + name(winner));
            if (winner >= 0) line += " · +" + result.optLong("points") + " pts";
            JSONObject own = player(yourSeat);
            if (own != null && own.optBoolean("readyForNextRound")) line += " · Esperando a los demás";
        } else {
            line = "Esperando jugadores · " + table.optInt("count") + "/" + capacity;
        }
        // A reconnect message hides any hint as well as the turn text.
        if (!reconnect.isEmpty()) line = reconnect;
        else if (!hint.isEmpty()) line += " · " + hint;
        status.setText(line);
        boolean turn = myTurn();
        // Pass appears only on the player's turn when no tile in hand fits either end.
        pass.setVisibility(turn && !anyFits() ? VISIBLE : GONE);
        start.setVisibility(turn && selected >= 0 ? VISIBLE : GONE);
        end.setVisibility(turn && selected >= 0 ? VISIBLE : GONE);
        JSONObject own = player(yourSeat);
        // Next needs a seated player in a finished hand with no move pending who is not yet ready,
        // at a table that allows a rebuy or a new hand; canNew falls back to canStart when absent.
        next.setVisibility(yourSeat >= 0 && "finished".equals(phase) && pendingVersion < 0
                && (own == null || !own.optBoolean("readyForNextRound"))
                && (table.optBoolean("canRebuy") || table.optBoolean("canNew", table.optBoolean("canStart")))
                ? VISIBLE : GONE);
        sit.setVisibility(seatAction != null ? VISIBLE : GONE);
        // Hand tiles are enabled only on the player's turn, and the one at the selected index is
        // drawn lifted.
        for (int index = 0; index < board.getChildCount(); index++) {
            View child = board.getChildAt(index);
            if (child instanceof Tile) {
                Tile tile = (Tile) child;
                tile.setEnabled(turn);
                tile.lifted = tile.index == selected;
                tile.invalidate();
            }
        }
        board.invalidate();
    }

    private int rack(int seat) {
        // Rotates seats so the player's own seat maps to relative 0, which observers take as seat
        // 0. Example with capacity 3 and yourSeat 2: seat 0 gives (0 - 2 + 3) % 3 = 1, rack 3
        // (right); seat 1 gives 2, rack 1 (left); seat 2 gives 0, the bottom.
        int base = Math.max(0, yourSeat);
        return RACKS[capacity][(seat - base + capacity) % capacity];
    }

    /** Draws one tile as the pose says: ivory with its two pip halves, or a plain back. */
    static void drawTile(Canvas canvas, Paint paint, DominoTileFlow.Pose pose, boolean lifted) {
        canvas.save();
        // Translating to the pose's centre and rotating there lets the tile be drawn as a
        // rectangle centred on the origin.
        canvas.translate(pose.x, pose.y);
        canvas.rotate(pose.rotation);
        float halfWidth = pose.width / 2f, halfHeight = pose.height / 2f;
        float round = pose.width * .16f;
        paint.setStyle(Paint.Style.FILL);
        // A negative face draws a plain blue back; a lifted face tile gets a warmer fill than a
        // resting one.
        paint.setColor(pose.face < 0 ? 0xFF2D4A8A : lifted ? 0xFFFFE9A8 : 0xFFF8F3E6);
        canvas.drawRoundRect(-halfWidth, -halfHeight, halfWidth, halfHeight, round, round, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, pose.width * .04f));
        paint.setColor(0xFF3B2A1C);
        canvas.drawRoundRect(-halfWidth, -halfHeight, halfWidth, halfHeight, round, round, paint);
        // The face holds the two halves as tens and units, so face 53 draws 5 spots on the upper
        // half and 3 on the lower.
        if (pose.face >= 0) {
            canvas.drawLine(-halfWidth * .7f, 0, halfWidth * .7f, 0, paint);
            paint.setStyle(Paint.Style.FILL);
            pips(canvas, paint, pose.face / 10, -halfHeight / 2f, pose.width);
            pips(canvas, paint, pose.face % 10, halfHeight / 2f, pose.width);
        }
        // The paint is left in fill style so later text and shapes drawn with it are filled.
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /** Pip spots on a 3 × 3 grid for 0..9, one bit each from the top left, row by row. */
    private static final int[] SPOTS = {0, 0x10, 0x44, 0x54, 0x145, 0x155, 0x16D, 0x17D, 0x1EF, 0x1FF};

    private static void pips(Canvas canvas, Paint paint, int value, float centreY, float side) {
        // Values outside 0..9 are clamped so the table lookup stays in range.
        int spots = SPOTS[Math.max(0, Math.min(9, value))];
        float step = side * .27f;
        for (int spot = 0; spot < 9; spot++) {
            // Spot 0 reads the highest of the nine bits; spot % 3 and spot / 3 give the column and
            // row, each shifted to -1..1 around the half's centre.
            if ((spots >> (8 - spot) & 1) == 0) continue;
            canvas.drawCircle((spot % 3 - 1) * step, centreY + (spot / 3 - 1) * step, side * .085f, paint);
        }
    }

    /** One tile of the player's hand: a tap plays it, or asks for the end when it fits both. */
    private final class Tile extends View {
        final int index;
        final int face;
        boolean lifted;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Tile(Context context, int index, int face) {
            super(context);
            this.index = index;
            this.face = face;
            setTag("domino.hand." + index);
            setContentDescription("Ficha " + face / 10 + " · " + face % 10);
            setOnClickListener(view -> tap(index));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A lifted tile moves up by 12% of its height, and every tile is drawn at 88% of the
            // view's height so the shift stays inside it.
            float shift = lifted ? -getHeight() * .12f : 0;
            drawTile(canvas, paint, new DominoTileFlow.Pose(index, getWidth() / 2f,
                    getHeight() / 2f + shift, getWidth(), getHeight() * .88f, 0, face), lifted);
        }
    }

    /** The felt with everything on it; hand tiles and free-seat buttons are its children. */
    private final class Board extends ViewGroup {
        private final DominoBoardLayout layout;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TableLocationBadge pin = new TableLocationBadge();
        private final RectF rail = new RectF();

        Board(Context context) {
            super(context);
            // A ViewGroup skips onDraw unless this is cleared, and the felt is drawn there.
            setWillNotDraw(false);
            layout = new DominoBoardLayout(context.getResources().getDisplayMetrics().density, dark);
        }

        private int rackHeight() {
            // The seated player's rack is taller than an observer's.
            return yourSeat >= 0 ? layout.dp(76) : layout.dp(56);
        }

        private int slots(int tiles) {
            // A rack keeps at least the table's hand size (7 by default) in slots so tiles stay
            // put as they are played: 3 tiles use 7 slots, 9 tiles use 9.
            return Math.max(tiles, Math.max(1, table == null ? 7 : table.optInt("handSize", 7)));
        }

        void hand() {
            // Removal runs backwards so removing a child does not shift the indices still to be
            // checked.
            for (int index = getChildCount() - 1; index >= 0; index--) {
                if (getChildAt(index) instanceof Tile) removeViewAt(index);
            }
            for (int index = 0; index < hand.length(); index++) {
                JSONObject tile = hand.optJSONObject(index);
                addView(new Tile(getContext(), index,
                        DominoTileFlow.face(tile.optInt("first"), tile.optInt("second"))));
            }
        }

        /** A "free seat" button on each empty chair while a seat can be chosen. */
        void seats() {
            for (int index = getChildCount() - 1; index >= 0; index--) {
                if (getChildAt(index) instanceof RaisedButton) removeViewAt(index);
            }
            if (seatChoice == null || table == null) return;
            IntConsumer choose = seatChoice;
            for (int seat = 0; seat < capacity; seat++) {
                if (player(seat) != null) continue;
                int chosen = seat;
                RaisedButton free = ui.button("Asiento " + (seat + 1), "domino.seat." + seat, false, false);
                free.setTextSize(12);
                // The id is seat + 1, so seat 0 gets a positive id; onLayout subtracts 1 to find
                // the seat again.
                free.setId(seat + 1);
                free.setOnClickListener(view -> choose.accept(chosen));
                addView(free);
            }
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            layout.resize(width, height);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The board fills whatever it is given; only the seat buttons are measured to their
            // natural size, because tiles are measured exactly in place().
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child instanceof RaisedButton) child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            layout.resize(right - left, bottom - top);
            int rack = rackHeight();
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child instanceof Tile) {
                    // Hand tiles always go on rack 0, the bottom, in slot order by their hand
                    // index.
                    DominoTileFlow.Pose pose = layout.rackSlot(index, 0, ((Tile) child).index,
                            hand.length(), ((Tile) child).face, capacity, slots(hand.length()),
                            rack, rack - layout.dp(12), 0);
                    place(child, pose.x, pose.y, Math.round(pose.width), Math.round(pose.height));
                } else {
                    // Every child that is not a tile is a seat button, placed at the anchor of its
                    // seat's rack.
                    PointF anchor = layout.seatAnchor(rack(child.getId() - 1), capacity, slots(0), rack);
                    place(child, anchor.x, anchor.y, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }
        }

        private void place(View child, float x, float y, int width, int height) {
            // Measures the child to the given size and centres it on (x, y).
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            int left = Math.round(x - width / 2f), top = Math.round(y - height / 2f);
            child.layout(left, top, left + width, top + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            layout.drawSurface(canvas, paint);
            if (table == null) return;
            int rack = rackHeight();
            paint.setTextAlign(Paint.Align.CENTER);
            // Other seats' racks show one back per tile; the player's own rail is drawn here, but
            // its tiles are child views drawn after this method, so they lie on top of it.
            for (int seat = 0; seat < capacity; seat++) {
                JSONObject player = player(seat);
                int kind = rack(seat);
                int tiles = player == null ? 0 : player.optInt("tiles");
                if (seat == yourSeat) {
                    if (hand.length() > 0) layout.drawRackRail(canvas, paint, 0, capacity,
                            hand.length(), rack, rack - layout.dp(12), 0);
                } else if (tiles > 0) {
                    layout.drawRackRail(canvas, paint, kind, capacity, tiles, rack,
                            rack - layout.dp(12), 0);
                    for (int index = 0; index < tiles; index++) {
                        drawTile(canvas, paint, layout.rackSlot(index, kind, index, tiles, -1,
                                capacity, tiles, rack, rack - layout.dp(12), 0), false);
                    }
                }
                if (player != null) label(canvas, seat, kind, player, rack);
            }
            int stock = table.optInt("stockCount");
            if (stock > 0) {
                DominoTileFlow.Rect area = layout.stockArea();
                float side = layout.dp(9);
                // At most 7 backs are drawn whatever the stock count, and the count's label is
                // centred at 3.5 spacings, the middle of seven tiles.
                for (int index = 0; index < Math.min(stock, 7); index++) {
                    drawTile(canvas, paint, new DominoTileFlow.Pose(index, area.left + layout.dp(14) + index * side * 1.3f,
                            area.top + layout.dp(14), side, side * 1.8f, 0, -1), false);
                }
                text(canvas, "Pozo " + stock, area.left + layout.dp(14) + 3.5f * side * 1.3f,
                        area.top + layout.dp(40), 11, 0xCCFFFFFF, false);
            }
            RectF space = layout.playSpace(capacity, rack);
            // The played line is drawn last so it lies over everything else painted on the felt.
            for (DominoTileFlow.Pose pose : DominoTileFlow.line(table.optJSONArray("board"), space,
                    layout.dp(44), layout.dp(14))) {
                drawTile(canvas, paint, pose, false);
            }
        }

        /** The seat's name, score and (at a stack table) chips toward the felt's middle, marked while it is their turn. */
        private void label(Canvas canvas, int seat, int kind, JSONObject player, int rack) {
            PointF at = labelAt(seat, kind, rack);
            boolean turn = "playing".equals(phase()) && table.optInt("turnSeat", -1) == seat;
            String occupancy = player.optString("seatOccupancyId");
            JSONObject talking = participant(occupancy);
            String text = name(seat) + " · " + player.optLong("score") + " pts"
                    + (DominoLobby.stackMode(table) ? " · " + DominoLobby.chips(player.optLong("stack")) : "")
                    + (muted.contains(occupancy) ? " · silenciado"
                    : talking != null && talking.optBoolean("speaking") ? " · habla" : "");
            if (turn) {
                paint.setColor(0xCCE3A869);
                paint.setTextSize(layout.dp(12));
                float half = paint.measureText(text) / 2f + layout.dp(8);
                canvas.drawRoundRect(at.x - half, at.y - layout.dp(13), at.x + half, at.y + layout.dp(6),
                        layout.dp(8), layout.dp(8), paint);
            }
            text(canvas, text, at.x, at.y, 12, turn ? 0xFF1F1A14 : 0xFFFFFFFF, true);
            // The location pin sits just left of the centred label text, which is why the text
            // width is measured again.
            TableLocationAdvisory.State state = location == null ? null : location.player(player.optString("userId"));
            if (state != null) {
                paint.setTextSize(layout.dp(12));
                pin.draw(canvas, at.x - paint.measureText(text) / 2f - layout.dp(10), at.y - layout.dp(4),
                        layout.dp(6), state);
            }
        }

        /** Above the seat's rack (below it for the top rack), aligned toward the felt's middle. */
        private PointF labelAt(int seat, int kind, int rack) {
            JSONObject player = player(seat);
            int tiles = seat == yourSeat ? hand.length() : player == null ? 0 : player.optInt("tiles");
            // At least one tile's bounds are used so an empty rack still has a place for its
            // label.
            layout.rackBounds(kind, capacity, Math.max(1, tiles), rack, rack - layout.dp(12), 0, rail);
            if (kind == 2) return new PointF(rail.centerX(), rail.bottom + layout.dp(16));
            // Side racks' labels are kept at least 60 dp inside the felt's edge so they are not
            // cut off.
            float x = kind == 1 ? Math.max(rail.centerX(), layout.felt.left + layout.dp(60))
                    : kind == 3 ? Math.min(rail.centerX(), layout.felt.right - layout.dp(60)) : rail.centerX();
            return new PointF(x, rail.top - layout.dp(6));
        }

        private JSONObject participant(String occupancy) {
            for (int index = 0; index < voice.length(); index++) {
                JSONObject entry = voice.optJSONObject(index);
                if (entry != null && occupancy.equals(entry.optString("seatOccupancyId"))) return entry;
            }
            return null;
        }

        private void text(Canvas canvas, String text, float x, float y, int sp, int color, boolean bold) {
            paint.setTextSize(layout.dp(sp));
            paint.setFakeBoldText(bold);
            paint.setColor(color);
            canvas.drawText(text, x, y, paint);
            paint.setFakeBoldText(false);
        }

        /** A tap on a seated player's name who is in the voice call mutes or unmutes them here. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event is consumed so the board keeps receiving the gesture up to ACTION_UP,
            // which alone acts.
            if (event.getAction() != MotionEvent.ACTION_UP || table == null) return true;
            for (int seat = 0; seat < capacity; seat++) {
                JSONObject player = player(seat);
                if (player == null || seat == yourSeat) continue;
                PointF at = labelAt(seat, rack(seat), rackHeight());
                String occupancy = player.optString("seatOccupancyId");
                // The hit box is 60 dp either side of the label's centre and 20 dp above or below
                // it; only players in the voice call react.
                if (Math.abs(event.getX() - at.x) < layout.dp(60) && Math.abs(event.getY() - at.y) < layout.dp(20)
                        && participant(occupancy) != null) {
                    remote.mute(occupancy);
                }
            }
            return true;
        }
    }
}
