package com.pelrera.app;

import static com.pelrera.stub.AppStart.controller;
import static com.pelrera.stub.AppStart.drawn;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.rotate;
import static com.pelrera.stub.AppStart.signIn;
import static com.pelrera.stub.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The domino table played from the lobby by Ana in the app, against Beto over plain HTTP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DominoTableTest {
  private StandInServer server;
  private MainActivity activity;
  private ActivityController<MainActivity> screen;
  /**
   * Session tokens for the two players, plus the id of the table Beto creates in open, which every
   * table read uses.
   */
  private String ana, beto, room;

  @Before
  public void open() throws Exception {
    System.setProperty("standin.domino.seed", "7");
    server = StandInServer.start(0);
    screen = controller(server);
    activity = screen.get();
    signIn(activity, "Ana");
    ana = token("Ana");
    beto = token("Beto");
    // Beto creates a two-seat table with a stake of 100; its id is read from the create response.
    room = post(beto, "create", new JSONObject().put("name", "Mesa Beto").put("capacity", 2)
        .put("maxPip", 9).put("stake", 100)).getJSONObject("table").getString("id");
    // The table's row appears only after the lobby's first read, so the test waits for it before
    // tapping it.
    find(activity, "home63.domino").performClick();
    await(() -> find(activity, "lobby.domino.table." + room) != null);
    find(activity, "lobby.domino.table." + room).performClick();
  }

  @After
  public void close() {
    server.stop();
    // turnMs is set by only one test; clearing it here keeps that short turn from carrying into
    // the next test.
    System.clearProperty("standin.domino.turnMs");
  }

  @Test
  public void sitsAtAChosenSeatAndBackLeavesIt() throws Exception {
    await(() -> find(activity, "lobby.domino.seat." + room + ".1") != null);
    find(activity, "lobby.domino.seat." + room + ".1").performClick();
    // The seat tap is followed by a voice prompt, and the neutral button joins without voice.
    answer(DialogInterface.BUTTON_NEUTRAL); // "Sin voz"
    await(() -> shows("Esperando jugadores · 1/2"));
    assertEquals(1, table(beto).getInt("count"));
    assertEquals(1, table(ana).getInt("yourSeat"));

    // Back from a table where the hand has not started frees the seat, so Beto's count returns to
    // 0.
    activity.onBackPressed();
    await(() -> find(activity, "lobby.domino.scroll") != null);
    assertEquals(0, table(beto).getInt("count"));
  }

  @Test
  public void watchesATableThenSitsFromIt() throws Exception {
    join(beto, 0);
    await(() -> find(activity, "lobby.domino.watch") != null);
    find(activity, "lobby.domino.watch").performClick();
    await(() -> find(activity, "domino.seat.1") != null);
    // A spectator is never offered the stand-after-hand button.
    assertEquals(View.GONE, find(activity, "domino.stand-after-hand").getVisibility());

    find(activity, "domino.seat.1").performClick();
    // When the seat is taken from the watch view, a stake confirmation comes first and the voice
    // prompt second.
    answer(DialogInterface.BUTTON_POSITIVE); // "Entrar": the stake is reserved
    answer(DialogInterface.BUTTON_NEUTRAL);
    await(() -> table(ana).optInt("yourSeat") == 1 && find(activity, "domino.hand.0") != null);
    assertEquals("playing", table(beto).getString("phase"));
  }

  @Test
  public void playsTilesAndPassesToTheEndOfTheHandThenAsksForAnother() throws Exception {
    seatBoth();
    // Index 0 counts Ana's plays and index 1 her passes; the final assertion needs the deal to
    // give her at least one of each.
    int[] moves = new int[2]; // Ana's plays and passes
    while ("playing".equals(table(ana).getString("phase"))) {
      JSONObject seen = table(ana);
      // Seat 1 is Ana's, so any other turn is Beto's and is played over HTTP.
      if (seen.getInt("turnSeat") != 1) {
        move(beto, table(beto));
      } else {
        long version = seen.getLong("version");
        // The app shows this very turn: its hand has the server's tiles and takes taps.
        int tiles = seen.getJSONArray("hand").length();
        // The wait ends only when the app shows exactly the number of tiles the server dealt
        // (index tiles-1 exists and index tiles does not) and those tiles accept taps, so the tap
        // below lands on the current turn.
        await(() -> shows("Tu turno") && find(activity, "domino.hand." + (tiles - 1)) != null
            && find(activity, "domino.hand." + tiles) == null && find(activity, "domino.hand.0").isEnabled());
        int tile = fitting(seen);
        if (tile < 0) {
          find(activity, "domino.pass").performClick();
          moves[1]++;
        } else {
          find(activity, "domino.hand." + tile).performClick();
          // The end chooser appears only when the tile fits both ends; the test then picks end 1.
          if (find(activity, "domino.end.1").getVisibility() == View.VISIBLE) find(activity, "domino.end.1").performClick();
          moves[0]++;
        }
        // Waiting for the version to rise makes the next pass of the loop read the table after
        // this move.
        await(() -> table(ana).optLong("version") > version);
      }
    }
    assertTrue(moves[0] > 0 && moves[1] > 0);
    // The winner takes both stakes; a tie gives them back.
    int winner = table(ana).getJSONObject("result").getInt("winnerSeat");
    // The wallet moves by the stake of 100: 100_100 when Ana at seat 1 wins, 99_900 when Beto at
    // seat 0 wins, and 100_000 on a tie.
    assertEquals(winner == 1 ? 100_100 : winner == 0 ? 99_900 : 100_000, wallet(ana));

    await(() -> find(activity, "domino.next").getVisibility() == View.VISIBLE);
    // At a table without stacks, a seat's label shows the score and no chip count.
    await(() -> drawn(activity).contains("Beto · " + player(table(ana), 0).optLong("score") + " pts")); // no chips here
    find(activity, "domino.next").performClick();
    await(() -> player(table(beto), 1).optBoolean("readyForNextRound"));
    // Once Ana has marked herself ready, Beto's new-hand request starts round 2.
    post(beto, "new", new JSONObject().put("roomId", room).put("version", table(beto).getLong("version")).put("stake", 100));
    assertEquals(2, table(ana).getInt("roundNumber"));
  }

  @Test
  public void standsAfterTheHandAndBecomesASpectator() throws Exception {
    seatBoth();
    View stand = find(activity, "domino.stand-after-hand");
    // The button can be tapped only once it is both shown and enabled during the hand.
    await(() -> stand.getVisibility() == View.VISIBLE && stand.isEnabled());
    assertEquals("Salir al final", ((TextView) stand).getText().toString());
    stand.performClick();
    // The flag is set on the server, and the button's label switches to "Me quedo" so the choice
    // can be taken back.
    await(() -> player(table(beto), 1).optBoolean("standAfterHand") && "Me quedo".equals(((TextView) stand).getText().toString()));

    // Beto stands up at once: he forfeits the hand, Ana wins it and then leaves as scheduled.
    JSONObject seen = table(beto);
    // timing "now" makes Beto leave in the middle of the hand, passing his own seatOccupancyId and
    // the current version.
    post(beto, "stand", new JSONObject().put("roomId", room).put("version", seen.getLong("version"))
        .put("seatOccupancyId", player(seen, 0).getString("seatOccupancyId")).put("timing", "now"));
    await(() -> find(activity, "domino.seat.1") != null);
    // Beto left at once and Ana left when the hand ended, so no seat is taken and she is back to
    // watching.
    assertEquals(0, table(beto).getInt("count"));
    assertEquals(100_100, wallet(ana));
  }

  @Test
  public void addsChipsAtAStackTableForTheNextHand() throws Exception {
    // At a stack table each seat holds its own chips, which must fall between 1000 and 5000 on
    // buy-in.
    room = post(beto, "create", new JSONObject().put("name", "Mesa fondo").put("capacity", 2).put("stake", 100)
        .put("stackMode", true).put("minBuyIn", 1000).put("maxBuyIn", 5000)).getJSONObject("table").getString("id");
    await(() -> find(activity, "lobby.domino.table." + room) != null);
    find(activity, "lobby.domino.table." + room).performClick();
    join(beto, 0);
    await(() -> find(activity, "lobby.domino.seat." + room + ".1") != null);
    find(activity, "lobby.domino.seat." + room + ".1").performClick();
    answer(DialogInterface.BUTTON_POSITIVE); // "Entrar" with 1.000
    answer(DialogInterface.BUTTON_NEUTRAL);
    await(() -> find(activity, "domino.hand.0") != null);
    // Beto stands up at once (Ana wins the hand: 1.100 on her seat), then sits again with 1.000.
    JSONObject seen = table(beto);
    post(beto, "stand", new JSONObject().put("roomId", room).put("version", seen.getLong("version"))
        .put("seatOccupancyId", player(seen, 0).getString("seatOccupancyId")).put("timing", "now"));
    join(beto, 0);
    await(() -> find(activity, "domino.next").getVisibility() == View.VISIBLE);
    // The seat labels must match the stacks the server reports after the forfeited hand.
    await(() -> drawn(activity).containsAll(stacks(table(ana))));
    tap(activity, "domino.next");
    tap(activity, "buyin.amount=0");
    tap(activity, "Añadir");
    // The top of the range is 3.900 because Ana's seat already holds 1.100 and the table's maximum
    // is 5000.
    assertEquals("Introduce de 1 fichas a 3.900 fichas.", String.valueOf(((EditText) find(activity, "buyin.amount")).getError()));
    tap(activity, "buyin.amount=500");
    tap(activity, "Añadir");
    await(() -> table(ana).optInt("roundNumber") == 2);
    assertEquals(1_500, player(table(ana), 1).getLong("stack"));
    await(() -> drawn(activity).containsAll(stacks(table(ana))));
  }

  /** The seats' labels as the board draws them at a stack table: name, score and chips. */
  private static List<String> stacks(JSONObject seen) {
    // Beto sits at seat 0 and Ana at seat 1; from Ana's view her own label reads "Tú".
    JSONObject beto = player(seen, 0), ana = player(seen, 1);
    return List.of("Beto · " + beto.optLong("score") + " pts · " + DominoLobby.chips(beto.optLong("stack")),
        "Tú · " + ana.optLong("score") + " pts · " + DominoLobby.chips(ana.optLong("stack")));
  }

  @Test
  public void aTurnThatRunsOutIsPlayedAndTheAwaySeatComesBack() throws Exception {
    // Makes a turn run out after 1500 ms; it is set before the hand is dealt.
    System.setProperty("standin.domino.turnMs", "1500");
    seatBoth();
    // The app stands still: Ana's turn runs out, the stand-in plays it and marks her away.
    JSONObject seen = table(beto);
    // Thread.sleep is used rather than await, so the app's looper stands still and the app cannot
    // act while Ana's turn runs out; the loop fails after 10 s of wall time.
    for (long end = System.currentTimeMillis() + 10_000; !player(seen, 1).optBoolean("away"); seen = table(beto)) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    assertEquals(1, seen.getJSONObject("lastMove").getInt("seat"));
    // Once await lets the app's looper run again, the app reports her back and the away flag
    // clears.
    await(() -> !player(table(beto), 1).optBoolean("away"));
    assertEquals(1, table(ana).getInt("yourSeat"));
  }

  @Test
  public void backThenVolverAMiMesaKeepsTheSeat() throws Exception {
    seatBoth();
    await(() -> find(activity, "domino.stand-after-hand").isEnabled());
    activity.onBackPressed();
    // Back during a hand does not free the seat; it marks the seat to stand after the hand and
    // returns to the lobby.
    await(() -> player(table(beto), 1).optBoolean("standAfterHand") && find(activity, "lobby.domino.table." + room) != null);
    // The lobby's cached rows open once its first read confirms them.
    await(() -> find(activity, "lobby.domino.watch") != null || !find(activity, "lobby.domino.table." + room).performClick());
    find(activity, "lobby.domino.watch").performClick(); // "Volver a mi mesa"
    // Returning to the table clears the stand-after-hand flag and shows the hand again.
    await(() -> !player(table(beto), 1).optBoolean("standAfterHand") && find(activity, "domino.hand.0") != null);
  }

  @Test
  public void aRotationShowsTheTableWatchedThenSeated() throws Exception {
    join(beto, 0);
    await(() -> find(activity, "lobby.domino.watch") != null);
    find(activity, "lobby.domino.watch").performClick();
    await(() -> find(activity, "domino.seat.1") != null);
    // A rotation recreates the activity, so later lookups must use the instance that rotate
    // returns.
    activity = rotate(screen);
    await(() -> find(activity, "domino.seat.1") != null);
    find(activity, "domino.seat.1").performClick();
    answer(DialogInterface.BUTTON_POSITIVE);
    answer(DialogInterface.BUTTON_NEUTRAL);
    await(() -> find(activity, "domino.hand.0") != null);
    activity = rotate(screen);
    await(() -> find(activity, "domino.hand.0") != null);
  }

  // Ana sits at seat 1 from the lobby, Beto at seat 0 over HTTP: the hand is dealt.
  private void seatBoth() throws Exception {
    join(beto, 0);
    await(() -> find(activity, "lobby.domino.seat." + room + ".1") != null);
    find(activity, "lobby.domino.seat." + room + ".1").performClick();
    answer(DialogInterface.BUTTON_NEUTRAL);
    await(() -> find(activity, "domino.hand.0") != null);
  }

  private void join(String token, int seat) throws Exception {
    // The join sends the version just read, so each join follows a fresh table read.
    JSONObject seen = table(token);
    post(token, "join", new JSONObject().put("roomId", room).put("version", seen.getLong("version"))
        .put("stake", 100).put("seat", seat));
  }

  /** Beto plays his first tile that fits (at the line's end when it fits there), or passes. */
  private void move(String token, JSONObject seen) throws Exception {
    JSONObject body = new JSONObject().put("roomId", room).put("version", seen.getLong("version"));
    // A result of -1 means no tile fits either end, so Beto passes.
    int tile = fitting(seen);
    if (tile < 0) {
      post(token, "pass", body.put("leftHand", false));
      return;
    }
    JSONObject own = seen.getJSONArray("hand").getJSONObject(tile);
    boolean[] ends = DominoPreview.fits(seen, own.getInt("first"), own.getInt("second"));
    // End 1 is chosen whenever the tile fits there, and otherwise end 0.
    post(token, "play", body.put("first", own.getInt("first")).put("second", own.getInt("second"))
        .put("end", ends[1] ? 1 : 0).put("leftHand", false));
  }

  /**
   * Returns the index of the first tile in hand order that fits either end, or -1 when none does.
   */
  private static int fitting(JSONObject seen) throws Exception {
    for (int index = 0; index < seen.getJSONArray("hand").length(); index++) {
      JSONObject tile = seen.getJSONArray("hand").getJSONObject(index);
      boolean[] ends = DominoPreview.fits(seen, tile.getInt("first"), tile.getInt("second"));
      if (ends[0] || ends[1]) return index;
    }
    return -1;
  }

  private static JSONObject player(JSONObject seen, int seat) {
    for (int index = 0; index < seen.optJSONArray("players").length(); index++) {
      JSONObject player = seen.optJSONArray("players").optJSONObject(index);
      if (player.optInt("seat") == seat) return player;
    }
    // When no entry has the seat, an empty object is returned, so the caller's opt reads give 0 or
    // false rather than throwing.
    return new JSONObject();
  }

  private boolean shows(String text) {
    TextView status = (TextView) find(activity, "domino.status");
    // startsWith lets the status carry more text after the expected phrase.
    return status != null && status.getText().toString().startsWith(text);
  }

  /** Like AppStart.await, but the app's clock runs too, so its table reads and timers come due. */
  private static void await(BooleanSupplier condition) {
    // The limit is 20 s of wall time; each pass advances the main looper by 250 ms so that delayed
    // table reads and timers run.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
  }

  /**
   * The dialog pressed last, kept so that answer waits for a new one instead of pressing the same
   * dialog again.
   */
  private android.app.Dialog answered;

  /** Presses a button of the next dialog the app shows. */
  private void answer(int button) {
    await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != answered
        && ShadowDialog.getLatestDialog().isShowing());
    answered = ShadowDialog.getLatestDialog();
    ((AlertDialog) answered).getButton(button).performClick();
  }

  private long wallet(String token) throws Exception {
    return call(token, "/api/domino/tables", null).getLong("walletBalance");
  }

  private JSONObject table(String token) {
    try {
      // Checked failures are rethrown as AssertionError so table can be called inside
      // BooleanSupplier lambdas.
      return call(token, "/api/domino/table?roomId=" + room, null).getJSONObject("table");
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  private String token(String name) throws Exception {
    // Opening a session needs no token; the response carries the token for later calls.
    return call(null, "/api/native/session", new JSONObject().put("name", name)).getString("token");
  }

  private JSONObject post(String token, String operation, JSONObject body) throws Exception {
    // Every write gets a fresh random requestId, so no two writes share an id.
    return call(token, "/api/domino/" + operation, body.put("requestId", UUID.randomUUID().toString()));
  }

  private JSONObject call(String token, String path, JSONObject body) throws Exception {
    return com.pelrera.stub.AppStart.call(server, token, path, body);
  }
}
