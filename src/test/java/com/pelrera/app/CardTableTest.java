/*
 * Runs the card table end to end under Robolectric: the activity signs in one player, a second
 * player acts through the server's HTTP routes with its own token, and the tests read back the
 * room JSON the TableView holds and the text it draws. Each test gets a fresh server and activity,
 * and most begin with seatBoth so that both players sit and a hand is in betting. The helpers work
 * together: luis posts a move for the second player, anaTurn polls until a bar button is enabled,
 * act clicks it and waits for myTurn to drop, and look advances the main looper before reading the
 * screen.
 */
package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.call;
import static com.pelrera.stub.AppStart.controller;
import static com.pelrera.stub.AppStart.drawn;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.signIn;
import static com.pelrera.stub.AppStart.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The card table played from the home's entry; Luis, the second player, plays over the stand-in's routes. */
@RunWith(RobolectricTestRunner.class)
public class CardTableTest {
  private StandInServer server;
  private MainActivity ana;
  private ActivityController<MainActivity> screen;
  /**
   * luis holds the second player's token. room is the open table's id, set once the table loads
   * and sent with every luis call.
   */
  private String luis, room;

  @Before
  public void start() throws Exception {
    server = StandInServer.start(0);
    screen = controller(server);
    ana = screen.get();
    signIn(ana, "Ana");
    // The second player needs only a token, because it never opens a screen.
    luis = token(server, "Luis");
  }

  @After
  public void stop() {
    // The table's stream and clock end with the activity, before the next test starts.
    screen.pause().stop().destroy();
    server.stop();
  }

  private JSONObject luis(String route, Object... pairs) throws Exception {
    JSONObject body = new JSONObject().put("roomId", room);
    // The pairs alternate key and value, so an odd count fails on pairs[i + 1].
    for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
    JSONObject answer = call(server, luis, "/api/game/" + route, body);
    // Every route answers with the room as the second player sees it; if the room is missing, the
    // answer's text becomes the failure message.
    assertTrue(answer.toString(), answer.has("room"));
    return answer.getJSONObject("room");
  }

  private TableView table() {
    return (TableView) find(ana, "cards.table");
  }

