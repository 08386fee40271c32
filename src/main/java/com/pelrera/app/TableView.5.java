package com.pelrera.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom view that paints the card table: pot figures, the squeeze animation for the player's own
 * covered cards, hand-rank captions and a spoken transcript set as the content description.
 * Per-seat arrays are indexed by seat, 0 to 5.
 */
public final class TableView extends View {
    private Runnable actionReady;
    private TableLayout layout;
    private boolean ownCardsHidden;
    private boolean previewOnly;
    private boolean reduced;
    private JSONObject room;
    private long roomClockOffset;
    private float squeezeCardWidth;
    private TablePresentation.State state;
    private float unit;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] visualSeats = new int[6];
    private final CardSqueeze squeeze;
    private final RectF squeezeTouchBounds;
    private final Paint squeezePaint;
    private String tableDescription;
    private String ownHandRank;
    private final String[] handRanks;
    private final TableLayout.Bounds[] rankBounds;
    private final int[] revealedSlots;
    private TableLayout.Bounds[][] revealedHands;
    private final TableLayout.Seat[] seatLayout;

    private void drawPotSummary(
            Canvas canvas,
            String potText,
            float centerX,
            float centerY,
            float maxWidth,
            int color
    ) {
        float size = unit * 8f;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(size);
        float measuredWidth = paint.measureText(potText);
        if (measuredWidth > maxWidth) {
            // Shrinks the text to fit. A measured width of 200 against a limit of 150 scales the
            // size by 0.75.
            size *= maxWidth / measuredWidth;
        }
        text(canvas, potText, centerX, centerY, size, color, true);
    }

    private void drawPotCell(
            Canvas canvas,
            String label,
            long amount,
            int index,
            int columns,
            float left,
            float topY,
            float cellWidth,
            float cellHeight,
            int color
    ) {
        // Cells fill rows left to right. With 2 columns, index 5 sits in column 1 of row 2.
        float x = left + (index % columns + 0.5f) * cellWidth;
        float y = topY + (index / columns) * cellHeight;
        // Both sizes are capped by the cell height so that label and amount fit together.
        float labelSize = Math.min(unit * 7.5f, cellHeight * 0.36f);
        float amountSize = Math.min(unit * 11f, cellHeight * 0.53f);
        text(canvas, label, x, y + labelSize, labelSize, color, false);
        String value = ChipDisplay.format(amount);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(amountSize);
        float valueWidth = paint.measureText(value);
        // Keeps a margin of 4 units on each side of the amount.
        if (valueWidth > cellWidth - 8f * unit) {
            amountSize *= (cellWidth - 8f * unit) / valueWidth;
        }
        text(canvas, value, x, y + cellHeight - 2f * unit, amountSize, color, true);
    }

    /**
     * Returns true only while a squeeze should be drawn this frame. It also schedules the next
     * redraw, or posts actionReady once the squeeze ends.
     */
    private boolean prepareSqueezeFrame(TablePresentation.Frame frame, int activeSeat) {
        // Cleared first so that touches never hit a stale area on frames that draw no squeeze.
        squeezeTouchBounds.setEmpty();
        if (!isSqueezingCards() || ownCardsHidden || isChangingOwnCards()) return false;
        TableLayout.Bounds[] cards = seatLayout[activeSeat].cards;
        for (int index = 0; index < cards.length; index++) {
            if (!squeeze.covers(index)) continue;
            // The squeeze waits until every covered card has finished dealing and no longer shows
            // a previous card.
            if (frame.cardProgress[activeSeat][index] < 1f || frame.previousCard[activeSeat][index]) return false;
        }
        long time = SystemClock.uptimeMillis();
        // Arrival is stamped before advancing so that the first advance measures from this frame's
        // time.
        squeeze.arrive(time);
        long nextFrame = squeeze.advance(
                time,
                reduced || !ValueAnimator.areAnimatorsEnabled()
        );
        if (!squeeze.active()) {
            if (actionReady != null) post(actionReady);
            return false;
        }
        // A result of 0 means redraw on the next vsync, a positive value is a delay in
        // milliseconds, and a negative value schedules nothing.
        if (nextFrame == 0L) {
            postInvalidateOnAnimation();
        } else if (nextFrame > 0L) {
            postInvalidateDelayed(nextFrame);
        }
        return true;
    }

    /**
     * Assumes the active seat has at least one card slot. cards[0] is read only after at least one
     * covered slot is found.
     */
    private void drawSqueeze(Canvas canvas, int activeSeat) {
        TableLayout.Bounds[] cards = seatLayout[activeSeat].cards;
        JSONArray privateCards = array(player(activeSeat), "cards");
        int coveredCount = 0;
        for (int index = 0; index < cards.length; index++) if (squeeze.covers(index)) coveredCount++;
        if (coveredCount == 0) return;

        float cardWidth = cards[0].width();
        float cardHeight = cards[0].height();
        float baseTop = cards[0].top;
        float targetLeft = squeezeHeldLeft(cards, 0, 1);
        squeezeCardWidth = cardWidth;
        // The held hand stays between the caption and the bottom of the view.
        float heldOffset = Math.max(
                layout.caption.bottom - baseTop,
                Math.min(getHeight() - baseTop - cardHeight, squeeze.verticalOffset(cardHeight))
        );
        // Touch target around the held hand, including its vertical shift.
        squeezeTouchBounds.set(
                cards[0].left - unit * 5f,
                baseTop + Math.min(0f, heldOffset) - unit * 8f,
                cards[cards.length - 1].right + unit * 8f,
                baseTop + cardHeight + Math.max(0f, heldOffset) + unit * 6f
        );
        float merge = smoothSqueeze(squeeze.settle());
        int direction = squeeze.direction();
        if (coveredCount < cards.length) {
            drawPartialSqueeze(
                    canvas,
                    cards,
                    privateCards,
                    coveredCount,
                    merge,
                    direction,
                    heldOffset
            );
            return;
        }

        // Faces are painted along the swipe direction, one cover layer each.
        for (int index = direction > 0 ? 0 : cards.length - 1,
             cover = coveredCount, end = direction > 0 ? cards.length : -1;
             index != end; index += direction, cover--) {
            float slide = cover == coveredCount ? 0f : squeeze.slide(cover);
            float released = squeeze.slide(cover - 1);
            // Cards close up only in the last quarter of a slide. For example, a slide of 0.875
            // gives a raw ramp of 0.5 before smoothing.
            float compression = Math.max(merge, smoothSqueeze(Math.max(0f, (slide - 0.75f) / 0.25f)));
            float x = targetLeft + (cards[index].left - targetLeft) * compression;
            // Fans 6 degrees per card from the centre. Three cards end at -6, 0 and 6 degrees.
            float angle = (index - (cards.length - 1) / 2f) * 6f * compression;
            // The face stays hidden, drawn face down, until the cover above it has started to
            // move.
            JSONObject card = released > 0f ? privateCards.optJSONObject(index) : null;
            float follow = squeeze.foregroundFollow(cover) * heldOffset;
            float spread = 1f - compression;
            drawPeelLayer(
                    canvas,
                    card,
                    x,
                    baseTop + follow * spread,
                    cardWidth,
                    cardHeight,
                    direction,
                    slide * spread,
                    angle,
                    released,
                    false
            );
        }
        // The bottom cover is drawn last, above the peeled faces.
        float bottomSlide = squeeze.slide(0);
        // Once the bottom cover has fully slid away it is no longer drawn.
        if (bottomSlide < 1f) {
            drawPeelLayer(
                    canvas,
                    null,
                    targetLeft,
                    baseTop + heldOffset,
                    cardWidth,
                    cardHeight,
                    direction,
                    bottomSlide,
                    0f,
                    1f,
                    true
            );
        }
    }

    private void drawPartialSqueeze(
            Canvas canvas,
            TableLayout.Bounds[] cards,
            JSONArray privateCards,
            int coveredCount,
            float merge,
            int direction,
            float heldOffset
    ) {
        float cardWidth = cards[0].width();
        float cardHeight = cards[0].height();
        float baseTop = cards[0].top;
        int visibleCount = cards.length - coveredCount;
        // The anchor is the visible card nearest the covered ones, and it receives the bottom
        // cover.
        int anchor = direction > 0 ? visibleCount - 1 : 0;
        float anchorLeft = squeezeHeldLeft(cards, anchor, visibleCount);
        // Records each covered card's slide so the second pass can draw fully released cards at
        // their dealt spot.
        float[] slides = new float[cards.length];

        // Covered cards peel off one by one along the swipe direction.
        for (int index = direction > 0 ? 0 : cards.length - 1,
             cover = coveredCount, end = direction > 0 ? cards.length : -1;
             index != end; index += direction) {
            if (!squeeze.covers(index)) continue;
            float slide = squeeze.slide(cover - 1);
            slides[index] = slide;
            if (slide < 1f) {
                float progress = cover == coveredCount ? 0f : squeeze.slide(cover);
                // Closing up starts once the slide passes 0.44 and completes at 1.
                float compression = smoothSqueeze(Math.max(0f, (slide - 0.44f) / 0.56f));
                float x = anchorLeft + (cards[index].left - anchorLeft) * compression;
                // Deeper covers rise further, by 1.2 units per layer, and sink back as they slide.
                float rise = squeeze.verticalDirection() * (coveredCount - cover + 1) * 1.2f;
                float y = baseTop - unit * rise * (1f - slide);
                float follow = squeeze.foregroundFollow(cover) * heldOffset;
                float spread = 1f - compression;
                JSONObject card = slide > 0f ? privateCards.optJSONObject(index) : null;
                drawPeelLayer(canvas, card, x, y + follow * spread, cardWidth, cardHeight, direction,
                        progress * spread, 0f, slide, false);
            }
            // Decremented only for covered slots, so cover tracks layer depth rather than slot
            // index.
            cover--;
        }

        // Visible cards regroup around the anchor, which follows the bottom cover.
        float handMerge = Math.max(merge,
                smoothSqueeze(Math.max(0f, (squeeze.slide(0) - 0.44f) / 0.56f)));
        for (int index = 0, visible = 0; index < cards.length; index++) {
            float fan = (index - (cards.length - 1) / 2f) * 6f;
            if (squeeze.covers(index)) {
                if (slides[index] >= 1f) {
                    drawPeelLayer(canvas, privateCards.optJSONObject(index), cards[index].left, baseTop, cardWidth, cardHeight, direction, 0f, fan * merge, 1f, false);
                }
                continue;
            }
            float target = squeezeHeldLeft(cards, visible, visibleCount);
            float anchorSlide = visible == anchor ? squeeze.slide(0) : 0f;
            // The anchor grows with the bottom cover's slide and then shrinks back to 0 as the
            // slide goes from 0.72 to 1.
            float insertion = 1f - smoothSqueeze(Math.max(0f, (anchorSlide - 0.72f) / 0.28f));
            float scale = anchorSlide * insertion;
            float y = visible == anchor ? baseTop + insertion * heldOffset : baseTop;
            drawPeelLayer(
                    canvas,
                    privateCards.optJSONObject(index),
                    target + (cards[index].left - target) * handMerge,
                    y,
                    cardWidth,
                    cardHeight,
                    direction,
                    scale,
                    fan * handMerge,
                    1f,
                    false
            );
            visible++;
        }
    }

    private void drawPeelLayer(
            Canvas canvas,
            JSONObject privateCard,
            float left,
            float top,
            float cardWidth,
            float cardHeight,
            int direction,
            float slide,
            float fan,
            float shade,
            boolean cover
    ) {
        // Restoring to this count also undoes the optional alpha layer below.
        int save = canvas.save();
        // Free space between the card and the view edge it peels towards.
        float space = Math.max(0f, (direction > 0 ? getWidth() - left - cardWidth : left) - unit * 4f);
        float radius = cardWidth * 0.08f;
        // The sideways shift is capped at the corner radius and at 12% of the free space.
        float shift = Math.min(radius, 0.12f * space);
        // The asin argument is clamped to 1 to stay in range, and the tilt is capped at 46
        // degrees. Free space of half the card height plus the shift gives 30 degrees.
        float tilt = Math.min(46f,
                (float) Math.toDegrees(Math.asin(Math.min(1f, (space - shift) / cardHeight))));
        int vertical = squeeze.verticalDirection();
        float sign = direction;
        canvas.translate(shift * sign * slide, -vertical * cardHeight * 0.025f * slide);
        // Pivots on the bottom or top corner at the edge that leads the peel.
        canvas.rotate(vertical * direction * tilt * slide,
                direction > 0 ? left : left + cardWidth,
                vertical > 0 ? top + cardHeight : top);
        canvas.rotate(fan, cardWidth / 2f + left, cardHeight / 2f + top);
        float right = left + cardWidth;
        float bottom = top + cardHeight;
        RectF face = new RectF(left, top, right, bottom);
        if (cover) {
            // The cover fades out over the last 28% of its slide.
            float alpha = 1f - smoothSqueeze(Math.max(0f, (slide - 0.72f) / 0.28f));
            if (alpha < 1f) {
                canvas.saveLayerAlpha(left - unit * 3f, top - unit * 3f, right + 3f * unit, bottom + unit * 4f,
                        Math.round(alpha * 255f));
            }
        }
        if (cover) {
            drawPeelCover(canvas, left, top, cardWidth, cardHeight);
        } else {
            // A null card is drawn face down.
            card(canvas, privateCard, left, top, cardWidth, cardHeight, privateCard == null, false, 1f, false, false);
        }
        if (!cover && shade < 1f) {
            // Shadow alpha follows the square root of the unreleased share. A shade of 0.75 gives
            // 0.5 × 236, which rounds to 118. The shift places it in the alpha byte of black.
            int shadow = Math.round((float) Math.sqrt(1f - shade) * 236f);
            float edge = direction > 0 ? face.left : face.right;
            // The gradient runs one card width from the leading edge and fades to transparent.
            LinearGradient gradient = new LinearGradient(edge, top, cardWidth * sign + edge, top,
                    new int[]{shadow << 24, Math.round(shadow * 0.86f) << 24, 0}, new float[]{0f, 0.33f, 1f},
                    Shader.TileMode.CLAMP);
            squeezePaint.setShader(gradient);
            canvas.drawRoundRect(face, radius, radius, squeezePaint);
            // Cleared because squeezePaint is reused.
            squeezePaint.setShader(null);
        }
        canvas.restoreToCount(save);
    }

    private void drawPeelCover(
            Canvas canvas,
            float x,
            float y,
            float width,
            float height
    ) {
        if (!squeeze.joker()) {
            card(canvas, null, x, y, width, height, true, false, 1f, false, false);
            return;
        }
        RectF face = new RectF(x, y, x + width, y + height);
        gradient(canvas, face, width * 0.08f, 0xfffffff1, 0xffe3d7b9);
        text(canvas, "JOKER", face.centerX(), y + height * 0.24f, width * 0.205f, 0xff305442, true);
        text(canvas, "\u2726", face.centerX(), y + height * 0.59f, width * 0.55f, 0xff82552b, true);
        text(canvas, "CUBIERTA", face.centerX(), y + height * 0.83f, width * 0.13f, 0xff305442, true);
    }

    /**
     * Left edge for a held card. Cards are centred on the dealt span and overlap at 0.54 of a card
     * width. With 3 visible cards, index 0 sits 0.54 widths left of centre.
     */
    private static float squeezeHeldLeft(
            TableLayout.Bounds[] cards,
            int index,
            int visibleCount
    ) {
        float width = cards[0].width();
        float centeredLeft = (cards[0].left + cards[cards.length - 1].right - width) / 2f;
        return centeredLeft + (index - (visibleCount - 1) / 2f) * width * 0.54f;
    }

    private void drawHandRanks(
            Canvas canvas,
            TablePresentation.Frame frame,
            int activeSeat,
            int boardCount
    ) {
        // Reset each frame so rankBounds holds only labels drawn in this frame.
        Arrays.fill(rankBounds, null);
        if (showingResult()) {
            StringBuilder transcript = new StringBuilder(tableDescription);
            for (int seat = 0; seat < 6; seat++) {
                JSONObject item = player(seat);
                if (item == null) continue;
                boolean you = seat == activeSeat;
                String label = handRanks[seat];
                // The server's rank is used only for the player's own seat, and only when no local
                // label exists.
                JSONObject serverRank = you ? item.optJSONObject("handRank") : null;
                if (you && serverRank != null && (label == null || label.isEmpty())) {
                    label = serverRank.optString("label", "");
                }
                if (label == null || label.isEmpty()) {
                    label = "Sin mostrar";
                }
                if (state.winners[seat]) {
                    label += " \u00b7 +" + ChipDisplay.format(state.awards[seat]);
                }
                TableLayout.Bounds bounds = layout.resultCaption(visualSeats[seat]);
                fill(canvas, rect(bounds), unit * 4f, 0xe614281b);
                drawFittedAmount(
                        canvas,
                        label,
                        bounds.centerX(),
                        bounds.bottom - unit * 3f,
                        bounds.width() - unit * 6f,
                        unit * 8.5f,
                        state.winners[seat] ? 0xffe6c16b : 0xffdbe6d8
                );
                transcript.append(item.optString("name")).append(": ").append(label).append(". ");
            }
            String next = transcript.toString();
            // The description is replaced only when its text changes, which avoids redundant
            // accessibility updates.
            if (!next.contentEquals(getContentDescription() != null ? getContentDescription() : "")) {
                setContentDescription(transcript);
            }
            return;
        }

        StringBuilder transcript = new StringBuilder(tableDescription);
        String reserve = reserveCaption();
        if (!reserve.isEmpty()) {
            transcript.append(reserve).append(". ");
        }
        // Turn clocks are spoken only in the betting and draw phases.
        if (room.optString("phase").matches("betting|draw")) {
            long serverNow = System.currentTimeMillis() + roomClockOffset;
            long deadline = room.optLong("turnDeadlineAt");
            // Without a regular deadline, the turn deadline serves for both.
            long regularDeadline = room.optLong("regularTurnDeadlineAt", deadline);
            for (int seat = 0; seat < 6; seat++) {
                JSONObject item = player(seat);
                if (item == null) continue;
                boolean current = item.optString("id").equals(room.optString("turnPlayerId"));
                boolean reserveRunning = current && TurnReserve.active(
                        room,
                        serverNow,
                        "regularTurnDeadlineAt",
                        "turnDeadlineAt"
                );
                long[] clock = playerClockValues(
                        regularDeadline,
                        deadline,
                        serverNow,
                        TurnReserve.amount(item),
                        current,
                        reserveRunning
                );
                transcript.append(item.optString("name"))
                        .append(current ? ", turno " : ", esperando turno ");
                if (clock[0] >= 0) {
                    // Milliseconds are rounded up to whole seconds, so 1001 ms reads as 2 seconds.
                    // Negative values are left out.
                    transcript.append((clock[0] + 999) / 1000).append(" segundos");
                }
                if (clock[1] >= 0) {
                    transcript.append(", reserva ").append((clock[1] + 999) / 1000).append(" segundos");
                }
                transcript.append(". ");
            }
        }
        if (isSqueezingCards()) {
            JSONArray privateCards = activeSeat >= 0 && !ownCardsHidden
                    ? array(player(activeSeat), "cards") : null;
            for (int index = 0; privateCards != null && index < privateCards.length(); index++) {
                if (squeeze.covers(index)) continue;
                transcript.append(cardLabel(privateCards.optJSONObject(index))).append(". ");
            }
            transcript.append(squeeze.mode() == CardSqueeze.Mode.BOTTOM
                    ? "Desliza hacia un lado para ligar por abajo o usa Mostrar mis cartas. "
                    : "Desliza hacia un lado para ligar por arriba o usa Mostrar mis cartas. ");
        }
        if (!previewOnly) for (int offset = 0; offset < seatLayout.length; offset++) {
            // Walks the seats starting at the active seat, or at seat 0 when activeSeat is -1.
            int seat = (Math.max(0, activeSeat) + offset) % seatLayout.length;
            // Other seats wait until the board and result animations allow ranks.
            if (seat != activeSeat && !ranksReady(frame, boardCount)) continue;
            String label = seat == activeSeat && !ownHandRank.isEmpty()
                    ? ownHandRank : handRanks[seat];
            if (label == null || label.isEmpty()) continue;
            if (seat != activeSeat && revealedSlots[seat] == 0) continue;
            TableLayout.Seat item = seatLayout[seat];
            boolean faces = true;
            for (int card = 0; card < item.cards.length; card++) {
                // revealedSlots is a bitmask with one bit per card slot.
                if ((revealedSlots[seat] & 1 << card) == 0) continue;
                faces &= revealedFaceReady(frame, seat, card);
            }
            // Another seat's rank appears only after all its revealed faces have finished turning.
            if (seat != activeSeat && !faces) continue;
            transcript.append(seat == activeSeat ? "Tu jugada: "
                            : player(seat).optString("name") + ": ")
                    .append(label).append(". ");
            TableLayout.Bounds bounds = layout.playerRank(visualSeats[seat]);
            rankBounds[seat] = bounds;
            drawRankLabel(canvas, label, bounds);
        }
        for (int seat = 0; seat < 6; seat++) {
            if (revealedHands[seat] == null) continue;
            JSONObject item = player(seat);
            JSONArray cards = array(item, "cards");
            boolean announced = false;
            for (int index = 0; index < cards.length(); index++) {
                if ((revealedSlots[seat] & 1 << index) == 0) continue;
                if (!revealedFaceReady(frame, seat, index)) continue;
                JSONObject privateCard = cards.optJSONObject(index);
                if (privateCard == null) continue;
                if (!announced) {
                    transcript.append(seat == activeSeat ? "Tus cartas: "
                            : item.optString("name") + " mostr\u00f3: ");
                    announced = true;
                }
                transcript.append(cardLabel(privateCard)).append(". ");
            }
        }
        String structuredTranscript = transcript.toString();
        if (!structuredTranscript.contentEquals(getContentDescription() != null ? getContentDescription() : "")) {
            setContentDescription(structuredTranscript);
        }
    }

    private void drawRankLabel(Canvas canvas, String label, TableLayout.Bounds bounds) {
        float textSize = unit * 10f;
        float maxWidth = bounds.width() - unit * 8f;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(textSize);
        int split = label.length();
        if (paint.measureText(label) > maxWidth) {
            // Breaks at the last space in the first half. With no space past index 0, it breaks at
            // the midpoint.
            split = label.lastIndexOf(' ', label.length() / 2);
            if (split < 1) split = label.length() / 2;
        }
        String first = label.substring(0, split).trim();
        String second = label.substring(split).trim();
        float fittedSize = textSize * Math.min(
                1f,
                maxWidth / Math.max(1f, Math.max(paint.measureText(first), paint.measureText(second)))
        );
        RectF plate = rect(bounds);
        // A single-line plate is thinner by 5 units at both top and bottom.
        if (second.isEmpty()) plate.inset(0f, unit * 5f);
        fill(canvas, plate, unit * 4f, 0xd9142419);
        text(canvas, first, bounds.centerX(), bounds.top + (second.isEmpty() ? 17f : 11f) * unit, fittedSize, 0xffffdc79, true);
        if (!second.isEmpty()) {
            text(canvas, second, bounds.centerX(), bounds.top + 23f * unit, fittedSize, 0xffffdc79, true);
        }
    }

    private boolean ranksReady(TablePresentation.Frame frame, int boardCount) {
        // A board count beyond the animated slots never counts as ready.
        if (boardCount > frame.boardOpen.length) return false;
        for (int index = 0; index < boardCount; index++) {
            if (frame.boardOpen[index] < 1f) return false;
        }
        // In the finished phase, ranks also wait for the winner animation.
        return !room.optString("phase").equals("finished") || frame.winner;
    }

    /**
     * Returns the player whose "seat" field matches, or null. A missing field reads as -1 and
     * never matches.
     */
    private JSONObject player(int seat) {
        JSONArray players = array(room, "players");
        for (int index = 0; index < players.length(); index++) {
            JSONObject item = players.optJSONObject(index);
            if (item != null && item.optInt("seat", -1) == seat) return item;
        }
        return null;
    }

    private boolean reserved(int seat) {
        JSONArray reservations = array(room, "reservations");
        for (int index = 0; index < reservations.length(); index++) {
            JSONObject item = reservations.optJSONObject(index);
            if (item != null && item.optInt("seat", -1) == seat) return true;
        }
        return false;
    }

    private int seatLimit() {
        JSONObject rules = room.optJSONObject("rules");
        // Never above 6, and 6 when no rule is given.
        return Math.min(6, rules == null ? 6 : rules.optInt("maxPlayers", 6));
    }
}
