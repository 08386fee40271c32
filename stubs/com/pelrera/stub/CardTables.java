/*
 * Stand-in for the card game's tables on the game's server (not part of this project): one table
 * per variant, six seats, a plain hand played in memory. Shuffle and deal private cards, blinds,
 * betting rounds (check, call, raise, fold, all-in), a board card after each round, the variant's
 * draw rounds, a showdown with a plain poker ranking, pots with side pots and refunds, turn clocks
 * with a reserve, buy more, chat, and the room JSON the app reads.
 */
package com.pelrera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps six-seat tables in memory and serves the game routes registered in the constructor. Each
 * route finds its table through table(), so tick() runs first: it clears expired seat holds, plays
 * the move for a turn whose time ran out, and starts the next hand. Taking a seat or buying chips
 * moves chips from the server wallet onto the seat, and leaving moves them back; each move is
 * added to the user's history list. A hand goes through startHand, then apply for each move, with
 * afterAction and first passing the turn and stage moving between betting and draw phases, and
 * ends in finish, which splits the pots by how much each seat put in and reports the results to
 * the club tools. room builds the JSON each viewer gets, which hides other players' cards unless
 * they were shown at the end of the hand. On seat, buy and action, a requestId that was already
 * seen only returns the current snapshot.
 */
final class CardTables {
  static final long BIG_BLIND = 100, MIN_BUY_IN = 1_000, MAX_BUY_IN = 20_000;
  static final long TURN_MS = 30_000, RESERVE_MS = 30_000, NEXT_HAND_MS = 3_000, RESERVATION_MS = 60_000;
  private static final String RANKS = "23456789TJQKA";

  private final StandInServer server;
  private final Map<String, Table> tables = new LinkedHashMap<>();
  private final Set<String> requests = new HashSet<>();
  private final Map<String, JSONArray> history = new HashMap<>();

  static final class Seat {
    String userId, name;
    long chips, bet, committed, reserve = RESERVE_MS;
    boolean folded, allIn, acted, drew, sittingOut, left;
    List<JSONObject> cards = new ArrayList<>(), initial = new ArrayList<>();
    JSONArray drawChanges = new JSONArray(), drawCounts = new JSONArray();
    boolean shown;
  }

  static final class Table {
    final String id = UUID.randomUUID().toString(), name, variant;
    final int privateCards, drawRounds = 2, maxDraw = 2;
    final Seat[] seats = new Seat[6];
    final Map<Integer, String> reservations = new HashMap<>();
    final Map<Integer, Long> reservedUntil = new HashMap<>();
    List<JSONObject> deck = new ArrayList<>(), board = new ArrayList<>();
    JSONArray events = new JSONArray(), chat = new JSONArray();
    JSONObject result;
    String phase = "waiting";
    long version, hand, startedAt, finishedAt, pot, currentBet, minRaise, turnStarted;
    int dealer = -1, turn = -1, street, drawRound = -1;
    long eventId, chatId;

    Table(String name, String variant, int privateCards) {
      this.name = name;
      this.variant = variant;
      this.privateCards = privateCards;
    }
  }

  CardTables(StandInServer server) {
    this.server = server;
    server.location.seats("cards", room -> {
      Table table = tables.get(room);
      List<String> seated = new ArrayList<>();
      for (Seat seat : table == null ? new Seat[0] : table.seats) if (seat != null && !seat.left) seated.add(seat.userId);
      return seated;
    });
    add(new Table("Mesa Trío Par", "trio-par", 2));
    add(new Table("Mesa Tres Tres", "tres-tres", 3));
    server.route("GET /api/game/tables", this::list);
    server.route("GET /api/game/table", call -> snapshot(table(call.query.get("roomId")), call.user));
    server.route("POST /api/game/reserve", this::reserve);
    server.route("POST /api/game/seat", this::seat);
    server.route("POST /api/game/action", this::action);
    server.route("POST /api/game/buy", this::buy);
    server.route("POST /api/game/chat", this::chat);
    server.route("POST /api/game/leave", this::leave);
    server.route("GET /api/game/history", call -> new JSONObject().put("wallet", server.wallet(call.user.getString("id")))
        .put("entries", history.getOrDefault(call.user.getString("id"), new JSONArray())));
  }

