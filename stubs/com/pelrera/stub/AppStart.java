/*
 * The README's start command. Robolectric stands in for the Android device that hosts the app:
 * this starts the stand-in server, points the app's server setting at it, starts MainActivity,
 * signs in with the name given as -Dname=..., plays the steps given as -Dtaps=a,b=text,... (see
 * tap), saves a PNG of the screen (-Dshot=..., default target/start.png) and prints the texts the
 * screen and an open dialog show. The tests use its helpers.
 */
package com.pelrera.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrera.app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
  @Test
  public void start() throws Exception {
    StandInServer server = StandInServer.start(0);
    try {
      MainActivity activity = launch(server);
      signIn(activity, System.getProperty("name", ""));
      for (String step : System.getProperty("taps", "").split(",")) {
        if (!step.isEmpty()) tap(activity, step);
      }
      String shot = System.getProperty("shot", "target/start.png");
      save(activity, shot);
      System.out.println("Screen (" + shot + "):");
      print(activity.getWindow().getDecorView());
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("Dialog:");
        print(dialog.getWindow().getDecorView());
      }
    } finally {
      server.stop();
    }
  }

  /** Starts MainActivity against the given stand-in server. */
  public static MainActivity launch(StandInServer server) {
    return controller(server).get();
  }

  /** The same, giving the controller that plays the activity's life (a rotation, see rotate). */
  public static ActivityController<MainActivity> controller(StandInServer server) {
    System.setProperty("pelrera.server", server.url());
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Turns the device: Android recreates the activity in the other orientation; gives the new one. */
  public static MainActivity rotate(ActivityController<MainActivity> controller) {
    boolean land = controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
    return controller.configurationChange().get();
  }

  /** Types the name, presses "Entrar" and waits for the answer. */
  public static void signIn(MainActivity activity, String name) {
    ((EditText) find(activity, "signin.name")).setText(name);
    find(activity, "signin.submit").performClick();
    await(() -> find(activity, "home63.profile") != null
        || !"Entrando…".equals(((TextView) find(activity, "signin.status")).getText().toString()));
  }

  /**
   * One step of a user: "key=text" types the text into the field, "key" taps the view. The key is
   * a tag in the screen or the open dialog, or the text of a dialog's button.
   */
  public static void tap(MainActivity activity, String step) {
    int split = step.indexOf('=');
    String key = split < 0 ? step : step.substring(0, split);
    await(() -> view(activity, key) != null);
    View target = view(activity, key);
    if (split >= 0) ((EditText) target).setText(step.substring(split + 1));
    else if (target.getParent() instanceof ListView) {
      // A choice of a dialog's list.
      ListView list = (ListView) target.getParent();
      int position = list.getPositionForView(target);
      list.performItemClick(target, position, list.getItemIdAtPosition(position));
    } else target.performClick();
    // The stand-in answers on the loopback within this time; the app's clock runs along, so its
    // table reads and timers come due as on a device.
    for (int slice = 0; slice < 8; slice++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException interrupted) {
        throw new AssertionError(interrupted);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  /**
   * The view tagged key in the screen or the open dialog, else a shown button or list choice with
   * that text (a dialog's first). A key ending in "*" is the first shown view whose tag starts with the rest.
   */
  public static View view(MainActivity activity, String key) {
    if (!key.endsWith("*")) {
      View found = find(activity, key);
      Predicate<View> button = view -> (view instanceof Button || view.getParent() instanceof ListView)
          && view instanceof TextView && key.contentEquals(((TextView) view).getText());
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (found == null && dialog != null && dialog.isShowing()) found = first(dialog.getWindow().getDecorView(), button);
      return found != null ? found : first(activity.getWindow().getDecorView(), button);
    }
    Predicate<View> tagged = view -> view.getTag() instanceof String
        && ((String) view.getTag()).startsWith(key.substring(0, key.length() - 1));
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      View found = dialogs.get(i).isShowing() ? first(dialogs.get(i).getWindow().getDecorView(), tagged) : null;
      if (found != null) return found;
    }
    return first(activity.getWindow().getDecorView(), tagged);
  }

  private static View first(View view, Predicate<View> wanted) {
    if (!view.isShown()) return null;
    if (wanted.test(view)) return view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = first(((ViewGroup) view).getChildAt(i), wanted);
      if (found != null) return found;
    }
    return null;
  }

  /** The view with this tag in the newest showing dialog that has one, else in the activity. */
  public static View find(MainActivity activity, String tag) {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      View found = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().getDecorView().findViewWithTag(tag) : null;
      if (found != null) return found;
    }
    return activity.getWindow().getDecorView().findViewWithTag(tag);
  }

  /** Runs the main looper until the condition holds; network answers arrive on it. */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException interrupted) {
        throw new AssertionError(interrupted);
      }
    }
  }

  /**
   * One plain HTTP call to the stand-in, as another device would make it: the reply, or an
   * AssertionError naming the refusal.
   */
  public static JSONObject call(StandInServer server, String token, String path, JSONObject body) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
    if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      http.setDoOutput(true);
      try (OutputStream out = http.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    boolean ok = http.getResponseCode() < 400;
    JSONObject reply = new JSONObject(new String((ok ? http.getInputStream() : http.getErrorStream()).readAllBytes(),
        StandardCharsets.UTF_8));
    if (!ok) throw new AssertionError(path + " " + http.getResponseCode() + " " + reply);
    return reply;
  }

  /** Signs a second user in over plain HTTP and gives their token. */
  public static String token(StandInServer server, String name) throws Exception {
    return call(server, null, "/api/native/session", new JSONObject().put("name", name)).getString("token");
  }

  /** The texts the screen draws on its own canvas (a table's labels), in drawing order. */
  public static List<String> drawn(MainActivity activity) {
    List<String> drawn = new ArrayList<>();
    View root = activity.getWindow().getDecorView();
    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
    });
    return drawn;
  }

  static void save(MainActivity activity, String path) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  public static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      String shown = text.getText().length() > 0 ? text.getText().toString()
          : text.getHint() == null ? "" : "(" + text.getHint() + ")";
      if (!shown.isEmpty()) System.out.println("  " + shown + (view.getTag() == null ? "" : "  [" + view.getTag() + "]"));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
