/*
 * Turns settlement data into gross payout amounts. award and pass read whole units from a JSON
 * result and return -1 when they reject it. chess and baccarat compute one seat's gross as a
 * BigDecimal and return null when they reject it. decimal is the shared parser, and MAX caps every
 * value it accepts and every baccarat gross.
 */
package com.pelrera.app;

import java.math.BigDecimal;

import org.json.JSONObject;

final class GrossFlightAmounts {
  /**
   * 2^53 − 1, the largest integer a double holds exactly.
   */
  private static final BigDecimal MAX = BigDecimal.valueOf(9007199254740991L);

  static long award(JSONObject result, long stake) {
    BigDecimal gross = result == null ? null : decimal(result.opt("grossAmount"));
    // The gross must cover the stake: grossAmount "50" with stake 40 returns 50, and with stake 60
    // returns -1.
    if (gross == null || stake < 0 || gross.compareTo(BigDecimal.valueOf(stake)) < 0) {
      return -1;
    }
    try {
      // This throws only for a nonzero fraction, so "50.5" yields -1 while "50.0" yields 50.
      return gross.longValueExact();
    } catch (ArithmeticException bounded) {
      return -1;
    }
  }

  static long pass(JSONObject result) {
    if (result == null) {
      return -1;
    }
    BigDecimal credit = decimal(result.opt(
        result.has("grossAmount") ? "grossAmount" : "debit"));
    try {
      return credit != null && credit.signum() > 0
          ? credit.longValueExact() : -1;
    } catch (ArithmeticException bounded) {
      return -1;
    }
  }

  static BigDecimal chess(BigDecimal staked, BigDecimal refund,
      BigDecimal white, BigDecimal black, int seat) {
    return chess(staked, refund, white, black, seat, "");
  }

  static BigDecimal chess(BigDecimal staked, BigDecimal refund,
      BigDecimal white, BigDecimal black, int seat, String outcome) {
    if (staked == null || refund == null || white == null || black == null
        || staked.compareTo(refund.add(refund)) != 0) {
      return null;
    }
    if ("w".equals(outcome) || "b".equals(outcome)) {
      boolean winner = "w".equals(outcome) ? seat == 0 : seat == 1;
      return winner ? staked : BigDecimal.ZERO;
    }
    if ("draw".equals(outcome)) {
      return refund;
    }
    BigDecimal mine = seat == 0 ? white : black;
    BigDecimal theirs = seat == 0 ? black : white;
    // With no explicit outcome, balances decide: seat 1 with white 0 and black 5 gets the whole
    // stake, and when both are positive it gets the refund.
    if (mine.signum() <= 0) return null;
    return theirs.signum() <= 0 ? staked : refund;
  }

  static BigDecimal baccarat(String outcome, int bankSeat, int seat,
      long bankStake, long pointStake) {
    if (!"bank".equals(outcome) && !"point".equals(outcome)) return null;
    // The bank seat gains only on a bank outcome and the other seats only on point; every other
    // combination gets zero.
    long side = "bank".equals(outcome)
        && seat == bankSeat ? bankStake
        : "point".equals(outcome) && seat != bankSeat
        ? pointStake : 0;
    if (side < 0) return null;
    BigDecimal gross = BigDecimal.valueOf(side)
        .multiply(BigDecimal.valueOf(2));
    return gross.compareTo(MAX) <= 0 ? gross : null;
  }

  private static BigDecimal decimal(Object value) {
    if (!(value instanceof Number) && !(value instanceof String)) {
      return null;
    }
    String text = value.toString();
    // Rejects signs, exponents and Double renderings such as "1.0E10", and allows at most 16
    // integer and 12 fraction digits.
    if (!text.matches("[0-9]{1,16}(?:\\.[0-9]{1,12})?")) {
      return null;
    }
    try {
      BigDecimal gross = new BigDecimal(text);
      return gross.compareTo(MAX) <= 0 ? gross : null;
    } catch (NumberFormatException malformed) {
      return null;
    }
  }
}
