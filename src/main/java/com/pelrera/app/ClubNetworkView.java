/*
 * Builds and repaints one club network panel from JSON the caller binds. bind stores the network
 * model and repaints the clubs, bank and invitations; bindPlayers, refreshEarnings and the bank
 * and notice callbacks fill the other sections. Buttons never change data themselves: they pass a
 * kind and a JSON details object to the Action, and the caller answers through bind, bankResult,
 * noticeRead, completeInvite, closeCommissionDialog or error. While busy, buttons and fields in
 * the sections and the tool row are disabled; in viewing mode the transfer, retry, decision, read,
 * invitation and commission controls are left out.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One club network panel: the scope's clubs, the players of the chosen club, the network bank
 * with its transfers, invitations, earnings by period and the tools of the union. Every change
 * goes out as an action; the session decides and binds what the server answers.
 */
final class ClubNetworkView {
    /**
     * Receives each user action as a kind, such as "players", "bank-transfer" or "commission",
     * with its details, which are null for refresh and the tool buttons.
     */
    interface Action { void run(String kind, JSONObject details); }
    /**
     * Loads network earnings for "day", "week" or "month" and answers through the callback.
     */
    interface EarningsLoader { void load(String period, NativeApi.Callback callback); }
    private static final String LOADING = "Cargando la red…";

    private final Activity activity; private final boolean viewing; private final ClubPanel.Palette ui;
    private final Action action; private final EarningsLoader earnings; private final BooleanSupplier active;
    private final LinearLayout root, sections, clubs, players, bank, invites, earningsBox;
    private final TextView title, status;
    private final Button inbox, tables, rates, sorteos, commission;
    /**
     * model is the last bound network; playersModel and earningsModel are the last players and
     * earnings shown, null when there are none.
     */
    private JSONObject model, playersModel, earningsModel;
    /**
     * pendingRequest holds an unconfirmed bank request id, "" meaning none; period is the earnings
     * period chosen.
     */
    private String pendingRequest = "", period = "day";
    private boolean busy, walletAvailable;
    /**
     * Counts earnings loads; a reply is used only if no later load began.
     */
    private int earningsRead;
    /**
     * commissionStatus is set only while the commission dialog is open and returns to null when it
     * is dismissed.
     */
    private AlertDialog commissionDialog, transferDialog;
    private TextView commissionStatus;
    /**
     * The invitation id field of the latest paint; null when that section is not shown.
     */
    private EditText invite;

    ClubNetworkView(Activity activity, boolean dark, boolean viewing, Runnable back, Action action,
                    EarningsLoader earnings, BooleanSupplier active) {
        this.activity = activity; this.viewing = viewing; this.action = action;
        this.earnings = earnings; this.active = active; ui = new ClubPanel.Palette(activity, dark);
        root = column(); root.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        root.setBackgroundColor(dark ? 0xFF121714 : 0xFFF7F1E8);
        title = ui.text("Red de clubes", 20, ui.ink, true);
        root.addView(title);
        LinearLayout header = new LinearLayout(activity);
        Button backButton = ui.button("Atrás", "network.back", false, false);
        backButton.setOnClickListener(view -> back.run());
        header.addView(backButton);
        // The inbox stays hidden until useUnifiedNotifications.
        inbox = ui.button("Avisos", "network.inbox", false, false); inbox.setVisibility(View.GONE);
        header.addView(inbox);
        // Refresh stays enabled while busy: it is the way back after access was denied.
        Button refresh = ui.button("Actualizar", "network.refresh", false, false);
        refresh.setOnClickListener(view -> action.run("refresh", null));
        header.addView(refresh);
        root.addView(header);
        LinearLayout tools = new LinearLayout(activity);
        tables = tool(tools, "Mesas", "network.tables", "manage-tables");
        rates = tool(tools, "Tipos de cambio", "network.rates", "currency-rates");
        sorteos = tool(tools, "Sorteos", "network.sorteos", "sorteos-report");
        // Commissions get their own listener, since that button opens a dialog instead of sending
        // an action.
        commission = tool(tools, "Comisiones", "network.commission", null);
        commission.setOnClickListener(view -> openCommission());
        HorizontalScrollView toolScroll = new HorizontalScrollView(activity); toolScroll.addView(tools);
        root.addView(toolScroll);
        status = ui.text("", 14, ui.muted, false); status.setTag("network.status");
        root.addView(status);
        sections = column(); clubs = column(); players = column(); bank = column(); invites = column(); earningsBox = column();
        for (LinearLayout section : new LinearLayout[]{clubs, players, bank, invites, earningsBox}) sections.addView(section);
        ScrollView scroll = new ScrollView(activity); scroll.addView(sections);
        // Height 0 with weight 1 lets the scroll take all the space left below the header, tools
        // and status.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    View view() { return root; }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL); return column;
    }

