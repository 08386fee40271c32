/*
 * Checks the pure rules behind the domino table against hand-built JSON snapshots: which ends of
 * the line a tile fits, which seat occupancy belongs to a user, how many returns from away are
 * counted, which pass-payment notice a seat sees, and the delays for table re-reads and action
 * retries. Only the recovery counter needs an app context; every other check calls a static method
 * with no server.
 */
package com.pelrera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the domino table's jobs rest on: where a tile fits, whose seat it is, pass notices. */
@RunWith(RobolectricTestRunner.class)
public class DominoRulesTest {
  /**
   * A fixed occupancy id that the player entries below carry, so the expected value of occupancy
   * can be compared exactly.
   */
  private static final String SEAT = "11111111-2222-4333-8444-555555555555";

  @Test
  public void aTileFitsTheEndsItMatchesAndAnEmptyLineTakesAnyAtItsStart() throws Exception {
    // The line holds one tile, 3-5, so its open ends are 3 at index 0 and 5 at index 1.
    JSONObject table = new JSONObject("{board:[{first:3,second:5}],ends:[3,5]}");
    // A 5-3 tile matches both open values, so both ends report true; 6-5 matches only the 5 end,
    // and 6-6 matches neither.
    assertArrayEquals(new boolean[] {true, true}, DominoPreview.fits(table, 5, 3));
    assertArrayEquals(new boolean[] {false, true}, DominoPreview.fits(table, 6, 5));
    assertArrayEquals(new boolean[] {false, false}, DominoPreview.fits(table, 6, 6));
    // With an empty board only index 0 comes back true, so the first tile goes to the start
    // whatever its values.
    assertArrayEquals(new boolean[] {true, false}, DominoPreview.fits(new JSONObject("{board:[]}"), 6, 6));
  }

  @Test
  public void theSeatIsTheActorsOnlyWhileSeatedAndItsReturnsAreCounted() throws Exception {
    // The object is left unclosed so that each snapshot below can append its own fields before the
    // closing brace.
    String player = "{seat:1,userId:'ana',seatOccupancyId:'" + SEAT + "'";
    JSONObject away = new JSONObject("{id:'r',yourSeat:1,away:true,players:[" + player + "}]}");
    JSONObject back = new JSONObject("{id:'r',yourSeat:1,players:[" + player + ",standAfterHand:true}]}");
    // The occupancy id is returned only when the snapshot's yourSeat is the seat that this user's
    // entry holds.
    assertEquals(SEAT, DominoSeatRecovery.occupancy(back, "ana"));
    assertEquals("", DominoSeatRecovery.occupancy(back, "beto"));
    // A yourSeat of -1 means the actor is not seated, so even a matching user entry yields the
    // empty string.
    assertEquals("", DominoSeatRecovery.occupancy(new JSONObject("{yourSeat:-1,players:[" + player + "}]}"), "ana"));
    // A null snapshot gives the empty string from occupancy but null from player.
    assertEquals("", DominoSeatRecovery.occupancy(null, "ana"));
    assertNull(DominoSeatRecovery.player(null, "ana"));

    DominoSeatRecovery recovery = new DominoSeatRecovery(RuntimeEnvironment.getApplication());
    // An away snapshot counts no return; the first seated snapshot after it counts one, and the
    // same snapshot again keeps the count at 1.
    assertEquals(0, recovery.record("ana", away));
    assertEquals(1, recovery.record("ana", back));
    assertEquals(1, recovery.record("ana", back));
  }

  @Test
  public void passNoticesNameWhatThisSeatPaidOrReceived() throws Exception {
    JSONObject payment = new JSONObject("{payerSeat:0,receiverSeat:1,amount:50}");
    // The payer is told what they paid and the receiver what they received; seat 2, which is
    // neither, gets null.
    assertEquals("Pagaste " + ChipDisplay.amount(50) + " por pasar.", DominoOnline.passPaymentNotice(payment, 0));
    assertEquals("Recibiste " + ChipDisplay.amount(50) + " por un pase.", DominoOnline.passPaymentNotice(payment, 1));
    assertNull(DominoOnline.passPaymentNotice(payment, 2));
    // A zero amount with fractionAccrued tells the receiver that the fraction went to their
    // balance.
    assertEquals("La fracción del pase se acumuló en tu saldo.", DominoOnline.passPaymentNotice(
        new JSONObject("{payerSeat:0,receiverSeat:1,amount:0,fractionAccrued:true}"), 1));
    // A zero amount without an accrued fraction gives no notice at all.
    assertNull(DominoOnline.passPaymentNotice(new JSONObject("{payerSeat:0,receiverSeat:1,amount:0}"), 0));
  }

  @Test
  public void readsAndReplaysBackOffAndCap() {
    // From 2_500 at zero attempts to 10_000 at two, the delay grows fourfold over two steps;
    // 30_000 is reached by the fifth attempt in the waiting phase.
    assertEquals(2_500, DominoRecoveryPolicy.fullReadDelay("playing", 0, true));
    assertEquals(10_000, DominoRecoveryPolicy.fullReadDelay("playing", 2, true));
    assertEquals(30_000, DominoRecoveryPolicy.fullReadDelay("waiting", 5, true));
    // With the last flag false, the first delay is 15_000 rather than 2_500.
    assertEquals(15_000, DominoRecoveryPolicy.fullReadDelay("playing", 0, false));
    assertEquals(1_000, DominoRecoveryPolicy.actionRetryDelay(1));
    // An action retry waits 1_000 after the first attempt, and by the ninth it is held at 15_000.
    assertEquals(15_000, DominoRecoveryPolicy.actionRetryDelay(9));
  }
}
