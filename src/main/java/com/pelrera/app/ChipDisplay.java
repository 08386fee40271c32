/*
 * Formats and parses chip amounts through one process-wide display rate. use() sets the shared
 * rate, and the format, amount and compact methods render units through it. input, maximumInput,
 * entered, chips and exceedsMaximum turn units into entry text and typed text back into units.
 * Showing multiplies by the rate's numerator and divides by its denominator, and reading does the
 * reverse, always in BigDecimal. transferUnits rescales stored amounts between money versions.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Amounts as the player sees them. The app counts in units (chips); the display rate shows them as
 * chips ("MN") or in a currency, where one unit is worth numerator/denominator of it. Chips group
 * thousands with dots ("12.500"); a currency shows two decimals after a comma ("12,50").
 */
final class ChipDisplay {
  /** A display currency. Equal rates have the same code, fraction and money version. */
  static final class Rate {
    /**
     * The fraction is kept as decimal strings and parsed into BigDecimal at each use; a zero
     * denominator makes value throw ArithmeticException, and a zero numerator makes reading back
     * throw.
     */
    final String code;
    final String numerator;
    final String denominator;
    final int moneyVersion;

    Rate(String code, String numerator, String denominator, int moneyVersion) {
      this.code = code;
      this.numerator = numerator;
      this.denominator = denominator;
      this.moneyVersion = moneyVersion;
    }

    /**
     * Only the code decides: any code other than "MN" counts as a currency, whatever the fraction
     * says.
     */
    boolean fixed() {
      return !"MN".equals(code);
    }

