/*
 * Pins two decision helpers that read server JSON to decide whether a club feature shows, with no
 * server or UI.
 */
package com.pelrera.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClubToolsRulesTest {
  @Test
  public void earningsScopeNeedsThisClubActorAndLevel() throws Exception {
    JSONObject data = new JSONObject().put("clubId", "c1").put("earningsScope",
        new JSONObject().put("clubId", "c1").put("userId", "u1").put("level", "club"));
    // The scope matches only with the same club and user, level "club", and the boolean false;
    // changing any one of them fails the match.
    assertTrue(DailyEarningsView.clubScope(data, "c1", "u1", false));
    assertFalse(DailyEarningsView.clubScope(data, "c1", "u1", true));
    assertFalse(DailyEarningsView.clubScope(data, "c1", "u2", false));
    assertFalse(DailyEarningsView.clubScope(data, "c2", "u1", false));
    // The history clears its earnings by painting null.
    assertFalse(DailyEarningsView.clubScope(null, "c1", "u1", false));
  }

  @Test
  public void unlimitedTransferOnlyForThePrincipalClubItself() throws Exception {
    JSONObject data = new JSONObject().put("clubId", "c1").put("principalClub",
        new JSONObject().put("clubId", "c1").put("unlimitedTransfer", true));
    // Unlimited transfer needs the principal club to be the club asked about and the flag to be a
    // JSON boolean; the string "true" is refused.
    assertTrue(PrincipalClubView.unlimitedTransfer(data, "c1"));
    assertFalse(PrincipalClubView.unlimitedTransfer(data, "c2"));
    data.getJSONObject("principalClub").put("unlimitedTransfer", "true");
    assertFalse(PrincipalClubView.unlimitedTransfer(data, "c1"));
  }
}
