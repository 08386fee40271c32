/*
 * Decides from an exchanges answer whether a club's transfers skip the balance limit.
 */
package com.pelrera.app;

import org.json.JSONObject;

/** What the club tools read about a union's principal club. */
final class PrincipalClubView {
  private PrincipalClubView() {}

  /**
   * True when the exchanges read is for this club and the server marks it as the principal club,
   * whose transfers have no balance limit.
   */
  static boolean unlimitedTransfer(JSONObject data, String clubId) {
    // Three things must agree: the answer's clubId, the principal club's clubId and a JSON true
    // for unlimitedTransfer. A null answer, a missing principalClub or a string "true" all give
    // false, and clubId must not be null.
    JSONObject principal = data == null ? null : data.optJSONObject("principalClub");
    return principal != null && clubId.equals(data.optString("clubId"))
        && clubId.equals(principal.optString("clubId"))
        && Boolean.TRUE.equals(principal.opt("unlimitedTransfer"));
  }
}
