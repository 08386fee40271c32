package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TableLocationTest {
  private static final String[] LOCATION = {android.Manifest.permission.ACCESS_FINE_LOCATION,
      android.Manifest.permission.ACCESS_COARSE_LOCATION};
  private StandInServer server;
  private MainActivity ana;

  @After
  public void stop() {
    server.stop();
    System.clearProperty("pelrera.tableLocation");
  }

  /** Under the given rule, Ana picks white at the first chess table and sits without voice. */
  private void sitAtChess(String rule) throws Exception {
    System.setProperty("pelrera.tableLocation", rule);
    server = StandInServer.start(0);
    ana = launch(server);
    signIn(ana, "Ana");
    find(ana, "home63.chess").performClick();
    await(() -> find(ana, "chess.table.0") != null);
    find(ana, "chess.table.0").performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
  }

  /** The seat route asked for a location: the explanation shows, and Android's prompt after it. */
  private void answerPermission(int grant) {
    await(() -> "Ubicación para la mesa".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> shadowOf(ana).getLastRequestedPermission() != null);
    assertEquals(TableLocationPermission.REQUEST, shadowOf(ana).getLastRequestedPermission().requestCode);
    if (grant == 0) shadowOf(ana.getApplication()).grantPermissions(LOCATION);
    ana.onRequestPermissionsResult(TableLocationPermission.REQUEST, LOCATION, new int[] {grant, grant});
  }

  @Test
  public void aRequiredTableSeatsAfterTheLocationIsGrantedAndSent() throws Exception {
    sitAtChess("required");
    LocationManager locations = ana.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    answerPermission(0);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(40.4168);
    fix.setLongitude(-3.7038);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(fix);
    await(() -> find(ana, "chess.players") != null
        && ((TextView) find(ana, "chess.players")).getText().toString().startsWith("Blancas: Ana (tú)"));
  }

  @Test
  public void aDeniedPermissionIsExplainedAndNotSeated() throws Exception {
    sitAtChess("required");
    answerPermission(-1);
    await(() -> "Ubicación para la mesa".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())
        && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Abrir ajustes"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(
        "La comprobación de ubicación se canceló."));
    assertNull(find(ana, "chess.players"));
  }
}
