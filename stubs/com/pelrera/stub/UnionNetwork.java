/*
 * Stand-in for the server's club network (the union), part of StandInServer: in-memory clubs
 * under the union's principal root, their players, the rake they played (earnings and trace,
 * split by the commission tiers), invitations, network-bank transfers with decisions and notices,
 * sorteos, union tables, the union bank and the club directory. The first user to sign in is the
 * union's principal and owns "Club Pelrera"; whoever signs in as Beto owns "Club Norte" (in the
 * union) and as Eva "Club Sur" (outside it, to invite).
 */
package com.pelrera.stub;

import com.pelrera.stub.StandInServer.Refusal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class UnionNetwork {
  private static final String NETWORK = "/api/union/network";
  private static final long HOUR = 3_600_000L;

  private static final class Club {
    final String id, name, publicId, ownerName;
    String parentId;
    long bank;
    final List<JSONObject> players = new ArrayList<>();

    Club(String id, String name, String publicId, String parentId, String ownerName, long bank) {
      this.id = id;
      this.name = name;
      this.publicId = publicId;
      this.parentId = parentId;
      this.ownerName = ownerName;
      this.bank = bank;
    }
  }

  private final StandInServer server;
  private final String rootId = UUID.randomUUID().toString();
  private final Map<String, Club> clubs = new LinkedHashMap<>();
  private final Map<String, JSONObject> invitations = new LinkedHashMap<>(), transfers = new LinkedHashMap<>(),
      tables = new LinkedHashMap<>(), receipts = new HashMap<>();
  private final List<JSONObject> rake = new ArrayList<>(), sorteos = new ArrayList<>();
  private long unionBank = 20_000, commissionVersion = 1;
  private JSONArray commissionBps = new JSONArray(List.of(300, 200));

  UnionNetwork(StandInServer server) {
    this.server = server;
    try {
      seed(System.currentTimeMillis());
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
    routes();
  }

  private void seed(long now) throws Exception {
    club(new Club(server.clubId(), "Club Pelrera", "100001", rootId, null, 10_000));
    Club north = club(new Club(UUID.randomUUID().toString(), "Club Norte", "200002", rootId, "beto", 5_000));
    Club south = club(new Club(UUID.randomUUID().toString(), "Club Sur", "300003", null, "eva", 0));
    player(north, "Carla", 4_000);
    player(north, "Darío", 2_500);
    player(south, "Fede", 1_000);
    // What the players played: the rake of each hand, hours ago (a third number: at the principal's club).
    int[][] hands = {{2, 120}, {30, 300}, {100, 80}, {400, 500}, {50, 200, 1}, {150, 100, 1}};
    for (JSONObject player : north.players) {
      for (int[] hand : hands) {
        rake.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("clubId", hand.length > 2 ? server.clubId() : north.id)
            .put("playerId", player.getString("id")).put("game", "domino")
            .put("at", now - hand[0] * HOUR).put("rake", hand[1]));
      }
    }
    sorteos.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Sorteo del viernes")
        .put("at", now - 48 * HOUR).put("tickets", 40).put("price", 50).put("winner", "Carla"));
    sorteos.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Sorteo del mes")
        .put("at", now - 300 * HOUR).put("tickets", 120).put("price", 25).put("winner", "Darío"));
  }

  private void routes() {
    server.route("GET " + NETWORK, this::read);
    server.route("GET " + NETWORK + "/players", call -> {
      String target = call.query.getOrDefault("targetClubId", "");
      Club club = visible(call, target);
      JSONArray players = new JSONArray();
      for (JSONObject player : players(club)) players.put(player);
      return new JSONObject().put("clubId", club.id).put("players", players);
    });
    server.route("GET " + NETWORK + "/earnings", this::earnings);
    server.route("GET " + NETWORK + "/trace", this::trace);
    server.route("POST " + NETWORK + "/invitations", call -> once(call, () -> invite(call)));
    server.route("POST " + NETWORK + "/invitations/decision", call -> once(call, () -> decideInvitation(call)));
    server.route("POST " + NETWORK + "/commission", call -> once(call, () -> commission(call)));
    server.route("POST " + NETWORK + "/transfers", call -> once(call, () -> transfer(call)));
    server.route("POST " + NETWORK + "/transfers/decision", call -> once(call, () -> decideTransfer(call)));
    server.route("POST " + NETWORK + "/transfers/read", call -> {
      JSONObject transfer = transfers.get(call.body.optString("transferId"));
      if (transfer == null || !acts(call, transfer.getString("fromClubId"))) {
        throw new Refusal(404, "TRANSFER_NOT_FOUND", "No se encontró el aviso.");
      }
      if (transfer.getLong("version") == call.body.optLong("version")) transfer.put("unread", false);
      return new JSONObject().put("transfer", transfer);
    });
    server.route("GET " + NETWORK + "/notices", call -> {
      JSONArray notices = new JSONArray();
      for (JSONObject transfer : transfers.values()) {
        if (acts(call, transfer.getString("fromClubId")) && transfer.optBoolean("unread")) {
          notices.put(clubs.get(transfer.getString("targetClubId")).name + " "
              + ("accepted".equals(transfer.getString("status")) ? "aceptó" : "rechazó")
              + " la transferencia de " + transfer.getLong("amount") + ".");
        } else if (acts(call, transfer.getString("targetClubId")) && "pending".equals(transfer.getString("status"))) {
          notices.put("Transferencia de " + transfer.getLong("amount") + " por decidir.");
        }
      }
      return new JSONObject().put("notices", notices);
    });
    server.route("GET " + NETWORK + "/sorteos", call -> {
      principal(call);
      JSONArray list = new JSONArray();
      long total = 0;
      for (JSONObject sorteo : sorteos) {
        long pot = sorteo.getLong("tickets") * sorteo.getLong("price");
        total += pot;
        list.put(new JSONObject(sorteo.toString()).put("pot", pot));
      }
      return new JSONObject().put("sorteos", list).put("total", total);
    });
    server.route("GET " + NETWORK + "/wallet", call -> {
      principal(call);
      JSONObject player = player(call.query.getOrDefault("clubId", ""), call.query.getOrDefault("playerId", ""));
      return new JSONObject().put("player", player).put("unionBank", unionBank);
    });
    server.route("POST " + NETWORK + "/wallet", call -> once(call, () -> wallet(call)));
    server.route("GET /api/union/directory", this::directory);
    server.route("GET /api/union/tables", call -> {
      principal(call);
      return new JSONObject().put("tables", new JSONArray(tables.values())).put("stakeLimit", 10_000);
    });
    server.route("POST /api/union/tables", call -> once(call, () -> table(call)));
    server.route("GET /api/game/union-bank", call -> {
      principal(call);
      JSONArray list = new JSONArray();
      for (Club club : clubs.values()) {
        if (rootId.equals(club.parentId)) list.put(new JSONObject().put("id", club.id).put("name", club.name).put("bank", club.bank));
      }
      return new JSONObject().put("clubId", rootId).put("balance", unionBank).put("clubs", list);
    });
    server.route("POST /api/game/union-bank/fund", call -> once(call, () -> bank(call, false)));
    server.route("POST /api/game/union-bank/distribute", call -> once(call, () -> bank(call, true)));
  }

  private Club club(Club club) {
    clubs.put(club.id, club);
    return club;
  }

  private void player(Club club, String name, long balance) throws Exception {
    club.players.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("balance", balance));
  }

  /** A club's players; the server's own club has the users who signed in, with their chips. */
  private List<JSONObject> players(Club club) throws Exception {
    if (!club.id.equals(server.clubId())) return club.players;
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject user : server.users()) {
      String id = user.getString("id");
      list.add(new JSONObject().put("id", id).put("name", user.getString("name")).put("balance", server.wallet(id)));
    }
    return list;
  }

  private JSONObject player(String clubId, String playerId) throws Exception {
    Club club = clubs.get(clubId);
    if (club != null) for (JSONObject player : players(club)) if (player.getString("id").equals(playerId)) return player;
    throw new Refusal(404, "PLAYER_NOT_FOUND", "El jugador no está en ese club.");
  }

  /** A request already answered gets the same answer again; a new one runs once. */
  private interface Write {
    JSONObject run() throws Exception;
  }

  private JSONObject once(StandInServer.Call call, Write write) throws Exception {
    String request = call.body.optString("requestId");
    if (request.isEmpty()) throw new Refusal(400, "REQUEST_ID", "Falta el identificador de la solicitud.");
    JSONObject answer = receipts.get(request);
    if (answer == null) {
      answer = write.run();
      if (!answer.has("receipt")) answer.put("receipt", new JSONObject().put("requestId", request));
      receipts.put(request, answer);
    }
    return answer;
  }

  private boolean isPrincipal(StandInServer.Call call) {
    return principal(call.user);
  }

  /** Whether the user is the union's principal: the owner of its principal club, the server's own. */
  boolean principal(JSONObject user) {
    return "owner".equals(user.optString("role")) && server.clubId().equals(user.optString("clubId"));
  }

  /** The hands played at a club, each with its rake. */
  List<JSONObject> hands(String clubId) {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject hand : rake) if (clubId.equals(hand.optString("clubId"))) list.add(hand);
    return list;
  }

  private void principal(StandInServer.Call call) throws Refusal {
    if (!isPrincipal(call)) throw new Refusal(403, "NOT_PRINCIPAL", "Solo el dueño de la unión puede hacerlo.");
  }

  /** The club the user owns: the server's club for the principal, or one owned by name. */
  private Club owned(StandInServer.Call call) {
    if (isPrincipal(call)) return clubs.get(server.clubId());
    for (Club club : clubs.values()) {
      if (call.user.optString("name").equalsIgnoreCase(club.ownerName)) return club;
    }
    return null;
  }

  /** Whether the user acts for this scope: the union root as its principal, or the own club. */
  private boolean acts(StandInServer.Call call, String clubId) {
    return rootId.equals(clubId) ? isPrincipal(call) : owned(call) != null && owned(call).id.equals(clubId);
  }

  private boolean under(Club club, String ancestor) {
    for (String at = club.parentId; at != null; at = clubs.containsKey(at) ? clubs.get(at).parentId : null) {
      if (at.equals(ancestor)) return true;
    }
    return false;
  }

  /** A club the user may see: in the principal's union, or the own club and those under it. */
  private Club visible(StandInServer.Call call, String id) throws Refusal {
    Club club = clubs.get(id), own = owned(call);
    if (club != null && (isPrincipal(call) ? under(club, rootId) : own != null && (club == own || under(club, own.id)))) return club;
    throw new Refusal(404, "CLUB_NOT_FOUND", "El club no está en tu red.");
  }

  private JSONObject read(StandInServer.Call call) throws Exception {
    String id = call.query.getOrDefault("clubId", "");
    boolean viewing = "1".equals(call.query.get("view"));
    Club own = owned(call);
    if (!viewing && id.isEmpty() && isPrincipal(call)) return model(call, rootId, "principal", "Unión Pelrera", false);
    if (own == null) throw new Refusal(403, "NOT_IN_NETWORK", "Solo los dueños de club ven la red.");
    if (!viewing && !id.isEmpty() && !id.equals(own.id)) throw new Refusal(403, "NOT_OWNER", "No eres el dueño de ese club.");
    Club scope = viewing ? visible(call, id) : own;
    return model(call, scope.id, "club", scope.name, viewing);
  }

  private JSONObject model(StandInServer.Call call, String scope, String kind, String name, boolean viewing)
      throws Exception {
    JSONArray list = new JSONArray();
    Club self = clubs.get(scope);
    for (Club club : clubs.values()) {
      if (club != self && !scope.equals(club.parentId)) continue;
      list.put(new JSONObject().put("id", club.id).put("name", club.name).put("publicId", club.publicId)
          .put("players", players(club).size()).put("bank", club.bank).put("own", club == self));
    }
    JSONArray moves = new JSONArray();
    for (JSONObject transfer : transfers.values()) {
      if (!scope.equals(transfer.getString("fromClubId")) && !scope.equals(transfer.getString("targetClubId"))) continue;
      moves.put(new JSONObject(transfer.toString()).put("canDecide", !viewing
          && scope.equals(transfer.getString("targetClubId")) && "pending".equals(transfer.getString("status"))));
    }
    JSONObject model = new JSONObject().put("root", new JSONObject().put("id", scope).put("kind", kind).put("name", name))
        .put("viewingClub", viewing).put("readOnly", viewing).put("clubs", list)
        .put("bank", new JSONObject().put("balance", self == null ? unionBank : self.bank).put("transfers", moves));
    if ("principal".equals(kind)) {
      model.put("commission", new JSONObject().put("version", commissionVersion).put("ratesBps", commissionBps))
          .put("currencyRates", new JSONObject().put("version", 1)).put("sorteosReportAvailable", true);
    } else if (!viewing) {
      JSONArray invites = new JSONArray();
      for (JSONObject invitation : invitations.values()) {
        boolean from = scope.equals(invitation.getString("fromClubId")), to = scope.equals(invitation.getString("toClubId"));
        if (!from && !to) continue;
        String status = invitation.getString("status");
        invites.put(new JSONObject(invitation.toString()).put("canAccept", to && "pending".equals(status))
            .put("canApprove", from && "accepted".equals(status)));
      }
      model.put("invitations", invites);
    }
    return model;
  }

  /** The scope's share of the rake it sees: each club up the tree takes its tier, the union the rest. */
  private long share(JSONObject hand, String scope) throws Exception {
    long rakeAmount = hand.getLong("rake"), given = 0;
    Club club = clubs.get(hand.getString("clubId"));
    for (int level = 0; club != null && club.parentId != null; level++) {
      long part = level < commissionBps.length() ? rakeAmount * commissionBps.getLong(level) / 10_000 : 0;
      if (club.id.equals(scope)) return part;
      given += part;
      club = clubs.get(club.parentId);
    }
    return rootId.equals(scope) ? rakeAmount - given : 0;
  }

  private JSONObject earnings(StandInServer.Call call) throws Exception {
    String id = call.query.getOrDefault("clubId", "");
    boolean viewing = "1".equals(call.query.get("view"));
    String scope = id.isEmpty() && !viewing && isPrincipal(call) ? rootId : visible(call, id).id;
    String period = call.query.getOrDefault("period", "day");
    long since = System.currentTimeMillis() - ("month".equals(period) ? 720 : "week".equals(period) ? 168 : 24) * HOUR;
    long total = 0;
    Map<String, Long> byClub = new LinkedHashMap<>();
    for (JSONObject hand : rake) {
      Club club = clubs.get(hand.getString("clubId"));
      if (hand.getLong("at") < since || !(club.id.equals(scope) || under(club, scope))) continue;
      long part = share(hand, scope);
      total += part;
      byClub.merge(club.name, part, Long::sum);
    }
    JSONArray lines = new JSONArray();
    for (Map.Entry<String, Long> line : byClub.entrySet()) {
      lines.put(new JSONObject().put("name", line.getKey()).put("amount", line.getValue()));
    }
    return new JSONObject().put("period", period).put("total", total).put("clubs", lines);
  }

  private JSONObject trace(StandInServer.Call call) throws Exception {
    Club club = visible(call, call.query.getOrDefault("clubId", ""));
    String playerId = call.query.getOrDefault("playerId", "");
    boolean general = "true".equals(call.query.get("general"));
    int limit = Math.max(1, Math.min(50, Integer.parseInt(call.query.getOrDefault("limit", "20"))));
    String before = call.query.getOrDefault("before", "");
    long until = before.isEmpty() ? Long.MAX_VALUE : Long.parseLong(before);
    JSONObject player = player(club.id, playerId);
    JSONArray entries = new JSONArray();
    List<JSONObject> hands = new ArrayList<>(rake);
    hands.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
    String next = "";
    for (JSONObject hand : hands) {
      if (!playerId.equals(hand.getString("playerId")) || hand.getLong("at") >= until
          || !general && !club.id.equals(hand.getString("clubId"))) continue;
      if (entries.length() == limit) {
        next = String.valueOf(entries.getJSONObject(limit - 1).getLong("at"));
        break;
      }
      entries.put(new JSONObject().put("id", hand.getString("id")).put("at", hand.getLong("at"))
          .put("game", hand.getString("game")).put("rake", hand.getLong("rake"))
          .put("share", share(hand, hand.getString("clubId"))));
    }
    return new JSONObject().put("player", player).put("entries", entries).put("next", next);
  }

  private Club ownScope(StandInServer.Call call, String clubId) throws Refusal {
    Club own = owned(call);
    if (own == null || !own.id.equals(clubId)) throw new Refusal(403, "NOT_OWNER", "No eres el dueño de ese club.");
    return own;
  }

  private JSONObject invite(StandInServer.Call call) throws Exception {
    Club from = ownScope(call, call.body.optString("clubId")), to = null;
    for (Club club : clubs.values()) if (club.publicId.equals(call.body.optString("targetPublicId"))) to = club;
    if (to == null) throw new Refusal(404, "CLUB_NOT_FOUND", "No hay ningún club con ese ID.");
    if (to.parentId != null || to == from) throw new Refusal(409, "ALREADY_IN_NETWORK", "Ese club ya está en una red.");
    JSONObject invitation = new JSONObject().put("id", UUID.randomUUID().toString()).put("fromClubId", from.id)
        .put("fromName", from.name).put("toClubId", to.id).put("toName", to.name).put("status", "pending");
    invitations.put(invitation.getString("id"), invitation);
    return new JSONObject().put("invitation", invitation);
  }

  /** The invited club accepts or rejects; the inviting club then approves, and the club joins. */
  private JSONObject decideInvitation(StandInServer.Call call) throws Exception {
    JSONObject invitation = invitations.get(call.body.optString("invitationId"));
    Club own = owned(call);
    String decision = call.body.optString("decision"), status = invitation == null ? "" : invitation.getString("status");
    boolean target = own != null && own.id.equals(invitation == null ? null : invitation.getString("toClubId"));
    if (invitation == null) throw new Refusal(404, "INVITATION_NOT_FOUND", "La invitación ya no existe.");
    if ("approve".equals(decision) ? target || own == null || !own.id.equals(invitation.getString("fromClubId"))
        || !"accepted".equals(status) : !target || !"pending".equals(status)) {
      throw new Refusal(409, "INVITATION_DECIDED", "La invitación no admite esa decisión.");
    }
    invitation.put("status", "approve".equals(decision) ? "joined" : decision + "ed");
    if ("approve".equals(decision)) clubs.get(invitation.getString("toClubId")).parentId = own.id;
    return new JSONObject().put("invitation", invitation);
  }

  private JSONObject commission(StandInServer.Call call) throws Exception {
    principal(call);
    JSONArray rates = call.body.optJSONArray("ratesBps");
    int level = call.body.optInt("level");
    long sum = 0;
    for (int i = 0; rates != null && i < rates.length(); i++) {
      if (rates.getLong(i) < 0 || rates.getLong(i) > 10_000) sum = Long.MAX_VALUE / 2;
      sum += rates.getLong(i);
    }
    if (rates == null || rates.length() != level || level < 1 || level > 4 || sum > 10_000) {
      throw new Refusal(400, "COMMISSION_INVALID", "Los porcentajes no son válidos.");
    }
    if (call.body.optLong("expectedVersion", -1) != commissionVersion) {
      throw new Refusal(409, "COMMISSION_CONFLICT", "Las comisiones cambiaron; revisa los valores.");
    }
    commissionBps = rates;
    commissionVersion++;
    return new JSONObject().put("receipt", new JSONObject().put("requestId", call.body.getString("requestId"))
        .put("level", level).put("ratesBps", rates).put("version", commissionVersion));
  }

  /** The sending side's balance: the union bank for the root, else the club's own. */
  private long balance(String clubId) {
    return rootId.equals(clubId) ? unionBank : clubs.get(clubId).bank;
  }

  private void move(String clubId, long amount) throws Refusal {
    if (balance(clubId) + amount < 0) throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
    if (rootId.equals(clubId)) unionBank += amount;
    else clubs.get(clubId).bank += amount;
  }

  private JSONObject transfer(StandInServer.Call call) throws Exception {
    String from = call.body.optString("clubId");
    if (!acts(call, from)) {
      throw new Refusal(403, "NOT_OWNER", "No puedes mover fichas de esa red.");
    }
    Club target = clubs.get(call.body.optString("targetClubId"));
    if (target == null || !from.equals(target.parentId)) throw new Refusal(404, "CLUB_NOT_FOUND", "El club no está en tu red.");
    boolean supply = call.body.optBoolean("adjustsSupply") && rootId.equals(from);
    JSONObject transfer = new JSONObject().put("id", UUID.randomUUID().toString()).put("version", 1)
        .put("fromClubId", from).put("targetClubId", target.id).put("targetName", target.name)
        .put("action", call.body.optString("action")).put("amount", call.body.optLong("amount"))
        .put("adjustsSupply", supply).put("status", "pending").put("unread", false);
    transfers.put(transfer.getString("id"), transfer);
    return new JSONObject().put("transfer", transfer);
  }

  /** The receiving club decides; on accept the chips move (a supply adjustment spares the union bank). */
  private JSONObject decideTransfer(StandInServer.Call call) throws Exception {
    JSONObject transfer = transfers.get(call.body.optString("transferId"));
    Club own = owned(call);
    if (transfer == null || own == null || !own.id.equals(transfer.getString("targetClubId"))) {
      throw new Refusal(404, "TRANSFER_NOT_FOUND", "La transferencia no es para tu club.");
    }
    if (!"pending".equals(transfer.getString("status"))) throw new Refusal(409, "TRANSFER_DECIDED", "La transferencia ya se decidió.");
    boolean accept = "accept".equals(call.body.optString("decision"));
    if (accept) {
      long amount = transfer.getLong("amount") * ("deposit".equals(transfer.getString("action")) ? 1 : -1);
      if (!transfer.getBoolean("adjustsSupply")) move(transfer.getString("fromClubId"), -amount);
      move(own.id, amount);
    }
    transfer.put("status", accept ? "accepted" : "rejected").put("version", transfer.getLong("version") + 1).put("unread", true);
    return new JSONObject().put("transfer", transfer);
  }

  private JSONObject wallet(StandInServer.Call call) throws Exception {
    principal(call);
    String clubId = call.body.optString("clubId");
    JSONObject player = player(clubId, call.body.optString("playerId"));
    long amount = call.body.optLong("amount");
    if (amount < 1) throw new Refusal(400, "AMOUNT", "Escribe una cantidad mayor que cero.");
    if ("withdraw".equals(call.body.optString("action"))) amount = -amount;
    move(rootId, -amount);
    if (clubId.equals(server.clubId())) {
      try {
        server.credit(player.getString("id"), amount);
      } catch (Refusal overdraft) {
        move(rootId, amount);
        throw overdraft;
      }
    } else if (player.getLong("balance") + amount < 0) {
      move(rootId, amount);
      throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
    } else player.put("balance", player.getLong("balance") + amount);
    return new JSONObject().put("player", player(clubId, player.getString("id"))).put("unionBank", unionBank);
  }

  private JSONObject directory(StandInServer.Call call) throws Exception {
    String query = call.query.getOrDefault("query", "").toLowerCase();
    int after = call.query.getOrDefault("after", "").isEmpty() ? 0 : Integer.parseInt(call.query.get("after"));
    List<Club> found = new ArrayList<>();
    for (Club club : clubs.values()) {
      if (club.name.toLowerCase().contains(query) || club.publicId.equals(query)) found.add(club);
    }
    found.sort((a, b) -> a.name.compareTo(b.name));
    JSONArray page = new JSONArray();
    for (int i = after; i < Math.min(found.size(), after + 2); i++) {
      Club club = found.get(i);
      page.put(new JSONObject().put("name", club.name).put("publicId", club.publicId)
          .put("players", players(club).size()).put("inUnion", under(club, rootId)));
    }
    return new JSONObject().put("clubs", page).put("total", found.size())
        .put("next", after + 2 < found.size() ? String.valueOf(after + 2) : "");
  }

  private JSONObject table(StandInServer.Call call) throws Exception {
    principal(call);
    JSONObject body = call.body;
    String id = body.optString("tableId");
    JSONObject table = id.isEmpty() ? null : tables.get(id);
    if (!id.isEmpty() && table == null) throw new Refusal(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
    if (body.optLong("expectedVersion") != (table == null ? 0 : table.getLong("version"))) {
      throw new Refusal(409, "TABLE_CONFLICT", "La mesa cambió; vuelve a abrirla.");
    }
    String name = body.optString("name").trim();
    long stake = body.optLong("stake");
    if (name.isEmpty() || stake < 1 || stake > 10_000 || !body.optString("game").matches("domino|baccarat|cards")) {
      throw new Refusal(400, "TABLE_INVALID", "Revisa el nombre, el juego y la apuesta.");
    }
    if (table == null) table = new JSONObject().put("id", UUID.randomUUID().toString()).put("version", 0);
    table.put("name", name).put("game", body.getString("game")).put("seats", body.optInt("seats"))
        .put("stake", stake).put("version", table.getLong("version") + 1);
    tables.put(table.getString("id"), table);
    return new JSONObject().put("table", table);
  }

  /** Fund: the principal's chips go into the union bank. Distribute: the bank pays a club. */
  private JSONObject bank(StandInServer.Call call, boolean distribute) throws Exception {
    principal(call);
    long amount = call.body.optLong("amount");
    if (!rootId.equals(call.body.optString("clubId")) || amount < 1) {
      throw new Refusal(400, "BANK_INVALID", "Revisa la cantidad.");
    }
    if (distribute) {
      Club target = clubs.get(call.body.optString("target"));
      if (target == null || !rootId.equals(target.parentId)) throw new Refusal(404, "CLUB_NOT_FOUND", "El club no está en la unión.");
      move(rootId, -amount);
      target.bank += amount;
      if (target.id.equals(server.clubId())) server.clubTools.allocation(call.user, amount, call.body.optString("note"));
    } else {
      server.credit(call.user.getString("id"), -amount);
      unionBank += amount;
    }
    return new JSONObject().put("balance", unionBank);
  }
}
