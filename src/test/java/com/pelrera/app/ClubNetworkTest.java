/*
 * Exercises the club network screens end to end under Robolectric. Each test starts a
 * StandInServer, signs in through the UI, and walks tagged views, waiting on each with await.
 * Switching users goes through as(), which wipes the stored session and relaunches the activity.
 * That lets invitation and transfer flows alternate between club owners on one server. The last
 * two tests call NetworkBankMovement and ClubNetworkSession helpers directly to pin their rules.
 */
package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClubNetworkTest {
  private StandInServer server;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    server = StandInServer.start(0);
    as("Ana");
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Signs in as this user; the first one, Ana, is the union's principal. */
  private void as(String name) {
    // Removing actor and token with a synchronous commit before relaunching makes the new activity
    // start without the previous user's session, so signIn applies to the given name.
    RuntimeEnvironment.getApplication().getSharedPreferences("native-api", Context.MODE_PRIVATE).edit()
        .remove("actor").remove("token").commit();
    activity = launch(server);
    signIn(activity, name);
  }

  private void tap(String tag) {
    // Waits until the view exists, is shown and is enabled before clicking it.
    await(() -> find(activity, tag) != null && find(activity, tag).isShown() && find(activity, tag).isEnabled());
    find(activity, tag).performClick();
  }

  private void type(String tag, String text) {
    await(() -> find(activity, tag) != null);
    ((EditText) find(activity, tag)).setText(text);
  }

  private String text(String tag) {
    View view = find(activity, tag);
    // Returns null instead of failing when the view is absent, so waits can poll views that are
    // still being built.
    return view == null ? null : ((TextView) view).getText().toString();
  }

  private void awaitText(String tag, String part) {
    try {
      // On timeout the error is replaced by one naming the tag and what it shows at that moment,
      // which is null if the view never appeared.
      await(() -> text(tag) != null && text(tag).contains(part));
    } catch (AssertionError timedOut) {
      throw new AssertionError(tag + " shows \"" + text(tag) + "\", not \"" + part + "\"");
    }
  }

  private void openNetwork() {
    tap("home63.clubNetwork");
    tap("network.hub.open");
    // Club 100001's row appearing is the sign that Ana's union network has loaded.
    await(() -> find(activity, "network.club.100001") != null);
  }

  @Test
  public void unionOwnerSeesTheClubsTheirPlayersAndEarnings() {
    openNetwork();
    // Club Norte is listed with its two players, Carla and Darío.
    awaitText("network.club.200002", "Club Norte · ID 200002 · 2 jugadores");
    tap("network.club.200002.players");
    await(() -> find(activity, "network.player.Carla") != null);
    // Today Carla and Darío played one hand each with 120 of rake; 300 and 200 bps go to the clubs.
    awaitText("network.earnings.total", "Total: ");
    tap("network.earnings.week");
    // The chosen period button becomes disabled, which is how the week tap is confirmed.
    await(() -> !find(activity, "network.earnings.week").isEnabled());
    // A club under the union opens read-only, and back returns to the union.
    tap("network.club.200002.view");
    awaitText("network.club.200002", "Club Norte");
    // While Club Norte is open, the union's own row is gone, showing the view now covers that club
    // alone.
    assertNull(find(activity, "network.club.100001"));
    tap("network.back");
    await(() -> find(activity, "network.club.100001") != null);
  }

  @Test
  public void playerTraceShowsTheHandsAndOpensTheWallet() {
    openNetwork();
    tap("network.club.200002.players");
    tap("network.player.Carla");
    // Carla's trace inside Club Norte counts her four hands there.
    awaitText("network.trace.status", "4 manos");
    tap("network.trace.wallet");
    awaitText("network.wallet.balance", "Carla");
    type("network.wallet.amount", "500");
    tap("network.wallet.deposit");
    // 4.500 is 500 above a starting 4.000, with a dot grouping thousands.
    awaitText("network.wallet.balance", "4.500");
  }

  @Test
  public void networkWideTraceListsThePlayersHandsInEveryClubAndOpensTheGeneralWallet() {
    openNetwork();
    tap("network.club.200002.players");
    // The .general entry traces Carla across every club in the network, not just Club Norte.
    tap("network.player.Carla.general");
    // Four hands at Club Norte and two at Club Pelrera.
    awaitText("network.trace.status", "6 manos");
    tap("network.trace.wallet");
    // The general trace's wallet is recognised by the dialog title.
    await(() -> "Billetera general".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
  }

  @Test
  public void clubInvitesAnotherThatAcceptsAndIsApproved() {
    // Beto owns 200002 and Eva owns 300003. Beto invites, Eva accepts from her side, then Beto
    // approves, after which 300003 appears in Beto's network list.
    as("Beto");
    openNetwork("200002");
    type("network.invite.id", "300003");
    tap("network.invite.send");
    awaitText("network.status", "Invitación enviada al club 300003.");
    as("Eva");
    openNetwork("300003");
    tap("network.invitation.accept");
    // The accept button disappears once the invitation is answered.
    await(() -> find(activity, "network.invitation.accept") == null);
    as("Beto");
    openNetwork("200002");
    tap("network.invitation.approve");
    await(() -> find(activity, "network.club.300003") != null);
  }

  /**
   * Like openNetwork(), but waits for the given club's row, for owners other than Ana.
   */
  private void openNetwork(String own) {
    tap("home63.clubNetwork");
    tap("network.hub.open");
    await(() -> find(activity, "network.club." + own) != null);
  }

  @Test
  public void commissionTiersSaveAndARateOutOfRangeIsRefused() {
    openNetwork();
    tap("network.commission");
    type("network.commission.level1", "150");
    tap("network.commission.save");
    // The refusal is asserted without waiting, so the check runs on the tap itself before any
    // request; 150 exceeds 100 % for a single level.
    assertEquals("Cada nivel va de 0 a 100 % con dos decimales como máximo, y la suma no puede pasar de 100 %.",
        text("network.commission.status"));
    type("network.commission.level1", "4");
    // A comma decimal is accepted and shown back with a point. 4 + 1.5 + 0.25 = 5.75 keeps the sum
    // under 100 %.
    type("network.commission.level2", "1,5");
    type("network.commission.level3", "0.25");
    tap("network.commission.save");
    awaitText("network.commission", "Comisiones 4 % · 1.5 % · 0.25 %");
  }

  @Test
  public void transferIsRetriedAfterALostAnswerAndTheOtherSideAccepts() throws Exception {
    openNetwork();
    tap("network.club.200002.transfer");
    type("network.transfer.amount", "1000");
    // The answer is lost: the journaled original stays and the panel offers its retry.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("pelrera.server", "http://127.0.0.1:" + closed.getLocalPort());
    }
    tap("network.transfer.deposit");
    awaitText("network.status", "No hay conexión con el servidor.");
    // Restoring the server URL before the retry lets the journaled request reach the server; the
    // retry button is gone once it succeeds.
    System.setProperty("pelrera.server", server.url());
    tap("network.bank.retry");
    awaitText("network.status", "Transferencia pendiente.");
    assertNull(find(activity, "network.bank.retry"));
    as("Beto");
    openNetwork("200002");
    // The inbox badge follows the decision and the read.
    awaitText("network.inbox", "Avisos (1)");
    tap("network.transfer.accept");
    // 6.000 is Club Norte's 5.000, as seen in the union bank test, plus the accepted 1.000.
    awaitText("network.bank.balance", "6.000");
    // Accepting also clears Beto's notice, leaving the bare label.
    await(() -> "Avisos".equals(text("network.inbox")));
    as("Ana");
    openNetwork();
    // Ana's side shows 19.000, the 1.000 sent having left it.
    awaitText("network.bank.balance", "19.000");
    awaitText("network.inbox", "Avisos (1)");
    tap("network.transfer.read");
    // Marking the decision notice read removes its button and the badge count.
    await(() -> find(activity, "network.transfer.read") == null && "Avisos".equals(text("network.inbox")));
  }

  @Test
  public void unionDirectoryPagesAndSearches() {
    tap("home63.clubNetwork");
    tap("network.hub.directory");
    // The first page shows two of the three clubs.
    awaitText("directory.count", "3 clubes");
    assertEquals("Club Norte · ID 200002 · 2 jugadores\nClub Pelrera · ID 100001 · 1 jugadores", text("directory.list"));
    tap("directory.more");
    // The next page adds Club Sur, marked as outside the union.
    awaitText("directory.list", "Club Sur · ID 300003 · 1 jugadores · fuera de la unión");
    type("directory.search", "300003");
    // Advancing the main looper 300 ms lets tasks posted after the search text changes run before
    // the count is awaited.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    awaitText("directory.count", "1 clubes");
    assertEquals("Club Sur · ID 300003 · 1 jugadores · fuera de la unión", text("directory.list"));
  }

  @Test
  public void unionTableIsCreatedAndEdited() {
    openNetwork();
    tap("network.tables");
    tap("union.tables.new");
    type("union.table.name", "Mesa grande");
    type("union.table.seats", "4");
    type("union.table.stake", "20000");
    tap("union.table.save");
    // 20000 is refused at once, checked without waiting; 200 then saves.
    assertTrue(text("union.table.status").startsWith("Escribe el nombre"));
    type("union.table.stake", "200");
    tap("union.table.save");
    // The domino line shows no stake. After the table is switched to cards, the line ends with the
    // stake, 300.
    awaitText("union.table.Mesa grande", "Mesa grande · domino · 4 asientos");
    tap("union.table.Mesa grande");
    tap("union.table.game.cards");
    type("union.table.stake", "300");
    tap("union.table.save");
    awaitText("union.table.Mesa grande", "Mesa grande · cards · 4 asientos · apuesta 300");
  }

  @Test
  public void unionBankFundsAndDistributesAndKeepsTheDraftOverARestart() {
    tap("home63.clubNetwork");
    tap("network.hub.bank");
    awaitText("union.bank.balance", "20.000");
    type("union.bank.amount", "5000");
    // Relaunching with the amount typed but unsent checks that the draft survives; the field still
    // reads 5000 afterwards.
    activity = launch(server);
    tap("home63.clubNetwork");
    tap("network.hub.bank");
    awaitText("union.bank.amount", "5000");
    tap("union.bank.send");
    // Funding adds 5000 to 20.000, giving 25.000, and clears the draft.
    awaitText("union.bank.balance", "25.000");
    assertEquals("", text("union.bank.amount"));
    tap("union.bank.kind.distribute");
    type("union.bank.amount", "7000");
    tap("union.bank.target.Club Norte");
    tap("union.bank.send");
    // Distributing 7000 to Club Norte leaves 18.000 in the union bank and raises the club's row to
    // 12.000, so the club held 5.000 before.
    awaitText("union.bank.balance", "18.000");
    awaitText("union.bank.target.Club Norte", "12.000");
  }

  @Test
  public void aPlayerWithoutAClubIsRefusedTheNetwork() {
    as("Gabi");
    tap("home63.clubNetwork");
    awaitText("network.hub.status", "Solo los dueños de club ven la red.");
    // A user without a club gets the status message and no open button.
    assertNull(find(activity, "network.hub.open"));
  }

  @Test
  public void onlyANetworkBankJournalOffersTheNetworkRetry() throws Exception {
    JSONObject payload = new JSONObject().put("requestId", "r-1");
    // Only a journal entry for the network transfer decision route yields its payload's requestId.
    assertEquals("r-1", NetworkBankMovement.pendingRequest(new JSONObject()
        .put("route", "/api/union/network/transfers/decision").put("payload", payload)));
    // The same payload under the union bank funding route yields an empty string, and so does a
    // null journal.
    assertEquals("", NetworkBankMovement.pendingRequest(new JSONObject()
        .put("route", "/api/game/union-bank/fund").put("payload", payload)));
    assertEquals("", NetworkBankMovement.pendingRequest(null));
  }

  @Test
  public void liveReadsAreSpacedASecondApartWithAFloor() {
    // A forced read goes at once. Otherwise the delay runs to one second after the last read:
    // 10_000 + 1_000 − 10_200 = 800. At 10_900, the 100 left is raised to the floor of 500.
    assertEquals(0L, ClubNetworkSession.refreshDelay(true, 10_200, 10_000));
    assertEquals(800L, ClubNetworkSession.refreshDelay(false, 10_200, 10_000));
    assertEquals(500L, ClubNetworkSession.refreshDelay(false, 10_900, 10_000));
  }
}
