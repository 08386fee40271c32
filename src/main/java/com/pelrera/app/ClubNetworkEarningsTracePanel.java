/*
 * Shows one player's earnings trace in a dialog. open replaces any trace shown, builds the dialog
 * and reads the first page; "Más antiguas" then reads the page before the cursor the server
 * returned. Every load takes a new generation number, and its reply is dropped unless that number
 * is still the latest and the dialog is still up, which keeps late replies out of a closed or
 * reopened trace. Rows show each hand's time, game and rake, plus the club's share when
 * traceEarnings is set, formatted at the display rate when the reply arrives.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A player's earnings trace: the hands that player played, newest first, in pages of PAGE read
 * backwards from a cursor, with the rake and, when asked, the club's share. The wallet button
 * hands the trace's scope (general or this club) to the session.
 */
final class ClubNetworkEarningsTracePanel {
    /**
     * Supplies one page: up to limit entries before the given cursor, with "" asking for the
     * newest.
     */
    interface TraceLoader {
        void load(String clubId, String playerId, boolean general, int limit, String before, NativeApi.Callback callback);
    }
    private static final int PAGE = 20;
    private final Activity activity; private final ClubPanel.Palette ui; private final TraceLoader loader;
    private final BooleanSupplier active;
    private AlertDialog dialog; private LinearLayout rows; private TextView status; private Button more;
    /**
     * next is the cursor for older hands, and "" means there are none; generation numbers the
     * loads so only the latest reply is used.
     */
    private String clubId = "", playerId = "", next = ""; private boolean general, traceEarnings; private int generation;

    ClubNetworkEarningsTracePanel(Activity activity, boolean dark, TraceLoader loader, BooleanSupplier active) {
        this.activity = activity; this.loader = loader; this.active = active;
        ui = new ClubPanel.Palette(activity, dark);
    }

    void open(String clubId, String playerId, String playerName, boolean general, boolean traceEarnings,
              Consumer<Boolean> openWallet) {
        // Closing first keeps a single trace dialog on screen.
        close();
        this.clubId = clubId; this.playerId = playerId; this.general = general; this.traceEarnings = traceEarnings;
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
        content.addView(ui.text(general ? "Toda la red" : "Solo este club", 14, ui.muted, false));
        if (openWallet != null) {
            Button wallet = ui.button("Billetera", "network.trace.wallet", false, false);
            // The button passes the trace's scope: true for the whole network, false for this
            // club.
            wallet.setOnClickListener(view -> openWallet.accept(general));
            content.addView(wallet);
        }
        status = ui.text("Cargando…", 14, ui.muted, false); status.setTag("network.trace.status");
        content.addView(status);
        rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); rows.setTag("network.trace.rows");
        ScrollView scroll = new ScrollView(activity); scroll.addView(rows);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, ui.dp(280)));
        more = ui.button("Más antiguas", "network.trace.more", false, false);
        more.setOnClickListener(view -> load(false));
        content.addView(more);
        AlertDialog shown = new AlertDialog.Builder(activity, ui.alertTheme()).setTitle(playerName).setView(content)
            .setNegativeButton("Cerrar", null).create();
        // Only the dialog still current clears the field, so a late dismissal of a replaced dialog
        // leaves the new one alone; bumping generation drops any reply still on its way.
        shown.setOnDismissListener(ignored -> { if (dialog == shown) { dialog = null; generation++; } });
        dialog = shown; ui.skinAlert(shown); shown.show();
        load(true);
    }

    private void load(boolean first) {
        if (dialog == null || !active.getAsBoolean()) return;
        int asked = ++generation;
        // Disabled while a page loads, so the same cursor is not asked for twice.
        more.setEnabled(false);
        loader.load(clubId, playerId, general, PAGE, first ? "" : next, (response, error) -> {
            if (asked != generation || dialog == null) return;
            // After a failed first page the button stays off; after a failed older page it comes
            // back so that page can be asked again. Rows already shown are kept.
            if (error != null || response == null) { status.setText(error == null ? "Sin respuesta." : error.getMessage()); more.setEnabled(!first); return; }
            // Rows are cleared only when a first page arrives, so a refresh keeps the old rows
            // until their replacement is ready.
            if (first) rows.removeAllViews();
            JSONArray entries = response.optJSONArray("entries");
            // "at" is read as milliseconds since the epoch and shown in the device's default time
            // zone.
            SimpleDateFormat when = new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                rows.addView(ui.text(when.format(new Date(entry.optLong("at"))) + " · " + entry.optString("game")
                    + " · comisión " + ChipDisplay.amount(entry.optLong("rake"))
                    + (traceEarnings ? " · ganancia del club " + ChipDisplay.amount(entry.optLong("share")) : ""), 14, ui.ink, false));
            }
            next = response.optString("next");
            // Counts all rows shown so far, not just this page.
            status.setText(rows.getChildCount() == 0 ? "Sin manos registradas." : rows.getChildCount() + " manos");
            // An empty cursor means no older hands, so the button turns off.
            more.setEnabled(!next.isEmpty());
        });
    }

    boolean showingPlayer(String clubId, String playerId) {
        // isShowing also rules out a dialog that is set but no longer on screen.
        return dialog != null && dialog.isShowing() && this.clubId.equals(clubId) && this.playerId.equals(playerId);
    }

    /** Reads the first page again, so amounts follow the display currency and new hands show. */
    void refresh() { if (dialog != null) load(true); }

    /**
     * The field is nulled at once, so replies already on their way stop at the dialog check even
     * before the dismiss listener runs.
     */
    void close() { if (dialog != null) dialog.dismiss(); dialog = null; }
}