    /**
     * Rounds half up to cents: at numerator 1 and denominator 3, 5 units are 1.666… and show as
     * 1.67.
     */
    BigDecimal value(BigDecimal units) {
      return units.multiply(new BigDecimal(numerator))
          .divide(new BigDecimal(denominator), 2, RoundingMode.HALF_UP);
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof Rate)) return false;
      Rate rate = (Rate) other;
      return code.equals(rate.code) && numerator.equals(rate.numerator)
          && denominator.equals(rate.denominator) && moneyVersion == rate.moneyVersion;
    }

    @Override
    public int hashCode() {
      return Objects.hash(code, numerator, denominator, moneyVersion);
    }
  }

  static final Rate CHIPS = new Rate("MN", "1", "1", 1);
  /**
   * Volatile, so a rate set on one thread is seen by formatting on another; it starts as chips.
   */
  private static volatile Rate current = CHIPS;

  private ChipDisplay() {}

  static Rate currentRate() {
    return current;
  }

  /** Shows amounts at this rate from now on (the display currency the user chose). */
  static void use(Rate rate) {
    current = rate;
  }

  static boolean isForeign() {
    return current.fixed();
  }

  static String code() {
    return current.code;
  }

  /** The number alone, in the current rate. */
  static String format(long units) {
    return format(BigDecimal.valueOf(units));
  }

  static String format(BigDecimal units) {
    return number(current, units);
  }

  /** The number with its unit: "12.500 fichas" or "12,50 USD". */
  static String amount(long units) {
    return amount(current, units);
  }

  static String amount(BigDecimal units) {
    return withUnit(current, number(current, units));
  }

  static String amount(Rate rate, long units) {
    return withUnit(rate, number(rate, BigDecimal.valueOf(units)));
  }

  /** Short form without the unit: 12.500 becomes "12,5K" and 3.000.000 "3M". */
  static String compact(long units) {
    // The threshold is judged on the shown value, so in a currency it is the converted amount that
    // must reach 10.000.
    BigDecimal value = current.fixed() ? current.value(BigDecimal.valueOf(units)) : BigDecimal.valueOf(units);
    BigDecimal size = value.abs();
    // Below 10.000 the full number is shown, grouped and with decimals, instead of a short form.
    if (size.compareTo(BigDecimal.valueOf(10_000)) < 0) return number(current, BigDecimal.valueOf(units));
    boolean millions = size.compareTo(BigDecimal.valueOf(1_000_000)) >= 0;
    // Cuts to one decimal, then drops trailing zeros: 12.599 units give 12.5 and "12,5K", and
    // 3.000.000 gives 3.0, then "3M".
    BigDecimal shown = value.divide(BigDecimal.valueOf(millions ? 1_000_000 : 1_000), 1, RoundingMode.DOWN)
        .stripTrailingZeros();
    return shown.toPlainString().replace('.', ',') + (millions ? "M" : "K");
  }

  /** Entry text for the units, rounded to what the rate can show. In chips it is digits only. */
  static String input(Rate rate, long units) {
    if (!rate.fixed()) return Long.toString(units);
    // Rounds half up through Rate.value, unlike maximumInput, which rounds down.
    return rate.value(BigDecimal.valueOf(units)).toPlainString().replace('.', ',');
  }

  /** Entry text for a limit: rounded down, so that reading it back never passes the limit. */
  static String maximumInput(Rate rate, long units) {
    if (!rate.fixed()) return Long.toString(units);
    // Rounding down to cents keeps the text at or under the limit: at 1/3, a limit of 5 units
    // shows "1,66" where input would give "1,67".
    return BigDecimal.valueOf(units).multiply(new BigDecimal(rate.numerator))
        .divide(new BigDecimal(rate.denominator), 2, RoundingMode.DOWN).toPlainString().replace('.', ',');
  }

  /**
   * Typed text as a number. A comma is the decimal mark, and dots before it group thousands.
   * Throws NumberFormatException for text that is no amount, or a negative one.
   */
  static BigDecimal entered(String text) {
    // Spaces anywhere are removed. Without a comma a dot is read as the decimal point, so "12.5"
    // is 12.5, while "1.234,5" becomes 1234.5.
    String plain = text.trim().replace(" ", "");
    if (plain.contains(",")) plain = plain.replace(".", "").replace(',', '.');
    // Text that is not a number throws NumberFormatException here.
    BigDecimal value = new BigDecimal(plain);
    if (value.signum() < 0) throw new NumberFormatException("Negative amount");
    return value;
  }

  /** The units a typed value stands for at the rate, rounded down. Throws when out of range. */
  static long chips(Rate rate, BigDecimal value) {
    // In chips the fraction is cut off; longValueExact throws ArithmeticException when the result
    // does not fit in a long.
    if (!rate.fixed()) return value.setScale(0, RoundingMode.DOWN).longValueExact();
    // The inverse of Rate.value, rounded down: at 1/100, a typed 12.505 becomes 1250 units.
    return value.multiply(new BigDecimal(rate.denominator))
        .divide(new BigDecimal(rate.numerator), 0, RoundingMode.DOWN).longValueExact();
  }

  /** True when the typed text reads as more units than the maximum. */
  static boolean exceedsMaximum(Rate rate, String typed, long maximum) {
    BigDecimal value = entered(typed);
    // In chips the typed fraction is kept, so "10,5" exceeds a maximum of 10. Unreadable or
    // negative text throws NumberFormatException from entered.
    BigDecimal units = rate.fixed() ? value.multiply(new BigDecimal(rate.denominator))
        .divide(new BigDecimal(rate.numerator), 0, RoundingMode.DOWN) : value;
    return units.compareTo(BigDecimal.valueOf(maximum)) > 0;
  }

  /**
   * An amount counted in one money version, in the units of another. A unit of version 2 is a
   * fifth of one of version 1, so a cap of 1.000.000.000 becomes 5.000.000.000.
   */
  static long transferUnits(long amount, int fromVersion, int moneyVersion) {
    // Divides before multiplying, so going from version 2 to version 1 drops the remainder: 12
    // units become 2.
    return amount / scale(fromVersion) * scale(moneyVersion);
  }

  private static long scale(int moneyVersion) {
    // Any version other than 2 counts as 1.
    return moneyVersion == 2 ? 5 : 1;
  }

  private static String number(Rate rate, BigDecimal units) {
    // Chips keep up to two decimals and none when the value is whole: 12500 shows "12.500" and
    // 3.456 shows "3,46".
    if (!rate.fixed()) return grouped(units.setScale(Math.min(2, Math.max(0, units.stripTrailingZeros().scale())), RoundingMode.HALF_UP));
    return grouped(rate.value(units));
  }

  private static String withUnit(Rate rate, String number) {
    return number + (rate.fixed() ? " " + rate.code : " fichas");
  }

  /** Example: 1234567.5 becomes "1.234.567,5". */
  private static String grouped(BigDecimal value) {
    // The sign is handled apart, so the grouping never counts the minus as a digit.
    String plain = value.abs().toPlainString();
    int point = plain.indexOf('.');
    String whole = point < 0 ? plain : plain.substring(0, point);
    StringBuilder text = new StringBuilder(whole);
    // Dots go in from the right every three digits: "1234567" gets one at 4, giving "1234.567",
    // then one at 1, giving "1.234.567".
    for (int at = whole.length() - 3; at > 0; at -= 3) text.insert(at, '.');
    if (point >= 0) text.append(',').append(plain.substring(point + 1));
    return (value.signum() < 0 ? "-" : "") + text;
  }
}
