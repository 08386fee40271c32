/*
 * Builds one history entry for chip movements as an Android view: a date line above a rounded
 * panel with the account on the left, an arrow, amount and title in the middle, the counterparty
 * on the right, and then optional status and detail lines. The public constructor and three static
 * factories each turn a different JSON object or set of values into the arguments of one private
 * constructor. That constructor takes ready display strings, names, avatar ids, an absolute
 * amount, a sign and a completion flag. A direction and its colors appear only when the entry is
 * completed; otherwise the amount is neutral and the arrow is dashed. Key child views and the card
 * itself carry string tags.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Union chip history item. The account stays on the leading side and the
 * counterparty on the trailing side.
 */
final class ClubExchangeCard extends LinearLayout {
    /**
     * Amount text colors: NEUTRAL when there is no confirmed direction, CREDIT for incoming and
     * DEBIT for outgoing. MUTED is for secondary labels, and PANEL fills the rounded body.
     */
    private static final int NEUTRAL = 0xffe0e4e8;
    private static final int MUTED = 0xffc7cbd0;
    private static final int CREDIT = 0xff80ed70;
    private static final int DEBIT = 0xffff7770;
    private static final int PANEL = 0xff202427;

    ClubExchangeCard(Context context, JSONObject exchange) {
        // Reads signedAmount once so the delegate can pick sides from its sign; a missing key
        // yields 0, which counts as not incoming.
        this(context, exchange, exchange.optLong("signedAmount"));
    }

    private ClubExchangeCard(Context context, JSONObject exchange, long signed) {
        // A positive signed amount puts the recipient's name and avatar on the leading side and
        // the sender's on the trailing side; zero or negative swaps them. For example, -500 gives
        // leading senderName and trailing recipientName. The shown amount prefers "amount" and
        // falls back to the absolute signed value. Completed requests read "Aprobada"; any other
        // kind or status goes through unconfirmedStatus.
        this(context, "club.exchange." + exchange.optString("id"),
                timestamp(exchange.optLong("updatedAt")),
                exchangeName(exchange, signed > 0), exchangeName(exchange, signed <= 0),
                exchange.optInt(signed > 0 ? "recipientAvatar" : "senderAvatar"),
                exchange.optInt(signed > 0 ? "senderAvatar" : "recipientAvatar"),
                exchange.optLong("amount", Math.abs(signed)), Long.signum(signed),
                "completed".equals(exchange.optString("status")),
                exchangeTitle(exchange.optString("kind")),
                (!"request".equals(exchange.optString("kind")) || !"completed".equals(exchange.optString("status")))
                        ? unconfirmedStatus(exchange.optString("status")) : "Aprobada", "");
    }

    /**
     * With account false this returns senderName; otherwise it returns recipientName. The "Tú"
     * fallback for bank entries applies only when the recipientName key is absent.
     */
    private static String exchangeName(JSONObject exchange, boolean account) {
        if (!account) return exchange.optString("senderName");
        String fallback = "bank".equals(exchange.optString("kind")) ? "Tú" : "";
        return exchange.optString("recipientName", fallback);
    }

    /**
     * The player is always on the leading side and "Unión" on the trailing side, with avatar 0 on
     * both. The details list the admin line first, then the note, then the failure reason. For
     * example, admin "A" with note "N" and no reason gives "Administró · A\nN".
     */
    static ClubExchangeCard operation(Context context, JSONObject operation) {
        long signed = operation.optLong("amount");
        boolean withdrawal = signed < 0;
        String player = operation.optString("username");
        String admin = operation.optString("adminUsername");
        String details = details(operation.optString("note"), optionalText(operation, "failureReason"));
        if (!admin.isEmpty()) details = details("Administró · " + admin, details);
        String status = operation.optString("status");
        // Succeeded operations are dated by updatedAt, falling back to createdAt; every other
        // status uses createdAt.
        long datedAt = "succeeded".equals(status) ? operation.optLong("updatedAt", operation.optLong("createdAt")) : operation.optLong("createdAt");
        return new ClubExchangeCard(context, "operation." + operation.optString("id"),
                timestamp(datedAt), player, "Unión", 0, 0,
                Math.abs(signed), Long.signum(signed), "succeeded".equals(status),
                withdrawal ? "Retiro de fichas" : "Asignación de fichas", unconfirmedStatus(status), details);
    }

