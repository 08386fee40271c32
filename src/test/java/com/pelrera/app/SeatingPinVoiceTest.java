package com.pelrera.app;

import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Ana plays in the app at Beto's domino table; the others are plain HTTP clients. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SeatingPinVoiceTest {
  private StandInServer server;
  private MainActivity activity;
  private String ana, beto, room;
  /**
   * The dialog handled last, kept so that the next wait looks only for a new dialog.
   */
  private Dialog answered;

  private void open(boolean automatic, JSONObject terms) throws Exception {
    if (automatic) System.setProperty("pelrera.seating", "automatic");
    server = StandInServer.start(0);
    System.clearProperty("pelrera.seating");
    activity = launch(server);
    signIn(activity, "Ana");
    ana = token("Ana");
    beto = token("Beto");
    // terms carries each test's extra options, such as a tablePin, and the shared ones are added
    // to it.
    room = call(beto, "/api/domino/create", terms.put("name", "Mesa Beto").put("capacity", 2).put("maxPip", 9)
        .put("stake", 100).put("requestId", UUID.randomUUID().toString())).getJSONObject("table").getString("id");
  }

  private void lobby() {
    find(activity, "home63.domino").performClick();
    await(() -> find(activity, "lobby.domino.table." + room) != null);
    find(activity, "lobby.domino.table." + room).performClick();
  }

  @After
  public void close() {
    server.stop();
  }

  @Test
  public void queuesForAFullTableLeavesTheQueueAndSitsAtATwinTable() throws Exception {
    open(true, new JSONObject());
    // Beto and Cora fill both seats, so the lobby offers a place in the queue instead of a seat.
    join(beto);
    join(token("Cora"));
    lobby();
    await(() -> find(activity, "lobby.domino.seating." + room) != null);
    enterQueue(find(activity, "lobby.domino.seating." + room));
    answer(DialogInterface.BUTTON_NEUTRAL); // "Sin voz"
    TextView sit = (TextView) find(activity, "domino.sit");
    await(() -> "Salir de la cola".contentEquals(sit.getText()));

    sit.performClick();
    await(() -> "Sentarse".contentEquals(sit.getText()));
    // Leaving the queue marks Ana's seating entry as cancelled on the server.
    assertEquals("cancelled", call(ana, "/api/table-seating", null).getJSONObject("entry").getString("status"));

    enterQueue(sit);
    answer(DialogInterface.BUTTON_NEUTRAL);
    await(() -> "Salir de la cola".contentEquals(sit.getText()));
    // Dani queues for the same table: both sit together at its twin, and Ana's table opens.
    JSONObject entry = call(token("Dani"), "/api/table-seating", new JSONObject().put("game", "domino")
        .put("roomId", room).put("buyIn", 100).put("stake", 100).put("passFee", 0)
        .put("requestId", UUID.randomUUID().toString())).getJSONObject("entry");
    assertEquals("seated", entry.getString("status"));
    String twin = entry.getString("roomId");
    await(() -> find(activity, "domino.hand.0") != null);
    // Both players are seated at the twin table, read by its own id.
    assertEquals(2, call(ana, "/api/domino/table?roomId=" + twin, null).getJSONObject("table").getInt("count"));
  }

  @Test
  public void privateTableOpensOnlyWithItsPin() throws Exception {
    open(false, new JSONObject().put("tablePin", "1234"));
    lobby();
    await(() -> find(activity, "lobby.domino.seat." + room + ".1") != null);
    find(activity, "lobby.domino.seat." + room + ".1").performClick();
    pin("0000");
    // A wrong PIN shows a toast, and no seat is taken.
    await(() -> "El PIN no es correcto.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(0, table(beto).getInt("count"));

    find(activity, "lobby.domino.seat." + room + ".1").performClick();
    pin("1234");
    answer(DialogInterface.BUTTON_NEUTRAL);
    await(() -> table(beto).optInt("count") == 1);
  }

  @Test
  public void seatedPlayerUsesMicrophoneSpeakerAndThePause() throws Exception {
    open(false, new JSONObject());
    // With RECORD_AUDIO granted, the microphone can go live as soon as voice is accepted.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    lobby();
    await(() -> find(activity, "lobby.domino.seat." + room + ".1") != null);
    find(activity, "lobby.domino.seat." + room + ".1").performClick();
    answer(DialogInterface.BUTTON_POSITIVE); // "Aceptar": table voice
    TableAudioButton microphone = await("domino.microphone");
    TableAudioButton speaker = (TableAudioButton) find(activity, "domino.speaker");
    await(() -> microphone.isActive() && speaker.isActive());
    // Beto's presence read sees Ana's microphone as speaking.
    assertTrue(call(beto, "/api/table-voice/presence?roomId=" + room, null).getJSONArray("participants")
        .getJSONObject(0).getBoolean("speaking"));

    microphone.performClick();
    await(() -> !microphone.isActive()
        && microphone.getContentDescription().toString().startsWith("Micrófono en pausa. Se reanuda en 5:00"));
    microphone.performClick();
    await(microphone::isActive);

    speaker.performClick();
    await(() -> !speaker.isActive());
    // Turning the speaker off leaves the microphone as it was.
    assertTrue(microphone.isActive());
  }

  private void pin(String typed) {
    // A button of 0 waits for the PIN dialog without pressing anything, so the field can be filled
    // before confirming.
    answer(0);
    ((EditText) answered.getWindow().getDecorView().findViewWithTag("tablepin.field")).setText(typed);
    ((AlertDialog) answered).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  private void join(String token) throws Exception {
    // seat "auto" lets the server choose the seat, after a table read supplies the version.
    call(token, "/api/domino/join", new JSONObject().put("roomId", room).put("version", table(token).getLong("version"))
        .put("stake", 100).put("seat", "auto").put("requestId", UUID.randomUUID().toString()));
  }

  private TableAudioButton await(String tag) {
    // Waits until the view exists and is enabled, then returns it as an audio button.
    await(() -> find(activity, tag) != null && find(activity, tag).isEnabled());
    return (TableAudioButton) find(activity, tag);
  }

  /** Like AppStart.await, but the app's clock runs too, so its polls come due. */
  private static void await(BooleanSupplier condition) {
    // The limit is 20 s of wall time; each pass advances the main looper by 250 ms so that polls
    // run.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
  }

  /** A seat action comes once the table is read: taps until its dialog shows. */
  private void tapForDialog(View view) {
    await(() -> {
      // A tap is repeated only while no new dialog is showing, so a dialog that has appeared is
      // never tapped over.
      if (!dialogShown()) view.performClick();
      return dialogShown();
    });
  }

  /** "Entrar en cola" counts only while the table is not being read: asked again until voice follows. */
  private void enterQueue(View seat) {
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      tapForDialog(seat);
      answer(DialogInterface.BUTTON_POSITIVE);
      // After confirming, the loop waits up to 8 slices of 250 ms, 2 s in all, for the voice
      // prompt; if none comes, the queue request did not count and the whole sequence is repeated.
      for (int slice = 0; slice < 8 && !dialogShown(); slice++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      }
      if (dialogShown()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
  }

  private boolean dialogShown() {
    // A dialog counts only if it is an AlertDialog, is not the one already answered, and is
    // showing.
    return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != answered
        && ShadowDialog.getLatestDialog().isShowing();
  }

  /** Waits for the app's next dialog; presses its button unless button is 0. */
  private void answer(int button) {
    await(this::dialogShown);
    answered = ShadowDialog.getLatestDialog();
    // A button of 0 records the dialog without pressing it.
    if (button != 0) ((AlertDialog) answered).getButton(button).performClick();
  }

  private JSONObject table(String token) {
    try {
      // Checked failures are rethrown as AssertionError so table can be used inside lambdas and
      // field initialisers.
      return call(token, "/api/domino/table?roomId=" + room, null).getJSONObject("table");
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  private String token(String name) throws Exception {
    return call(null, "/api/native/session", new JSONObject().put("name", name)).getString("token");
  }

  private JSONObject call(String token, String path, JSONObject body) throws Exception {
    return com.pelrera.stub.AppStart.call(server, token, path, body);
  }
}
