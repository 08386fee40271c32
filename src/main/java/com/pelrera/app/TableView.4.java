package com.pelrera.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws a six-seat card table from the JSON room state. Many arrays are indexed by seat index 0 to
 * 5, and visualSeats maps each index to its on-screen seat.
 */
public final class TableView extends View {
    private final TableLayout.Seat[] seatLayout;
    private final HashSet<String> winningCards;
    private final HashMap<Integer, String> departedNames;
    private final RectF livePotArea;
    private final CardChipMotion chipMotion;
    private final CardSoundTimeline cardSounds;
    private final HashSet<String> coveredOutgoingFaces;
    private TableLayout.Bounds[][] revealedHands;
    private Runnable cardMotionListener;
    private Runnable actionReady;
    private Runnable potArrivalListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TableLayout layout;
    private final int[] visualSeats = new int[6];
    private String layoutVariant;
    private boolean reduced;
    private boolean darkSurface;
    private float unit;
    private float deckX;
    private float deckY;
    private float potX;
    private float potY;
    private Bitmap feltCache;
    private String feltCacheVariant;
    private String classicSurfaceLabel;

    private JSONObject room;
    private TablePresentation.Plan presentation;
    private TablePresentation.Plan immediateCardSounds;
    private TablePresentation.State state;

    private boolean authorizedTurnPresentation;
    private CardPotBreakdown livePots;
    private boolean actionOverlay;
    private long animationStart;
    private long departureAt;
    private RectF[] discardOrigins;
    private boolean exchangeWasVisible;
    private String paintedRoom;
    private long paintedVersion;
    private long paintedHand;
    private boolean previewOnly;
    private boolean ownCardsHidden;
    private String ownHandRank;
    /**
     * One bit mask per seat index; bit c set means revealed card slot c may be drawn face up.
     */
    private final int[] revealedSlots;
    private String revealLayoutKey;

    void drawClassicSurface(Canvas canvas, int width, int height, String label) {
        if (width <= 0 || height <= 0) return;
        // A different label must show on the felt, so the cached bitmap is dropped and rebuilt.
        if (!TextUtils.equals(classicSurfaceLabel, label)) {
            classicSurfaceLabel = label;
            feltCache = null;
        }
        geometry(width, height, -1);
        tabletopCached(canvas, width, height);
    }

