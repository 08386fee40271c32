/*
 * Drives the table-location check through the app under Robolectric against a StandInServer. One
 * user signs in through MainActivity, while a second acts only through HTTP calls and creates a
 * two-seat domino table. sitAtDomino sets the pelrera.tableLocation rule ('required' or
 * 'advisory') and takes the app user to seat 1; stop ends the server and clears the rule. The
 * helpers advance the main looper's clock while waiting, press buttons of successive AlertDialogs
 * and feed GPS fixes to the shadow LocationManager. The last test calls TableLocationPolicy
 * directly on built errors and capability objects.
 */
package com.pelrera.app;

import static com.pelrera.stub.AppStart.call;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static com.pelrera.stub.AppStart.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pelrera.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** A domino table under the club's location rule: Ana plays in the app, Beto over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class TableLocationTest {
  private static final String[] LOCATION = {android.Manifest.permission.ACCESS_FINE_LOCATION,
      android.Manifest.permission.ACCESS_COARSE_LOCATION};
  private StandInServer server;
  private MainActivity ana;
  private String beto, room;
  /**
   * The last dialog pressed; answer waits for a newer one, so two dialogs in a row are never
   * confused.
   */
  private Dialog answered;

  @After
  public void stop() {
    if (server != null) server.stop();
    // Cleared so one test's rule never reaches the next test in the same JVM.
    System.clearProperty("pelrera.tableLocation");
  }

  /** Under the rule, Beto's table opens in Ana's lobby and she takes seat 1 without voice. */
  private void sitAtDomino(String rule) throws Exception {
    // Set before the server and the app start.
    System.setProperty("pelrera.tableLocation", rule);
    server = StandInServer.start(0);
    ana = launch(server);
    signIn(ana, "Ana");
    beto = token(server, "Beto");
    // The table is made over HTTP by the second user, with two seats and a fresh requestId; its id
    // comes from the reply's table object.
    room = call(server, beto, "/api/domino/create", new JSONObject().put("name", "Mesa Beto").put("capacity", 2)
        .put("maxPip", 9).put("stake", 100).put("requestId", UUID.randomUUID().toString()))
        .getJSONObject("table").getString("id");
    find(ana, "home63.domino").performClick();
    // Each tap first waits for its tagged view to appear.
    await(() -> find(ana, "lobby.domino.table." + room) != null);
    find(ana, "lobby.domino.table." + room).performClick();
    await(() -> find(ana, "lobby.domino.seat." + room + ".1") != null);
    find(ana, "lobby.domino.seat." + room + ".1").performClick();
    answer(DialogInterface.BUTTON_NEUTRAL);
  }

  /** Like AppStart.await, but the app's clock runs too, so its timers come due. */
  private static void await(BooleanSupplier condition) {
    // Each pass advances app time by 250 ms rather than sleeping, so app time can run far ahead of
    // the 30-second wall-clock limit.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
  }

  /** Presses a button of the next dialog the app shows. */
  private void answer(int button) {
    await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != answered
        && ShadowDialog.getLatestDialog().isShowing());
    answered = ShadowDialog.getLatestDialog();
    ((AlertDialog) answered).getButton(button).performClick();
  }

  /** Waits for the location check's explanation and presses one of its buttons. */
  private void explanation(int button) {
    // Matching the title keeps any other newer dialog from being pressed in the explanation's
    // place.
    await(() -> ShadowDialog.getLatestDialog() != answered && ShadowDialog.getLatestDialog().isShowing()
        && "Ubicación para la mesa".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    answer(button);
  }

  /** The seat route asked for a location: the explanation shows, then Android's prompt. */
  private void answerPermission(int grant) {
    explanation(DialogInterface.BUTTON_POSITIVE);
    // The app must ask with TableLocationPermission.REQUEST; the answer is then delivered by
    // calling onRequestPermissionsResult directly.
    await(() -> shadowOf(ana).getLastRequestedPermission() != null);
    assertEquals(TableLocationPermission.REQUEST, shadowOf(ana).getLastRequestedPermission().requestCode);
    // grant is 0 (PackageManager.PERMISSION_GRANTED) or -1 (PERMISSION_DENIED); only a grant also
    // updates the shadow, so later permission checks agree with the result.
    if (grant == 0) shadowOf(ana.getApplication()).grantPermissions(LOCATION);
    ana.onRequestPermissionsResult(TableLocationPermission.REQUEST, LOCATION, new int[] {grant, grant});
  }

  /** The device's fix, taken now. */
  private void fix(double latitude, double longitude) {
    LocationManager locations = ana.getSystemService(LocationManager.class);
    // The provider is enabled and the fix is stamped with both the wall clock and elapsed
    // realtime, so it reads as current, with 5 m accuracy.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(fix);
  }

  private int seat() throws Exception {
    // Gives the table's count as the server reports it to the second user, not a seat number: the
    // tests expect 0 before the app user sits and 1 after.
    return call(server, beto, "/api/domino/table?roomId=" + room, null).getJSONObject("table").getInt("count");
  }

  @Test
  public void aRequiredTableSeatsAfterTheLocationIsGrantedAndSent() throws Exception {
    sitAtDomino("required");
    answerPermission(0);
    fix(40.4168, -3.7038);
    // BooleanSupplier cannot throw checked exceptions, so a failed HTTP read is rethrown as an
    // AssertionError.
    await(() -> {
      try {
        return seat() == 1;
      } catch (Exception unread) {
        throw new AssertionError(unread);
      }
    });
  }

  @Test
  public void aDeniedPermissionIsExplainedAndNotSeated() throws Exception {
    sitAtDomino("required");
    // After a denial the explanation shows again, now pointing to the settings, and its negative
    // button cancels.
    answerPermission(-1);
    explanation(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .startsWith("Permite Ubicación precisa en los ajustes"));
    await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(
        "La comprobación de ubicación se canceló."));
    // The cancel leaves no one seated.
    assertEquals(0, seat());
  }

  @Test
  public void twoNearbyPlayersSeeTheMark() throws Exception {
    sitAtDomino("advisory");
    // The permission is granted directly on the shadow; no explanation or prompt is answered in
    // this test.
    shadowOf(ana.getApplication()).grantPermissions(LOCATION);
    JSONObject table = call(server, beto, "/api/domino/table?roomId=" + room, null).getJSONObject("table");
    // The second user joins seat 0 quoting the version just read, then reports a fix at a fixed
    // point with 5 m accuracy, recorded now.
    call(server, beto, "/api/domino/join", new JSONObject().put("roomId", room).put("version", table.getLong("version"))
        .put("stake", 100).put("seat", 0).put("requestId", UUID.randomUUID().toString()));
    call(server, beto, "/api/table-location?game=domino&roomId=" + room, new JSONObject().put("latitude", 40.4168)
        .put("longitude", -3.7038).put("accuracy", 5).put("recordedAt", System.currentTimeMillis()));
    // Five metres from Beto.
    await(() -> {
      // Each pass posts a new fix, so its age stays near zero however long the loop waits.
      fix(40.41684, -3.7038);
      return ana.getWindow().getDecorView().findViewWithTag(TableLocationAdvisory.State.NEARBY) != null;
    });
    // At that moment no view carries the VERIFIED tag.
    assertNull(ana.getWindow().getDecorView().findViewWithTag(TableLocationAdvisory.State.VERIFIED));
  }

  @Test
  public void onlyAnEchoedLocationRequestIsRecoveredAndOnlyAnAdminMayOverride() throws Exception {
    String id = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
    JSONObject body = new JSONObject().put("requestId", id).put("roomId", other);
    NativeApi.ApiError required = new NativeApi.ApiError(409, "", new JSONObject()
        .put("code", "TABLE_LOCATION_REQUIRED").put("definitive", false).put("requestId", id));
    // recoverable holds only for the exact join path (a query string breaks it), a body whose
    // requestId matches the error's, and a non-definitive TABLE_LOCATION_REQUIRED code.
    assertTrue(TableLocationPolicy.recoverable("/api/domino/join", body, required));
    assertFalse(TableLocationPolicy.recoverable("/api/domino/join?x=1", body, required));
    assertFalse(TableLocationPolicy.recoverable("/api/domino/join", new JSONObject().put("requestId", other), required));
    NativeApi.ApiError nearby = new NativeApi.ApiError(409, "", new JSONObject()
        .put("reason", "TABLE_LOCATION_NEARBY").put("definitive", true).put("requestId", id));
    // A definitive error carrying the nearby reason is not recoverable.
    assertFalse(TableLocationPolicy.recoverable("/api/domino/join", body, nearby));
    // overrideRoom gives the body's roomId on the join route and an empty string on another route.
    assertEquals(other, TableLocationPolicy.overrideRoom("/api/domino/join", body, nearby));
    assertEquals("", TableLocationPolicy.overrideRoom("/api/game/reserve", body, nearby));
    // put returns the same object, so each later check also sees every key added before it.
    JSONObject capability = new JSONObject().put("tableLocationVersion", 1).put("enabled", true).put("seated", false)
        .put("minimumDistanceMeters", 20).put("maxAccuracyMeters", 10).put("maxFixAgeMs", 30000)
        .put("leaseTtlMs", 120000).put("refreshIntervalMs", 60000);
    assertFalse(TableLocationPolicy.mayOfferOverride(capability));
    assertTrue(TableLocationPolicy.mayOfferOverride(capability.put("canOverrideNearby", true)));
    // canOverrideNearby is still true here; a refreshIntervalMs equal to leaseTtlMs alone turns
    // the answer back to false.
    assertFalse(TableLocationPolicy.mayOfferOverride(capability.put("refreshIntervalMs", 120000)));
  }
}
