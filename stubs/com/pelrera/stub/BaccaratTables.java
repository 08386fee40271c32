/*
 * Stand-in for the game server's shared baccarat tables (not the real server): tables, seats and
 * hands in memory, played from what the app sends. A hand: when two players sit, a countdown
 * (system property standin.baccarat.countdownMs, default 15 s), then one card face up per player
 * until the first J, Q or K makes the bank; the bank offers, the others cover in turn or decline,
 * the first to cover is the Point; two cards each, the bank offers a card or turns over with 8 or
 * 9, the Point draws, stays or turns over with 8 or 9, the bank may take a third card; totals mod
 * 10 decide, a tie deals again, chips move through StandInServer's wallets. A bank win waits for
 * the bank to collect or keep the pot for the next offer. Writes answer a receipt with the room's
 * new version; a requestId seen before gets the same answer again.
 */
package com.pelrera.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BaccaratTables {
  static final int SEAT_LIMIT = 12;
  private static final String[] RANKS = {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
  private static final long TURN_MS = 30_000, RESERVE_MS = 60_000, SELECTION_STEP_MS = 900;
  private static final long IDLE_MS = 30 * 60_000;
  private final long countdownMs = Long.getLong("standin.baccarat.countdownMs", 15_000);
  private final long resultMs = Long.getLong("standin.baccarat.resultMs", 4_000);
  private final StandInServer server;
  private final List<Room> rooms = new ArrayList<>();
  private final Map<String, JSONObject> answers = new HashMap<>();
  private final Map<String, Long> orderVersions = new HashMap<>(Map.of("permanent", 1L, "temporary", 1L));

  private static final class Seat {
    final String userId, occupancyId = UUID.randomUUID().toString();
    boolean exitAfterHand;

    Seat(String userId) {
      this.userId = userId;
    }
  }

  private static final class Room {
    final String id = UUID.randomUUID().toString();
    String name, lifetime, phase = "waiting", roundId = "";
    final boolean playerCreated;
    int capacity, bankSeat = -1, incumbentBankSeat = -1, pointSeat = -1, turnSeat = -1;
    long min, max, version = 1, lastActivity, countdownEndsAt, turnStartedAt, finishedAt;
    boolean unlimited, pointStayed, pointDecided;
    Seat[] seats;
    final List<Integer> bankOrder = new ArrayList<>(), coverQueue = new ArrayList<>();
    // The hand: offer, covered parts by seat, cards as rank * 4 + suit.
    long dealNumber, offered, covered, carried;
    final Map<Integer, Long> parts = new LinkedHashMap<>();
    final List<Integer> deck = new ArrayList<>(), bankCards = new ArrayList<>(), pointCards = new ArrayList<>();
    int pointThird = -1;
    JSONArray selection;
    JSONObject result, bankPrize;

    Room(boolean playerCreated) {
      this.playerCreated = playerCreated;
    }

    int seated() {
      int count = 0;
      for (Seat seat : seats) if (seat != null) count++;
      return count;
    }

    int seatOf(String userId) {
      for (int i = 0; i < capacity; i++) if (seats[i] != null && seats[i].userId.equals(userId)) return i;
      return -1;
    }
  }

  BaccaratTables(StandInServer server) {
    this.server = server;
    server.location.seats("baccarat", id -> {
      List<String> seated = new ArrayList<>();
      for (Room room : rooms) {
        for (Seat seat : room.id.equals(id) ? room.seats : new Seat[0]) if (seat != null) seated.add(seat.userId);
      }
      return seated;
    });
    try {
      server.capabilities.put("baccaratSeatLimit", SEAT_LIMIT).put("baccaratUnlimitedBet", true);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    server.route("GET /api/baccarat/table", this::frame);
    server.route("POST /api/baccarat/watch", call -> write(call, () -> {
      Room room = room(call.body.getString("roomId"));
      if (room.seatOf(userId(call)) < 0) server.seating.checkPin("baccarat", room.id, userId(call));
      return receipt("watch", room);
    }));
    server.route("POST /api/baccarat/join", call -> write(call, () -> join(call)));
    server.route("POST /api/baccarat/stand", call -> write(call, () -> stand(call)));
    server.route("POST /api/baccarat/action", call -> write(call, () -> action(call)));
    server.route("POST /api/baccarat/create", call -> write(call, () -> save(call, null)));
    server.route("POST /api/baccarat/edit", call -> write(call, () -> save(call, managed(call, false))));
    server.route("POST /api/baccarat/delete", call -> write(call, () -> {
      Room room = managed(call, true);
      rooms.remove(room);
      return receipt("delete", room);
    }));
    server.route("POST /api/baccarat/order", call -> write(call, () -> order(call)));
    server.seating.twins.put("baccarat", this::twin);
  }

  private interface Write {
    JSONObject run() throws Exception;
  }

  /** Runs a write once per requestId; the same requestId gets the first answer again. */
  private JSONObject write(StandInServer.Call call, Write write) throws Exception {
    String requestId = call.body.optString("requestId");
    if (!requestId.isEmpty() && answers.containsKey(requestId)) return answers.get(requestId);
    tick();
    JSONObject answer = write.run();
    if (!requestId.isEmpty()) answers.put(requestId, answer);
    return answer;
  }

  private static String userId(StandInServer.Call call) throws JSONException {
    return call.user.getString("id");
  }

  private boolean manager(StandInServer.Call call) {
    return List.of("owner", "admin").contains(call.user.optString("role"));
  }

  private Room room(String id) throws StandInServer.Refusal {
    for (Room room : rooms) if (room.id.equals(id)) return room;
    throw new StandInServer.Refusal(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
  }

  private JSONObject receipt(String action, Room room) throws JSONException {
    return new JSONObject().put("receipt", new JSONObject().put("action", action)
        .put("roomId", room.id).put("version", room.version));
  }

  private void changed(Room room) {
    room.version++;
    room.lastActivity = System.currentTimeMillis();
  }

  private static void expect(Room room, StandInServer.Call call) throws StandInServer.Refusal {
    if (call.body.has("expectedVersion") && call.body.optLong("expectedVersion") != room.version) {
      throw new StandInServer.Refusal(409, "STALE_VERSION", "La mesa cambió. Revisa la jugada y vuelve a intentarlo.");
    }
  }

  // Tables: create, edit, delete, order.

  private Room managed(StandInServer.Call call, boolean empty) throws Exception {
    Room room = room(call.body.getString("roomId"));
    if (!manager(call)) throw new StandInServer.Refusal(403, "FORBIDDEN", "Sólo quien administra la Unión gestiona sus mesas.");
    expect(room, call);
    if (room.seated() > 0) throw new StandInServer.Refusal(409, "TABLE_BUSY", "Hay jugadores sentados.");
    return room;
  }

  private JSONObject save(StandInServer.Call call, Room room) throws Exception {
    JSONObject body = call.body;
    String name = body.getString("name").trim();
    int capacity = body.getInt("capacity");
    long min = body.getLong("minBetUnits");
    boolean unlimited = body.optBoolean("unlimitedBet");
    long max = unlimited ? min : body.getLong("maxBetUnits");
    String pin = body.optString("tablePin");
    if (name.isEmpty() || name.length() > 80 || capacity < 2 || capacity > SEAT_LIMIT || min < 1 || max < min
        || !pin.isEmpty() && !pin.matches("\\d{4}")) {
      throw new StandInServer.Refusal(400, "BAD_TABLE", "Revisa el nombre, los asientos y los importes.");
    }
    if (room == null) {
      room = new Room(!manager(call));
      if (!pin.isEmpty()) server.seating.lock("baccarat", room.id, pin, userId(call));
      room.seats = new Seat[capacity];
      rooms.add(room);
    } else {
      room.seats = new Seat[capacity];
    }
    room.name = name;
    room.capacity = capacity;
    room.min = min;
    room.max = max;
    room.unlimited = unlimited;
    // Only who manages the Union keeps a table for good.
    room.lifetime = manager(call) && "permanent".equals(body.optString("lifetime")) ? "permanent" : "temporary";
    changed(room);
    return receipt(body.has("roomId") ? "edit" : "create", room);
  }

  /** Moves a table before or after another of its group; the group's order version rises. */
  private JSONObject order(StandInServer.Call call) throws Exception {
    if (!manager(call)) throw new StandInServer.Refusal(403, "FORBIDDEN", "Sólo quien administra la Unión ordena sus mesas.");
    Room moved = room(call.body.getString("roomId"));
    Room reference = room(call.body.getString("referenceRoomId"));
    String group = "temporary".equals(moved.lifetime) ? "temporary" : "permanent";
    if (call.body.optLong("expectedOrderVersion", -1) != orderVersions.get(group)) {
      throw new StandInServer.Refusal(409, "STALE_ORDER", "El orden de las mesas cambió. Vuelve a intentarlo.");
    }
    rooms.remove(moved);
    rooms.add(rooms.indexOf(reference) + (call.body.optBoolean("before") ? 0 : 1), moved);
    orderVersions.merge(group, 1L, Long::sum);
    return new JSONObject().put("receipt", new JSONObject().put("action", "order")
        .put("roomId", moved.id).put("version", orderVersions.get(group)));
  }

  // Seats.

  /** The seating queue's twin of a full table: same terms, the waiting players seated. */
  private String twin(String sourceRoomId, List<JSONObject> entries) throws Exception {
    Room source = room(sourceRoomId);
    Room twin = new Room(source.playerCreated);
    twin.name = source.name + " · gemela";
    twin.lifetime = "temporary";
    twin.capacity = source.capacity;
    twin.min = source.min;
    twin.max = source.max;
    twin.unlimited = source.unlimited;
    twin.seats = new Seat[twin.capacity];
    for (int i = 0; i < entries.size(); i++) twin.seats[i] = new Seat(entries.get(i).getString("userId"));
    twin.phase = "countdown";
    twin.countdownEndsAt = System.currentTimeMillis() + countdownMs;
    rooms.add(twin);
    changed(twin);
    return twin.id;
  }

  private JSONObject join(StandInServer.Call call) throws Exception {
    Room room = room(call.body.getString("roomId"));
    String user = userId(call);
    if (room.seatOf(user) >= 0) throw new StandInServer.Refusal(409, "ALREADY_SEATED", "Ya estás sentado en esta mesa.");
    server.seating.checkPin("baccarat", room.id, user);
    expect(room, call);
    Object wanted = call.body.opt("seat");
    int seat = "auto".equals(wanted) ? Arrays.asList(room.seats).indexOf(null) : call.body.getInt("seat");
    if (seat < 0 && room.seated() == room.capacity) {
      StandInServer.Refusal full = new StandInServer.Refusal(409, "TABLE_SEATING_FULL", "La mesa está completa.");
      full.body.put("definitive", true);
      throw full;
    }
    if (seat < 0 || seat >= room.capacity || room.seats[seat] != null) {
      throw new StandInServer.Refusal(409, "SEAT_TAKEN", "Esa silla ya está ocupada.");
    }
    if (server.wallet(user) < room.min) {
      throw new StandInServer.Refusal(409, "INSUFFICIENT_FUNDS", "Para sentarte hace falta saldo Para jugar.");
    }
    room.seats[seat] = new Seat(user);
    if ("waiting".equals(room.phase) && room.seated() >= 2) {
      room.phase = "countdown";
      room.countdownEndsAt = System.currentTimeMillis() + countdownMs;
    }
    changed(room);
    return receipt("join", room);
  }

  private JSONObject stand(StandInServer.Call call) throws Exception {
    Room room = room(call.body.getString("roomId"));
    int seat = ownSeat(room, call);
    expect(room, call);
    boolean leave = call.body.getBoolean("standAfterHand");
    room.seats[seat].exitAfterHand = leave;
    // A seat with nothing at stake in this hand is freed at once.
    if (leave && !atStake(room, seat)) free(room, seat);
    changed(room);
    return receipt("stand", room);
  }

  private int ownSeat(Room room, StandInServer.Call call) throws Exception {
    int seat = room.seatOf(userId(call));
    if (seat < 0 || !room.seats[seat].occupancyId.equals(call.body.optString("seatOccupancyId"))) {
      throw new StandInServer.Refusal(409, "NOT_SEATED", "Ya no estás sentado en esta mesa.");
    }
    return seat;
  }

  private static boolean atStake(Room room, int seat) {
    boolean hand = List.of("coverage", "cards", "point_choice", "finished").contains(room.phase);
    return room.parts.containsKey(seat) || hand && seat == room.bankSeat
        || "finished".equals(room.phase) && room.bankPrize != null && seat == room.bankSeat;
  }

  private void free(Room room, int seat) {
    room.seats[seat] = null;
    room.coverQueue.remove(Integer.valueOf(seat));
    if (room.seated() < 2 && List.of("countdown", "bank_offer").contains(room.phase)) {
      waiting(room);
    } else if ("bank_offer".equals(room.phase) && seat == room.bankSeat) {
      nextHand(room, false);
    } else if ("coverage".equals(room.phase) && seat == room.turnSeat) {
      nextCover(room);
    }
  }

  private void waiting(Room room) {
    room.phase = "waiting";
    if (room.bankSeat >= 0) room.incumbentBankSeat = room.bankSeat;
    room.bankSeat = room.pointSeat = room.turnSeat = -1;
    room.bankOrder.clear();
    room.roundId = "";
    room.selection = null;
    room.result = null;
  }

  // The hand.

  private void tick() {
    long now = System.currentTimeMillis();
    for (Room room : new ArrayList<>(rooms)) {
      if ("countdown".equals(room.phase) && now >= room.countdownEndsAt) {
        chooseBank(room, now);
        changed(room);
      } else if ("finished".equals(room.phase) && room.bankPrize == null && now >= room.finishedAt + resultMs) {
        if (room.result.optBoolean("tied")) deal(room);
        else nextHand(room, "bank".equals(room.result.optString("outcome")));
        changed(room);
      } else if ("temporary".equals(room.lifetime) && room.seated() == 0 && now - room.lastActivity > IDLE_MS) {
        rooms.remove(room);
      }
    }
  }

  private void shuffle(Room room) {
    room.deck.clear();
    for (int card = 4; card < 56; card++) room.deck.add(card);
    Collections.shuffle(room.deck);
  }

  /** One card face up per player, in rounds, until the first J, Q or K: that player is the bank. */
  private void chooseBank(Room room, long now) {
    shuffle(room);
    room.selection = new JSONArray();
    int bank = -1;
    for (int step = 0; bank < 0; step++) {
      int seat = step % room.capacity;
      if (room.seats[seat] == null) continue;
      int card = room.deck.remove(0);
      room.selection.put(new JSONObject(Map.of("seat", seat, "card", card(card),
          "at", now + (room.selection.length() + 1) * SELECTION_STEP_MS)));
      if (card / 4 >= 11) bank = seat;
    }
    room.bankSeat = bank;
    newRound(room, now + room.selection.length() * SELECTION_STEP_MS);
  }

  private void newRound(Room room, long turnAt) {
    room.bankOrder.clear();
    for (int i = 0; i < room.capacity; i++) {
      int seat = (room.bankSeat + i) % room.capacity;
      if (room.seats[seat] != null) room.bankOrder.add(seat);
    }
    room.roundId = UUID.randomUUID().toString();
    room.dealNumber = room.offered = room.covered = room.carried = 0;
    room.parts.clear();
    room.bankCards.clear();
    room.pointCards.clear();
    room.pointThird = -1;
    room.pointSeat = -1;
    room.pointStayed = room.pointDecided = false;
    room.result = null;
    room.phase = "bank_offer";
    turn(room, room.bankSeat, turnAt);
  }

  private void turn(Room room, int seat, long at) {
    room.turnSeat = seat;
    room.turnStartedAt = at;
  }

  /** After a hand: seats leaving go, the bank stays after a win and passes on otherwise. */
  private void nextHand(Room room, boolean bankStays) {
    int previous = room.bankSeat;
    for (int seat = 0; seat < room.capacity; seat++) {
      if (room.seats[seat] != null && room.seats[seat].exitAfterHand) room.seats[seat] = null;
    }
    room.selection = null;
    if (room.seated() < 2) {
      waiting(room);
      return;
    }
    int bank = bankStays && room.seats[previous] != null ? previous : -1;
    for (int i = 1; bank < 0; i++) {
      int seat = (previous + i) % room.capacity;
      if (room.seats[seat] != null) bank = seat;
    }
    room.incumbentBankSeat = previous;
    room.bankSeat = bank;
    newRound(room, System.currentTimeMillis());
  }

  private JSONObject action(StandInServer.Call call) throws Exception {
    Room room = room(call.body.getString("roomId"));
    int seat = ownSeat(room, call);
    expect(room, call);
    String type = call.body.getString("type");
    if (!actions(room, seat).contains(type)) {
      throw new StandInServer.Refusal(409, "NOT_YOUR_TURN", "Esa jugada no corresponde ahora.");
    }
    String user = room.seats[seat].userId;
    long amount = call.body.optLong("amount");
    switch (type) {
      case "offer":
        if (amount < room.min || amount > offerMax(room, user)) {
          throw new StandInServer.Refusal(409, "BAD_AMOUNT", "La oferta no está dentro de los límites de la mesa.");
        }
        server.credit(user, -amount);
        room.offered = amount;
        coverage(room);
        break;
      case "cover":
        if (amount < 1 || amount > Math.min(room.offered - room.covered, server.wallet(user))) {
          throw new StandInServer.Refusal(409, "BAD_AMOUNT", "Acepta un importe dentro de lo que falta y de tu saldo.");
        }
        server.credit(user, -amount);
        room.parts.merge(seat, amount, Long::sum);
        room.covered += amount;
        if (room.pointSeat < 0) room.pointSeat = seat;
        nextCover(room);
        break;
      case "decline": nextCover(room); break;
      case "offer-card":
        room.phase = "point_choice";
        turn(room, room.pointSeat, System.currentTimeMillis());
        break;
      case "draw":
        room.pointThird = room.deck.remove(0);
        room.pointCards.add(room.pointThird);
        bankLast(room);
        break;
      case "stay":
        room.pointStayed = true;
        bankLast(room);
        break;
      case "bank-draw":
        room.bankCards.add(room.deck.remove(0));
        resolve(room);
        break;
      case "turn-over": case "bank-stand": resolve(room); break;
      case "bank-collect":
        server.credit(user, room.bankPrize.getLong("grossUnits"));
        room.bankPrize = null;
        room.finishedAt = System.currentTimeMillis();
        break;
      default:
        // bank-keep: the whole pot is the next hand's offer, for the others to cover.
        long pot = room.bankPrize.getLong("grossUnits");
        room.bankPrize = null;
        nextHand(room, true);
        if (!"bank_offer".equals(room.phase)) {
          server.credit(user, pot);
          break;
        }
        room.offered = room.carried = pot;
        coverage(room);
    }
    changed(room);
    return receipt("action", room);
  }

  private long offerMax(Room room, String user) {
    return room.unlimited ? server.wallet(user) : Math.min(room.max, server.wallet(user));
  }

  private void coverage(Room room) {
    room.phase = "coverage";
    room.coverQueue.clear();
    for (int seat : room.bankOrder) if (seat != room.bankSeat && room.seats[seat] != null) room.coverQueue.add(seat);
    nextCover(room);
  }

  /** The next player in the bank order decides, until all is covered or everyone had a turn. */
  private void nextCover(Room room) {
    if (room.covered < room.offered && !room.coverQueue.isEmpty()) {
      turn(room, room.coverQueue.remove(0), System.currentTimeMillis());
      return;
    }
    if (room.covered == 0) {
      // Nobody covered: the offer goes back to the bank and the hand is cancelled.
      refund(room, room.bankSeat, room.offered);
      finish(room, "cancelled", new JSONArray().put(prize(room.bankSeat, room.offered)));
      return;
    }
    refund(room, room.bankSeat, room.offered - room.covered);
    room.offered = room.covered;
    deal(room);
  }

  private void refund(Room room, int seat, long units) {
    try {
      if (units > 0 && room.seats[seat] != null) server.credit(room.seats[seat].userId, units);
    } catch (StandInServer.Refusal impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** Two cards each to the bank and the Point; a tie deals again with the same bets. */
  private void deal(Room room) {
    shuffle(room);
    room.bankCards.clear();
    room.pointCards.clear();
    for (int i = 0; i < 2; i++) {
      room.bankCards.add(room.deck.remove(0));
      room.pointCards.add(room.deck.remove(0));
    }
    room.dealNumber++;
    room.pointThird = -1;
    room.pointStayed = room.pointDecided = false;
    room.result = null;
    room.phase = "cards";
    turn(room, room.bankSeat, System.currentTimeMillis());
  }

  private void bankLast(Room room) {
    room.pointDecided = true;
    room.phase = "cards";
    turn(room, room.bankSeat, System.currentTimeMillis());
  }

  private static int total(List<Integer> cards) {
    int total = 0;
    for (int card : cards) total += Math.min(card / 4, 10) % 10;
    return total % 10;
  }

  private void resolve(Room room) throws JSONException {
    int bank = total(room.bankCards), point = total(room.pointCards);
    if (bank == point) {
      finish(room, "tie", new JSONArray());
      room.result.put("tied", true);
    } else if (bank > point) {
      room.bankPrize = new JSONObject().put("seat", room.bankSeat).put("grossUnits", 2 * room.covered).put("pending", true);
      finish(room, "bank", new JSONArray().put(prize(room.bankSeat, 2 * room.covered)));
    } else {
      JSONArray prizes = new JSONArray();
      for (Map.Entry<Integer, Long> part : room.parts.entrySet()) {
        refund(room, part.getKey(), 2 * part.getValue());
        prizes.put(prize(part.getKey(), 2 * part.getValue()));
      }
      finish(room, "point", prizes);
    }
  }

  private static JSONObject prize(int seat, long units) {
    return new JSONObject(Map.of("seat", seat, "units", units));
  }

  private void finish(Room room, String outcome, JSONArray prizes) {
    room.phase = "finished";
    room.turnSeat = -1;
    room.finishedAt = System.currentTimeMillis();
    room.result = new JSONObject(Map.of("outcome", outcome, "confirmed", true, "netPrizes", prizes));
  }

  /** What the seat may do now. */
  private List<String> actions(Room room, int seat) {
    List<String> actions = new ArrayList<>();
    if (seat < 0) return actions;
    actions.add("leave");
    if (seat != room.turnSeat && !("finished".equals(room.phase) && seat == room.bankSeat)) return actions;
    boolean natural = total(room.bankCards) >= 8;
    switch (room.phase) {
      case "bank_offer": actions.add("offer"); break;
      case "coverage": actions.addAll(List.of("cover", "decline")); break;
      case "cards":
        if (!room.pointDecided) actions.add("offer-card");
        if (!room.pointDecided && natural) actions.add("turn-over");
        if (room.pointDecided) actions.addAll(List.of("bank-draw", "bank-stand"));
        break;
      case "point_choice":
        actions.add("draw");
        if (total(room.pointCards) >= 8) actions.addAll(List.of("stay", "turn-over"));
        break;
      case "finished":
        if (room.bankPrize != null) actions.addAll(List.of("bank-collect", "bank-keep"));
        break;
      default:
    }
    return actions;
  }

  // The stream.

  private JSONObject frame(StandInServer.Call call) throws Exception {
    tick();
    String user = userId(call);
    JSONArray list = new JSONArray();
    for (Room room : rooms) {
      boolean manage = manager(call);
      int seated = room.seated();
      list.put(new JSONObject().put("id", room.id).put("name", room.name).put("seated", seated)
          .put("capacity", room.capacity).put("minBetUnits", room.min).put("maxBetUnits", room.max)
          .put("unlimitedBet", room.unlimited).put("unlimitedSupported", true).put("phase", room.phase)
          .put("lifetime", room.lifetime).put("playerCreated", room.playerCreated)
          .put("canEdit", manage && seated == 0).put("canDelete", manage && seated == 0)
          .put("canReorder", manage).put("manageBlockedReason", seated > 0 ? "Hay jugadores sentados." : "")
          .put("requiresPin", server.seating.locked("baccarat", room.id))
          .put("pinUnlocked", server.seating.unlocked("baccarat", room.id, user))
          .put("canWatchWithoutPin", room.seatOf(user) >= 0).put("version", room.version)
          .put("preview", seated > 0 ? view(room, "") : null));
    }
    JSONObject frame = new JSONObject().put("clubId", server.clubId()).put("canCreate", true)
        .put("canManage", manager(call)).put("walletBalance", server.wallet(user))
        .put("unlimitedBetSupported", true).put("permanentOrder", orderVersions.get("permanent"))
        .put("temporaryOrder", orderVersions.get("temporary")).put("rooms", list);
    for (Room room : rooms) {
      if (!room.id.equals(call.query.get("roomId"))) continue;
      if (server.seating.unlocked("baccarat", room.id, user) || room.seatOf(user) >= 0) frame.put("room", view(room, user));
    }
    return frame;
  }

  private static JSONObject card(int card) {
    return new JSONObject(Map.of("rank", RANKS[card / 4], "suit", "SHDC".substring(card % 4, card % 4 + 1)));
  }

  /** Cards of a hand: face up for their owner, the Point's third card for all, every card at the end. */
  private static JSONArray cards(List<Integer> cards, boolean owner, int publicCard, boolean finished) {
    JSONArray list = new JSONArray();
    for (int card : cards) list.put(owner || finished || card == publicCard ? card(card) : JSONObject.NULL);
    return list;
  }

  /** The room as this user sees it ("" = a spectator's preview). */
  private JSONObject view(Room room, String user) throws JSONException {
    int you = room.seatOf(user);
    boolean finished = "finished".equals(room.phase);
    JSONArray players = new JSONArray();
    for (int seat = 0; seat < room.capacity; seat++) {
      Seat taken = room.seats[seat];
      JSONObject who = taken == null ? null : server.user(taken.userId);
      players.put(taken == null ? JSONObject.NULL : new JSONObject().put("userId", taken.userId)
          .put("name", who.getString("name")).put("seat", seat).put("seatOccupancyId", taken.occupancyId)
          .put("connected", true).put("exitAfterHand", taken.exitAfterHand)
          .put("balance", server.wallet(taken.userId)).put("reserveMs", RESERVE_MS));
    }
    JSONObject limits = new JSONObject();
    if ("bank_offer".equals(room.phase) && you >= 0) {
      long max = offerMax(room, user);
      JSONArray suggestions = new JSONArray();
      for (long units : new long[] {room.min, room.min * 2, room.min * 5}) if (units <= max) suggestions.put(units);
      limits.put("bankOffer", new JSONObject().put("min", room.min).put("max", max)
          .put("suggested", Math.min(room.min, max)).put("suggestions", suggestions));
    }
    if ("coverage".equals(room.phase) && you >= 0) {
      long max = Math.min(room.offered - room.covered, server.wallet(user));
      limits.put("cover", new JSONObject().put("min", Math.min(1, max)).put("max", max).put("suggested", max));
    }
    JSONArray parts = new JSONArray();
    for (Map.Entry<Integer, Long> part : room.parts.entrySet()) parts.put(prize(part.getKey(), part.getValue()));
    JSONObject round = room.roundId.isEmpty() ? null : new JSONObject().put("id", room.roundId)
        .put("dealNumber", room.dealNumber).put("turnStartedAt", room.turnStartedAt)
        .put("offeredUnits", room.offered).put("coveredUnits", room.covered)
        .put("carriedOfferUnits", room.carried).put("pointStayed", room.pointStayed)
        .put("parts", parts)
        .put("bankCards", cards(room.bankCards, you >= 0 && you == room.bankSeat, -1, finished))
        .put("pointCards", cards(room.pointCards, you >= 0 && you == room.pointSeat, room.pointThird, finished))
        .put("pointThirdCard", room.pointThird < 0 ? null : card(room.pointThird))
        .put("result", room.result);
    return new JSONObject().put("id", room.id).put("name", room.name).put("version", room.version)
        .put("capacity", room.capacity).put("phase", room.phase).put("serverNow", System.currentTimeMillis())
        .put("yourSeat", you).put("canJoin", you < 0 && room.seated() < room.capacity && !user.isEmpty())
        .put("actions", new JSONArray(actions(room, you))).put("limits", limits).put("players", players)
        .put("bankSeat", room.bankSeat).put("incumbentBankSeat", room.incumbentBankSeat)
        .put("pointSeat", room.pointSeat).put("turnSeat", room.turnSeat)
        .put("bankOrder", new JSONArray(room.bankOrder)).put("normalTurnMs", TURN_MS)
        .put("countdownEndsAt", room.countdownEndsAt).put("bankCollectAndOffer", true)
        .put("bankPrize", room.bankPrize).put("round", round)
        .put("bankSelection", room.selection == null ? null : new JSONObject().put("events", room.selection))
        .put("requiresPin", server.seating.locked("baccarat", room.id))
        .put("pinUnlocked", server.seating.unlocked("baccarat", room.id, user))
        .put("canWatchWithoutPin", you >= 0)
        .put("voice", user.isEmpty() ? null : new JSONObject().put("enabled", true).put("roomId", room.id)
            .put("observer", you < 0).put("seatOccupancyId", you < 0 ? "" : room.seats[you].occupancyId)
            .put("canSpeak", true).put("canListen", true));
  }
}
