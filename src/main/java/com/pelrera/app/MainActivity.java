package com.pelrera.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: sign-in, then the home screen with one entry to each area.
 */
public class MainActivity extends Activity {
  private NativeApi api;
  private ClubPanel48.Palette ui;
  private JSONObject user;
  // Bumped on every screen change, so a late answer meant for an old screen is dropped.
  private int screen;
  // The parts open now that follow the activity's life; a new page closes them.
  private final List<Part> parts = new ArrayList<>();

  /** Builds a request body when it is sent (a dialog's fields are read then). */
  interface PayloadBuilder {
    JSONObject build();
  }

  /** What an open part hears of the activity's life. */
  interface Part {
    default void resume() {}

    default void pause() {}

    /** True when the part handled the back press. */
    default boolean back() { return false; }

    default void result(int request, int code, Intent data) {}

    default void permissions(int request, String[] names, int[] grants) {}

    default void close() {}
  }

  @Override
  protected void onCreate(Bundle state) {
    // Each screen draws its own header.
    setTheme(android.R.style.Theme_Material_Light_NoActionBar);
    super.onCreate(state);
    api = new NativeApi(this);
    ui = new ClubPanel48.Palette(this, false);
    if (api.actor().isEmpty()) signIn("");
    else loadProfile();
  }

  /** Starts following the activity's life for the part until the next page closes it. */
  void follow(Part part) {
    parts.add(part);
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (Part part : new ArrayList<>(parts)) part.resume();
  }

  @Override
  protected void onPause() {
    for (Part part : new ArrayList<>(parts)) part.pause();
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    for (int i = parts.size() - 1; i >= 0; i--) if (parts.get(i).back()) return;
    if (user != null && !parts.isEmpty()) home(user);
    else super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int request, int code, Intent data) {
    super.onActivityResult(request, code, data);
    for (Part part : new ArrayList<>(parts)) part.result(request, code, data);
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
    super.onRequestPermissionsResult(request, names, grants);
    for (Part part : new ArrayList<>(parts)) part.permissions(request, names, grants);
  }

  @Override
  protected void onDestroy() {
    closeParts();
    super.onDestroy();
  }

  private void closeParts() {
    List<Part> closing = new ArrayList<>(parts);
    parts.clear();
    for (Part part : closing) part.close();
  }

  /** Shows a screen of its own (a lobby, a table); like page(), it closes the open parts. */
  private void showScreen(View content) {
    closeParts();
    screen++;
    setContentView(content);
  }

  private LinearLayout page() {
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xFFF7F1E8);
    scroll.addView(page);
    showScreen(scroll);
    return page;
  }

  private void signIn(String notice) {
    LinearLayout page = page();
    page.addView(ui.text("Pelrera", 28, ui.ink, true));
    page.addView(ui.text("Entra con tu nombre de usuario.", 15, ui.muted, false));
    EditText name = new EditText(this);
    name.setTag("signin.name");
    name.setHint("Usuario");
    name.setSingleLine(true);
    name.setInputType(InputType.TYPE_CLASS_TEXT);
    page.addView(name, new LinearLayout.LayoutParams(-1, -2));
    TextView status = ui.text(notice, 14, 0xFFB3261E, false);
    status.setTag("signin.status");
    RaisedButton enter = ui.button("Entrar", "signin.submit", false, false);
    int at = screen;
    enter.setOnClickListener(view -> {
      enter.setEnabled(false);
      status.setText("Entrando…");
      api.signIn(name.getText().toString().trim(), (result, error) -> {
        if (at != screen) return;
        enter.setEnabled(true);
        if (error != null) status.setText(error.getMessage());
        else home(result.optJSONObject("user"));
      });
    });
    page.addView(enter, new LinearLayout.LayoutParams(-1, -2));
    page.addView(status);
  }

  private void loadProfile() {
    int at = screen;
    api.request("/api/native/me", null, (result, error) -> {
      if (at != screen) return;
      if (error == null) home(result.optJSONObject("user"));
      else if (error.status == 401) api.signOut(() -> signIn(""));
      else signIn(error.getMessage());
    });
  }

  private void home(JSONObject signedIn) {
    user = signedIn;
    LinearLayout page = page();
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout who = new LinearLayout(this);
    who.setOrientation(LinearLayout.VERTICAL);
    who.addView(ui.text(user.optString("name"), 22, ui.ink, true));
    who.addView(ui.text(role(user.optString("role")), 14, ui.muted, false));
    header.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
    RaisedButton profile = ui.button("Perfil", "home63.profile", false, false);
    profile.setOnClickListener(view -> profileMenu(profile));
    header.addView(profile);
    page.addView(header, new LinearLayout.LayoutParams(-1, -2));
    String[][] areas = {{"domino", "Dominó"}, {"baccarat", "Bacará"}, {"cards", "Cartas"},
        {"chess", "Ajedrez"}, {"clubTools", "Herramientas del club"}, {"clubNetwork", "Red de clubes"}};
    for (String[] area : areas) {
      RaisedButton entry = ui.button(area[1], "home63." + area[0], true, false);
      entry.setMinimumHeight(ui.dp(56));
      entry.setOnClickListener(view -> openArea(area[0], area[1]));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = ui.dp(12);
      page.addView(entry, params);
    }
  }

  /** Opens one area of the home. */
  private void openArea(String area, String label) {
    switch (area) {
      // Domino.

      // Baccarat.

      // Cards.

      // Chess.

      // Club tools.

      // Club network.

      default:
        Toast.makeText(this, label + " aún no está disponible.", Toast.LENGTH_SHORT).show();
    }
  }

  private static String role(String role) {
    switch (role) {
      case "owner": return "Dueño del club";
      case "admin": return "Administrador";
      case "gestor": return "Gestor";
      case "agent": return "Agente";
      case "player": return "Jugador";
      default: return role;
    }
  }

  private void profileMenu(RaisedButton anchor) {
    int at = screen;
    new HomeProfileMenu46(this, anchor, "Sesión de " + user.optString("name"), false,
        List.of(new HomeProfileMenu46.Action("signout", "Cerrar sesión",
            () -> api.signOut(() -> signIn("")))),
        run -> {
          if (at == screen) run.run();
        }).show();
  }

  // Domino lobby.

  // Domino table.

  // Seating queue, table PIN and table voice.

  // Baccarat.

  // Card table.

  // Chess.

  // Club tools.

  // Club network.

  // Currency rates and lobby balances.

  // Table location.
}