    private void tabletopCached(Canvas canvas, int width, int height) {
        // The cached felt is rebuilt when the size, layout variant or scale changes.
        String variant = layoutVariant + ":" + unit;
        // feltCacheVariant is only read when feltCache is non-null, and both are assigned
        // together, so the equals call never runs on an unset variant.
        if (feltCache == null || feltCache.getWidth() != width || feltCache.getHeight() != height
                || !feltCacheVariant.equals(variant)) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Density-independent, so drawBitmap does not rescale the pre-rendered pixels.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            Canvas floor = new Canvas(bitmap);
            floor(floor, width, height);
            tabletop(floor, width, height);
            feltCache = bitmap;
            feltCacheVariant = variant;
        }
        // Clear any shader left on the shared paint. An opaque color keeps the bitmap at full
        // alpha, because the paint's alpha applies to drawBitmap.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(feltCache, 0, 0, paint);
    }

    /** @return true only for a finished hand that still has a result to show. */
    private boolean showingResult() {
        return !previewOnly && room != null
                && room.optString("phase").equals("finished") && room.optJSONObject("result") != null;
    }

    private TableLayout.Bounds displayedBoardCard(int i) {
        return showingResult() ? layout.resultBoardCard(i) : layout.board[i];
    }

    /**
     * Recomputes which result cards are face up and where each seat's revealed hand sits,
     * only when the room, size or display flags change.
     */
    private void arrangeRevealedHands() {
        // Every input that changes which faces show or where hands sit is part of the key, so a
        // version bump or resize forces a recompute.
        String key = room.optString("id") + ':' + room.optString("meId") + ':' + room.optLong("version")
                + ':' + room.optLong("handNumber") + ':' + getWidth() + ':' + getHeight()
                + ':' + ownCardsHidden + ':' + actionOverlay + ':' + previewOnly;
        if (key.equals(revealLayoutKey)) return;
        revealLayoutKey = key;
        // Reset before the result check, so outside a finished hand no slot is face up and no seat
        // has revealed bounds.
        Arrays.fill(revealedSlots, 0);
        revealedHands = new TableLayout.Bounds[6][];
        if (!showingResult()) return;
        int[] counts = new int[6];
        for (int i = 0; i < 6; i++) {
            JSONObject owner = player(i);
            TableLayout.Seat seat = seatLayout[i];
            int visualSeat = visualSeats[i];
            if (owner == null) continue;
            // With own cards hidden, the local player's slots stay 0 from the reset, so only backs
            // are drawn.
            boolean local = ownCardsHidden && owner.optString("id").equals(room.optString("meId"));
            JSONArray displayed = array(owner, "cards");
            TablePresentation.Player model = this.state == null ? null : this.state.players[i];
            if (!local && model != null) {
                // Bit mask of the card slots the player chose to show.
                JSONArray shown = array(owner, "shownIndices");
                int shownMask = 0;
                for (int visible = 0; visible < shown.length(); visible++) {
                    int hand = shown.optInt(visible, -1);
                    // Out-of-range or missing indices are ignored. For example, shown indices [0,
                    // 2] give mask 0b101 = 5.
                    if (hand >= 0 && hand < seat.cards.length) shownMask |= 1 << hand;
                }
                // The local player keeps the full face mask. Other players' masks are filtered by
                // what they chose to show and by fold or sit-out state.
                revealedSlots[i] = owner.optString("id").equals(room.optString("meId"))
                        ? model.faceMask : TablePresentation.resultFaceMask(
                        model.faceMask, shownMask, owner.optBoolean("folded"),
                        owner.optBoolean("sittingOut"));
            }
            // Counts are indexed by on-screen seat, because placeRevealedHands lays hands out
            // geographically. The loop below maps them back to seat indices.
            counts[visualSeat] = Math.min(seat.cards.length, displayed.length());
        }
        TableLayout.Bounds[][] byGeographicSeat = layout.placeRevealedHands(counts);
        for (int i = 0; i < 6; i++) revealedHands[i] = byGeographicSeat[visualSeats[i]];
    }

    private boolean revealedFaceReady(TablePresentation.Frame frame, int seat, int slot) {
        // Fully landed, at least 70% turned, and no longer showing the card it replaces.
        return frame.cardProgress[seat][slot] >= 1
                && frame.faceProgress[seat][slot] >= .7f
                && !frame.previousCard[seat][slot];
    }

    private void drawRevealedHands(Canvas canvas, TablePresentation.Frame frame) {
        for (int i = 0; i < 6; i++) {
            TableLayout.Bounds[] bounds = revealedHands[i];
            long now = SystemClock.uptimeMillis();
            // A seat whose cards are still being exchanged is skipped, so the exchange animation
            // owns those slots.
            if (bounds == null || presentation.changingCards(i, now - animationStart)) continue;
            JSONArray cards = array(player(i), "cards");
            for (int c = 0; c < Math.min(cards.length(), bounds.length); c++) {
                TableLayout.Bounds slot = bounds[c];
                // A slot outside the reveal mask draws as a back.
                JSONObject card = (revealedSlots[i] & (1 << c)) == 0 ? null : cards.optJSONObject(c);
                // A face is drawn only once the card has landed and turned; otherwise its back.
                boolean cardReady = card != null && revealedFaceReady(frame, i, c);
                card(canvas, cardReady ? card : null, slot.left, slot.top, slot.width(), slot.height(),
                        !cardReady, false, 1f,
                        cardReady && frame.winner && state.winners[i] && winningCards.contains(key(card)),
                        false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the table-sized cached bitmap.
        feltCache = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;

        // The local player's seat, or -1 for a spectator.
        JSONArray roster = array(room, "players");
        int seat = -1;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject candidate = roster.optJSONObject(i);
            if (candidate != null && candidate.optString("id").equals(room.optString("meId")))
                seat = candidate.optInt("seat");
        }
        // Geometry runs before the felt is drawn, so unit and layoutVariant are current for the
        // cache key.
        geometry(width, height, seat);
        tabletopCached(canvas, (int) width, (int) height);
        if (room == null || presentation == null) {
            text(canvas, "Elige una mesa para mirar o jugar", width * .5f, height * .48f,
                    14 * unit, 0xffdce6d7, false);
            return;
        }
        advanceAuthorizedPresentation();

        long now = SystemClock.uptimeMillis();
        long elapsed = now - animationStart;
        TablePresentation.Frame frame = presentationFrame();
        List<CardChipMotion.Flight> chips = chipMotion.active(now);
        // The listener runs at most once per frame, however many chips arrived.
        if (chipMotion.consumePotArrivals(now) > 0 && potArrivalListener != null) {
            potArrivalListener.run();
        }
        CardChipMotion.stage(chips, room, state, frame, now);

        // Once the own card exchange has finished, clear its discard state and release the actions.
        if (exchangeWasVisible && !isChangingOwnCards()) {
            exchangeWasVisible = false;
            discardOrigins(null);
            coveredOutgoingFaces.clear();
            if (actionReady != null) post(actionReady);
        }
        arrangeRevealedHands();

        boolean result = TablePreviewProjection.hasHand(room);
        boolean ownEscrow = seat >= 0 && prepareSqueezeFrame(frame, seat);
        boolean evaluated = !previewOnly && !ownHandRank.isEmpty();
        String caption = handCaption(result, frame.winner);
        int captionColor = darkSurface ? (evaluated ? 0xffbdf5e5 : 0xffe3e9df)
                              : (evaluated ? 0xff21553f : 0xff43574b);
        text(canvas, fit(caption, layout.caption.width(), 11 * unit), layout.caption.centerX(),
                layout.caption.bottom - 2 * unit, 11 * unit, captionColor, evaluated);
        // Cleared every frame, so a pot area from an earlier frame never outlives the drawing it
        // described.
        livePotArea.setEmpty();
        boolean drewLivePot = result && frame.pot > 0 && drawLivePots(canvas, frame.pot);
        // Without a usable live breakdown, a single total is shown instead.
        if (result && frame.pot > 0 && !drewLivePot) drawTotalPot(canvas, frame.pot);
        // && binds tighter than ||. The deck shows during an unauthorized deal animation, or
        // whenever the presentation shows the stock.
        if (result && (presentation.deal && isAnimating() && !authorizedTurnPresentation ||
                presentation.showingStock(elapsed))) {
            card(canvas, null, deckX - 12 * unit, deckY - 17 * unit, 24 * unit, 34 * unit,
                    true, false, 1f, false, false);
        }
        JSONArray board = array(room, "board");
        for (int i = 0; result && i < Math.min(layout.board.length, board.length()); i++) {
            TableLayout.Bounds slot = displayedBoardCard(i);
            JSONObject card = board.optJSONObject(i);
            float fold = frame.boardOpen[i];
            // A board card appears only once it starts opening or is revealing. The .035 floor
            // keeps a sliver visible at the start of the fold.
            if (card == null || !(fold > 0 || frame.boardRevealing[i])) continue;
            card(canvas, card, slot.left, slot.top, slot.width(), slot.height(),
                    false, false, Math.max(.035f, fold),
                    frame.winner && winningCards.contains(key(card)), frame.winner);
        }

        // Portrait tables draw the pot's chip stack inside the total label instead.
        if (result && frame.pot > 0 && !layout.portraitTable) chipStack(canvas, potX, potY, 6.5f * unit, 3);
        if (!layout.portraitTable) {
            drawEmptyChairs(canvas);
        }
        // Bit mask of portrait variants already handed out, so seats in one frame can get distinct
        // variants.
        int shown = 0;
        // The local seat's draw requests are painted before the seats, and other seats' requests
        // after them.
        if (result && !showingResult() && seat >= 0 && state.players[seat] != null)
            drawRequests(canvas, seat, frame.drawCounts[seat]);
        for (int i = 0; i < 6; i++) {
            JSONObject owner = player(i);
            if (owner == null) {
                emptySeat(canvas, i);
                continue;
            }
            int variant = portraitVariant(owner.optString("userId", owner.optString("id")), shown);
            shown |= 1 << variant;
            drawSeat(canvas, owner, i, frame, ownEscrow, variant);
        }
        drawNearby(canvas);
        if (result && !showingResult()) {
            for (int i = 0; i < 6; i++)
                if (state.players[i] != null && i != seat) drawRequests(canvas, i, frame.drawCounts[i]);
        }
        drawRevealedHands(canvas, frame);
        drawHandRanks(canvas, frame, seat, board.length());
        drawEffects(canvas, elapsed);

        // Briefly float a "left" label above seats that were just vacated.
        if (!departedNames.isEmpty()) {
            long age = SystemClock.uptimeMillis() - departureAt;
            // The label fades over 350 ms and rises 0.015 unit per ms. At 175 ms the alpha is (1 -
            // .5) * 255 = 127. With reduced motion, the names are cleared without drawing.
            if (age < 350 && !reduced) {
                for (int slot : departedNames.keySet()) {
                    // A seat that has been taken again shows no departure label.
                    if (slot < 0 || slot >= 6 || player(slot) != null) continue;
                    TableLayout.Seat left = seatLayout[slot];
                    text(canvas, fit(departedNames.get(slot) + " salió", left.name.width(), 10 * unit),
                            left.name.centerX(), left.name.bottom - 5 * unit - age * .015f * unit,
                            10 * unit, ((int) ((1 - age / 350f) * 255) << 24) | 0xd1c18d, false);
                }
                // Keep frames coming until the fade ends, even when nothing else animates.
                postInvalidateOnAnimation();
            } else {
                departedNames.clear();
            }
        }
        if (isAnimating()) postInvalidateOnAnimation();
        if (ownEscrow) drawSqueeze(canvas, seat);
        drawChipFlights(canvas, chips, now);
        // One listener call per card sound consumed this frame. Sounds are consumed even when
        // silent, so they do not replay later.
        int cardSoundCount = cardSounds.consume(
                presentation, elapsed, isShown() && !previewOnly && !reduced, authorizedTurnPresentation);
        if (immediateCardSounds != null) {
            cardSoundCount += cardSounds.consumeImmediate(
                    immediateCardSounds, isShown() && !previewOnly);
            // Immediate sounds are played only once.
            immediateCardSounds = null;
        }
        if (cardMotionListener != null) {
            for (int i = 0; i < cardSoundCount; i++) cardMotionListener.run();
        }
        // Action readiness is signalled once per painted room version, after the presentation settles.
        if (!authorizedTurnPresentation && isAnimating()) return;

        String id = room.optString("id");
        long version = room.optLong("version");
        long hand = room.optLong("handNumber");
        if (!paintedRoom.equals(id) || paintedVersion != version || paintedHand != hand) {
            paintedRoom = id;
            paintedVersion = version;
            paintedHand = hand;
            // Posted so the listener runs outside the draw pass.
            if (actionReady != null) post(actionReady);
        }
    }

    private void drawTotalPot(Canvas canvas, long amount) {
        TableLayout.Bounds area = layout.potLabel;
        if (!layout.portraitTable) {
            RectF rect = rect(area);
            fill(canvas, rect, 9 * unit, 0xe2182e24);
            text(canvas, "Bote total · " + ChipDisplay.format(amount), area.centerX() + 8 * unit,
                    area.bottom - 5 * unit, 10 * unit, 0xffefc399, true);
            return;
        }
        RectF rect = rect(area);
        fill(canvas, rect, 20 * unit, 0xff182e24);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        paint.setColor(0x949faa7a);
        canvas.drawRoundRect(rect, 20 * unit, 20 * unit, paint);
        paint.setStyle(Paint.Style.FILL);
        chipStack(canvas, potX, potY + 9 * unit, 6.5f * unit, 3);
        float center = area.centerX() + 10 * unit;
        text(canvas, "Bote total", center, area.top + 14 * unit, 10 * unit, 0xfff6eedb, false);
        String value = ChipDisplay.format(amount);
        float requested = 17 * unit;
        paint.setTextSize(requested);
        // The value is shrunk to at most 80 units wide and never enlarged. The max(1f, ...) guards
        // a zero measured width. For example, with unit 1 and a width of 100, the scale is .8 and
        // the size is 13.6.
        float scale = Math.min(1f, 80 * unit / Math.max(1f, paint.measureText(value)));
        text(canvas, value, center, area.bottom - 7 * unit, requested * scale,
                0xffefc399, true);
    }

    /** Draws bold text, scaled down so that it fits the given width. */
    private void drawFittedAmount(Canvas canvas, String text, float center, float y,
                                  float width, float requested, int color) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(requested);
        // Widths under 1 are treated as 1, so neither division can be by zero.
        requested *= Math.min(1f, Math.max(1f, width) / Math.max(1f, paint.measureText(text)));
        text(canvas, text, center, y, requested, color, true);
    }

    private boolean showOwnPotAmount() {
        // Only a personalized breakdown for a live, non-preview room carries a share for the local
        // player.
        if (previewOnly || livePots == null || !livePots.personalized || room == null) return false;
        JSONArray owner = array(room, "players");
        for (int i = 0; i < owner.length(); i++) {
            JSONObject player = owner.optJSONObject(i);
            if (player == null || !player.optString("id").equals(room.optString("meId"))) continue;
            // Never shown for a folded or sitting-out player. Otherwise it shows when pots are
            // split, when the player is all in, or when the chips are short of the call, for
            // example 40 chips against 100 to call.
            return !player.optBoolean("folded") && !player.optBoolean("sittingOut")
                    // Also shown for an all-in player or one who cannot cover the call.
                    && (livePots.partitioned() || player.optBoolean("allIn")
                    || player.optLong("chips") < room.optLong("toCall"));
        }
        // A spectator or absent local player gets no share line.
        return false;
    }

    /**
     * Draws every live pot as its own cell, plus the local player's share when relevant.
     *
     * @return false when no usable breakdown is available, so the caller draws the single total.
     */
    private boolean drawLivePots(Canvas canvas, long expectedTotal) {
        CardPotBreakdown pots = livePots;
        // A breakdown for a different total is stale.
        if (pots == null || pots.total != expectedTotal) return false;
        boolean own = showOwnPotAmount();
        // An unsplit pot with no personal share adds nothing over the single total.
        if (!pots.partitioned() && !own) return false;
        // The uncalled amount takes one extra cell after the pots.
        int rows = pots.pots.size() + (pots.uncalledAmount > 0 ? 1 : 0);
        if (rows == 0) return false;

        // Summary lines for the local player's share go below the cells.
        int continuationRows = own ? (pots.myUncalledAmount > 0 ? 2 : 1) : 0;
        float central = layout.portraitTable ? getWidth() / 2f : layout.potLabel.centerX();
        float top;
        float laneBottom;
        float width;
        int columns = 2;

        if (layout.portraitTable) {
            // Between the top seat's bet and the board, as wide as the gap between the side seats allows.
            top = layout.seats[3].bet.bottom + 5 * unit;
            laneBottom = layout.board[0].top - 6 * unit;
            float gap = layout.seats[2].name.left - layout.seats[4].name.right;
            // The width is clamped to 112 to 162 units. The minimum wins when the gap between the
            // side seats is narrow.
            width = Math.min(162 * unit, Math.max(112 * unit, gap - 8 * unit));
        } else {
            // Between the board and the bottom seat's cards.
            top = layout.board[0].bottom + 5 * unit;
            laneBottom = layout.seats[0].cards[0].top - 5 * unit;
            width = Math.min(190 * unit, layout.table.width() - 28 * unit);
        }
        // At least 36 units high, even when the lane is shorter, so the grid may overlap its
        // neighbors.
        float availableHeight = Math.max(36 * unit, laneBottom - top);
        float summaryHeight = continuationRows * 11 * unit;
        // A single column when every row fits at full height, otherwise two.
        if (rows * 18 * unit + summaryHeight <= availableHeight) columns = 1;
        // Ceiling division done in ints before widening. For example, 5 rows in 2 columns give 3
        // grid rows.
        float gridRows = (rows + columns - 1) / columns;
        // Between 12 and 21 units. The 12-unit floor applies last, so a tight lane can overflow
        // instead of shrinking the text further.
        float cellHeight = Math.min(21 * unit, (availableHeight - summaryHeight) / gridRows);
        cellHeight = Math.max(12 * unit, cellHeight);

        float gridHeight = gridRows * cellHeight;
        float totalHeight = gridHeight + summaryHeight;
        // Centered on the pot and kept 10 units inside the table. When the table is too narrow,
        // the left margin wins.
        float left = Math.max(layout.table.left + 10 * unit,
                Math.min(central - width / 2f, layout.table.right - width - 10 * unit));
        if (layout.portraitTable) {
            // Bottom-aligned to the end of the lane.
            top = laneBottom - totalHeight;
        }
        livePotArea.set(left, top, left + width, top + totalHeight);
        float cellWidth = width / columns;

        int index = 0;
        String me = room.optString("meId");
        for (CardPotBreakdown.Pot pot : pots.pots) {
            // Pots the local player can win are highlighted.
            int background = pots.personalized && pot.eligible.contains(me) ? 0xff94f4ba : 0xffd7ead5;
            drawPotCell(canvas, pot.label(), pot.amount, index++, columns, left, top, cellWidth,
                    cellHeight, background);
        }
        if (pots.uncalledAmount > 0) {
            // The uncalled cell always takes the slot after the last pot.
            drawPotCell(canvas, "Por devolver", pots.uncalledAmount, index, columns, left, top,
                    cellWidth, cellHeight, 0xffc7d1c3);
        }
        float detailY = top + gridHeight + 8 * unit;
        if (own) {
            String eligible = "Ahora disputas · " + pots.myEligibleAmount;
            drawPotSummary(canvas, eligible, left + width / 2f, detailY, width,
                    0xff94f4ba);
            if (pots.myUncalledAmount > 0) {
                drawPotSummary(canvas, "Tu devolución · " + pots.myUncalledAmount,
                        left + width / 2f, detailY + 11 * unit, width, 0xffc7d1c3);
            }
        }
        return true;
    }

}
