package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrera.stub.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Single-slot arrays let the callback lambda write results that the test then reads.
   */
  private final NativeApi.ApiError[] error = new NativeApi.ApiError[1];
  private final boolean[] done = new boolean[1];

  private NativeApi.Callback callback() {
    // done is reset each time a callback is made, so every await waits for that call's answer.
    done[0] = false;
    return (result, failure) -> {
      error[0] = failure;
      done[0] = true;
    };
  }

  @Test
  public void unansweredWriteStaysJournaledUntilRetried() throws Exception {
    StandInServer server = StandInServer.start(0);
    System.setProperty(NativeApi.SERVER_SETTING, server.url());
    NativeApi api = new NativeApi(context);
    api.signIn("Ana", callback());
    await(() -> done[0]);
    String actor = api.actor();
    // The server is stopped after sign-in, so the next write gets no answer.
    server.stop();

    api.mutate(actor, "/api/native/session/end", new JSONObject().put("reason", "test"), callback());
    await(() -> done[0]);
    // A write with no HTTP answer fails with status 0, and it stays in the journal.
    assertEquals(0, error[0].status);
    // The journal survives a restart, with the requestId the retry sends again.
    NativeApi restarted = new NativeApi(context);
    assertTrue(restarted.hasPending(actor));
    JSONObject intent = restarted.pendingIntent(actor);
    assertEquals("/api/native/session/end", intent.getString("route"));
    // The journaled payload keeps its UUID requestId, so the retry sends the same id.
    assertTrue(ClubProfilePolicy.uuid(intent.getJSONObject("payload").getString("requestId")));

    // A second write is refused while the first is open.
    restarted.mutate(actor, "/api/native/session/end", new JSONObject(), callback());
    await(() -> done[0]);
    assertEquals("Espera a que se confirme la acción actual.", error[0].getMessage());
    assertTrue(restarted.hasPending(actor));

    // A definite answer (here the stand-in refuses the ended session) clears it.
    server = StandInServer.start(0);
    System.setProperty(NativeApi.SERVER_SETTING, server.url());
    restarted.retryPending(actor, callback());
    await(() -> done[0]);
    assertEquals(401, error[0].status);
    assertFalse(restarted.hasPending(actor));
    server.stop();
  }

  @Test
  public void tableStreamWithoutRouteIsUnavailable() throws Exception {
    StandInServer server = StandInServer.start(0);
    System.setProperty(NativeApi.SERVER_SETTING, server.url());
    NativeApi.TableStreamFailure[] failure = new NativeApi.TableStreamFailure[1];
    // The route argument is empty, and the stream reports UNAVAILABLE through tableFailure and
    // stops running.
    NativeApi.TableStream stream = new NativeApi(context).openTableStream("", "none", "room", "",
        new NativeApi.TableFrames() {
          @Override public void tableFrame(JSONObject frame) {}

          @Override public void tableConnection(boolean open) {}

          @Override public void tableFailure(NativeApi.TableStreamFailure reason) {
            failure[0] = reason;
          }
        });
    await(() -> failure[0] != null);
    assertEquals(NativeApi.TableStreamFailure.UNAVAILABLE, failure[0]);
    assertFalse(stream.running());
    server.stop();
  }

  @Test
  public void pendingTablePinIsKeptOnlyAsASeal() throws Exception {
    StandInServer server = StandInServer.start(0);
    System.setProperty(NativeApi.SERVER_SETTING, server.url());
    // The server is stopped before the write, so the create stays pending with its PIN.
    server.stop();
    NativeApi api = new NativeApi(context);
    String actor = UUID.randomUUID().toString();
    api.mutate(actor, "/api/baccarat/create", new JSONObject().put("name", "Privada").put("tablePin", "1234"),
        callback());
    await(() -> done[0]);
    // After a restart the journal holds no PIN: only the same PIN lets the retry go out.
    NativeApi restarted = new NativeApi(context);
    // The restored journal has no trace of the PIN text.
    assertFalse(restarted.pendingIntent(actor).toString().contains("1234"));
    assertTrue(restarted.needsTablePin(actor));
    // The retry is refused until a PIN is given, and it sends nothing.
    restarted.retryPending(actor, callback());
    await(() -> done[0]);
    assertEquals("Escribe el PIN de la mesa para reintentar.", error[0].getMessage());
    // A wrong PIN is rejected; the matching one is accepted and ends the need for a PIN.
    assertFalse(restarted.recoverTablePin(actor, "4321"));
    assertTrue(restarted.recoverTablePin(actor, "1234"));
    assertFalse(restarted.needsTablePin(actor));
  }
}