    private Button tool(LinearLayout row, String label, String tag, String kind) {
        Button button = ui.button(label, tag, false, false);
        // Tools start hidden; the set…Available methods show them, and bind decides for
        // commissions.
        button.setVisibility(View.GONE);
        if (kind != null) button.setOnClickListener(view -> action.run(kind, null));
        row.addView(button);
        return button;
    }

    private Button button(ViewGroup parent, String label, String tag, String kind, JSONObject details) {
        Button button = ui.button(label, tag, false, false);
        button.setOnClickListener(view -> action.run(kind, details));
        // Buttons painted while busy start disabled, as setBusy would leave them.
        button.setEnabled(!busy);
        parent.addView(button);
        return button;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        // Arguments alternate key and value: json("clubId", id) gives {"clubId": id}; an odd count
        // throws ArrayIndexOutOfBoundsException.
        try { for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        return object;
    }

    /**
     * "" before the first bind.
     */
    private String rootId() { return model == null ? "" : model.optJSONObject("root").optString("id"); }

    void useUnifiedNotifications(Consumer<View> open, int count) {
        inbox.setVisibility(View.VISIBLE); inbox.setOnClickListener(open::accept); setUnifiedNoticeCount(count);
    }
    /**
     * A count of 0 or less shows plain "Avisos".
     */
    void setUnifiedNoticeCount(int count) { inbox.setText(count > 0 ? "Avisos (" + count + ")" : "Avisos"); }
    void setPlayerWalletAvailable(boolean value) { walletAvailable = value; }
    void setTableManagementAvailable(boolean value) { tables.setVisibility(value ? View.VISIBLE : View.GONE); }
    void setCurrencyRatesAvailable(boolean value) { rates.setVisibility(value ? View.VISIBLE : View.GONE); }
    void setSorteosReportAvailable(boolean value) { sorteos.setVisibility(value ? View.VISIBLE : View.GONE); }

    void loading() { status.setTextColor(ui.muted); status.setText(LOADING); }
    void error(String message) {
        // The message also goes into the commission dialog while it is open, so it shows where the
        // user is looking.
        status.setTextColor(0xFFB3261E); status.setText(message);
        if (commissionStatus != null) commissionStatus.setText(message);
    }

    void setBusy(boolean value) {
        // Back, refresh and the inbox are outside the sections and stay enabled.
        busy = value; enable(sections, !value);
        for (Button button : new Button[]{tables, rates, sorteos, commission}) button.setEnabled(!value);
    }
    private static void enable(View view, boolean enabled) {
        // Only buttons and text fields change; containers are walked into and other views are left
        // as they are.
        if (view instanceof Button || view instanceof EditText) view.setEnabled(enabled);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            enable(((ViewGroup) view).getChildAt(i), enabled);
    }

    /** Only a club listed under this panel, never the panel's own club, and never "". */
    boolean canViewClub(String clubId) {
        // The id must pass ClubProfilePolicy.uuid and differ from the root's; then only a listed
        // club with own false qualifies, and an unlisted id gives false.
        if (!ClubProfilePolicy.uuid(clubId) || clubId.equals(rootId())) return false;
        for (JSONObject club : list(model, "clubs"))
            if (clubId.equals(club.optString("id"))) return !club.optBoolean("own");
        return false;
    }

    private static Iterable<JSONObject> list(JSONObject source, String name) {
        // A missing source or array gives an empty list, and entries that are not objects are
        // skipped.
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        JSONArray array = source == null ? null : source.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.optJSONObject(i) != null) items.add(array.optJSONObject(i));
        return items;
    }

