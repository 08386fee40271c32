package com.pelrera.app;

import static com.pelrera.stub.AppStart.await;
import static com.pelrera.stub.AppStart.find;
import static com.pelrera.stub.AppStart.launch;
import static com.pelrera.stub.AppStart.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.pelrera.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private StandInServer server;

  @Before
  public void start() throws Exception {
    server = StandInServer.start(0);
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void signsInAndShowsHome() {
    MainActivity activity = launch(server);
    signIn(activity, "Ana");
    assertNotNull(find(activity, "home63.profile"));
    assertNotNull(find(activity, "home63.domino"));
    // The session is kept: the next start goes to the home screen without asking.
    MainActivity again = launch(server);
    await(() -> find(again, "home63.profile") != null);
  }

  @Test
  public void refusedNameShowsTheServersAnswer() {
    MainActivity activity = launch(server);
    // A name made only of a space is refused, and the status shows the server's message.
    signIn(activity, " ");
    assertEquals("Escribe un nombre de usuario.",
        ((TextView) find(activity, "signin.status")).getText().toString());
    assertNull(find(activity, "home63.profile"));
  }

  @Test
  public void profileMenuSignsOut() {
    MainActivity activity = launch(server);
    signIn(activity, "Ana");
    find(activity, "home63.profile").performClick();
    find(activity, "home63.profile.option.signout").performClick();
    await(() -> find(activity, "signin.name") != null);
    // After signing out, a new NativeApi built from the same context reports no actor.
    assertEquals("", new NativeApi(activity).actor());
    // A new start asks for the name again.
    assertNotNull(find(launch(server), "signin.name"));
  }
}
