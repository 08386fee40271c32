/*
 * Checks the pure rules under the domino lobby, with no server: which table records are valid,
 * which seats can be offered, how chip amounts show and read in a display currency, and how a
 * slider's progress maps onto an amount range. table() builds a valid record that each case breaks
 * in one field. ChipDisplay.use changes a shared display rate, so the After step puts chips back
 * for the next test.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The rules the lobby's list, seats and amount fields rest on. */
@RunWith(RobolectricTestRunner.class)
public class DominoLobbyRulesTest {
  /**
   * A fresh random UUID each time, since a non-UUID id such as "mesa-1" is refused; version 1 and
   * stake 500 are the smallest valid-looking terms used here.
   */
  private static JSONObject table() throws Exception {
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("version", 1)
        .put("capacity", 4).put("maxPip", 9).put("stake", 500).put("passFee", 0);
  }

  @After
  public void chips() {
    ChipDisplay.use(ChipDisplay.CHIPS);
  }

  @Test
  public void onlyConsistentTablesAreValid() throws Exception {
    assertTrue(DominoLobby.valid(table()));
    assertFalse(DominoLobby.valid(table().put("id", "mesa-1")));
    assertFalse(DominoLobby.valid(table().put("version", 0)));
    assertFalse(DominoLobby.valid(table().put("stake", -1)));
    // An unknown game deals no hand.
    assertFalse(DominoLobby.valid(table().put("maxPip", 7)));
    // A named variant keeps the table valid even though maxPip 7 alone is refused.
    assertTrue(DominoLobby.valid(table().put("variant", "longana")));
    // A stack's minimum covers the stake and its maximum the minimum.
    assertTrue(DominoLobby.valid(table().put("stackMode", true).put("minBuyIn", 500).put("maxBuyIn", 900)));
    // A minimum buy-in of 400 is below the 500 stake, so the table is invalid.
    assertFalse(DominoLobby.valid(table().put("stackMode", true).put("minBuyIn", 400).put("maxBuyIn", 900)));
    assertFalse(DominoLobby.valid(table().put("stackMode", true).put("minBuyIn", 500).put("maxBuyIn", 499)));
    // Four stakes must stay within 2^53 - 1.
    assertFalse(DominoLobby.valid(table().put("stake", 9_007_199_254_740_991L / 3)));
  }

  @Test
  public void seatsAreOfferedOnlyWhenThePlayersAddUp() throws Exception {
    // One player listed at seat 0 matches count 1, so the list and the count agree.
    JSONObject table = table().put("canJoin", true).put("count", 1)
        .put("players", new JSONArray().put(new JSONObject().put("seat", 0)));
    assertFalse(DominoLobby.seatAvailable(table, 0));
    assertTrue(DominoLobby.seatAvailable(table, 3));
    // Capacity 4 gives seats 0 to 3, so seat 4 is out of range.
    assertFalse(DominoLobby.seatAvailable(table, 4));
    // Count 2 with only one listed player no longer adds up, so even the free seat 3 is withheld.
    assertFalse(DominoLobby.seatAvailable(table.put("count", 2), 3));
    // Mode 11 seats its entrants itself.
    JSONObject longana = table().put("variant", "longana").put("canJoin", true).put("count", 0)
        .put("players", new JSONArray()).put("automaticSeat", 2);
    // With automaticSeat 2, only AUTOMATIC_SEAT or that exact seat is accepted; picking seat 1 is
    // refused.
    assertTrue(DominoLobby.entrySeatAvailable(longana, DominoLobby.AUTOMATIC_SEAT));
    assertFalse(DominoLobby.entrySeatAvailable(longana, 1));
    assertTrue(DominoLobby.entrySeatAvailable(longana, 2));
  }

  @Test
  public void amountsShowAndReadAtTheDisplayRate() {
    // In the default chip display, thousands take a dot and compact form abbreviates 12.500 to
    // 12,5K.
    assertEquals("12.500 fichas", ChipDisplay.amount(12_500));
    assertEquals("12,5K", ChipDisplay.compact(12_500));
    // One chip is a cent of a dollar: typed dollars become whole chips, rounded down.
    ChipDisplay.Rate dollars = new ChipDisplay.Rate("USD", "1", "100", 1);
    ChipDisplay.use(dollars);
    assertEquals("1.234,56 USD", ChipDisplay.amount(123_456));
    EditText field = new EditText(RuntimeEnvironment.getApplication());
    ChipInput.bind(field);
    assertTrue(ChipInput.decimal(field));
    field.setText("12,345");
    // 12,345 USD is 1234,5 cents; the half chip is dropped, giving 1234, and the adjustment
    // message tells the user 12,34 will be used.
    assertEquals(1234, ChipInput.read(field, -1));
    assertEquals("Se usará 12,34 USD.", ChipInput.adjustment(dollars, "12,345"));
    // The field holds 1234 chips, above the 1000 maximum, so it is rewritten to 10,00 USD and true
    // reports the change; a null field has nothing to review.
    assertTrue(ChipInput.reviewMaximum(field, 1000));
    assertEquals("10,00", field.getText().toString());
    assertFalse(ChipInput.reviewMaximum(null, 1000));
    field.setText("doce");
    assertEquals(-1, ChipInput.read(field, -1));
  }

  @Test
  public void sliderProgressMapsOntoTheRange() {
    // Progress is the offset from the minimum: 600 − 100 = 500, and amount adds it back, 100 + 500
    // = 600.
    assertEquals(500, NativeControls.progress(100, 1100, 600));
    assertEquals(600, NativeControls.amount(100, 1100, 500));
    assertEquals(1100, NativeControls.amount(100, 1100, 1000));
    // When the minimum equals the maximum the range is empty and progress is 0.
    assertEquals(0, NativeControls.progress(100, 100, 100));
  }
}
