/*
 * Runs every screen of the app inside one activity: sign-in, the home and each game or club area
 * are built in code and swapped in with setContentView. Each swap bumps the screen counter and
 * closes the Parts registered through follow(). Network callbacks capture that counter and drop
 * their answer once it has changed. The activity passes its lifecycle calls, back presses,
 * results, permission answers, seating-queue changes, display-currency changes and location
 * statuses on to the open Parts. Some state lives across screens: the seating-queue entry,
 * unlocked PINs, the voice admission flag and the lobby balance line. While resumed, the table
 * location check is pulsed every second.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The app's start: sign-in, then the home screen with one entry to each area.
 */
public class MainActivity extends Activity {
  /**
   * The single client for every request and table stream, created first in onCreate. Its actor()
   * is the signed-in identity, and many callbacks compare against it to drop answers meant for a
   * previous user.
   */
  private NativeApi api;
  /**
   * Builds the text views and buttons and converts dp sizes for every screen here.
   */
  private ClubPanel.Palette ui;
  /**
   * The signed-in user from sign-in or /api/native/me, null before that. onBackPressed only sends
   * the user home once it is set, and areas read the club id, role, name and id from it.
   */
  private JSONObject user;
  // Bumped on every screen change, so a late answer meant for an old screen is dropped.
  private int screen;
  // The parts open now that follow the activity's life; a new page closes them.
  private final List<Part> parts = new ArrayList<>();

  /** Builds a request body when it is sent (a dialog's fields are read then). */
  interface PayloadBuilder {
    /**
     * Called when the request is about to go out, so the body holds the form's values at that
     * moment. It may return null, which unionTableBody treats as an invalid form.
     */
    JSONObject build();
  }

  /** What an open part hears of the activity's life. */
  interface Part {
    /**
     * Every hook does nothing by default, so a Part overrides only what it needs. Even an empty
     * Part counts as open for onBackPressed.
     */
    default void resume() {}

    default void pause() {}

    default void stop() {}

    /** The window's size changed without recreating the activity. */
    default void resize() {}

    /** What the part reopens after the activity is recreated (a rotation). */
    default void save(Bundle out) {}

    /** True when the part handled the back press. */
    default boolean back() { return false; }

    /**
     * Every open part receives every result, so each part must check the request code itself.
     */
    default void result(int request, int code, Intent data) {}

    /**
     * Reaches the parts only after the location check has declined the result and the table
     * microphone callbacks have run.
     */
    default void permissions(int request, String[] names, int[] grants) {}

    /**
     * Called once, when the next screen replaces this one or the activity is destroyed. Streams,
     * timers and dialogs are released here.
     */
    default void close() {}

    /** The seating queue's entry changed (queued, left, seated). */
    default void seatingChanged() {}

    /** Amounts show in another display currency now. */
    default void currencyChanged() {}

    /** The table where the part seats the user, for the location check; null when not seated. */
    default TableLocationAdvisory.Seat locationSeat(String actor) { return null; }

    /** The location check's view of the seated table; null hides it. */
    default void locationStatus(TableLocationAdvisory.Snapshot snapshot) {}
  }

  @Override
  protected void onCreate(Bundle state) {
    // Each screen draws its own header.
    setTheme(android.R.style.Theme_Material_Light_NoActionBar);
    super.onCreate(state);
    // The api and the palette must exist before startTableLocation, which reads the actor from api
    // and builds its dialogs with ui's theme.
    api = new NativeApi(this);
    ui = new ClubPanel.Palette(this, false);
    startTableLocation();
    // An empty actor means no session is stored, so the sign-in page opens. Otherwise the profile
    // is read, and state may carry a domino table that was open before a recreation.
    if (api.actor().isEmpty()) signIn("");
    else loadProfile(state);
  }

  /** Starts following the activity's life for the part until the next page closes it. */
  void follow(Part part) {
    // Parts are kept in the order they were registered. onBackPressed asks them newest first; the
    // other fan-outs go oldest first.
    parts.add(part);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The location check reads this flag through its supplier, and pulseTableLocation stops
    // without it, so it is set before either runs.
    resumed = true;
    tableLocation.resume();
    // The loop runs over a copy because a hook can open a new screen, and that clears and refills
    // parts while the loop is still running.
    for (Part part : new ArrayList<>(parts)) part.resume();
    // Restarts the one-second location pulse. onPause leaves the pending pulse in place; when it
    // fires it sees resumed false and stops by itself.
    pulseTableLocation();
  }

  @Override
  protected void onPause() {
    // Cleared before the parts pause, so a pulse that fires meanwhile stops instead of reporting a
    // seat.
    resumed = false;
    tableLocation.pause();
    for (Part part : new ArrayList<>(parts)) part.pause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    for (Part part : new ArrayList<>(parts)) part.stop();
    super.onStop();
  }

  @Override
  public void onConfigurationChanged(Configuration changed) {
    super.onConfigurationChanged(changed);
    // Android calls this only for configuration changes the activity handles itself. A recreation
    // goes through save and onCreate instead.
    for (Part part : new ArrayList<>(parts)) part.resize();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // No copy is needed here because save hooks only write to the bundle. The domino table's part
    // writes the keys that loadProfile reads back.
    for (Part part : parts) part.save(out);
  }

  @Override
  public void onBackPressed() {
    // Asks the newest part first, and the first one that returns true consumes the press. A table
    // uses this to run its own exit flow.
    for (int i = parts.size() - 1; i >= 0; i--) if (parts.get(i).back()) return;
    // When no part takes the press, a signed-in user on any page with a part goes home. Sign-in
    // and the home itself register no part, so there the activity handles back as usual.
    if (user != null && !parts.isEmpty()) home(user);
    else super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int request, int code, Intent data) {
    super.onActivityResult(request, code, data);
    // Only the club tools panel's part forwards results. The other parts ignore them.
    for (Part part : new ArrayList<>(parts)) part.result(request, code, data);
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
    super.onRequestPermissionsResult(request, names, grants);
    // The location check handles its own request codes first, and a result it takes goes no
    // further. After that the table microphone's pending callbacks run, and the answer still
    // reaches the parts, where the domino table reads it.
    if (tableLocation.permissionResult(request)) return;
    if (request == TABLE_MICROPHONE) tableMicrophoneResult(grants);
    for (Part part : new ArrayList<>(parts)) part.permissions(request, names, grants);
  }

  @Override
  protected void onDestroy() {
    // Parts close before the location check so that none is still asking it for a seat. Pending
    // pulses are then dropped so none runs after destroy.
    closeParts();
    tableLocation.close();
    locationPulse.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void closeParts() {
    // The list is copied and cleared before any close runs. A close that calls follow() or reads
    // parts therefore sees the new, empty list, and no part is closed twice.
    List<Part> closing = new ArrayList<>(parts);
    parts.clear();
    for (Part part : closing) part.close();
  }

  /** Shows a screen of its own (a lobby, a table); like page(), it closes the open parts. */
  private void showScreen(View content) {
    closeParts();
    // Every screen change bumps the counter, which turns callbacks that captured the old value
    // into no-ops.
    screen++;
    setContentView(content);
  }

  /**
   * The common scrolling page: a vertical LinearLayout inside a ScrollView that fills the
   * viewport. It is installed as the new screen before it is returned, so the old parts are
   * already closed when callers start adding rows.
   */
  private LinearLayout page() {
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(AppPalette.of(false).page);
    scroll.addView(page);
    showScreen(scroll);
    return page;
  }

  private void signIn(String notice) {
    LinearLayout page = page();
    page.addView(ui.text("Pelrera", 28, ui.ink, true));
    page.addView(ui.text("Entra con tu nombre de usuario.", 15, ui.muted, false));
    EditText name = new EditText(this);
    // Tags name views. In this class only the card presets are looked up by tag.
    name.setTag("signin.name");
    name.setHint("Usuario");
    name.setSingleLine(true);
    name.setInputType(InputType.TYPE_CLASS_TEXT);
    page.addView(name, new LinearLayout.LayoutParams(-1, -2));
    // Shows the notice passed in, such as the error message loadProfile got when it could not read
    // the profile.
    TextView status = ui.text(notice, 14, AppPalette.of(false).danger, false);
    status.setTag("signin.status");
    RaisedButton enter = ui.button("Entrar", "signin.submit", false, false);
    // Captures the screen so an answer that arrives after the user left this page neither
    // re-enables the button nor navigates.
    int at = screen;
    enter.setOnClickListener(view -> {
      // Disabled while the request runs so a second tap cannot send a second sign-in. The reply
      // re-enables it only if this page is still shown.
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

  /** The home, then the domino table that was open before a rotation recreated the activity. */
  private void loadProfile(Bundle state) {
    int at = screen;
    api.request("/api/native/me", null, (result, error) -> {
      if (at != screen) return;
      // On success the home opens. A 401 means the stored session is refused, so it signs out and
      // shows an empty sign-in page. Any other error opens sign-in with its message.
      if (error == null) {
        home(result.optJSONObject("user"));
        // state is only non-null after a recreation. The key is written by the domino table part's
        // save.
        String table = state == null ? null : state.getString("dominoTable");
        try {
          // Seat -1 reopens the player's own table, and the saved flag decides whether it opens as
          // a spectator. returning is false, so no recorded seat is looked up.
          if (table != null) dominoTable(new JSONObject(table), -1, state.getBoolean("dominoWatching"), false);
        } catch (JSONException impossible) {
          // The string came from JSONObject.toString in save, so a parse failure is not expected.
          // If one happens, it is raised rather than ignored.
          throw new IllegalStateException(impossible);
        }
      } else if (error.status == 401) api.signOut(() -> signIn(""));
      else signIn(error.getMessage());
    });
  }

  private void home(JSONObject signedIn) {
    // Kept for the back button, the profile menu and every area, which read the club and role from
    // it.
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
    // Each pair holds the key that openArea switches on and the button's label. The key also forms
    // the button's tag.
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
    // A known key builds that area's screen; any other key only shows a not-available toast. break
    // and return end the method the same way, since nothing follows the switch.
    switch (area) {
      // Domino.
      case "domino":
        dominoLobby();
        break;

      // Baccarat.
      case "baccarat":
        baccarat(label);
        return;

      // Cards.
      case "cards":
        cardLobby();
        break;

      // Chess.
      case "chess":
        chessTables();
        return;

      // Club tools.
      case "clubTools":
        clubs();
        return;

      // Club network.
      case "clubNetwork":
        clubNetwork();
        break;

      default:
        Toast.makeText(this, label + " aún no está disponible.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Maps the server's role keys to Spanish titles. An unknown role is shown exactly as it was
   * sent.
   */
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
    // The menu's runner only runs an action while the home is still the screen, so a sign-out
    // picked after navigating away does nothing.
    int at = screen;
    new HomeProfileMenu(this, anchor, "Sesión de " + user.optString("name"), false,
        List.of(new HomeProfileMenu.Action("signout", "Cerrar sesión",
            () -> api.signOut(() -> signIn("")))),
        run -> {
          if (at == screen) run.run();
        }).show();
  }

  // Domino lobby.
  private DominoLobby dominoLobby;
  // The order and management view: reorder, edit and delete tables.
  private boolean dominoManaging;

  /**
   * The domino lobby: a tab per game, the filters, the tables, and for those allowed, creating
   * tables and the management view.
   */
  private void dominoLobby() {
    LinearLayout lobbyPage = new LinearLayout(this);
    lobbyPage.setOrientation(LinearLayout.VERTICAL);
    lobbyPage.setBackgroundColor(AppPalette.of(false).page);
    lobbyPage.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), 0);
    // The screen is shown first so that the counter read next belongs to this lobby. The lobby's
    // supplier and every callback compare against that value.
    showScreen(lobbyPage);
    int at = screen;
    // The management view always starts off when the lobby opens.
    dominoManaging = false;
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(ui.text("Dominó", 22, ui.ink, true), new LinearLayout.LayoutParams(0, -2, 1));
    RaisedButton create = ui.button("Crear mesa", "lobby.domino.create", false, false);
    RaisedButton manage = ui.button("Gestionar", "lobby.domino.manage", false, false);
    RaisedButton quick = ui.button("Partida rápida", "lobby.domino.quick", false, false);
    header.addView(create);
    header.addView(manage);
    lobbyPage.addView(header, new LinearLayout.LayoutParams(-1, -2));
    lobbyPage.addView(quick, new LinearLayout.LayoutParams(-1, -2));
    lobbyPage.addView(lobbyBalances("domino", () -> at == screen), new LinearLayout.LayoutParams(-1, -2));
    LinearLayout tabs = new LinearLayout(this);
    RaisedButton[] modes = {ui.button("Doble 6", "lobby.domino.mode.6", false, false),
        ui.button("Doble 9", "lobby.domino.mode.9", false, false),
        ui.button(DominoVariant.name(DominoVariant.LONGANA), "lobby.domino.mode." + DominoVariant.LONGANA, false, false)};
    // mode[i] is the game value the i-th tab selects. The first two are 6 and 9, and the third is
    // DominoVariant.LONGANA.
    int[] mode = {6, 9, DominoVariant.LONGANA};
    // Held in a one-element array so the click lambdas can change it. It starts at 9, so the
    // second tab is highlighted first.
    int[] selected = {9};
    for (RaisedButton tab : modes) tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
    lobbyPage.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout filters = new LinearLayout(this);
    filters.setGravity(Gravity.CENTER_VERTICAL);
    CheckBox playing = new CheckBox(this);
    playing.setText("En juego");
    playing.setTag("lobby.domino.playing");
    CheckBox hideFull = new CheckBox(this);
    hideFull.setText("Sin llenas");
    hideFull.setTag("lobby.domino.hideFull");
    EditText search = new EditText(this);
    search.setTag("lobby.domino.search");
    search.setHint("Buscar mesa");
    search.setSingleLine(true);
    filters.addView(playing);
    filters.addView(hideFull);
    filters.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
    lobbyPage.addView(filters, new LinearLayout.LayoutParams(-1, -2));
    // Repaints the header and the tabs from the lobby's permissions. Crear shows when either table
    // kind may be created; Gestionar and the variant tab show only when they are allowed.
    Runnable actions = () -> {
      DominoLobby lobby = dominoLobby;
      // Reads the field rather than a captured lobby, because this runnable is built before the
      // lobby exists and is handed into its constructor.
      if (at != screen || lobby == null) return;
      create.setVisibility(lobby.canCreateUnion() || lobby.canCreateTemporary() ? View.VISIBLE : View.GONE);
      manage.setVisibility(lobby.canCreateUnion() ? View.VISIBLE : View.GONE);
      manage.setText(dominoManaging ? "Listo" : "Gestionar");
      modes[2].setVisibility(lobby.supportsVariants() ? View.VISIBLE : View.GONE);
      for (int index = 0; index < modes.length; index++) {
        // The selected tab gets the filled colour pair; the other tabs get the plain pair with ink
        // text.
        modes[index].paint(mode[index] == selected[0] ? 0xFF2F6B47 : 0xFFF1E7DA,
            mode[index] == selected[0] ? 0xFFFFFFFF : ui.ink);
        // The tab counts its tables with someone seated.
        int occupied = lobby.occupiedTableCount(mode[index]);
        String name = mode[index] == DominoVariant.LONGANA ? DominoVariant.name(mode[index]) : "Doble " + mode[index];
        // With 3 occupied tables the label reads "Doble 9 · 3"; with none it reads just "Doble 9".
        modes[index].setText(occupied > 0 ? name + " · " + occupied : name);
      }
    };
    // Hidden until actions() has read the lobby's permissions.
    create.setVisibility(View.GONE);
    manage.setVisibility(View.GONE);
    // Both club ids are the user's club. The lobby gets the current-screen supplier,
    // openDominoTable and watchDominoTable to open and watch tables, the actions repaint, three
    // suppliers of the management flag, and moveDominoTable for drags.
    DominoLobby lobby = new DominoLobby(this, api, api.actor(), new ClubLobbyTheme(this, false), false,
        false, new PersistentViewCache(this), user.optString("clubId"), user.optString("clubId"),
        () -> at == screen, this::openDominoTable, () -> true, this::watchDominoTable, actions,
        () -> dominoManaging, () -> dominoManaging, this::moveDominoTable, () -> dominoManaging);
    dominoLobby = lobby;
    for (int index = 0; index < modes.length; index++) {
      int chosen = mode[index];
      modes[index].setOnClickListener(view -> {
        selected[0] = chosen;
        // The lobby switches to the chosen game, and actions repaints the highlight right away.
        lobby.variant(chosen);
        actions.run();
      });
    }
    // Every filter change sends all three current values together.
    Runnable filter = () -> lobby.filters(playing.isChecked(), hideFull.isChecked(), search.getText().toString());
    playing.setOnCheckedChangeListener((view, checked) -> filter.run());
    hideFull.setOnCheckedChangeListener((view, checked) -> filter.run());
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable text) {
        filter.run();
      }
    });
    create.setOnClickListener(view -> createDominoTable(lobby));
    quick.setOnClickListener(view -> quickDominoMatch());
    manage.setOnClickListener(view -> {
      // The lobby's suppliers read this field, so flipping it changes what the lobby sees the next
      // time it asks.
      dominoManaging = !dominoManaging;
      actions.run();
      // Read again: the rows' handles and actions follow the management view.
      lobby.invalidate();
    });
    // Height 0 with weight 1 lets the list fill the space left under the header, tabs and filters.
    lobbyPage.addView(lobby.view(), new LinearLayout.LayoutParams(-1, 0, 1));
    // Paints the header and tabs once, from the lobby's state as it is now.
    actions.run();
    follow(new Part() {
      @Override public void resume() { lobby.setPaused(false); }

      @Override public void pause() { lobby.setPaused(true); }

      @Override public void seatingChanged() { lobby.seatingChanged(); }

      @Override public void currencyChanged() { lobby.currencyChanged(); }

      @Override public void close() {
        // Clears the field only if no newer lobby has replaced it, so a late close of an old lobby
        // cannot null out the current one.
        lobby.close();
        if (dominoLobby == lobby) dominoLobby = null;
      }
    });
    lobby.setVisible(true);
  }

  /**
   * The create dialog, on the lobby's rules: a stake of 0 plays without chips, a minimum to sit
   * makes each player bring a stack, and no maximum leaves the stack unlimited.
   */
  private void createDominoTable(DominoLobby lobby) {
    TableCreationForm form = new TableCreationForm(this, false, true);
    EditText name = form.name();
    EditText pin = form.optionalPin(true);
    // The kind picker appears only when both kinds are allowed. Otherwise the body's kind is
    // "union" if the user may create union tables, else "temporary".
    Spinner kind = lobby.canCreateUnion() && lobby.canCreateTemporary()
        ? form.choice("kind", "Mesa", new String[] {"De la Unión", "Temporal"}, 0) : null;
    // Starts on index 1, Doble 9. Index 2 exists only when the lobby supports variants.
    Spinner game = form.choice("maxPip", "Juego", lobby.supportsVariants()
        ? new String[] {"Doble 6", "Doble 9", DominoVariant.name(DominoVariant.LONGANA)}
        : new String[] {"Doble 6", "Doble 9"}, 1);
    // Starts on index 1, four players.
    Spinner players = form.choice("capacity", "Jugadores", new String[] {"2 jugadores", "4 jugadores"}, 1);
    // Without the wallet's stakes, tables are played for no chips.
    boolean stakes = lobby.supportsStakes();
    // Fields the lobby does not support are null, and their values count as 0.
    EditText stake = stakes ? form.amount("stake", "Apuesta por mano", 0) : null;
    EditText passFee = stakes && lobby.supportsCustomRules() ? form.amount("passFee", "Cobro por pase", 0) : null;
    EditText minimum = stakes && lobby.supportsBuyIn() ? form.amount("minBuyIn", "Mínimo para sentarse", 0) : null;
    EditText maximum = stakes && lobby.supportsBuyIn() ? form.amount("maxBuyIn", "Máximo para sentarse", 0) : null;
    EditText turn = form.number("turnSeconds", "Tiempo por turno (15–300)", 25, "segundos");
    if (minimum != null) form.note("Con un mínimo para sentarse, cada jugador entra con sus fichas"
        + (lobby.supportsUnlimitedBuyIn() ? "; sin máximo, sin límite." : "."));
    AlertDialog dialog = form.dialog("Crear mesa de Dominó")
        .setNegativeButton("Cancelar", null).setPositiveButton("Crear", null).create();
    form.show(dialog);
    Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // sent[0] is the last body tried, without its requestId, and sent[1] is that body's requestId.
    // Both live across taps so that a repeat of the same content reuses the id.
    String[] sent = {"", ""};
    int at = screen;
    save.setOnClickListener(view -> {
      String title = name.getText().toString().trim();
      int capacity = players.getSelectedItemPosition() == 0 ? 2 : 4;
      // Each amount field is read with ChipInput, and a field that was never created counts as 0.
      long value = stake == null ? 0 : ChipInput.read(stake, -1);
      long fee = passFee == null ? 0 : ChipInput.read(passFee, -1);
      long least = minimum == null ? 0 : ChipInput.read(minimum, -1);
      long most = maximum == null ? 0 : ChipInput.read(maximum, -1);
      long seconds = ChipInput.read(turn, -1);
      // Unlimited needs a minimum, a maximum left at 0 and a lobby that allows it. For example,
      // minimum 500 with maximum 0 is unlimited; minimum 500 with maximum 2000 is not.
      boolean unlimited = least > 0 && most == 0 && lobby.supportsUnlimitedBuyIn();
      // The checks run in order and only the first failing field shows its error, so the dialog
      // stays open until all of them pass. A pass fee needs a stake, a minimum must cover one
      // hand's stake, and the maximum must lie between the minimum and the lobby's cap. For
      // example, stake 100 with minimum 50 is refused.
      if (title.isEmpty()) name.setError("Escribe el nombre de la mesa.");
      else if (pin != null && pin.length() > 0 && !TablePinAccess.valid(pin.getText().toString()))
        pin.setError("El PIN debe tener cuatro cifras.");
      else if (value < 0 || value > lobby.maxStake(capacity))
        stake.setError("Comprueba el importe de la apuesta por mano.");
      else if (fee < 0 || fee > lobby.maxPassFee() || fee > 0 && value == 0)
        passFee.setError("Introduce un cobro válido para esta apuesta.");
      else if (least < 0 || least > 0 && (least < value || least > lobby.maxBuyIn()))
        minimum.setError("La entrada mínima debe cubrir la apuesta por mano.");
      else if (least > 0 && !unlimited && (most < least || most > lobby.maxBuyIn()))
        maximum.setError("El máximo debe estar entre el mínimo y " + DominoLobby.chips(lobby.maxBuyIn()) + ".");
      else if (seconds < 15 || seconds > 300) turn.setError("Introduce de 15 a 300 segundos.");
      else {
        // Position 2 exists only when the lobby supports variants.
        boolean longana = game.getSelectedItemPosition() == 2;
        JSONObject body = new JSONObject();
        try {
          // Kind comes from the picker when it is shown: index 0 is union. Without the picker it
          // falls back as described above.
          body.put("name", title).put("kind", kind == null ? lobby.canCreateUnion() ? "union" : "temporary"
              : kind.getSelectedItemPosition() == 0 ? "union" : "temporary")
              .put("maxPip", longana ? DominoVariant.maxPip(DominoVariant.LONGANA)
                  : game.getSelectedItemPosition() == 0 ? 6 : 9)
              .put("capacity", capacity).put("stake", value).put("passFee", fee)
              .put("turnSeconds", seconds).put("scoring", "individual").put("stackMode", least > 0);
          // The variant is sent with a fixed handSize of 6.
          if (longana) body.put("variant", DominoVariant.wire(DominoVariant.LONGANA)).put("handSize", 6);
          // With a minimum set, maxBuyIn 0 together with unlimitedBuyIn true marks the unlimited
          // stack.
          if (least > 0) body.put("minBuyIn", least).put("maxBuyIn", unlimited ? 0 : most)
              .put("unlimitedBuyIn", unlimited);
          // The PIN is sent only when one was typed, and its shape was already checked above.
          if (pin != null && pin.length() > 0) body.put("tablePin", pin.getText().toString());
          // A new requestId only for new content, so sending the same table again is one table.
          String encoded = body.toString();
          // Tapping Crear twice with nothing changed sends the same requestId both times. Editing
          // the name between taps makes a new id.
          if (!encoded.equals(sent[0])) {
            sent[0] = encoded;
            sent[1] = UUID.randomUUID().toString();
          }
          body.put("requestId", sent[1]);
        } catch (JSONException impossible) {
          throw new IllegalStateException(impossible);
        }
        // Only the reply re-enables it, and only while this screen is still shown.
        save.setEnabled(false);
        api.dominoRequest(api.actor(), "/api/domino/create", body, (result, error) -> {
          if (at != screen) return;
          save.setEnabled(true);
          if (error != null) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            return;
          }
          // The lobby reads its tables again so the new table appears.
          dialog.dismiss();
          lobby.invalidate();
        });
      }
    });
  }

