/*
 * The stand-in's domino tables (part of the stand-in server, not the real one): the lobby's list,
 * one table's read, create, edit, delete and the lobby order, kept in memory. Each table is a
 * plain record of what the app sent plus its seats; view() answers it as one user sees it. The
 * table's play (join, moves, leave) builds on this model.
 */
package com.pelrera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps domino tables in an in-memory list and answers the lobby, single-table reads, create,
 * edit, delete and reorder calls. The constructor registers these routes and then builds
 * DominoPlay, which registers the play routes and adds hand state to every view(). table() runs
 * DominoPlay.timeout before returning a table, so any lookup by id can first play out an expired
 * turn. create and edit run the request through apply(); edit validates into a scratch Table,
 * copies the fields back and keeps the stack settings. Create, edit and delete reuse an earlier
 * answer for a repeated requestId, and order needs the group's current order version.
 */
final class DominoTables {
  static final long MAX_WIRE_AMOUNT = 9_007_199_254_740_991L;
  static final long MAX_STAKE = 1_000_000, MAX_BUY_IN = 50_000_000, MAX_PASS_FEE = 100_000;
  private static final Set<String> MANAGERS = Set.of("owner", "admin", "gestor");

  /** One table. players holds {seat, userId, name, withdrawn}, count is its size. */
  static final class Table {
    final String id = UUID.randomUUID().toString();
    long version = 1;
    String kind, name, createdBy, pin = "", variant = "", scoring = "individual", phase = "waiting";
    int capacity, maxPip, handSize, turnSeconds;
    long stake, passFee, minBuyIn, maxBuyIn;
    boolean stackMode, unlimitedBuyIn;
    final List<JSONObject> players = new ArrayList<>();
    JSONArray board = new JSONArray();

    int seatOf(String userId) {
      for (JSONObject player : players) if (userId.equals(player.optString("userId"))) return player.optInt("seat");
      return -1;
    }
  }

  private final StandInServer server;
  /** The play at the tables: seats, hands and moves. */
  private final DominoPlay play;
  /** The tables in lobby order; each group ("permanent" for union tables, "temporary") keeps its own. */
  final List<Table> tables = new ArrayList<>();
  private final Map<String, Long> orderVersions = new HashMap<>(Map.of("permanent", 1L, "temporary", 1L));
  /** Answers already given, by requestId, so a resent write gets the same answer. */
  private final Map<String, JSONObject> answered = new HashMap<>();

  DominoTables(StandInServer server) {
    this.server = server;
    server.location.seats("domino", room -> {
      List<String> seated = new ArrayList<>();
      for (Table table : tables) {
        for (JSONObject player : table.players) {
          if (table.id.equals(room) && !player.optBoolean("withdrawn")) seated.add(player.optString("userId"));
        }
      }
      return seated;
    });
    server.route("GET /api/domino/tables", this::lobby);
    server.route("GET /api/domino/table", call -> {
      Table table = table(call.query.get("roomId"));
      if (table.seatOf(call.user.getString("id")) < 0) server.seating.checkPin("domino", table.id, call.user.getString("id"));
      return new JSONObject().put("table", view(table, call.user));
    });
    server.route("POST /api/domino/create", this::create);
    server.route("POST /api/domino/edit", this::edit);
    server.route("POST /api/domino/delete", this::delete);
    server.route("POST /api/domino/order", this::order);
    play = new DominoPlay(server, this);
  }

  static boolean manager(JSONObject user) {
    return MANAGERS.contains(user.optString("role"));
  }

