package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CurrencyRatesTest {
  /**
   * A new server per test, started on port 0, so tests share no rates, pending changes or tables.
   */
  private StandInServer server;
  private MainActivity activity;
  /**
   * Works on the signed-in user's local store and calls the server directly, bypassing the dialog.
   */
  private NativeApi api;

  @Before
  public void start() throws Exception {
    server = StandInServer.start(0);
    activity = launch(server);
    signIn(activity, "Ana");
    api = new NativeApi(activity);
  }

  @After
  public void stop() {
    server.stop();
    // ChipDisplay.use sets a display rate that outlives the activity, so without this reset a
    // currency chosen in one test would change the amounts asserted in the next.
    ChipDisplay.use(ChipDisplay.CHIPS);
  }

  /** Opens the rates dialog from the union's network panel, and waits for the EUR rate. */
  private void openRates(String eur) {
    // On a second call the network panel is still open behind the dismissed dialog, so the home
    // and hub taps are skipped; tapping them again would wait for views that are no longer shown.
    if (find(activity, "network.rates") == null) {
      tap("home63.clubNetwork");
      tap("network.hub.open");
    }
    tap("network.rates");
    // Reading the expected EUR label proves the snapshot has loaded, so later assertions don't
    // race the first fetch.
    await(() -> text("club.network.currencyRates.input.EUR").equals(eur));
  }

  private void tap(String tag) {
    // Views appear only after server answers, so this waits until the view exists, is visible and
    // is enabled; clicking earlier would throw on a null view or be ignored by a disabled one.
    await(() -> in(tag) != null && in(tag).isShown() && in(tag).isEnabled());
    in(tag).performClick();
  }

  /** Whether the dialog shows this text anywhere. */
  private static boolean shows(String value) {
    // Searches only the most recently shown dialog's window, so text on the activity behind it is
    // not matched.
    return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), value);
  }

  /** Whether a text under the view holds this value. */
  private static boolean shows(View view, String value) {
    // Matches by substring, so "Vigente · 12,5 %" is found inside a longer label; the search is
    // depth-first and stops at the first hit.
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(value)) return true;
    if (!(view instanceof ViewGroup)) return false;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      if (shows(((ViewGroup) view).getChildAt(i), value)) return true;
    }
    return false;
  }

  private View in(String tag) {
    return find(activity, tag);
  }

  private String text(String tag) {
    return ((TextView) in(tag)).getText().toString();
  }

  private void type(String tag, String value) {
    ((EditText) in(tag)).setText(value);
  }

  @Test
  public void savedRateIsReadBack() {
    openRates("0,92");
    type("club.network.currencyRates.input.EUR", "0,95");
    in("club.network.currencyRates.save.EUR").performClick();
    await(() -> text("club.network.currencyRates.status").equals("Tipo de cambio de EUR guardado."));
    ShadowDialog.getLatestDialog().dismiss();
    // Reopening waits for "0,95", so the new rate must come from the server's snapshot and not
    // from the input just typed.
    openRates("0,95");
    assertTrue(shows("1 USD = 0,95 Euro (EUR)"));
  }

  @Test
  public void rateChangeWhoseAnswerWasLostIsResumed() throws Exception {
    // The change reached the server, but its answer never came back: only the store knows it.
    JSONObject request = new JSONObject().put("fxVersion", 2).put("code", "RUB").put("rate", "95")
        .put("expectedVersion", 0).put("requestId", UUID.randomUUID().toString());
    // The request is stored as pending before it is sent, as a save would do, and nothing here
    // removes it.
    api.rememberPendingCurrencyRate(api.actor(), request);
    boolean[] lost = new boolean[1];
    // The callback marks any outcome, answer or error, and leaves the stored request in place,
    // which is the state after an answer is lost.
    api.clubCurrencyRates(api.actor(), request, (response, error) -> lost[0] = true);
    await(() -> lost[0]);

    openRates("0,92");
    // On opening, the dialog finds the pending request, puts its rate in the RUB input and turns
    // that save button into a retry.
    assertEquals("Hay un cambio pendiente. Reintenta el mismo envío.", text("club.network.currencyRates.status"));
    assertEquals("95", text("club.network.currencyRates.input.RUB"));
    assertEquals("Reintentar", text("club.network.currencyRates.save.RUB"));
    in("club.network.currencyRates.save.RUB").performClick();
    await(() -> text("club.network.currencyRates.status").equals("Tipo de cambio de RUB guardado."));
    // A successful retry removes the pending request and returns the button to its normal label.
    assertNull(api.pendingCurrencyRate(api.actor()));
    assertEquals("Guardar", text("club.network.currencyRates.save.RUB"));
  }

  @Test
  public void commissionIsSavedAndAbove100IsRefused() {
    openRates("0,92");
    // Five percent is the starting commission; waiting for it ensures the later change is compared
    // against a loaded value.
    await(() -> shows("Vigente · 5 %"));
    type("club.network.currencyRates.commission.input", "12,5");
    in("club.network.currencyRates.commission.save").performClick();
    await(() -> shows("Porcentaje guardado · 12,5 %") && shows("Vigente · 12,5 %"));
    // A saved commission must leave nothing pending in the local store.
    assertFalse(api.hasPending(api.actor()));
    // Above 100 the code takes no percent: Guardar stays off and nothing is sent.
    type("club.network.currencyRates.commission.input", "100.5");
    // The dialog's shown commission stays at 12,5, proving the refused value was never sent.
    assertFalse(in("club.network.currencyRates.commission.save").isEnabled());
    assertTrue(shows("Vigente · 12,5 %"));
  }

  @Test
  public void candadoBudgetIsSaved() {
    openRates("0,92");
    // The budget's save button is enabled only after its current value loads; typing before that
    // could be overwritten.
    await(() -> in("club.network.currencyRates.candado.save").isEnabled());
    type("club.network.currencyRates.candado.input", "25000");
    in("club.network.currencyRates.candado.save").performClick();
    await(() -> text("club.network.currencyRates.candado.status").equals("Presupuesto guardado · 25000 fichas"));
  }

  @Test
  public void staleRateChangeIsRefusedAndForgotten() throws Exception {
    JSONObject request = new JSONObject().put("fxVersion", 2).put("code", "BRL").put("rate", "6")
        .put("expectedVersion", 4).put("requestId", UUID.randomUUID().toString());
    // expectedVersion 4 is ahead of the server's rates version, so sending this request gets a
    // version conflict.
    api.rememberPendingCurrencyRate(api.actor(), request);
    // Only the request's own id forgets it.
    api.forgetPendingCurrencyRate(api.actor(), UUID.randomUUID().toString());
    openRates("0,92");
    // The BRL save acts on the pending request, which still exists because the forget call above
    // used a different id.
    in("club.network.currencyRates.save.BRL").performClick();
    await(() -> text("club.network.currencyRates.status").equals("Las tasas cambiaron. Revisa las vigentes."));
    // A refused change is dropped from the store, so it won't be offered for retry again.
    assertNull(api.pendingCurrencyRate(api.actor()));
    // The refused rate stays as a draft over the rate in force, which is read again.
    await(() -> shows("1 USD = 5 Real brasileño (BRL)"));
    assertEquals("Guardar", text("club.network.currencyRates.save.BRL"));
  }

  @Test
  public void ratesAreReadOnlyFromValidSnapshots() throws Exception {
    // normalize trims spaces, reads a comma as the decimal point and drops trailing zeros, so "
    // 1,50 " becomes "1.5"; zero, negative or multi-separator inputs give null.
    assertEquals("1.5", FxUsdRates.normalize(" 1,50 "));
    assertEquals("100", FxUsdRates.normalize("100"));
    assertNull(FxUsdRates.normalize("0,00"));
    assertNull(FxUsdRates.normalize("-2"));
    assertNull(FxUsdRates.normalize("1,2,3"));
    JSONObject snapshot = new JSONObject("{fxVersion:2,version:3,rates:{USD:'1',EUR:'0.90'}}");
    FxUsdRates rates = FxUsdRates.read(snapshot);
    assertEquals(3, rates.version);
    // Rates keep the normalized dot form in decimal, while label() turns it back into a comma for
    // display.
    assertEquals("0.9", rates.get("EUR").decimal);
    assertEquals("0,9", rates.get("EUR").label());
    assertNull(rates.get("BRL"));
    // A snapshot whose USD rate is not 1 is rejected as a whole, since every rate is per one USD.
    assertNull(FxUsdRates.read(snapshot.put("rates", new JSONObject("{USD:'2'}"))));
    JSONObject legacy = new JSONObject("{fxVersion:1,version:3,rates:{EUR:'110'}}");
    // Snapshots on fxVersion 1 are not read as rates, yet protocol still reports the version, so
    // callers can tell an old snapshot from a broken one.
    assertNull(FxUsdRates.read(legacy));
    assertEquals(1, FxUsdRates.protocol(legacy));
    JSONObject stored = new JSONObject().put("fxVersion", 1).put("code", "EUR").put("rate", "110")
        .put("expectedVersion", 2).put("requestId", UUID.randomUUID().toString());
    assertEquals(1, FxUsdRates.pending(stored).fxVersion);
    // A stored request must already hold the normalized dot form; "1,10" is refused here although
    // normalize would accept it.
    assertNull(FxUsdRates.pending(stored.put("rate", "1,10")));
  }

  @Test
  public void lobbyShowsTheBalanceInTheChosenCurrency() throws Exception {
    boolean[] created = new boolean[1];
    // Creating a table with stake 1000 gives the lobby a row whose stake is converted along with
    // the balance below.
    api.dominoRequest(api.actor(), "/api/domino/create", new JSONObject().put("kind", "union")
        .put("name", "Mesa 1").put("stake", 1000), (response, error) -> created[0] = error == null);
    await(() -> created[0]);
    tap("home63.domino");
    await(() -> ((TextView) find(activity, "lobby.balances")).getText().toString()
        .equals("Para jugar · 100.000 fichas"));
    // The union's euro rate changes; the lobby shows the balance at the new rate once chosen.
    JSONObject request = new JSONObject().put("code", "EUR").put("rate", "0.95")
        .put("expectedVersion", 0).put("requestId", UUID.randomUUID().toString());
    boolean[] saved = new boolean[1];
    api.clubCurrencyRates(api.actor(), request, (response, error) -> saved[0] = error == null);
    await(() -> saved[0]);
    tap("lobby.currency");
    // Picks the third entry of the currency list, the one that leads to the EUR display asserted
    // next.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    // 100.000 chips at one cent of a dollar each are 1000 USD, and at 0,95 EUR per USD that is
    // 950,00 EUR.
    await(() -> ((TextView) find(activity, "lobby.balances")).getText().toString()
        .equals("Para jugar · 950,00 EUR"));
    // The lobby's tables show their stakes in euros too.
    await(() -> shows(activity.getWindow().getDecorView(), "9,50 EUR"));
  }
}