  /** Quick match: the stake, asked as the create form does, then a table at that stake. */
  private void quickDominoMatch() {
    TableCreationForm form = new TableCreationForm(this, false, false);
    EditText stake = form.amount("stake", "Apuesta por mano", 0);
    int at = screen;
    AlertDialog dialog = form.dialog("Partida rápida").setNegativeButton("Cancelar", null)
        .setPositiveButton("Buscar", (view, which) -> {
          // A null table with seat -1 sends dominoTable down to online.start with this stake,
          // which looks for a match at it.
          if (at == screen) dominoTable(null, ChipInput.read(stake, 0), -1, false, false);
        }).create();
    form.show(dialog);
  }

  /** Sends a drag's move; the lobby reads the order again either way. */
  private void moveDominoTable(String lifetime, String id, long temporaryOrder, long permanentOrder,
      String referenceRoomId, boolean before) {
    // Captured so that a reply meant for a lobby that has since been replaced or closed is
    // ignored.
    DominoLobby lobby = dominoLobby;
    JSONObject body = new JSONObject();
    try {
      // The version sent is the one of the table's own list: permanentOrder for permanent tables,
      // temporaryOrder for the rest.
      body.put("lifetime", lifetime).put("roomId", id).put("referenceRoomId", referenceRoomId)
          .put("before", before).put("version", "permanent".equals(lifetime) ? permanentOrder : temporaryOrder)
          .put("requestId", UUID.randomUUID().toString());
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    api.dominoRequest(api.actor(), "/api/domino/order", body, (result, error) -> {
      if (lobby == null || lobby != dominoLobby) return;
      if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
      // The lobby reads again on success and on failure, so its rows follow the server's order
      // either way.
      lobby.invalidate();
    });
  }

  /** The lobby's open: seat ≥ 0 a chosen seat, -1 my own table, -2 the automatic seat. */
  private void openDominoTable(JSONObject table, int seat) {
    int at = screen;
    // returning is true only for seat -1, so only a reopening of the player's own table looks for
    // a seat that DominoSeatRecovery recorded.
    withTablePin("domino", table, true, () -> at == screen, () -> dominoTable(table, seat, false, seat == -1));
  }

  private void watchDominoTable(JSONObject table) {
    int at = screen;
    // Watching passes seat false, so a table marked canWatchWithoutPin opens without asking for
    // its PIN.
    withTablePin("domino", table, false, () -> at == screen, () -> dominoTable(table, -1, true, false));
  }

  // Domino table.
  private DominoSeatRecovery dominoRecovery;

  /**
   * The domino table from the lobby: sits at a free seat (seat ≥ 0), reopens the player's own
   * table (-1) or takes the automatic seat (-2); watching (or an automatic seat the table cannot
   * give, to queue for it) opens it as a spectator, on the lobby's preview stream when it has one.
   * Back asks the table to let the player go; the lobby comes back when the table closes.
   * Returning to the seat DominoSeatRecovery recorded cancels the stand that leaving scheduled.
   */
  private void dominoTable(JSONObject table, int seat, boolean watch, boolean returning) {
    // Takes the stake from the table's own data.
    dominoTable(table, DominoLobby.stake(table), seat, watch, returning);
  }

  /** The same, at this stake: with no table, a quick match at it. */
  private void dominoTable(JSONObject table, long stake, int seat, boolean watch, boolean returning) {
    // Only a watch reuses the lobby's preview stream for that table. It is taken before showScreen
    // closes the lobby's part; otherwise the table opens its own stream.
    NativeApi.TableStream stream = watch && dominoLobby != null
        ? dominoLobby.takePreviewStream(table.optString("id")) : null;
    android.widget.FrameLayout scene = new android.widget.FrameLayout(this);
    showScreen(scene);
    int at = screen;
    // Created once and kept across tables and lobbies, so a recorded seat survives leaving the
    // table screen.
    if (dominoRecovery == null) dominoRecovery = new DominoSeatRecovery(this);
    // The last runnable brings the domino lobby back when the table closes, but only if this table
    // is still the screen.
    DominoOnline online = new DominoOnline(this, api, api.actor(), () -> at == screen, () -> true, false,
        false, dominoRecovery, notice -> Toast.makeText(this, notice, Toast.LENGTH_LONG).show(), () -> {
          if (at == screen) dominoLobby();
        });
    DominoPreview preview = new DominoPreview(this, false, online);
    scene.addView(preview, new android.widget.FrameLayout.LayoutParams(-1, -1));
    online.attach(scene, preview);
    follow(new Part() {
      @Override public void resume() { online.resumed(); }

      @Override public void pause() { online.paused(); }

      @Override public void resize() { online.resizeForWindow(); }

      @Override public void save(Bundle out) {
        // rotationTable is null when nothing should reopen. Then no keys are written, and
        // loadProfile opens only the home.
        JSONObject open = online.rotationTable();
        if (open == null) return;
        out.putString("dominoTable", open.toString());
        out.putBoolean("dominoWatching", online.rotationSpectator());
      }

      @Override public boolean back() {
        // Back never leaves directly. The table runs its exit request, and when it closes it
        // brings the lobby back through the runnable given above.
        online.requestExit();
        return true;
      }

      @Override public void permissions(int request, String[] names, int[] grants) {
        online.permissionResult(request, grants);
      }

      @Override public void seatingChanged() { online.seatingChanged(); }

      @Override public void currencyChanged() { online.currencyChanged(); }

      @Override public TableLocationAdvisory.Seat locationSeat(String actor) {
        JSONObject seated = online.locationTable();
        return seated == null ? null : TableLocationAdvisory.seat("domino", seated, actor);
      }

      @Override public void locationStatus(TableLocationAdvisory.Snapshot snapshot) { online.locationStatus(snapshot); }

      @Override public void close() { online.close(); }
    });
    // Looked up only when reopening the player's own table; otherwise it stays empty.
    String recorded = returning ? dominoRecovery.recorded(api.actor(), table.optString("id")) : "";
    // A stack table's seat is offered at the table, which asks for the chips to sit with.
    if (watch || seat == DominoLobby.AUTOMATIC_SEAT && !DominoLobby.hasAutomaticEntry(table)
        || seat >= 0 && DominoLobby.stackMode(table)) {
      // Spectating covers three cases: watching, an automatic seat the table cannot give (so the
      // player queues for it), and a chosen seat at a stack table, where the chips are asked at
      // the table. A watch passes seat -1, so no seat is offered.
      online.startSpectating(table, watch ? -1 : seat, stream);
    } else if (!recorded.isEmpty()) {
      // A recorded seat is resumed from the table's current state. The stand that leaving
      // scheduled is cancelled before the seat is taken again.
      api.dominoRequest(api.actor(), "/api/domino/table?roomId=" + table.optString("id"), null, (reply, error) -> {
        if (at != screen) return;
        online.cancelStandOnReturn();
        online.startExistingSeat(reply, recorded);
      });
    } else online.start(table, stake, seat);
  }

  // Seating queue, table PIN and table voice.
  private static final int TABLE_MICROPHONE = 6402;
  /**
   * Polls the seating queue every three seconds while an entry is waiting. applySeating clears it
   * and posts the next poll.
   */
  private final Handler seatingTimer = new Handler(Looper.getMainLooper());
  // The actor's waiting queue entry, or null; the seating mode is null until the server is read.
  private TableSeating seating;
  /**
   * Null until the first read, so "not known yet" stays apart from false.
   */
  private Boolean automaticSeating;
  /**
   * The actor the cached queue state belongs to. When the actor changes, the cache is dropped.
   */
  private String seatingActor = "";
  /**
   * Keeps at most one queue read in flight.
   */
  private boolean seatingReading;
  // Private tables this user unlocked in this run, as "game:room".
  private final Set<String> tablePins = new HashSet<>();
  /**
   * The callbacks waiting on the pending microphone request. Only one pair is kept, so a second
   * request replaces the first pair.
   */
  private Runnable microphoneGranted, microphoneDenied;

  /** The club seats players by queue: "Sentarse" queues for full tables and twin tables. */
  boolean automaticSeating() {
    // A change of actor clears both the mode and the entry, so one user's queue never shows for
    // another.
    if (!seatingActor.equals(api.actor())) {
      seatingActor = api.actor();
      automaticSeating = null;
      seating = null;
    }
    // The first call after a clear starts a read and answers false until the reply comes. The
    // reply then reaches the parts through seatingChanged.
    if (automaticSeating == null) readSeating();
    return Boolean.TRUE.equals(automaticSeating);
  }

  boolean queuedForTable(String game, String roomId) {
    // Only a waiting entry is ever stored, so this is true only while the player waits for that
    // table.
    return seating != null && seating.waitingFor(game, roomId);
  }

  /** Domino's form: the buy-in and the terms the player agreed to. done gets "" or the error. */
  void enqueueTableSeat(String game, String roomId, long buyIn, long stake, long passFee,
      String admission, Consumer<String> done) {
    // The stake and pass fee agreed in the form go into the body alongside the seat fields.
    try {
      enqueue(new JSONObject().put("stake", stake).put("passFee", passFee), game, roomId, buyIn,
          admission, done);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * buyIn may be null, and then no buyIn key is sent.
   */
  void enqueueTableSeat(String game, String roomId, Long buyIn, String admission, Consumer<String> done) {
    enqueue(new JSONObject(), game, roomId, buyIn, admission, done);
  }

  private void enqueue(JSONObject body, String game, String roomId, Long buyIn, String admission,
      Consumer<String> done) {
    try {
      // Each enqueue gets a fresh requestId; sendSeating's single retry reuses it.
      body.put("requestId", UUID.randomUUID().toString()).put("game", game).put("roomId", roomId);
      if (buyIn != null) body.put("buyIn", (long) buyIn);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    // A voice admission is added only when one is given.
    sendSeating(withVoiceAdmission(body, admission), true, done);
  }

  /**
   * again allows one resend of the same body. The resend passes false, so it never goes out a
   * third time.
   */
  private void sendSeating(JSONObject body, boolean again, Consumer<String> done) {
    String actor = api.actor();
    api.request(TableSeating.ROUTE, body, (data, error) -> {
      // A reply that arrives after the user changed or the activity was destroyed is dropped
      // without calling done.
      if (!actor.equals(api.actor()) || isDestroyed()) return;
      // Success needs both no error and a reply that TableSeating confirms belongs to this very
      // body. A reply without that confirmation counts as a failure.
      if (error == null && TableSeating.acknowledges(TableSeating.ROUTE, body, data)) {
        applySeating(TableSeating.read(data));
        done.accept("");
      } else if (error != null && again && !TableSeating.definitive(body, error)) {
        // The outcome is open: the same request (same requestId) is sent once more.
        sendSeating(body, false, done);
      } else {
        // On failure, done gets the message, and the queue is read again so the state shown
        // matches what the server holds.
        done.accept(error == null ? "No se pudo confirmar la cola." : error.getMessage());
        readSeating();
      }
    });
  }

  void leaveTableSeating() {
    // Only a waiting entry is kept, so without one there is nothing to cancel.
    TableSeating entry = seating;
    if (entry == null) return;
    // The cancel names the entry by its requestId.
    JSONObject body = new JSONObject(Map.of("requestId", entry.requestId));
    String actor = api.actor();
    api.request(TableSeating.CANCEL, body, (data, error) -> {
      if (!actor.equals(api.actor()) || isDestroyed()) return;
      if (error == null && TableSeating.acknowledges(TableSeating.CANCEL, body, data)) {
        applySeating(TableSeating.read(data));
      } else {
        Toast.makeText(this, error == null ? "No se pudo salir de la cola." : error.getMessage(),
            Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void readSeating() {
    // Returns at once while a read is already running.
    if (seatingReading) return;
    seatingReading = true;
    String actor = api.actor();
    api.request(TableSeating.ROUTE, null, (data, error) -> {
      // Cleared before the checks, so a failed or stale read never blocks the next one.
      seatingReading = false;
      if (error != null || !actor.equals(api.actor()) || isDestroyed()) return;
      // The mode is set only by a read, never by enqueue or cancel replies.
      automaticSeating = data.optBoolean("automatic");
      applySeating(TableSeating.read(data));
    });
  }

  private void applySeating(TableSeating entry) {
    TableSeating was = seating;
    // Only a waiting entry is kept. A seated, rejected or missing entry clears the field, which
    // also ends the polling.
    seating = entry != null && "waiting".equals(entry.status) ? entry : null;
    // Any earlier poll is dropped first so at most one is pending. While the entry waits, the
    // queue is read again three seconds later.
    seatingTimer.removeCallbacksAndMessages(null);
    if (seating != null) seatingTimer.postDelayed(this::readSeating, 3000);
    // Only the entry this app saw waiting opens its twin table, once.
    if (entry != null && was != null && was.requestId.equals(entry.requestId)) {
      // For example, a poll returns the same requestId as seated. The previous entry was waiting,
      // so the table opens; seating is now null, so the next reply cannot open it again.
      if ("seated".equals(entry.status)) openSeatedTable(entry);
      else if ("rejected".equals(entry.status) && !entry.reason.isEmpty()) {
        Toast.makeText(this, entry.reason, Toast.LENGTH_LONG).show();
      }
    }
    // Parts hear of every update, even a poll that changed nothing.
    for (Part part : new ArrayList<>(parts)) part.seatingChanged();
  }

  /** The queue seated the player at a twin table: that table opens. */
  private void openSeatedTable(TableSeating entry) {
    switch (entry.game) {
      case "baccarat":
        baccaratSeat(entry.assignedRoom);
        break;
      case "domino":
        // The domino table is read fresh and opened as the player's own table, with seat -1.
        api.dominoRequest(api.actor(), "/api/domino/table?roomId=" + entry.assignedRoom, null, (reply, error) -> {
          JSONObject table = reply == null ? null : reply.optJSONObject("table");
          // Nothing opens when the activity is gone or the reply has no table.
          if (!isDestroyed() && table != null) dominoTable(table, -1, false, false);
        });
        break;
      default:
        Toast.makeText(this, "Ya tienes asiento en una mesa gemela.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Runs then once the player may enter the table: at once for an open or unlocked table, else
   * after its PIN unlocks it. seat: the PIN is asked even where the table may be watched without.
   */
  void withTablePin(String game, JSONObject table, boolean seat, BooleanSupplier current, Runnable then) {
    String room = table == null ? "" : table.optString("id");
    // No PIN is asked when the table is not locked, the server says it is unlocked for this user,
    // the user already sits there, a watch is allowed without a PIN, or this run already unlocked
    // it. For example, a locked card table with canWatchWithoutPin opens at once to watch but asks
    // for the PIN to sit.
    if (!TablePinAccess.locked(table) || table.optBoolean("pinUnlocked") || table.optInt("yourSeat", -1) >= 0
        || !seat && table.optBoolean("canWatchWithoutPin") || tablePins.contains(game + ":" + room)) {
      // current is checked so that an entry requested before the user navigated away does nothing.
      if (current.getAsBoolean()) then.run();
      return;
    }
    EditText pin = new EditText(this);
    pin.setTag("tablepin.field");
    pin.setHint("PIN de cuatro cifras");
    // TablePinAccess sets up the field's input for the PIN.
    TablePinAccess.configure(pin);
    new AlertDialog.Builder(this, ui.alertTheme()).setTitle("Mesa privada").setView(pin)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Entrar", (dialog, which) -> {
          String typed = pin.getText().toString();
          // A PIN of the wrong shape is refused on the device, and the dialog closes without
          // sending a request.
          if (!TablePinAccess.valid(typed)) {
            Toast.makeText(this, "El PIN debe tener cuatro cifras.", Toast.LENGTH_SHORT).show();
            return;
          }
          api.unlockTable(api.actor(), game, room, typed, (result, error) -> {
            if (isDestroyed()) return;
            if (error != null) {
              Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
              return;
            }
            // Remembered as game and room for this activity instance only, because the set is an
            // in-memory field.
            tablePins.add(game + ":" + room);
            if (current.getAsBoolean()) then.run();
          });
        }).show();
  }

  /** After the server refused a table for want of its PIN: the next entry asks again. */
  void forgetTablePin(String game, String roomId) {
    tablePins.remove(game + ":" + roomId);
  }

  /**
   * The voice step before a seat: admitted(key) with the server's voice admission for the table,
   * or "" when the player sits without voice; failed(message), "" when the player backed out.
   */
  void prepareSeatVoice(String tableId, BooleanSupplier current, Consumer<String> admitted,
      Consumer<String> failed) {
    // Both the granted and the refused microphone lead to admitVoice. The admission is asked
    // either way, because a player without the microphone still listens.
    Runnable admit = () -> admitVoice(tableId, current, admitted, failed);
    // An actor who is already admitted skips the consent dialog.
    if (tableVoiceAdmitted()) admit.run();
    else voiceConsent(true, () -> requestTableMicrophone(admit, admit), () -> {
      if (current.getAsBoolean()) admitted.accept("");
    }, () -> failed.accept(""));
  }

  static JSONObject withVoiceAdmission(JSONObject body, String admission) {
    // A null or empty admission leaves the body unchanged.
    if (admission == null || admission.isEmpty()) return body;
    try {
      // put returns the same object, so the caller's own body is changed in place.
      return body.put("voiceAdmission", admission);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  void requestTableMicrophone(Runnable granted, Runnable denied) {
    // When the permission is already granted, granted runs at once and nothing is asked.
    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      granted.run();
      return;
    }
    // Kept until onRequestPermissionsResult routes the answer for TABLE_MICROPHONE to
    // tableMicrophoneResult.
    microphoneGranted = granted;
    microphoneDenied = denied;
    requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, TABLE_MICROPHONE);
  }

  private void tableMicrophoneResult(int[] grants) {
    // Only a single granted result counts as granted. An empty array, which Android delivers when
    // the request is interrupted, runs denied.
    Runnable next = grants.length == 1 && grants[0] == PackageManager.PERMISSION_GRANTED
        ? microphoneGranted : microphoneDenied;
    // Both are cleared before the callback runs, so a callback that asks again can install its own
    // pair.
    microphoneGranted = microphoneDenied = null;
    if (next != null) next.run();
  }

  /**
   * A seated player's voice: asks for the admission once, then runs ready. Accepting asks Android
   * for the microphone too; without it the player still listens.
   */
  void prepareTableVoice(Runnable ready) {
    if (tableVoiceAdmitted()) ready.run();
    else {
      // Sends no table id and ignores the admission value; ready just runs. A failure shows its
      // message, and an empty one stays silent.
      Runnable admit = () -> admitVoice("", () -> true, admission -> ready.run(), failure -> {
        if (!failure.isEmpty()) Toast.makeText(this, failure, Toast.LENGTH_SHORT).show();
      });
      // Declining does nothing here, because the seated flow passes no "without voice" or cancel
      // action.
      voiceConsent(false, () -> requestTableMicrophone(admit, admit), null, null);
    }
  }

  boolean tableVoiceAdmitted() {
    // Stored per actor, so each user on the device gives consent once.
    return getSharedPreferences("table_voice_preferences", MODE_PRIVATE)
        .getBoolean("admitted:" + api.actor(), false);
  }

  private void voiceConsent(boolean seat, Runnable accept, Runnable without, Runnable cancel) {
    // The negative label depends on whether a seat is at stake. The negative button and a
    // back-cancel both run cancel when one is given.
    AlertDialog.Builder dialog = new AlertDialog.Builder(this, ui.alertTheme()).setTitle("Voz de la mesa")
        .setMessage("En la mesa, los demás jugadores te oyen cuando tu micrófono está activo. "
            + "Puedes pausarlo y silenciar a cualquiera.")
        .setPositiveButton("Aceptar", (view, which) -> accept.run())
        .setNegativeButton(seat ? "Cancelar" : "Ahora no", (view, which) -> {
          if (cancel != null) cancel.run();
        })
        .setOnCancelListener(view -> {
          if (cancel != null) cancel.run();
        });
    // Only the seat flow offers sitting without voice.
    if (seat) dialog.setNeutralButton("Sin voz", (view, which) -> without.run());
    dialog.show();
  }

  private void admitVoice(String tableId, BooleanSupplier current, Consumer<String> admitted,
      Consumer<String> failed) {
    String actor = api.actor();
    // tableId is empty in the seated-player flow.
    api.voiceRequest(actor, "/api/table-voice/admission", new JSONObject(Map.of("roomId", tableId)),
        (reply, error) -> {
          if (isDestroyed() || !actor.equals(api.actor())) return;
          if (error != null) {
            failed.accept(error.getMessage());
            return;
          }
          // The admitted flag is stored before current is checked, so consent is remembered even
          // if the screen has moved on.
          getSharedPreferences("table_voice_preferences", MODE_PRIVATE).edit()
              .putBoolean("admitted:" + actor, true).apply();
          if (current.getAsBoolean()) admitted.accept(reply.optString("admission"));
        });
  }

  // Baccarat.

  private BaccaratSharedPanel baccaratPanel;

  /** The queue seated the player at a baccarat twin table: the lobby opens, then that seat. */
  private void baccaratSeat(String roomId) {
    // openArea builds the baccarat screen and sets baccaratPanel before the counter is read, so
    // the reply is checked against the new lobby.
    openArea("baccarat", "Bacará");
    int at = screen;
    api.request("/api/baccarat/table?club=&roomId=" + roomId, null, (frame, error) -> {
      JSONObject room = frame == null ? null : frame.optJSONObject("room");
      JSONArray players = room == null ? null : room.optJSONArray("players");
      // Picks the player's own entry out of players at yourSeat. A missing index gives null, and
      // nothing resumes.
      JSONObject seat = players == null ? null : players.optJSONObject(room.optInt("yourSeat", -1));
      if (at == screen && seat != null) baccaratPanel.resumeOwnSeat(roomId, seat.optString("seatOccupancyId"));
    });
  }

  /**
   * The shared baccarat lobby of the user's club; who manages the Union switches to its tables.
   * A table opens over it as the panel's own full-screen dialog.
   */
  private void baccarat(String label) {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), 0);
    root.setBackgroundColor(AppPalette.of(false).page);
    showScreen(root);
    int at = screen;
    RaisedButton create = ui.button("Crear mesa", "baccarat.create", false, false);
    // The last runnable disables Crear when the panel asks for it.
    BaccaratSharedPanel panel = new BaccaratSharedPanel(this, api, api.actor(), () -> at == screen, false,
        () -> create.setEnabled(false));
    baccaratPanel = panel;
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    RaisedButton back = ui.button("‹", "baccarat.back", false, false);
    back.setOnClickListener(view -> home(user));
    header.addView(back);
    header.addView(ui.text(label, 22, ui.ink, true), new LinearLayout.LayoutParams(0, -2, 1));
    // Stays disabled until the panel's lobby reports that creating is allowed.
    create.setEnabled(false);
    create.setOnClickListener(view -> panel.createTable());
    header.addView(create);
    root.addView(header);
    root.addView(lobbyBalances("baccarat", () -> at == screen), new LinearLayout.LayoutParams(-1, -2));
    LinearLayout filters = new LinearLayout(this);
    filters.setGravity(Gravity.CENTER_VERTICAL);
    CheckBox started = new CheckBox(this), hideFull = new CheckBox(this);
    started.setText("En juego");
    started.setTag("baccarat.filter.started");
    hideFull.setText("Ocultar completas");
    hideFull.setTag("baccarat.filter.full");
    EditText search = new EditText(this);
    search.setHint("Buscar mesa");
    search.setSingleLine(true);
    search.setTag("baccarat.filter.search");
    Runnable filter = () -> panel.filters(started.isChecked(), hideFull.isChecked(), search.getText().toString());
    started.setOnCheckedChangeListener((view, checked) -> filter.run());
    hideFull.setOnCheckedChangeListener((view, checked) -> filter.run());
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable text) { filter.run(); }
    });
    filters.addView(started);
    filters.addView(hideFull);
    filters.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
    root.addView(filters);
    // The club id is used only when it is a UUID; otherwise the lobby opens with an empty id.
    String club = ClubProfilePolicy.uuid(user.optString("clubId")) ? user.optString("clubId") : "";
    // Owners and admins may switch to the Union's tables. The checkbox sets management mode and
    // switches the view between the management key and the own club.
    if (List.of("owner", "admin").contains(user.optString("role"))) {
      CheckBox union = new CheckBox(this);
      union.setText("Mesas de la Unión");
      union.setTag("baccarat.management");
      union.setOnCheckedChangeListener((view, checked) -> {
        panel.setManagement(checked);
        panel.view(checked ? "@management" : club);
      });
      root.addView(union);
    }
    // Seats go through the same voice step as the other games.
    panel.setSeatAdmission(this::prepareSeatVoice);
    panel.setLobbyPresentation(new ClubLobbyTheme(this, false), false);
    // A dragged table is sent with the version of its list, permanent or temporary, as
    // expectedOrderVersion.
    panel.setTableMove((lifetime, id, temporaryOrder, permanentOrder, referenceRoomId, before) -> {
      try {
        api.baccaratRequest(api.actor(), "/api/baccarat/order", new JSONObject().put("roomId", id)
            .put("referenceRoomId", referenceRoomId).put("before", before).put("expectedOrderVersion",
                "permanent".equals(lifetime) ? permanentOrder : temporaryOrder), (result, error) -> {
          if (at != screen) return;
          if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
          // The catalogue is read again whether or not the move succeeded.
          panel.refreshCatalogue();
        });
      } catch (JSONException impossible) {
        throw new IllegalStateException(impossible);
      }
    });
    // Crear follows the panel's permission each time the lobby changes.
    panel.setOnLobbyChanged(() -> create.setEnabled(panel.canCreate()));
    root.addView(panel.view(club), new LinearLayout.LayoutParams(-1, 0, 1));
    follow(new Part() {
      @Override public void resume() { panel.resumed(); }

      @Override public void pause() { panel.paused(); }

      @Override public void stop() { panel.stopped(); }

      @Override public void resize() { panel.resizeForWindow(); }

      @Override public void close() { panel.close(); }

      @Override public void seatingChanged() { panel.seatingChanged(); }

      @Override public void currencyChanged() { panel.currencyChanged(); }

      @Override public TableLocationAdvisory.Seat locationSeat(String actor) {
        // The panel's table goes in as it is, and TableLocationAdvisory.seat builds the seat from
        // it and the actor.
        return TableLocationAdvisory.seat("baccarat", panel.locationTable(), actor);
      }

      @Override public void locationStatus(TableLocationAdvisory.Snapshot snapshot) { panel.locationStatus(snapshot); }
    });
  }

  // Card table.
  private TableView cardView;
  /**
   * The stream of the card table on screen. The table's part closes it.
   */
  private NativeApi.TableStream cardStream;
  /**
   * Attached to each card screen and enabled only while the activity is in front.
   */
  private final NativeTableSound cardSound = new NativeTableSound();
  /**
   * cardTable is the lobby row of the table being opened or shown, used for the subtitle and the
   * PIN check. cardPlayer is the user's own player in the latest frame, null when the user is not
   * seated.
   */
  private JSONObject cardTable = new JSONObject(), cardPlayer;
  /**
   * The room of the card screen, or empty when none is shown. Callbacks compare it with the room
   * they were sent for.
   */
  private String cardRoom = "";
  /**
   * cardSerial grows with each card screen and tags its requests. cardVersion and cardHand hold
   * the last accepted frame's version and hand, -1 for none. cardOffset is server time minus
   * device time. cardChatSeen is the highest chat id shown, cardMetadataAt when the lobby row was
   * last read, and cardTurnSeen when the user's turn began.
   */
  private long cardSerial, cardVersion = -1, cardHand = -1, cardOffset, cardChatSeen = -1, cardMetadataAt = -1,
      cardTurnSeen;
  /**
   * True while an action is in flight, which blocks another action and disables the turn bar.
   */
  private boolean cardSent;
  /**
   * The buy-more dialog. It is dismissed when the turn needs the player or when the table closes.
   */
  private AlertDialog cardPurchase;
  /**
   * Positions of the cards picked for the draw. They are cleared after each action and when the
   * draw turn ends.
   */
  private final Set<Integer> cardPicks = new HashSet<>();
  /**
   * The subtitle line and the status line of the card screen.
   */
  private TextView cardInfo, cardStatus;
  /**
   * The whole turn bar, its betting rows and the draw row that is rebuilt on every repaint.
   */
  private LinearLayout cardBar, cardBetting, cardDrawing;
  /**
   * Move buttons whose enabled state and labels are set by cardControls.
   */
  private RaisedButton cardFold, cardMatch, cardRaise, cardAllIn, cardDraw;
  /**
   * Picks the raise amount across the allowed range.
   */
  private SeekBar cardSlider;
  // A pot shortcut's exact total, kept until the slider is moved (-1: none).
  private long cardPresetTotal = -1;
  // The turn bar's clock: one pending tick at a time.
  private final Runnable cardTick = this::cardControls;

  /** The card tables, each with a live preview of its hand. */
  private void cardLobby() {
    // Lists the card tables on a scrolling page and reloads them every three seconds while the
    // page is shown.
    LinearLayout page = page();
    page.addView(ui.text("Cartas", 26, ui.ink, true));
    page.addView(ui.text("Elige una mesa para mirar o sentarte.", 14, ui.muted, false));
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    page.addView(list, new LinearLayout.LayoutParams(-1, -2));
    int at = screen;
    BooleanSupplier current = () -> at == screen;
    // Inserted at index 2, under the title and the hint and above the list.
    page.addView(lobbyBalances("cards", current), 2, new LinearLayout.LayoutParams(-1, -2));
    // Previews are kept by table id across reloads, so each table keeps its view and its last good
    // snapshot.
    Map<String, TableView> previews = new HashMap<>();
    Runnable[] load = new Runnable[1];
    // Runs again three seconds after each answer, error or not. A reply for an old screen returns
    // before scheduling, which ends the chain.
    load[0] = () -> api.request("/api/game/tables", null, (result, error) -> {
      if (!current.getAsBoolean()) return;
      if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
      else cardLobbyRows(list, result.optJSONArray("tables"), previews, current);
      list.postDelayed(load[0], 3000);
    });
    load[0].run();
  }

  private void cardLobbyRows(LinearLayout list, JSONArray tables, Map<String, TableView> previews,
      BooleanSupplier current) {
    list.removeAllViews();
    for (int i = 0; tables != null && i < tables.length(); i++) {
      JSONObject table = tables.optJSONObject(i);
      String id = table.optString("id");
      // The variant's id goes into the open button's tag.
      GameVariant variant = SnapshotRules.variant(table);
      list.addView(ui.text(table.optString("name"), 18, ui.ink, true));
      list.addView(ui.text(cardSubtitle(table), 13, ui.muted, false));
      TableView preview = previews.get(id);
      if (preview == null) {
        preview = new TableView(this);
        preview.setPreviewOnly(true);
        previews.put(id, preview);
      }
      try {
        preview.snapshot(TablePreviewProjection.forLobby(table.optJSONObject("preview"), id));
      } catch (Exception invalid) {
        // A preview the rules refuse keeps the last one shown.
      }
      // A view may have only one parent, so a reused preview is detached first if it is still
      // attached anywhere.
      if (preview.getParent() != null) ((ViewGroup) preview.getParent()).removeView(preview);
      list.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(210)));
      RaisedButton open = ui.button("Abrir mesa", "cards.open." + variant.id, true, false);
      // Opening watches the table with seat -1; sitting goes through a free chair on the table
      // itself.
      open.setOnClickListener(view -> withTablePin("cards", table, false, current, () -> {
        cardTable = table;
        openUnlockedCardTable(current, id, -1, 0, table.optString("name"));
      }));
      list.addView(open, new LinearLayout.LayoutParams(-1, -2));
      cardTable = cardRoom.isEmpty() || !cardRoom.equals(id) ? cardTable : table;
    }
  }

  /**
   * For example, 3 seated, a big blind of 20 and a buy-in of 400 to 2000 gives "3/6 jugadores ·
   * ciega 20 · entrada 400–2000", in ChipDisplay's format.
   */
  private static String cardSubtitle(JSONObject table) {
    return table.optInt("seated") + "/6 jugadores · ciega " + ChipDisplay.format(table.optLong("bigBlind"))
        + " · entrada " + ChipDisplay.format(table.optLong("minBuyIn")) + "–" + ChipDisplay.format(table.optLong("maxBuyIn"));
  }

  /** After the PIN gate: watches the table (seat -1) or sits at it with the buy-in; CardTableReply takes the reply. */
  void openUnlockedCardTable(BooleanSupplier current, String roomId, int seat, long buyIn, String name) {
    // A seat below 0 reads the table to watch it; otherwise the seat is taken with the buy-in.
    // Either reply reaches showCardTableReply through CardTableReply.
    NativeApi.Callback reply = new CardTableReply(this, current, roomId, seat, buyIn, name);
    // A negative seat only watches, so no seat call is made.
    if (seat < 0) api.request("/api/game/table?roomId=" + roomId, null, reply);
    else api.cardSeat(api.actor(), roomId, seat, buyIn, reply);
  }

  void showCardTableReply(BooleanSupplier current, String roomId, int seat,
      long buyIn, String name, JSONObject result, NativeApi.ApiError error) {
    if (!current.getAsBoolean()) return;
    if (error != null) {
      // A 403 forgets the remembered PIN, so the next open asks for it again.
      if (error.status == 403) forgetTablePin("cards", roomId);
      Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
      return;
    }
    // The screen is built only when none is shown or it shows another room. A reply for the room
    // already shown only applies its frame.
    if (cardView == null || !roomId.equals(cardRoom)) cardTableScreen(roomId, name);
    // cardSerial is read after the screen may have been rebuilt, so the frame carries the new
    // serial and is accepted.
    cardFrame(cardSerial, roomId, result);
  }

  private void cardTableScreen(String roomId, String name) {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF0E1A14);
    LinearLayout titles = new LinearLayout(this);
    titles.setOrientation(LinearLayout.VERTICAL);
    titles.setPadding(ui.dp(10), ui.dp(6), ui.dp(10), 0);
    titles.addView(ui.text(name, 17, 0xFFF6EEDB, true));
    cardInfo = ui.text(cardSubtitle(cardTable), 12, 0xFFB9C7B4, false);
    titles.addView(cardInfo);
    root.addView(titles);
    LinearLayout header = new LinearLayout(this);
    RaisedButton squeeze = cardButton(header, "Ligar: arriba", "cards.squeeze");
    RaisedButton buy = cardButton(header, "Comprar", "cards.buy");
    RaisedButton leave = cardButton(header, "Salir", "cards.leave");
    root.addView(header);
    TableView table = new TableView(this);
    table.setTag("cards.table");
    root.addView(table, new LinearLayout.LayoutParams(-1, 0, 1));
    cardStatus = ui.text("", 14, 0xFFF6EEDB, false);
    cardStatus.setTag("cards.status");
    cardStatus.setPadding(ui.dp(10), 0, ui.dp(10), 0);
    root.addView(cardStatus);
    // The controls bar is built before showScreen so the fields it sets exist when the first frame
    // arrives.
    root.addView(cardControlsBar(roomId));
    // showScreen closes the previous card part, which clears cardView and cardRoom. They are
    // therefore set again only after it.
    showScreen(root);
    int at = screen;
    BooleanSupplier current = () -> at == screen;
    cardView = table;
    cardRoom = roomId;
    // A new serial makes every reply and frame from an earlier card screen stale, even one for the
    // same room.
    cardSerial++;
    // Reset to -1 because no frame has been accepted on this screen yet. The offset starts at 0.
    cardVersion = cardHand = cardChatSeen = cardMetadataAt = -1;
    cardOffset = 0;
    cardPlayer = null;
    cardSent = false;
    // The stream's frames carry this screen's serial.
    long serial = cardSerial;
    table.setDarkSurface(true);
    // Motion follows the system's animator setting.
    table.setReduceMotion(!ValueAnimator.areAnimatorsEnabled());
    table.setCardSqueezeEnabled(true);
    // Tapping a free chair starts the reserve-then-buy-in flow.
    table.setListener(seat -> chooseCardSeat(current, roomId, name, seat));
    // The table's readiness changes repaint the turn bar.
    table.setActionReadyListener(this::cardControls);
    // Tapping the user's own balance opens the chip history.
    table.setOwnBalanceListener(this::cardHistory);
    cardSound.attach(this);
    cardSound.enable(true);
    table.setCardMotionListener(() -> cardSound.play(TableCuePolicy.Cue.DEAL));
    table.setPotArrivalListener(() -> cardSound.play(TableCuePolicy.Cue.POT_ARRIVAL));
    squeeze.setOnClickListener(view -> {
      CardSqueeze.Mode[] modes = CardSqueeze.Mode.values();
      // Cycles the modes in their declared order and wraps at the end. The current mode is read
      // back from the button's label.
      CardSqueeze.Mode next = modes[(Arrays.asList(modes).indexOf(cardSqueezeMode(squeeze)) + 1) % modes.length];
      table.setCardSqueezeMode(next);
      squeeze.setText(next == CardSqueeze.Mode.OFF ? "Ligar: no" : next == CardSqueeze.Mode.TOP ? "Ligar: arriba" : "Ligar: abajo");
    });
    buy.setOnClickListener(view -> buyMore(roomId));
    leave.setOnClickListener(view -> leaveCardTable(roomId));
    // Work left pending for this actor is sent again before the stream opens; its answer is
    // ignored.
    if (api.hasPending(api.actor())) api.retryPending(api.actor(), (result, error) -> { });
    cardStream = api.openTableStream(api.actor(), "game", roomId, "", new NativeApi.TableFrames() {
      @Override public void tableFrame(JSONObject frame) { cardFrame(serial, roomId, frame); }

      @Override public void tableConnection(boolean open) {
        // A lost connection shows only while this screen is current.
        if (!open && current.getAsBoolean()) cardStatus.setText("Reconectando…");
      }

      @Override public void tableFailure(NativeApi.TableStreamFailure failure) {
        // Only a failure that is not being retried replaces the status.
        if (failure != NativeApi.TableStreamFailure.RETRYING && current.getAsBoolean()) cardStatus.setText("La mesa ya no está disponible.");
      }
    });
    follow(new Part() {
      @Override public TableLocationAdvisory.Seat locationSeat(String actor) {
        return TableLocationAdvisory.seat("cards", table.room(), actor);
      }

      @Override public void locationStatus(TableLocationAdvisory.Snapshot snapshot) { table.locationStatus(snapshot); }

      @Override public void resume() { cardSound.enable(true); }

      @Override public void pause() { cardSound.enable(false); }

      @Override public boolean back() {
        leaveCardTable(roomId);
        return true;
      }

      @Override public void close() {
        // Stops the stream, the sound and the clock, dismisses any purchase dialog, and clears the
        // view and room so late frames find no table.
        cardStream.close();
        cardSound.close();
        cardStatus.removeCallbacks(cardTick);
        if (cardPurchase != null) cardPurchase.dismiss();
        cardView = null;
        cardRoom = "";
      }
    });
  }

  private static CardSqueeze.Mode cardSqueezeMode(RaisedButton button) {
    String text = button.getText().toString();
    // Any text that ends neither in "no" nor "abajo" counts as the top mode.
    return text.endsWith("no") ? CardSqueeze.Mode.OFF : text.endsWith("abajo") ? CardSqueeze.Mode.BOTTOM : CardSqueeze.Mode.TOP;
  }

  private View cardControlsBar(String roomId) {
    cardBar = new LinearLayout(this);
    cardBar.setOrientation(LinearLayout.VERTICAL);
    cardBar.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(6));
    cardBetting = new LinearLayout(this);
    cardBetting.setOrientation(LinearLayout.VERTICAL);
    LinearLayout moves = new LinearLayout(this);
    cardFold = cardButton(moves, "No voy", "cards.fold");
    cardMatch = cardButton(moves, "Pasar", "cards.match");
    cardRaise = cardButton(moves, "Subir", "cards.raise");
    cardAllIn = cardButton(moves, "Todo", "cards.allin");
    cardBetting.addView(moves);
    LinearLayout presets = new LinearLayout(this);
    cardSlider = new SeekBar(this);
    cardSlider.setTag("cards.slider");
    // 1000 steps span the raise range. cardPreset maps an amount back with (total − minimum) ×
    // 1000 / (maximum − minimum).
    cardSlider.setMax(1000);
    presets.addView(cardSlider, new LinearLayout.LayoutParams(0, -2, 2));
    for (int percent : new int[] {33, 50, 75, 100}) {
      // The shortcuts are a third, half and three quarters of the pot and the whole pot, labelled
      // Bote.
      RaisedButton preset = cardButton(presets, percent == 100 ? "Bote" : percent + "%", "cards.preset." + percent);
      preset.setOnClickListener(view -> cardPreset(percent));
    }
    cardBetting.addView(presets);
    cardBar.addView(cardBetting);
    cardDrawing = new LinearLayout(this);
    cardBar.addView(cardDrawing);
    LinearLayout chat = new LinearLayout(this);
    EditText field = new EditText(this);
    field.setTag("cards.chat.field");
    field.setHint("Escribe a la mesa");
    field.setSingleLine(true);
    field.setTextColor(0xFFF6EEDB);
    field.setHintTextColor(0xFF8FA08A);
    chat.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
    RaisedButton send = ui.button("Enviar", "cards.chat.send", false, false);
    send.setOnClickListener(view -> {
      String text = field.getText().toString().trim();
      if (text.isEmpty()) return;
      long serial = cardSerial;
      // The chat reply is a table frame. It is applied only if the screen and room are still the
      // ones the message was sent from.
      api.request("/api/game/chat", json("roomId", roomId, "text", text), (result, error) -> {
        if (!NativeUiPolicy.callbackCurrent(serial, roomId, cardSerial, cardRoom)) return;
        if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        else {
          field.setText("");
          cardFrame(serial, roomId, result);
        }
      });
    });
    chat.addView(send);
    cardBar.addView(chat);
    cardSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
        // Only a drag by the user forgets the preset amount. cardPreset's own setProgress keeps
        // it.
        if (user) cardPresetTotal = -1;
        cardControls();
      }

      @Override public void onStartTrackingTouch(SeekBar bar) {}

      @Override public void onStopTrackingTouch(SeekBar bar) {}
    });
    cardFold.setOnClickListener(view -> cardAct("fold", 0, null));
    // One button checks when checking is allowed and calls otherwise.
    cardMatch.setOnClickListener(view -> cardAct(cardCan("check") ? "check" : "call", 0, null));
    cardRaise.setOnClickListener(view -> cardAct("raise", cardRaiseTotal(), null));
    cardAllIn.setOnClickListener(view -> {
      JSONObject room = cardView.room();
      // NativeUiPolicy picks the move that puts all remaining chips in, and maxRaiseTo is sent as
      // the amount.
      String action = NativeUiPolicy.allInAction(cardCan("raise"), cardCan("call"), room.optLong("toCall"), cardPlayer.optLong("chips"));
      cardAct(action, room.optLong("maxRaiseTo"), null);
    });
    return cardBar;
  }

  private RaisedButton cardButton(LinearLayout row, String label, String tag) {
    RaisedButton button = ui.button(label, tag, false, false);
    button.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6));
    row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    return button;
  }

  private static JSONObject json(Object... pairs) {
    JSONObject body = new JSONObject();
    try {
      // Takes keys and values alternately, so pairs must come as key, value.
      for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    return body;
  }

  /** A table frame from any source: the stream, a reply or the first open. */
  private void cardFrame(long serial, String roomId, JSONObject frame) {
    JSONObject room = frame == null ? null : frame.optJSONObject("room");
    if (room == null || cardView == null) return;
    long observed = System.currentTimeMillis();
    // NativeUiPolicy compares this frame with the screen's serial, room, version and hand. The
    // clock offset is computed from that decision before REJECT or KEEP_CURRENT_ROOM ends the
    // method.
    NativeUiPolicy.SnapshotDecision decision = NativeUiPolicy.snapshotDecision(serial, roomId, cardSerial, cardRoom,
        cardVersion, cardVersion < 0 ? "" : cardRoom, cardHand, room.optLong("version", -1), room.optString("id"),
        room.optLong("handNumber"));
    // Without serverNow the observed time stands in, so the offset is computed against the
    // device's own clock.
    cardOffset = NativeUiPolicy.roomClockOffset(decision, cardOffset, frame.optLong("serverNow", observed), observed);
    if (decision == NativeUiPolicy.SnapshotDecision.REJECT || decision == NativeUiPolicy.SnapshotDecision.KEEP_CURRENT_ROOM) return;
    // A turn begins when it is now the user's turn and either no room was shown, the last frame
    // was not the user's turn, or the hand number changed. For example, two myTurn frames in hand
    // 12 signal only once.
    boolean turnBegins = room.optBoolean("myTurn") && (cardView.room() == null || !cardView.room().optBoolean("myTurn")
        || cardHand != room.optLong("handNumber"));
    cardVersion = room.optLong("version");
    cardHand = room.optLong("handNumber");
    cardView.snapshot(frame, cardOffset);
    // Found again in every frame by meId. It stays null when the user has no seat in this frame.
    cardPlayer = null;
    JSONArray players = room.optJSONArray("players");
    for (int i = 0; players != null && i < players.length(); i++) {
      JSONObject player = players.optJSONObject(i);
      if (player != null && player.optString("id").equals(room.optString("meId", "-"))) cardPlayer = player;
    }
    JSONArray chat = room.optJSONArray("chat");
    long seen = cardChatSeen;
    for (int i = 0; chat != null && i < chat.length(); i++) {
      JSONObject line = chat.optJSONObject(i);
      // Bubbles appear only for lines newer than the highest id seen before this frame. On the
      // first frame, when cardChatSeen is -1, the history is marked seen without bubbles.
      if (seen >= 0 && line.optLong("id") > seen) cardView.chatBubble(line.optString("userId"), line.optString("text"));
      cardChatSeen = Math.max(cardChatSeen, line.optLong("id"));
    }
    // Raised to at least 0 so that even a first frame without chat ends the first-frame state and
    // later lines bubble.
    cardChatSeen = Math.max(cardChatSeen, 0);
    if (turnBegins) {
      cardTurnSeen = observed;
      // A new turn forgets any preset raise amount.
      cardPresetTotal = -1;
      cardView.ownTurnCue(true, SystemClock.uptimeMillis());
      cardSound.play(TableCuePolicy.Cue.TURN);
    } else if (!room.optBoolean("myTurn")) cardView.ownTurnCue(false, 0);
    // Picks survive only while the user is drawing on their turn.
    if (!cardPicksFor(room)) cardPicks.clear();
    // The lobby row is read again when NativeUiPolicy says metadata is due. The time is stamped
    // before the request, so frames that arrive meanwhile do not send another.
    if (NativeUiPolicy.metadataDue(true, cardView.isShown(), TablePreviewProjection.activeInLobby(room), observed,
        cardMetadataAt, false)) {
      cardMetadataAt = observed;
      api.request("/api/game/tables", null, (result, error) -> {
        JSONArray tables = result == null ? null : result.optJSONArray("tables");
        for (int i = 0; tables != null && i < tables.length(); i++) {
          // The row for the shown room updates cardTable and the subtitle.
          if (tables.optJSONObject(i).optString("id").equals(cardRoom)) {
            cardTable = tables.optJSONObject(i);
            cardInfo.setText(cardSubtitle(cardTable));
          }
        }
      });
    }
    cardControls();
  }

  private boolean cardPicksFor(JSONObject room) {
    return "draw".equals(room.optString("phase")) && room.optBoolean("myTurn");
  }

  private boolean cardCan(String move) {
    // A missing room or a missing can map answers false.
    JSONObject room = cardView == null ? null : cardView.room();
    JSONObject can = room == null ? null : room.optJSONObject("can");
    return can != null && can.optBoolean(move);
  }

  private long cardRaiseTotal() {
    // A pot shortcut's total wins over the slider position until the slider is dragged.
    if (cardPresetTotal >= 0) return cardPresetTotal;
    JSONObject room = cardView.room();
    long maximum = room.optLong("maxRaiseTo");
    long minimum = NativeUiPolicy.minimumSelectable(room.optLong("minRaiseTo"), maximum);
    return NativeUiPolicy.sliderAmount(minimum, maximum, cardSlider.getProgress());
  }

  /** A pot shortcut moves the slider to that raise. */
  private void cardPreset(int percent) {
    JSONObject room = cardView.room();
    long toCall = room.optLong("toCall"), bet = cardPlayer == null ? 0 : cardPlayer.optLong("bet");
    long maximum = room.optLong("maxRaiseTo");
    long minimum = NativeUiPolicy.minimumSelectable(room.optLong("minRaiseTo"), maximum);
    // presetTotal gets the amount to match (bet plus toCall), the pot, toCall and both bounds, and
    // returns a raise-to total.
    long total = TablePresentation.presetTotal(bet + toCall, room.optLong("pot"), toCall, minimum, maximum, percent);
    // For example, minimum 200, maximum 1200 and total 700 give progress (700 − 200) × 1000 / 1000
    // = 500. When maximum is not above minimum, the slider goes to its end.
    cardSlider.setProgress(maximum <= minimum ? 1000 : (int) ((total - minimum) * 1000 / (maximum - minimum)));
    cardPresetTotal = total;
    cardControls();
  }

  /** The turn bar: what the player may do now, from the room and the table's readiness. */
  private void cardControls() {
    if (cardView == null || cardView.room() == null) return;
    JSONObject room = cardView.room();
    String phase = room.optString("phase");
    // Ready only when no action is in flight, the table confirms the turn is authorized, and no
    // cards are being squeezed.
    boolean ready = !cardSent && cardView.prepareAuthorizedTurn(false) && !cardView.isSqueezingCards();
    long now = System.currentTimeMillis();
    // now + cardOffset puts the device clock on server time for the deadline.
    NativeUiPolicy.TurnControls controls = NativeUiPolicy.turnControls(ready, true, false, cardPlayer != null,
        room.optBoolean("myTurn"), phase, room.optLong("turnDeadlineAt"), now + cardOffset, cardCan("fold"),
        cardCan("check"), cardCan("call"), cardCan("raise"), cardCan("draw"));
    // Spectators get no turn bar.
    cardBar.setVisibility(cardPlayer == null ? View.GONE : View.VISIBLE);
    // The draw phase hides the betting rows.
    cardBetting.setVisibility("draw".equals(phase) ? View.GONE : View.VISIBLE);
    long toCall = room.optLong("toCall"), chips = cardPlayer == null ? 0 : cardPlayer.optLong("chips");
    cardFold.setEnabled(controls.fold);
    cardMatch.setEnabled(controls.match);
    // toCall 300 with 200 chips reads "Igualar 200"; toCall 0 reads "Pasar".
    cardMatch.setText(toCall == 0 ? "Pasar" : "Igualar " + ChipDisplay.format(Math.min(toCall, chips)));
    cardRaise.setEnabled(controls.raise);
    cardRaise.setText(controls.raise ? "Subir a " + ChipDisplay.format(cardRaiseTotal()) : "Subir");
    cardSlider.setEnabled(controls.raise);
    // The presets are enabled exactly when raising is.
    for (int percent : new int[] {33, 50, 75, 100}) cardBar.findViewWithTag("cards.preset." + percent).setEnabled(controls.raise);
    boolean allIn = controls.betting && NativeUiPolicy.canAllIn(cardCan("raise"), cardCan("call"), toCall, chips);
    cardAllIn.setEnabled(allIn);
    cardAllIn.setText(allIn ? "Todo " + ChipDisplay.format(chips) : "Todo");
    // The draw row is rebuilt on every repaint so its check marks match cardPicks.
    cardDrawing.removeAllViews();
    if (controls.draw) {
      JSONArray cards = cardPlayer.optJSONArray("cards");
      for (int i = 0; cards != null && i < cards.length(); i++) {
        JSONObject card = cards.optJSONObject(i);
        int slot = i;
        RaisedButton pick = cardButton(cardDrawing, (cardPicks.contains(i) ? "✓ " : "") + cardLabel(card), "cards.pick." + i);
        pick.setOnClickListener(view -> {
          JSONObject draw = cardView.room().optJSONObject("draw");
          // A tap removes a picked card, or adds one while fewer than the draw's maxCards are
          // picked. With no draw object the limit is 0.
          if (!cardPicks.remove(slot) && cardPicks.size() < (draw == null ? 0 : draw.optInt("maxCards"))) cardPicks.add(slot);
          cardControls();
        });
      }
      cardDraw = cardButton(cardDrawing, cardPicks.isEmpty() ? "Me quedo" : "Cambiar " + cardPicks.size(), "cards.draw");
      // An empty set sends a draw of no cards, which the label shows as "Me quedo".
      cardDraw.setOnClickListener(view -> cardAct("draw", 0, new JSONArray(cardPicks)));
    }
    String status;
    if (cardPlayer == null) status = cardCan("seat") ? "Toca una silla libre para sentarte." : "";
    else if (room.optBoolean("myTurn")) {
      // Seconds round up, so 1 ms left shows as 1 s. Once the regular time is over and reserve
      // remains, the extra seconds show too.
      long left = NativeUiPolicy.remainingMillis(room.optLong("regularTurnDeadlineAt"), now, cardOffset);
      long reserve = TurnReserve.remaining(room, now + cardOffset, true, "regularTurnDeadlineAt", "turnDeadlineAt");
      status = "Tu turno · " + (left + 999) / 1000 + " s" + (left == 0 && reserve > 0 ? " · extra " + (reserve + 999) / 1000 + " s" : "");
      if (cardView.isSqueezingCards()) status += " · desliza tus cartas o usa Mostrar mis cartas";
      // The previous tick is removed before the next is queued, so one tick is pending and the
      // status is rebuilt every second of the user's turn.
      cardStatus.removeCallbacks(cardTick);
      cardStatus.postDelayed(cardTick, 1000);
    } else {
      JSONObject result = room.optJSONObject("result");
      status = result != null && "finished".equals(phase) ? result.optString("text") : "";
    }
    cardStatus.setText(status);
    // During the user's turn, an open buy-more dialog is dismissed when advanceForTurn says so,
    // given the time since the turn began and the time left.
    if (cardPurchase != null && cardPurchase.isShowing() && room.optBoolean("myTurn") && NativeUiPolicy.advanceForTurn(true,
        TablePreviewProjection.activeInLobby(room), now - cardTurnSeen,
        NativeUiPolicy.remainingMillis(room.optLong("turnDeadlineAt"), now, cardOffset), false)) {
      cardPurchase.dismiss();
    }
  }

  private static String cardLabel(JSONObject card) {
    if (card == null) return "?";
    String suit = card.optString("suit");
    // Ranks print as sent. H, D and C map to their suits, and any other suit shows as spades.
    return card.optString("rank") + ("H".equals(suit) ? "♥" : "D".equals(suit) ? "♦" : "C".equals(suit) ? "♣" : "♠");
  }

  private void cardAct(String action, long amount, JSONArray indices) {
    JSONObject room = cardView == null ? null : cardView.room();
    // Nothing is sent without a room or an action, or while the previous action still awaits its
    // answer.
    if (room == null || action == null || cardSent) return;
    cardSent = true;
    // The table is told the authorized turn is being used before the request. It is released only
    // if the request fails.
    cardView.prepareAuthorizedTurn(true);
    cardControls();
    String roomId = cardRoom;
    long serial = cardSerial;
    // The hand number ties the action to the hand shown. A draw sends the picked indices instead
    // of an amount.
    JSONObject body = json("roomId", roomId, "handNumber", room.optLong("handNumber"), "action", action, "amount", amount);
    if (indices != null) body = json("roomId", roomId, "handNumber", room.optLong("handNumber"), "action", action, "indices", indices);
    api.cards(api.actor(), "action", body, (result, error) -> {
      // A reply for an older screen or another room is dropped. The screen that replaced it reset
      // cardSent itself.
      if (!NativeUiPolicy.callbackCurrent(serial, roomId, cardSerial, cardRoom)) return;
      cardSent = false;
      cardPicks.clear();
      if (error != null) {
        cardView.prepareAuthorizedTurn(false);
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
      } else cardFrame(serial, roomId, result);
      cardControls();
    });
  }

  /** A free chair: it is held while the player chooses the chips to bring, then the seat call goes out. */
  private void chooseCardSeat(BooleanSupplier current, String roomId, String name, int seat) {
    long serial = cardSerial;
    // The chair is reserved before the buy-in is asked, and the reply frame shows it held.
    api.request("/api/game/reserve", json("roomId", roomId, "seat", seat), (result, error) -> {
      if (!NativeUiPolicy.callbackCurrent(serial, roomId, cardSerial, cardRoom)) return;
      if (error != null) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        return;
      }
      cardFrame(serial, roomId, result);
      JSONObject rules = result.optJSONObject("room").optJSONObject("rules");
      long most = rules.optLong("maxBuyIn");
      cardChips("Sentarse", "Fichas para la mesa (de " + ChipDisplay.format(rules.optLong("minBuyIn")) + " a "
          + ChipDisplay.format(most) + ")", rules.optLong("minBuyIn"), most, roomId, field -> {
        // The lowest accepted amount is at least 1 even when the table's minimum is 0. With
        // minimum 0 and maximum 500, 0 is refused and 1 to 500 are accepted.
        long buyIn = ChipInput.read(field, -1), least = Math.max(1, rules.optLong("minBuyIn"));
        if (buyIn < least || buyIn > most) {
          Toast.makeText(this, "Escribe una cantidad entre " + ChipDisplay.format(least) + " y " + ChipDisplay.amount(most) + ".",
              Toast.LENGTH_LONG).show();
          return false;
        }
        // The PIN gate runs again for sitting, because a table watched without a PIN may still
        // need one to sit.
        withTablePin("cards", cardTable, true, current, () -> openUnlockedCardTable(current, roomId, seat, buyIn, name));
        return true;
      });
    });
  }

  /** An amount dialog for chips; accept answers whether the dialog may close. */
  private AlertDialog cardChips(String title, String message, long initial, long most, String roomId,
      java.util.function.Predicate<EditText> accept) {
    EditText field = new EditText(this);
    field.setTag("cards.chips");
    ChipInput.bind(field);
    ChipInput.set(field, initial);
    AlertDialog dialog = new AlertDialog.Builder(this, ui.alertTheme()).setTitle(title).setMessage(message).setView(field)
        .setNegativeButton("Cancelar", null).setPositiveButton("Aceptar", null).show();
    // The dialog stays open while the amount is refused.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      if (accept.test(field)) dialog.dismiss();
    });
    return dialog;
  }

  /** More chips for the own seat, up to the table's maximum; the body is built by BuyMoreBody when sent. */
  void buyMore(String roomId) {
    JSONObject room = cardView == null ? null : cardView.room();
    if (room == null || cardPlayer == null) {
      Toast.makeText(this, "Siéntate antes de comprar fichas.", Toast.LENGTH_SHORT).show();
      return;
    }
    // The room's maximum buy-in minus the chips in front and on the table, never below 0. With a
    // maximum of 2000, 1200 chips and a 300 bet, up to 500 may be bought.
    long most = Math.max(0, room.optJSONObject("rules").optLong("maxBuyIn") - cardPlayer.optLong("chips") - cardPlayer.optLong("bet"));
    // The field starts at the smaller of that room and the table's minimum buy-in.
    cardPurchase = cardChips("Comprar fichas", "Puedes comprar hasta " + ChipDisplay.format(most) + " fichas.", Math.min(most,
        room.optJSONObject("rules").optLong("minBuyIn")), most, roomId, field -> {
      // BuyMoreBody builds the body through buyMoreBody when Aceptar is pressed. null means the
      // amount is outside 1 to most, and the dialog stays open.
      JSONObject body = new BuyMoreBody(this, field, most, roomId).build();
      if (body == null) {
        Toast.makeText(this, "Escribe una cantidad entre 1 y " + ChipDisplay.amount(most) + ".", Toast.LENGTH_LONG).show();
        return false;
      }
      long serial = cardSerial;
      api.cards(api.actor(), "buy", body, (result, error) -> {
        if (!NativeUiPolicy.callbackCurrent(serial, roomId, cardSerial, cardRoom)) return;
        if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        else cardFrame(serial, roomId, result);
      });
      return true;
    });
  }

  JSONObject buyMoreBody(EditText field, long most, String roomId) {
    long amount = ChipInput.read(field, -1);
    // With most 500, 0 or 501 give null and 250 gives the body.
    return amount < 1 || amount > most ? null : json("roomId", roomId, "amount", amount);
  }

  /** The own balance on the table opens the player's chip history. */
  private void cardHistory() {
    api.request("/api/game/history", null, (result, error) -> {
      if (error != null) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        return;
      }
      StringBuilder text = new StringBuilder("Saldo: " + ChipDisplay.amount(result.optLong("wallet")));
      JSONArray entries = result.optJSONArray("entries");
      // Entries are listed from the last one to the first, and positive amounts get a plus sign.
      for (int i = entries == null ? -1 : entries.length() - 1; i >= 0; i--) {
        JSONObject entry = entries.optJSONObject(i);
        text.append("\n").append(entry.optString("text")).append(": ").append(entry.optLong("amount") > 0 ? "+" : "")
            .append(ChipDisplay.format(entry.optLong("amount")));
      }
      new AlertDialog.Builder(this, ui.alertTheme()).setTitle("Historial de fichas").setMessage(text)
          .setPositiveButton("Cerrar", null).show();
    });
  }

  private void leaveCardTable(String roomId) {
    // A spectator goes back to the lobby at once. A seated player first leaves through the server.
    if (cardPlayer == null) {
      cardLobby();
      return;
    }
    api.request("/api/game/leave", json("roomId", roomId), (result, error) -> {
      if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
      else if (roomId.equals(cardRoom)) cardLobby();
    });
  }

  // Chess.

  /** The chess tables, each with its stake and free colours; a table opens through its PIN. */
  private void chessTables() {
    LinearLayout page = page();
    int at = screen;
    BooleanSupplier current = () -> at == screen;
    page.addView(ui.text("Ajedrez", 22, ui.ink, true));
    page.addView(lobbyBalances("chess", current), new LinearLayout.LayoutParams(-1, -2));
    // The stakes show in the new currency once the tables are read again.
    follow(new Part() {
      @Override public void currencyChanged() { chessTables(); }
    });
    TextView status = ui.text("Cargando mesas…", 14, ui.muted, false);
    status.setTag("chess.status");
    page.addView(status);
    api.request("/api/chess/tables", null, (result, error) -> {
      if (!current.getAsBoolean()) return;
      JSONArray tables = error == null ? result.optJSONArray("tables") : null;
      // An error shows its message, an empty list a note, and a non-empty list clears the status.
      status.setText(error != null ? error.getMessage()
          : tables == null || tables.length() == 0 ? "No hay mesas de ajedrez." : "");
      for (int index = 0; tables != null && index < tables.length(); index++) {
        JSONObject table = tables.optJSONObject(index);
        // 0 free reads "Llena", 1 reads "1 asiento libre" and 2 read "2 asientos libres".
        String free = table.optInt("seatsFree") == 0 ? "Llena" : table.optInt("seatsFree") == 1
            ? "1 asiento libre" : table.optInt("seatsFree") + " asientos libres";
        RaisedButton row = ui.button(table.optString("name") + " · " + ChipDisplay.format(table.optLong("stake"))
            + " · " + free, "chess.table." + index, true, false);
        // A locked table always asks for its PIN here, since opening a chess table means sitting
        // at it.
        row.setOnClickListener(view -> withTablePin("chess", table, true, current,
            () -> chooseUnlockedChessSeat(current, table)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ui.dp(12);
        page.addView(row, params);
      }
    });
  }

  /** Asks for the colour, then the seat's voice step, then joins (ChessSeatJoin). */
  private void chooseUnlockedChessSeat(BooleanSupplier current, JSONObject table) {
    // The picked index selects the same position in colors, so the first item joins as "w" and the
    // second as "b".
    String[] colors = {"w", "b"};
    String[] labels = {chessSide("Blancas", table.optString("white")), chessSide("Negras", table.optString("black"))};
    // ChessSeatJoin receives the admission once the voice step passes. An empty failure means the
    // player backed out and shows nothing.
    new AlertDialog.Builder(this, ui.alertTheme()).setTitle("Elige tu color")
        .setItems(labels, (dialog, which) -> prepareSeatVoice(table.optString("id"), current,
            new ChessSeatJoin(this, current, table.optString("id"),
                table.optLong("stake"), colors[which], table.optLong("version"), table.optString("name")),
            failure -> {
              if (!failure.isEmpty()) Toast.makeText(this, failure, Toast.LENGTH_SHORT).show();
            }))
        .setNegativeButton("Cancelar", null).show();
  }

  private static String chessSide(String side, String player) {
    return player.isEmpty() ? side : side + " (" + player + ")";
  }

  void joinChessTable(BooleanSupplier current,
      String roomId, long stake, String color, long version, String name, String admission) {
    if (!current.getAsBoolean()) return;
    JSONObject body;
    try {
      // expectedVersion is the version read with the table list, and each join gets a new
      // requestId.
      body = new JSONObject().put("roomId", roomId).put("color", color).put("expectedVersion", version)
          .put("requestId", UUID.randomUUID().toString());
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    api.request("/api/chess/join", withVoiceAdmission(body, admission), (result, error) -> {
      if (!current.getAsBoolean()) return;
      if (error == null) {
        chessMatch(roomId, name, stake);
        return;
      }
      // When the error says a PIN is required, the remembered unlock is dropped.
      if (TablePinAccess.required(error)) forgetTablePin("chess", roomId);
      Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
    });
  }

  /** The joined match: players and colours, stake, the position, the outcome and leaving. */
  private void chessMatch(String roomId, String name, long stake) {
    LinearLayout page = page();
    int at = screen;
    page.addView(ui.text(name, 22, ui.ink, true));
    page.addView(ui.text("Apuesta: " + ChipDisplay.format(stake), 15, ui.muted, false));
    TextView players = ui.text("", 16, ui.ink, false);
    players.setTag("chess.players");
    TextView position = ui.text("", 14, ui.muted, false);
    position.setTag("chess.position");
    TextView outcome = ui.text("", 16, ui.ink, true);
    outcome.setTag("chess.result");
    page.addView(players);
    page.addView(position);
    page.addView(outcome);
    RaisedButton leave = ui.button("Salir de la mesa", "chess.leave", true, true);
    page.addView(leave, new LinearLayout.LayoutParams(-1, -2));
    NativeApi.TableStream stream = api.openTableStream(api.actor(), "chess", roomId, "", new NativeApi.TableFrames() {
      @Override public void tableFrame(JSONObject frame) {
        // Frames are drawn only while this match page is the screen.
        if (at == screen) showChessMatch(frame.optJSONObject("table"), players, position, outcome);
      }

      @Override public void tableConnection(boolean open) {}

      @Override public void tableFailure(NativeApi.TableStreamFailure failure) {
        if (at == screen && failure != NativeApi.TableStreamFailure.RETRYING) outcome.setText("La mesa ya no está disponible.");
      }
    });
    follow(new Part() {
      @Override public TableLocationAdvisory.Seat locationSeat(String actor) {
        // The seat comes from the stream's latest snapshot; before the first frame there is none.
        JSONObject frame = stream.snapshot();
        return frame == null ? null : TableLocationAdvisory.seat("chess", frame.optJSONObject("table"), actor);
      }

      @Override public void close() { stream.close(); }
    });
    leave.setOnClickListener(view -> {
      leave.setEnabled(false);
      api.request("/api/chess/leave", new JSONObject(Map.of("roomId", roomId, "requestId", UUID.randomUUID().toString())),
          (result, error) -> {
            if (at != screen) return;
            // After leaving, the table list is rebuilt.
            if (error == null) chessTables();
            else {
              leave.setEnabled(true);
              Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
          });
    });
  }

  private void showChessMatch(JSONObject match, TextView players, TextView position, TextView outcome) {
    if (match == null) return;
    StringBuilder seats = new StringBuilder();
    JSONArray list = match.optJSONArray("players");
    for (int index = 0; list != null && index < list.length(); index++) {
      JSONObject player = list.optJSONObject(index);
      seats.append(seats.length() == 0 ? "" : "\n").append("w".equals(player.optString("color")) ? "Blancas: " : "Negras: ")
          .append(player.optString("name")).append(api.actor().equals(player.optString("userId")) ? " (tú)" : "");
    }
    // "Esperando rival…" is added only while the match waits and at least one seat line exists.
    players.setText(!"waiting".equals(match.optString("status")) || seats.length() == 0 ? seats
        : seats + "\nEsperando rival…");
    JSONObject board = match.optJSONObject("position");
    position.setText(board == null ? "" : "Posición: " + board.optString("fen"));
    JSONObject result = match.optJSONObject("result");
    if (result == null) return;
    // The amount this seat receives: the whole stake for the winner, the refund on a draw.
    BigDecimal amount = GrossFlightAmounts.chess(chessAmount(result, "staked"), chessAmount(result, "refund"),
        chessAmount(result, "white"), chessAmount(result, "black"), "w".equals(match.optString("yourColor")) ? 0 : 1,
        result.optString("outcome"));
    // GrossFlightAmounts computes this seat's amount from the staked, refund and per-colour
    // values, with index 0 for white and 1 for black. A null amount only says the game ended, a
    // positive one says what is received, and zero or less reads as lost.
    outcome.setText(amount == null ? "Partida terminada." : amount.signum() > 0
        ? "Partida terminada: recibes " + ChipDisplay.format(amount) + "." : "Partida terminada: has perdido.");
  }

  private static BigDecimal chessAmount(JSONObject result, String key) {
    Object value = result.opt(key);
    // Only numeric fields become amounts, built from their string form so no binary rounding
    // enters. Anything else is null.
    return value instanceof Number ? new BigDecimal(value.toString()) : null;
  }

  // Club tools.
  private static final String CLUB_TOOLS = "/api/union/club-tools";
  /**
   * Keeps one hand-details request current at a time across showHand calls.
   */
  private final NativeFlowPolicy.HandSelectionGate handSelection = new NativeFlowPolicy.HandSelectionGate();

  /**
   * The user's club, read fresh (role, logo, lifecycle), with an entry to each of its tools. The
   * tools panel opens over this page and hands leaving or dissolving back to it.
   */
  private void clubs() {
    LinearLayout page = page();
    page.addView(ui.text("Herramientas del club", 24, ui.ink, true));
    String clubId = user.optString("clubId");
    TextView status = ui.text(clubId.isEmpty() ? "No perteneces a ningún club." : "Cargando tu club…", 14, ui.muted, false);
    status.setTag("club.status");
    page.addView(status);
    // An empty part makes back return home from this page, even before the club loads.
    follow(new Part() {});
    if (clubId.isEmpty()) return;
    int at = screen;
    // section=club returns the club, the user's role, the manager, earnings, tournaments and
    // principal flags, and the member count.
    api.request(CLUB_TOOLS + "?clubId=" + Uri.encode(clubId) + "&section=club", null, (access, error) -> {
      if (at != screen) return;
      if (error != null) {
        status.setText(error.getMessage());
        return;
      }
      JSONObject club = access.optJSONObject("club");
      String role = access.optString("role");
      // An array so that watchClub can change what the panel's earnings supplier returns.
      boolean[] earnings = {access.optBoolean("earnings")};
      status.setText(club.optString("name") + " · ID " + club.optString("publicId") + "\n" + role(role));
      if (!club.optString("logo").isEmpty()) {
        // The logo arrives as Base64 text and is decoded to image bytes. The view goes in at index
        // 1, under the title.
        byte[] png = Base64.getDecoder().decode(club.optString("logo"));
        ImageView logo = new ImageView(this);
        logo.setTag("club.logo");
        logo.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
        page.addView(logo, 1, new LinearLayout.LayoutParams(ui.dp(60), ui.dp(60)));
      }
      ClubToolsPanel panel = new ClubToolsPanel(this, api, user.optString("id"), clubId, role,
          access.optBoolean("manager"), () -> at == screen, () -> access.optBoolean("tournaments"),
          this::openRoom, this::openHistory, this::exportReport);
      // reloadClubs is what the panel calls after a leave or a dissolution.
      panel.clubAccess(access, this::reloadClubs);
      panel.unionRequests(() -> unionRequests(clubId));
      panel.earningsContext(() -> earnings[0]);
      panel.principalEarningsContext(() -> access.optBoolean("principal"));
      panel.clubLogo(club, this::clubs);
      follow(new Part() {
        @Override public void resume() { panel.invalidate(); }

        @Override public void result(int request, int code, Intent data) { panel.onActivityResult(request, code, data); }

        @Override public void close() { panel.close(); }
      });
      // History needs staff (owner, admin or gestor), admissions need owner or admin, and
      // tournaments follow the server's flag.
      boolean staff = role.equals("owner") || role.equals("admin") || role.equals("gestor");
      boolean organizer = role.equals("owner") || role.equals("admin");
      Object[][] tools = {{"administration", "Administración", true, (Runnable) panel::administration},
          {"members", "Miembros", true, (Runnable) panel::members},
          {"accounting", "Contador", true, (Runnable) panel::accounting},
          {"history", "Historial del club", staff, (Runnable) panel::openClubHistory},
          {"requests", "Solicitudes de fichas", true, (Runnable) panel::requests},
          {"reports", "Datos del club", true, (Runnable) panel::reports},
          {"tournaments", "Torneos", access.optBoolean("tournaments"), (Runnable) panel::tournaments},
          {"admissions", "Admisión al club", organizer, (Runnable) panel::admissions}};
      for (Object[] tool : tools) {
        // Tools whose flag is false get no button.
        if (!(Boolean) tool[2]) continue;
        RaisedButton entry = ui.button((String) tool[1], "club.tool." + tool[0], true, false);
        entry.setOnClickListener(view -> ((Runnable) tool[3]).run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ui.dp(10);
        page.addView(entry, params);
      }
      // Starts the ten-second watch from the member count just read.
      watchClub(at, clubId, panel, earnings, access.optInt("memberCount"));
    });
  }

  /** Reads the user again (a leave or a dissolution takes the club away), then shows the clubs. */
  private void reloadClubs() {
    int at = screen;
    api.request("/api/native/me", null, (me, error) -> {
      if (at != screen) return;
      if (error == null) user = me.optJSONObject("user");
      // The page is rebuilt even if the read failed, using the user as last known.
      clubs();
    });
  }

  /**
   * While the club page is shown, reads the club again now and then: a change of the earnings
   * view clears and repaints the panel's earnings, a change of members repaints everything, and
   * otherwise the chip balances are read again.
   */
  private void watchClub(int at, String clubId, ClubToolsPanel panel, boolean[] earnings, int members) {
    // Each round uses a new Handler, and nothing removes its posts. A round simply stops once the
    // screen has changed.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (at != screen) return;
      api.request(CLUB_TOOLS + "?clubId=" + Uri.encode(clubId) + "&section=club", null, (access, error) -> {
        if (at != screen) return;
        if (error != null) {
          // An error keeps the last known count and tries again in the next round.
          watchClub(at, clubId, panel, earnings, members);
          return;
        }
        // Earnings changes are checked first, then member count changes; otherwise only the
        // finances are read again.
        if (earnings[0] != access.optBoolean("earnings")) {
          earnings[0] = access.optBoolean("earnings");
          panel.invalidateEarningsScope();
          panel.invalidate();
        } else if (members != access.optInt("memberCount")) panel.invalidate();
        else panel.invalidateFinancial();
        watchClub(at, clubId, panel, earnings, access.optInt("memberCount"));
      });
    }, 10_000);
  }

  /** A table the club tools point at: a card table opens to watch (through its PIN), another shows its name. */
  private void openRoom(String roomId) {
    int at = screen;
    BooleanSupplier current = () -> at == screen;
    // The card tables are searched first, and a card table opens to watch behind its PIN.
    api.request("/api/game/tables", null, (result, error) -> {
      if (!current.getAsBoolean()) return;
      JSONArray tables = result == null ? null : result.optJSONArray("tables");
      for (int i = 0; tables != null && i < tables.length(); i++) {
        JSONObject table = tables.optJSONObject(i);
        if (!roomId.equals(table.optString("id"))) continue;
        withTablePin("cards", table, false, current, () -> {
          cardTable = table;
          openUnlockedCardTable(current, roomId, -1, 0, table.optString("name"));
        });
        return;
      }
      // Any other room only shows its name, read from the club's hands section.
      room(roomId, room -> Toast.makeText(this, "Mesa «" + room.optString("name") + "»: ábrela desde su juego.",
          Toast.LENGTH_LONG).show());
    });
  }

  /** Reads a club table's name and finished hands. */
  private void room(String roomId, Consumer<JSONObject> shown) {
    int at = screen;
    // section=hands with a room id returns that table's name and finished hands.
    api.request(CLUB_TOOLS + "?clubId=" + Uri.encode(user.optString("clubId")) + "&section=hands&roomId="
        + Uri.encode(roomId), null, (room, error) -> {
          if (at != screen) return;
          if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
          else shown.accept(room);
        });
  }

  /** One table's hand history; a hand opens its details, and from there the table. */
  private void openHistory(String roomId) {
    room(roomId, room -> {
      LinearLayout page = page();
      follow(new Part() {
        @Override public boolean back() {
          clubs();
          return true;
        }

        @Override public void close() { handSelection.invalidate(); }
      });
      page.addView(ui.text("Historial de manos", 24, ui.ink, true));
      page.addView(ui.text(room.optString("name"), 16, ui.muted, false));
      JSONArray hands = room.optJSONArray("hands");
      // The list is walked from its end, so the last hand sent shows at the top.
      for (int index = hands.length() - 1; index >= 0; index--) {
        JSONObject hand = hands.optJSONObject(index);
        long number = hand.optLong("number");
        // The hand's "at" value is formatted as a time in milliseconds.
        RaisedButton entry = ui.button("Mano " + number + " · " + DateFormat.format("yyyy-MM-dd HH:mm", hand.optLong("at")),
            "club.hand." + number, true, false);
        entry.setOnClickListener(view -> showHand(roomId, number));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ui.dp(8);
        page.addView(entry, params);
      }
      if (hands.length() == 0) page.addView(ui.text("Aún no hay manos en esta mesa.", 14, ui.muted, false));
    });
  }

  /** Shows a hand as the server has it now; a later tap makes an earlier answer stale. */
  private void showHand(String roomId, long number) {
    String actor = user.optString("id");
    // Each tap begins a new selection, so the reply to an earlier tap fails current and is
    // dropped.
    NativeFlowPolicy.HandSelection selection = handSelection.begin(actor, roomId, "hand", number);
    room(roomId, room -> {
      if (!handSelection.current(selection, actor, roomId, "hand")) return;
      StringBuilder lines = new StringBuilder();
      JSONArray hands = room.optJSONArray("hands");
      for (int index = 0; index < hands.length(); index++) {
        if (hands.optJSONObject(index).optLong("number") != number) continue;
        JSONArray players = hands.optJSONObject(index).optJSONArray("players");
        for (int seat = 0; seat < players.length(); seat++) {
          JSONObject player = players.optJSONObject(seat);
          lines.append(player.optString("name")).append(player.optBoolean("won") ? " ★" : "").append(" · ")
              .append(player.optLong("net")).append(player.optLong("fee") > 0 ? " · cargo " + player.optLong("fee") : "")
              .append('\n');
        }
      }
      AlertDialog details = new AlertDialog.Builder(this, ui.alertTheme()).setTitle("Mano " + number)
          .setMessage(lines.toString().trim()).setNegativeButton("Cerrar", null)
          .setPositiveButton("Ver mesa", (dialog, which) -> {
            // The table opens only if the selection is still accepted for this room and hand.
            if (handSelection.accept(selection, actor, roomId, "hand", roomId, number)) openRoom(roomId);
          }).create();
      details.setOnDismissListener(dialog -> {
        // Dismissing the current hand's dialog ends the selection. Dismissing an older dialog
        // leaves a newer selection alone.
        if (handSelection.current(selection, actor, roomId, "hand")) handSelection.invalidate();
      });
      ui.skinAlert(details);
      details.show();
    });
  }

  /**
   * The server turns the report into a document under a new id and revision; the document read
   * back must carry that identity before it is shared.
   */
  private void exportReport(JSONObject report) {
    int at = screen;
    String clubId = user.optString("clubId");
    JSONObject body = new JSONObject(Map.of("clubId", clubId, "report", report));
    api.request(CLUB_TOOLS + "/export", body, (made, error) -> {
      if (at != screen) return;
      String id = made == null ? null : made.optString("id"), revision = made == null ? null : made.optString("revision");
      // The create reply's id and revision must pass validExportIdentity before the document is
      // read back.
      if (error != null || !NativeFlowPolicy.validExportIdentity(id, revision)) {
        Toast.makeText(this, error != null ? error.getMessage() : "No se pudo exportar.", Toast.LENGTH_LONG).show();
        return;
      }
      api.request(CLUB_TOOLS + "?clubId=" + Uri.encode(clubId) + "&section=export&id=" + Uri.encode(id), null,
          (document, failure) -> {
            if (at != screen) return;
            // The document read back must match that id and revision and carry a valid body. Only
            // then is it shared as CSV text through the chooser.
            if (failure != null || !NativeFlowPolicy.validExport(document.optString("id"), document.optString("revision"),
                id, revision, document.optString("body"))) {
              Toast.makeText(this, failure != null ? failure.getMessage() : "La exportación no coincide.", Toast.LENGTH_LONG).show();
              return;
            }
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_SUBJECT, document.optString("name"))
                .putExtra(Intent.EXTRA_TEXT, document.optString("body"));
            startActivity(Intent.createChooser(share, "Exportar datos"));
          });
    });
  }

  /** The club's chip requests to its union and the union's operations on the club's chips. */
  private void unionRequests(String clubId) {
    LinearLayout page = page();
    // Back returns to the club page.
    follow(new Part() {
      @Override public boolean back() {
        clubs();
        return true;
      }
    });
    page.addView(ui.text("Solicitudes de fichas a la Unión", 22, ui.ink, true));
    EditText amount = new EditText(this);
    amount.setTag("union.request.amount");
    amount.setInputType(InputType.TYPE_CLASS_NUMBER);
    ChipInput.bind(amount);
    // The hint shows the unit that ChipInput uses for this field.
    amount.setHint("Cantidad · " + ChipInput.unit(amount));
    EditText note = new EditText(this);
    note.setTag("union.request.note");
    note.setHint("Nota");
    RaisedButton send = ui.button("Solicitar fichas", "union.request.send", false, false);
    page.addView(amount, new LinearLayout.LayoutParams(-1, -2));
    page.addView(note, new LinearLayout.LayoutParams(-1, -2));
    page.addView(send, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setTag("union.requests");
    page.addView(list);
    int at = screen;
    // Operations are listed first, then requests; an empty result shows a note.
    Runnable load = () -> api.request("/api/union/chip-requests?clubId=" + Uri.encode(clubId), null, (data, error) -> {
      if (at != screen) return;
      list.removeAllViews();
      if (error != null) {
        list.addView(ui.text(error.getMessage(), 14, ui.muted, false));
        return;
      }
      JSONArray operations = data.optJSONArray("operations"), requests = data.optJSONArray("requests");
      for (int i = 0; operations != null && i < operations.length(); i++) list.addView(ClubExchangeCard.operation(this, operations.optJSONObject(i)));
      for (int i = 0; requests != null && i < requests.length(); i++) list.addView(ClubExchangeCard.request(this, requests.optJSONObject(i)));
      if (list.getChildCount() == 0) list.addView(ui.text("Aún no hay solicitudes ni operaciones.", 14, ui.muted, false));
    });
    send.setOnClickListener(view -> {
      // Anything that does not read as a positive amount is refused before sending.
      long units = ChipInput.read(amount, -1);
      if (units <= 0) {
        Toast.makeText(this, "Escribe una cantidad.", Toast.LENGTH_LONG).show();
        return;
      }
      send.setEnabled(false);
      JSONObject body = new JSONObject(Map.of("clubId", clubId, "amount", units, "note", note.getText().toString().trim()));
      // Sent with the user's id. The list reloads after success or failure, and the amount clears
      // only on success.
      api.mutate(user.optString("id"), "/api/union/chip-requests", body, (result, error) -> {
        if (at != screen) return;
        send.setEnabled(true);
        if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        else amount.setText("");
        load.run();
      });
    });
    load.run();
  }

  // Club network.
  private ClubNetworkSession network;

  /** The network's hub: the scope the server gives this user (union root or own club) picks the entries. */
  private void clubNetwork() {
    LinearLayout page = page();
    page.addView(ui.text("Red de clubes", 24, ui.ink, true));
    TextView status = ui.text("Cargando…", 14, ui.muted, false);
    status.setTag("network.hub.status");
    page.addView(status);
    int at = screen;
    api.clubNetworkRead(api.actor(), "", false, (model, error) -> {
      if (at != screen) return;
      JSONObject root = model == null ? null : model.optJSONObject("root");
      if (root == null) {
        status.setText(error == null ? "No se pudo verificar la red." : error.getMessage());
        return;
      }
      status.setText(root.optString("name"));
      String rootId = root.optString("id");
      // A principal root is a union: the network opens with an empty own-club scope, and the
      // tables and bank entries are added. Otherwise the club's own id is the scope.
      boolean union = "principal".equals(root.optString("kind"));
      hubEntry(page, "Abrir la red", "network.hub.open", () -> openNetwork(union ? "" : rootId, rootId));
      hubEntry(page, "Directorio de clubes", "network.hub.directory", this::showUnionDirectory);
      if (union) {
        hubEntry(page, "Mesas de la unión", "network.hub.tables", () -> showUnionTables(rootId));
        hubEntry(page, "Banco de la unión", "network.hub.bank", () -> showUnionBank(rootId));
      }
    });
  }

  private void hubEntry(LinearLayout page, String label, String tag, Runnable open) {
    RaisedButton entry = ui.button(label, tag, true, false);
    entry.setOnClickListener(view -> open.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = ui.dp(12);
    page.addView(entry, params);
  }

  /**
   * Opens the network of the own club (ownClub = rootId) or of the union's principal root
   * (ownClub ""). A session already open for that scope stays.
   */
  private void openNetwork(String ownClub, String rootId) {
    // A session already open for the same scope is kept; one for another scope is closed first.
    if (network != null) {
      if (network.matchesScope(ownClub, ownClub.isEmpty() ? rootId : "")) return;
      network.close();
    }
    int at = screen;
    ClubNetworkSession[] opened = {null};
    // The session counts as current only while it is still the field, the screen has not changed
    // and the activity is not finishing. opened is an array so these lambdas can refer to the
    // session being built.
    opened[0] = new ClubNetworkSession(this, api, api.actor(), ownClub, rootId, false,
        () -> network == opened[0] && at == screen && !isFinishing(),
        () -> {
          // When the session ends, the field is cleared only if it still points at this session.
          if (network == opened[0]) network = null;
        },
        this::showNetworkInbox, () -> showUnionTables(rootId), this::showPlayerWallet);
    network = opened[0];
    // The badge count is read again whenever the session's notices change.
    opened[0].onNoticesChanged(this::refreshNoticeCount);
    follow(new Part() {
      @Override public void pause() { opened[0].setPaused(true); }

      @Override public void resume() { opened[0].setPaused(false); }

      @Override public void currencyChanged() { opened[0].currencyChanged(); }

      @Override public void close() { opened[0].close(); }
    });
    opened[0].open(false);
    // Reads the count once right after opening.
    refreshNoticeCount();
  }

  private void refreshNoticeCount() {
    ClubNetworkSession asked = network;
    api.request("/api/union/network/notices", null, (result, error) -> {
      // The count is applied only if the same session is still open.
      if (error == null && asked == network && asked != null) {
        asked.setUnifiedNoticeCount(result.optJSONArray("notices").length());
      }
    });
  }

  private LinearLayout form() {
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
    return form;
  }

  private AlertDialog showDialog(String title, View content) {
    AlertDialog dialog = new AlertDialog.Builder(this, ui.alertTheme()).setTitle(title)
        .setView(content).setNegativeButton("Cerrar", null).create();
    ui.skinAlert(dialog);
    dialog.show();
    return dialog;
  }

  private EditText field(LinearLayout form, String tag, String hint, int type) {
    EditText field = new EditText(this);
    field.setTag(tag);
    field.setHint(hint);
    field.setInputType(type);
    form.addView(field);
    return field;
  }

  /**
   * Text is trimmed first, and empty or non-numeric text reads as 0.
   */
  private static long number(EditText field) {
    try {
      return Long.parseLong(field.getText().toString().trim());
    } catch (NumberFormatException notNumber) {
      return 0;
    }
  }

  private static void onChange(EditText field, Runnable changed) {
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable text) { changed.run(); }
    });
  }

  /** The unified inbox: the network's notices of transfers to decide and transfers decided. */
  private void showNetworkInbox(View anchor) {
    LinearLayout list = form();
    list.setTag("network.inbox.list");
    AlertDialog dialog = showDialog("Avisos", list);
    // Closing the inbox refreshes the badge count.
    dialog.setOnDismissListener(ignored -> refreshNoticeCount());
    api.request("/api/union/network/notices", null, (result, error) -> {
      if (error != null) {
        list.addView(ui.text(error.getMessage(), 14, AppPalette.of(false).danger, false));
        return;
      }
      JSONArray notices = result.optJSONArray("notices");
      for (int i = 0; i < notices.length(); i++) list.addView(ui.text(notices.optString(i), 15, ui.ink, false));
      if (notices.length() == 0) list.addView(ui.text("No hay avisos.", 15, ui.muted, false));
    });
  }

  /** A player's chips, loaded or taken back by the union bank, while the trace still shows them. */
  private void showPlayerWallet(String clubId, String playerId, boolean general, BooleanSupplier current,
      Runnable onClosed) {
    LinearLayout form = form();
    TextView balance = ui.text("Cargando…", 16, ui.ink, true);
    balance.setTag("network.wallet.balance");
    form.addView(balance);
    EditText amount = field(form, "network.wallet.amount", "Cantidad", InputType.TYPE_CLASS_NUMBER);
    TextView status = ui.text("", 14, AppPalette.of(false).danger, false);
    status.setTag("network.wallet.status");
    // One callback serves the first read and every deposit or withdraw reply, and each shows the
    // player's balance from the reply.
    NativeApi.Callback show = (result, error) -> {
      if (!current.getAsBoolean()) return;
      if (error != null) status.setText(error.getMessage());
      else balance.setText(result.optJSONObject("player").optString("name") + " · "
          + ChipDisplay.amount(result.optJSONObject("player").optLong("balance")));
    };
    LinearLayout buttons = new LinearLayout(this);
    for (String action : new String[] {"deposit", "withdraw"}) {
      RaisedButton button = ui.button("deposit".equals(action) ? "Cargar" : "Descontar",
          "network.wallet." + action, false, false);
      button.setOnClickListener(view -> {
        if (!current.getAsBoolean()) return;
        try {
          // Each tap sends a new requestId, so two taps are two operations.
          api.request("/api/union/network/wallet", new JSONObject().put("requestId", UUID.randomUUID().toString())
              .put("clubId", clubId).put("playerId", playerId).put("general", general)
              .put("action", action).put("amount", number(amount)), show);
        } catch (JSONException impossible) {
          throw new IllegalStateException(impossible);
        }
      });
      buttons.addView(button);
    }
    form.addView(buttons);
    form.addView(status);
    // onClosed tells the caller the dialog is gone.
    showDialog(general ? "Billetera general" : "Billetera del club", form)
        .setOnDismissListener(ignored -> onClosed.run());
    api.request("/api/union/network/wallet?clubId=" + clubId + "&playerId=" + playerId, null, show);
  }

  /** The union's club directory, searched by name or ID, a page at a time. */
  private void showUnionDirectory() {
    LinearLayout form = form();
    EditText search = field(form, "directory.search", "Nombre o ID del club", InputType.TYPE_CLASS_TEXT);
    TextView count = ui.text("", 14, ui.muted, false);
    count.setTag("directory.count");
    form.addView(count);
    TextView list = ui.text("", 15, ui.ink, false);
    list.setTag("directory.list");
    form.addView(list);
    RaisedButton more = ui.button("Cargar más", "directory.more", false, false);
    form.addView(more);
    AlertDialog dialog = showDialog("Directorio de clubes", form);
    // generation[0] is the newest search, and loads for older searches do nothing. page[0] is the
    // last page received, whose next cursor "Cargar más" uses.
    long[] generation = {0};
    JSONObject[] page = {null};
    // Each change of the search starts a new generation; its first page loads once typing pauses.
    onChange(search, () -> {
      // Each keystroke bumps the generation at once and schedules its load 300 ms later. Only a
      // load whose generation is still the newest runs, so typing "abc" quickly sends one request.
      Runnable load = new DirectoryPageLoad(this, generation, dialog, ++generation[0],
          search.getText().toString().trim(), list, page, "", count, more);
      search.postDelayed(load, 300);
    });
    // "Cargar más" keeps the current generation and continues after the last page's cursor.
    more.setOnClickListener(view -> new DirectoryPageLoad(this, generation, dialog,
        generation[0], search.getText().toString().trim(), list, page,
        page[0] == null ? "" : page[0].optString("next"), count, more).run());
    // The first page, with an empty query, loads as soon as the dialog opens.
    new DirectoryPageLoad(this, generation, dialog, generation[0], "", list, page, "",
        count, more).run();
  }

  /** Loads one directory page (after the cursor, or the first) unless a newer search started. */
  void loadDirectoryPage(long[] generation, AlertDialog dialog,
      long at, String query, TextView list, JSONObject[] page, String after, TextView count, Button more) {
    // Stops when a newer search has started or the dialog is closed. This is checked before the
    // request and again on its reply.
    if (generation[0] != at || !dialog.isShowing()) return;
    more.setEnabled(false);
    count.setText("Buscando…");
    api.request("/api/union/directory?query=" + Uri.encode(query) + "&after=" + after, null, (result, error) -> {
      if (generation[0] != at || !dialog.isShowing()) return;
      if (error != null) {
        count.setText(error.getMessage());
        more.setEnabled(true);
        return;
      }
      page[0] = result;
      // A continuation appends to the text already shown; a first page replaces it.
      StringBuilder lines = new StringBuilder(after.isEmpty() ? "" : list.getText() + "\n");
      JSONArray clubs = result.optJSONArray("clubs");
      for (int i = 0; i < clubs.length(); i++) {
        JSONObject club = clubs.optJSONObject(i);
        lines.append(i > 0 ? "\n" : "").append(club.optString("name")).append(" · ID ").append(club.optString("publicId"))
            .append(" · ").append(club.optLong("players")).append(" jugadores")
            .append(club.optBoolean("inUnion") ? "" : " · fuera de la unión");
      }
      list.setText(lines);
      count.setText(result.optLong("total") + " clubes");
      // "Cargar más" stays enabled only while the server gives a next cursor.
      more.setEnabled(!result.optString("next").isEmpty());
    });
  }

  /** The union's tables: each opens its editor, and "Nueva mesa" an empty one. */
  private void showUnionTables(String rootId) {
    LinearLayout page = page();
    page.addView(ui.text("Mesas de la unión", 24, ui.ink, true));
    RaisedButton create = ui.button("Nueva mesa", "union.tables.new", false, false);
    // It opens the editor once the union's stake limit is known.
    create.setEnabled(false);
    page.addView(create);
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    page.addView(list);
    int at = screen;
    Runnable[] load = {null};
    load[0] = () -> api.request("/api/union/tables", null, (result, error) -> {
      if (at != screen) return;
      list.removeAllViews();
      if (error != null) {
        list.addView(ui.text(error.getMessage(), 14, AppPalette.of(false).danger, false));
        return;
      }
      // The stake limit from this reply bounds both the editor's hint and its check.
      long limit = result.optLong("stakeLimit");
      create.setOnClickListener(view -> showUnionTableEditor(rootId, null, limit, load[0]));
      create.setEnabled(true);
      JSONArray tables = result.optJSONArray("tables");
      for (int i = 0; i < tables.length(); i++) {
        JSONObject table = tables.optJSONObject(i);
        RaisedButton row = ui.button(table.optString("name") + " · " + table.optString("game") + " · "
            + table.optInt("seats") + " asientos · apuesta " + ChipDisplay.amount(table.optLong("stake")),
            "union.table." + table.optString("name"), true, false);
        row.setOnClickListener(view -> showUnionTableEditor(rootId, table, limit, load[0]));
        list.addView(row);
      }
    });
    load[0].run();
  }

  /** Creates (table null) or edits a union table; the stake is read when the body is built. */
  private void showUnionTableEditor(String rootId, JSONObject table, long limit, Runnable saved) {
    LinearLayout form = form();
    EditText name = field(form, "union.table.name", "Nombre", InputType.TYPE_CLASS_TEXT);
    EditText seats = field(form, "union.table.seats", "Asientos (2 a 9)", InputType.TYPE_CLASS_NUMBER);
    EditText stake = field(form, "union.table.stake", "Apuesta (1 a " + limit + ")", InputType.TYPE_CLASS_NUMBER);
    // A one-element holder so the game buttons can change it; new tables start on domino.
    String[] game = {table == null ? "domino" : table.optString("game")};
    LinearLayout games = new LinearLayout(this);
    String[][] choices = {{"domino", "Dominó"}, {"baccarat", "Bacará"}, {"cards", "Cartas"}};
    List<RaisedButton> gameButtons = new ArrayList<>();
    for (String[] choice : choices) {
      RaisedButton button = ui.button(choice[1], "union.table.game." + choice[0], false, false);
      // The chosen game's button is disabled and the others enabled, which marks the selection.
      button.setEnabled(!choice[0].equals(game[0]));
      button.setOnClickListener(view -> {
        game[0] = choice[0];
        for (RaisedButton other : gameButtons) other.setEnabled(other != button);
      });
      gameButtons.add(button);
      games.addView(button);
    }
    form.addView(games);
    if (table != null) {
      name.setText(table.optString("name"));
      seats.setText(String.valueOf(table.optInt("seats")));
      stake.setText(String.valueOf(table.optLong("stake")));
    }
    TextView status = ui.text("", 14, AppPalette.of(false).danger, false);
    status.setTag("union.table.status");
    RaisedButton save = ui.button("Guardar", "union.table.save", false, false);
    form.addView(save);
    form.addView(status);
    AlertDialog dialog = showDialog(table == null ? "Nueva mesa" : "Editar mesa", form);
    save.setOnClickListener(view -> {
      // The name is read when Guardar is pressed, through the PayloadBuilder that UnionTableBody
      // calls.
      PayloadBuilder named = () -> {
        try {
          return new JSONObject().put("name", name.getText().toString().trim());
        } catch (JSONException impossible) {
          return null;
        }
      };
      // A new table sends version 0 and an empty id. UnionTableBody returns unionTableBody's
      // result.
      JSONObject body = new UnionTableBody(this,
          table == null ? 0 : table.optLong("version"), table == null ? "" : table.optString("id"),
          (int) number(seats), stake, named, game[0], rootId, limit).build();
      if (body == null) {
        status.setText("Escribe el nombre, de 2 a 9 asientos y una apuesta de 1 a " + limit + ".");
        return;
      }
      save.setEnabled(false);
      api.request("/api/union/tables", body, (result, error) -> {
        save.setEnabled(true);
        if (error != null) {
          status.setText(error.getMessage());
          return;
        }
        dialog.dismiss();
        saved.run();
      });
    });
  }

  /** The union table's body: the named part plus this table's fields, or null when a field is out of range. */
  JSONObject unionTableBody(long version, String tableId, int seats,
      EditText stakeField, PayloadBuilder named, String game, String rootId, long limit) {
    // The stake field is read here, when the body is built.
    long stake = number(stakeField);
    JSONObject body = named.build();
    // With limit 500, name "A", 4 seats and stake 100 pass. 10 seats or a stake of 600 return
    // null.
    if (body == null || body.optString("name").isEmpty() || seats < 2 || seats > 9 || stake < 1 || stake > limit) {
      return null;
    }
    try {
      return body.put("requestId", UUID.randomUUID().toString()).put("clubId", rootId).put("tableId", tableId)
          .put("expectedVersion", version).put("game", game).put("seats", seats).put("stake", stake);
    } catch (JSONException impossible) {
      return null;
    }
  }

  /**
   * The union bank: fund it (grant) or distribute to a club. The form's draft is saved on every
   * change, bound to the operation when it is sent, journaled as the pending original until the
   * server answers, and cleared by the acknowledgement.
   */
  private void showUnionBank(String rootId) {
    LinearLayout page = page();
    page.addView(ui.text("Banco de la unión", 24, ui.ink, true));
    TextView balance = ui.text("", 16, ui.ink, false);
    balance.setTag("union.bank.balance");
    page.addView(balance);
    LinearLayout kinds = new LinearLayout(this);
    page.addView(kinds);
    EditText amount = field(page, "union.bank.amount", "Cantidad", InputType.TYPE_CLASS_NUMBER);
    // Amounts are limited to 12 characters and notes to 160.
    amount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
    EditText note = field(page, "union.bank.note", "Nota", InputType.TYPE_CLASS_TEXT);
    note.setFilters(new InputFilter[] {new InputFilter.LengthFilter(160)});
    TextView targetLabel = ui.text("", 14, ui.muted, false);
    targetLabel.setTag("union.bank.target");
    page.addView(targetLabel);
    LinearLayout targets = new LinearLayout(this);
    targets.setOrientation(LinearLayout.VERTICAL);
    page.addView(targets);
    RaisedButton send = ui.button("Enviar", "union.bank.send", false, false);
    page.addView(send);
    RaisedButton retry = ui.button("Reintentar", "union.bank.retry", false, false);
    page.addView(retry);
    TextView status = ui.text("", 14, AppPalette.of(false).danger, false);
    status.setTag("union.bank.status");
    page.addView(status);
    String actor = api.actor();
    int at = screen;
    // kind, target, draft id, the stored draft as last saved here; restoring skips saving.
    String[] state = {"grant", "", "", null};
    // state[3] lets a save overwrite only the draft this page last wrote or read. restoring is
    // true while restore fills the fields, so the change hooks do not save.
    boolean[] restoring = {false};
    Runnable paintTarget = () -> {
      targets.setVisibility("distribute".equals(state[0]) ? View.VISIBLE : View.GONE);
      targetLabel.setText("grant".equals(state[0]) ? "Fondear: tus fichas pasan al banco de la unión."
          : state[1].isEmpty() ? "Elige el club que recibe." : "Club elegido.");
    };
    Runnable save = () -> {
      if (restoring[0]) return;
      try {
        // Each edit builds a new draft and writes it under the lock, only if the store still holds
        // state[3]. The written string then becomes the new state[3].
        NativeFlowPolicy.BankDraftState draft = new NativeFlowPolicy.BankDraftState(actor, rootId, state[0],
            state[2], UUID.randomUUID().toString(), amount.getText().toString(), note.getText().toString(), state[1]);
        synchronized (NativeFlowPolicy.BANK_STORAGE_LOCK) {
          if (NativeFlowPolicy.saveBankDraftIfCurrent(api.store, draft, state[3])) state[3] = draft.encode();
        }
      } catch (Exception notSaved) {
        status.setText("No se pudo guardar el borrador.");
      }
    };
    Runnable restore = () -> {
      String stored;
      NativeFlowPolicy.BankDraftState draft;
      try {
        // Drafts are stored per actor, root and kind, so switching kind loads that kind's own
        // draft.
        stored = api.store.get(NativeFlowPolicy.bankDraftKey(actor, rootId, state[0]));
        // A missing, cleared or unreadable draft gives a fresh draft id and empty fields.
        draft = stored == null || NativeFlowPolicy.isClearedBankDraft(stored) ? null
            : NativeFlowPolicy.BankDraftState.decode(stored);
      } catch (Exception unreadable) {
        stored = null;
        draft = null;
      }
      // Blocks the change hooks while the fields are refilled.
      restoring[0] = true;
      state[1] = draft == null ? "" : draft.target;
      state[2] = draft == null ? UUID.randomUUID().toString() : draft.id;
      state[3] = stored;
      amount.setText(draft == null ? "" : draft.amount);
      note.setText(draft == null ? "" : draft.note);
      restoring[0] = false;
      paintTarget.run();
    };
    onChange(amount, save);
    onChange(note, save);
    String[][] choices = {{"grant", "Fondear"}, {"distribute", "Distribuir"}};
    List<RaisedButton> kindButtons = new ArrayList<>();
    for (String[] choice : choices) {
      RaisedButton button = ui.button(choice[1], "union.bank.kind." + choice[0], false, false);
      button.setEnabled(!choice[0].equals(state[0]));
      button.setOnClickListener(view -> {
        state[0] = choice[0];
        for (RaisedButton other : kindButtons) other.setEnabled(other != button);
        restore.run();
      });
      kindButtons.add(button);
      kinds.addView(button);
    }
    Runnable[] reload = {null};
    // Sends the journaled original (a retry sends it again as it was) and settles it.
    Consumer<JSONObject> deliver = journal -> {
      // The intent is rebuilt from the journaled payload, so the acknowledgement settles exactly
      // what was sent.
      JSONObject payload = journal.optJSONObject("payload");
      String route = journal.optString("route");
      NativeFlowPolicy.BankIntent intent = new NativeFlowPolicy.BankIntent(actor, route,
          payload.optString("requestId"), payload.optString("clubId"), payload.optLong("amount"),
          payload.optString("target"), payload.optString("note"));
      send.setEnabled(false);
      retry.setVisibility(View.GONE);
      status.setText("Enviando…");
      api.request(route, payload, (result, error) -> {
        send.setEnabled(true);
        try {
          // Success commits the acknowledgement against the journal's binding. An error with a
          // status that is not 0, not 408 and below 500 drops the pending journal; status 0, 408
          // and 5xx keep it for Reintentar.
          if (error == null) {
            NativeFlowPolicy.commitBankAcknowledgement(api.store, intent, journal.optString("binding"));
          } else if (error.status != 0 && error.status != 408 && error.status < 500) {
            api.store.put("pending:" + actor, null);
          }
        } catch (Exception unsettled) {
          // A failure to settle the store is shown as an error with status 0.
          error = new NativeApi.ApiError(0, "No se pudo cerrar la operación.", null);
        }
        // The store is settled even after the page has changed; only the display is skipped.
        if (at != screen) return;
        boolean open = api.hasPending(actor);
        retry.setVisibility(open ? View.VISIBLE : View.GONE);
        status.setText(error == null ? "Operación confirmada." : error.getMessage()
            + (open ? " Puedes reintentar la misma operación." : ""));
        // The form reloads its draft only if the answered route belongs to the kind selected now.
        if (route.endsWith("/" + ("grant".equals(state[0]) ? "fund" : "distribute"))) restore.run();
        reload[0].run();
      });
    };
    send.setOnClickListener(view -> {
      String route = "/api/game/union-bank/" + ("grant".equals(state[0]) ? "fund" : "distribute");
      try {
        // The draft is saved first, so the binding captures the stored draft as it is now.
        save.run();
        NativeFlowPolicy.BankIntent intent = new NativeFlowPolicy.BankIntent(actor, route,
            UUID.randomUUID().toString(), rootId, number(amount), state[1], note.getText().toString());
        // captureBankDraft binds the intent to the stored draft. An IllegalArgumentException from
        // this step or the intent shows as a bad amount or target, or as a pending operation.
        String binding = NativeFlowPolicy.captureBankDraft(intent, state[3]);
        JSONObject payload = new JSONObject().put("requestId", intent.requestId).put("clubId", rootId)
            .put("amount", intent.amount).put("note", intent.note);
        if (!intent.target.isEmpty()) payload.put("target", intent.target);
        JSONObject journal = new JSONObject().put("route", route).put("payload", payload).put("binding", binding);
        // The operation is journaled before sending, so Reintentar can resend the same requestId
        // after a lost answer.
        NativeFlowPolicy.persistOriginalPending(api.store, actor, journal.toString());
        deliver.accept(journal);
      } catch (IllegalArgumentException invalid) {
        status.setText(api.hasPending(actor) ? "Espera a que se confirme la acción actual."
            : "Escribe una cantidad de 1 a 1.000.000.000" + ("grant".equals(state[0]) ? "." : " y elige el club."));
      } catch (Exception notSaved) {
        status.setText("No se pudo guardar la operación.");
      }
    });
    retry.setOnClickListener(view -> {
      try {
        // Retry resends the journaled operation unchanged, with its requestId.
        deliver.accept(api.pendingIntent(actor));
      } catch (Exception unreadable) {
        status.setText("No se pudo leer la operación pendiente.");
      }
    });
    reload[0] = () -> api.request("/api/game/union-bank", null, (result, error) -> {
      if (at != screen) return;
      if (error != null) {
        status.setText(error.getMessage());
        return;
      }
      balance.setText("Saldo: " + ChipDisplay.amount(result.optLong("balance")));
      targets.removeAllViews();
      JSONArray clubs = result.optJSONArray("clubs");
      for (int i = 0; i < clubs.length(); i++) {
        JSONObject club = clubs.optJSONObject(i);
        RaisedButton choose = ui.button(club.optString("name") + " · " + ChipDisplay.amount(club.optLong("bank")),
            "union.bank.target." + club.optString("name"), true, false);
        choose.setOnClickListener(view -> {
          state[1] = club.optString("id");
          save.run();
          paintTarget.run();
        });
        targets.addView(choose);
      }
    });
    // restore runs before the journal is read, so the form shows the current kind's draft.
    restore.run();
    JSONObject pending = null;
    try {
      pending = api.pendingIntent(actor);
    } catch (Exception unreadable) {
      // An unreadable journal offers no retry.
    }
    // Only a journal for a union bank route offers Reintentar on this page.
    boolean bankPending = pending != null && pending.optString("route").startsWith("/api/game/union-bank/");
    retry.setVisibility(bankPending ? View.VISIBLE : View.GONE);
    if (bankPending) status.setText("Una operación del banco quedó sin confirmar.");
    reload[0].run();
  }

  // Currency rates and lobby balances.

  private static final String[] DISPLAY_CODES = {"MN", "USD", "EUR", "RUB", "BRL"};
  /**
   * In the same order as DISPLAY_CODES, so one picked index selects both the name and the code.
   */
  private static final String[] DISPLAY_NAMES =
      {"Fichas", "Dólar (USD)", "Euro (EUR)", "Rublo (RUB)", "Real brasileño (BRL)"};
  // The balance line of the lobby shown; a newer load or currency choice makes older answers stale.
  private TextView lobbyBalances;
  /**
   * The game of the newest balance line; answers for another game are stale.
   */
  private String balanceGame = "";
  /**
   * balanceLoads counts loads started and currencyChoices counts currency picks. A reply that
   * carries older values is stale.
   */
  private long balanceLoads, currencyChoices;

  /** A lobby's balance line with the display-currency switch; it loads once it is shown. */
  View lobbyBalances(String game, BooleanSupplier current) {
    LinearLayout line = new LinearLayout(this);
    line.setGravity(Gravity.CENTER_VERTICAL);
    // The field always points at the newest lobby's line, so a previous lobby's line is no longer
    // updated.
    lobbyBalances = ui.text("Consultando saldo…", 15, ui.ink, true);
    lobbyBalances.setTag("lobby.balances");
    line.addView(lobbyBalances, new LinearLayout.LayoutParams(0, -2, 1));
    RaisedButton currency = ui.button("Moneda", "lobby.currency", false, false);
    currency.setOnClickListener(view -> NativeActionSheet.show(this, "Mostrar los importes en",
        Arrays.asList(DISPLAY_NAMES), pick -> {
          // The pick is stored before the load, so loadLobbyBalances reads the new code.
          getSharedPreferences("display", MODE_PRIVATE).edit()
              .putString("currency", DISPLAY_CODES[pick]).apply();
          currencyChoices++;
          loadLobbyBalances(game, ++balanceLoads, current, true);
        }));
    line.addView(currency);
    balanceGame = game;
    // Posted to the line, so the first load starts from the message queue once the line is
    // attached.
    line.post(() -> loadLobbyBalances(game, ++balanceLoads, current, true));
    return line;
  }

  /** Reads the user's balances for the lobby of game, with the rate of the chosen currency. */
  void loadLobbyBalances(String game, long load, BooleanSupplier current, boolean first) {
    String code = getSharedPreferences("display", MODE_PRIVATE).getString("currency", "MN");
    // The check captures the actor, load number, screen, choice count, club and game.
    // balanceLoadCurrent compares them with the current values.
    BooleanSupplier still = new BalanceLoadCheck(this, api.actor(), load,
        screen, currencyChoices, user.optString("clubId"), game, current);
    // switching is true when the chosen code differs from ChipDisplay's current code.
    api.request("/api/native/balances?game=" + game + "&currency=" + code, null,
        new BalanceReply(this, still,
            new BalanceRetry(this, game, load, current), first, code,
            !code.equals(ChipDisplay.code()), game));
  }

  /** Whether a balance load is still the one the lobby on screen waits for. */
  boolean balanceLoadCurrent(String actor, long load,
      long at, long choices, String clubId, String game, BooleanSupplier current) {
    // A change of actor, a newer load, another screen, another currency choice, another club or
    // game, or a lobby that is no longer current all make the answer stale.
    return actor.equals(api.actor()) && load == balanceLoads && at == screen
        && choices == currencyChoices && user != null && clubId.equals(user.optString("clubId"))
        && game.equals(balanceGame) && current.getAsBoolean();
  }

  /** Tries the load again in a while, unless a newer one took over or the lobby is gone. */
  void retryLobbyBalances(String game, long load,
      BooleanSupplier current) {
    // The line is captured so that a retry from a replaced lobby does nothing.
    TextView line = lobbyBalances;
    line.postDelayed(() -> {
      // Keeps the same load number, so a newer load or a currency pick still wins.
      if (load == balanceLoads && line == lobbyBalances && line.isAttachedToWindow()
          && current.getAsBoolean()) loadLobbyBalances(game, load, current, false);
    }, 5000);
  }

  /**
   * Shows the balance at the rate the server gave for the chosen currency; a new rate is the
   * display rate from now on. A failure that may pass is tried again; a retry keeps the line.
   */
  void showLobbyBalances(BooleanSupplier still,
      Runnable retry, boolean first, String code, boolean switching, String game,
      JSONObject response, NativeApi.ApiError error) {
    if (!still.getAsBoolean()) return;
    if (error != null) {
      // Only the first attempt shows the error; retries keep what the line already shows.
      if (first) lobbyBalances.setText(error.getMessage());
      // Retried for no status, 408, 429 and 5xx. Other errors are final.
      if (error.status == 0 || error.status == 408 || error.status == 429 || error.status >= 500) {
        retry.run();
      }
      return;
    }
    JSONObject rate = response.optJSONObject("rate");
    // The rate must be for this game, carry a known code, and have a numerator and denominator
    // that are positive integers of at most 132 digits. Otherwise no balance is shown.
    if (!game.equals(response.optString("game")) || rate == null
        || !rate.optString("code").matches("MN|USD|EUR|RUB|BRL")
        || !rate.optString("numerator").matches("[1-9][0-9]{0,131}")
        || !rate.optString("denominator").matches("[1-9][0-9]{0,131}")) {
      lobbyBalances.setText("No se pudo comprobar el saldo.");
      return;
    }
    ChipDisplay.Rate shown = new ChipDisplay.Rate(rate.optString("code"),
        rate.optString("numerator"), rate.optString("denominator"), rate.optInt("moneyVersion", 1));
    // A new rate switches ChipDisplay and tells every open part; the same rate changes nothing.
    if (!shown.equals(ChipDisplay.currentRate())) {
      ChipDisplay.use(shown);
      currencyChanged();
    }
    // A currency was asked for but another code came back, so chips are shown and the user is
    // told.
    if (switching && !code.equals(shown.code)) {
      Toast.makeText(this, "No hay tasa para " + code + ": se muestran fichas.", Toast.LENGTH_SHORT).show();
    }
    lobbyBalances.setText("Para jugar · " + ChipDisplay.amount(response.optLong("play")));
  }

  /** Tells every open part that amounts show in another currency now. */
  private void currencyChanged() {
    for (Part part : new ArrayList<>(parts)) part.currencyChanged();
  }

  // Table location.
  private TableLocationPermission tableLocation;
  /**
   * Set while the activity is in front. The location check and the pulse both read it.
   */
  private boolean resumed;
  /**
   * Carries only the one-second location pulse, and onDestroy clears it.
   */
  private final Handler locationPulse = new Handler(Looper.getMainLooper());

  /** The location check: NativeApi hands it the seat routes, and it watches the seated table. */
  private void startTableLocation() {
    // The check reads the actor and the resumed flag through suppliers, so it always sees the
    // current values.
    tableLocation = new TableLocationPermission(this, api, api::actor, () -> resumed,
        () -> new AlertDialog.Builder(this, ui.alertTheme()),
        notice -> Toast.makeText(this, notice, Toast.LENGTH_LONG).show());
    tableLocation.onStatuses(snapshot -> {
      for (Part part : new ArrayList<>(parts)) part.locationStatus(snapshot);
    });
    // NativeApi hands its seat routes to the check through this.
    api.tableLocationRecovery(tableLocation);
  }

  /** The seated table of the open parts, or null. */
  private TableLocationAdvisory.Seat locationSeat() {
    // The first open part with a seat wins, in the order parts were registered.
    for (Part part : parts) {
      TableLocationAdvisory.Seat seat = part.locationSeat(api.actor());
      if (seat != null) return seat;
    }
    return null;
  }

  /** Pulses the seated table every second while in front; the check's own schedule decides what is sent. */
  private void pulseTableLocation() {
    // Removing first keeps a single pulse pending when onResume and the pulse itself both call
    // this.
    locationPulse.removeCallbacksAndMessages(null);
    if (!resumed) return;
    tableLocation.pulse(locationSeat());
    locationPulse.postDelayed(this::pulseTableLocation, 1000);
  }

  /** The location pin of a table: a proof of the user's location now. */
  void activateTableLocation() {
    tableLocation.activate(locationSeat());
  }
}
