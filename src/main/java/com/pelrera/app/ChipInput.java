/*
 * Binds amount fields to a display rate and keeps the bindings in a weak map keyed by field, so a
 * field that is dropped is not held by it. bind stores the rate and, the first time only, adds a
 * TextWatcher that calls report after each edit. report combines the rounding note from adjustment
 * with the live maximum and hands the line to the field's listener. set and read go through
 * ChipDisplay's input and chips at the field's own rate, so a field keeps its rate even when the
 * display currency changes later.
 */
package com.pelrera.app;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Amount fields: a field is bound to a display rate, shows units in it and reads what is typed
 * back as units. A currency field takes decimals with a comma; what cannot be paid exactly is
 * rounded down to whole units, and the field's adjustment line says so.
 */
final class ChipInput {
  /**
   * Per field: the rate fixed at bind time, the optional live maximum, and the adjustment
   * listener, which does nothing until onAdjustment sets one.
   */
  private static final class Binding {
    final ChipDisplay.Rate rate;
    LongSupplier maximum;
    Consumer<String> adjustment = text -> { };

    Binding(ChipDisplay.Rate rate) {
      this.rate = rate;
    }
  }

  private static final Map<EditText, Binding> BINDINGS = new WeakHashMap<>();

  private ChipInput() {}

  /** Binds the field to the current display rate. */
  static void bind(EditText field) {
    bind(field, ChipDisplay.currentRate());
  }

  static void bind(EditText field, ChipDisplay.Rate rate) {
    // Rebinding replaces the whole binding, so a maximum or listener set before is dropped; only
    // the watcher stays.
    boolean known = BINDINGS.containsKey(field);
    Binding binding = new Binding(rate);
    BINDINGS.put(field, binding);
    // Chips fields keep whatever input type they had; only currency fields get the decimal keypad
    // limited to digits, comma and dot.
    if (rate.fixed()) {
      field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      field.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
    }
    // The watcher is added once per field, so rebinding never stacks listeners.
    if (known) return;
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable text) {
        report(field);
      }
    });
  }

  static ChipDisplay.Rate rate(EditText field) {
    Binding binding = BINDINGS.get(field);
    // An unbound field reads and shows at the current display rate.
    return binding == null ? ChipDisplay.currentRate() : binding.rate;
  }

  static void set(EditText field, long units) {
    field.setText(ChipDisplay.input(rate(field), units));
    // Puts the caret after the new text.
    field.setSelection(field.length());
  }

  /** The units typed, or the fallback when the text is empty or no amount. */
  static long read(EditText field, long fallback) {
    return read(rate(field), field.getText().toString(), fallback);
  }

  static long read(ChipDisplay.Rate rate, String raw, long fallback) {
    // Blank text gives the fallback here; unreadable, negative or out-of-range text gives it
    // through the catch.
    if (raw.trim().isEmpty()) return fallback;
    try {
      return ChipDisplay.chips(rate, ChipDisplay.entered(raw));
    } catch (NumberFormatException | ArithmeticException unreadable) {
      return fallback;
    }
  }

  /** Keypad text as it shows in a currency: "1234,5" becomes "1.234,5 USD". */
  static String padText(ChipDisplay.Rate rate, String raw) {
    int comma = raw.indexOf(',');
    String whole = comma < 0 ? raw : raw.substring(0, comma);
    StringBuilder text = new StringBuilder(whole.isEmpty() ? "0" : whole);
    // Only the whole part is grouped; the comma and what follows stay as typed, and an empty whole
    // part shows as "0", so ",5" shows "0,5" and the code.
    for (int at = text.length() - 3; at > 0; at -= 3) text.insert(at, '.');
    return text + (comma < 0 ? "" : raw.substring(comma)) + " " + rate.code;
  }

  /** "" when the typed value is paid exactly; otherwise what will be used instead. */
  static String adjustment(ChipDisplay.Rate rate, String raw) {
    // A -1 marks unreadable text, for which no line is shown.
    long units = read(rate, raw, -1);
    if (units < 0 || !rate.fixed()) return "";
    BigDecimal typed = ChipDisplay.entered(raw);
    // compareTo ignores scale, so "12,5" and 12.50 count as equal. At 1/100, "12,505" reads as
    // 1250 units, paid as 12.50, so the line says that amount will be used.
    BigDecimal paid = rate.value(BigDecimal.valueOf(units)).setScale(2, RoundingMode.HALF_UP);
    return paid.compareTo(typed) == 0 ? "" : "Se usará " + ChipDisplay.amount(rate, units) + ".";
  }

  /**
   * A live upper limit for the field; a negative value means there is none now. Above it the
   * adjustment line names the maximum.
   */
  static void maximum(EditText field, LongSupplier maximum) {
    binding(field).maximum = maximum;
  }

  /**
   * Lowers an amount above the maximum to it and returns true, so the player can look again.
   * A missing field is never adjusted.
   */
  static boolean reviewMaximum(EditText field, long maximum) {
    // Unreadable text reads as -1, which is never above a non-negative maximum, so that text is
    // left alone.
    if (field == null || maximum < 0 || read(field, -1) <= maximum) return false;
    set(field, maximum);
    return true;
  }

  static boolean clampMaximum(EditText field, long maximum) {
    return reviewMaximum(field, maximum);
  }

  static boolean decimal(EditText field) {
    return rate(field).fixed();
  }

  /** The listener hears the adjustment line now and after every change ("" = none). */
  static void onAdjustment(EditText field, Consumer<String> listener) {
    binding(field).adjustment = listener;
    report(field);
  }

  static String unit(EditText field) {
    ChipDisplay.Rate rate = rate(field);
    return rate.fixed() ? rate.code : "fichas";
  }

  static String amount(EditText field, long units) {
    return ChipDisplay.amount(rate(field), units);
  }

  private static Binding binding(EditText field) {
    // Binding lazily at the current rate also adds the watcher, so later edits report.
    if (!BINDINGS.containsKey(field)) bind(field);
    return BINDINGS.get(field);
  }

  private static void report(EditText field) {
    Binding binding = binding(field);
    String raw = field.getText().toString();
    String text = adjustment(binding.rate, raw);
    // The supplier is asked at every report, so a moving limit shows up on the next edit.
    long maximum = binding.maximum == null ? -1 : binding.maximum.getAsLong();
    // The rounding note wins; the maximum is named only when the amount is paid exactly and is
    // above it.
    if (text.isEmpty() && maximum >= 0 && read(binding.rate, raw, -1) > maximum) {
      text = "El máximo es " + ChipDisplay.amount(binding.rate, maximum) + ".";
    }
    binding.adjustment.accept(text);
  }
}
