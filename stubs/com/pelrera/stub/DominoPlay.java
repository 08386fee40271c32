/*
 * The stand-in's domino play (part of the stand-in server, not the real one), on DominoTables'
 * tables: sitting down, the hand and its moves, the next hand, standing up and leaving. Plain
 * domino: when every seat is taken the tiles are shuffled and each player gets the game's hand;
 * the holder of the highest double (later, the last winner) starts; a tile goes on an end of the
 * line whose pips it matches; a player who cannot play passes and pays the table's pass fee to
 * the last player who placed a tile; the hand ends when a hand is empty or nobody can play (then
 * the lowest pip count wins). The winner scores the pips left in the other hands and takes the
 * stakes each seat put in at the deal (a tie gives them back). Chips move through
 * StandInServer's wallets, or the seat's stack at a stack-mode table. Writes must name the
 * table's current version and answer a receipt with the new one; a requestId seen before gets
 * the same answer again.
 */
package com.pelrera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class DominoPlay {
  /** The hidden part of a table's hand: each seat's tiles, the stock and whose turn it is. */
  static final class Hand {
    final Map<Integer, List<int[]>> tiles = new LinkedHashMap<>();
    final List<int[]> stock = new ArrayList<>();
    int[] ends;
    int turn = -1, passes, lastPlacer = -1, round, lastWinner = -1;
    long pot, turnStarted;
    JSONObject result, lastMove;
  }

  private final StandInServer server;
  private final DominoTables tables;
  private final Map<String, Hand> hands = new HashMap<>();
  private final Map<String, JSONObject> answered = new HashMap<>();
  /** The shuffle; the setting standin.domino.seed makes every deal repeat. */
  private final Random random = new Random(Long.getLong("standin.domino.seed", System.nanoTime()));

  DominoPlay(StandInServer server, DominoTables tables) {
    this.server = server;
    this.tables = tables;
    server.route("POST /api/domino/join", call -> once(call, this::join));
    server.route("POST /api/domino/play", call -> once(call, this::play));
    server.route("POST /api/domino/pass", call -> once(call, this::pass));
    server.route("POST /api/domino/new", call -> once(call, this::next));
    server.route("POST /api/domino/stand", call -> once(call, this::stand));
    server.route("POST /api/domino/resume", call -> once(call, this::resume));
    server.route("POST /api/domino/leave", call -> once(call, this::leave));
  }

  /** A write answered before (same user and requestId) gets that answer again. */
  private JSONObject once(StandInServer.Call call, StandInServer.Route route) throws Exception {
    String key = call.user.getString("id") + ":" + call.body.optString("requestId");
    JSONObject earlier = answered.get(key);
    if (earlier != null) return earlier;
    JSONObject answer = route.answer(call);
    if (!call.body.optString("requestId").isEmpty()) answered.put(key, answer);
    return answer;
  }

  Hand hand(DominoTables.Table table) {
    return hands.computeIfAbsent(table.id, id -> new Hand());
  }

  /** What the table read adds for this user: the hand's public state and the user's own tiles. */
  void show(DominoTables.Table table, JSONObject view, String userId) throws Exception {
    Hand hand = hand(table);
    int seat = table.seatOf(userId);
    JSONObject player = player(table, seat);
    view.put("standSupported", true).put("resumeSupported", true).put("roundNumber", hand.round)
        .put("turnSeat", "playing".equals(table.phase) ? hand.turn : -1)
        .put("stockCount", hand.stock.size()).put("serverNow", System.currentTimeMillis())
        .put("canNew", player != null && "finished".equals(table.phase) && !player.optBoolean("readyForNextRound"));
    if (hand.ends != null) view.put("ends", new JSONArray().put(hand.ends[0]).put(hand.ends[1]));
    if (hand.result != null) view.put("result", hand.result);
    if (hand.lastMove != null) view.put("lastMove", hand.lastMove);
    if (player != null && player.optBoolean("away")) view.put("away", true);
    if (table.stackMode && player != null && "finished".equals(table.phase) && !player.optBoolean("readyForNextRound")) {
      long[] range = rebuy(table, player);
      view.put("canRebuy", range[1] >= range[0]).put("rebuyMin", range[0]).put("rebuyMax", range[1]);
    }
    if ("longana".equals(table.variant) && table.players.size() < table.capacity) view.put("automaticSeat", freeSeat(table));
    List<int[]> own = seat < 0 ? null : hand.tiles.get(seat);
    if (own != null) view.put("hand", tiles(own));
  }

  private JSONObject join(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    DominoTables.Table table = tables.table(body.optString("roomId"));
    String userId = call.user.getString("id");
    for (DominoTables.Table other : tables.tables) {
      if (other.seatOf(userId) >= 0) throw refusal(409, "ALREADY_SEATED", "Ya tienes un asiento de Dominó.");
    }
    server.seating.checkPin("domino", table.id, userId);
    if (body.optLong("version") > table.version) throw refusal(409, "DOMINO_STALE_TABLE", "La mesa cambió. Vuelve a mirarla.");
    if (body.optLong("stake") != table.stake || body.optLong("passFee") != table.passFee) {
      throw refusal(409, "TERMS_CHANGED", "Las condiciones de la mesa cambiaron.");
    }
    if (table.players.size() >= table.capacity) {
      StandInServer.Refusal full = refusal(409, "TABLE_SEATING_FULL", "La mesa está completa.");
      full.body.put("definitive", true);
      throw full;
    }
    int seat = -1;
    Object asked = body.opt("seat");
    if (asked instanceof Number) {
      seat = ((Number) asked).intValue();
      if (seat < 0 || seat >= table.capacity || player(table, seat) != null) {
        throw refusal(409, "SEAT_TAKEN", "El asiento elegido ya no está disponible.");
      }
    } else seat = freeSeat(table);
    long stack = 0;
    if (table.stackMode) {
      stack = body.optLong("buyIn", table.minBuyIn);
      if (stack < table.minBuyIn || stack > table.maxBuyIn) throw refusal(400, "BAD_BUY_IN", "Elige una entrada dentro de los límites de la mesa.");
      server.credit(userId, -stack);
    } else if (server.wallet(userId) < table.stake) {
      throw refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
    }
    JSONObject player = new JSONObject().put("seat", seat).put("userId", userId)
        .put("name", call.user.optString("name")).put("withdrawn", false)
        .put("seatOccupancyId", UUID.randomUUID().toString()).put("tiles", 0).put("score", 0)
        .put("waitingForNextRound", "playing".equals(table.phase))
        .put("readyForNextRound", "finished".equals(table.phase));
    if (table.stackMode) player.put("stack", stack);
    table.players.add(player);
    table.version++;
    dealWhenReady(table);
    return answer(call, table, null);
  }

  private JSONObject play(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    DominoTables.Table table = tables.table(body.optString("roomId"));
    int seat = turn(table, call);
    Hand hand = hand(table);
    if (body.has("armSeat")) throw refusal(400, "NO_ARMS", "Esta mesa no juega con brazos.");
    int first = body.optInt("first", -1), second = body.optInt("second", -1), end = body.optInt("end", -1);
    List<int[]> own = hand.tiles.get(seat);
    int[] tile = null;
    for (int[] held : own) {
      if (held[0] == first && held[1] == second || held[0] == second && held[1] == first) tile = held;
    }
    if (tile == null) throw refusal(400, "NOT_YOUR_TILE", "No tienes esa ficha.");
    if (hand.ends == null) {
      hand.ends = new int[] {first, second};
      table.board.put(new JSONObject().put("first", first).put("second", second));
    } else if (end != 0 && end != 1 || first != hand.ends[end] && second != hand.ends[end]) {
      throw refusal(409, "TILE_DOES_NOT_FIT", "Esa ficha no entra en esa punta.");
    } else {
      // The matching pip faces the line: on the start it is the tile's right half, on the end its left.
      int inner = hand.ends[end];
      int outer = first == inner ? second : first;
      JSONObject placed = end == 0 ? new JSONObject().put("first", outer).put("second", inner)
          : new JSONObject().put("first", inner).put("second", outer);
      if (end == 0) {
        JSONArray line = new JSONArray().put(placed);
        for (int index = 0; index < table.board.length(); index++) line.put(table.board.get(index));
        table.board = line;
      } else table.board.put(placed);
      hand.ends[end] = outer;
    }
    own.remove(tile);
    player(table, seat).put("tiles", own.size());
    hand.passes = 0;
    hand.lastPlacer = seat;
    table.version++;
    hand.lastMove = new JSONObject().put("version", table.version).put("action", "play").put("seat", seat);
    if (own.isEmpty()) finish(table, seat, false);
    else turnTo(hand, nextSeat(hand, seat));
    return answer(call, table, receipt(call, "play", table));
  }

  private JSONObject pass(StandInServer.Call call) throws Exception {
    DominoTables.Table table = tables.table(call.body.optString("roomId"));
    int seat = turn(table, call);
    Hand hand = hand(table);
    for (int[] held : hand.tiles.get(seat)) {
      if (hand.ends == null || fits(held, hand.ends[0]) || fits(held, hand.ends[1])) {
        throw refusal(409, "CAN_PLAY", "Tienes una ficha que entra: no puedes pasar.");
      }
    }
    table.version++;
    JSONObject move = new JSONObject().put("version", table.version).put("action", "pass").put("seat", seat);
    JSONObject payment = null;
    if (table.passFee > 0 && hand.lastPlacer >= 0 && hand.lastPlacer != seat) {
      // The fee is limited to what the payer has to play with.
      long amount = Math.min(table.passFee, available(table, seat));
      move(table, seat, -amount);
      move(table, hand.lastPlacer, amount);
      payment = new JSONObject().put("payerSeat", seat).put("receiverSeat", hand.lastPlacer)
          .put("amount", amount).put("fractionAccrued", false);
      move.put("passPayment", payment);
    }
    hand.lastMove = move;
    if (++hand.passes >= hand.tiles.size()) finish(table, -1, true);
    else turnTo(hand, nextSeat(hand, seat));
    JSONObject receipt = receipt(call, "pass", table);
    if (payment != null) receipt.put("passPayment", payment);
    return answer(call, table, receipt);
  }

  /** Ready for another hand (at a stack table, with the chips added); it is dealt once all are ready. */
  private JSONObject next(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    DominoTables.Table table = tables.table(body.optString("roomId"));
    JSONObject player = seated(table, call);
    current(table, body);
    if (!"finished".equals(table.phase)) throw refusal(409, "HAND_IN_PLAY", "La mano todavía no terminó.");
    long buyIn = body.optLong("buyIn");
    if (buyIn > 0) {
      if (!table.stackMode) throw refusal(400, "BAD_BUY_IN", "Esta mesa no usa fichas en la mesa.");
      long[] range = rebuy(table, player);
      if (buyIn < range[0] || buyIn > range[1]) throw refusal(400, "BAD_BUY_IN", "Elige una entrada dentro de los límites de la mesa.");
      server.credit(player.getString("userId"), -buyIn);
      player.put("stack", player.optLong("stack") + buyIn);
    }
    if (available(table, player.getInt("seat")) < table.stake) {
      throw refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente para otra mano.");
    }
    player.put("readyForNextRound", true);
    table.version++;
    dealWhenReady(table);
    return answer(call, table, receipt(call, "new", table));
  }

  private JSONObject stand(StandInServer.Call call) throws Exception {
    JSONObject body = call.body;
    DominoTables.Table table = tables.table(body.optString("roomId"));
    JSONObject player = seated(table, call);
    current(table, body);
    int seat = player.getInt("seat");
    Hand hand = hand(table);
    boolean inHand = "playing".equals(table.phase) && hand.tiles.containsKey(seat);
    switch (body.optString("timing")) {
      case "cancel":
        player.put("standAfterHand", false);
        break;
      case "afterHand":
        if (inHand) player.put("standAfterHand", true);
        else remove(table, player);
        break;
      case "now":
        // Standing up during a hand forfeits it: the stake stays in the pot.
        if (inHand) forfeit(table, seat);
        remove(table, player);
        break;
      default:
        throw refusal(400, "BAD_TIMING", "Momento desconocido.");
    }
    table.version++;
    return answer(call, table, receipt(call, "stand", table));
  }

  private JSONObject resume(StandInServer.Call call) throws Exception {
    DominoTables.Table table = tables.table(call.body.optString("roomId"));
    JSONObject player = seated(table, call);
    current(table, call.body);
    player.remove("away");
    table.version++;
    return answer(call, table, receipt(call, "resume", table));
  }

  private JSONObject leave(StandInServer.Call call) throws Exception {
    DominoTables.Table table = tables.table(call.body.optString("roomId"));
    JSONObject player = seated(table, call);
    current(table, call.body);
    if ("playing".equals(table.phase) && hand(table).tiles.containsKey(player.getInt("seat"))) {
      throw refusal(409, "HAND_IN_PLAY", "No puedes salir durante la mano.");
    }
    remove(table, player);
    table.version++;
    return answer(call, table, null);
  }

  /** The caller's seat when it is their turn at the table's current version. */
  private int turn(DominoTables.Table table, StandInServer.Call call) throws Exception {
    JSONObject player = seated(table, call);
    current(table, call.body);
    if (!"playing".equals(table.phase) || hand(table).turn != player.getInt("seat")) {
      throw refusal(409, "NOT_YOUR_TURN", "No es tu turno.");
    }
    return player.getInt("seat");
  }

  private JSONObject seated(DominoTables.Table table, StandInServer.Call call) throws Exception {
    JSONObject player = player(table, table.seatOf(call.user.getString("id")));
    if (player == null) throw refusal(409, "NOT_SEATED", "No tienes asiento en esta mesa.");
    String occupancy = call.body.optString("seatOccupancyId");
    if (!occupancy.isEmpty() && !occupancy.equals(player.optString("seatOccupancyId"))) {
      throw refusal(409, "SEAT_CHANGED", "Tu asiento cambió.");
    }
    return player;
  }

  private static void current(DominoTables.Table table, JSONObject body) throws StandInServer.Refusal {
    if (body.optLong("version") != table.version) {
      throw refusal(409, "DOMINO_STALE_TABLE", "La mesa cambió. Vuelve a mirarla.");
    }
  }

  /** Deals when every seat is taken and, after a hand, every player asked for another. */
  private void dealWhenReady(DominoTables.Table table) throws Exception {
    if (table.players.size() < table.capacity || "playing".equals(table.phase)) return;
    for (JSONObject player : table.players) {
      if ("finished".equals(table.phase) && !player.optBoolean("readyForNextRound")) return;
    }
    Hand hand = hand(table);
    List<int[]> set = new ArrayList<>();
    for (int high = 0; high <= table.maxPip; high++) for (int low = 0; low <= high; low++) set.add(new int[] {high, low});
    Collections.shuffle(set, random);
    int size = table.handSize > 0 ? table.handSize : table.maxPip == 6 ? 7 : 10;
    hand.tiles.clear();
    hand.pot = 0;
    for (int seat = 0; seat < table.capacity; seat++) {
      JSONObject player = player(table, seat);
      if (player == null) continue;
      List<int[]> own = new ArrayList<>(set.subList(0, size));
      set.subList(0, size).clear();
      hand.tiles.put(seat, own);
      move(table, seat, -table.stake);
      hand.pot += table.stake;
      player.put("tiles", size).put("readyForNextRound", false).put("waitingForNextRound", false)
          .put("standAfterHand", false);
    }
    hand.stock.clear();
    hand.stock.addAll(set);
    turnTo(hand, hand.lastWinner >= 0 && hand.tiles.containsKey(hand.lastWinner) ? hand.lastWinner : opener(hand));
    hand.ends = null;
    hand.passes = 0;
    hand.lastPlacer = -1;
    hand.result = null;
    hand.lastMove = null;
    hand.round++;
    table.board = new JSONArray();
    table.phase = "playing";
  }

  /** The holder of the highest double, or else of the tile with the most pips. */
  private static int opener(Hand hand) {
    int best = -1, score = -1;
    for (Map.Entry<Integer, List<int[]>> entry : hand.tiles.entrySet()) {
      for (int[] tile : entry.getValue()) {
        int value = (tile[0] == tile[1] ? 100 : 0) + tile[0] + tile[1];
        if (value > score) { score = value; best = entry.getKey(); }
      }
    }
    return best;
  }

  /** Ends the hand; with no winner given (a blocked table) the lowest pip count wins, a tie wins nobody. */
  private void finish(DominoTables.Table table, int winner, boolean blocked) throws Exception {
    Hand hand = hand(table);
    if (winner < 0) {
      int lowest = Integer.MAX_VALUE;
      for (Map.Entry<Integer, List<int[]>> entry : hand.tiles.entrySet()) {
        int pips = pips(entry.getValue());
        if (pips < lowest) { lowest = pips; winner = entry.getKey(); }
        else if (pips == lowest) winner = -1;
      }
    }
    long points = 0;
    for (Map.Entry<Integer, List<int[]>> entry : hand.tiles.entrySet()) {
      if (entry.getKey() != winner) points += pips(entry.getValue());
    }
    hand.result = new JSONObject().put("winnerSeat", winner).put("blocked", blocked)
        .put("points", winner < 0 ? 0 : points);
    if (winner >= 0 && player(table, winner) != null) {
      JSONObject player = player(table, winner);
      player.put("score", player.optLong("score") + points);
      move(table, winner, hand.pot);
    } else {
      for (int seat : hand.tiles.keySet()) if (player(table, seat) != null) move(table, seat, table.stake);
    }
    hand.pot = 0;
    hand.lastWinner = winner;
    table.phase = "finished";
    for (JSONObject player : new ArrayList<>(table.players)) {
      if (player.optBoolean("standAfterHand")) remove(table, player);
    }
  }

  /** The seat leaves the hand; with one player left, that player wins it. */
  private void forfeit(DominoTables.Table table, int seat) throws Exception {
    Hand hand = hand(table);
    int after = nextSeat(hand, seat);
    hand.stock.addAll(hand.tiles.remove(seat));
    if (hand.tiles.size() == 1) {
      finish(table, hand.tiles.keySet().iterator().next(), false);
      hand.result.put("forfeitedSeats", new JSONArray().put(seat));
    } else if (hand.turn == seat) turnTo(hand, after);
  }

  private void remove(DominoTables.Table table, JSONObject player) throws Exception {
    if (player.optLong("stack") > 0) server.credit(player.getString("userId"), player.optLong("stack"));
    table.players.remove(player);
    hand(table).tiles.remove(player.getInt("seat"));
    if (table.players.isEmpty()) table.phase = "waiting";
  }

  /** The turn goes to this seat, and its time starts now. */
  private static void turnTo(Hand hand, int seat) {
    hand.turn = seat;
    hand.turnStarted = System.currentTimeMillis();
  }

  /**
   * When the turn's time has run out (the table's turnSeconds, or the setting
   * standin.domino.turnMs), the seat is marked away and its turn is played for it: the first tile
   * that fits, else a pass.
   */
  void timeout(DominoTables.Table table) throws Exception {
    Hand hand = hand(table);
    long turnMs = Long.getLong("standin.domino.turnMs", table.turnSeconds * 1000L);
    if (!"playing".equals(table.phase) || System.currentTimeMillis() < hand.turnStarted + turnMs) return;
    hand.turnStarted = System.currentTimeMillis();
    JSONObject player = player(table, hand.turn).put("away", true);
    JSONObject body = new JSONObject().put("roomId", table.id).put("version", table.version);
    for (int[] held : hand.tiles.get(hand.turn)) {
      int end = hand.ends == null || fits(held, hand.ends[0]) ? 0 : fits(held, hand.ends[1]) ? 1 : -1;
      if (end < 0) continue;
      server.answer("POST /api/domino/play", server.user(player.getString("userId")), Map.of(),
          body.put("first", held[0]).put("second", held[1]).put("end", end));
      return;
    }
    server.answer("POST /api/domino/pass", server.user(player.getString("userId")), Map.of(), body);
  }

  /** The lowest free seat: where a join that names none sits, and a Longana table's automatic seat. */
  private static int freeSeat(DominoTables.Table table) {
    for (int seat = 0; seat < table.capacity; seat++) if (player(table, seat) == null) return seat;
    return -1;
  }

  /** What a seated player may add to their stack after a hand: at least up to the table's minimum, at most up to its maximum. */
  private static long[] rebuy(DominoTables.Table table, JSONObject player) {
    long stack = player.optLong("stack");
    return new long[] {Math.max(1, table.minBuyIn - stack), table.maxBuyIn - stack};
  }

  private static int nextSeat(Hand hand, int seat) {
    List<Integer> seats = new ArrayList<>(hand.tiles.keySet());
    Collections.sort(seats);
    for (int candidate : seats) if (candidate > seat) return candidate;
    return seats.isEmpty() ? -1 : seats.get(0);
  }

  /** What the seat can pay: its stack at a stack table, else its wallet. */
  private long available(DominoTables.Table table, int seat) {
    JSONObject player = player(table, seat);
    if (player == null) return 0;
    return table.stackMode ? player.optLong("stack") : server.wallet(player.optString("userId"));
  }

  private void move(DominoTables.Table table, int seat, long amount) throws Exception {
    JSONObject player = player(table, seat);
    if (player == null || amount == 0) return;
    if (table.stackMode) player.put("stack", Math.max(0, player.optLong("stack") + amount));
    else server.credit(player.getString("userId"), Math.max(amount, -server.wallet(player.getString("userId"))));
  }

  private static JSONObject player(DominoTables.Table table, int seat) {
    for (JSONObject player : table.players) if (player.optInt("seat", -1) == seat) return player;
    return null;
  }

  private static boolean fits(int[] tile, int pip) {
    return tile[0] == pip || tile[1] == pip;
  }

  private static int pips(List<int[]> tiles) {
    int sum = 0;
    for (int[] tile : tiles) sum += tile[0] + tile[1];
    return sum;
  }

  private static JSONArray tiles(List<int[]> own) throws Exception {
    JSONArray out = new JSONArray();
    for (int[] tile : own) out.put(new JSONObject().put("first", tile[0]).put("second", tile[1]));
    return out;
  }

  private static JSONObject receipt(StandInServer.Call call, String action, DominoTables.Table table) throws Exception {
    return new JSONObject().put("roomId", table.id).put("requestId", call.body.optString("requestId"))
        .put("action", action).put("version", table.version);
  }

  private JSONObject answer(StandInServer.Call call, DominoTables.Table table, JSONObject receipt) throws Exception {
    String userId = call.user.getString("id");
    JSONObject answer = new JSONObject().put("table", tables.view(table, call.user))
        .put("walletBalance", server.wallet(userId));
    return receipt == null ? answer : answer.put("receipt", receipt);
  }

  private static StandInServer.Refusal refusal(int status, String code, String message) {
    return new StandInServer.Refusal(status, code, message);
  }
}
