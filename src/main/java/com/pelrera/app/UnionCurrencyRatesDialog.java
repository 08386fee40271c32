/*
 * Builds and runs an Android dialog where a permitted actor sets how many units of each listed
 * currency equal 1 USD, sets the games' commission percentage, and sees a CandadoBudgetPanel below
 * both. open() restores any stored pending rate request, builds one Row of views per code, then
 * starts refresh() and refreshCommission(). Server snapshots reach the fields through
 * applySnapshot and updateFields, and user edits go back through submit, send and
 * submitCommission. Shared flags (reading, sending, commissionSending, refreshQueued,
 * replacingText) keep requests from overlapping and keep text the code writes itself from being
 * taken as a user draft. A rate change is stored before it is sent and is forgotten only after a
 * matching receipt or a definitive rejection, so a retry resends the same requestId.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives for the whole object, not one opening: Row drafts, saved values, pending requests
 * and status survive a dismiss, while view references are dropped when the dialog is dismissed.
 */
final class UnionCurrencyRatesDialog {
  static final String ROUTE = "/api/union/network/currency-rates";
  static final String COMMISSION_ROUTE = "/api/game/admin/settings";
  /**
   * submit and updateControls refuse new rate writes once the known version is above this value,
   * because each write asks the server for expectedVersion + 1.
   */
  private static final long LAST_WRITABLE_VERSION = 9007199254740990L;

  /**
   * CODES and NAMES are parallel arrays: index i of each forms rows[i]. USD is the fixed base and
   * can never be submitted.
   */
  private static final String[] CODES =
      new String[] {"USD", "MN", "EUR", "RUB", "BRL"};
  private static final String[] NAMES =
      new String[] {"Dólar (USD) · fijo", "Fichas", "Euro (EUR)", "Rublo (RUB)", "Real brasileño (BRL)"};

  private final Activity activity;
  private final ClubPanel.Palette colors;
  private final NativeApi api;
  private final String actor;
  private final BooleanSupplier active;
  private final CandadoBudgetPanel candadoBudget;
  /**
   * Rows are kept in CODES order. Each one holds its saved values and draft across openings, and
   * holds its views only while a dialog is shown.
   */
  private final Row[] rows = new Row[CODES.length];

  private AlertDialog dialog;
  private TextView feedback;
  private EditText commissionInput;
  private TextView commissionCurrent;
  private TextView commissionStatus;
  private Button commissionSave;
  private boolean allowed;
  private boolean reading;
  private boolean sending;
  private boolean refreshQueued;
  private boolean replacingText;
  /**
   * This is -1 until the first readable snapshot arrives. Saving stays disabled while it is
   * negative.
   */
  private long version = -1;
  /**
   * At most one rate request waits for confirmation at a time. While it is set, only its own row
   * can submit, and that row resends this exact object.
   */
  private JSONObject pending;
  /**
   * This is false when the stored pending request could not be read. That blocks every rate submit
   * until the panel is reopened and the read succeeds.
   */
  private boolean pendingReadable;
  private boolean protocolReady;
  /**
   * This is the request format used for resending. New requests use 2, and a restored pending
   * request keeps the format it was stored with, such as 1.
   */
  private int pendingFxVersion = 2;
  private String status = "";
  private BigDecimal commissionSaved;
  private String commissionDraft;
  private boolean commissionReading;
  private boolean commissionSending;
  private boolean commissionReplacing;
  private JSONObject commissionPending;

  UnionCurrencyRatesDialog(
      Activity activity,
      boolean dark,
      NativeApi api,
      String actor,
      BooleanSupplier active) {
    this.activity = activity;
    colors = new ClubPanel.Palette(activity, dark);
    this.api = api;
    this.actor = actor;
    this.active = active;
    candadoBudget = new CandadoBudgetPanel(activity, colors, api, actor, active);
    for (int index = 0; index < rows.length; index++) {
      rows[index] = new Row(CODES[index], NAMES[index]);
    }
  }