    /**
     * Requests pass sign 1 but completed false, so the amount stays neutral and the arrow stays
     * dashed. Because the sign is positive, the arrow is still mirrored toward the account. The
     * full statusLabel is used, so completed requests show "Confirmada" here.
     */
    static ClubExchangeCard request(Context context, JSONObject request) {
        return new ClubExchangeCard(context, "request." + request.optString("id"),
                timestamp(request.optLong("createdAt")), request.optString("username"),
                "Unión", 0, 0, request.optLong("amount"), 1, false,
                "Solicitud de fichas", statusLabel(request.optString("status")),
                details(request.optString("note"), optionalText(request, "rejectionReason")));
    }

    /**
     * The date string is used as given, not formatted. Only a credited entry counts as completed,
     * so it shows green with "+ "; a pending one stays neutral.
     */
    static ClubExchangeCard earnings(Context context, String id, String createdAt, String player,
                                     long amount, boolean credited, String day) {
        return new ClubExchangeCard(context, id, createdAt, player, "Comisiones del juego",
                0, 0, amount, 1, credited, "Reparto diario",
                credited ? "Abonado" : "Pendiente", "Día ganado · " + day);
    }

    /**
     * Any unrecognized status, including an empty one, maps to "Por confirmar".
     */
    static String statusLabel(String status) {
        switch (status) {
            case "approved": return "Aprobada";
            case "rejected": return "Rechazada";
            case "pending": return "Pendiente";
            case "processing": return "En proceso";
            case "completed":
            case "succeeded": return "Confirmada";
            default: return "Por confirmar";
        }
    }

    /**
     * Returns empty for finished states so the constructor skips the status row for them.
     */
    private static String unconfirmedStatus(String status) {
        return "completed".equals(status) || "succeeded".equals(status) ? "" : statusLabel(status);
    }

    private static String exchangeTitle(String kind) {
        switch (kind) {
            case "request": return "Solicitud de fichas";
            case "collection": return "Retiro de fichas";
            case "bank": return "Asignación del club";
            default: return "Transferencia";
        }
    }

    private static String optionalText(JSONObject value, String key) {
        // isNull is true for both a missing key and a JSON null, so either one yields an empty
        // string.
        return value.isNull(key) ? "" : value.optString(key);
    }

    /**
     * Joins two detail texts with a newline, dropping either one if it is empty; two empty inputs
     * give "".
     */
    private static String details(String first, String second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + "\n" + second;
    }

    /**
     * Values of zero or below, which include a missing key read through optLong, show the
     * placeholder. Otherwise the epoch milliseconds are formatted in the device locale.
     */
    private static String timestamp(long value) {
        return value > 0
                ? new SimpleDateFormat("dd/MM/yyyy '·' HH:mm", Locale.getDefault()).format(new Date(value))
                : "Fecha no disponible";
    }

