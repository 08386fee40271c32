package com.pelrera.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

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

  private LinearLayout page() {
    screen++;
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xFFF7F1E8);
    scroll.addView(page);
    setContentView(scroll);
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
      entry.setOnClickListener(view ->
          Toast.makeText(this, area[1] + " aún no está disponible.", Toast.LENGTH_SHORT).show());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = ui.dp(12);
      page.addView(entry, params);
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
}