    void bind(JSONObject value) {
        model = value;
        // Only the loading text is cleared, so an error shown earlier stays.
        if (status.getText().toString().equals(LOADING)) status.setText("");
        JSONObject rootModel = value.optJSONObject("root");
        title.setText(rootModel.optString("name") + (viewing ? " · solo lectura" : ""));
        JSONArray tiers = value.optJSONObject("commission") == null ? null : value.optJSONObject("commission").optJSONArray("ratesBps");
        // Commissions show only outside viewing mode and when the model has a ratesBps array.
        commission.setVisibility(!viewing && tiers != null ? View.VISIBLE : View.GONE);
        StringBuilder label = new StringBuilder("Comisiones");
        // Each tier is shown as a percent: 250 and 100 basis points give "Comisiones 2.5 % · 1 %".
        for (int i = 0; tiers != null && i < tiers.length(); i++)
            label.append(i == 0 ? " " : " · ").append(percent(tiers.optLong(i))).append(" %");
        commission.setText(label);
        // setBusy reapplies the busy state to the views just painted, including those not built
        // through button().
        paintClubs(); paintBank(); paintInvites(); setBusy(busy);
    }

    void currencyChanged() {
        // Only sections with amounts repaint; invitations show none.
        if (model != null) { paintClubs(); paintBank(); }
        if (playersModel != null) bindPlayers(playersModel);
        paintEarnings();
    }

    private void heading(LinearLayout section, String text) {
        TextView heading = ui.text(text, 17, ui.ink, true); heading.setPadding(0, ui.dp(14), 0, ui.dp(4));
        section.addView(heading);
    }

    /** A line of text with its buttons (if any) in a row under it. */
    private LinearLayout row(LinearLayout section, String text, String tag) {
        TextView label = ui.text(text, 14, ui.ink, false); label.setTag(tag);
        label.setPadding(0, ui.dp(6), 0, ui.dp(2));
        section.addView(label);
        LinearLayout buttons = new LinearLayout(activity);
        section.addView(buttons);
        return buttons;
    }

    private void paintClubs() {
        clubs.removeAllViews(); heading(clubs, "Clubes");
        for (JSONObject club : list(model, "clubs")) {
            String id = club.optString("id"), tag = "network.club." + club.optString("publicId");
            LinearLayout row = row(clubs, club.optString("name") + " · ID " + club.optString("publicId") + " · "
                + club.optLong("players") + " jugadores · " + ChipDisplay.amount(club.optLong("bank")), tag);
            button(row, "Jugadores", tag + ".players", "players", json("clubId", id));
            // "Ver" appears only for clubs that canViewClub allows.
            if (canViewClub(id)) button(row, "Ver", tag + ".view", "view-club", json("clubId", id));
            // The transfer button is built directly, not through button(), so its enabled state
            // comes from setBusy.
            if (!viewing && !club.optBoolean("own")) {
                Button transfer = ui.button("Transferir", tag + ".transfer", false, false);
                transfer.setOnClickListener(view -> openTransfer(club));
                row.addView(transfer);
            }
        }
    }

    void bindPlayers(JSONObject value) {
        playersModel = value; players.removeAllViews();
        // The heading falls back to the raw id when the club is not in the model.
        String clubId = value.optString("clubId"), name = clubId;
        for (JSONObject club : list(model, "clubs")) if (clubId.equals(club.optString("id"))) name = club.optString("name");
        heading(players, "Jugadores de " + name);
        for (JSONObject player : list(value, "players")) {
            // Each player gets a main button tracing this club only (general false) and a "Toda la
            // red" button for the whole network; both ask for the club's share.
            Button button = ui.button(player.optString("name") + " · " + ChipDisplay.amount(player.optLong("balance"))
                + (walletAvailable ? " · billetera" : ""), "network.player." + player.optString("name"), true, false);
            button.setOnClickListener(view -> action.run("player-details", json("clubId", clubId,
                "playerId", player.optString("id"), "playerName", player.optString("name"),
                "general", false, "traceEarnings", true)));
            // Built through ui.button, so the busy state is applied here by hand.
            button.setEnabled(!busy);
            LinearLayout row = new LinearLayout(activity); players.addView(row);
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
            button(row, "Toda la red", "network.player." + player.optString("name") + ".general", "player-details",
                json("clubId", clubId, "playerId", player.optString("id"), "playerName", player.optString("name"),
                    "general", true, "traceEarnings", true));
        }
    }
    /**
     * clearPlayers forgets the model, so currencyChanged no longer repaints it; playersUnavailable
     * keeps the last model, so a currency change repaints the players shown before.
     */
    void clearPlayers() { playersModel = null; players.removeAllViews(); row(players, "No tienes acceso a esos jugadores.", "network.players.none"); }
    void playersUnavailable() { players.removeAllViews(); row(players, "No se pudieron cargar los jugadores.", "network.players.none"); }

