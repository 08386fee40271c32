package com.pelrera.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import java.util.HashMap;

public final class TableView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint photoPaint;

    private final HashMap<String, Bitmap> seatPhotos;

    private String layoutVariant;

    private TableLayout layout;

    private String classicSurfaceLabel;

    private Bitmap feltCache;

    private float unit;

    /**
     * Corner radius is capped at 44% of the plate height so the rounded ends never meet. For
     * example, unit 3 and height 30 give min(48, 13.2) = 13.2.
     */
    private float plateRadius(RectF box) {
        return Math.min(unit * 16f, box.height() * .44f);
    }

    private void drawSeatPlate(Canvas canvas, RectF box, boolean mine, boolean active, boolean winner) {
        float radius = plateRadius(box);
        RectF shadowBox = new RectF(box);
        shadowBox.offset(0, unit * 2f);
        // The shadow copy sits 2 units lower and is filled first, so the plate covers all of it
        // except a strip along the bottom.
        fill(canvas, shadowBox, radius, 0x8c091610);
        gradient(canvas, box, radius, 0xff272f29, 0xff141c17);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        // Outline colour precedence is winner, then the active turn, then the own seat, then the
        // default.
        paint.setColor(winner ? 0xffefc399 : active ? 0xff8c7051 : mine ? 0xffbba27b : 0xff788374);
        canvas.drawRoundRect(box, radius, radius, paint);
        // The paint is shared across all drawing, so the style is put back to FILL for later
        // fills.
        paint.setStyle(Paint.Style.FILL);
    }

    /** Snapshot of one seat's state for drawing the shared table. */
    static final class SharedSeat {
        final String userId, name, balance, currency;
        final int logical, portrait;
        final boolean own, turn, winner, hasCards, timed, extra;
        final long normal, reserve, duration;

        SharedSeat(String userId, String name, String balance, String currency,
                   int logical, int portrait, boolean own, boolean turn, boolean winner,
                   boolean hasCards, boolean timed, boolean extra,
                   long normal, long reserve, long duration) {
            this.userId = userId;
            this.name = name;
            this.balance = balance;
            this.currency = currency;
            this.logical = logical;
            this.portrait = portrait;
            this.own = own;
            this.turn = turn;
            this.winner = winner;
            this.hasCards = hasCards;
            this.timed = timed;
            this.extra = extra;
            this.normal = normal;
            this.reserve = reserve;
            this.duration = duration;
        }
    }

    private void drawProfileName(Canvas canvas, RectF box, String name, boolean mine,
                                 TableLayout.Bounds labelBounds, TableLocationAdvisory.State locationState) {
        float textLeft = box.left + unit * 5f;
        float textRight = box.right - unit * 5f;
        boolean badgeOnLeft = false;
        // Keep the name clear of a badge that sits on the plate's top row.
        boolean overlapsBadge = labelBounds.left < box.right
                && labelBounds.right > box.left
                && labelBounds.top >= box.top
                && labelBounds.bottom <= box.top + unit * 17f;
        if (overlapsBadge) {
            if (labelBounds.centerX() < box.centerX()) {
                // The text span never shrinks below 1 px, even when the badge covers almost the
                // whole plate.
                textLeft = Math.min(textRight - 1f, labelBounds.right + unit * 3f);
                badgeOnLeft = true;
            } else {
                textRight = Math.max(textLeft + 1f, labelBounds.left - unit * 3f);
            }
        }
        // The pin is drawn only when at least 24 units of text width remain. It goes on the side
        // away from the badge and takes 11 units from that side.
        if (locationState != null && textRight - textLeft >= unit * 24f) {
            float pinX = badgeOnLeft ? textRight - unit * 4.5f : textLeft + unit * 4.5f;
            proximityPin.draw(canvas, pinX, box.top + unit * 8.5f, unit * 5.2f, locationState);
            if (badgeOnLeft) {
                textRight -= unit * 11f;
            } else {
                textLeft += unit * 11f;
            }
        }
        String fitted = seatLabel(name, mine, textRight - textLeft, unit * 11f);
        text(canvas, fitted, (textLeft + textRight) / 2f, box.top + unit * 12f,
                unit * 11f, 0xfff6eedb, true);
    }

    private void drawProfileBalance(Canvas canvas, RectF box, String balance, boolean beforeClock,
                                    boolean compact) {
        if (balance == null || balance.isEmpty()) return;
        float center = box.centerX();
        // Text shrinks in proportion to the overflow and never grows. For example, a 100 px
        // measure with 80 px available scales the size by 0.8.
        float textSize = (compact ? 12 : 13) * unit;
        paint.setTextSize(textSize);
        float width = paint.measureText(balance);
        float available = box.width() - unit * 10f;
        // With a clock beside it, the balance gives up 28 units of width and shifts 11 units left.
        // Width never drops below one unit.
        if (beforeClock) available = Math.max(unit, available - unit * 28f);
        if (width > available) {
            textSize *= available / width;
        }
        text(canvas, balance,
                beforeClock ? center - unit * 11f : center, box.bottom - unit * 5f,
                textSize, 0xffd2e5d1, true);
    }

    private void drawProfileAvatar(Canvas canvas, int logical, RectF box, boolean mine, boolean winner,
                                   Bitmap photo, int portrait) {
        float radius = box.width() / 2f;
        float cx = box.centerX(), cy = box.centerY();
        // The hue is derived from the logical seat, so each seat keeps a stable colour. For
        // example, logical 2 gives (106 + 170) % 360 = 276.
        int base = Color.HSVToColor(new float[]{(logical * 53 + 170) % 360, .34f, .58f});
        if (winner) {
            paint.setColor(0x22efce6e);
            canvas.drawCircle(cx, cy, radius + unit * 3f, paint);
        }
        // The shader supplies the colour, but the paint's alpha still applies. Opaque white undoes
        // the translucent winner glow set just above.
        paint.setColor(Color.WHITE);
        paint.setShader(new RadialGradient(cx - radius * .35f, cy - radius * .45f, radius * 2f,
                new int[]{base, 0xff16241b}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        // The shader is cleared so later draws use flat colours again.
        paint.setShader(null);
        if (photo != null) {
            // The photo is centre-cropped to a square. For example, 200x120 gives side 120, left
            // 40, top 0.
            int side = Math.min(photo.getWidth(), photo.getHeight());
            int left = (photo.getWidth() - side) / 2, top = (photo.getHeight() - side) / 2;
            Path clip = new Path();
            clip.addCircle(cx, cy, radius, Path.Direction.CW);
            // Saving and restoring to this count keeps the circular clip from leaking into later
            // drawing.
            int saved = canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(photo, new Rect(left, top, left + side, top + side), box, photoPaint);
            canvas.restoreToCount(saved);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((winner ? 2.4f : 1.5f) * unit);
        paint.setColor(winner ? 0xffe6c16b : mine ? 0xff76cbbb : 0xff727e72);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        // The drawn person appears only when there is no photo.
        if (photo == null) {
            drawPersonAvatar(canvas, cx, cy, radius, portrait);
        }
    }

    private final int[] visualSeats = new int[6];

    private final RectF[] targets = new RectF[6];

    private final TableLocationBadge proximityPin = new TableLocationBadge();

    TableLayout sharedGeometry(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        // The layout is rebuilt when the size, density or variant changes. The felt bitmap was
        // rendered for the old geometry, so it is dropped.
        if (layout == null || layout.width != width || layout.height != height
                || layout.density() != density || !"shared-3-2".equals(layoutVariant)) {
            layout = new TableLayout(width, height, density, 3, 2);
            layoutVariant = "shared-3-2";
            feltCache = null;
        }
        // unit is refreshed even when the cached layout is reused.
        unit = layout.unit;
        return layout;
    }

    void drawSharedSurface(Canvas canvas, int width, int height, String classicLabel) {
        sharedGeometry(width, height);
        // A changed caption invalidates the felt bitmap. TextUtils.equals treats two nulls as
        // equal.
        if (!TextUtils.equals(classicSurfaceLabel, classicLabel)) {
            classicSurfaceLabel = classicLabel;
            feltCache = null;
        }
        tabletopCached(canvas, width, height);
    }

    void clearSharedProfiles() {
        seatPhotos.clear();
    }

    void drawSharedSeatBase(Canvas canvas, int seat, SharedSeat state) {
        RectF labelBox = rect(layout.playerLabel(seat));
        // On a portrait table the plate goes down in this base pass, under the avatar. Otherwise
        // the label pass draws it, over the avatar.
        if (layout.portraitTable) drawSeatPlate(canvas, labelBox, state.own, state.turn, state.winner);
        TableLayout.Bounds avatarBounds = state.hasCards
                ? layout.raisedAvatar(seat, null) : layout.seats[seat].avatar;
        drawProfileAvatar(canvas, state.logical, rect(avatarBounds), state.own, state.winner,
                seatPhotos.get(state.userId), state.portrait);
    }

    void drawSharedSeatLabels(Canvas canvas, int seat, SharedSeat state) {
        RectF labelBox = rect(layout.playerLabel(seat));
        if (!layout.portraitTable) drawSeatPlate(canvas, labelBox, state.own, state.turn, state.winner);
        TableLayout.Bounds currencyBounds = layout.playerCurrency(seat);
        drawProfileName(canvas, labelBox, state.name, state.own, currencyBounds,
                playerLocation(state.userId));
        if (state.timed) {
            TableLayout.Bounds avatarBounds = state.hasCards
                    ? layout.raisedAvatar(seat, null) : layout.seats[seat].avatar;
            // The normal clock is passed as -1 when it is not this seat's turn. Duration is
            // floored at 1, so zero or negative values never reach the clock drawing.
            drawPlayerClocks(canvas, labelBox, layout.playerReserve(seat, avatarBounds), true,
                    state.turn, state.extra, new long[]{state.turn ? state.normal : -1, state.reserve},
                    Math.max(1, state.duration));
        }
        // The balance makes room for the clock only when the clock is drawn beside it: the seat's
        // turn with timing on.
        drawProfileBalance(canvas, labelBox, state.balance, state.turn && state.timed, false);
        drawCurrencyBadge(canvas, state.currency, currencyBounds);
    }

    void drawSharedVacancy(Canvas canvas, int seat, boolean canSit) {
        drawVacancy(canvas, seat, rect(layout.seatTarget(seat)),
                canSit ? "Sentarse" : "Libre", false, layout.width);
    }

    void drawSharedCaption(Canvas canvas, int seat, String label, int color) {
        if (label == null || label.isEmpty()) return;
        TableLayout.Bounds labelBounds = layout.playerLabel(seat);
        TableLayout.Bounds avatarBounds = layout.seats[seat].avatar;
        float maxWidth = Math.max(unit, labelBounds.width() - unit * 4f);
        float textLeft = labelBounds.left + unit * 2f;
        float textY = labelBounds.bottom + unit * 11f;
        // The caption would run off the bottom below the label. It tries the right of the avatar
        // first, then the left, and otherwise goes above the label. A side is accepted only if it
        // fits min(maxWidth, 48 units).
        if (textY + unit * 2f > layout.height) {
            float avatarRight = Math.max(labelBounds.right, avatarBounds.right) + unit * 4f;
            float avatarLeft = Math.min(labelBounds.left, avatarBounds.left) - unit * 4f;
            if (layout.width - avatarRight - unit * 2f >= Math.min(maxWidth, unit * 48f)) {
                textLeft = avatarRight;
                maxWidth = Math.min(maxWidth, layout.width - avatarRight - unit * 2f);
                textY = labelBounds.bottom - unit * 4f;
            } else if (avatarLeft - unit * 2f >= Math.min(maxWidth, unit * 48f)) {
                maxWidth = Math.min(maxWidth, avatarLeft - unit * 2f);
                textLeft = avatarLeft - maxWidth;
                textY = labelBounds.bottom - unit * 4f;
            } else {
                textY = labelBounds.top - unit * 4f;
            }
        }
        // The caption is clamped 2 units inside the view's edges. Its baseline stays at least 10
        // units down so the 9-unit text isn't cut at the top.
        textLeft = Math.max(unit * 2f,
                Math.min(layout.width - maxWidth - unit * 2f, textLeft));
        textY = Math.max(unit * 10f, Math.min(layout.height - unit * 2f, textY));
        text(canvas, fit(label, maxWidth, unit * 9f),
                textLeft + maxWidth / 2f, textY, unit * 9f, color, true);
    }

    void drawSharedBet(Canvas canvas, int seat, String bet) {
        if (bet == null || bet.isEmpty()) return;
        RectF box = rect(layout.seats[seat].bet);
        fill(canvas, box, unit * 6f, 0xeb072811);
        paint.setTextSize(unit * 9.5f);
        // Bet text is scaled down to fit the box minus 5 units and never enlarged. The divisor is
        // floored at 1.
        float textSize = unit * 9.5f * Math.min(1f,
                (box.width() - unit * 5f) / Math.max(1f, paint.measureText(bet)));
        text(canvas, bet, box.centerX(), box.bottom - unit * 4f, textSize, 0xfff0e4b9, true);
    }

    private void drawEmptyChairs(Canvas canvas) {
        RectF table = rect(layout.table);
        // The inset is capped at 6.2% of the view height on short screens.
        float inset = Math.min(unit * 17f, getHeight() * .062f);
        float clipX = layout.railRadiusX() - inset;
        float clipY = layout.railRadiusY() - inset;
        table.inset(inset, inset);
        Path tableClip = new Path();
        // Radii are floored at 1 because a large inset can push them to zero or below.
        tableClip.addRoundRect(table, Math.max(1f, clipX), Math.max(1f, clipY), Path.Direction.CW);
        int saved = canvas.save();
        // Chairs are painted only outside the inset table shape, so the felt hides any overlap.
        canvas.clipOutPath(tableClip);
        for (int seat = 0; seat < seatLimit(); seat++) {
            if (player(seat) != null) continue;
            int visual = visualSeats[seat];
            TableLayout.Bounds chair = layout.chair(visual);
            // A per-chair save keeps each translate and rotate from accumulating into the next
            // chair.
            int chairState = canvas.save();
            canvas.translate(chair.centerX(), chair.centerY());
            canvas.rotate(layout.chairRotation(visual));
            // Coordinates are relative to the rotated chair centre. This draws the shadow, then
            // the back, then the seat.
            fill(canvas, new RectF(-19 * unit, -16 * unit, 19 * unit, 24 * unit), 8 * unit, 0xdd080c09);
            gradient(canvas, new RectF(-16 * unit, -17 * unit, 16 * unit, 19 * unit), 7 * unit, 0xff424c40, 0xff1c251e);
            gradient(canvas, new RectF(-17 * unit, 7 * unit, 17 * unit, 22 * unit), 6 * unit, 0xff667263, 0xff333e34);
            canvas.restoreToCount(chairState);
        }
        canvas.restoreToCount(saved);
    }

    private void emptySeat(Canvas canvas, int seat) {
        // Seats past the current limit draw nothing.
        if (seat >= seatLimit()) return;
        boolean blocked = reserved(seat);
        // A reservation takes precedence over the sit and free labels.
        String label = blocked ? "Reservado" : seatingEnabled() ? "Sentarse" : "Libre";
        drawVacancy(canvas, visualSeats[seat], targets[seat], label, blocked, getWidth());
    }

    private void drawVacancy(Canvas canvas, int visualSeat, RectF target, String label,
                             boolean blocked, float labelLimit) {
        if (layout.portraitTable) {
            float cx = target.centerX(), cy = target.centerY(), radius = 22 * unit;
            RectF badge = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // The reserved badge is widened 5 units on each side for its longer caption.
            if (blocked) {
                badge.left -= 5 * unit;
                badge.right += 5 * unit;
            }
            fill(canvas, new RectF(badge.left, badge.top + 2 * unit,
                    badge.right, badge.bottom + 2 * unit), 11 * unit, 0x740a1710);
            gradient(canvas, badge, 11 * unit, 0xff3d493b, 0xff29372d);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit);
            paint.setColor(blocked ? 0xffefc399 : 0xff687e68);
            canvas.drawRoundRect(badge, 11 * unit, 11 * unit, paint);
            // In portrait the badge text depends only on blocked; the label argument is not used.
            text(canvas, blocked ? "·" : "+", cx, cy + unit, 17 * unit,
                    blocked ? 0xffefc399 : 0xfff6eedb, false);
            text(canvas, blocked ? "Reservado" : "Libre", cx, cy + 13 * unit,
                    8 * unit, 0xfff6eedb, true);
            return;
        }
        TableLayout.Bounds seatBox = layout.chair(visualSeat);
        float labelSize = 9f * unit;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(labelSize);
        // This is half the label width plus 4 units of padding. The centre is clamped so the label
        // stays within [0, labelLimit].
        float width = paint.measureText(label) / 2f + 4f * unit;
        float center = Math.max(width, Math.min(labelLimit - width, seatBox.centerX()));
        text(canvas, label, center, seatBox.centerY() + 3 * unit,
                labelSize, blocked ? 0xffe6c16b : 0xffe1ddbf, true);
    }

}
