package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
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

    /** The seating queue's entry changed (queued, left, seated). */
    default void seatingChanged() {}

    /** Amounts show in another display currency now. */
    default void currencyChanged() {}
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
    if (request == TABLE_MICROPHONE) tableMicrophoneResult(grants);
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
      case "domino":
        dominoLobby();
        break;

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
    showScreen(lobbyPage);
    int at = screen;
    dominoManaging = false;
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(ui.text("Dominó", 22, ui.ink, true), new LinearLayout.LayoutParams(0, -2, 1));
    RaisedButton create = ui.button("Crear mesa", "lobby.domino.create", false, false);
    RaisedButton manage = ui.button("Gestionar", "lobby.domino.manage", false, false);
    header.addView(create);
    header.addView(manage);
    lobbyPage.addView(header, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout tabs = new LinearLayout(this);
    RaisedButton[] modes = {ui.button("Doble 6", "lobby.domino.mode.6", false, false),
        ui.button("Doble 9", "lobby.domino.mode.9", false, false),
        ui.button(DominoVariant.name(DominoVariant.LONGANA), "lobby.domino.mode." + DominoVariant.LONGANA, false, false)};
    int[] mode = {6, 9, DominoVariant.LONGANA};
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
    Runnable actions = () -> {
      DominoLobby lobby = dominoLobby;
      if (at != screen || lobby == null) return;
      create.setVisibility(lobby.canCreateUnion() || lobby.canCreateTemporary() ? View.VISIBLE : View.GONE);
      manage.setVisibility(lobby.canCreateUnion() ? View.VISIBLE : View.GONE);
      manage.setText(dominoManaging ? "Listo" : "Gestionar");
      modes[2].setVisibility(lobby.supportsVariants() ? View.VISIBLE : View.GONE);
      for (int index = 0; index < modes.length; index++) {
        modes[index].paint(mode[index] == selected[0] ? 0xFF2F6B47 : 0xFFF1E7DA,
            mode[index] == selected[0] ? 0xFFFFFFFF : ui.ink);
      }
    };
    create.setVisibility(View.GONE);
    manage.setVisibility(View.GONE);
    DominoLobby lobby = new DominoLobby(this, api, api.actor(), new ClubLobbyTheme47(this, false), false,
        false, new PersistentViewCache(this), user.optString("clubId"), user.optString("clubId"),
        () -> at == screen, this::openDominoTable, () -> true, this::watchDominoTable, actions,
        () -> dominoManaging, () -> dominoManaging, this::moveDominoTable, () -> dominoManaging);
    dominoLobby = lobby;
    for (int index = 0; index < modes.length; index++) {
      int chosen = mode[index];
      modes[index].setOnClickListener(view -> {
        selected[0] = chosen;
        lobby.variant(chosen);
        actions.run();
      });
    }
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
    manage.setOnClickListener(view -> {
      dominoManaging = !dominoManaging;
      actions.run();
      lobby.seatingChanged();
    });
    lobbyPage.addView(lobby.view(), new LinearLayout.LayoutParams(-1, 0, 1));
    actions.run();
    follow(new Part() {
      @Override public void resume() { lobby.setPaused(false); }

      @Override public void pause() { lobby.setPaused(true); }

      @Override public void seatingChanged() { lobby.seatingChanged(); }

      @Override public void close() {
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
    Spinner kind = lobby.canCreateUnion() && lobby.canCreateTemporary()
        ? form.choice("kind", "Mesa", new String[] {"De la Unión", "Temporal"}, 0) : null;
    Spinner game = form.choice("maxPip", "Juego", lobby.supportsVariants()
        ? new String[] {"Doble 6", "Doble 9", DominoVariant.name(DominoVariant.LONGANA)}
        : new String[] {"Doble 6", "Doble 9"}, 1);
    Spinner players = form.choice("capacity", "Jugadores", new String[] {"2 jugadores", "4 jugadores"}, 1);
    EditText stake = form.amount("stake", "Apuesta por mano", 0);
    EditText passFee = lobby.supportsCustomRules() ? form.amount("passFee", "Cobro por pase", 0) : null;
    EditText minimum = lobby.supportsBuyIn() ? form.amount("minBuyIn", "Mínimo para sentarse", 0) : null;
    EditText maximum = lobby.supportsBuyIn() ? form.amount("maxBuyIn", "Máximo para sentarse", 0) : null;
    EditText turn = form.number("turnSeconds", "Tiempo por turno (15–300)", 25, "segundos");
    if (minimum != null) form.note("Con un mínimo para sentarse, cada jugador entra con sus fichas"
        + (lobby.supportsUnlimitedBuyIn() ? "; sin máximo, sin límite." : "."));
    AlertDialog dialog = form.dialog("Crear mesa de Dominó")
        .setNegativeButton("Cancelar", null).setPositiveButton("Crear", null).create();
    form.show(dialog);
    Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    String[] sent = {"", ""};
    int at = screen;
    save.setOnClickListener(view -> {
      String title = name.getText().toString().trim();
      int capacity = players.getSelectedItemPosition() == 0 ? 2 : 4;
      long value = ChipInput.read(stake, -1);
      long fee = passFee == null ? 0 : ChipInput.read(passFee, -1);
      long least = minimum == null ? 0 : ChipInput.read(minimum, -1);
      long most = maximum == null ? 0 : ChipInput.read(maximum, -1);
      long seconds = ChipInput.read(turn, -1);
      boolean unlimited = least > 0 && most == 0 && lobby.supportsUnlimitedBuyIn();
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
        boolean longana = game.getSelectedItemPosition() == 2;
        JSONObject body = new JSONObject();
        try {
          body.put("name", title).put("kind", kind == null ? lobby.canCreateUnion() ? "union" : "temporary"
              : kind.getSelectedItemPosition() == 0 ? "union" : "temporary")
              .put("maxPip", longana ? DominoVariant.maxPip(DominoVariant.LONGANA)
                  : game.getSelectedItemPosition() == 0 ? 6 : 9)
              .put("capacity", capacity).put("stake", value).put("passFee", fee)
              .put("turnSeconds", seconds).put("scoring", "individual").put("stackMode", least > 0);
          if (longana) body.put("variant", DominoVariant.wire(DominoVariant.LONGANA)).put("handSize", 6);
          if (least > 0) body.put("minBuyIn", least).put("maxBuyIn", unlimited ? 0 : most)
              .put("unlimitedBuyIn", unlimited);
          if (pin != null && pin.length() > 0) body.put("tablePin", pin.getText().toString());
          // A new requestId only for new content, so sending the same table again is one table.
          String encoded = body.toString();
          if (!encoded.equals(sent[0])) {
            sent[0] = encoded;
            sent[1] = UUID.randomUUID().toString();
          }
          body.put("requestId", sent[1]);
        } catch (JSONException impossible) {
          throw new IllegalStateException(impossible);
        }
        save.setEnabled(false);
        api.dominoRequest(api.actor(), "/api/domino/create", body, (result, error) -> {
          if (at != screen) return;
          save.setEnabled(true);
          if (error != null) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            return;
          }
          dialog.dismiss();
          lobby.invalidate();
        });
      }
    });
  }

  /** Sends a drag's move; the lobby reads the order again either way. */
  private void moveDominoTable(String lifetime, String id, long temporaryOrder, long permanentOrder,
      String referenceRoomId, boolean before) {
    DominoLobby lobby = dominoLobby;
    JSONObject body = new JSONObject();
    try {
      body.put("lifetime", lifetime).put("roomId", id).put("referenceRoomId", referenceRoomId)
          .put("before", before).put("version", "permanent".equals(lifetime) ? permanentOrder : temporaryOrder)
          .put("requestId", UUID.randomUUID().toString());
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    api.dominoRequest(api.actor(), "/api/domino/order", body, (result, error) -> {
      if (lobby == null || lobby != dominoLobby) return;
      if (error != null) Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
      lobby.invalidate();
    });
  }

  /** The lobby's open: seat ≥ 0 a chosen seat, -1 my own table, -2 the automatic seat. */
  private void openDominoTable(JSONObject table, int seat) {
    Toast.makeText(this, table.optString("name", "Dominó"), Toast.LENGTH_SHORT).show();
  }

  private void watchDominoTable(JSONObject table) {
    Toast.makeText(this, table.optString("name", "Dominó"), Toast.LENGTH_SHORT).show();
  }

  // Domino table.

  // Seating queue, table PIN and table voice.
  private static final int TABLE_MICROPHONE = 6402;
  private final Handler seatingTimer = new Handler(Looper.getMainLooper());
  // The actor's waiting queue entry, or null; the seating mode is null until the server is read.
  private TableSeating seating;
  private Boolean automaticSeating;
  private String seatingActor = "";
  private boolean seatingReading;
  // Private tables this user unlocked in this run, as "game:room".
  private final Set<String> tablePins = new HashSet<>();
  private Runnable microphoneGranted, microphoneDenied;

  /** The club seats players by queue: "Sentarse" queues for full tables and twin tables. */
  boolean automaticSeating() {
    if (!seatingActor.equals(api.actor())) {
      seatingActor = api.actor();
      automaticSeating = null;
      seating = null;
    }
    if (automaticSeating == null) readSeating();
    return Boolean.TRUE.equals(automaticSeating);
  }

  boolean queuedForTable(String game, String roomId) {
    return seating != null && seating.waitingFor(game, roomId);
  }

  /** Domino's form: the buy-in and the terms the player agreed to. done gets "" or the error. */
  void enqueueTableSeat(String game, String roomId, long buyIn, long stake, long passFee,
      String admission, Consumer<String> done) {
    try {
      enqueue(new JSONObject().put("stake", stake).put("passFee", passFee), game, roomId, buyIn,
          admission, done);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  void enqueueTableSeat(String game, String roomId, Long buyIn, String admission, Consumer<String> done) {
    enqueue(new JSONObject(), game, roomId, buyIn, admission, done);
  }

  private void enqueue(JSONObject body, String game, String roomId, Long buyIn, String admission,
      Consumer<String> done) {
    try {
      body.put("requestId", UUID.randomUUID().toString()).put("game", game).put("roomId", roomId);
      if (buyIn != null) body.put("buyIn", (long) buyIn);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    sendSeating(withVoiceAdmission(body, admission), true, done);
  }

  private void sendSeating(JSONObject body, boolean again, Consumer<String> done) {
    String actor = api.actor();
    api.request(TableSeating.ROUTE, body, (data, error) -> {
      if (!actor.equals(api.actor()) || isDestroyed()) return;
      if (error == null && TableSeating.acknowledges(TableSeating.ROUTE, body, data)) {
        applySeating(TableSeating.read(data));
        done.accept("");
      } else if (error != null && again && !TableSeating.definitive(body, error)) {
        // The outcome is open: the same request (same requestId) is sent once more.
        sendSeating(body, false, done);
      } else {
        done.accept(error == null ? "No se pudo confirmar la cola." : error.getMessage());
        readSeating();
      }
    });
  }

  void leaveTableSeating() {
    TableSeating entry = seating;
    if (entry == null) return;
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
    if (seatingReading) return;
    seatingReading = true;
    String actor = api.actor();
    api.request(TableSeating.ROUTE, null, (data, error) -> {
      seatingReading = false;
      if (error != null || !actor.equals(api.actor()) || isDestroyed()) return;
      automaticSeating = data.optBoolean("automatic");
      applySeating(TableSeating.read(data));
    });
  }

  private void applySeating(TableSeating entry) {
    TableSeating was = seating;
    seating = entry != null && "waiting".equals(entry.status) ? entry : null;
    seatingTimer.removeCallbacksAndMessages(null);
    if (seating != null) seatingTimer.postDelayed(this::readSeating, 3000);
    // Only the entry this app saw waiting opens its twin table, once.
    if (entry != null && was != null && was.requestId.equals(entry.requestId)) {
      if ("seated".equals(entry.status)) openSeatedTable(entry);
      else if ("rejected".equals(entry.status) && !entry.reason.isEmpty()) {
        Toast.makeText(this, entry.reason, Toast.LENGTH_LONG).show();
      }
    }
    for (Part part : new ArrayList<>(parts)) part.seatingChanged();
  }

  /** The queue seated the player at a twin table: that table opens. */
  private void openSeatedTable(TableSeating entry) {
    switch (entry.game) {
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
    if (!TablePinAccess.locked(table) || table.optBoolean("pinUnlocked")
        || !seat && table.optBoolean("canWatchWithoutPin") || tablePins.contains(game + ":" + room)) {
      if (current.getAsBoolean()) then.run();
      return;
    }
    EditText pin = new EditText(this);
    pin.setTag("tablepin.field");
    pin.setHint("PIN de cuatro cifras");
    TablePinAccess.configure(pin);
    new AlertDialog.Builder(this, ui.alertTheme()).setTitle("Mesa privada").setView(pin)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Entrar", (dialog, which) -> {
          String typed = pin.getText().toString();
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
    Runnable admit = () -> admitVoice(tableId, current, admitted, failed);
    if (tableVoiceAdmitted()) admit.run();
    else voiceConsent(true, admit, () -> {
      if (current.getAsBoolean()) admitted.accept("");
    }, () -> failed.accept(""));
  }

  static JSONObject withVoiceAdmission(JSONObject body, String admission) {
    if (admission == null || admission.isEmpty()) return body;
    try {
      return body.put("voiceAdmission", admission);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  void requestTableMicrophone(Runnable granted, Runnable denied) {
    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      granted.run();
      return;
    }
    microphoneGranted = granted;
    microphoneDenied = denied;
    requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, TABLE_MICROPHONE);
  }

  private void tableMicrophoneResult(int[] grants) {
    Runnable next = grants.length == 1 && grants[0] == PackageManager.PERMISSION_GRANTED
        ? microphoneGranted : microphoneDenied;
    microphoneGranted = microphoneDenied = null;
    if (next != null) next.run();
  }

  /** A seated player's voice: asks for the admission once, then runs ready. */
  void prepareTableVoice(Runnable ready) {
    if (tableVoiceAdmitted()) ready.run();
    else voiceConsent(false, () -> admitVoice("", () -> true, admission -> ready.run(), failure -> {
      if (!failure.isEmpty()) Toast.makeText(this, failure, Toast.LENGTH_SHORT).show();
    }), null, null);
  }

  boolean tableVoiceAdmitted() {
    return getSharedPreferences("table_voice_preferences", MODE_PRIVATE)
        .getBoolean("admitted:" + api.actor(), false);
  }

  private void voiceConsent(boolean seat, Runnable accept, Runnable without, Runnable cancel) {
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
    if (seat) dialog.setNeutralButton("Sin voz", (view, which) -> without.run());
    dialog.show();
  }

  private void admitVoice(String tableId, BooleanSupplier current, Consumer<String> admitted,
      Consumer<String> failed) {
    String actor = api.actor();
    api.voiceRequest(actor, "/api/table-voice/admission", new JSONObject(Map.of("roomId", tableId)),
        (reply, error) -> {
          if (isDestroyed() || !actor.equals(api.actor())) return;
          if (error != null) {
            failed.accept(error.getMessage());
            return;
          }
          getSharedPreferences("table_voice_preferences", MODE_PRIVATE).edit()
              .putBoolean("admitted:" + actor, true).apply();
          if (current.getAsBoolean()) admitted.accept(reply.optString("admission"));
        });
  }

  // Baccarat.

  // Card table.

  // Chess.

  // Club tools.

  // Club network.

  // Currency rates and lobby balances.

  private static final String[] DISPLAY_CODES = {"MN", "USD", "EUR", "RUB", "BRL"};
  private static final String[] DISPLAY_NAMES =
      {"Fichas", "Dólar (USD)", "Euro (EUR)", "Rublo (RUB)", "Real brasileño (BRL)"};
  // The balance line of the lobby shown; a newer load or currency choice makes older answers stale.
  private TextView lobbyBalances;
  private String balanceGame = "";
  private long balanceLoads, currencyChoices;

  /** A lobby's balance line with the display-currency switch; it loads once it is shown. */
  View lobbyBalances(String game, BooleanSupplier current) {
    LinearLayout line = new LinearLayout(this);
    line.setGravity(Gravity.CENTER_VERTICAL);
    lobbyBalances = ui.text("Consultando saldo…", 15, ui.ink, true);
    lobbyBalances.setTag("lobby.balances");
    line.addView(lobbyBalances, new LinearLayout.LayoutParams(0, -2, 1));
    RaisedButton currency = ui.button("Moneda", "lobby.currency", false, false);
    currency.setOnClickListener(view -> NativeActionSheet.show(this, "Mostrar los importes en",
        Arrays.asList(DISPLAY_NAMES), pick -> {
          getSharedPreferences("display", MODE_PRIVATE).edit()
              .putString("currency", DISPLAY_CODES[pick]).apply();
          currencyChoices++;
          loadLobbyBalances(game, ++balanceLoads, current, true);
        }));
    line.addView(currency);
    balanceGame = game;
    line.post(() -> loadLobbyBalances(game, ++balanceLoads, current, true));
    return line;
  }

  /** Reads the user's balances for the lobby of game, with the rate of the chosen currency. */
  void loadLobbyBalances(String game, long load, BooleanSupplier current, boolean first) {
    String code = getSharedPreferences("display", MODE_PRIVATE).getString("currency", "MN");
    BooleanSupplier still = new MainActivity$$ExternalSyntheticLambda309(this, api.actor(), load,
        screen, currencyChoices, user.optString("clubId"), game, current);
    api.request("/api/native/balances?game=" + game + "&currency=" + code, null,
        new MainActivity$$ExternalSyntheticLambda311(this, still,
            new MainActivity$$ExternalSyntheticLambda310(this, game, load, current), first, code,
            !code.equals(ChipDisplay.code()), game));
  }

  /** Whether a balance load is still the one the lobby on screen waits for. */
  boolean _lambda$loadLobbyBalances$260$com_pelrera_app_MainActivity(String actor, long load,
      long at, long choices, String clubId, String game, BooleanSupplier current) {
    return actor.equals(api.actor()) && load == balanceLoads && at == screen
        && choices == currencyChoices && user != null && clubId.equals(user.optString("clubId"))
        && game.equals(balanceGame) && current.getAsBoolean();
  }

  /** Tries the load again in a while, unless a newer one took over or the lobby is gone. */
  void _lambda$loadLobbyBalances$261$com_pelrera_app_MainActivity(String game, long load,
      BooleanSupplier current) {
    TextView line = lobbyBalances;
    line.postDelayed(() -> {
      if (load == balanceLoads && line == lobbyBalances && line.isAttachedToWindow()
          && current.getAsBoolean()) loadLobbyBalances(game, load, current, false);
    }, 5000);
  }

  /**
   * Shows the balance at the rate the server gave for the chosen currency; a new rate is the
   * display rate from now on. A failure that may pass is tried again; a retry keeps the line.
   */
  void _lambda$loadLobbyBalances$265$com_pelrera_app_MainActivity(BooleanSupplier still,
      Runnable retry, boolean first, String code, boolean switching, String game,
      JSONObject response, NativeApi.ApiError error) {
    if (!still.getAsBoolean()) return;
    if (error != null) {
      if (first) lobbyBalances.setText(error.getMessage());
      if (error.status == 0 || error.status == 408 || error.status == 429 || error.status >= 500) {
        retry.run();
      }
      return;
    }
    JSONObject rate = response.optJSONObject("rate");
    if (!game.equals(response.optString("game")) || rate == null
        || !rate.optString("code").matches("MN|USD|EUR|RUB|BRL")
        || !rate.optString("numerator").matches("[1-9][0-9]{0,131}")
        || !rate.optString("denominator").matches("[1-9][0-9]{0,131}")) {
      lobbyBalances.setText("No se pudo comprobar el saldo.");
      return;
    }
    ChipDisplay.Rate shown = new ChipDisplay.Rate(rate.optString("code"),
        rate.optString("numerator"), rate.optString("denominator"), rate.optInt("moneyVersion", 1));
    if (!shown.equals(ChipDisplay.currentRate())) {
      ChipDisplay.use(shown);
      currencyChanged();
    }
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
}