  private void add(Table table) {
    tables.put(table.id, table);
  }

  private Table table(String id) throws Exception {
    Table table = id == null ? null : tables.get(id);
    if (table == null) throw new StandInServer.Refusal(404, "NO_TABLE", "La mesa ya no existe.");
    tick(table, System.currentTimeMillis());
    return table;
  }

  private JSONObject list(StandInServer.Call call) throws Exception {
    JSONArray list = new JSONArray();
    long now = System.currentTimeMillis();
    for (Table table : tables.values()) {
      tick(table, now);
      int seated = 0;
      for (Seat seat : table.seats) if (seat != null) seated++;
      list.put(new JSONObject().put("id", table.id).put("name", table.name).put("variant", table.variant)
          .put("seated", seated).put("bigBlind", BIG_BLIND).put("minBuyIn", MIN_BUY_IN).put("maxBuyIn", MAX_BUY_IN)
          .put("preview", new JSONObject().put("serverNow", now).put("room", room(table, null, now))));
    }
    return new JSONObject().put("serverNow", now).put("tables", list);
  }

  private JSONObject snapshot(Table table, JSONObject user) throws Exception {
    long now = System.currentTimeMillis();
    return new JSONObject().put("serverNow", now).put("pendingSeat", false).put("room", room(table, user.getString("id"), now));
  }

  private int seatOf(Table table, String userId) {
    for (int i = 0; i < 6; i++) if (table.seats[i] != null && !table.seats[i].left && table.seats[i].userId.equals(userId)) return i;
    return -1;
  }

  /** A seat number the table has, free and not held for another user. */
  private int freeSeat(Table table, StandInServer.Call call) throws Exception {
    int seat = call.body.optInt("seat", -1);
    String userId = call.user.getString("id");
    if (seatOf(table, userId) >= 0) throw new StandInServer.Refusal(409, "ALREADY_SEATED", "Ya estás sentado en esta mesa.");
    if (seat < 0 || seat >= 6 || table.seats[seat] != null) throw new StandInServer.Refusal(409, "SEAT_TAKEN", "Ese asiento ya está ocupado.");
    String holder = table.reservations.get(seat);
    if (holder != null && !holder.equals(userId)) throw new StandInServer.Refusal(409, "SEAT_RESERVED", "Ese asiento está reservado.");
    return seat;
  }

  private JSONObject reserve(StandInServer.Call call) throws Exception {
    Table table = table(call.body.optString("roomId"));
    int seat = freeSeat(table, call);
    table.reservations.values().remove(call.user.getString("id"));
    table.reservations.put(seat, call.user.getString("id"));
    table.reservedUntil.put(seat, System.currentTimeMillis() + RESERVATION_MS);
    table.version++;
    return snapshot(table, call.user);
  }

  private boolean repeated(StandInServer.Call call) {
    String id = call.body.optString("requestId");
    return !id.isEmpty() && !requests.add(id);
  }

  private JSONObject seat(StandInServer.Call call) throws Exception {
    Table table = table(call.body.optString("roomId"));
    if (repeated(call)) return snapshot(table, call.user);
    int number = freeSeat(table, call);
    long buyIn = call.body.optLong("buyIn");
    checkBuyIn(buyIn, 0);
    String userId = call.user.getString("id");
    server.credit(userId, -buyIn);
    record(userId, "Entrada en " + table.name, -buyIn);
    Seat seat = new Seat();
    seat.userId = userId;
    seat.name = call.user.optString("name");
    seat.chips = buyIn;
    seat.sittingOut = !table.phase.equals("waiting");
    seat.folded = seat.sittingOut;
    table.seats[number] = seat;
    server.clubTools.seat(userId, table.id, table.name);
    table.reservations.remove(number);
    table.version++;
    if (table.phase.equals("waiting")) startHand(table, System.currentTimeMillis());
    return snapshot(table, call.user);
  }

  private static void checkBuyIn(long amount, long stack) throws StandInServer.Refusal {
    if (amount < 1 || stack + amount > MAX_BUY_IN || stack == 0 && amount < MIN_BUY_IN) {
      throw new StandInServer.Refusal(400, "BAD_BUY_IN",
          "La compra debe dejarte entre " + MIN_BUY_IN + " y " + MAX_BUY_IN + " fichas en la mesa.");
    }
  }

