/*
 * Shows the union's candado budget and lets a permitted user change it. attach builds the views
 * once and detach drops them, while version and saved outlive both, so a reattached panel still
 * shows the last budget read. refresh reads the budget and submit writes a new amount with
 * expectedVersion; the reading and sending flags keep at most one of these requests in flight.
 * Each reply first clears its flag and then checks root, allowed and active before touching views,
 * because the views may have been detached in the meantime.
 */
package com.pelrera.app;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The union's "candado" budget, a section of the rates dialog: the chips set aside for it, read
 * from ROUTE and saved there against the version the user saw. A save that meets another change
 * is refused with 409, and the section reads the budget again.
 */
final class CandadoBudgetPanel {
  static final String ROUTE = "/api/union/network/candado-budget";

  private final Activity activity;
  private final ClubPanel.Palette colors;
  private final NativeApi api;
  private final BooleanSupplier active;

  private LinearLayout root;
  private TextView current;
  private TextView status;
  private EditText input;
  private Button save;
  /**
   * allowed gates every request and the save button; reading and sending are true while a read or
   * a save is in flight.
   */
  private boolean allowed;
  private boolean reading;
  private boolean sending;
  /** -1 until the budget has been read. */
  private long version = -1;
  /**
   * Amount belonging to version; apply only ever changes the two together.
   */
  private long saved;

  /** The budget is the union's, so the actor adds nothing to its requests. */
  CandadoBudgetPanel(
      Activity activity, ClubPanel.Palette colors, NativeApi api, String actor, BooleanSupplier active) {
    this.activity = activity;
    this.colors = colors;
    this.api = api;
    this.active = active;
  }

  /**
   * Only stores the flag: the button follows at the next paint, and nothing is read until refresh
   * is called.
   */
  void setAllowed(boolean allowed) {
    this.allowed = allowed;
  }

  View attach() {
    // Repeat calls return the same view, so the panel is never built twice while attached.
    if (root != null) {
      return root;
    }
    root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(0, colors.dp(16), 0, 0);
    root.addView(colors.text("Presupuesto del candado", 15, colors.ink, true));
    current = colors.text("Consultando presupuesto…", 13, colors.muted, false);
    root.addView(current);

    LinearLayout controls = new LinearLayout(activity);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    input = new EditText(activity);
    input.setSingleLine(true);
    input.setTag("club.network.currencyRates.candado.input");
    input.setTextColor(colors.ink);
    input.setHint("Fichas");
    input.setHintTextColor(colors.muted);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Twelve characters, the most amount accepts, so every number the field lets through can be
    // parsed.
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
    controls.addView(input, new LinearLayout.LayoutParams(0, colors.dp(48), 1));
    save = colors.button("Guardar", "club.network.currencyRates.candado.save", false, false);
    save.setOnClickListener(view -> submit());
    controls.addView(save);
    root.addView(controls);

    status = colors.text("", 13, colors.accent, false);
    status.setTag("club.network.currencyRates.candado.status");
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    // Fills the budget line from any version already known, so a panel attached again after a
    // detach shows the last budget at once.
    paint();
    return root;
  }

  void detach() {
    // Only the views are dropped; any reply still pending finds root null and is ignored.
    root = null;
    current = null;
    status = null;
    input = null;
    save = null;
  }

  void refresh() {
    // No read while a save is pending, so a read can never overtake and hide the reply to that
    // save.
    if (root == null || !allowed || !active.getAsBoolean() || reading || sending) {
      return;
    }
    reading = true;
    api.request(ROUTE, null, (response, error) -> {
      // The flag is cleared before the checks below, so a reply that arrives after detach still
      // frees the next refresh.
      reading = false;
      if (root == null || !allowed || !active.getAsBoolean()) {
        return;
      }
      if (error != null) {
        status.setText(error.getMessage());
      } else if (!apply(response)) {
        status.setText("No se pudo comprobar el presupuesto.");
      }
      paint();
    });
  }

  private void submit() {
    // version < 0 means no budget has been read yet, and a save needs a real version to send as
    // expectedVersion.
    if (root == null || !allowed || !active.getAsBoolean() || reading || sending || version < 0) {
      return;
    }
    // amount trims the text: " 250 " gives 250, while "12a" or "" gives -1 and the user is asked
    // for whole chips.
    long amount = amount(input.getText().toString());
    if (amount < 0) {
      status.setText("Escribe una cantidad entera de fichas.");
      return;
    }
    JSONObject body;
    try {
      body = new JSONObject().put("amount", amount).put("expectedVersion", version);
    } catch (JSONException exception) {
      return;
    }
    sending = true;
    status.setText("Guardando presupuesto…");
    paint();
    api.request(ROUTE, body, (response, error) -> {
      sending = false;
      if (root == null || !allowed || !active.getAsBoolean()) {
        return;
      }
      if (error == null && apply(response)) {
        input.setText("");
        status.setText("Presupuesto guardado · " + saved + " fichas");
      } else {
        status.setText(error == null ? "No se pudo comprobar el presupuesto." : error.getMessage());
      }
      paint();
      // Another change came first: show the budget now in force.
      if (error != null && error.status == 409) {
        // sending is already false here, so refresh passes its guard and reads the budget now in
        // force.
        refresh();
      }
    });
  }

  /** True when the response holds a budget with a version no older than the one shown. */
  private boolean apply(JSONObject response) {
    JSONObject budget = response == null ? null : response.optJSONObject("budget");
    if (budget == null
        || !TableManagementPolicy.integer(budget.opt("amount"), 0)
        || !TableManagementPolicy.integer(budget.opt("version"), 0)) {
      return false;
    }
    // A reply older than what is shown still counts as valid but changes nothing: with version 5
    // shown, a budget at version 4 keeps 5 and its amount.
    if (budget.optLong("version") >= version) {
      version = budget.optLong("version");
      saved = budget.optLong("amount");
    }
    return true;
  }

  private void paint() {
    if (root == null) {
      return;
    }
    current.setText(version < 0 ? "Presupuesto pendiente de comprobar" : "Vigente · " + saved + " fichas");
    // Saving needs permission, a known version and no request in flight.
    save.setEnabled(allowed && version >= 0 && !reading && !sending);
  }

  /** Whole chips from 0 up; -1 when the text is no such amount. */
  static long amount(String raw) {
    String text = raw == null ? "" : raw.trim();
    // One to twelve digits, so the largest value, 999999999999, fits in a long; "007" gives 7,
    // while a sign, a decimal point or thirteen digits gives -1.
    return text.matches("[0-9]{1,12}") ? Long.parseLong(text) : -1;
  }
}
