package com.pelrera.app;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;

/** Dibuja la mesa: asientos, relojes, descartes y fichas. */
public final class TableView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] visualSeats = new int[6];
    private final Path turnOutline;
    private final Path turnProgress;
    private final PathMeasure turnMeasure;
    private final RectF chipBadgeBounds;
    private final HashMap<String, JSONObject> privateFaces;
    private final JSONObject[][] ownDiscards;
    private final HashSet<String> coveredOutgoingFaces;
    private final HashMap<String, Bubble> bubbles;
    private final TableLayout.Seat[] seatLayout;
    private TableLayout layout;
    private TablePresentation.Plan presentation;
    private TablePresentation.State state;
    private JSONObject room;
    private boolean previewOnly;
    private int discardOriginRound;
    private float unit, deckX, deckY, potX, potY;

    /**
     * clocks holds turn ms then extra ms. A negative value hides that clock.
     */
    private void drawPlayerClocks(Canvas canvas, RectF plate, TableLayout.Bounds bounds, boolean fixedClock,
            boolean current, boolean clockTurn, long[] clocks, double turnLimit) {
        long turnMs = clocks[0];
        long extraMs = clocks[1];
        if (current && turnMs >= 0) {
            // The ratio is clamped so the outline never runs past a full loop.
            float progress = (float) Math.min(1.0, turnMs / turnLimit);
            float radius = plateRadius(plate);
            turnOutline.rewind();
            turnProgress.rewind();
            turnOutline.addRoundRect(plate, radius, radius, Path.Direction.CW);
            turnMeasure.setPath(turnOutline, true);
            // Traces the rounded plate clockwise from the path start. A false return, as for zero
            // length, draws nothing.
            if (turnMeasure.getSegment(0, turnMeasure.getLength() * progress, turnProgress, true)) {
                paint.setColor(0xffefc399); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.4f * unit); paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(turnProgress, paint);
                // Paint is shared, so cap and style are reset for later draws.
                paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
            }
            // Rounds up: 1 to 1000 ms shows "1 s", 1001 shows "2 s".
            text(canvas, (turnMs + 999) / 1000 + " s", plate.right - 15 * unit, plate.bottom - 6 * unit,
                    8 * unit, 0xffefc399, true);
        }
        if (fixedClock && extraMs >= 0) {
            drawClockCircle(canvas, bounds.centerX(), bounds.centerY(), bounds.width() / 2f,
                    String.valueOf((extraMs + 999) / 1000), "Extra", extraMs / 60000f,
                    0xff75d7ed, current && clockTurn);
        }
        // Repaints every 50 ms only while time remains and the view is shown. At zero the loop
        // stops.
        if (current && (turnMs > 0 || extraMs > 0) && isShown()) postInvalidateDelayed(50);
    }

    static long[] playerClockValues(long mainMs, long extraMs, long activeElapsed, long extraMax, boolean active,
            boolean running) {
        // -1 means no turn clock, for an inactive player or mainMs <= 0. Example: 15000 ms main
        // with 4000 elapsed gives 11000. The value never goes below 0.
        long nextTurn = active && mainMs > 0 ? Math.max(0, mainMs - activeElapsed) : -1;
        long nextExtra = extraMax;
        // Extra time only counts down while active and running. It is capped at extraMax. Example:
        // 30000 left, 5000 elapsed, max 60000 gives 25000. A negative extraMax is returned as is,
        // which hides the circle.
        if (active && running && extraMs > 0 && extraMax >= 0)
            nextExtra = Math.min(extraMax, Math.max(0, extraMs - activeElapsed));
        return new long[]{nextTurn, nextExtra};
    }

    private void drawClockCircle(Canvas canvas, float cx, float cy, float radius, String value, String label,
            float progress, int color, boolean emphasized) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xf0132119); canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f * unit); paint.setColor(0xff526153);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(color);
        if (progress > 0) canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90,
                360 * Math.max(0f, Math.min(1f, progress)), false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
        text(canvas, value, cx, cy + 5 * unit, 8 * unit, emphasized ? color : 0xffd7e2d1, true);
        text(canvas, label, cx, cy - 3 * unit, 4.5f * unit, color, false);
    }

    /**
     * A 21 by 14 unit badge whose bottom sits one unit above the seat, inset one unit from its
     * right edge.
     */
    static TableLayout.Bounds currencyBadgeBounds(RectF seat, float unit) {
        float right = seat.right - unit, top = seat.top - unit;
        return new TableLayout.Bounds(right - 21f * unit, top - 14f * unit, right, top);
    }

    private void drawCurrencyBadge(Canvas canvas, String currency, TableLayout.Bounds bounds) {
        // Other codes draw nothing. A null currency throws here.
        if (!currency.matches("USD|EUR|RUB|BRL|MN")) return;
        RectF f = rect(bounds);
        // The frame is drawn before clipping, so it extends one unit around the badge.
        fill(canvas, new RectF(f.left - unit, f.top - unit, f.right + unit, f.bottom + unit), 3f * unit, 0xffe8e0c9);
        // Saves so the clip is undone at the end and later drawing is not clipped.
        int save = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(f, 2f * unit, 2f * unit, Path.Direction.CW);
        canvas.clipPath(clip);
        if (currency.equals("USD")) {
            float h = f.height() / 13;
            for (int i = 0; i < 13; i++) {
                paint.setColor(i % 2 == 0 ? 0xffb52d43 : 0xfff5f2e9);
                canvas.drawRect(f.left, f.top + i * h, f.right, f.top + (i + 1) * h, paint);
            }
            paint.setColor(0xff244478); canvas.drawRect(f.left, f.top, f.left + f.width() * .46f, f.top + 7 * h, paint);
            paint.setColor(0xfff5f2e9);
            for (int stars = 0; stars < 3; stars++) for (int star = 0; star < 3; star++)
                canvas.drawCircle(f.left + (star + 1) * f.width() * .11f,
                        f.top + (stars + 1) * h * 1.7f, .45f * unit, paint);
        } else if (currency.equals("RUB")) {
            int[] colors = {0xfff4f4ee, 0xff245baa, 0xffc8434a};
            for (int i = 0; i < 3; i++) {
                paint.setColor(colors[i]);
                canvas.drawRect(f.left, f.top + i * f.height() / 3f, f.right,
                        f.top + (i + 1) * f.height() / 3f, paint);
            }
        } else if (currency.equals("BRL")) {
            paint.setColor(0xff168447); canvas.drawRect(f, paint);
            Path diamond = new Path();
            diamond.moveTo(f.centerX(), f.top + f.height() * .1f);
            diamond.lineTo(f.right - f.width() * .08f, f.centerY());
            diamond.lineTo(f.centerX(), f.bottom - f.height() * .1f);
            diamond.lineTo(f.left + f.width() * .08f, f.centerY()); diamond.close();
            path(canvas, diamond, 0xffffd44d);
            paint.setColor(0xff20549a); canvas.drawCircle(f.centerX(), f.centerY(), f.height() * .26f, paint);
            paint.setColor(0xfff7f4df); canvas.drawRect(f.centerX() - f.height() * .23f,
                    f.centerY() - f.height() * .035f, f.centerX() + f.height() * .23f,
                    f.centerY() + f.height() * .025f, paint);
        } else if (currency.equals("EUR")) {
            paint.setColor(0xff244c92); canvas.drawRect(f, paint); paint.setColor(0xfff4d560);
            for (int i = 0; i < 12; i++) {
                // Twelve dots at 30 degree steps on a radius of .31 of the height.
                double a = Math.PI * i / 6;
                canvas.drawCircle(f.centerX() + (float) Math.cos(a) * f.height() * .31f,
                        f.centerY() + (float) Math.sin(a) * f.height() * .31f, .65f * unit, paint);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                paint.setColor(i % 2 == 0 ? 0xff245baa : 0xfff5f2e9);
                canvas.drawRect(f.left, f.top + i * f.height() / 5, f.right, f.top + (i + 1) * f.height() / 5, paint);
            }
            Path triangle = new Path(); triangle.moveTo(f.left, f.top);
            triangle.lineTo(f.left + f.width() * .5f, f.centerY()); triangle.lineTo(f.left, f.bottom);
            triangle.close(); path(canvas, triangle, 0xffcc3343);
            Path star = new Path(); float cx = f.left + f.width() * .17f, cy = f.centerY();
            float outer = f.height() * .22f;
            // Ten points alternate between the outer radius and .4 of it, 36 degrees apart from
            // the top, giving a five-pointed star.
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + Math.PI * i / 5;
                float r = i % 2 == 0 ? outer : outer * .4f;
                float x = cx + (float) Math.cos(angle) * r, y = cy + (float) Math.sin(angle) * r;
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close(); path(canvas, star, 0xfff5f2e9);
        }
        canvas.restoreToCount(save);
    }

    private void drawRequests(Canvas canvas, int seat, int[] counts) {
        int rounds = drawRounds();
        // Only the viewer's own seat reads faces from ownDiscards. Other seats draw backs.
        boolean own = !previewOnly && seat == state.ownSeat;
        for (int round = 0; round < rounds; round++) {
            // counts and ownDiscards need an entry for every round up to drawRounds().
            int count = counts[round];
            if (count <= 0) continue;
            for (int index = 0; index < count; index++) {
                RectF area = discardSlot(seat, round, index);
                JSONObject face = own ? ownDiscards[round][index] : null;
                card(canvas, face, area.left, area.top, area.width(), area.height(),
                        face == null, false, 1, false, false);
            }
        }
    }

    private int drawRounds() {
        return SnapshotRules.drawRounds(room);
    }

    private RectF discardSlot(int seat, int round, int index) {
        if (!previewOnly && seat == state.ownSeat && state.players[seat] != null) {
            int capacity = seatLayout[seat].cards.length;
            int requested = state.players[seat].drawCounts[round];
            // Lays out at least index + 1 slots even when fewer draws were requested, so an
            // animating card has a place. Example: capacity 5, requested 2, index 3 gives 4. Falls
            // back to the shared discard layout when that fails.
            int shownInRound = Math.min(capacity, Math.max(index + 1, requested));
            TableLayout.Bounds[] cards = layout.ownDiscardCards(drawRounds(), round, shownInRound);
            if (cards != null && index < cards.length) return rect(cards[index]);
        }
        return rect(layout.discardCard(visualSeats[seat], drawRounds(), round, index));
    }

    private void drawBubble(Canvas canvas, String id, TableLayout.Seat seat) {
        Bubble bubble = bubbles.get(id);
        if (bubble == null) return;
        long remaining = bubble.expires - SystemClock.uptimeMillis();
        // Expired bubbles are removed lazily when drawn.
        if (remaining <= 0) { bubbles.remove(id); return; }
        float width = Math.min(142 * unit, getWidth() - 8 * unit);
        float left = Math.max(4 * unit, Math.min(getWidth() - width - 4 * unit,
                seat.name.centerX() - width / 2));
        float top = seat.name.top - 42 * unit;
        for (TableLayout.Bounds card : seat.cards) top = Math.min(top, card.top - 31 * unit);
        // Keeps the bubble above the name and 31 units above every card, but never above the
        // caption bottom plus 3 units.
        top = Math.max(layout.caption.bottom + 3 * unit, top);
        RectF bubbleRect = new RectF(left, top, left + width, top + 30 * unit);
        fill(canvas, bubbleRect, 6 * unit, 0xed15241c);
        String first = bubble.text, second = "";
        // Breaks at 22 characters, preferring the last space at or before that point if it lies
        // past index 8. The rest goes to a second line, shortened by fit.
        int cut = Math.min(first.length(), 22);
        if (cut < first.length()) {
            int space = first.lastIndexOf(' ', cut);
            if (space > 8) cut = space;
        }
        first = first.substring(0, cut).trim(); second = bubble.text.substring(cut).trim();
        text(canvas, fit(first, width - 8 * unit, 9 * unit), bubbleRect.centerX(),
                bubbleRect.top + 12 * unit, 9 * unit, 0xfff0f8ef, false);
        if (!second.isEmpty()) text(canvas, fit(second, width - 8 * unit, 9 * unit),
                bubbleRect.centerX(), bubbleRect.top + 24 * unit, 9 * unit, 0xfff0f8ef, false);
        // Redraws at most every 250 ms, sooner if expiry is nearer, so the bubble disappears on
        // time.
        postInvalidateDelayed(Math.min(250, remaining));
    }

    private void drawEffects(Canvas canvas, long now) {
        if (!isAnimating()) return;
        for (TablePresentation.Step step : presentation.steps) {
            // The window excludes its end, so a step is not drawn at step.at + duration.
            if (now < step.at || now >= step.at + step.duration) continue;
            float t = TablePresentation.progress(now, step.at, step.duration);
            if (step.kind.equals("discard")) {
                // step.amount is the round and step.total the index within it. Only the round
                // matching discardOriginRound starts from discardOrigin; the others start from the
                // seat's card slot.
                RectF from = step.amount == discardOriginRound
                        ? discardOrigin(step.seat, step.index) : null;
                if (from == null) from = rect(seatLayout[step.seat].cards[step.index]);
                RectF to = discardSlot(step.seat, (int) step.amount, (int) step.total);
                float x0 = from.centerX(), y0 = from.centerY();
                float x1 = to.centerX(), y1 = to.centerY();
                boolean ownCard = !previewOnly && step.seat == state.ownSeat;
                // The own card keeps its target size throughout. Other cards interpolate size
                // between slot and discard.
                float width = ownCard ? to.width() : from.width() + (to.width() - from.width()) * t;
                float height = ownCard ? to.height() : from.height() + (to.height() - from.height()) * t;
                float eased = smoothSqueeze(t);
                float arc = (float) Math.sin(t * Math.PI);
                float x = x0 + (x1 - x0) * eased;
                // The lift peaks at 14 units midway and is zero at both ends. The tilt follows it
                // up to 13 degrees.
                float y = y0 + (y1 - y0) * eased - 14 * arc * unit;
                // Only the viewer's own card shows a face, and only when its action is not in
                // coveredOutgoingFaces. Every other card flies face-down.
                JSONObject privateFace = ownCard && !coveredOutgoingFaces.contains(step.action)
                        ? privateFaces.get(step.action) : null;
                canvas.save(); canvas.rotate(arc * 13, x, y);
                card(canvas, privateFace, x - width / 2, y - height / 2,
                        width, height, privateFace == null, false, 1, false, false);
                canvas.restore();
            } else if (step.kind.equals("fold")) {
                for (int index = 0; index < seatLayout[step.seat].cards.length; index++) {
                    TableLayout.Bounds card = seatLayout[step.seat].cards[index];
                    // Staggers the fold. Each card starts .12 later and moves over .8 of the step:
                    // card 0 moves over t 0 to .8, card 1 over .12 to .92.
                    float local = Math.max(0, Math.min(1, (t - index * .12f) / .8f));
                    float x = card.left + (deckX - card.left) * local;
                    float y = card.top + (deckY - card.top) * local;
                    canvas.save(); canvas.rotate(local * 30, x, y);
                    card(canvas, null, x, y, card.width(), card.height(), true, false, 1, false, false);
                    canvas.restore();
                }
            }
        }
    }

    private void drawChipFlights(Canvas canvas, List<CardChipMotion.Flight> flights, long now) {
        if (flights.isEmpty()) return;
        long nextFrame = Long.MAX_VALUE;
        int index = 0;
        for (CardChipMotion.Flight flight : flights) {
            // Flights that have not started only set the next wake-up. They do not advance index,
            // so the stack offsets count started flights only.
            if (now < flight.start) {
                nextFrame = Math.min(nextFrame, flight.start - now);
                continue;
            }
            float t = flight.progress(now);
            // Smoothstep: slow at both ends, 0.5 at t 0.5.
            float ease = t * t * (3 - 2 * t);
            boolean potDestination = flight.kind.toPot();
            boolean atSeat = flight.matches(flight.seat < 0 ? null : player(flight.seat));
            // Unmatched flights alternate 46 units left and right of the pot, by index parity, 47
            // units below it.
            float stackX = potX + (index % 2 == 0 ? 46 : -46) * unit;
            float stackY = potY + 47 * unit;
            if (atSeat) {
                TableLayout.Bounds name = seatLayout[flight.seat].name;
                stackX = name.centerX();
                // Places the stack on the pot side of the name, half its height plus 13 units
                // away.
                stackY = name.centerY() +
                        (name.centerY() < potY ? 1 : -1) * (name.height() / 2 + 13 * unit);
            }
            float x0 = potDestination ? stackX : potX;
            float x1 = potDestination ? potX : stackX;
            float y0 = potDestination ? stackY : potY;
            float y1 = potDestination ? potY : stackY;
            float arc = (float) Math.sin(ease * Math.PI);
            float x = x0 + (x1 - x0) * ease;
            float y = y0 + (y1 - y0) * ease - 19 * unit * arc;
            // Once landed, badges are stacked apart from each other.
            if (t >= 1) y += (potDestination ? -1 : 1) * index * 10 * unit;
            // The sign flips halfway. "−" shows while leaving, "+" while arriving. A negative
            // amount shows "Bote" instead.
            String label = flight.visualAmount < 0 ? "Bote"
                    : (t < .5f ? "\u2212" : "+") + ChipDisplay.format(flight.visualAmount);
            if (flight.kind == CardChipMotion.Kind.REFUND) label += " \u00b7 Devuelta";
            if (!atSeat && !flight.name.isEmpty()) label += " \u00b7 " + flight.name;
            // Badges shrink to nothing into the pot. Toward a seat they grow from .52 to full
            // size.
            float scale = potDestination ? t : .52f + .48f * t;
            // Fades out during the last 100 ms before end().
            float alpha = Math.min(1, (flight.end() - now) / 100f);
            drawSharedChipBadge(canvas, x, y, label, scale, alpha, getWidth(), getHeight());
            // A landed badge sleeps until 100 ms before end(), with at least 16 ms, so it wakes
            // for the fade. Example: 600 ms left gives 500. Moving badges redraw every 16 ms.
            nextFrame = Math.min(nextFrame, t >= 1
                    ? Math.max(16, flight.end() - now - 100) : 16);
            index++;
        }
        if (nextFrame != Long.MAX_VALUE) {
            // Short waits use the animation callback. Longer ones use a delayed invalidate.
            if (nextFrame <= 16) postInvalidateOnAnimation(); else postInvalidateDelayed(nextFrame);
        }
    }

    void drawSharedChipBadge(Canvas canvas, float x, float y, String label, float phase,
            float alpha, float canvasWidth, float canvasHeight) {
        float size = 13.5f * unit;
        float height = 13 * unit;
        float outerPadding = 5 * unit;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(size);
        // The text width allowed is the smaller of 72% of the canvas or the canvas less padding,
        // minus 19 units of badge margin, and at least 1.
        String text = fit(label, Math.max(1,
                Math.min(.72f * canvasWidth, canvasWidth - 2 * outerPadding) - 19 * unit), size);
        paint.setTextSize(size);
        float width = paint.measureText(text) + 19 * unit;
        // Clamps the badge inside the canvas with outer padding on every side.
        x = Math.max(width / 2 + outerPadding, Math.min(canvasWidth - width / 2 - outerPadding, x));
        y = Math.max(height + outerPadding, Math.min(canvasHeight - height - outerPadding, y));
        chipBadgeBounds.set(x - width / 2, y - height + 2 * unit, x + width / 2,
                y + height + 2 * unit);
        fill(canvas, chipBadgeBounds, 9 * unit, chipBadgeAlpha(0x99101513, alpha));
        // The shadow is drawn first and the body 2 units higher, so the shadow shows below.
        chipBadgeBounds.offset(0, -2 * unit);
        fill(canvas, chipBadgeBounds, 9 * unit,
                chipBadgeAlpha(chipBadgeColor(0xff702830, 0xff604722, 0xff20613c, phase), alpha));
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.15f * unit);
        paint.setColor(chipBadgeAlpha(chipBadgeColor(0xffffb0aa, 0xfff2c587, 0xffa2efb4, phase), alpha));
        canvas.drawRoundRect(chipBadgeBounds, 9 * unit, 9 * unit, paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        // Centers the text vertically on y.
        float baseline = y - (paint.ascent() + paint.descent()) / 2;
        text(canvas, text, x, baseline, size, chipBadgeAlpha(0xfffff9f0, alpha), true);
    }

    /** Interpola entre tres colores: el primero y el segundo en la mitad inicial, el segundo y el tercero después. */
    private static int chipBadgeColor(int start, int middle, int end, float phase) {
        boolean firstHalf = phase < .5f;
        int first = firstHalf ? start : middle;
        int second = firstHalf ? middle : end;
        // Maps each half of phase onto 0 to 1. Example: phase .75 lies halfway from middle to end.
        float amount = phase * 2;
        if (!firstHalf) amount -= 1;
        return Color.rgb(Math.round(Color.red(first) + (Color.red(second) - Color.red(first)) * amount),
                Math.round(Color.green(first) + (Color.green(second) - Color.green(first)) * amount),
                Math.round(Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount));
    }

    /**
     * expires is on the SystemClock.uptimeMillis clock.
     */
    private static final class Bubble {
        final String text;
        final long expires;
        Bubble(String text, long expires) { this.text = text; this.expires = expires; }
    }
}
