/*
 * The stand-in's chess tables (part of the stand-in server, not the real one): a few tables in
 * memory, each with one two-seat match. A player takes a free colour and the table holds the
 * stake from their chips; the match plays once both colours are taken. A player who leaves a
 * match in play loses it and the other receives both stakes; a player alone at the table gets
 * the stake back. The position stays the starting one: the app has no board or moves.
 */
package com.pelrera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ChessTables {
  static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

  /** One table and its current match; white and black hold {userId, name, seatOccupancyId}. */
  static final class Table {
    final String id = UUID.randomUUID().toString();
    final String name;
    final long stake;
    long version = 1;
    String matchId = UUID.randomUUID().toString(), status = "waiting", outcome = "";
    JSONObject white, black;
    // Who of the match is still at the table.
    final List<String> present = new ArrayList<>();

    Table(String name, long stake) {
      this.name = name;
      this.stake = stake;
    }

    String colorOf(String userId) {
      if (white != null && userId.equals(white.optString("userId"))) return "w";
      if (black != null && userId.equals(black.optString("userId"))) return "b";
      return "";
    }
  }

  private final StandInServer server;
  final List<Table> tables = new ArrayList<>(List.of(new Table("Mesa rápida", 100), new Table("Mesa fuerte", 1_000)));

  ChessTables(StandInServer server) {
    this.server = server;
    server.location.seats("chess", room -> {
      for (Table table : tables) if (table.id.equals(room)) return new ArrayList<>(table.present);
      return List.of();
    });
    server.route("GET /api/chess/tables", call -> {
      JSONArray list = new JSONArray();
      for (Table table : tables) {
        list.put(new JSONObject().put("id", table.id).put("name", table.name).put("stake", table.stake)
            .put("version", table.version).put("white", table.white == null ? "" : table.white.getString("name"))
            .put("black", table.black == null ? "" : table.black.getString("name"))
            .put("seatsFree", (table.white == null ? 1 : 0) + (table.black == null ? 1 : 0)));
      }
      return new JSONObject().put("tables", list);
    });
    server.route("GET /api/chess/table", call -> new JSONObject().put("table", view(table(call), call.user)));
    server.route("POST /api/chess/join", this::join);
    server.route("POST /api/chess/leave", this::leave);
  }

  private Table table(StandInServer.Call call) throws StandInServer.Refusal {
    String id = call.body == null ? call.query.get("roomId") : call.body.optString("roomId");
    for (Table table : tables) if (table.id.equals(id)) return table;
    throw new StandInServer.Refusal(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
  }

  private JSONObject join(StandInServer.Call call) throws Exception {
    Table table = table(call);
    String userId = call.user.getString("id"), color = call.body.optString("color");
    if (color.equals(table.colorOf(userId))) return new JSONObject().put("table", view(table, call.user));
    if (!table.colorOf(userId).isEmpty()) {
      throw new StandInServer.Refusal(409, "ALREADY_SEATED", "Ya juegas en esta mesa.");
    }
    if (!"waiting".equals(table.status)) throw new StandInServer.Refusal(409, "TABLE_SEATING_FULL", "La mesa está llena.");
    if (!color.matches("[wb]")) throw new StandInServer.Refusal(400, "BAD_COLOR", "Elige blancas o negras.");
    if (("w".equals(color) ? table.white : table.black) != null) {
      throw new StandInServer.Refusal(409, "COLOR_TAKEN", "Ese color ya está ocupado.");
    }
    if (call.body.has("expectedVersion") && call.body.getLong("expectedVersion") != table.version) {
      throw new StandInServer.Refusal(409, "STALE_TABLE", "La mesa cambió: vuelve a elegir.");
    }
    server.credit(userId, -table.stake);
    JSONObject player = new JSONObject().put("userId", userId).put("name", call.user.getString("name"))
        .put("seatOccupancyId", UUID.randomUUID().toString());
    if ("w".equals(color)) table.white = player;
    else table.black = player;
    table.present.add(userId);
    if (table.white != null && table.black != null) table.status = "playing";
    table.version++;
    return new JSONObject().put("table", view(table, call.user));
  }

  private JSONObject leave(StandInServer.Call call) throws Exception {
    Table table = table(call);
    String userId = call.user.getString("id"), color = table.colorOf(userId);
    if (!table.present.remove(userId)) return new JSONObject();
    if ("playing".equals(table.status)) {
      // Leaving a match in play gives it up: the other colour wins both stakes.
      table.status = "finished";
      table.outcome = "w".equals(color) ? "b" : "w";
      server.credit(("w".equals(table.outcome) ? table.white : table.black).getString("userId"), 2 * table.stake);
    } else if ("waiting".equals(table.status)) {
      server.credit(userId, table.stake);
      if ("w".equals(color)) table.white = null;
      else table.black = null;
    }
    if (table.present.isEmpty()) {
      table.matchId = UUID.randomUUID().toString();
      table.status = "waiting";
      table.outcome = "";
      table.white = table.black = null;
    }
    table.version++;
    return new JSONObject();
  }

  /** The table as the user sees it: their colour ("" when not playing), the players and the result. */
  private JSONObject view(Table table, JSONObject user) throws Exception {
    String userId = user.getString("id");
    JSONArray players = new JSONArray();
    if (table.white != null) players.put(new JSONObject(table.white.toString()).put("color", "w"));
    if (table.black != null) players.put(new JSONObject(table.black.toString()).put("color", "b"));
    JSONObject view = new JSONObject().put("id", table.id).put("name", table.name).put("stake", table.stake)
        .put("version", table.version).put("matchId", table.matchId).put("status", table.status)
        .put("yourColor", table.present.contains(userId) ? table.colorOf(userId) : "")
        .put("players", players).put("position", new JSONObject().put("fen", START));
    if ("finished".equals(table.status)) {
      view.put("result", new JSONObject().put("outcome", table.outcome).put("staked", 2 * table.stake)
          .put("refund", table.stake).put("white", table.stake).put("black", table.stake));
    }
    return view;
  }
}
