/*
 * Drives the real activity under Robolectric against a local test server: the signed-in user taps
 * views, while peer sessions act over plain HTTP. Each test gets a fresh server and activity.
 * await() advances the main looper in step with real time, so server timers and delayed posts line
 * up. View lookups search the newest showing dialog before the screen and match only shown views,
 * and taps wait until their target is enabled.
 */
package com.pelrera.app;

import static com.pelrera.stub.AppStart.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.stub.AppStart;
import com.pelrera.stub.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

/** The shared baccarat table, played from the home's entry; the other players play over HTTP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BaccaratTableTest {
  /**
   * Created anew in start() and stopped in stop(), so no test sees another test's tables.
   */
  private StandInServer server;
  private MainActivity activity;

  /** Another player, straight against the stand-in. */
  private final class Peer {
    /**
     * The bearer token from the session call; post() sends it with every call.
     */
    final String token;

    Peer(String name) throws Exception {
      // The session call itself goes without a token.
      token = call(null, "/api/native/session", new JSONObject().put("name", name)).getString("token");
    }

    /**
     * setDoOutput turns a call with a body into a POST; a call without one stays a GET. Refused
     * calls are read from the error stream, so the caller gets the server's JSON with "status"
     * added instead of an exception. Every answer must be a JSON object.
     */
    JSONObject call(String as, String path, JSONObject body) throws Exception {
      HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
      if (as != null) http.setRequestProperty("Authorization", "Bearer " + as);
      if (body != null) {
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = http.getResponseCode();
      try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("status", status);
      }
    }

    JSONObject post(String path, JSONObject body) throws Exception {
      return call(token, path, body);
    }

    JSONObject frame(String roomId) throws Exception {
      return call(token, "/api/baccarat/table?club=&roomId=" + roomId, null);
    }

    String create(String name) throws Exception {
      return create(new JSONObject().put("name", name));
    }

    String create(JSONObject table) throws Exception {
      // capacity keeps a given value and defaults to 4; the bet limits are always 100 and 1000.
      post("/api/baccarat/create", table.put("capacity", table.optInt("capacity", 4)).put("minBetUnits", 100)
          .put("maxBetUnits", 1000));
      JSONArray rooms = frame("").getJSONArray("rooms");
      // The new table is taken to be the last of the lobby's rooms.
      return rooms.getJSONObject(rooms.length() - 1).getString("id");
    }

    /** The name at that seat now, "" when free. */
    String seat(String roomId, int seat) {
      try {
        JSONObject player = room(roomId).getJSONArray("players").optJSONObject(seat);
        // optJSONObject gives null for a JSONObject.NULL seat, which is returned as "". Checked
        // exceptions become AssertionError so that await lambdas can call this.
        return player == null ? "" : player.getString("name");
      } catch (Exception failed) {
        throw new AssertionError(failed);
      }
    }

    JSONObject room(String roomId) {
      try {
        return frame(roomId).getJSONObject("room");
      } catch (Exception failed) {
        throw new AssertionError(failed);
      }
    }

    /** The hand has ended with a winner (a tie deals again). */
    boolean settled(String roomId) {
      JSONObject round = room(roomId).optJSONObject("round");
      JSONObject result = round == null ? null : round.optJSONObject("result");
      // A tie has neither outcome, so callers keep waiting through the new deal.
      return result != null && List.of("bank", "point").contains(result.optString("outcome"));
    }

    void sit(String roomId) throws Exception {
      post("/api/baccarat/join", new JSONObject().put("roomId", roomId).put("seat", "auto"));
    }

    /** Plays this player's first move if it has one: offers 300 or covers all it can. */
    boolean play(String roomId) throws Exception {
      JSONObject room = frame(roomId).getJSONObject("room");
      JSONArray actions = room.getJSONArray("actions");
      // Fewer than two actions means this player has no move; the second entry is the one played.
      if (actions.length() < 2) return false;
      String type = actions.getString(1);
      // The frame's version and the player's own seatOccupancyId go with the move.
      JSONObject body = new JSONObject().put("roomId", roomId).put("expectedVersion", room.getLong("version"))
          .put("seatOccupancyId", room.getJSONArray("players").getJSONObject(room.getInt("yourSeat"))
              .getString("seatOccupancyId")).put("type", type);
      if (type.equals("offer")) body.put("amount", 300);
      // A cover takes the largest amount the frame's limits allow.
      if (type.equals("cover")) body.put("amount", room.getJSONObject("limits").getJSONObject("cover").getLong("max"));
      post("/api/baccarat/action", body);
      return true;
    }
  }

  /**
   * Lets start() read the running test's name.
   */
  @org.junit.Rule
  public final org.junit.rules.TestName test = new org.junit.rules.TestName();

  @Before
  public void start() throws Exception {
    // The club seats by queue for the queue's test.
    if (test.getMethodName().startsWith("queues")) System.setProperty("pelrera.seating", "automatic");
    // A zero countdown, set before the server starts like the seating property above.
    System.setProperty("standin.baccarat.countdownMs", "0");
    System.setProperty("standin.baccarat.resultMs", "4000");
    server = StandInServer.start(0);
    activity = AppStart.launch(server);
    // Granted up front, so turning the microphone on never stops at a permission request.
    org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    AppStart.signIn(activity, "Ana");
  }

  @After
  public void stop() {
    // The properties are cleared after the server stops, so the next test's start() sets only its
    // own.
    server.stop();
    System.clearProperty("standin.baccarat.countdownMs");
    System.clearProperty("standin.baccarat.resultMs");
    System.clearProperty("pelrera.seating");
  }

  /** Runs the main looper, its clock following real time, until the condition holds. */
  private static void await(java.util.function.BooleanSupplier condition) {
    // Polls every 20 ms for up to 15 s of real time. After each sleep the looper idles for exactly
    // the real time that passed, so a 2000 ms delayed post fires about 2 s after it was posted.
    long start = System.currentTimeMillis(), last = start;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > start + 15_000) throw new AssertionError("timed out");
      try {
        Thread.sleep(20);
      } catch (InterruptedException interrupted) {
        throw new AssertionError(interrupted);
      }
      long now = System.currentTimeMillis();
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
      last = now;
    }
  }

  private static View search(View view, Predicate<View> match) {
    // isShown also checks every ancestor, so a view inside a hidden group never matches.
    if (view.isShown() && match.test(view)) return view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = search(((ViewGroup) view).getChildAt(i), match);
      if (found != null) return found;
    }
    return null;
  }

  /** A shown view, in the newest dialog first, then on the screen. */
  private View shown(Predicate<View> match) {
    // Newest first, so a dialog on top wins over an older one and over the screen.
    for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
      Dialog dialog = ShadowDialog.getShownDialogs().get(i);
      View found = dialog.isShowing() ? search(dialog.getWindow().getDecorView(), match) : null;
      if (found != null) return found;
    }
    return search(activity.getWindow().getDecorView(), match);
  }

  private View text(String text) {
    // EditText is excluded so typed text never matches a label, and matching is by prefix.
    return shown(view -> view instanceof TextView && !(view instanceof EditText)
        && ((TextView) view).getText().toString().startsWith(text));
  }

  private View button(String text) {
    return shown(view -> view instanceof android.widget.Button
        && ((TextView) view).getText().toString().startsWith(text));
  }

  private View tag(String tag) {
    return shown(view -> tag.equals(view.getTag()));
  }

  /** Taps the view with this tag, or else the one whose text starts so, once it is enabled. */
  private void tap(String text) {
    // A tag match wins over a text match. The view is looked up again after await, because the
    // screen may have been rebuilt in the meantime.
    java.util.function.Supplier<View> view = () -> tag(text) != null ? tag(text) : text(text);
    await(() -> view.get() != null && view.get().isEnabled());
    view.get().performClick();
  }

  /** The newest alert showing, or else the newest one. */
  private AlertDialog alert() {
    AlertDialog newest = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // Trace: with A showing and B dismissed, the result is A; with both dismissed it is B, the
      // newest.
      if (dialog instanceof AlertDialog && (dialog.isShowing() || newest == null || !newest.isShowing())) {
        newest = (AlertDialog) dialog;
      }
    }
    return newest;
  }

  private void press(int button) {
    // The button itself must be shown before the idle and the click below.
    await(() -> alert() != null && alert().isShowing() && alert().getButton(button).isShown());
    // A dialog's show listener, which may set its buttons, runs once the looper turns.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    alert().getButton(button).performClick();
  }

  /** Opens the lobby and watches the table through its row's "Abrir mesa". */
  private void watch(String roomId) {
    tap("Bacará");
    await(() -> find(activity, "lobby.baccarat.room." + roomId) != null);
    ((ViewGroup) find(activity, "lobby.baccarat.room." + roomId)).getChildAt(0).performClick();
    // The row's first child is tapped first; tap() then waits for its "Abrir mesa" to appear.
    tap("Abrir mesa");
    // The help title shows once the table screen is open.
    await(() -> text("Bacará · Ayuda") != null);
  }

  /** Takes the chosen chair: the entry sheet, then a seat without voice. */
  private void sit(int seat) {
    await(() -> tag("baccarat.seat." + seat) != null && tag("baccarat.seat." + seat).isEnabled());
    tag("baccarat.seat." + seat).performClick();
    press(AlertDialog.BUTTON_POSITIVE);
    // The neutral button tells the second dialog apart from the entry sheet before its positive
    // button is pressed.
    await(() -> alert().isShowing() && alert().getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
    press(AlertDialog.BUTTON_POSITIVE);
    // The header's stand control shows once the seat is taken.
    await(() -> text("Salir al final") != null);
  }

  /** A private table opens once its PIN unlocks it. */
  @Test
  public void watchesAPrivateTableFromTheLobby() throws Exception {
    String roomId = new Peer("Beto").create(new JSONObject().put("name", "Mesa de Beto").put("tablePin", "1234"));
    tap("Bacará");
    await(() -> find(activity, "lobby.baccarat.room." + roomId) != null);
    ((ViewGroup) find(activity, "lobby.baccarat.room." + roomId)).getChildAt(0).performClick();
    tap("Abrir mesa");
    // The PIN field is found by its hint and then filled with the table's PIN.
    await(() -> alert().isShowing() && shown(view -> view instanceof EditText && view.getParent() != null
        && "PIN de cuatro cifras".equals(((EditText) view).getHint())) != null);
    ((EditText) shown(view -> view instanceof EditText && "PIN de cuatro cifras".equals(((EditText) view).getHint())))
        .setText("1234");
    press(AlertDialog.BUTTON_POSITIVE);
    // Only the right PIN gets past the dialog to the waiting table.
    await(() -> text("Esperando jugadores") != null);
    assertTrue(tag("baccarat.seat.0") != null);
    // The title tells the five steps of a hand.
    tap("Bacará · Ayuda");
    await(() -> text("1 · Elegir banca") != null);
  }

  @Test
  public void sitsInAChosenChair() throws Exception {
    Peer beto = new Peer("Beto");
    String roomId = beto.create("Mesa");
    watch(roomId);
    sit(1);
    // The peer's view of seat 1 confirms that the server seated the user there.
    await(() -> "Ana".equals(beto.seat(roomId, 1)));
  }

  /** Ana and Beto play one hand to its end: bank choice, offer, cover, cards, result, collect. */
  @Test
  public void playsAHandToItsSettlement() throws Exception {
    Peer beto = new Peer("Beto");
    String roomId = beto.create("Mesa");
    watch(roomId);
    sit(0);
    await(() -> "Ana".equals(beto.seat(roomId, 0)));
    // The peer asks for an automatic seat after the user holds seat 0.
    beto.sit(roomId);
    boolean checkedLimits = false;
    while (!beto.settled(roomId)) {
      View move = null;
      // Captions are tried in this order and the first enabled one is played, so the user makes at
      // most one move per pass.
      for (String caption : new String[] {"Proponer", "Aceptar todo", "Brindar carta", "Pedir carta", "Plantarse"}) {
        if (move == null && button(caption) != null && button(caption).isEnabled()) move = button(caption);
      }
      if (move != null) {
        String caption = ((TextView) move).getText().toString();
        move.performClick();
        if (caption.equals("Proponer") && !checkedLimits) {
          // An amount below the table's minimum is refused in the dialog itself.
          await(() -> alert().isShowing() && shown(view -> view instanceof EditText) != null);
          ((EditText) shown(view -> view instanceof EditText)).setText("50");
          // 50 is below the 100 minimum that create() sets for the table.
          press(AlertDialog.BUTTON_POSITIVE);
          await(() -> text("Escribe un importe dentro de los límites de esta jugada.") != null);
          ((EditText) shown(view -> view instanceof EditText)).setText("100");
          // The limit check runs only on the first offer; later offers are confirmed directly.
          checkedLimits = true;
        }
        // Every offer dialog is confirmed, including the one corrected to 100 above.
        if (caption.equals("Proponer")) press(AlertDialog.BUTTON_POSITIVE);
      } else if (!beto.play(roomId)) {
        // When neither side can move, wait 300 ms of real time with the looper running, then look
        // again.
        long now = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() > now + 300);
      }
    }
    await(() -> text("Gana ") != null);
    tap("Ver resultado");
    // The result's detail names what each winner receives.
    await(() -> shown(view -> view instanceof TextView && ((TextView) view).getText().toString().contains(" recibe ")) != null);
    press(AlertDialog.BUTTON_POSITIVE);
    // A bank win waits for the bank to collect; then every chip is back in a wallet.
    if (button("Recoger y proponer apuesta") != null) tap("Recoger y proponer apuesta");
    else beto.play(roomId);
    // Waits until the server no longer lists a bankPrize.
    await(() -> !beto.room(roomId).has("bankPrize"));
    JSONObject room = beto.room(roomId);
    long total = 0;
    for (int seat = 0; seat < 2; seat++) total += room.getJSONArray("players").getJSONObject(seat).getLong("balance");
    // The two balances must add up to 200_000, so the hand moved chips without creating or losing
    // any.
    assertEquals(200_000, total);
  }

  @Test
  public void standsUpAndLeavesTheTable() throws Exception {
    Peer beto = new Peer("Beto");
    String roomId = beto.create("Mesa");
    watch(roomId);
    sit(2);
    // ‹ is the header's back control. Afterwards seat 2 must be free on the server and the table
    // screen gone.
    tap("‹");
    await(() -> "".equals(beto.seat(roomId, 2)) && text("Bacará · Ayuda") == null);
    assertTrue(find(activity, "lobby.baccarat.room." + roomId) != null);
  }

  /** A table deleted while Ana watches closes by itself, which is not her close: "Crear mesa" stays. */
  @Test
  public void closesATableDeletedWhileWatched() throws Exception {
    // A peer session with the signed-in user's name creates the table and later deletes it.
    Peer ana = new Peer("Ana");
    String roomId = ana.create("Mesa");
    watch(roomId);
    await(() -> tag("baccarat.create").isEnabled());
    ana.post("/api/baccarat/delete", new JSONObject().put("roomId", roomId));
    // The stand-in answers between the looper's turns, never during one: no frame of a new
    // stream enables the button again before it is checked.
    for (int step = 0; text("Bacará · Ayuda") != null; step++) {
      // 50 steps of 300 ms bound the wait at 15 s, as in await().
      assertTrue("timed out", step < 50);
      Thread.sleep(300);
      synchronized (server) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
      }
    }
    assertTrue(tag("baccarat.create").isEnabled());
  }

  /** Back during a hand stands Ana up after it; "Abrir mesa" before its end keeps her seat. */
  @Test
  public void returnsToItsSeatBeforeTheHandEnds() throws Exception {
    Peer beto = new Peer("Beto"), ana = new Peer("Ana");
    String roomId = beto.create("Mesa");
    // This peer sits first, so the test reads seat 0 as the user's seat.
    ana.sit(roomId);
    beto.sit(roomId);
    // Until the offer is covered, both have chips at stake.
    while (beto.room(roomId).optJSONObject("round") == null
        || beto.room(roomId).optJSONObject("round").optLong("coveredUnits") == 0) {
      // Each pass lets either player move, and when neither can, the loop sleeps 100 ms.
      if (!ana.play(roomId) && !beto.play(roomId)) Thread.sleep(100);
    }
    watch(roomId);
    await(() -> text("Salir al final") != null && text("Salir al final").isEnabled());
    tap("‹");
    // Back in the lobby, which takes taps again once "Crear mesa" is enabled.
    await(() -> ana.room(roomId).optJSONArray("players").optJSONObject(0).optBoolean("exitAfterHand")
        && text("Bacará · Ayuda") == null && tag("baccarat.create").isEnabled());
    tap("Abrir mesa");
    // The server's exitAfterHand flag must clear, and the stand control must be usable again.
    await(() -> !ana.room(roomId).optJSONArray("players").optJSONObject(0).optBoolean("exitAfterHand")
        && text("Salir al final") != null && text("Salir al final").isEnabled());
  }

  /** With seating by queue, two players queued for a full table sit together at its twin. */
  @Test
  public void queuesForAFullTableAndSitsAtItsTwin() throws Exception {
    Peer beto = new Peer("Beto"), carla = new Peer("Carla"), dani = new Peer("Dani");
    // Capacity 2, filled by two peers, so the table is full for the user.
    String roomId = beto.create(new JSONObject().put("name", "Mesa").put("capacity", 2));
    beto.sit(roomId);
    carla.sit(roomId);
    tap("Bacará");
    await(() -> find(activity, "lobby.baccarat.room." + roomId) != null);
    ((ViewGroup) find(activity, "lobby.baccarat.room." + roomId)).getChildAt(0).performClick();
    // The row's seating control, found by its tag, asks to queue, and two confirmations follow.
    tap("lobby.baccarat.seating." + roomId);
    press(AlertDialog.BUTTON_POSITIVE);
    press(AlertDialog.BUTTON_POSITIVE);
    await(() -> text("Salir de la cola") != null);
    // A third peer asks to queue, with a fresh requestId for the call.
    dani.post("/api/table-seating", new JSONObject().put("requestId", java.util.UUID.randomUUID().toString())
        .put("game", "baccarat").put("roomId", roomId));
    // The user ends up on a table screen again, at the twin, without another tap.
    await(() -> text("Salir al final") != null && text("Bacará · Ayuda") != null);
  }

  /** The club's owner creates, edits, reorders and deletes the Union's tables. */
  @Test
  public void managesTheUnionTables() throws Exception {
    Peer beto = new Peer("Beto");
    tap("Bacará");
    tag("baccarat.management").performClick();
    for (String name : new String[] {"Mesa uno", "Mesa dos"}) {
      tap("Crear mesa");
      // Waits for the create dialog, whose name field is then found by its content description.
      await(() -> alert().isShowing() && alert().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
      ((EditText) shown(view -> "Nombre de la mesa".equals(view.getContentDescription()))).setText(name);
      press(AlertDialog.BUTTON_POSITIVE);
      await(() -> text(name) != null);
    }
    JSONArray rooms = beto.frame("").getJSONArray("rooms");
    // The server lists the two tables in the order they were created.
    String first = rooms.getJSONObject(0).getString("id"), second = rooms.getJSONObject(1).getString("id");
    ((ViewGroup) find(activity, "lobby.baccarat.room." + first)).getChildAt(0).performClick();
    tap("lobby.baccarat.edit." + first);
    await(() -> alert().isShowing() && alert().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
    ((EditText) shown(view -> "Nombre de la mesa".equals(view.getContentDescription()))).setText("Mesa 1");
    press(AlertDialog.BUTTON_POSITIVE);
    await(() -> text("Mesa 1") != null);
    // The second table's grip carries it above the first.
    View grip = find(activity, "lobby.order." + second);
    float y = find(activity, "lobby.baccarat.room." + second).getTop();
    // Pressing at the second row's top, moving 400 px up and releasing drags the grip. The
    // server's first room must then be the second table.
    grip.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, y, 0));
    grip.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 0, y - 400, 0));
    grip.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 0, y - 400, 0));
    await(() -> second.equals(firstRoom(beto)));
    ((ViewGroup) find(activity, "lobby.baccarat.room." + second)).getChildAt(0).performClick();
    tap("lobby.baccarat.delete." + second);
    press(AlertDialog.BUTTON_POSITIVE);
    await(() -> find(activity, "lobby.baccarat.room." + second) == null);
    assertEquals(1, beto.frame("").getJSONArray("rooms").length());
  }

  /**
   * Wraps checked exceptions so that the await lambda can call it.
   */
  private static String firstRoom(Peer peer) {
    try {
      return peer.frame("").getJSONArray("rooms").getJSONObject(0).getString("id");
    } catch (Exception failed) {
      throw new AssertionError(failed);
    }
  }
}