    /**
     * Passing "" removes the retry row on the next paint.
     */
    void pendingBankRequest(String requestId) { pendingRequest = requestId; if (model != null) paintBank(); }

    private void paintBank() {
        bank.removeAllViews();
        JSONObject value = model.optJSONObject("bank");
        // Without a bank object the section stays empty, heading included.
        if (value == null) return;
        heading(bank, "Banco de la red");
        row(bank, "Saldo: " + ChipDisplay.amount(value.optLong("balance")), "network.bank.balance");
        if (!pendingRequest.isEmpty() && !viewing) {
            LinearLayout row = row(bank, "Una operación del banco quedó sin confirmar.", "network.bank.pending");
            button(row, "Reintentar", "network.bank.retry", "bank-retry", json("requestId", pendingRequest));
        }
        for (JSONObject transfer : list(value, "transfers")) {
            String id = transfer.optString("id");
            LinearLayout row = row(bank, transfer.optString("targetName") + ": "
                + ("deposit".equals(transfer.optString("action")) ? "depósito de " : "retiro de ")
                + ChipDisplay.amount(transfer.optLong("amount")) + " · " + state(transfer.optString("status")), "network.transfer." + id);
            if (viewing) continue;
            // Decisions come first; the read button shows only for unread transfers whose target
            // is not the panel's own club.
            if (transfer.optBoolean("canDecide")) {
                button(row, "Aceptar", "network.transfer.accept", "bank-decision", json("transferId", id, "decision", "accept"));
                button(row, "Rechazar", "network.transfer.reject", "bank-decision", json("transferId", id, "decision", "reject"));
            } else if (transfer.optBoolean("unread") && !rootId().equals(transfer.optString("targetClubId"))) {
                // The transfer's version goes with the read, matching the check in noticeRead.
                button(row, "Leído", "network.transfer.read", "bank-read", json("transferId", id, "version", transfer.optLong("version")));
            }
        }
    }

    /**
     * Unknown statuses are shown as received.
     */
    private static String state(String status) {
        switch (status) {
            case "pending": return "pendiente";
            case "accepted": return "aceptada";
            case "rejected": return "rechazada";
            default: return status;
        }
    }

    void bankResult(JSONObject transfer, String errorMessage) {
        if (errorMessage != null) { error(errorMessage); return; }
        status.setTextColor(ui.muted);
        // A null transfer clears the status line.
        status.setText(transfer == null ? "" : "Transferencia " + state(transfer.optString("status")) + ".");
    }

    void noticeRead(String transferId, long version, JSONObject response) {
        if (response == null) { error("No se pudo marcar el aviso."); return; }
        for (JSONObject transfer : list(model == null ? null : model.optJSONObject("bank"), "transfers"))
            if (transferId.equals(transfer.optString("id")) && transfer.optLong("version") == version)
                try { transfer.put("unread", false); } catch (JSONException impossible) { return; }
        // Repaints, then reapplies busy to the new views.
        paintBank(); setBusy(busy);
    }

