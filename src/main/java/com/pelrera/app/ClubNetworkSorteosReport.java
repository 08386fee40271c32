/*
 * Shows the union's draws in a dialog. setAllowed grants the report, and false also closes any
 * report shown; open checks both that flag and the live allowedNow supplier, builds the dialog and
 * calls refresh. refresh asks "/api/union/network/sorteos" and repaints the rows from the reply. A
 * generation number lets only the latest reply paint, and only while the dialog is up. Each row
 * gives a draw's name, date, tickets, pot and winner, and a bold total closes the list.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** The union's sorteos (draws): each draw's tickets, pot and winner, and the total pot. */
final class ClubNetworkSorteosReport {
    private final Activity activity; private final ClubPanel.Palette ui; private final NativeApi api;
    private final BooleanSupplier allowedNow;
    private boolean allowed; private AlertDialog dialog; private LinearLayout rows; private int generation;

    ClubNetworkSorteosReport(Activity activity, boolean dark, NativeApi api, String actor, BooleanSupplier allowedNow) {
        this.activity = activity; this.api = api; this.allowedNow = allowedNow;
        ui = new ClubPanel.Palette(activity, dark);
    }

    /**
     * Withdrawing permission closes the report at once.
     */
    void setAllowed(boolean value) { allowed = value; if (!value) close(); }

    void open() {
        if (!allowed || !allowedNow.getAsBoolean()) return;
        close();
        rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); rows.setTag("network.sorteos.rows");
        rows.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
        AlertDialog shown = new AlertDialog.Builder(activity, ui.alertTheme()).setTitle("Sorteos").setView(rows)
            .setNegativeButton("Cerrar", null).create();
        // Only the dialog still current clears the field, so a late dismissal of a replaced dialog
        // leaves the new one alone.
        shown.setOnDismissListener(ignored -> { if (dialog == shown) dialog = null; });
        dialog = shown; ui.skinAlert(shown); shown.show();
        refresh();
    }

    void refresh() {
        if (dialog == null || !allowed || !allowedNow.getAsBoolean()) return;
        // A reply is used only if no later refresh began.
        int asked = ++generation;
        api.request("/api/union/network/sorteos", null, (response, error) -> {
            if (asked != generation || dialog == null) return;
            // Rows are cleared before both the error and the result, so an error replaces the
            // list.
            rows.removeAllViews();
            if (error != null) { rows.addView(ui.text(error.getMessage(), 14, 0xFFB3261E, false)); return; }
            JSONArray sorteos = response.optJSONArray("sorteos");
            // "at" is read as milliseconds since the epoch and shown in the device's default time
            // zone.
            SimpleDateFormat when = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
            for (int i = 0; sorteos != null && i < sorteos.length(); i++) {
                JSONObject sorteo = sorteos.optJSONObject(i);
                rows.addView(ui.text(sorteo.optString("name") + " · " + when.format(new Date(sorteo.optLong("at")))
                    + " · " + sorteo.optLong("tickets") + " boletos · bote " + ChipDisplay.amount(sorteo.optLong("pot"))
                    + " · ganó " + sorteo.optString("winner"), 14, ui.ink, false));
            }
            TextView total = ui.text("Total: " + ChipDisplay.amount(response.optLong("total")), 15, ui.ink, true);
            total.setTag("network.sorteos.total"); rows.addView(total);
        });
    }

    void close() { if (dialog != null) dialog.dismiss(); dialog = null; }
}
