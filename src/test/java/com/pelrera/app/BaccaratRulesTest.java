/*
 * Unit checks of the shared baccarat layout's placement and roster slots, and of the scene's card
 * totals, built from JSON frames without an activity.
 */
package com.pelrera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The table's placements and the hand's totals. */
public class BaccaratRulesTest {
  @Test
  public void placementPutsTheBankAndPointOppositeAndKeepsAWatchersSides() {
    // One Placement serves all three calls, because the later assertions depend on what the
    // earlier calls saw.
    BaccaratSharedLayout.Placement placement = new BaccaratSharedLayout.Placement();
    String[] players = {"a", "b", "c"};
    // The bank's own player sits at the bottom, the Point across; the third only in the roster.
    assertArrayEquals(new int[] {0, 3, -1}, placement.resolve("room", players, 0, 0, 1));
    // A watcher keeps each player on the side it saw: the Point becomes the bank on its side.
    assertArrayEquals(new int[] {0, 3, -1}, placement.resolve("room", players, -1, 1, 0));
    // Another room starts again, with the bank at the top for a watcher.
    assertArrayEquals(new int[] {-1, 3, 0}, placement.resolve("other", players, -1, 1, 2));
    // Roster slots spread the seats over both columns, counted from the user's seat.
    assertEquals(11, BaccaratSharedLayout.rosterSlot(2, 2, 4));
    assertEquals(0, BaccaratSharedLayout.rosterSlot(0, 2, 4));
  }

  @Test
  public void totalsCountModTenAndStayHiddenWithAHiddenCard() throws Exception {
    // The bank cards K, 9 and 5 count 0 + 9 + 5 = 14, which is the expected "4" mod ten. The point
    // side's JSONObject.NULL card is its hidden card, so its expected total is "".
    JSONObject round = new JSONObject().put("id", "r").put("dealNumber", 1)
        .put("bankCards", new JSONArray().put(card("K")).put(card("9")).put(card("5")))
        .put("pointCards", new JSONArray().put(card("A")).put(JSONObject.NULL));
    // Both seats are JSONObject.NULL, so the scene is built with no players seated.
    JSONObject room = new JSONObject().put("id", "room").put("name", "Mesa").put("version", 3)
        .put("capacity", 2).put("phase", "cards").put("serverNow", 0).put("bankSeat", 0).put("pointSeat", 1)
        .put("players", new JSONArray().put(JSONObject.NULL).put(JSONObject.NULL)).put("round", round);
    BaccaratSharedScene scene = new BaccaratSharedScene(room);
    assertEquals("4", scene.bankCards.score());
    assertEquals("", scene.pointCards.score());
  }

  private static JSONObject card(String rank) throws Exception {
    return new JSONObject().put("rank", rank).put("suit", "S");
  }
}
