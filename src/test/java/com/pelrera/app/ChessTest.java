/*
 * Drives the chess lobby under Robolectric against a StandInServer. Ana signs in and acts through
 * the UI, while Bea acts only through direct API calls made with her own token. Each game test
 * then checks that Bea's joins and leaves show up in Ana's screen. The last test checks the
 * settlement arithmetic of GrossFlightAmounts.chess directly, without the UI.
 */
package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.call;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static com.pelrera.stub.AppStart.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChessTest {
  private StandInServer server;
  private MainActivity ana;

  @Before
  public void start() throws Exception {
    // Each test gets a fresh server on port 0, and the app is launched against it; stop() shuts it
    // down after the test.
    server = StandInServer.start(0);
    ana = launch(server);
    signIn(ana, "Ana");
    find(ana, "home63.chess").performClick();
    // Setup ends only once the first table row exists, so every test may click chess.table.0 at
    // once.
    await(() -> find(ana, "chess.table.0") != null);
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Takes the first table's colour (0 white, 1 black) and sits without voice. */
  private void choose(int color) {
    find(ana, "chess.table.0").performClick();
    // clickOnItem picks by list position, so the colour dialog's item order must match the index
    // passed in.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(color);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
  }

  /** Waits for the table's next frame: the stream reads the table once a second. */
  private static void awaitFrame(java.util.function.BooleanSupplier condition) {
    await(() -> {
      // Each poll advances the main looper by one second, so the table's once-a-second read gets a
      // chance to run between checks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return condition.getAsBoolean();
    });
  }

  private String text(String tag) {
    return ((TextView) find(ana, tag)).getText().toString();
  }

  @Test
  public void joinsAsWhiteAndReceivesTheStakesWhenBlackLeaves() throws Exception {
    choose(0);
    // The players view appears only once Ana is seated, and checking for null first keeps text()
    // from casting a missing view.
    await(() -> find(ana, "chess.players") != null && text("chess.players").startsWith("Blancas: Ana (tú)"));
    String bea = token(server, "Bea");
    // Bea reads the first table's id from the API, the same table Ana picked in the UI, so both
    // act on one room.
    String room = call(server, bea, "/api/chess/tables", null).getJSONArray("tables").getJSONObject(0).getString("id");
    call(server, bea, "/api/chess/join", new JSONObject().put("roomId", room).put("color", "b"));
    awaitFrame(() -> text("chess.players").contains("Negras: Bea"));
    // With both seats taken, the position is shown in FEN; the assertion pins only the black back
    // rank of the initial setup.
    assertTrue(text("chess.position").startsWith("Posición: rnbqkbnr/"));
    call(server, bea, "/api/chess/leave", new JSONObject().put("roomId", room));
    // Bea leaving the running match gives Ana the stakes, 200, formatted as ChipDisplay shows
    // chips; the players line keeps both names afterwards.
    awaitFrame(() -> text("chess.result").equals("Partida terminada: recibes " + ChipDisplay.format(200) + "."));
    assertEquals("Blancas: Ana (tú)\nNegras: Bea", text("chess.players"));
    find(ana, "chess.leave").performClick();
    // Leaving returns Ana to the lobby list.
    await(() -> find(ana, "chess.table.0") != null);
  }

  @Test
  public void aTakenColourGetsTheRefusal() throws Exception {
    String bea = token(server, "Bea");
    String room = call(server, bea, "/api/chess/tables", null).getJSONArray("tables").getJSONObject(0).getString("id");
    // Bea takes black first, sending expectedVersion 1, so Ana's later choice of the same colour
    // must be refused.
    call(server, bea, "/api/chess/join", new JSONObject().put("roomId", room).put("color", "b").put("expectedVersion", 1));
    choose(1);
    await(() -> "Ese color ya está ocupado.".equals(ShadowToast.getTextOfLatestToast()));
    // A refused choice leaves Ana unseated, so no players view is built.
    assertNull(find(ana, "chess.players"));
  }

  @Test
  public void settlementOfATwoSeatMatch() {
    BigDecimal ten = BigDecimal.TEN, five = BigDecimal.valueOf(5), none = BigDecimal.ZERO;
    // The stake must be twice the refund.
    assertNull(GrossFlightAmounts.chess(ten, ten, five, five, 0, "w"));
    // With stake 10 and refund 5, seat 0 with outcome "w" gets the whole 10, outcome "b" gets 0,
    // and a draw at seat 1 gets the refund, 5.
    assertEquals(ten, GrossFlightAmounts.chess(ten, five, five, five, 0, "w"));
    assertEquals(BigDecimal.ZERO, GrossFlightAmounts.chess(ten, five, five, five, 0, "b"));
    assertEquals(five, GrossFlightAmounts.chess(ten, five, five, five, 1, "draw"));
    // With no outcome: no own side gives nothing to show, no opponent the whole stake.
    assertNull(GrossFlightAmounts.chess(ten, five, none, five, 0));
    // In the five-argument form, a missing opponent amount returns the whole 10. With both sides
    // at 5, seat 1 gets 5, the same as a draw.
    assertEquals(ten, GrossFlightAmounts.chess(ten, five, five, none, 0));
    assertEquals(five, GrossFlightAmounts.chess(ten, five, five, five, 1));
  }
}