  private JSONObject buy(StandInServer.Call call) throws Exception {
    Table table = table(call.body.optString("roomId"));
    if (repeated(call)) return snapshot(table, call.user);
    int number = seatOf(table, call.user.getString("id"));
    if (number < 0) throw new StandInServer.Refusal(409, "NOT_SEATED", "Siéntate antes de comprar fichas.");
    Seat seat = table.seats[number];
    long amount = call.body.optLong("amount");
    checkBuyIn(amount, seat.chips + seat.bet);
    server.credit(seat.userId, -amount);
    record(seat.userId, "Compra en " + table.name, -amount);
    seat.chips += amount;
    table.version++;
    return snapshot(table, call.user);
  }

  private JSONObject chat(StandInServer.Call call) throws Exception {
    Table table = table(call.body.optString("roomId"));
    String text = call.body.optString("text").trim();
    if (text.isEmpty() || text.length() > 160) throw new StandInServer.Refusal(400, "BAD_CHAT", "Escribe un mensaje de hasta 160 caracteres.");
    table.chat.put(new JSONObject().put("id", ++table.chatId).put("userId", call.user.getString("id"))
        .put("name", call.user.optString("name")).put("text", text));
    while (table.chat.length() > 20) table.chat.remove(0);
    table.version++;
    return snapshot(table, call.user);
  }

  private JSONObject leave(StandInServer.Call call) throws Exception {
    Table table = table(call.body.optString("roomId"));
    int number = seatOf(table, call.user.getString("id"));
    if (number >= 0) {
      Seat seat = table.seats[number];
      long now = System.currentTimeMillis();
      server.credit(seat.userId, seat.chips);
      record(seat.userId, "Salida de " + table.name, seat.chips);
      seat.chips = 0;
      seat.left = true;
      server.clubTools.seat(seat.userId, null, null);
      table.version++;
      // The chips committed to a hand in play stay in its pot until it is settled.
      if (isPlaying(table) && !seat.folded) {
        if (number == table.turn) apply(table, number, "fold", 0, null, now);
        else if (inHand(table) == 2) { seat.folded = true; finish(table, "fold", now); }
        else seat.folded = true;
      }
      if (!isPlaying(table)) removeLeft(table);
      if (seated(table) < 2 && !isPlaying(table)) table.phase = "waiting";
    }
    return snapshot(table, call.user);
  }

  private static void removeLeft(Table table) {
    for (int i = 0; i < 6; i++) if (table.seats[i] != null && table.seats[i].left) table.seats[i] = null;
  }

  private void record(String userId, String text, long amount) throws Exception {
    history.computeIfAbsent(userId, id -> new JSONArray()).put(new JSONObject().put("at", System.currentTimeMillis())
        .put("text", text).put("amount", amount).put("balance", server.wallet(userId)));
  }

  private static boolean isPlaying(Table table) {
    return table.phase.equals("betting") || table.phase.equals("draw");
  }

  private static int seated(Table table) {
    int count = 0;
    for (Seat seat : table.seats) if (seat != null && !seat.left && seat.chips > 0) count++;
    return count;
  }

  // The hand.

  private void tick(Table table, long now) throws Exception {
    table.reservedUntil.entrySet().removeIf(held -> {
      boolean over = held.getValue() < now;
      if (over) table.reservations.remove(held.getKey());
      return over;
    });
    if (isPlaying(table) && table.turn >= 0 && now > deadline(table)) {
      Seat seat = table.seats[table.turn];
      seat.reserve = 0;
      if (table.phase.equals("draw")) apply(table, table.turn, "draw", 0, new JSONArray(), now);
      else apply(table, table.turn, seat.bet == table.currentBet ? "check" : "fold", 0, null, now);
    }
    if (table.phase.equals("finished") && now - table.finishedAt >= NEXT_HAND_MS) {
      if (seated(table) >= 2) startHand(table, now);
      else { table.phase = "waiting"; table.version++; }
    }
  }

  private static long regularDeadline(Table table) {
    return table.turnStarted + TURN_MS;
  }