  /**
   * Revoking permission also closes an open dialog. The budget panel receives the same flag.
   */
  void setAllowed(boolean allowed) {
    this.allowed = allowed;
    candadoBudget.setAllowed(allowed);
    if (!allowed) {
      close();
    }
  }

  void open() {
    // Opening is ignored without permission, when inactive, or while a dialog is already shown, so
    // there is never more than one dialog per instance.
    if (!allowed || !active.getAsBoolean() || dialog != null) {
      return;
    }
    // This is reset first so that an exception while reading the stored request leaves it false.
    pendingReadable = false;
    try {
      JSONObject stored = api.pendingCurrencyRate(actor);
      FxUsdRates.Pending recovered = FxUsdRates.pending(stored);
      // A stored object that FxUsdRates.pending cannot parse is treated as unreadable rather than
      // as no pending request.
      if (stored != null && recovered == null) {
        throw new JSONException("Invalid pending rate");
      }
      pending = recovered == null ? null : recovered.payload;
      pendingFxVersion = recovered == null ? 2 : recovered.fxVersion;
      pendingReadable = true;
      // A restored pending rate fills the row draft only if the user has no draft of their own.
      // draftBase is tied to the current savedKey.
      for (Row row : rows) {
        if (pendingFor(row) && row.draft == null) {
          row.draft = display(pending.optString("rate"));
          row.draftBase = row.savedKey;
        }
      }
    } catch (Exception ignored) {
      pending = null;
    }

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(colors.dp(19), colors.dp(6), colors.dp(19), colors.dp(13));
    root.setFocusableInTouchMode(true);
    root.setTag("club.network.currencyRates.form");
    root.addView(
        colors.text(
            "Por 1 USD: cuántas fichas, euros, rublos o reales. El dólar siempre vale 1.",
            14,
            colors.ink,
            false));
    root.addView(
        colors.text(
            "Cada tasa es independiente. Cambiar una no cambia las otras ni el dinero registrado en USD.",
            13,
            colors.muted,
            false));
    feedback = colors.text("", 13, colors.accent, true);
    feedback.setTag("club.network.currencyRates.status");
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    feedback.setPadding(0, colors.dp(5), 0, colors.dp(5));
    root.addView(feedback);
    for (Row row : rows) {
      root.addView(buildRow(row));
    }
    root.addView(buildCommission());
    root.addView(candadoBudget.attach());

    ScrollView scroller = new ScrollView(activity);
    scroller.addView(root);
    dialog =
        new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Tipos de cambio")
            .setView(scroller)
            .setNegativeButton("Cerrar", null)
            .create();
    // The listener compares against this captured dialog, so a late dismiss of an earlier dialog
    // cannot clear the views of a newer one.
    AlertDialog opened = dialog;
    opened.setOnDismissListener(dismissed -> {
      if (dialog == opened) {
        dialog = null;
        feedback = null;
        commissionInput = null;
        commissionCurrent = null;
        commissionStatus = null;
        commissionSave = null;
        candadoBudget.detach();
        // Only view references are cleared. Drafts and saved values remain for the next open(),
        // and updateFields and updateControls return early while dialog is null.
        for (Row row : rows) {
          row.currentRate = null;
          row.field = null;
          row.submit = null;
        }
      }
    });
    colors.skinAlert(opened);
    // The keyboard stays hidden at open, and the window resizes when the keyboard does appear.
    opened.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    opened.show();
    opened.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colors.accent);
    root.requestFocus();
    // Messages have a priority order: an unreadable pending request, then a known pending request,
    // then a first load with no version yet.
    if (!pendingReadable) {
      setStatus("No se pudo comprobar un cambio anterior. Cierra y vuelve a abrir el panel.");
    } else if (pending != null) {
      setStatus(
          pendingFxVersion == 1
              ? "Cambio anterior pendiente en fichas por 1 "
                  + pending.optString("code")
                  + ". Reintentar confirma ese mismo cambio, sin invertirlo."
              : "Hay un cambio pendiente. Reintenta el mismo envío.");
    } else if (version < 0) {
      setStatus("Consultando los tipos de cambio…");
    }
    // Cached values from an earlier opening are painted before the network refreshes replace them.
    updateFields();
    refresh();
    refreshCommission();
  }

  private LinearLayout buildCommission() {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(0, colors.dp(16), 0, 0);

    root.addView(colors.text("Comisión de los juegos", 15, colors.ink, true));
    root.addView(
        colors.text(
            "Porcentaje del bote igualado. Se aplica desde la próxima partida.",
            13,
            colors.muted,
            false));
    commissionCurrent = colors.text("Consultando porcentaje…", 13, colors.muted, false);
    root.addView(commissionCurrent);

    LinearLayout controls = new LinearLayout(activity);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    commissionInput = new EditText(activity);
    commissionInput.setSingleLine(true);
    commissionInput.setTag("club.network.currencyRates.commission.input");
    commissionInput.setContentDescription("Porcentaje de comisión de los juegos");
    commissionInput.setTextColor(colors.ink);
    commissionInput.setHint("Porcentaje");
    commissionInput.setHintTextColor(colors.muted);
    // Both '.' and ',' are accepted as decimal marks. The 6-character limit still fits "100,00".
    commissionInput.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
    commissionInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    commissionInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
    controls.addView(commissionInput, new LinearLayout.LayoutParams(0, colors.dp(48), 1));
    controls.addView(colors.text("%", 16, colors.ink, true));
    commissionSave = colors.button("Guardar", null, false, false);
    commissionSave.setTag("club.network.currencyRates.commission.save");
    commissionSave.setOnClickListener(view -> submitCommission());
    controls.addView(commissionSave);
    root.addView(controls);

    commissionStatus = colors.text("", 13, colors.accent, false);
    commissionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(commissionStatus);

    commissionInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text written by paintCommission itself must not become a user draft.
        if (commissionReplacing) {
          return;
        }
        commissionDraft = s.toString();
        paintCommission();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    // A stored commission intent is restored before the first paint, so the field shows its
    // percent and the button offers a retry.
    restoreCommissionPending();
    paintCommission();
    return root;
  }

  /**
   * Only a stored intent for COMMISSION_ROUTE whose payload percent parses counts as a pending
   * commission. In that case its percent becomes the draft with a comma, e.g. "2.5" becomes "2,5".
   * Otherwise the existing draft is left as it is.
   */
  private void restoreCommissionPending() {
    commissionPending = null;
    try {
      JSONObject stored = api.pendingIntent(actor);
      if (stored != null && COMMISSION_ROUTE.equals(stored.optString("route"))) {
        JSONObject payload = stored.optJSONObject("payload");
        if (payload != null && commissionPercent(payload.optString("percent")) != null) {
          commissionPending = payload;
          commissionDraft = payload.optString("percent").replace('.', ',');
        }
      }
    } catch (Exception ignored) {
      // An unreadable pending intent is treated as none.
    }
  }

  private void refreshCommission() {
    // Unlike refresh(), there is no queue here: a call made while a read or a send is running is
    // simply dropped.
    if (dialog == null || !allowed || !active.getAsBoolean() || commissionReading || commissionSending) {
      return;
    }
    commissionReading = true;
    api.request(COMMISSION_ROUTE, null, (response, error) -> {
      commissionReading = false;
      if (dialog == null || !allowed || !active.getAsBoolean()) {
        return;
      }
      if (error != null) {
        commissionStatus.setText(error.getMessage());
        paintCommission();
        return;
      }
      JSONObject settings = response == null ? null : response.optJSONObject("settings");
      // The stored percent must be a JSON number. A string such as "5" is treated as unreadable.
      BigDecimal value =
          settings != null && settings.opt("percent") instanceof Number
              ? commissionPercent(settings.optString("percent"))
              : null;
      if (value == null) {
        commissionStatus.setText("No se pudo comprobar el porcentaje.");
        return;
      }
      commissionSaved = value;
      paintCommission();
    });
  }

  /**
   * The label shows the saved value, e.g. 2.5 as "Vigente · 2,5 %". The field shows the draft if
   * there is one, otherwise the saved value.
   */
  private void paintCommission() {
    if (commissionInput == null) {
      return;
    }
    commissionCurrent.setText(
        commissionSaved == null
            ? "Porcentaje pendiente de comprobar"
            : "Vigente · "
                + commissionSaved.toPlainString().replace('.', ',')
                + " %");
    String text = commissionDraft != null
        ? commissionDraft
        : commissionSaved == null ? "" : commissionSaved.toPlainString().replace('.', ',');
    // This flag stays raised during setText so the TextWatcher does not copy the code's own text
    // back into commissionDraft.
    commissionReplacing = true;
    try {
      if (!text.contentEquals(commissionInput.getText())) {
        commissionInput.setText(text);
      }
    } finally {
      commissionReplacing = false;
    }
    // The input is locked while an intent is pending, so Retry sends the stored payload and not
    // newly typed text.
    commissionInput.setEnabled(!commissionSending && commissionPending == null);
    commissionSave.setText(commissionPending == null ? "Guardar" : "Reintentar");
    // Saving needs either a pending retry, or a known saved value together with text that parses.
    // It is also blocked while a rate request is being sent.
    commissionSave.setEnabled(
        !sending
            && !commissionSending
            && (commissionPending != null
                || (commissionSaved != null && commissionPercent(text) != null)));
  }

  private void submitCommission() {
    if (dialog == null || !allowed || !active.getAsBoolean() || commissionSending || sending) {
      return;
    }
    // The stored intent is read again just before choosing between a retry and a new mutate call.
    restoreCommissionPending();
    String draft = commissionInput.getText().toString();
    BigDecimal percent = commissionPercent(draft);
    if (commissionPending == null && (percent == null || commissionSaved == null)) {
      return;
    }
    // Any other pending operation for this actor blocks a new commission save.
    if (commissionPending == null && api.hasPending(actor)) {
      commissionStatus.setText("Confirma la operación pendiente antes de guardar.");
      return;
    }
    // A draft equal in value to the saved percent, e.g. "2,50" when 2.5 is saved, only clears the
    // draft and sends nothing.
    if (commissionPending == null && percent.compareTo(commissionSaved) == 0) {
      commissionDraft = null;
      paintCommission();
      return;
    }
    commissionSending = true;
    commissionStatus.setText("Confirmando porcentaje…");
    paintCommission();
    updateControls();
    NativeApi.Callback callback = (response, error) -> {
      commissionSending = false;
      // After the response, the intent is read again, because whether NativeApi still holds it
      // decides whether Retry stays offered.
      restoreCommissionPending();
      if (dialog != null && allowed && active.getAsBoolean()) {
        if (error == null) {
          JSONObject settings = response == null ? null : response.optJSONObject("settings");
          // Here a percent given as a string is also accepted, unlike the Number check in
          // refreshCommission.
          BigDecimal saved = settings == null ? null : commissionPercent(settings.optString("percent"));
          if (saved != null) {
            commissionSaved = saved;
            commissionDraft = null;
            commissionStatus.setText(
                "Porcentaje guardado · "
                    + saved.toPlainString().replace('.', ',')
                    + " %");
          } else {
            commissionStatus.setText("Confirma el porcentaje vigente al volver a consultar.");
          }
        } else {
          commissionStatus.setText(error.getMessage());
        }
        paintCommission();
        updateControls();
        // After every outcome the percent is read again, so the label matches what the server
        // holds.
        refreshCommission();
      }
    };
    if (commissionPending != null) {
      api.retryPending(actor, callback);
    } else {
      try {
        api.mutate(
            actor,
            COMMISSION_ROUTE,
            new JSONObject().put("percent", percent.doubleValue()),
            callback);
      } catch (JSONException exception) {
        // Only the sending flag and the commission views are reset on this path.
        commissionSending = false;
        commissionStatus.setText("No se pudo preparar el porcentaje.");
        paintCommission();
      }
    }
  }

  /** Parses a percentage from 0 to 100 with up to two decimals; null when invalid. */
  static BigDecimal commissionPercent(String raw) {
    // Surrounding spaces are trimmed and a comma becomes a dot before the regex runs. For example,
    // " 12,5 " passes as 12.5, while "1,234" (three decimals), "-1" and "" fail.
    if (raw == null || !raw.trim().replace(',', '.').matches("[0-9]+(?:\\.[0-9]{1,2})?")) {
      return null;
    }
    BigDecimal value = new BigDecimal(raw.trim().replace(',', '.'));
    // Anything above 100 is rejected. stripTrailingZeros turns "100.00" into 1E+2, which
    // toPlainString prints as "100".
    if (value.signum() < 0 || value.compareTo(new BigDecimal("100")) > 0) {
      return null;
    }
    return value.stripTrailingZeros();
  }

  private LinearLayout buildRow(Row row) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(0, colors.dp(7), 0, 0);
    root.addView(colors.text(row.name, 15, colors.ink, true));
    row.currentRate = colors.text("", 13, colors.muted, false);
    root.addView(row.currentRate);

    LinearLayout input = new LinearLayout(activity);
    input.setGravity(Gravity.CENTER_VERTICAL);
    row.field = new EditText(activity);
    row.field.setTag("club.network.currencyRates.input." + row.code);
    row.field.setContentDescription(
        "USD".equals(row.code) ? "Dólar fijo: 1 USD" : row.name + " por 1 USD");
    row.field.setHint("Cantidad");
    row.field.setHintTextColor(colors.muted);
    row.field.setTextColor(colors.ink);
    row.field.setSingleLine(true);
    row.field.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
    row.field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Rates allow far longer text than the percent field. FxUsdRates.normalize decides what is
    // valid.
    row.field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});
    row.field.setImeOptions(EditorInfo.IME_ACTION_DONE);
    input.addView(row.field, new LinearLayout.LayoutParams(0, colors.dp(48), 1));
    row.submit = colors.button("Guardar", null, false, false);
    row.submit.setTag("club.network.currencyRates.save." + row.code);
    row.submit.setContentDescription("Guardar tipo de cambio de " + row.code);
    row.submit.setOnClickListener(view -> submit(row));
    LinearLayout.LayoutParams buttonParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    buttonParams.setMarginStart(colors.dp(8));
    input.addView(row.submit, buttonParams);
    root.addView(input);
    row.field.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text written by updateFields must not create or change drafts.
            if (replacingText) {
              return;
            }
            // draftBase records which saved rate the user began editing from, so submit can tell
            // whether the server changed it in the meantime.
            if (row.draft == null) {
              row.draftBase = row.savedKey;
            }
            String text = s.toString();
            // Typing the saved value back exactly as displayed clears the draft. For example, with
            // saved "0.92" the field shows "0,92", and typing "0,92" sets draft to null.
            row.draft = text.equals(display(row.saved)) ? null : text;
            updateControls();
          }
          @Override public void afterTextChanged(Editable s) {}
        });
    return root;
  }

  void refresh() {
    if (dialog == null || !allowed || !active.getAsBoolean()) {
      return;
    }
    // The budget panel refreshes even when the rate read below is deferred.
    candadoBudget.refresh();
    // A refresh requested while a read or send is running is not lost. runQueuedRefresh repeats it
    // after the callback.
    if (reading || sending) {
      refreshQueued = true;
      return;
    }
    reading = true;
    api.clubCurrencyRates(
        actor,
        null,
        (response, error) -> {
          reading = false;
          if (allowed && dialog != null && active.getAsBoolean()) {
            if (error == null && applySnapshot(response)) {
              if ("Consultando los tipos de cambio…".equals(status)) {
                setStatus("");
              }
            } else if (error != null && (error.status == 401 || error.status == 403)) {
              close();
            } else if (error != null && pendingReadable && pending == null && version < 0) {
              setStatus("No se pudieron consultar los tipos de cambio.");
            }
            runQueuedRefresh();
          }
        });
  }

  /**
   * Returns false only when the response cannot be read as a snapshot. An older snapshot still
   * returns true but changes nothing.
   */
  private boolean applySnapshot(JSONObject response) {
    FxUsdRates snapshot = FxUsdRates.read(response);
    if (snapshot == null) {
      protocolReady = false;
      setStatus(
          FxUsdRates.protocol(response) == 1
              ? "El servidor necesita actualizarse para las tasas independientes."
              : "No se pudieron comprobar las tasas. Se conservan los últimos valores confirmados.");
      updateControls();
      return false;
    }
    protocolReady = true;
    if ("El servidor necesita actualizarse para las tasas independientes.".equals(status)
        || "No se pudieron comprobar las tasas. Se conservan los últimos valores confirmados.".equals(status)) {
      setStatus("");
    }
    // A snapshot older than the known version is ignored. An equal version is applied again.
    if (snapshot.version < version) {
      return true;
    }
    version = snapshot.version;
    for (Row row : rows) {
      FxUsdRates.Quote quote = snapshot.get(row.code);
      // A code missing from the snapshot clears the row, which then shows "Sin tasa registrada".
      row.saved = quote == null ? null : quote.decimal;
      row.savedKey = quote == null ? null : quote.key();
      row.savedLabel = quote == null ? null : quote.label();
    }
    updateFields();
    return true;
  }

  private void submit(Row row) {
    if (!allowed || !pendingReadable || !protocolReady || dialog == null || !active.getAsBoolean() || sending) {
      return;
    }
    // While a request is pending, only that request's own row acts, and it resends the stored
    // object unchanged, including its requestId.
    if (pending != null) {
      if (row.code.equals(pending.optString("code"))) {
        send(pending);
      }
      return;
    }
    if ("USD".equals(row.code) || version < 0 || version > LAST_WRITABLE_VERSION
        || row.draft == null) {
      return;
    }
    String rate = normalizeRate(row.draft);
    if (rate == null) {
      row.field.setError("Escribe una cantidad decimal mayor que cero.");
      return;
    }
    // If the saved rate changed since the draft began, the first tap only rebases the draft and
    // warns the user. A second tap then goes ahead.
    if (!Objects.equals(row.draftBase, row.savedKey)) {
      row.draftBase = row.savedKey;
      setStatus("La tasa vigente de " + row.code + " cambió. Revisa el importe y toca Guardar de nuevo.");
      return;
    }
    // The normalized draft is compared with the saved decimal string. If they are equal, the draft
    // is discarded and no request is sent.
    if (rate.equals(row.saved)) {
      row.draft = null;
      updateFields();
      return;
    }
    JSONObject request = new JSONObject();
    try {
      // expectedVersion is the version at submit time. The receipt must then report
      // expectedVersion + 1, e.g. 7 then 8.
      request
          .put("fxVersion", 2)
          .put("code", row.code)
          .put("rate", rate)
          .put("expectedVersion", version)
          .put("requestId", UUID.randomUUID().toString());
      // The request is stored before it is sent. If storing fails, nothing is sent, so an unstored
      // request never reaches the server.
      api.rememberPendingCurrencyRate(actor, request);
    } catch (Exception ignored) {
      setStatus("No se pudo guardar el borrador privado. Intenta de nuevo.");
      return;
    }
    pending = request;
    pendingFxVersion = 2;
    send(request);
  }

  private void send(JSONObject request) {
    sending = true;
    setStatus("Confirmando el tipo de cambio de " + request.optString("code") + "…");
    updateFields();
    // pendingFxVersion is passed along so a restored older-format request is resent in its own
    // format.
    api.clubCurrencyRates(
        actor,
        request,
        pendingFxVersion,
        (response, error) -> {
          sending = false;
          JSONObject receipt = response == null ? null : response.optJSONObject("receipt");
          // A write counts as applied only when there is no error, the receipt matches the
          // request, the response version is at least the receipt's version (e.g. receipt 8 with
          // response 8 or 9), and the snapshot is readable.
          boolean applied =
              error == null
                  && matchesReceipt(request, receipt)
                  && response.optLong("version", -1) >= receipt.optLong("version")
                  && applySnapshot(response);
          boolean definitive = definitiveRejection(error);
          if (applied || definitive) {
            // If forgetting the stored request fails, the method stops here and leaves pending
            // set, so the same requestId is retried later.
            if (!clearPending(request.optString("requestId"))) {
              return;
            }
            if (applied) {
              for (Row row : rows) {
                if (row.code.equals(request.optString("code"))) {
                  row.draft = null;
                }
              }
              setStatus("Tipo de cambio de " + request.optString("code") + " guardado.");
            } else {
              setStatus(error.getMessage());
              // After a definitive rejection a refresh is queued, so the rows show the server's
              // current rates.
              refreshQueued = true;
            }
          } else if (error != null && (error.status == 401 || error.status == 403)) {
            close();
          } else {
            // Network errors, other statuses or a receipt that does not match keep the pending
            // request, so Retry resends the same requestId.
            setStatus("Falta confirmar el cambio. Usa Reintentar para enviar la misma solicitud.");
          }
          updateFields();
          runQueuedRefresh();
        });
  }

  /**
   * pending is cleared in memory only after NativeApi forgets the stored copy, so memory and
   * storage agree.
   */
  private boolean clearPending(String requestId) {
    try {
      api.forgetPendingCurrencyRate(actor, requestId);
      pending = null;
      return true;
    } catch (Exception ignored) {
      setStatus("No se pudo cerrar el cambio pendiente. Reintenta la misma solicitud.");
      updateFields();
      return false;
    }
  }

  /**
   * Only four combinations are final: 409 with CURRENCY_RATE_CONFLICT or
   * CURRENCY_RATE_REQUEST_REUSED, and 400 with CURRENCY_RATE_INVALID or CURRENCY_RATE_FIXED.
   * Anything else, e.g. a 409 with another code or any 500, stays retriable.
   */
  private static boolean definitiveRejection(NativeApi.ApiError error) {
    if (error == null || error.data == null) {
      return false;
    }
    String code = error.data.optString("code");
    if (error.status == 409) {
      return "CURRENCY_RATE_CONFLICT".equals(code) || "CURRENCY_RATE_REQUEST_REUSED".equals(code);
    }
    return error.status == 400
        && ("CURRENCY_RATE_INVALID".equals(code) || "CURRENCY_RATE_FIXED".equals(code));
  }

  private void runQueuedRefresh() {
    if (!refreshQueued) {
      return;
    }
    // The flag is cleared before calling refresh, which sets it again if a read or send is still
    // running.
    refreshQueued = false;
    refresh();
  }

  /**
   * Each field shows, in order of priority, the pending rate, then the user's draft, then the
   * saved rate. It ends by updating the controls.
   */
  private void updateFields() {
    if (dialog == null) {
      return;
    }
    if (feedback != null) {
      feedback.setText(status);
    }
    // This flag stays raised while fields are rewritten, so the TextWatcher ignores those changes.
    replacingText = true;
    try {
      for (Row row : rows) {
        String currentRate =
            "USD".equals(row.code)
                ? "1 USD = 1 USD · no cambia"
                : row.savedKey == null
                    ? "Sin tasa registrada · no disponible para elegir"
                    : "1 USD = " + row.savedLabel + " " + row.name;
        // A pending request in the older format is also shown in the label, described as chips per
        // 1 unit of the row's code.
        if (pendingFor(row) && pendingFxVersion == 1) {
          currentRate +=
              "\nPendiente anterior: "
                  + display(pending.optString("rate"))
                  + " fichas por 1 "
                  + row.code;
        }
        row.currentRate.setText(currentRate);
        String value =
            pendingFor(row)
                ? display(pending.optString("rate"))
                : row.draft != null ? row.draft : display(row.saved);
        // Identical text is not rewritten, which leaves the user's cursor where it is.
        if (!value.equals(row.field.getText().toString())) {
          row.field.setText(value);
        }
      }
    } finally {
      replacingText = false;
    }
    updateControls();
  }

  private void updateControls() {
    if (dialog == null) {
      return;
    }
    for (Row row : rows) {
      boolean rowPending = pendingFor(row);
      // The USD field is never editable, and no field is editable while its row's request is
      // pending or the snapshot format is unknown.
      row.field.setEnabled(protocolReady && !rowPending && !"USD".equals(row.code));
      // The USD button is hidden unless a stored request for USD is pending, in which case it can
      // still be retried.
      row.submit.setVisibility(
          !"USD".equals(row.code) || rowPending ? View.VISIBLE : View.GONE);
      row.submit.setText(rowPending ? "Reintentar" : "Guardar");
      row.submit.setContentDescription(
          (rowPending ? "Reintentar el cambio de " : "Guardar tipo de cambio de ") + row.code);
      // These conditions mirror the guards in submit, so the button is enabled only when a tap
      // would do something.
      row.submit.setEnabled(
          protocolReady
              && pendingReadable
              && !sending
              && !commissionSending
              && (rowPending
                  || (pending == null
                      && !"USD".equals(row.code)
                      && version >= 0
                      && version <= LAST_WRITABLE_VERSION
                      && row.draft != null)));
    }
  }

  private boolean pendingFor(Row row) {
    return pending != null && row.code.equals(pending.optString("code"));
  }

  /**
   * status is kept while the dialog is closed, and updateFields shows it on the next opening.
   */
  private void setStatus(String value) {
    status = value == null ? "" : value;
    if (feedback != null) {
      feedback.setText(status);
    }
  }

  /**
   * Dismissing the dialog triggers the listener set in open(), which clears the view references.
   */
  void close() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  static String normalizeRate(String raw) {
    return FxUsdRates.normalize(raw);
  }

  /**
   * Converts the decimal mark for display, e.g. "0.92" becomes "0,92". null becomes "".
   */
  private static String display(String decimal) {
    return decimal == null ? "" : decimal.replace('.', ',');
  }

  /**
   * The receipt must repeat the request's requestId, code and rate exactly, and its version must
   * pass TableManagementPolicy.integer with 1L and equal expectedVersion + 1.
   */
  private static boolean matchesReceipt(JSONObject request, JSONObject receipt) {
    return receipt != null
        && request.optString("requestId").equals(receipt.optString("requestId"))
        && request.optString("code").equals(receipt.optString("code"))
        && request.optString("rate").equals(receipt.optString("rate"))
        && TableManagementPolicy.integer(receipt.opt("version"), 1L)
        && request.optLong("expectedVersion") + 1 == receipt.optLong("version");
  }

  /**
   * saved, savedKey and savedLabel come from the latest accepted snapshot's quote. A draft of null
   * means no unsaved edit, and draftBase holds the savedKey the draft began from.
   */
  private static final class Row {
    final String code;
    final String name;
    TextView currentRate;
    EditText field;
    Button submit;
    String saved;
    String savedKey;
    String savedLabel;
    String draft;
    String draftBase;

    Row(String code, String name) {
      this.code = code;
      this.name = name;
    }
  }
}