    private void paintInvites() {
        invites.removeAllViews(); invite = null;
        // In viewing mode, or without an invitations array, no section is shown and invite stays
        // null.
        if (viewing || model.optJSONArray("invitations") == null) return;
        heading(invites, "Invitaciones");
        LinearLayout form = new LinearLayout(activity);
        invite = new EditText(activity); invite.setTag("network.invite.id"); invite.setHint("ID del club (6 cifras)");
        invite.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(invite, new LinearLayout.LayoutParams(0, -2, 1));
        // Captured so the click reads this paint's field even after a repaint replaces invite.
        EditText field = invite;
        Button send = ui.button("Invitar", "network.invite.send", false, false);
        // The id is sent trimmed, as typed, with the root club as sender.
        send.setOnClickListener(view -> action.run("invite", json("clubId", rootId(), "targetPublicId", field.getText().toString().trim())));
        form.addView(send); invites.addView(form);
        for (JSONObject invitation : list(model, "invitations")) {
            String id = invitation.optString("id");
            LinearLayout row = row(invites, invitation.optString("fromName") + " → " + invitation.optString("toName")
                + " · " + invitation.optString("status"), "network.invitation." + id);
            if (invitation.optBoolean("canAccept")) {
                button(row, "Aceptar", "network.invitation.accept", "accept", json("invitationId", id));
                button(row, "Rechazar", "network.invitation.reject", "reject", json("invitationId", id));
            }
            if (invitation.optBoolean("canApprove")) button(row, "Aprobar", "network.invitation.approve", "approve", json("invitationId", id));
        }
    }

    void completeInvite(String publicId) {
        // Cleared only when the field still holds that id, so text typed since is kept.
        if (invite != null && publicId.equals(invite.getText().toString().trim())) invite.setText("");
        status.setTextColor(ui.muted); status.setText("Invitación enviada al club " + publicId + ".");
    }

    void refreshEarnings() {
        if (!active.getAsBoolean()) return;
        // The period is fixed at the call; a later change starts another load that supersedes this
        // one.
        int read = ++earningsRead; String asked = period;
        earnings.load(asked, (response, error) -> {
            if (read != earningsRead) return;
            // An error leaves no model, which shows as "Sin datos de ganancias."
            earningsModel = error == null ? response : null;
            paintEarnings();
        });
    }

    private void paintEarnings() {
        earningsBox.removeAllViews(); heading(earningsBox, "Ganancias");
        LinearLayout periods = new LinearLayout(activity);
        String[][] choices = {{"day", "Día"}, {"week", "Semana"}, {"month", "Mes"}};
        for (String[] choice : choices) {
            Button button = ui.button(choice[1], "network.earnings." + choice[0], false, false);
            // The current period's button is disabled; another one sets the period and reloads,
            // and the section repaints when the reply arrives.
            button.setEnabled(!choice[0].equals(period));
            button.setOnClickListener(view -> { period = choice[0]; refreshEarnings(); });
            periods.addView(button);
        }
        earningsBox.addView(periods);
        if (earningsModel == null) { row(earningsBox, "Sin datos de ganancias.", "network.earnings.total"); return; }
        row(earningsBox, "Total: " + ChipDisplay.amount(earningsModel.optLong("total")), "network.earnings.total");
        for (JSONObject club : list(earningsModel, "clubs"))
            row(earningsBox, club.optString("name") + ": " + ChipDisplay.amount(club.optLong("amount")), null);
    }

    private AlertDialog dialog(String heading, View content) {
        AlertDialog dialog = new AlertDialog.Builder(activity, ui.alertTheme()).setTitle(heading).setView(content)
            .setNegativeButton("Cerrar", null).create();
        ui.skinAlert(dialog); dialog.show();
        return dialog;
    }

    private void openTransfer(JSONObject club) {
        LinearLayout form = column(); form.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
        EditText amount = new EditText(activity); amount.setTag("network.transfer.amount");
        // Read as whole units with parseLong, not through ChipInput.
        amount.setHint("Cantidad"); amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(amount);
        CheckBox supply = new CheckBox(activity); supply.setTag("network.transfer.supply");
        supply.setText("Crear o retirar fichas de la unión"); supply.setTextColor(ui.ink);
        // The supply box is added only for a root of kind "principal"; elsewhere it stays
        // unchecked, so adjustsSupply is never sent.
        if ("principal".equals(model.optJSONObject("root").optString("kind"))) form.addView(supply);
        LinearLayout buttons = new LinearLayout(activity); form.addView(buttons);
        for (String kind : new String[]{"deposit", "withdraw"}) {
            Button button = ui.button("deposit".equals(kind) ? "Depositar" : "Retirar", "network.transfer." + kind, false, false);
            button.setOnClickListener(view -> {
                long value;
                // Empty, non-numeric or too-long text counts as 0 and is refused just below.
                try { value = Long.parseLong(amount.getText().toString().trim()); }
                catch (NumberFormatException bad) { value = 0; }
                if (value < 1) { amount.setError("Escribe una cantidad"); return; }
                JSONObject details = json("clubId", rootId(), "targetClubId", club.optString("id"), "action", kind, "amount", value);
                if (supply.isChecked()) details = json("clubId", rootId(), "targetClubId", club.optString("id"),
                    "action", kind, "amount", value, "adjustsSupply", true);
                // The form closes as soon as a valid amount goes out.
                transferDialog.dismiss();
                action.run("bank-transfer", details);
            });
            buttons.addView(button);
        }
        transferDialog = dialog("Transferir a " + club.optString("name"), form);
    }