  private static long deadline(Table table) {
    return regularDeadline(table) + table.seats[table.turn].reserve;
  }

  private void startHand(Table table, long now) throws Exception {
    removeLeft(table);
    if (seated(table) < 2) return;
    table.hand++;
    table.version++;
    table.startedAt = now;
    table.result = null;
    table.events = new JSONArray();
    table.board = new ArrayList<>();
    table.deck = new ArrayList<>();
    for (char rank : RANKS.toCharArray()) {
      for (char suit : "SHDC".toCharArray()) {
        String shown = rank == 'T' ? "10" : String.valueOf(rank);
        table.deck.add(new JSONObject().put("id", shown + suit + "-" + table.hand + "-" + UUID.randomUUID().toString().substring(0, 4))
            .put("rank", shown).put("suit", String.valueOf(suit)));
      }
    }
    Collections.shuffle(table.deck);
    table.pot = 0;
    for (Seat seat : table.seats) {
      if (seat == null) continue;
      seat.bet = seat.committed = 0;
      seat.allIn = seat.acted = seat.drew = seat.shown = false;
      seat.sittingOut = seat.chips <= 0;
      seat.folded = seat.sittingOut;
      seat.cards = new ArrayList<>();
      seat.drawChanges = new JSONArray();
      seat.drawCounts = new JSONArray();
    }
    table.dealer = next(table, table.dealer);
    for (int card = 0; card < table.privateCards; card++) {
      for (int i = 1; i <= 6; i++) {
        Seat seat = table.seats[(table.dealer + i) % 6];
        if (seat != null && !seat.folded) seat.cards.add(table.deck.remove(0));
      }
    }
    for (Seat seat : table.seats) if (seat != null) seat.initial = new ArrayList<>(seat.cards);
    int small = next(table, table.dealer), big = next(table, small);
    table.currentBet = 0;
    post(table, small, BIG_BLIND / 2);
    post(table, big, BIG_BLIND);
    table.currentBet = BIG_BLIND;
    table.minRaise = BIG_BLIND;
    table.street = 0;
    table.drawRound = -1;
    table.phase = "betting";
    first(table, big, now);
  }

  /** The turn goes to the first seat after from that has to act; none means the stage is over. */
  private void first(Table table, int from, long now) throws Exception {
    int first = pending(table, from);
    if (first < 0) stage(table, now);
    else turn(table, first, now);
  }

  private static void post(Table table, int number, long amount) {
    Seat seat = table.seats[number];
    long paid = Math.min(amount, seat.chips);
    seat.chips -= paid;
    seat.bet += paid;
    seat.committed += paid;
    table.pot += paid;
    seat.allIn = seat.chips == 0;
  }

  /** The next seat after from that is still in the hand (-1 if none). */
  private static int next(Table table, int from) {
    for (int i = 1; i <= 6; i++) {
      int number = ((from < 0 ? -1 : from) + i + 6) % 6;
      Seat seat = table.seats[number];
      if (seat != null && !seat.folded && !seat.sittingOut) return number;
    }
    return -1;
  }

  private static void turn(Table table, int number, long now) {
    table.turn = number;
    table.turnStarted = now;
  }

  private JSONObject action(StandInServer.Call call) throws Exception {
    Table table = table(call.body.optString("roomId"));
    if (repeated(call)) return snapshot(table, call.user);
    int number = seatOf(table, call.user.getString("id"));
    if (number < 0 || number != table.turn || !isPlaying(table)) throw new StandInServer.Refusal(409, "NOT_YOUR_TURN", "No es tu turno.");
    if (call.body.has("handNumber") && call.body.optLong("handNumber") != table.hand) {
      throw new StandInServer.Refusal(409, "STALE_HAND", "Esa mano ya terminó.");
    }
    apply(table, number, call.body.optString("action"), call.body.optLong("amount"), call.body.optJSONArray("indices"),
        System.currentTimeMillis());
    return snapshot(table, call.user);
  }

