/*
 * Drives the club tools panel end to end under Robolectric against a StandInServer. Ana signs in
 * as owner and opens the panel. Other members are created by posting to the session endpoint, and
 * hands are seeded straight into server.clubTools. Most tools open as dialogs, so the helpers
 * search the showing dialogs newest first, then the activity window, by tag, visible text, hint or
 * button label. Every tap, confirm and pick waits first through await. Switching users goes
 * through signOutAndIn, which uses the profile menu.
 */
package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.call;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static com.pelrera.stub.AppStart.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClubToolsTest {
  private StandInServer server;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    server = StandInServer.start(0);
    activity = launch(server);
    signIn(activity, "Ana");
    find(activity, "home63.clubTools").performClick();
    // Every test starts with the tools grid shown, so a tool can be clicked at once.
    await(() -> find(activity, "club.tool.administration") != null);
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void administrationShowsTheClubsTablesAndHands() throws Exception {
    String bea = member("Bea");
    // The two Mesa Sol hands net +300/−300 and −100/+100 between Ana and Bea, both with zero fee.
    server.clubTools.hand("room-1", "Mesa Sol", "trio-par", players(ana(), "Ana", 300, 0, bea, "Bea", -300, 0));
    server.clubTools.hand("room-1", "Mesa Sol", "trio-par", players(ana(), "Ana", -100, 0, bea, "Bea", 100, 0));
    server.clubTools.hand("room-2", "Mesa Luna", "tres-tres", players(bea, "Bea", 50, 0));
    find(activity, "club.tool.administration").performClick();
    // At first only the two trio-par hands at Mesa Sol count. Choosing Tres Tres narrows the count
    // to Mesa Luna's single hand.
    await(() -> shown("Mesas   1     ·     Manos   2") != null);
    assertNotNull(shown("Administración del club"));
    tap("Tres Tres");
    await(() -> shown("Mesas   1     ·     Manos   1") != null);
    tap("Historial de manos");
    tap("Mesa Sol · 2 manos");
    // Waiting for club.hand.2 ensures both Mesa Sol hands are listed before the first one is
    // opened.
    await(() -> find(activity, "club.hand.2") != null);
    find(activity, "club.hand.1").performClick();
    await(() -> latestAlert() != null && latestAlert().isShowing());
  }

  @Test
  public void membersListSearchesAndSorts() throws Exception {
    member("Rosa");
    member("Nico");
    find(activity, "club.tool.members").performClick();
    // Three members: Ana plus Rosa and Nico.
    await(() -> shown("Total de miembros   3") != null);
    ((EditText) view("club.members.search")).setText("ros");
    // The search "ros" matches Rosa despite the capital letter.
    await(() -> shown("Total de miembros   1") != null);
    assertNotNull(shown("  Rosa"));
    assertNull(shown("  Nico"));
    ((EditText) view("club.members.search")).setText("");
    // The sort button's label starts with its current key, so it is found by prefix; choosing
    // Nombre switches the header to the name key.
    tapStarting("Manos ↓");
    pick("Nombre");
    await(() -> shown("Nombre  ▾") != null);
  }

  @Test
  public void ownerAcceptsAnApplicantOnceAdmissionIsReviewed() throws Exception {
    find(activity, "club.tool.admissions").performClick();
    // With automatic admission turned off, the member() call for Dan leaves him in the applicant
    // list.
    tap("Desactivar admisión automática");
    confirm();
    await(() -> shown("Admisión automática: desactivada") != null);
    member("Dan");
    close();
    find(activity, "club.tool.members").performClick();
    tap("Lista de solicitantes");
    await(() -> shown("Dan · Solicita entrar") != null);
    tap("Aceptar");
    // The empty marker appears once the only applicant is accepted.
    await(() -> view("club.admissions.empty") != null);
    close();
    find(activity, "club.tool.members").performClick();
    // Ana and the accepted Dan make two.
    await(() -> shown("Total de miembros   2") != null);
  }

  @Test
  public void memberDetailChangesRoleAndStakeLimit() throws Exception {
    String bea = member("Bea");
    find(activity, "club.tool.members").performClick();
    await(() -> view("club.member." + bea) != null);
    view("club.member." + bea).performClick();
    tap("Función de miembro  ▾");
    pick("Agente");
    confirm();
    await(() -> shown("Agentes · 1") != null);
    view("club.member." + bea).performClick();
    // The limit fields are rebuilt when the detail reopens, and isShown ensures the visible copy
    // is the one edited.
    await(() -> view("club.stake.trio-par.min") != null && view("club.stake.trio-par.min").isShown());
    ((EditText) view("club.stake.trio-par.min")).setText("100");
    ((EditText) view("club.stake.trio-par.max")).setText("50");
    // A minimum above the maximum disables saving; button() finds the button even when disabled,
    // unlike tap().
    assertFalse(button("Guardar límites", false).isEnabled());
    ((EditText) view("club.stake.trio-par.max")).setText("900");
    tap("Guardar límites");
    // Saving returns to the detail with the new maximum, 900.
    await(() -> shown("Detalles del miembro") != null && view("club.stake.trio-par.max") != null
        && "900".equals(((EditText) view("club.stake.trio-par.max")).getText().toString()));
  }

  @Test
  public void counterSendsAndCollectsChipsAndHistoryShowsThem() throws Exception {
    String bea = member("Bea");
    moveToTransfer("5000");
    await(() -> shown("Para transferir · 5.000") != null);
    view("club.exchange.target." + bea).performClick();
    tap("Enviar");
    // The amount is entered on an on-screen keypad, one button per digit.
    keys("1200");
    tap("Enviar");
    // Sending 1200 out of 5.000 leaves 3.800.
    await(() -> shown("Para transferir · 3.800") != null && view("club.exchange.target." + bea) != null);
    view("club.exchange.target." + bea).performClick();
    tap("Retirar fichas");
    keys("200");
    tap("Retirar fichas");
    // Withdrawing asks for confirmation, and collecting 200 back brings the balance to 4.000.
    confirm();
    await(() -> shown("Para transferir · 4.000") != null);
    tap("Historial");
    // The history and today's earnings must both be visible before the rows are counted.
    await(() -> view("chip.history.amount") != null && view("club.earnings.today").isShown());
    // The two exchanges and the two past days' distributions.
    assertEquals(4, count(view("chip.history.amount").getRootView(), "chip.history.kind"));
  }

  @Test
  public void unionPrincipalHasThePrincipalWalletAndUnlimitedTransfers() throws Exception {
    // Ana's club is the union's principal, so she sees the principal wallet and unlimited chips,
    // while Beto, another owner, sees a limit of 100.000.
    member("Beto");
    find(activity, "club.tool.accounting").performClick();
    await(() -> shown("Billetera principal del club") != null);
    close();
    find(activity, "club.tool.requests").performClick();
    await(() -> shown("Fichas disponibles · Ilimitadas") != null);
    close();
    signOutAndIn("Beto");
    find(activity, "club.tool.requests").performClick();
    await(() -> shown("Fichas disponibles · 100.000") != null);
  }

  @Test
  public void dailyEarningsTakeTheCommissionOnCardPotsAndShowTheSeededPastDays() throws Exception {
    String bea = token(server, "Bea"), cy = token(server, "Cy");
    // Sets the club commission to 20 % before the hand is played.
    call(server, token(server, "Ana"), "/api/game/admin/settings", new JSONObject().put("percent", 20));
    String room = call(server, bea, "/api/game/tables", null).getJSONArray("tables").getJSONObject(0).getString("id");
    // Bea and Cy each sit at the first card table with a buy-in of 1000, in seats 0 and 1.
    call(server, bea, "/api/game/seat", new JSONObject().put("roomId", room).put("seat", 0).put("buyIn", 1000));
    call(server, cy, "/api/game/seat", new JSONObject().put("roomId", room).put("seat", 1).put("buyIn", 1000));
    // Bea leaves: Cy wins the called blinds, 100, less the club's 20 %.
    call(server, bea, "/api/game/leave", new JSONObject().put("roomId", room));
    find(activity, "club.tool.history").performClick();
    // 100 × 20 % = 20 chips for the club today.
    await(() -> shown("Ganancias de hoy · 20 fichas") != null);
    // Club Norte's players played at this club 50 and 150 hours ago.
    await(() -> ((ViewGroup) view("club.earnings.history")).getChildCount() == 2 && shown("Reparto diario") != null);
  }

  @Test
  public void ownerApprovesAnAgentsChipRequest() throws Exception {
    String bea = member("Bea");
    moveToTransfer("800");
    await(() -> shown("Para transferir · 800") != null);
    close();
    find(activity, "club.tool.members").performClick();
    await(() -> view("club.member." + bea) != null);
    view("club.member." + bea).performClick();
    tap("Función de miembro  ▾");
    pick("Agente");
    confirm();
    close();
    signOutAndIn("Bea");
    find(activity, "club.tool.accounting").performClick();
    // As an agent, Bea's counter offers a + button for a chip request, whose amount is typed on
    // the keypad.
    tap("+");
    keys("500");
    tap("Solicitar");
    // Returning to the exchange view shows the request was sent.
    await(() -> shown("Intercambio") != null);
    close();
    signOutAndIn("Ana");
    find(activity, "club.tool.requests").performClick();
    tap("Aprobar");
    confirm();
    // Approving the only request empties the list.
    await(() -> shown("No hay solicitudes pendientes.") != null);
  }

  @Test
  public void reportForARangeIsExported() throws Exception {
    String bea = member("Bea");
    server.clubTools.hand("room-1", "Mesa Sol", "trio-par", players(ana(), "Ana", 300, 0, bea, "Bea", -300, 0));
    find(activity, "club.tool.reports").performClick();
    // With one seeded hand, both the default range and the 7-day range show one game.
    await(() -> shown("Juegos     1") != null);
    tap("7 días");
    await(() -> shown("Juegos     1") != null);
    tap("Exportar datos");
    // The started activity carries the share intent in EXTRA_INTENT, as a chooser does, and that
    // intent's EXTRA_TEXT holds the CSV.
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    String csv = shadowOf(activity).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent.class)
        .getStringExtra(android.content.Intent.EXTRA_TEXT);
    // The CSV row names the table, the game and Bea; on failure the message shows the whole CSV.
    assertTrue(csv, csv.contains("Mesa Sol,trio-par,Bea,1,0"));
  }

  @Test
  public void ownerCreatesATournamentEnrollsAndGivesAMemberATicket() throws Exception {
    member("Bea");
    moveToTransfer("1000");
    await(() -> shown("Para transferir · 1.000") != null);
    close();
    find(activity, "club.tool.tournaments").performClick();
    tap("Crear torneo");
    ((EditText) shownHint("Nombre")).setText("Copa");
    ((EditText) shownHint("Entrada")).setText("300");
    ((EditText) shownHint("Cupo")).setText("8");
    tap("Selecciona fecha y hora  ▾");
    // The ticket's expiry year below is set one before the tournament's year.
    pickDate(2099);
    tap("Crear");
    // Tournament rows start with the name and a line break, so the prefix selects Copa.
    tapStarting("Copa\n");
    pick("Pagar con saldo personal");
    await(() -> shown(" · Inscrito") != null);
    close();
    find(activity, "club.tool.accounting").performClick();
    tap("Enviar Ticket");
    tap("Elige miembro  ▾");
    pick("Bea");
    tap("Elige torneo  ▾");
    pick("Copa");
    tap("Selecciona fecha y hora de caducidad  ▾");
    pickDate(2098);
    tap("Continuar");
    confirm();
    // 700 equals the 1,000 moved to transfer less the 300 entry.
    await(() -> shown("Saldo del agente    ◉ 700") != null);
    close();
    signOutAndIn("Bea");
    find(activity, "club.tool.tournaments").performClick();
    tapStarting("Copa\n");
    // Bea enrols with the reserved ticket instead of paying.
    pick("Boleto reservado");
    await(() -> shown(" · Inscrito") != null);
  }

  @Test
  public void memberLeavesTheClub() throws Exception {
    member("Bea");
    close();
    signOutAndIn("Bea");
    find(activity, "club.tool.administration").performClick();
    tap("Salir del club");
    confirm();
    // After leaving, the status reports no club.
    await(() -> find(activity, "club.status") != null
        && "No perteneces a ningún club.".equals(((TextView) find(activity, "club.status")).getText().toString()));
  }

  @Test
  public void ownerChangesTheLogoAndTheClubPageShowsIt() throws Exception {
    find(activity, "club.tool.administration").performClick();
    tap("Cambiar logo");
    // The picker's intent is kept so the result can be answered to that request.
    android.content.Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    android.net.Uri image = android.net.Uri.parse("content://test/logo.png");
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    // An 8×8 PNG is served from a content URI, which is then returned as the picker's result.
    android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
    shadowOf(activity.getContentResolver()).registerInputStream(image, new java.io.ByteArrayInputStream(png.toByteArray()));
    shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(image));
    await(() -> find(activity, "club.logo") != null);
  }

  @Test
  public void ownerSeesTheUnionsAllocationAndAsksForChips() throws Exception {
    // A fresh activity starts at home with Ana still signed in, so the network bank is reached
    // without signing in again.
    activity = launch(server);
    await(() -> find(activity, "home63.clubNetwork") != null);
    find(activity, "home63.clubNetwork").performClick();
    await(() -> find(activity, "network.hub.bank") != null);
    find(activity, "network.hub.bank").performClick();
    await(() -> find(activity, "union.bank.kind.distribute") != null);
    find(activity, "union.bank.kind.distribute").performClick();
    ((EditText) find(activity, "union.bank.amount")).setText("3000");
    await(() -> find(activity, "union.bank.target.Club Pelrera") != null);
    find(activity, "union.bank.target.Club Pelrera").performClick();
    find(activity, "union.bank.send").performClick();
    // Distributing 3000 to Club Pelrera leaves 17.000 of the union bank's 20.000.
    await(() -> ((TextView) find(activity, "union.bank.balance")).getText().toString().contains("17.000"));
    activity = launch(server);
    await(() -> find(activity, "home63.clubTools") != null);
    find(activity, "home63.clubTools").performClick();
    await(() -> find(activity, "club.tool.administration") != null);
    find(activity, "club.tool.administration").performClick();
    tap("Solicitudes de fichas a la Unión");
    await(() -> find(activity, "union.request.amount") != null);
    ((EditText) find(activity, "union.request.amount")).setText("2500");
    // Typing an amount shows the allocation summary; sending leaves a request marked pending.
    await(() -> shown("Asignación de fichas") != null);
    find(activity, "union.request.send").performClick();
    await(() -> shown("Solicitud de fichas") != null);
    assertNotNull(shown("Pendiente"));
  }

  @Test
  public void managerTracksAMemberToTheirTableAndRemovesAnother() throws Exception {
    String bea = member("Bea");
    String cy = member("Cy");
    String token = token(server, "Bea");
    // Bea takes seat 0 at the first card table with a buy-in of 1000, so tracking has a table to
    // open.
    String room = call(server, token, "/api/game/tables", null).getJSONArray("tables")
        .getJSONObject(0).getString("id");
    call(server, token, "/api/game/seat",
        new JSONObject().put("roomId", room).put("seat", 0).put("buyIn", 1000));
    find(activity, "club.tool.members").performClick();
    await(() -> view("club.member." + bea) != null);
    view("club.member." + bea).performClick();
    tap("Rastrear jugador");
    confirm();
    // The member's card table opens to watch.
    await(() -> find(activity, "cards.leave") != null);
    // Tracking left the activity on the table, so it is relaunched to get back to the members
    // list.
    activity = launch(server);
    await(() -> find(activity, "home63.clubTools") != null);
    find(activity, "home63.clubTools").performClick();
    await(() -> find(activity, "club.tool.members") != null);
    find(activity, "club.tool.members").performClick();
    await(() -> view("club.member." + cy) != null);
    view("club.member." + cy).performClick();
    tap("Expulsar del club");
    confirm();
    // Removing Cy leaves Ana and Bea.
    await(() -> shown("Total de miembros   2") != null);
  }

  @Test
  public void ownerDissolvesTheClubByTypingItsId() throws Exception {
    String status = ((TextView) find(activity, "club.status")).getText().toString();
    // Takes the six characters after "ID " in the status as the club's public id, which the
    // confirmation asks for.
    String publicId = status.substring(status.indexOf("ID ") + 3, status.indexOf("ID ") + 9);
    find(activity, "club.tool.administration").performClick();
    tap("Disolver club");
    await(() -> latestAlert() != null && latestAlert().isShowing());
    AlertDialog confirmation = latestAlert();
    // The positive button stays disabled until the id is typed.
    assertFalse(confirmation.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    ((EditText) search(confirmation.getWindow().getDecorView(), "ID del club", true)).setText(publicId);
    confirm();
    await(() -> "No perteneces a ningún club.".equals(((TextView) find(activity, "club.status")).getText().toString()));
  }

  @Test
  public void managerSetsAMembersAliasAndRestrictions() throws Exception {
    String bea = member("Bea");
    find(activity, "club.tool.members").performClick();
    await(() -> view("club.member." + bea) != null);
    view("club.member." + bea).performClick();
    tap("Alias");
    await(() -> latestAlert() != null && latestAlert().isShowing());
    ((EditText) search(latestAlert().getWindow().getDecorView(), "Alias", true)).setText("Bebé");
    confirm();
    // The alias button's label now carries the new alias.
    await(() -> button("Alias · Bebé", false) != null);
    tap("Restringir acceso al juego");
    confirm();
    // Restricting game access turns the button into its undo.
    await(() -> button("Restablecer acceso al juego", false) != null);
    tap("Bloquear chat");
    pick("7 días");
    confirm();
    // Blocking chat for 7 days returns to the list. Reopening the member shows the end time and
    // the unblock button.
    await(() -> view("club.member." + bea) != null);
    view("club.member." + bea).performClick();
    await(() -> shown("Hasta ") != null && button("Quitar bloqueo de chat", false) != null);
  }

  // Helpers: the stand-in's sign-in for other members, and taps in the panel's dialogs.

  /** Moves the owner's own chips from play to transfer in the counter, which stays open. */
  private void moveToTransfer(String amount) {
    // Needs the counter open on Ana's own row, with the play wallet loaded, before the move.
    find(activity, "club.tool.accounting").performClick();
    await(() -> view("club.exchange.target." + ana()) != null && view("club.wallet.play") != null);
    view("club.exchange.target." + ana()).performClick();
    tap("Pasar a transferencias");
    type("club.wallet.amount", amount);
    confirm();
  }

  private String ana() {
    // The signed-in user's actor id as NativeApi reports it, which member row tags are built from.
    return new NativeApi(activity).actor();
  }

  private String member(String name) throws Exception {
    // Opens a session for the name on its own connection, leaving the activity's session alone;
    // setDoOutput(true) makes the request a POST.
    HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/native/session").openConnection();
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(new JSONObject().put("name", name).toString().getBytes(StandardCharsets.UTF_8));
    }
    // Reads the whole answer as UTF-8 and returns user.id.
    return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
        .getJSONObject("user").getString("id");
  }

  private static JSONArray players(Object... values) throws Exception {
    JSONArray players = new JSONArray();
    // Values come in groups of four: id, name, net and fee. Net must be an Integer, and won is
    // true only when net is positive.
    for (int i = 0; i < values.length; i += 4) {
      players.put(new JSONObject().put("id", values[i]).put("name", values[i + 1]).put("net", values[i + 2])
          .put("fee", values[i + 3]).put("won", ((Integer) values[i + 2]) > 0));
    }
    return players;
  }

  private void signOutAndIn(String name) {
    // Backs out to home, signs out through the profile menu, signs in as the name, and reopens the
    // tools grid.
    activity.onBackPressed();
    find(activity, "home63.profile").performClick();
    find(activity, "home63.profile.option.signout").performClick();
    await(() -> find(activity, "signin.name") != null);
    signIn(activity, name);
    find(activity, "home63.clubTools").performClick();
    await(() -> find(activity, "club.tool.administration") != null);
  }

  private static List<Dialog> dialogs() {
    // Reversed so the newest dialog is searched first; dismissed dialogs are dropped so their
    // views are never matched.
    List<Dialog> shown = new java.util.ArrayList<>(ShadowDialog.getShownDialogs());
    java.util.Collections.reverse(shown);
    shown.removeIf(dialog -> !dialog.isShowing());
    return shown;
  }

  private View view(String tag) {
    for (Dialog dialog : dialogs()) {
      // A tag in a showing dialog wins over the same tag in the activity.
      View found = dialog.getWindow().getDecorView().findViewWithTag(tag);
      if (found != null) return found;
    }
    return find(activity, tag);
  }

  private TextView shown(String text) {
    for (Dialog dialog : dialogs()) {
      TextView found = search(dialog.getWindow().getDecorView(), text, false);
      if (found != null) return found;
    }
    // Falls back to the activity window when no dialog shows the text; matching is by substring.
    return search(activity.getWindow().getDecorView(), text, false);
  }

  private TextView shownHint(String hint) {
    for (Dialog dialog : dialogs()) {
      TextView found = search(dialog.getWindow().getDecorView(), hint, true);
      if (found != null) return found;
    }
    // Hints are looked for only in dialogs.
    return null;
  }

  private static TextView search(View view, String text, boolean hint) {
    // Only shown TextViews match. The search is depth-first and returns the first match in child
    // order.
    if (view instanceof TextView && view.isShown()) {
      CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
      if (value != null && value.toString().contains(text)) return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = search(((ViewGroup) view).getChildAt(i), text, hint);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static int count(View view, String tag) {
    // Counts every view carrying the tag, shown or not, including the root.
    int found = tag.equals(view.getTag()) ? 1 : 0;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found += count(((ViewGroup) view).getChildAt(i), tag);
    }
    return found;
  }

  private TextView button(String text, boolean prefix) {
    for (Dialog dialog : dialogs()) {
      TextView found = button(dialog.getWindow().getDecorView(), text, prefix);
      if (found != null) return found;
    }
    return button(activity.getWindow().getDecorView(), text, prefix);
  }

  private static TextView button(View view, String text, boolean prefix) {
    // CompoundButton subclasses such as CheckBox and Switch are Buttons too, so they are excluded
    // and only plain buttons match a label.
    if (view instanceof android.widget.Button && !(view instanceof android.widget.CompoundButton) && view.isShown()) {
      String value = ((TextView) view).getText().toString();
      if (prefix ? value.startsWith(text) : value.equals(text)) return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = button(((ViewGroup) view).getChildAt(i), text, prefix);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Waits for an enabled button with the label, then taps it. */
  private void tap(String text) {
    tap(text, false);
  }

  private void tapStarting(String text) {
    tap(text, true);
  }

  private void tap(String text, boolean prefix) {
    await(() -> button(text, prefix) != null && button(text, prefix).isEnabled());
    button(text, prefix).performClick();
    await(() -> true);
  }

  private void keys(String digits) {
    // Each character is tapped as its own button, so this works only with single-character labels
    // such as keypad digits.
    for (char key : digits.toCharArray()) tap(String.valueOf(key));
  }

  private void type(String tag, String text) {
    await(() -> view(tag) != null);
    ((EditText) view(tag)).setText(text);
  }

  private static AlertDialog latestAlert() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Returns null when the latest dialog is not an AlertDialog; DatePickerDialog is one, so
    // pickDate can use this too.
    return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
  }

  private void confirm() {
    await(() -> latestAlert() != null && latestAlert().isShowing());
    // Presses the positive button of the newest alert.
    latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await(() -> true);
  }

  /** Picks an item of the latest list sheet. */
  private void pick(String label) {
    await(() -> latestAlert() != null && latestAlert().isShowing() && latestAlert().getListView() != null);
    AlertDialog sheet = latestAlert();
    for (int i = 0; i < sheet.getListView().getCount(); i++) {
      // Items match by their exact toString; if no item matches, the test fails with "no" and the
      // label.
      if (label.equals(sheet.getListView().getItemAtPosition(i).toString())) {
        shadowOf(sheet.getListView()).performItemClick(i);
        await(() -> true);
        return;
      }
    }
    throw new AssertionError("no " + label);
  }

  private void pickDate(int year) {
    await(() -> latestAlert() instanceof android.app.DatePickerDialog);
    ((android.app.DatePickerDialog) latestAlert()).updateDate(year, 0, 1);
    confirm();
    confirm();
  }

  private void close() {
    // Dismisses every showing dialog, leaving the activity window in front.
    for (Dialog dialog : dialogs()) dialog.dismiss();
    await(() -> true);
  }
}