    /** Percent with up to two decimals per level; empty levels at the end are left out. */
    private void openCommission() {
        JSONObject current = model.optJSONObject("commission");
        if (current == null) return;
        JSONArray saved = current.optJSONArray("ratesBps");
        LinearLayout form = column(); form.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
        EditText[] levels = new EditText[4];
        for (int i = 0; i < 4; i++) {
            levels[i] = new EditText(activity); levels[i].setTag("network.commission.level" + (i + 1));
            levels[i].setHint("Nivel " + (i + 1) + " (%)");
            levels[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Saved tiers fill the first fields as percents; tiers beyond the fourth are not
            // shown.
            if (saved != null && i < saved.length())
                levels[i].setText(percent(saved.optLong(i)));
            form.addView(levels[i]);
        }
        commissionStatus = ui.text("", 14, 0xFFB3261E, false); commissionStatus.setTag("network.commission.status");
        form.addView(commissionStatus);
        Button save = ui.button("Guardar", "network.commission.save", false, false);
        save.setOnClickListener(view -> {
            JSONArray rates = new JSONArray(); long total = 0;
            try {
                for (EditText level : levels) {
                    String text = level.getText().toString().trim().replace(',', '.');
                    // A blank level ends the list, and levels after it are ignored even when
                    // filled.
                    if (text.isEmpty()) break;
                    // Moving the point two places turns percent into basis points: "2,5" becomes
                    // 250; longValueExact throws for a third decimal, so "2,555" is refused.
                    long bps = new BigDecimal(text).movePointRight(2).longValueExact();
                    // Each level must lie within 0 to 100 %.
                    if (bps < 0 || bps > 10_000) throw new ArithmeticException();
                    total += bps; rates.put(bps);
                }
            } catch (ArithmeticException | NumberFormatException bad) { total = -1; }
            // The sum may not pass 100 % either, and at least one level is needed, so all blank is
            // refused.
            if (total < 0 || total > 10_000 || rates.length() == 0) {
                commissionStatus.setText("Cada nivel va de 0 a 100 % con dos decimales como máximo, y la suma no puede pasar de 100 %.");
                return;
            }
            commissionStatus.setText("");
            // expectedVersion is the commission version when the dialog opened, and level is the
            // number of tiers sent; the dialog stays open until closeCommissionDialog.
            action.run("commission", json("level", rates.length(), "expectedVersion", current.optLong("version"), "ratesBps", rates));
        });
        form.addView(save);
        commissionDialog = dialog("Comisiones por nivel", form);
        commissionDialog.setOnDismissListener(ignored -> commissionStatus = null);
    }

    /**
     * Basis points to percent without trailing zeros: 250 gives "2.5" and 1000 gives "10".
     */
    private static String percent(long bps) { return BigDecimal.valueOf(bps, 2).stripTrailingZeros().toPlainString(); }

    void closeCommissionDialog() {
        if (commissionDialog != null) commissionDialog.dismiss();
        commissionDialog = null;
        // Also reports the saved commissions on the status line.
        status.setTextColor(ui.muted); status.setText("Comisiones guardadas.");
    }

    void closeOverlays() {
        if (commissionDialog != null) commissionDialog.dismiss();
        if (transferDialog != null) transferDialog.dismiss();
        // commissionStatus returns to null through the dialog's dismiss listener.
        commissionDialog = transferDialog = null;
    }
}