    /**
     * sign is expected as -1, 0 or 1 and amount as non-negative; completed decides whether the
     * sign is shown as a direction.
     */
    private ClubExchangeCard(Context context, String id, String dateText, String leadingName,
                             String trailingName, int leadingAvatar, int trailingAvatar,
                             long amount, int sign,
                             boolean completed, String title, String status, String details) {
        super(context);
        setOrientation(VERTICAL);
        // The card's tag is the prefixed id from the factory, such as "request." plus the request
        // id.
        setTag(id);
        TextView date = label(dateText, 13, 0xffe1e5e9);
        date.setTag("chip.history.date");
        date.setPadding(dp(2), dp(10), 0, dp(5));
        addView(date);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(8), dp(9), dp(8), dp(9));
        body.setBackground(shape(PANEL, 14));
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(context);
        // The row is forced left-to-right so the account stays on the leading side and the arrow
        // geometry matches in right-to-left locales.
        row.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.addView(person("Cuenta", "chip.history.account", leadingName, leadingAvatar), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Unconfirmed movements are shown without a direction.
        int direction = completed ? sign : 0;
        // For example, completed with sign -1 gives DEBIT, an orange arrow and a "− " prefix. The
        // same sign uncompleted gives NEUTRAL, a grey arrow and no prefix.
        int amountColor = direction > 0 ? CREDIT : direction < 0 ? DEBIT : NEUTRAL;
        LinearLayout flow = new LinearLayout(context);
        flow.setOrientation(VERTICAL);
        flow.setGravity(Gravity.CENTER);
        row.addView(flow, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.3f));
        int arrowColor = direction > 0 ? 0xff23eb62 : direction < 0 ? 0xffff652d : 0xffa5adb7;
        // Mirroring follows the raw sign, not direction, so an unconfirmed incoming movement still
        // points at the account, only dashed.
        Arrow arrow = new Arrow(context, arrowColor, completed, sign > 0);
        arrow.setTag("chip.history.arrow");
        arrow.setContentDescription(direction > 0
                ? "Fichas recibidas"
                : direction < 0 ? "Fichas enviadas" : completed ? "Transferencia confirmada" : "Sin movimiento confirmado");
        // -1 is MATCH_PARENT, and the arrow keeps a fixed 27dp height.
        LayoutParams arrowParams = new LayoutParams(-1, dp(27));
        arrowParams.setMargins(dp(5), 0, dp(5), 0);
        flow.addView(arrow, arrowParams);
        LinearLayout amountGroup = new LinearLayout(context);
        amountGroup.setGravity(Gravity.CENTER_VERTICAL);
        amountGroup.setPadding(dp(4), dp(4), dp(4), 0);
        TextView coin = label("C", 10, 0xfff5f7ff);
        coin.setGravity(Gravity.CENTER);
        coin.setTypeface(null, Typeface.BOLD);
        coin.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable coinShape = shape(0xff315db4, 20);
        coinShape.setStroke(dp(1), 0xffafc8f6);
        coin.setBackground(coinShape);
        amountGroup.addView(coin, new LayoutParams(dp(15), dp(15)));
        String prefix = direction < 0 ? "− " : direction > 0 ? "+ " : "";
        String formattedAmount = ChipDisplay.format(amount);
        // The prefix is dropped when the amount formats the same as zero, so a zero amount never
        // shows "+" or "−".
        TextView value = label((formattedAmount.equals(ChipDisplay.format(0)) ? "" : prefix)
                + formattedAmount, 18, amountColor);
        value.setTag("chip.history.amount");
        value.setMaxLines(2); value.setGravity(Gravity.CENTER); value.setTypeface(null, Typeface.BOLD);
        // Text shrinks from 18sp down to 9sp in 1sp steps to fit the fixed 25dp height and two
        // lines.
        value.setAutoSizeTextTypeUniformWithConfiguration(9, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        LayoutParams valueParams = new LayoutParams(0, dp(25), 1); valueParams.leftMargin = dp(3);
        amountGroup.addView(value, valueParams);
        flow.addView(amountGroup, new LayoutParams(-1, -2));
        TextView kindText = label(title, 11, MUTED);
        kindText.setTag("chip.history.kind"); kindText.setGravity(Gravity.CENTER); kindText.setMaxLines(2);
        flow.addView(kindText, new LayoutParams(-1, -2));
        row.addView(person("Contraparte", "chip.history.counterparty", trailingName, trailingAvatar), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Finished exchanges and operations pass an empty status, so no status row is added for
        // them.
        if (!status.isEmpty()) {
            TextView statusText = label(status, 12, MUTED);
            statusText.setTag("chip.history.status"); statusText.setGravity(Gravity.CENTER); statusText.setTypeface(null, Typeface.BOLD);
            statusText.setPadding(0, dp(6), 0, 0);
            body.addView(statusText, new LayoutParams(-1, -2));
        }
        if (!details.isEmpty()) { TextView note = label(details, 12, MUTED); note.setPadding(dp(4), dp(6), dp(4), 0); body.addView(note, new LayoutParams(-1, -2)); }
    }

    /**
     * Builds one participant column of avatar glyph, role label and name. A blank or
     * whitespace-only name shows "Cuenta no disponible", and the tag lets callers find the name
     * view.
     */
    private LinearLayout person(String role, String tag, String name, int avatarId) {
        LinearLayout person = new LinearLayout(getContext()); person.setOrientation(VERTICAL); person.setGravity(Gravity.CENTER);
        TextView avatar = label(TableView.avatarGlyph(avatarId), 22, 0xffd7e2dc); avatar.setGravity(Gravity.CENTER);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); avatar.setBackground(shape(0xff3a5b4d, 40));
        person.addView(avatar, new LayoutParams(dp(40), dp(40)));
        TextView roleText = label(role, 12, MUTED); roleText.setGravity(Gravity.CENTER); roleText.setPadding(0, dp(4), 0, 0);
        person.addView(roleText, new LayoutParams(-1, -2));
        TextView nameText = label(name.trim().isEmpty() ? "Cuenta no disponible" : name.trim(), 13, 0xfff3f4f6);
        nameText.setTag(tag); nameText.setTypeface(null, Typeface.BOLD); nameText.setMaxLines(2); nameText.setEllipsize(TextUtils.TruncateAt.END); nameText.setGravity(Gravity.CENTER);
        person.addView(nameText, new LayoutParams(-1, -2));
        return person;
    }