  /** The table, its turn's time checked first (DominoPlay.timeout). */
  Table table(String id) throws Exception {
    for (Table table : tables) {
      if (!table.id.equals(id)) continue;
      play.timeout(table);
      return table;
    }
    throw new StandInServer.Refusal(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
  }

  /** The table as this user sees it: the record, the user's seat and rights. */
  JSONObject view(Table table, JSONObject user) throws Exception {
    String userId = user.getString("id");
    boolean rights = manager(user) || "temporary".equals(table.kind) && userId.equals(table.createdBy);
    JSONObject view = new JSONObject().put("id", table.id).put("version", table.version)
        .put("kind", table.kind).put("name", table.name).put("phase", table.phase)
        .put("capacity", table.capacity).put("maxPip", table.maxPip).put("turnSeconds", table.turnSeconds)
        .put("scoring", table.scoring).put("stake", table.stake).put("passFee", table.passFee)
        .put("stackMode", table.stackMode).put("count", table.players.size())
        .put("players", new JSONArray(table.players)).put("board", table.board)
        .put("yourSeat", table.seatOf(userId)).put("requiresPin", !table.pin.isEmpty())
        .put("pinUnlocked", server.seating.unlocked("domino", table.id, userId))
        .put("canWatchWithoutPin", table.seatOf(userId) >= 0)
        .put("canJoin", table.seatOf(userId) < 0 && table.players.size() < table.capacity)
        .put("canEdit", rights).put("canReorder", manager(user))
        .put("playerCreated", "temporary".equals(table.kind));
    if (!table.variant.isEmpty()) view.put("variant", table.variant).put("handSize", table.handSize);
    if (table.stackMode) {
      view.put("minBuyIn", table.minBuyIn).put("maxBuyIn", table.maxBuyIn).put("unlimitedBuyIn", table.unlimitedBuyIn);
    }
    if (rights) {
      view.put("canDelete", table.players.isEmpty());
      if (!table.players.isEmpty()) view.put("blockedReason", "La mesa debe estar vacía.");
    }
    play.show(table, view, userId);
    return view;
  }

  private JSONObject lobby(StandInServer.Call call) throws Exception {
    JSONArray list = new JSONArray();
    String mine = "";
    for (Table table : tables) {
      list.put(view(table, call.user));
      if (table.seatOf(call.user.getString("id")) >= 0) mine = table.id;
    }
    return new JSONObject().put("enabled", true).put("tables", list)
        .put("canCreateUnion", manager(call.user)).put("canCreateTemporary", true)
        .put("walletBalance", server.wallet(call.user.getString("id"))).put("myRoomId", mine)
        .put("tableOrderVersions", new JSONObject().put("domino", new JSONObject(orderVersions)))
        .put("stakeLimits", new JSONObject().put("max", MAX_STAKE))
        .put("tableRules", new JSONObject().put("version", 6).put("buyIn", true).put("unlimitedBuyIn", true)
            .put("minimumBuyInAtCost", false).put("maxBuyIn", MAX_BUY_IN).put("maxPassFee", MAX_PASS_FEE)
            .put("variants", new JSONObject().put("longana", new JSONObject().put("maxPip", 9).put("handSize", 6)
                .put("capacities", new JSONArray(List.of(2, 3, 4))))));
  }

  private JSONObject create(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    JSONObject earlier = answered.get(body.optString("requestId"));
    if (earlier != null) return earlier;
    // A table without a name is a quick match's (DominoOnline's start at a stake).
    String kind = body.optString("kind", body.has("name") ? "temporary" : "matchmaking");
    if (!"union".equals(kind) && !"temporary".equals(kind) && !"matchmaking".equals(kind)) {
      throw new StandInServer.Refusal(400, "BAD_KIND", "Tipo de mesa desconocido.");
    }
    if ("union".equals(kind) && !manager(call.user)) {
      throw new StandInServer.Refusal(403, "FORBIDDEN", "Solo la administración crea mesas de la Unión.");
    }
    String pin = body.optString("tablePin");
    if (!pin.isEmpty() && !pin.matches("[0-9]{4}")) throw new StandInServer.Refusal(400, "BAD_PIN", "El PIN debe tener cuatro cifras.");
    Table table = new Table();
    table.kind = kind;
    table.createdBy = call.user.getString("id");
    table.pin = pin;
    apply(table, body);
    if (!pin.isEmpty()) server.seating.lock("domino", table.id, pin, table.createdBy);
    tables.add(table);
    JSONObject answer = receipt("create", body, table.id, table.version).put("table", view(table, call.user));
    remember(body, answer);
    return answer;
  }

  private JSONObject edit(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    JSONObject earlier = answered.get(body.optString("requestId"));
    if (earlier != null) return earlier;
    Table table = table(body.optString("roomId"));
    if (!view(table, call.user).optBoolean("canEdit")) throw new StandInServer.Refusal(403, "FORBIDDEN", "No puedes editar esta mesa.");
    if (body.optLong("version") != table.version) throw new StandInServer.Refusal(409, "STALE_TABLE", "La mesa cambió. Vuelve a abrirla.");
    Table edited = new Table();
    edited.stackMode = table.stackMode;
    edited.unlimitedBuyIn = table.unlimitedBuyIn;
    edited.maxBuyIn = table.maxBuyIn;
    if (!body.has("minBuyIn")) body.put("minBuyIn", table.minBuyIn);
    body.put("stackMode", table.stackMode).put("unlimitedBuyIn", table.unlimitedBuyIn);
    if (!body.has("maxBuyIn")) body.put("maxBuyIn", Math.max(table.maxBuyIn, body.optLong("minBuyIn")));
    apply(edited, body);
    table.name = edited.name;
    table.capacity = edited.capacity;
    table.maxPip = edited.maxPip;
    table.variant = edited.variant;
    table.handSize = edited.handSize;
    table.turnSeconds = edited.turnSeconds;
    table.scoring = edited.scoring;
    table.stake = edited.stake;
    table.passFee = edited.passFee;
    table.minBuyIn = edited.minBuyIn;
    table.maxBuyIn = edited.maxBuyIn;
    table.version++;
    JSONObject answer = receipt("edit", body, table.id, table.version).put("table", view(table, call.user));
    remember(body, answer);
    return answer;
  }

  private JSONObject delete(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    JSONObject earlier = answered.get(body.optString("requestId"));
    if (earlier != null) return new JSONObject(earlier.toString()).put("duplicate", true);
    Table table = table(body.optString("roomId"));
    JSONObject view = view(table, call.user);
    if (!view.has("canDelete")) throw new StandInServer.Refusal(403, "FORBIDDEN", "No puedes eliminar esta mesa.");
    if (body.optLong("version") != table.version) throw new StandInServer.Refusal(409, "STALE_TABLE", "La mesa cambió. Vuelve a comprobarla.");
    if (!view.getBoolean("canDelete")) throw new StandInServer.Refusal(409, "TABLE_OCCUPIED", "La mesa debe estar vacía.");
    tables.remove(table);
    JSONObject answer = receipt("delete", body, table.id, table.version).put("duplicate", false).put("table", JSONObject.NULL);
    remember(body, answer);
    return answer;
  }

  /** Moves a table before or after another of its group; the group's order version must match. */
  private JSONObject order(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    if (!manager(call.user)) throw new StandInServer.Refusal(403, "FORBIDDEN", "No puedes ordenar las mesas.");
    String group = body.optString("lifetime");
    if (!orderVersions.containsKey(group)) throw new StandInServer.Refusal(400, "BAD_GROUP", "Grupo de mesas desconocido.");
    if (body.optLong("version") != orderVersions.get(group)) {
      throw new StandInServer.Refusal(409, "STALE_ORDER", "El orden de las mesas cambió.");
    }
    Table moved = table(body.optString("roomId"));
    Table reference = table(body.optString("referenceRoomId"));
    if (!group.equals(group(moved)) || !group.equals(group(reference)) || moved == reference) {
      throw new StandInServer.Refusal(400, "BAD_MOVE", "Solo se ordenan mesas del mismo grupo.");
    }
    tables.remove(moved);
    tables.add(tables.indexOf(reference) + (body.optBoolean("before") ? 0 : 1), moved);
    orderVersions.put(group, orderVersions.get(group) + 1);
    return new JSONObject().put("version", orderVersions.get(group));
  }

  private static String group(Table table) {
    return "union".equals(table.kind) ? "permanent" : "temporary";
  }

  /** Checks the terms the app sent, as the app's own forms do, and takes them. */
  private static void apply(Table table, JSONObject body) throws StandInServer.Refusal {
    String name = body.optString("name", "Dominó").trim();
    if (name.isEmpty() || name.length() > 40) refuse("Escribe un nombre de 1 a 40 caracteres.");
    table.name = name;
    table.variant = body.optString("variant");
    if (!table.variant.isEmpty() && !"longana".equals(table.variant)) refuse("Juego desconocido.");
    boolean longana = "longana".equals(table.variant);
    table.capacity = body.optInt("capacity", 4);
    table.maxPip = body.optInt("maxPip", 9);
    table.handSize = longana ? 6 : 0;
    if (longana ? table.capacity < 2 || table.capacity > 4 || table.maxPip != 9
        : table.capacity != 2 && table.capacity != 4 || table.maxPip != 6 && table.maxPip != 9) {
      refuse("Elige un juego y unos jugadores válidos.");
    }
    table.turnSeconds = body.optInt("turnSeconds", 25);
    if (table.turnSeconds < 15 || table.turnSeconds > 300) refuse("Introduce de 15 a 300 segundos.");
    table.stake = body.optLong("stake");
    table.passFee = body.optLong("passFee");
    if (table.stake < 0 || table.stake > Math.min(MAX_STAKE, MAX_WIRE_AMOUNT / table.capacity)) {
      refuse("Comprueba el importe de la apuesta por mano.");
    }
    if (table.passFee < 0 || table.passFee > MAX_PASS_FEE || table.passFee > 0 && table.stake == 0) {
      refuse("Introduce un cobro válido para esta apuesta.");
    }
    table.stackMode = body.optBoolean("stackMode") && table.stake > 0;
    if (table.stackMode) {
      table.unlimitedBuyIn = body.optBoolean("unlimitedBuyIn");
      table.minBuyIn = body.optLong("minBuyIn");
      table.maxBuyIn = table.unlimitedBuyIn ? MAX_WIRE_AMOUNT : body.optLong("maxBuyIn");
      if (table.minBuyIn < table.stake || table.minBuyIn > MAX_BUY_IN
          || table.maxBuyIn < table.minBuyIn || !table.unlimitedBuyIn && table.maxBuyIn > MAX_BUY_IN) {
        refuse("La entrada mínima debe cubrir la apuesta por mano.");
      }
    }
  }

  private static void refuse(String message) throws StandInServer.Refusal {
    throw new StandInServer.Refusal(400, "BAD_TABLE", message);
  }

  private static JSONObject receipt(String action, JSONObject body, String roomId, long version) throws Exception {
    return new JSONObject().put("receipt", new JSONObject().put("action", action)
        .put("requestId", body.optString("requestId")).put("roomId", roomId).put("version", version));
  }

  private void remember(JSONObject body, JSONObject answer) {
    if (!body.optString("requestId").isEmpty()) answered.put(body.optString("requestId"), answer);
  }
}
