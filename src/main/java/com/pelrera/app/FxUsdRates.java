/*
 * Parses the server's rate snapshot into Quote objects and checks rate requests saved on the
 * device. read() rejects anything that is not fxVersion 2. normalize() turns typed or received
 * text into one canonical decimal, which both Quote and pending() rely on. pending() accepts a
 * stored request only when every field it checks passes. A snapshot keeps a map from code to
 * Quote, read through get().
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A union's exchange rates as the server reports them: for each code, how many units of it
 * one USD buys ("MN" counts chips). USD is always 1. The snapshot is {fxVersion: 2, version,
 * rates: {code: decimal text}}; fxVersion 1 is the old server, whose rates counted chips per unit.
 */
final class FxUsdRates {
  /**
   * Written as a regex alternation: split on "|" it lists the codes, and matches() against it
   * accepts exactly one of them.
   */
  private static final String CODES = "USD|MN|EUR|RUB|BRL";

  /** The snapshot's version; every saved rate raises it by one. */
  final long version;
  /**
   * Holds only those codes of CODES that the response carried.
   */
  private final Map<String, Quote> quotes = new HashMap<>();

  private FxUsdRates(long version) {
    this.version = version;
  }

  /** One saved rate. */
  static final class Quote {
    /** The rate as a canonical '.' decimal, as normalize() writes it. */
    final String decimal;
    private final String code;

    private Quote(String code, String decimal) {
      this.code = code;
      this.decimal = decimal;
    }

    /** Changes whenever the saved rate of this code changes. */
    String key() {
      // Example: code EUR with rate 1.1 gives "EUR=1.1".
      return code + "=" + decimal;
    }

    /** The rate as shown to the user, with a decimal comma. */
    String label() {
      return decimal.replace('.', ',');
    }
  }

  /** A stored rate request not yet confirmed, and the protocol it was written for. */
  static final class Pending {
    final JSONObject payload;
    final int fxVersion;

    private Pending(JSONObject payload, int fxVersion) {
      this.payload = payload;
      this.fxVersion = fxVersion;
    }
  }

  /** Null when the response is no snapshot of this protocol or holds a rate that is not valid. */
  static FxUsdRates read(JSONObject response) {
    JSONObject rates = response == null ? null : response.optJSONObject("rates");
    // A response with no fxVersion counts as 0 and is rejected like fxVersion 1.
    if (protocol(response) != 2 || rates == null
        || !TableManagementPolicy.integer(response.opt("version"), 0)) {
      return null;
    }
    FxUsdRates snapshot = new FxUsdRates(response.optLong("version"));
    for (String code : CODES.split("\\|")) {
      // A missing code is left out, but a code present with a bad value rejects the whole
      // snapshot; codes outside CODES are ignored.
      if (!rates.has(code)) continue;
      String decimal = normalize(rates.optString(code));
      // USD must read exactly 1 after normalizing, so "1,0" passes and "1.5" fails.
      if (decimal == null || "USD".equals(code) && !"1".equals(decimal)) return null;
      snapshot.quotes.put(code, new Quote(code, decimal));
    }
    return snapshot;
  }

  /** The response's fxVersion, 0 when it has none. */
  static int protocol(JSONObject response) {
    return response == null ? 0 : response.optInt("fxVersion", 0);
  }

  /** The canonical '.' decimal of a rate typed with ',' or '.', or null unless it is above 0. */
  static String normalize(String raw) {
    // Example: " 2,50 " becomes "2.50", then 2.5, written "2.5"; "100" stays "100" because
    // toPlainString avoids exponent form. Negative, empty or exponent text fails the pattern, and
    // zero fails the sign check.
    String text = raw == null ? "" : raw.trim().replace(',', '.');
    if (!text.matches("[0-9]{1,30}(\\.[0-9]{1,30})?")) return null;
    BigDecimal value = new BigDecimal(text);
    return value.signum() > 0 ? value.stripTrailingZeros().toPlainString() : null;
  }

  /** Null for null; a stored request that is not a valid one of either protocol also gives null. */
  static Pending pending(JSONObject stored) {
    if (stored == null) return null;
    // A missing fxVersion reads 0 and fails the check below.
    int fxVersion = stored.optInt("fxVersion");
    String code = stored.optString("code");
    String rate = stored.optString("rate");
    // The rate must already be canonical: "2.5" passes, while "2.50" and "2,5" do not.
    boolean valid = (fxVersion == 1 || fxVersion == 2) && code.matches(CODES)
        && rate.equals(normalize(rate))
        && TableManagementPolicy.integer(stored.opt("expectedVersion"), 0)
        && ClubProfilePolicy.uuid(stored.optString("requestId"));
    // The whole stored object is kept as the payload.
    return valid ? new Pending(stored, fxVersion) : null;
  }

  /** The rate of code, or null when it has none. */
  Quote get(String code) {
    return quotes.get(code);
  }
}
