package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static com.pelrera.stub.AppStart.tap;
import static com.pelrera.stub.AppStart.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrera.stub.AppStart;
import com.pelrera.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The domino lobby as the club's owner uses it, from the home's entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DominoLobbyTest {
  private StandInServer server;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    // Port 0 gives each test its own server and an empty table list.
    server = StandInServer.start(0);
    activity = launch(server);
    signIn(activity, "Ana");
    // Every test starts inside the lobby.
    tap(activity, "home63.domino");
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Fills the create dialog: "tag=text" types, "tag#n" picks choice n; then "Crear". */
  private void create(String name, String... fields) {
    tap(activity, "lobby.domino.create");
    tap(activity, "table.create.name.value=" + name);
    for (String field : fields) {
      if (field.contains("#")) {
        // "maxPip#0" splits into the field name and the choice index fed to the spinner.
        String[] choice = field.split("#");
        ((Spinner) view(activity, "table.create." + choice[0] + ".value")).setSelection(Integer.parseInt(choice[1]));
      } else tap(activity, "table.create." + field);
    }
    tap(activity, "Crear");
  }

  /** The names of the tables shown, top to bottom. */
  private List<String> names() {
    List<String> names = new ArrayList<>();
    ViewGroup rows = (ViewGroup) find(activity, "lobby.domino.tables");
    for (int i = 0; i < rows.getChildCount(); i++) {
      // Each row's first child holds the name view, found by the tag that carries that table's id.
      names.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0).findViewWithTag(
          "lobby.domino.name." + id(i))).getText().toString());
    }
    return names;
  }

  private String id(int row) {
    ViewGroup rows = (ViewGroup) find(activity, "lobby.domino.tables");
    // The row's first child is tagged "lobby.domino.table." followed by the id; removing the
    // prefix leaves the bare id.
    return ((String) ((ViewGroup) rows.getChildAt(row)).getChildAt(0).getTag()).substring("lobby.domino.table.".length());
  }

  /** Another user sits at the table, from another device. */
  private void sit(String name, String table) throws Exception {
    String token = AppStart.token(server, name);
    // The join must carry the table's current version, so it is read first; a stale version would
    // be refused.
    JSONObject view = AppStart.call(server, token, "/api/domino/table?roomId=" + table, null).getJSONObject("table");
    AppStart.call(server, token, "/api/domino/join", new JSONObject().put("roomId", table)
        .put("version", view.getLong("version")).put("stake", 0).put("passFee", 0)
        .put("requestId", UUID.randomUUID().toString()));
  }

  /** Lets the lobby's poll (every 5 s) read the tables again. */
  private void poll() {
    // Advancing the clock runs the poll the lobby scheduled; without it, joins made by other users
    // never show up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
  }

  private String text(String tag) {
    return ((TextView) find(activity, tag)).getText().toString();
  }

  @Test
  public void createdTablesAreListedWithTheirTerms() {
    create("Mesa fija", "stake.value=500");
    // Choice 0 of maxPip lists this table under mode 6, so the default list shows only the first
    // table.
    create("Mesa con fondo", "maxPip#0", "stake.value=200", "minBuyIn.value=1000", "maxBuyIn.value=5000");
    await(() -> names().equals(List.of("Mesa fija")));
    // A fixed table shows its stake as the buy-in, while a stack table shows its min–max range.
    assertEquals("500", text("lobby.domino.buyIn." + id(0)));
    assertEquals("Dominó · D9 · 25 s · 500", text("lobby.domino.rules." + id(0)));
    tap(activity, "lobby.domino.mode.6");
    await(() -> names().equals(List.of("Mesa con fondo")));
    assertEquals("1.000–5.000", text("lobby.domino.buyIn." + id(0)));
    assertEquals("Dominó · D6 · 25 s · 200", text("lobby.domino.rules." + id(0)));
  }

  @Test
  public void wrongAmountGetsTheFormsMessage() {
    create("Mesa cara", "stake.value=2000000");
    EditText stake = (EditText) view(activity, "table.create.stake.value");
    // The oversized stake keeps the dialog open with the error on the stake field, so the same
    // form is corrected below.
    assertEquals("Comprueba el importe de la apuesta por mano.", stake.getError().toString());
    tap(activity, "table.create.stake.value=300");
    tap(activity, "table.create.minBuyIn.value=100");
    tap(activity, "Crear");
    // A minimum buy-in of 100 does not cover the 300 stake.
    assertEquals("La entrada mínima debe cubrir la apuesta por mano.",
        ((EditText) view(activity, "table.create.minBuyIn.value")).getError().toString());
    tap(activity, "Cancelar");
    // Cancelling after two refused attempts leaves no table created.
    assertEquals(List.of(), names());
  }

  @Test
  public void managerEditsATable() {
    create("Mesa vieja", "stake.value=500");
    await(() -> names().equals(List.of("Mesa vieja")));
    String table = id(0);
    tap(activity, "lobby.domino.manage");
    // Manage mode must be on before the row's edit action is reachable.
    tap(activity, "lobby.domino.table." + table);
    tap(activity, "lobby.domino.edit." + table);
    tap(activity, "table.create.name.value=Mesa nueva");
    tap(activity, "table.create.stake.value=800");
    // The minimum buy-in is raised with the stake, since a minimum below 800 would be refused.
    tap(activity, "table.create.minBuyIn.value=800");
    tap(activity, "Guardar");
    await(() -> names().equals(List.of("Mesa nueva")));
    assertEquals("Dominó · D9 · 25 s · 800", text("lobby.domino.rules." + table));
  }

  @Test
  public void managerDeletesOnlyAnEmptyTable() throws Exception {
    create("Mesa ocupada");
    create("Mesa sobrante");
    await(() -> names().size() == 2);
    String busy = id(0), spare = id(1);
    // Bea's seat makes the first table non-empty, so its delete is refused with a toast and no
    // confirmation.
    sit("Bea", busy);
    tap(activity, "lobby.domino.manage");
    tap(activity, "lobby.domino.table." + busy);
    tap(activity, "lobby.domino.delete." + busy);
    assertEquals("La mesa debe estar vacía.", ShadowToast.getTextOfLatestToast());
    tap(activity, "lobby.domino.table." + spare);
    tap(activity, "lobby.domino.delete." + spare);
    // Deleting an empty table asks for confirmation first.
    tap(activity, "Eliminar");
    await(() -> names().equals(List.of("Mesa ocupada")));
  }

  @Test
  public void filtersAndSearchNarrowTheList() throws Exception {
    // Choice 0 of capacity gives two seats, so Bea and Ciro fill it and it counts as playing and
    // full.
    create("Mesa Sol", "capacity#0");
    create("Mesa Luna");
    await(() -> names().size() == 2);
    String sun = id(names().indexOf("Mesa Sol"));
    sit("Bea", sun);
    sit("Ciro", sun);
    poll();
    // The mode tab's label shows a count that becomes 1 only after the poll reads the seated
    // table.
    await(() -> text("lobby.domino.mode.9").equals("Doble 9 · 1"));
    // "sol" matches "Mesa Sol" regardless of case; clearing the search restores both rows for the
    // next filter.
    tap(activity, "lobby.domino.search=sol");
    assertEquals(List.of("Mesa Sol"), names());
    tap(activity, "lobby.domino.search=");
    tap(activity, "lobby.domino.playing");
    assertEquals(List.of("Mesa Sol"), names());
    // The playing filter is turned off again before hideFull, so each filter is checked on its
    // own.
    tap(activity, "lobby.domino.playing");
    tap(activity, "lobby.domino.hideFull");
    assertEquals(List.of("Mesa Luna"), names());
  }

  @Test
  public void managerDragsATableBelowAnother() {
    create("Primera");
    create("Segunda");
    await(() -> names().equals(List.of("Primera", "Segunda")));
    tap(activity, "lobby.domino.manage");
    View grip = find(activity, "lobby.order." + id(0));
    // Moving the grip by the whole list's height places the dragged row below the other one.
    float step = ((View) find(activity, "lobby.domino.tables")).getHeight();
    long now = SystemClock.uptimeMillis();
    grip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    grip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10 + step, 0));
    grip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + step, 0));
    await(() -> names().equals(List.of("Segunda", "Primera")));
  }

  @Test
  public void openTableShowsItsLivePreviewAndFreeSeats() throws Exception {
    create("Mesa abierta", "capacity#0");
    await(() -> names().size() == 1);
    String table = id(0);
    tap(activity, "lobby.domino.table." + table);
    View preview = find(activity, "lobby.domino.preview." + table);
    // The preview's content description reports how many seats are taken, so it is polled until
    // the live view has loaded.
    await(() -> "Vista previa de Mesa abierta, 0 de 2 asientos ocupados".equals(String.valueOf(preview.getContentDescription())));
    assertTrue(find(activity, "lobby.domino.seat." + table + ".1").isShown());
    // A two-seat table hides its third seat instead of showing it disabled.
    assertEquals(View.GONE, find(activity, "lobby.domino.seat." + table + ".2").getVisibility());
    sit("Bea", table);
    // One second lets the preview's own refresh pick up Bea without waiting for the 5-second lobby
    // poll.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    await(() -> "Vista previa de Mesa abierta, 1 de 2 asientos ocupados".equals(String.valueOf(preview.getContentDescription())));
  }

  @Test
  public void quickMatchSitsTwoAtOneTableAtTheSameStake() throws Exception {
    tap(activity, "lobby.domino.quick");
    tap(activity, "Buscar");
    // Searching without a stake is refused with a toast and sends nothing.
    await(() -> "Elige la apuesta antes de buscar rival.".equals(ShadowToast.getTextOfLatestToast()));
    String beto = AppStart.token(server, "Beto");
    JSONObject table = AppStart.call(server, beto, "/api/domino/create", new JSONObject().put("stake", 500)
        .put("requestId", UUID.randomUUID().toString())).getJSONObject("table");
    String room = table.getString("id");
    AppStart.call(server, beto, "/api/domino/join", new JSONObject().put("roomId", room)
        .put("version", table.getLong("version")).put("stake", 500).put("requestId", UUID.randomUUID().toString()));
    poll();
    await(() -> names().size() == 1);
    assertEquals("Dominó · D9 · 25 s · 500 · Partida rápida", text("lobby.domino.rules." + id(0)));
    tap(activity, "lobby.domino.quick");
    tap(activity, "table.create.stake.value=500");
    tap(activity, "Buscar");
    // Declining voice is the last prompt before the quick match seats Ana.
    tap(activity, "Sin voz");
    await(() -> seat("Ana", room) >= 0);
    // Two players at Beto's table shows Ana joined it instead of opening a new one.
    assertEquals(2, AppStart.call(server, beto, "/api/domino/tables", null).getJSONArray("tables").getJSONObject(0).getInt("count"));
  }

  @Test
  public void longanaSitsAtItsAutomaticSeat() throws Exception {
    // Choice 2 of maxPip lists the table under mode 11, which has to be chosen before it shows.
    create("Mesa Longana", "maxPip#2");
    tap(activity, "lobby.domino.mode.11");
    await(() -> names().size() == 1);
    String table = id(0);
    sit("Bea", table);
    tap(activity, "lobby.domino.table." + table);
    tap(activity, "lobby.domino.watch");
    tap(activity, "domino.sit");
    tap(activity, "Sin voz");
    // Bea took the first seat, so the seat the server assigns Ana is 1.
    await(() -> seat("Ana", table) == 1);
  }

  /** The user's seat at the table, read as another device would. */
  private int seat(String name, String table) {
    try {
      return AppStart.call(server, AppStart.token(server, name), "/api/domino/table?roomId=" + table, null)
          .getJSONObject("table").getInt("yourSeat");
    } catch (Exception failure) {
      // Wraps the checked failure so it can be thrown from the await lambda.
      throw new AssertionError(failure);
    }
  }

  @Test
  public void stackTableAsksForTheChipsToSitWith() throws Exception {
    create("Mesa con fondo", "capacity#0", "stake.value=100", "minBuyIn.value=1000", "maxBuyIn.value=5000");
    await(() -> names().size() == 1);
    String table = id(0);
    tap(activity, "lobby.domino.table." + table);
    tap(activity, "lobby.domino.seat." + table + ".1");
    tap(activity, "buyin.amount=2000");
    tap(activity, "Entrar");
    tap(activity, "Sin voz");
    String ana = AppStart.token(server, "Ana");
    await(() -> {
      try {
        return AppStart.call(server, ana, "/api/domino/table?roomId=" + table, null).getJSONObject("table").optInt("yourSeat") == 1;
      } catch (Exception failure) {
        throw new AssertionError(failure);
      }
    });
    // Ana's wallet drops by the 2000 buy-in, from 100.000 to 98.000 chips.
    assertEquals(98_000, AppStart.call(server, ana, "/api/domino/tables", null).getLong("walletBalance"));
  }
}
