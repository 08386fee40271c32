package com.pelrera.app;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
    private static final Typeface TABLE_BRAND = Typeface.create("serif", Typeface.BOLD);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TableLayout layout;

    private boolean actionOverlay;
    private boolean darkSurface;
    private String layoutVariant;
    private String classicSurfaceLabel;

    private float ownW, ownH, otherW, otherH;
    private float boardTop, boardW, boardH, deckX, deckY, potX, potY, unit;

    private final RectF[] targets = new RectF[6];
    private final int[] visualSeats = new int[6];
    private final float[][] points;
    private final float[] seatX;
    private final float[] nameY;
    private final TableLayout.Seat[] seatLayout;

    private JSONObject room;
    private TableLocationAdvisory.Snapshot proximity;

    private void fill(Canvas canvas, RectF rect, float radius, int color) {
        // The paint is shared by every helper, so shader, style and color are reset before each
        // fill.
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private void gradient(Canvas canvas, RectF rect, float radius, int top, int bottom) {
        // The color is opaque white because the paint's alpha still scales the shader. Any lower
        // alpha here would fade the gradient.
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint); paint.setShader(null);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // This leaves center alignment, text size and a sans-serif typeface on the shared paint.
        // Later drawing must set its own values.
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); paint.setColor(color); canvas.drawText(value, x, y, paint);
    }

    private String fit(String value, float width, float size) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        if (paint.measureText(value) <= width) return value;
        while (value.length() > 1 && paint.measureText(value + "…") > width) value = value.substring(0, value.length() - 1);
        return value + "…";
    }

    private String seatLabel(String name, boolean self, float width, float size) {
        if (!self) return fit(name, width, size);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        // The " · tú" suffix is measured first and its width taken out of the name's budget. If
        // the suffix alone is wider than the slot, the name shrinks to one character and "…".
        return fit(name, width - paint.measureText(" · tú"), size) + " · tú";
    }


    private final NearbySeatConnector nearbyLink = new NearbySeatConnector();

    private String nearbyRoom = "";
    private String[] nearbyUsers;
    private int[] nearbyBase;
    private int[] nearbyVisual;
    private int nearbyViewer = Integer.MIN_VALUE;

    // Recomputes the proximity-aware seat order only when the room, viewer, players or base layout change.
    private int[] nearbyVisual(int self, int limit) {
        // The cache key is the room id, the viewer seat, the per-seat user ids and the
        // viewer-independent base layout. On the first call nearbyUsers is null, so Arrays.equals
        // fails and the order is always computed once.
        JSONObject current = room;
        String id = current == null ? "" : current.optString("id");
        String[] users = new String[6];
        int[] base = new int[6];
        for (int seat = 0; seat < 6; seat++) {
            JSONObject player = player(seat);
            // Player entries fall back from "userId" to "id". Empty seats stay null, which
            // Arrays.equals compares without error.
            if (player != null) users[seat] = player.optString("userId", player.optString("id"));
            // Passing -1 as the viewer keeps the base order the same for every viewer. The turn
            // toward the viewer happens only in rotateToBottom below.
            base[seat] = TableLayout.visualSeat(seat, -1, limit);
        }
        if (!nearbyRoom.equals(id) || nearbyViewer != self
                || !java.util.Arrays.equals(nearbyUsers, users)
                || !java.util.Arrays.equals(nearbyBase, base)) {
            nearbyRoom = id; nearbyUsers = users; nearbyBase = base; nearbyViewer = self;
            long[] sequence = new long[6];
            // Seats without a player keep Long.MAX_VALUE as their join order.
            java.util.Arrays.fill(sequence, Long.MAX_VALUE);
            JSONArray players = current == null ? new JSONArray() : array(current, "players");
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                int seat = player == null ? -1 : player.optInt("seat", -1);
                // Seats outside 0..5 are ignored. If two entries claim the same seat, the later
                // array index wins.
                if (seat >= 0 && seat < 6) sequence[seat] = index;
            }
            nearbyVisual = NearbySeatPresentation.rotateToBottom(
                    NearbySeatPresentation.orderedWithOppositePair(
                            base, sequence, 6, 1), self, 6);
        }
        return nearbyVisual;
    }

    private void drawNearby(Canvas canvas) {
        TableLocationAdvisory.Snapshot value = proximity;
        // nearbyUsers is only filled by geometry(), so nothing is drawn before the first layout
        // pass.
        if (value == null || nearbyUsers == null) return;
        for (TableLocationAdvisory.Pair pair : value.nearby) {
            int first = NearbySeatPresentation.index(nearbyUsers, pair.first);
            int second = NearbySeatPresentation.index(nearbyUsers, pair.second);
            // Pairs whose users are not both seated in this room are skipped.
            if (first < 0 || second < 0) continue;
            // visualSeats is indexed by seat number and holds a layout slot, so the lines follow
            // the rotated seating.
            TableLayout.Bounds a = layout.playerLabel(visualSeats[first]),
                    b = layout.playerLabel(visualSeats[second]);
            nearbyLink.draw(canvas, a.centerX(), a.centerY(), b.centerX(), b.centerY(), unit);
        }
    }

    private void geometry(float w, float h, int viewerSeat) {
        GameVariant variant = SnapshotRules.variant(room);
        float density = getResources().getDisplayMetrics().density;
        String variantHash = variant.id + ":" + actionOverlay + ":"+showingResult();
        // layoutVariant is only read once layout is non-null, and the two are always assigned
        // together. The layout is rebuilt when size, density, variant, action overlay or result
        // display changes, because all of them alter TableLayout geometry.
        if (layout == null || layout.width != w || layout.height != h || layout.density() != density || !layoutVariant.equals(variantHash)) {
            layout = new TableLayout(w, h, density, variant.privateCards, variant.communityCards, actionOverlay); layout.setResultPresentation(showingResult()); layoutVariant = variantHash;
        }
        // Card sizes are read from board[0], seats[0] (own hand) and seats[1] (an opponent), so
        // the layout must provide at least one board card and two seats.
        unit = layout.unit; boardTop = layout.board[0].top; boardW = layout.board[0].width(); boardH = layout.board[0].height(); deckX = layout.deck.centerX(); deckY = layout.deck.centerY(); potX = layout.potStack.centerX(); potY = layout.potStack.centerY();
        ownW = layout.seats[0].cards[0].width(); ownH = layout.seats[0].cards[0].height(); otherW = layout.seats[1].cards[0].width(); otherH = layout.seats[1].cards[0].height();
        // With no room, all six seats are assumed so the empty table still lays out.
        int limit = room == null ? 6 : seatLimit(); int[] visual = nearbyVisual(viewerSeat, limit);
        // points is indexed by layout slot and stores avatar centres as fractions of the view size
        // (for example, x = 270 on a 1080-wide view gives 0.25). seatX, nameY, seatLayout and
        // targets are indexed by seat. targets[seat].set copies into the existing RectF.
        for (int seat = 0; seat < 6; seat++) { int position = visual == null ? TableLayout.visualSeat(seat, viewerSeat, limit) : visual[seat]; visualSeats[seat] = position; TableLayout.Seat slot = seatLayout[seat] = layout.seats[position]; seatX[seat] = slot.name.centerX(); nameY[seat] = slot.name.top; points[position][0] = slot.avatar.centerX() / w; points[position][1] = slot.avatar.centerY() / h; targets[seat].set(rect(layout.seatTarget(position))); }
    }

    private static RectF rect(TableLayout.Bounds bounds) { return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom); }

    private void floor(Canvas canvas, float w, float h) { paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setColor(darkSurface ? 0xFF131F17 : AppPalette.of(false).page); canvas.drawRect(0, 0, w, h, paint); }

    private void tabletop(Canvas canvas, float w, float h) {
        // The rim is capped at 6.2% of the height, and the wood line at 30% of the rim, so the
        // wood band always sits inside the rim.
        RectF table = rect(layout.table); float rim = Math.min(17f * unit, h * .062f), radiusX = layout.railRadiusX(), radiusY = layout.railRadiusY(), line = Math.min(5f * unit, rim * .3f);
        // The shadow is the table shape pushed 4–6 units down and one unit wider on each side.
        paint.setColor(darkSurface ? 0x63000000 : 0x3819251D); canvas.drawRoundRect(new RectF(table.left - unit, table.top + 4f * unit, table.right + unit, table.bottom + 6f * unit), radiusX, radiusY, paint);
        paint.setColor(0xFFFFFFFF); paint.setShader(new LinearGradient(table.left, table.top, table.right, table.bottom, new int[]{0xFF957354, 0xFF604433, 0xFF795539, 0xFF463324, 0xFF705138}, new float[]{0f, .22f, .55f, .75f, 1f}, Shader.TileMode.CLAMP)); canvas.drawRoundRect(table, radiusX, radiusY, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit); paint.setColor(0x68D2A779); canvas.drawRoundRect(table, radiusX, radiusY, paint); paint.setStyle(Paint.Style.FILL);
        // Inset corner radii are floored at 1 so a large inset cannot produce zero or negative
        // radii.
        RectF wood = new RectF(table); wood.inset(line, line); Path woodPath = new Path(); woodPath.addRoundRect(wood, Math.max(1f, radiusX - line), Math.max(1f, radiusY - line), Path.Direction.CW);
        paint.setColor(0xFFFFFFFF); paint.setShader(new LinearGradient(wood.left, wood.top, wood.right, wood.bottom, new int[]{0xFF43463B, 0xFF34372D, 0xFF252A21, 0xFF3C4032}, new float[]{0f, .25f, .7f, 1f}, Shader.TileMode.CLAMP)); canvas.drawPath(woodPath, paint); paint.setShader(null);
        // Each grain line starts one slant-width left of the wood so the slanted lines also cover
        // the left edge. The clip keeps them inside the rounded shape.
        canvas.save(); canvas.clipPath(woodPath); paint.setColor(0x08FCF6E2); paint.setStrokeWidth(unit * .55f); float step = unit * 3.2f; for (float x = wood.left - wood.height() * .68f; x < wood.right; x += step) canvas.drawLine(x, wood.bottom, x + wood.height() * .68f, wood.top, paint); canvas.restore();
        RectF felt = new RectF(table); felt.inset(rim, rim); float feltX = Math.max(1f, radiusX - rim), feltY = Math.max(1f, radiusY - rim); Path feltPath = new Path(); feltPath.addRoundRect(felt, feltX, feltY, Path.Direction.CW);
        paint.setColor(0xFFFFFFFF); paint.setShader(new RadialGradient(felt.centerX(), felt.top + felt.height() * .40f, Math.max(felt.width() * .62f, felt.height() * .62f), new int[]{0xFF2A543E, 0xFF204A36, 0xFF1C4432, 0xFF143627}, new float[]{0f, .4f, .69f, 1f}, Shader.TileMode.CLAMP)); canvas.drawPath(feltPath, paint); paint.setShader(null);
        canvas.save(); canvas.clipPath(feltPath); paint.setColor(0x08202824); paint.setStrokeWidth(unit * .45f); float diagonal = felt.height() * .24f, spacing = unit * 3.8f; for (float x = felt.left - diagonal; x < felt.right; x += spacing) canvas.drawLine(x, felt.top, x + diagonal, felt.bottom, paint); paint.setColor(0x05C3C694); for (float y = felt.top; y < felt.bottom; y += unit * 4.3f) canvas.drawLine(felt.left, y, felt.right, y + felt.width() * .027f, paint); drawFeltSuits(canvas, felt); drawFeltOrnaments(canvas, felt); canvas.restore();
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 1.35f); paint.setColor(0xAF0D2118); canvas.drawPath(feltPath, paint); float inner = Math.min(unit * 10f, rim * .65f); RectF innerRect = new RectF(felt); innerRect.inset(inner, inner); paint.setStrokeWidth(unit * .85f); paint.setColor(0x53C0C59A); canvas.drawRoundRect(innerRect, Math.max(1f, feltX - inner), Math.max(1f, feltY - inner), paint); paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(TABLE_BRAND); paint.setTextAlign(Paint.Align.CENTER); float textSize = Math.min(27f * unit, w * .075f), cx = felt.centerX(), cy = h * .670f;
        // In a portrait layout the label sits in the gap between the board and the own cards. Its
        // size is at most 54% of that gap, and its baseline is dropped by 30% of the size to
        // centre the glyphs visually.
        if (layout.portraitTable) { float feltBottom = layout.board[0].bottom, avatarTop = layout.seats[0].cards[0].top; textSize = Math.min(textSize, (avatarTop - feltBottom) * .54f); cy = (feltBottom + avatarTop) / 2f + textSize * .30f; }
        else if (actionOverlay) { cx = felt.left + felt.width() * .730f; cy = felt.top + felt.height() * .470f; }
        // Labels under 8 units tall are skipped entirely, flourishes included, rather than drawn
        // unreadably small.
        if (textSize >= unit * 8f) { drawFeltFlourish(canvas, cx, cy - textSize * 1.12f, textSize * 3.4f); drawFeltFlourish(canvas, cx, cy + textSize * .64f, textSize * 2.4f); paint.setTextSize(textSize); paint.setColor(0x8BD6DEBA); canvas.drawText(classicSurfaceLabel == null ? SnapshotRules.variant(room).label : classicSurfaceLabel, cx, cy, paint); }
    }

    private void drawFeltOrnaments(Canvas canvas, RectF felt) {
        float motif = Math.min(felt.width() * .230f, 78f * unit), inset = felt.width() * .100f;
        for (int column : new int[]{-1, 1}) { int save = canvas.save(); canvas.translate(column < 0 ? felt.left + inset : felt.right - inset, felt.top + felt.height() * .105f); canvas.rotate(column < 0 ? -42f : 42f); drawFeltFlourish(canvas, 0f, 0f, motif); canvas.restoreToCount(save); save = canvas.save(); canvas.translate(column < 0 ? felt.left + inset : felt.right - inset, felt.bottom - felt.height() * .075f); canvas.rotate(column < 0 ? 42f : -42f); drawFeltFlourish(canvas, 0f, 0f, motif); canvas.restoreToCount(save); }
        float plaque = Math.min(14f * unit, felt.width() * .046f), plaqueY = felt.top + felt.height() * (layout.portraitTable ? .205f : .170f); String[] ranks = {"S", "H", "D", "C"};
        for (int i = 0; i < ranks.length; i++) { int save = canvas.save(); canvas.translate(felt.centerX() + (i - 1.5f) * plaque * 1.04f, plaqueY); canvas.rotate((i - 1.5f) * 15f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * .55f); paint.setColor(0x9ACBA45D); canvas.drawRoundRect(new RectF(-plaque * .65f, -plaque, plaque * .65f, plaque), unit * 1.5f, unit * 1.5f, paint); text(canvas, "A", -plaque * .32f, -plaque * .42f, plaque * .48f, 0x9ACBA45D, false); drawFeltSuit(canvas, ranks[i], 0f, plaque * .30f, plaque * .30f); canvas.restoreToCount(save); }
        float littleY = felt.bottom - felt.height() * .025f, little = Math.min(6.5f * unit, felt.width() * .022f); for (int i = 0; i < ranks.length; i++) drawFeltSuit(canvas, ranks[i], felt.centerX() + (i - 1.5f) * little * 2.7f, littleY, little); paint.setStyle(Paint.Style.FILL);
    }

    private void drawFeltFlourish(Canvas canvas, float cx, float cy, float scale) {
        // The canvas is scaled by scale, so the stroke width is divided by it to keep about 0.65
        // units on screen. For example, with unit 2 and scale 100 the width is 0.013 in path
        // space, which is 1.3 px. The floor of 0.004 limits how thin it can get.
        int save = canvas.save(); canvas.translate(cx, cy); canvas.scale(scale, scale); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(.004f, unit * .65f / scale)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0x93CBA45D);
        // Scaling x by -1 mirrors the same curl onto the left side.
        for (int side : new int[]{-1, 1}) { int mirror = canvas.save(); canvas.scale(side, 1f); Path curl = new Path(); curl.moveTo(.05f, 0f); curl.cubicTo(.17f, -.075f, .25f, .075f, .37f, .028f); curl.cubicTo(.51f, -.028f, .50f, -.11f, .435f, -.10f); curl.cubicTo(.38f, -.095f, .41f, -.025f, .445f, -.058f); curl.moveTo(.14f, -.012f); curl.cubicTo(.21f, -.14f, .31f, -.11f, .35f, -.07f); curl.moveTo(.10f, .015f); curl.cubicTo(.14f, .12f, .19f, .09f, .17f, .045f); canvas.drawPath(curl, paint); canvas.restoreToCount(mirror); }
        // The round cap and stroke style are reset here because other helpers assume BUTT and
        // FILL.
        Path heart = new Path(); heart.moveTo(0f, -.09f); heart.cubicTo(-.07f, -.03f, -.025f, .015f, 0f, .04f); heart.cubicTo(.025f, .015f, .07f, -.03f, 0f, -.09f); heart.moveTo(0f, .055f); heart.lineTo(0f, .10f); canvas.drawPath(heart, paint); paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL); canvas.restoreToCount(save);
    }

    private void drawFeltSuits(Canvas canvas, RectF felt) {
        float columnX = Math.min(40f * unit, felt.width() * .142f), rowY = Math.min(11f * unit, felt.height() * .065f);
        float upperY = felt.top + felt.height() * .292f, lowerY = felt.top + felt.height() * .665f; drawFeltSuit(canvas, "S", felt.left + columnX, upperY, rowY); drawFeltSuit(canvas, "H", felt.right - columnX, upperY, rowY); drawFeltSuit(canvas, "D", felt.left + columnX, lowerY, rowY); drawFeltSuit(canvas, "C", felt.right - columnX, lowerY, rowY);
    }

    private void drawFeltSuit(Canvas canvas, String ace, float cx, float cy, float size) {
        // "S" and "H" share the heart outline. Any value other than S, H or D draws the
        // three-circle shape.
        Path shape = new Path(); switch (ace) { case "S", "H" -> { shape.moveTo(0f, .93f); shape.cubicTo(-.27f, .62f, -1f, .16f, -1f, -.27f); shape.cubicTo(-1f, -.86f, -.39f, -.97f, 0f, -.48f); shape.cubicTo(.39f, -.97f, 1f, -.86f, 1f, -.27f); shape.cubicTo(1f, .16f, .27f, .62f, 0f, .93f); shape.close(); } case "D" -> { shape.moveTo(0f, -1f); shape.lineTo(.72f, 0f); shape.lineTo(0f, 1f); shape.lineTo(-.72f, 0f); shape.close(); } default -> { shape.addCircle(0f, -.48f, .43f, Path.Direction.CW); Path low = new Path(); low.addCircle(-.44f, .13f, .43f, Path.Direction.CW); low.addCircle(.44f, .13f, .43f, Path.Direction.CW); shape.op(low, Path.Op.UNION); } }
        // The spade is the heart outline turned 180° with a stem added. The 0.06 stroke is in
        // unit-shape space, so it scales with size.
        int save = canvas.save(); canvas.translate(cx, cy); canvas.scale(size, size); if (ace.equals("S")) canvas.rotate(180f); paint.setStyle(Paint.Style.FILL); paint.setColor(0x12D5BD88); canvas.drawPath(shape, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.06f); paint.setColor(0x9BCBA45D); canvas.drawPath(shape, paint); if (ace.equals("S")) { canvas.drawLine(0f, -.44f, 0f, -.89f, paint); canvas.drawLine(-.24f, -.89f, .24f, -.89f, paint); } else if (ace.equals("C")) { canvas.drawLine(0f, .40f, 0f, .87f, paint); canvas.drawLine(-.24f, .87f, .24f, .87f, paint); } paint.setStyle(Paint.Style.FILL); canvas.restoreToCount(save);
    }

}