    // Direction arrow between the participants: dashed while unconfirmed,
    // mirrored when the chips flow toward the account.
    private static final class Arrow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        private final int color;
        private final boolean confirmed;
        private final boolean towardAccount;

        Arrow(Context context, int color, boolean confirmed, boolean towardAccount) {
            super(context);
            this.color = color;
            this.confirmed = confirmed;
            this.towardAccount = towardAccount;
        }

        /**
         * The path is rebuilt only on size changes, and onDraw reuses it. The head starts at tail,
         * with a head length of the smaller of 29% of the width and 75% of the height. For
         * example, w=100 and h=27 gives a head of 20.25 and a tail of 79.75.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            arrow.reset();
            // With no area the path stays empty after reset, so nothing is drawn.
            if (w <= 0 || h <= 0) return;
            float tail = w - Math.min(w * .29f, h * .75f);
            if (confirmed) {
                arrow.moveTo(0, h * .34f); arrow.lineTo(tail, h * .34f);
            } else {
                // Three dashes, each 63% of a quarter of the tail, sit in a thin band between 43%
                // and 57% of the height. For example, tail 80 gives dash 20 and rectangles at
                // 0–12.6, 20–32.6 and 40–52.6.
                for (int i = 0; i < 3; i++) { float dash = tail / 4f; arrow.addRect(i * dash, h * .43f, (i + .63f) * dash, h * .57f, Path.Direction.CW); }
                // A solid stub from 78% of the tail joins the last dash gap to the head.
                arrow.moveTo(tail * .78f, h * .43f); arrow.lineTo(tail, h * .43f);
            }
            arrow.lineTo(tail, h * .06f);
            arrow.lineTo(w, h * .50f);
            arrow.lineTo(tail, h * .94f);
            // The outline returns to the shaft's lower edge, which is 66% of the height for the
            // confirmed shaft and 57% for the dashed one.
            arrow.lineTo(tail, h * (confirmed ? .66f : .57f));
            arrow.lineTo(confirmed ? 0 : tail * .78f, h * (confirmed ? .66f : .57f));
            arrow.close();
            if (confirmed) {
                // The shaft fades in from a fully transparent copy of the same color on the left
                // to full color at 65% of the width.
                paint.setShader(new LinearGradient(0, 0, w, 0, new int[]{color & 0x00ffffff, color, color}, new float[]{0, .65f, 1}, Shader.TileMode.CLAMP));
            } else paint.setColor(color);
        }

        @Override protected void onDraw(Canvas canvas) {
            int count = canvas.save();
            // Translating by the width and then scaling x by -1 mirrors the drawing about its
            // vertical center, so the head points toward the account.
            if (towardAccount) { canvas.translate(getWidth(), 0); canvas.scale(-1, 1); }
            canvas.drawPath(arrow, paint);
            // Restoring to the saved count undoes the mirror before any later drawing.
            canvas.restoreToCount(count);
        }
    }
    /**
     * setTextSize with one argument takes scaled pixels.
     */
    private TextView label(String text, int sp, int color) { TextView value = new TextView(getContext()); value.setText(text); value.setTextSize(sp); value.setTextColor(color); return value; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