  /** Lets the stream poll and the table's motion end, then reads what the screen draws. */
  private List<String> look() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    List<String> drawn = drawn(ana);
    // idle() then runs the tasks already due once the screen has been read.
    shadowOf(Looper.getMainLooper()).idle();
    return drawn;
  }

  /** Ana opens the trio-par table from the lobby and sits at seat 0; Luis sits at seat 3. */
  private void seatBoth() throws Exception {
    find(ana, "home63.cards").performClick();
    await(() -> find(ana, "cards.open.trio-par") != null);
    find(ana, "cards.open.trio-par").performClick();
    await(() -> table() != null && table().room() != null);
    // Later luis calls need the id of the table that was actually opened.
    room = table().room().getString("id");
    // The opened table shows its terms before any hand.
    ArrayList<View> terms = new ArrayList<>();
    // The terms read 0 of 6 seated, a blind of 100 and a buy-in range of 1.000–20.000, which is
    // the range the dialog enforces below.
    ana.getWindow().getDecorView().findViewsWithText(terms, "0/6 jugadores · ciega 100 · entrada 1.000–20.000",
        View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, terms.size());
    // The table offers sitting as a custom accessibility action. The action returns true and opens
    // the chips dialog.
    assertTrue(table().performAccessibilityAction(16842752, null));
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    // Under the table's minimum: the dialog refuses it and stays open on the same chair.
    chips("500", "Escribe una cantidad entre 1.000 y " + ChipDisplay.amount(20000) + ".", "2000");
    // meId appears once the seat is taken.
    await(() -> table().room().has("meId"));
    luis("seat", "seat", 3, "buyIn", 2000);
    look();
    // With a second player seated the hand starts, so the test waits for the betting phase.
    await(() -> "betting".equals(table().room().optString("phase")));
    // The new cards arrive covered; Ana shows them at once.
    table().performAccessibilityAction(android.R.attr.readPermission, null);
  }

  /** In the open chips dialog: a refused amount keeps it open with the message, then an accepted one. */
  private static void chips(String refused, String message, String accepted) {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // The amount field is found by its tag inside the dialog's content.
    EditText field = dialog.findViewById(android.R.id.content).findViewWithTag("cards.chips");
    field.setText(refused);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The test checks that the dialog stays open and shows the toast text before the accepted
    // amount replaces the refused one.
    assertTrue(dialog.isShowing());
    assertEquals(message, ShadowToast.getTextOfLatestToast());
    field.setText(accepted);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** Ana takes her turn with the button and waits for the table's answer. */
  private void act(String tag) {
    anaTurn(tag);
    find(ana, tag).performClick();
    // myTurn turning false means the room update that follows the click has arrived.
    await(() -> !table().room().optBoolean("myTurn"));
  }

  private String status() {
    return ((TextView) find(ana, "cards.status")).getText().toString();
  }

  /** Waits until it is Ana's turn and the bar lets her act. */
  private void anaTurn(String tag) {
    await(() -> {
      look();
      // A drawn card arrives covered: Ana shows it.
      if (table().isSqueezingCards()) table().performAccessibilityAction(android.R.attr.readPermission, null);
      return find(ana, tag) != null && find(ana, tag).isEnabled();
    });
  }

  @Test
  public void lobbyOpensATableWithPreviewsAndBothSit() throws Exception {
    seatBoth();
    JSONObject seen = luis("chat", "text", "hola");
    // The chat answer shows the second player in player mode, not as a spectator, with both
    // players seated.
    assertEquals("player", seen.getString("mode"));
    assertEquals(2, seen.getJSONArray("players").length());
    List<String> drawn = look();
    assertTrue(drawn.toString(), drawn.contains("Ana · tú") && drawn.contains("Luis"));
  }

  @Test
  public void handRunsThroughBettingDrawsAndShowdown() throws Exception {
    seatBoth();
    // Heads-up, Ana deals and posts the big blind: Luis acts first.
    luis("action", "action", "call");
    anaTurn("cards.raise");
    // A pot of 200 with nothing to call: "Bote" raises to 300, shown and sent.
    find(ana, "cards.preset.100").performClick();
    assertEquals("Subir a 300", ((TextView) find(ana, "cards.raise")).getText().toString());
    act("cards.raise");
    // Index 0 is the activity's player, whose bet is now 300.
    assertEquals(300, table().room().getJSONArray("players").getJSONObject(0).getLong("bet"));
    luis("action", "action", "call");
    // First draw: Luis keeps, Ana changes one card.
    luis("action", "action", "draw", "indices", new JSONArray());
    anaTurn("cards.pick.1");
    find(ana, "cards.pick.1").performClick();
    // Picking one card makes the draw button count it.
    assertEquals("Cambiar 1", ((TextView) find(ana, "cards.draw")).getText().toString());
    act("cards.draw");
    JSONArray changes = table().room().getJSONArray("players").getJSONObject(0).getJSONArray("drawChanges");
    // The server records one changed index for the first draw.
    assertEquals(1, changes.getJSONObject(0).getJSONArray("indices").length());
    // Three more betting rounds, the second draw after the first of them; both keep their cards.
    for (int street = 1; street <= 3; street++) {
      luis("action", "action", "check");
      anaTurn("cards.match");
      assertEquals("Pasar", ((TextView) find(ana, "cards.match")).getText().toString());
      act("cards.match");
      if (street == 1) {
        luis("action", "action", "draw", "indices", new JSONArray());
        act("cards.draw");
      }
    }
    await(() -> "finished".equals(table().room().optString("phase")));
    JSONObject result = table().room().getJSONObject("result");
    // Nobody folded, so the hand ends at showdown.
    assertEquals("showdown", result.getString("reason"));
    look();
    assertTrue(status(), status().startsWith("Gana "));
    long chips = 0;
    JSONArray players = table().room().getJSONArray("players");
    for (int i = 0; i < players.length(); i++) chips += players.getJSONObject(i).getLong("chips");
    JSONArray pots = result.getJSONArray("pots");
    for (int i = 0; i < pots.length(); i++) chips += pots.getJSONObject(i).getLong("grossAmount") - pots.getJSONObject(i).getLong("netAmount");
    // Both players bought in for 2 000, so the chips left plus each pot's fee, gross minus net,
    // must add back to 4 000.
    assertEquals("the pot went to the winners and the club's fee", 4000, chips);
  }

  @Test
  public void foldingGivesThePotToLuis() throws Exception {
    seatBoth();
    luis("action", "action", "raise", "amount", 400);
    anaTurn("cards.fold");
    // Facing 400 with the 100 blind already in, the call costs 300.
    assertEquals("Igualar 300", ((TextView) find(ana, "cards.match")).getText().toString());
    find(ana, "cards.fold").performClick();
    await(() -> "finished".equals(table().room().optString("phase")));
    assertEquals("fold", table().room().getJSONObject("result").getString("reason"));
    look();
    // Luis's raise beyond Ana's blind comes back to him; the pot he wins is the blinds, less the club's 5 %.
    assertEquals("Gana Luis 190", status());
    // The refund is 400 - 100 = 300. The pot is the two blinds of 100, and 5 % off 200 leaves the
    // 190 shown.
    assertEquals(300, table().room().getJSONObject("result").getJSONArray("refunds").getJSONObject(0).getLong("amount"));
  }

  @Test
  public void squeezePeelsTheOwnCardsBeforeTheBarOpens() throws Exception {
    find(ana, "home63.cards").performClick();
    await(() -> find(ana, "cards.open.trio-par") != null);
    find(ana, "cards.open.trio-par").performClick();
    await(() -> table() != null && table().room() != null);
    room = table().room().getString("id");
    // The second player takes seat 0 first, so the activity's player sits afterwards and only then
    // does the hand start.
    call(server, luis, "/api/game/seat", new JSONObject().put("roomId", room).put("seat", 0).put("buyIn", 2000));
    // Ana sits through the seat call after the other has; she acts as big blind later.
    table().performAccessibilityAction(16842755, null);
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> table().room().has("meId") && "betting".equals(table().room().optString("phase")));
    look();
    // The player's own new cards arrive covered, and the fold button stays off while they are
    // covered.
    assertTrue(table().isSqueezingCards());
    assertFalse(find(ana, "cards.fold").isEnabled());
    // The loop peels at most twice, once per hole card, and stops early once the squeeze ends.
    for (int card = 0; card < 2 && table().isSqueezingCards(); card++) {
      look();
      TableView view = table();
      // Each swipe starts at the centre of the first own card's bounds, which are read again on
      // every pass.
      float y = view.ownCardBounds()[0].centerY(), x = view.ownCardBounds()[0].centerX();
      long down = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
      // Six moves of 60 px, 16 ms apart, carry the finger 360 px to the right before it lifts at
      // 120 ms.
      for (int step = 1; step <= 6; step++) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x + step * 60, y, 0));
      }
      view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + 360, y, 0));
    }
    // The peeled hand closes up, then the bar opens.
    look();
    look();
    assertFalse(table().isSqueezingCards());
    assertTrue(find(ana, "cards.fold").isEnabled());
  }

  @Test
  public void buysMoreChipsAndAWrongAmountIsRefused() throws Exception {
    seatBoth();
    find(ana, "cards.buy").performClick();
    // With 2 000 already on the table against the 20 000 cap, only 1 to 18 000 more is allowed; 3
    // 000 is then accepted.
    chips("999999", "Escribe una cantidad entre 1 y " + ChipDisplay.amount(18000) + ".", "3000");
    await(() -> {
      JSONObject me = table().room().optJSONArray("players").optJSONObject(0);
      // Chips and the current bet together reach 2 000 + 3 000 = 5 000.
      return me.optLong("chips") + me.optLong("bet") == 5000;
    });
  }

  @Test
  public void chatLineShowsAsABubbleAndTheBalanceOpensTheHistory() throws Exception {
    seatBoth();
    ((EditText) find(ana, "cards.chat.field")).setText("buena suerte");
    find(ana, "cards.chat.send").performClick();
    // The field clears once the line is sent.
    await(() -> ((EditText) find(ana, "cards.chat.field")).getText().length() == 0);
    List<String> drawn = look();
    assertTrue(drawn.toString(), drawn.contains("buena suerte"));
    long version = luis("chat", "text", "gracias").getLong("version");
    // Waits until the activity's room reaches the version that the second player's chat produced.
    await(() -> table().room().optLong("version") >= version || look().isEmpty());
    assertTrue(look().contains("gracias"));
    // A further accessibility action opens the chip history dialog.
    assertTrue(table().performAccessibilityAction(android.R.attr.permission, null));
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && "Historial de fichas".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    // The buy-in shows as a -2.000 entry for this table.
    assertTrue(text, text.contains("Entrada en Mesa Trío Par: -2.000"));
  }
}