  private void apply(Table table, int number, String action, long total, JSONArray indices, long now) throws Exception {
    Seat seat = table.seats[number];
    // Time past the regular turn comes out of the player's reserve.
    seat.reserve = Math.max(0, seat.reserve - Math.max(0, now - regularDeadline(table)));
    if (table.phase.equals("draw")) {
      if (!action.equals("draw")) throw new StandInServer.Refusal(409, "DRAW_NOW", "Ahora toca cambiar cartas.");
      draw(table, seat, indices == null ? new JSONArray() : indices);
    } else {
      long owed = table.currentBet - seat.bet, before = seat.bet;
      switch (action) {
        case "fold":
          seat.folded = true;
          break;
        case "check":
          if (owed > 0) throw new StandInServer.Refusal(409, "MUST_CALL", "Debes igualar o retirarte.");
          break;
        case "call":
          if (owed <= 0) throw new StandInServer.Refusal(409, "NOTHING_TO_CALL", "No hay apuesta que igualar.");
          post(table, number, owed);
          break;
        case "raise":
          long most = seat.bet + seat.chips;
          if (total > most || total <= table.currentBet || total < table.currentBet + table.minRaise && total != most) {
            throw new StandInServer.Refusal(409, "BAD_RAISE", "La subida debe ser de " + (table.currentBet + table.minRaise)
                + " a " + most + " fichas.");
          }
          table.minRaise = Math.max(table.minRaise, total - table.currentBet);
          table.currentBet = total;
          post(table, number, total - seat.bet);
          for (Seat other : table.seats) if (other != null) other.acted = false;
          break;
        default:
          throw new StandInServer.Refusal(400, "BAD_ACTION", "Acción desconocida.");
      }
      seat.acted = true;
      event(table, now).put("type", "action").put("action", action).put("seat", number)
          .put("amount", seat.bet - before).put("total", seat.bet).put("pot", table.pot);
    }
    afterAction(table, now);
  }

  private void draw(Table table, Seat seat, JSONArray indices) throws Exception {
    if (indices.length() > table.maxDraw) throw new StandInServer.Refusal(400, "TOO_MANY", "Puedes cambiar hasta " + table.maxDraw + " cartas.");
    JSONArray slots = new JSONArray(), fresh = new JSONArray();
    Set<Integer> used = new HashSet<>();
    for (int i = 0; i < indices.length(); i++) {
      int slot = indices.optInt(i, -1);
      if (slot < 0 || slot >= seat.cards.size() || !used.add(slot)) throw new StandInServer.Refusal(400, "BAD_CARD", "Elige cartas de tu mano.");
      JSONObject card = table.deck.remove(0);
      seat.cards.set(slot, card);
      slots.put(slot);
      fresh.put(card);
    }
    seat.drew = true;
    JSONObject event = event(table, System.currentTimeMillis()).put("type", "draw-choice").put("round", table.drawRound)
        .put("seat", seatOf(table, seat.userId)).put("count", indices.length());
    seat.drawChanges.put(new JSONObject().put("round", table.drawRound).put("indices", slots).put("cards", fresh)
        .put("eventId", event.getLong("id")));
    seat.drawCounts.put(new JSONObject().put("round", table.drawRound).put("count", indices.length()));
  }

  private JSONObject event(Table table, long now) throws Exception {
    JSONObject event = new JSONObject().put("id", ++table.eventId).put("at", now).put("handNumber", table.hand);
    table.events.put(event);
    while (table.events.length() > 30) table.events.remove(0);
    table.version++;
    return event;
  }

  private int inHand(Table table) {
    int count = 0;
    for (Seat seat : table.seats) if (seat != null && !seat.folded && !seat.sittingOut) count++;
    return count;
  }

  /** Moves the turn on, or the hand to its next stage. */
  private void afterAction(Table table, long now) throws Exception {
    if (inHand(table) == 1) finish(table, "fold", now);
    else first(table, table.turn, now);
  }

  /** The next seat that still has to act in this round, or -1 when the round is complete. */
  private static int pending(Table table, int from) {
    for (int i = 1; i <= 6; i++) {
      int number = (from + i) % 6;
      Seat seat = table.seats[number];
      if (seat == null || seat.folded || seat.sittingOut) continue;
      if (table.phase.equals("draw") ? !seat.drew : !seat.allIn && (!seat.acted || seat.bet < table.currentBet)) return number;
    }
    return -1;
  }

