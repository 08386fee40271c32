/*
 * Collects the PIN rules of private tables: the format, the table's requiresPin flag, the badge
 * text, the input's setup and the server's refusal code.
 */
package com.pelrera.app;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONObject;

/** A private table's four-digit PIN: its format, the table's flags and the server's refusal. */
final class TablePinAccess {
  private TablePinAccess() {}

  static boolean valid(String pin) {
    // matches() covers the whole string, so "1234" passes while "123", "12345" and " 1234" fail.
    return pin != null && pin.matches("[0-9]{4}");
  }

  /** The table asks for a PIN before a seat (and before watching, unless canWatchWithoutPin). */
  static boolean locked(JSONObject table) {
    return table != null && table.optBoolean("requiresPin");
  }

  /** Appended to a table's rules line: "" for an open table. */
  static String badge(JSONObject table) {
    return locked(table) ? " · Privada" : "";
  }

  static void configure(EditText input) {
    // A numeric password field masks the digits. The filter caps the length at four but does not
    // require four; valid() checks that.
    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
  }

  /** A table read or write was refused because this user has not unlocked the table. */
  static boolean required(NativeApi.ApiError error) {
    // Both error and its data may be null, and either case gives false.
    return error != null && error.data != null && "TABLE_PIN_REQUIRED".equals(error.data.optString("code"));
  }
}