  /** After a betting round: a board card, then the round's draw or the next betting round; the showdown at the end. */
  private void stage(Table table, long now) throws Exception {
    boolean betting = table.phase.equals("betting");
    if (betting) {
      for (Seat seat : table.seats) if (seat != null) { seat.bet = 0; seat.acted = false; }
      table.currentBet = 0;
      table.minRaise = BIG_BLIND;
      if (table.board.size() == 3) { finish(table, "showdown", now); return; }
      JSONObject card = table.deck.remove(0);
      table.board.add(card);
      event(table, now).put("type", "board-reveal").put("street", table.board.size()).put("cardId", card.getString("id"));
    }
    int able = 0;
    for (Seat seat : table.seats) if (seat != null && !seat.folded && !seat.sittingOut && !seat.allIn) able++;
    if (betting && table.street < table.drawRounds) {
      table.drawRound = table.street;
      table.phase = "draw";
      for (Seat seat : table.seats) if (seat != null) seat.drew = false;
    } else {
      table.street++;
      table.phase = "betting";
      table.drawRound = -1;
      // Nobody left to bet against: the board runs out.
      if (able < 2) { stage(table, now); return; }
    }
    first(table, table.dealer, now);
  }

  private void finish(Table table, String reason, long now) throws Exception {
    table.phase = "finished";
    table.finishedAt = now;
    table.turn = -1;
    List<Integer> live = new ArrayList<>();
    for (int i = 0; i < 6; i++) if (table.seats[i] != null && !table.seats[i].folded && !table.seats[i].sittingOut) live.add(i);
    boolean showdown = reason.equals("showdown");
    Map<Integer, Long> scores = new HashMap<>();
    for (int i : live) {
      scores.put(i, showdown ? score(table.seats[i].cards, table.board) : 0);
      table.seats[i].shown = showdown;
    }
    // Pots by commitment level: each level is shared by those who put that much in.
    List<Long> levels = new ArrayList<>();
    for (Seat seat : table.seats) if (seat != null && seat.committed > 0 && !levels.contains(seat.committed)) levels.add(seat.committed);
    Collections.sort(levels);
    JSONArray pots = new JSONArray();
    Map<String, Long> won = new LinkedHashMap<>(), fees = new HashMap<>();
    JSONArray refunds = new JSONArray();
    long below = 0;
    for (long level : levels) {
      long amount = 0;
      List<Integer> eligible = new ArrayList<>();
      int contributors = 0;
      for (int i = 0; i < 6; i++) {
        Seat seat = table.seats[i];
        if (seat == null) continue;
        amount += Math.max(0, Math.min(seat.committed, level) - below);
        if (seat.committed >= level) contributors++;
        if (seat.committed >= level && live.contains(i)) eligible.add(i);
      }
      below = level;
      // What a player who left put in beyond everyone still in the hand goes to those still in.
      if (eligible.isEmpty()) eligible.addAll(live);
      if (amount == 0) continue;
      long best = eligible.stream().map(scores::get).max(Comparator.naturalOrder()).orElse(0L);
      List<Integer> winners = new ArrayList<>();
      for (int i : eligible) if (scores.get(i) == best) winners.add(i);
      // A level only one player reached was never called: it goes back to that player.
      boolean refund = contributors == 1;
      // The club takes its fee from every other pot: the game commission percent (Tipos de cambio).
      long fee = refund ? 0 : server.rates.commission().multiply(BigDecimal.valueOf(amount)).movePointLeft(2).longValue();
      JSONArray ids = new JSONArray();
      for (int w = 0; w < winners.size(); w++) {
        Seat seat = table.seats[winners.get(w)];
        long share = (amount - fee) / winners.size() + (w == 0 ? (amount - fee) % winners.size() : 0);
        fees.merge(seat.userId, fee / winners.size() + (w == 0 ? fee % winners.size() : 0), Long::sum);
        seat.chips += share;
        if (refund) refunds.put(new JSONObject().put("playerId", seat.userId).put("name", seat.name).put("amount", share));
        else won.merge(seat.userId, share, Long::sum);
        ids.put(seat.userId);
      }
      pots.put(new JSONObject().put("amount", amount).put("grossAmount", amount).put("netAmount", amount - fee)
          .put("kind", refund ? "refund" : pots.length() == 0 ? "main" : "side").put("winnerIds", ids));
    }
    JSONArray winners = new JSONArray();
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, Long> entry : won.entrySet()) {
      int number = -1;
      for (int i = 0; i < 6; i++) if (table.seats[i] != null && table.seats[i].userId.equals(entry.getKey())) number = i;
      Seat seat = table.seats[number];
      winners.put(new JSONObject().put("playerId", seat.userId).put("name", seat.name).put("amount", entry.getValue()));
      if (text.length() > 0) text.append(" · ");
      text.append("Gana ").append(seat.name).append(" ").append(entry.getValue())
          .append(showdown ? " con " + NAMES[(int) (scores.get(number) >> 20)] : "");
    }
    table.pot = 0;
    // The club's reports count the hand: each player's result is what came back less what went in.
    JSONArray played = new JSONArray();
    for (Seat seat : table.seats) {
      if (seat == null || seat.committed == 0) continue;
      long back = won.getOrDefault(seat.userId, 0L);
      for (int r = 0; r < refunds.length(); r++) {
        if (seat.userId.equals(refunds.getJSONObject(r).getString("playerId"))) back += refunds.getJSONObject(r).getLong("amount");
      }
      played.put(new JSONObject().put("id", seat.userId).put("name", seat.name).put("net", back - seat.committed)
          .put("fee", fees.getOrDefault(seat.userId, 0L)).put("won", won.containsKey(seat.userId)));
    }
    server.clubTools.hand(table.id, table.name, table.variant, played);
    removeLeft(table);
    table.result = new JSONObject().put("reason", reason).put("text", text.toString()).put("winners", winners).put("refunds", refunds)
        .put("pots", pots);
    event(table, now).put("type", "finish");
  }

  // A plain poker ranking: the best five of the player's cards and the board.

  static final String[] NAMES = {"Carta alta", "Pareja", "Doble pareja", "Trío", "Escalera", "Color", "Full",
      "Póker", "Escalera de color"};

  /** Category in the bits above 20, then up to five rank values of four bits each. */
  static long score(List<JSONObject> cards, List<JSONObject> board) {
    List<JSONObject> all = new ArrayList<>(cards);
    all.addAll(board);
    long best = -1;
    int n = all.size(), size = Math.min(5, n);
    for (int mask = 0; mask < 1 << n; mask++) {
      if (Integer.bitCount(mask) != size) continue;
      List<JSONObject> five = new ArrayList<>();
      for (int i = 0; i < n; i++) if ((mask & 1 << i) != 0) five.add(all.get(i));
      best = Math.max(best, rank(five));
    }
    return best;
  }

  private static long rank(List<JSONObject> five) {
    int[] counts = new int[15];
    for (JSONObject card : five) counts[value(card)]++;
    List<Integer> order = new ArrayList<>();
    for (int v = 14; v >= 2; v--) if (counts[v] > 0) order.add(v);
    order.sort((a, b) -> counts[b] != counts[a] ? counts[b] - counts[a] : b - a);
    boolean flush = five.size() == 5, straight = order.size() == 5 && order.get(0) - order.get(4) == 4;
    for (JSONObject card : five) flush &= card.optString("suit").equals(five.get(0).optString("suit"));
    if (order.size() == 5 && order.get(0) == 14 && order.get(1) == 5) { straight = true; order.remove(0); order.add(1); }
    int top = counts[order.get(0)], second = order.size() > 1 ? counts[order.get(1) == 1 ? 14 : order.get(1)] : 0;
    int category = straight && flush ? 8 : top == 4 ? 7 : top == 3 && second == 2 ? 6 : flush ? 5 : straight ? 4
        : top == 3 ? 3 : top == 2 && second == 2 ? 2 : top == 2 ? 1 : 0;
    long score = 0;
    for (int i = 0; i < 5; i++) score = score << 4 | (i < order.size() ? order.get(i) : 0);
    return (long) category << 20 | score;
  }

  private static int value(JSONObject card) {
    String rank = card.optString("rank");
    return rank.equals("10") ? 10 : RANKS.indexOf(rank) + 2;
  }

  // What each viewer sees.

  private JSONObject room(Table table, String viewer, long now) throws Exception {
    int own = viewer == null ? -1 : seatOf(table, viewer);
    boolean playing = isPlaying(table);
    Seat turnSeat = playing && table.turn >= 0 ? table.seats[table.turn] : null;
    JSONObject room = new JSONObject().put("id", table.id).put("name", table.name).put("variant", table.variant)
        .put("gameRulesVersion", 2).put("version", table.version).put("handNumber", table.hand)
        .put("handStartedAt", table.startedAt).put("phase", table.phase).put("street", table.street)
        .put("mode", own >= 0 ? "player" : "spectator").put("turnSeconds", TURN_MS / 1000)
        .put("pot", table.pot).put("board", new JSONArray(table.board))
        .put("rules", new JSONObject().put("maxPlayers", 6).put("bigBlind", BIG_BLIND)
            .put("minBuyIn", MIN_BUY_IN).put("maxBuyIn", MAX_BUY_IN))
        .put("reservations", reservations(table)).put("seatBlockedReason", "").put("chat", table.chat)
        .put("events", table.hand > 0 ? table.events : new JSONArray());
    if (table.dealer >= 0 && table.seats[table.dealer] != null) room.put("dealerId", table.seats[table.dealer].userId);
    if (turnSeat != null) {
      room.put("turnPlayerId", turnSeat.userId).put("regularTurnDeadlineAt", regularDeadline(table))
          .put("turnDeadlineAt", deadline(table));
    }
    if (table.result != null) room.put("result", table.result);
    if (table.phase.equals("draw")) room.put("draw", new JSONObject().put("round", table.drawRound).put("maxCards", table.maxDraw));
    boolean mine = own >= 0 && own == table.turn && playing;
    Seat me = own >= 0 ? table.seats[own] : null;
    long owed = me == null ? 0 : Math.max(0, table.currentBet - me.bet);
    boolean betting = mine && table.phase.equals("betting");
    room.put("myTurn", mine).put("toCall", owed)
        .put("minRaiseTo", table.currentBet + table.minRaise).put("maxRaiseTo", me == null ? 0 : me.bet + me.chips)
        .put("can", new JSONObject().put("seat", own < 0 && reservedFor(table, viewer) != -2)
            .put("fold", betting).put("check", betting && owed == 0).put("call", betting && owed > 0)
            .put("raise", betting && me.chips > owed).put("draw", mine && table.phase.equals("draw"))
            .put("buy", me != null));
    if (me != null) room.put("meId", me.userId).put("myTurnGraceRemainingMs", me.reserve);
    JSONArray players = new JSONArray();
    for (int i = 0; i < 6; i++) {
      Seat seat = table.seats[i];
      if (seat == null) continue;
      boolean open = i == own || seat.shown && table.phase.equals("finished");
      JSONArray cards = new JSONArray();
      for (JSONObject card : seat.cards) cards.put(open ? card : JSONObject.NULL);
      JSONObject player = new JSONObject().put("id", seat.userId).put("userId", seat.userId).put("name", seat.name)
          .put("seat", i).put("chips", seat.chips).put("bet", seat.bet).put("folded", seat.folded && !seat.sittingOut)
          .put("allIn", seat.allIn).put("sittingOut", seat.sittingOut).put("cards", cards)
          .put("drawCounts", seat.drawCounts).put("turnGraceRemainingMs", seat.reserve);
      if (i == own) player.put("initialCards", new JSONArray(seat.initial)).put("drawChanges", seat.drawChanges);
      players.put(player);
    }
    return room.put("players", players);
  }

  /** The seat held for the viewer (-1 none), or -2 when the viewer may not take one. */
  private static int reservedFor(Table table, String viewer) {
    for (Map.Entry<Integer, String> held : table.reservations.entrySet()) if (held.getValue().equals(viewer)) return held.getKey();
    return viewer == null ? -2 : -1;
  }

  private static JSONArray reservations(Table table) throws Exception {
    JSONArray list = new JSONArray();
    for (Map.Entry<Integer, String> held : table.reservations.entrySet()) {
      list.put(new JSONObject().put("seat", held.getKey()).put("userId", held.getValue()));
    }
    return list;
  }
}
