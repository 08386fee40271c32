/*
 * Stand-in for the server's club tools (part of the stand-in server, not the real server): one
 * club in memory with its members, roles, policies, chip balances, exchanges, membership
 * requests, tournaments, passes, the hands played at its tables and the reports made of them.
 * Every answer is computed from what the app (or a game's stand-in, through hand and seat) has
 * done. A member's chips to play are StandInServer.wallet; managers also keep chips to transfer.
 */
package com.pelrera.stub;

import static com.pelrera.stub.StandInServer.Refusal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ClubTools {
  private static final String ROUTE = "/api/union/club-tools";
  private static final long DAY = 86_400_000L;
  private final StandInServer server;
  /** The club's name and public id, as the union network's stand-in knows it. */
  private static final String NAME = "Club Pelrera", PUBLIC_ID = "100001";
  private final long createdAt = System.currentTimeMillis();
  private long clubVersion = 1;
  private String logo = "";
  /** Membership of each user by user id: id, version, roleVersion, parentId, joinedAt, policies. */
  private final Map<String, JSONObject> members = new LinkedHashMap<>();
  /** Chips each manager keeps to transfer to members. */
  private final Map<String, Long> transfers = new HashMap<>();
  /** Former members whose chips stay in the club until a gestor withdraws them. */
  private final Map<String, String> former = new LinkedHashMap<>();
  private final List<JSONObject> exchanges = new ArrayList<>();
  private final Map<String, JSONObject> applicants = new LinkedHashMap<>();
  private boolean autoApprove = true;
  private long admissionVersion = 1;
  private final List<JSONObject> tournaments = new ArrayList<>(), passes = new ArrayList<>(),
      subscriptions = new ArrayList<>(), hands = new ArrayList<>(), unionRequests = new ArrayList<>(),
      operations = new ArrayList<>();
  private final Map<String, JSONObject> seats = new HashMap<>(), exports = new HashMap<>();
  /** Answers already given to a requestId, so a retried write is not done twice. */
  private final Map<String, JSONObject> done = new HashMap<>();
  private final Map<String, Long> credited = new HashMap<>();

  ClubTools(StandInServer server) {
    this.server = server;
    try {
      server.capabilities.put("clubAdmissions", new JSONObject()
        .put("settings", "/api/union/membership-requests/admission")
        .put("batchDecision", "/api/union/membership-requests/decision-batch"));
    server.capabilities.put("clubMemberPolicy", new JSONObject().put("timedChat", true)
        .put("variantStakeLimits", true).put("tresTresStakeLimits", true));
    server.capabilities.put("agentChipCollection", new JSONObject().put("action", "collect")
        .put("noticeKind", "club-chip-debit"));
      server.capabilities.put("agentWallet", new JSONObject().put("moves", true));
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    // With automatic admission off, a new user applies instead of joining.
    server.joining = user -> {
      if (autoApprove) return;
      String id = UUID.randomUUID().toString();
      try {
        applicants.put(id, new JSONObject().put("id", id).put("version", 1)
            .put("userId", user.getString("id")).put("username", user.getString("name")));
        user.remove("clubId");
        user.put("role", "");
      } catch (JSONException impossible) {
        throw new IllegalStateException(impossible);
      }
    };
    server.route("GET " + ROUTE, this::section);
    write(ROUTE + "/exchange", this::exchange);
    write(ROUTE + "/wallet", this::wallet);
    write(ROUTE + "/member-policy", this::policy);
    write(ROUTE + "/role", this::role);
    write(ROUTE + "/chat", this::chat);
    write(ROUTE + "/program", this::program);
    write(ROUTE + "/export", this::export);
    write("/api/union/members/leave", call -> leave(call, call.user.getString("id")));
    write("/api/union/members/remove", call -> {
      manager(call, true);
      JSONObject target = member(call.body.optString("targetUserId"));
      if (target == null || "owner".equals(role(target)) || target.getString("userId").equals(call.user.getString("id"))) {
        throw new Refusal(403, "FORBIDDEN", "No puedes expulsar a este miembro.");
      }
      return leave(call, target.getString("userId"));
    });
    write("/api/union/clubs/close", call -> {
      if (!"owner".equals(mine(call))) throw new Refusal(403, "FORBIDDEN", "Solo el dueño puede disolver el club.");
      version(call, clubVersion);
      for (JSONObject user : server.users()) if (server.clubId().equals(user.optString("clubId"))) user.remove("clubId");
      members.clear();
      clubVersion++;
      return new JSONObject();
    });
    write("/api/union/clubs/logo", call -> {
      manager(call, true);
      byte[] image = Base64.getDecoder().decode(call.body.getString("image"));
      if (image.length == 0) throw new Refusal(400, "BAD_IMAGE", "La imagen está vacía.");
      logo = call.body.getString("image");
      return new JSONObject().put("logo", logo);
    });
    server.route("GET /api/union/membership-requests", call -> {
      mine(call);
      JSONArray page = new JSONArray();
      List<JSONObject> all = new ArrayList<>(applicants.values());
      int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
      int limit = Integer.parseInt(call.query.getOrDefault("limit", "100"));
      for (int i = offset; i < all.size() && i < offset + limit; i++) page.put(all.get(i));
      return new JSONObject().put("total", all.size()).put("requests", page);
    });
    server.route("GET /api/union/membership-requests/admission", call -> {
      mine(call);
      return admission();
    });
    write("/api/union/membership-requests/admission", call -> {
      organizer(call);
      version(call, admissionVersion);
      autoApprove = call.body.getBoolean("autoApprove");
      admissionVersion++;
      return admission();
    });
    write("/api/union/membership-requests/decision", call -> {
      manager(call, true);
      JSONObject request = applicants.get(call.body.optString("membershipRequestId"));
      if (request == null) throw new Refusal(404, "NOT_FOUND", "La solicitud ya no está pendiente.");
      version(call, request.getLong("version"));
      decide(request, "approve".equals(call.body.getString("decision")));
      return new JSONObject();
    });
    write("/api/union/membership-requests/decision-batch", call -> {
      organizer(call);
      if (!revision().equals(call.body.optString("expectedPendingRevision"))) {
        throw new Refusal(409, "STALE", "Las solicitudes pendientes cambiaron. Revisa la lista.");
      }
      for (JSONObject request : new ArrayList<>(applicants.values())) {
        decide(request, "approve".equals(call.body.getString("decision")));
      }
      return admission();
    });
    server.route("GET /api/union/chip-requests", call -> {
      manager(call, true);
      return new JSONObject().put("clubId", server.clubId()).put("requests", new JSONArray(unionRequests))
          .put("operations", new JSONArray(operations));
    });
    write("/api/union/chip-requests", call -> {
      if (!"owner".equals(mine(call))) throw new Refusal(403, "FORBIDDEN", "Solo el dueño pide fichas a la Unión.");
      long amount = call.body.optLong("amount");
      if (amount < 1) throw new Refusal(400, "BAD_AMOUNT", "Escribe una cantidad.");
      JSONObject request = new JSONObject().put("id", UUID.randomUUID().toString())
          .put("createdAt", System.currentTimeMillis()).put("username", call.user.getString("name"))
          .put("amount", amount).put("status", "pending").put("note", call.body.optString("note"));
      unionRequests.add(0, request);
      return new JSONObject().put("request", request);
    });
  }

  /** A game's stand-in records a finished hand: players [{id, name, net, fee, won}]. */
  public void hand(String roomId, String name, String variant, JSONArray players) throws JSONException {
    synchronized (server) {
      hands.add(new JSONObject().put("roomId", roomId).put("name", name).put("variant", variant)
          .put("at", System.currentTimeMillis()).put("number", hands.stream()
              .filter(hand -> roomId.equals(hand.optString("roomId"))).count() + 1).put("players", players));
    }
  }

  /** The union's bank gives the club chips: the owner's chips to transfer grow, and the club sees the operation. */
  void allocation(JSONObject admin, long amount, String note) throws JSONException {
    transfers.merge(ownerId(), amount, Long::sum);
    long now = System.currentTimeMillis();
    operations.add(0, new JSONObject().put("id", UUID.randomUUID().toString()).put("amount", amount)
        .put("username", NAME).put("adminUsername", admin.getString("name")).put("note", note)
        .put("status", "succeeded").put("createdAt", now).put("updatedAt", now));
  }

  /** A game's stand-in tells where a user sits (null roomId: nowhere). */
  public void seat(String userId, String roomId, String name) throws JSONException {
    synchronized (server) {
      if (roomId == null) seats.remove(userId);
      else seats.put(userId, new JSONObject().put("id", roomId).put("name", name));
    }
  }

  /** A write: its answer is kept under its requestId and given again to a retry. */
  private void write(String path, StandInServer.Route route) {
    server.route("POST " + path, call -> {
      String requestId = call.body.optString("requestId");
      if (!requestId.isEmpty() && done.containsKey(requestId)) return done.get(requestId);
      JSONObject answer = route.answer(call);
      if (!requestId.isEmpty()) done.put(requestId, answer);
      return answer;
    });
  }

  private JSONObject section(StandInServer.Call call) throws Exception {
    String actor = call.user.getString("id");
    String role = mine(call);
    boolean staff = "owner".equals(role) || "admin".equals(role) || "gestor".equals(role);
    JSONObject answer = new JSONObject().put("clubId", server.clubId());
    switch (call.query.getOrDefault("section", "")) {
      case "club":
        JSONObject membership = member(actor);
        return answer.put("club", new JSONObject().put("id", server.clubId()).put("publicId", PUBLIC_ID)
                .put("name", NAME).put("logo", logo))
            .put("role", role).put("manager", !"player".equals(role)).put("tournaments", true).put("memberCount", members().size())
            .put("earnings", staff).put("principal", server.union.principal(call.user))
            .put("clubCreatedAt", createdAt).put("memberJoinedAt", membership.getLong("joinedAt"))
            .put("lifecycle", new JSONObject().put("canLeave", !"owner".equals(role))
                .put("membershipId", membership.getString("id")).put("membershipVersion", membership.getLong("version"))
                .put("canClose", "owner".equals(role)).put("clubVersion", clubVersion));
      case "report":
        return report(call, answer, actor, role);
      case "hands":
        JSONArray list = new JSONArray();
        String room = call.query.get("roomId"), name = "";
        for (JSONObject seat : seats.values()) if (seat.getString("id").equals(room)) name = seat.getString("name");
        for (JSONObject hand : hands) {
          if (hand.getString("roomId").equals(room)) list.put(hand);
          if (hand.getString("roomId").equals(room)) name = hand.getString("name");
        }
        return answer.put("roomId", room).put("name", name).put("hands", list);
      case "export":
        JSONObject document = exports.get(call.query.get("id"));
        if (document == null) throw new Refusal(404, "NOT_FOUND", "La exportación ya no existe.");
        return document;
      case "programs":
        return programs(answer, actor);
      case "members":
        JSONArray rows = new JSONArray();
        for (JSONObject member : members()) rows.put(row(member, actor, role));
        return answer.put("members", rows);
      case "counter-members":
        return counter(answer, actor, role);
      case "exchanges":
        return exchanges(answer, actor, role);
      case "access":
        return answer.put("chipCollection", !"player".equals(role));
      case "member-policy":
        JSONObject target = member(call.query.get("userId"));
        if (target == null) throw new Refusal(404, "NOT_FOUND", "No es miembro del club.");
        return new JSONObject().put("userId", target.getString("userId")).put("canEditRestrictions", staff)
            .put("restrictions", target.getJSONObject("restrictions")).put("alias", target.getJSONObject("alias"))
            .put("note", target.getJSONObject("note")).put("stakeLimits", target.getJSONObject("stakeLimits"));
      case "member-room":
        return answer.put("room", seats.getOrDefault(call.query.get("userId"), null));
      case "wallet":
        return answer.put("play", server.wallet(actor)).put("transfer", transfer(actor)).put("principal", server.union.principal(call.user));
      default:
        throw new Refusal(404, "NOT_FOUND", "Sección desconocida.");
    }
  }

  private JSONObject report(StandInServer.Call call, JSONObject answer, String actor, String role) throws JSONException {
    long from = Long.parseLong(call.query.getOrDefault("from", "0"));
    long to = Long.parseLong(call.query.getOrDefault("to", "253402300799999"));
    String roomId = call.query.get("roomId");
    Map<String, JSONObject> tables = new LinkedHashMap<>();
    long total = 0, net = 0, fee = 0;
    for (JSONObject hand : hands) {
      long at = hand.getLong("at");
      if (at < from || at > to || roomId != null && !roomId.equals(hand.getString("roomId"))) continue;
      JSONObject table = tables.get(hand.getString("roomId"));
      if (table == null) {
        table = new JSONObject().put("id", hand.getString("roomId")).put("name", hand.getString("name"))
            .put("variant", hand.getString("variant")).put("hands", 0).put("firstAt", at).put("net", 0).put("fee", 0)
            .put("players", new JSONObject());
        tables.put(hand.getString("roomId"), table);
      }
      table.put("hands", table.getLong("hands") + 1).put("lastAt", at);
      total++;
      for (JSONObject player : objects(hand.getJSONArray("players"))) {
        JSONObject row = table.getJSONObject("players").optJSONObject(player.getString("id"));
        if (row == null) {
          row = new JSONObject().put("id", player.getString("id")).put("name", player.getString("name"))
              .put("hands", 0).put("wins", 0).put("net", 0).put("fee", 0);
          table.getJSONObject("players").put(player.getString("id"), row);
        }
        row.put("hands", row.getLong("hands") + 1).put("wins", row.getLong("wins") + (player.optBoolean("won") ? 1 : 0))
            .put("net", row.getLong("net") + player.optLong("net")).put("fee", row.getLong("fee") + player.optLong("fee"));
        table.put("net", table.getLong("net") + player.optLong("net")).put("fee", table.getLong("fee") + player.optLong("fee"));
        net += player.optLong("net");
        fee += player.optLong("fee");
      }
    }
    JSONArray list = new JSONArray();
    for (JSONObject table : tables.values()) {
      JSONArray players = new JSONArray();
      for (String id : keys(table.getJSONObject("players"))) players.put(table.getJSONObject("players").get(id));
      list.put(table.put("players", players));
    }
    answer.put("from", from).put("to", to).put("hands", total).put("net", net).put("fee", fee).put("tables", list)
        .put("coverage", new JSONObject().put("from", from).put("to", to).put("complete", true))
        .put("personalResultsScope", new JSONObject().put("clubId", server.clubId()).put("userId", actor));
    return scope(answer, actor, role);
  }

  /** Owners see their club's earnings; admins see them at the union's level. */
  private JSONObject scope(JSONObject answer, String actor, String role) throws JSONException {
    if (!"owner".equals(role) && !"admin".equals(role)) return answer;
    return answer.put("earningsScope", new JSONObject().put("clubId", server.clubId()).put("userId", actor)
        .put("level", "admin".equals(role) ? "union" : "club"));
  }

  private JSONObject programs(JSONObject answer, String actor) throws JSONException {
    JSONArray history = new JSONArray(), mine = new JSONArray(), list = new JSONArray();
    JSONObject active = null;
    for (JSONObject entry : subscriptions) {
      if (!actor.equals(entry.getString("issuerId")) && !actor.equals(entry.getString("userId"))) continue;
      if (history.length() < 50) history.put(entry);
      if (actor.equals(entry.getString("userId")) && entry.getLong("expiresAt") > System.currentTimeMillis()) active = entry;
    }
    for (JSONObject tournament : tournaments) {
      list.put(new JSONObject(tournament.toString()).put("registered", contains(tournament.getJSONArray("entrants"), actor)));
    }
    for (JSONObject pass : passes) if (actor.equals(pass.getString("userId"))) mine.put(pass);
    return answer.put("subscriptionHistory", history).put("subscription", active).put("tournaments", list)
        .put("passes", mine).put("available", transfer(actor));
  }

  private JSONObject counter(JSONObject answer, String actor, String role) throws JSONException {
    boolean staff = "owner".equals(role) || "admin".equals(role) || "gestor".equals(role);
    long total = 0;
    JSONArray rows = new JSONArray(), reserved = new JSONArray();
    for (JSONObject member : members()) {
      String userId = member.getString("userId");
      total += server.wallet(userId) + transfer(userId);
      if (!staff && !userId.equals(actor) && !actor.equals(member.optString("parentId"))) continue;
      JSONObject row = row(member, actor, role).put("clubAvailableChips", pocket(userId));
      boolean other = !userId.equals(actor) && !"owner".equals(role(member));
      row.put("canSendChips", other).put("canRequestChips", other).put("canCollectChips", other && pocket(userId) > 0);
      if (!other && userId.equals(actor)) row.put("ownPlayAvailable", server.wallet(actor)).put("ownTransferAvailable", transfer(actor));
      rows.put(row);
    }
    for (Map.Entry<String, String> entry : former.entrySet()) {
      if (server.wallet(entry.getKey()) > 0) {
        reserved.put(new JSONObject().put("userId", entry.getKey()).put("username", entry.getValue())
            .put("amount", server.wallet(entry.getKey())));
      }
    }
    return answer.put("clubTotalWithTransfer", total).put("members", rows).put("reservedMembers", reserved);
  }

  private JSONObject exchanges(JSONObject answer, String actor, String role) throws JSONException {
    boolean staff = "owner".equals(role) || "admin".equals(role) || "gestor".equals(role);
    JSONArray list = new JSONArray();
    for (JSONObject exchange : exchanges) {
      boolean sender = actor.equals(exchange.getString("senderId")), recipient = actor.equals(exchange.getString("recipientId"));
      if (!staff && !sender && !recipient) continue;
      boolean pending = "pending".equals(exchange.getString("status"));
      long need = exchange.optBoolean("allAvailable") ? 1 : exchange.getLong("amount");
      list.put(new JSONObject(exchange.toString()).put("signedAmount", recipient ? exchange.getLong("amount") : -exchange.getLong("amount"))
          .put("canDecide", pending && sender).put("decisionUnavailable", pending && sender && pocket(actor) < need));
    }
    JSONObject supervisor = null;
    JSONObject membership = member(actor);
    String parent = membership.optString("parentId");
    for (JSONObject member : members()) {
      String userId = member.getString("userId");
      if (!userId.equals(actor) && (userId.equals(parent) || parent.isEmpty() && "owner".equals(role(member)))) {
        supervisor = new JSONObject().put("userId", userId).put("username", name(userId)).put("avatar", 0)
            .put("clubAvailableChips", pocket(userId));
      }
    }
    answer.put("exchanges", list).put("available", pocket(actor)).put("autoReject", membership.optBoolean("autoReject"))
        .put("supervisor", supervisor).put("principalClub", new JSONObject().put("clubId", server.clubId())
            .put("unlimitedTransfer", server.union.principal(server.user(actor))));
    if ("owner".equals(role) || "admin".equals(role)) earnings(answer);
    return scope(answer, actor, role);
  }

  /**
   * Each past day's fees are shared out to the owner's chips to transfer; today's are pending. The
   * rake of the union network's hands at this club was shared out as they were played.
   */
  private void earnings(JSONObject answer) throws JSONException {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    String today = format.format(new Date());
    Map<String, Long> days = new LinkedHashMap<>();
    for (JSONObject hand : hands) {
      for (JSONObject player : objects(hand.getJSONArray("players"))) {
        days.merge(format.format(new Date(hand.getLong("at"))), player.optLong("fee"), Long::sum);
      }
    }
    for (JSONObject hand : server.union.hands(server.clubId())) {
      String day = format.format(new Date(hand.getLong("at")));
      days.merge(day, hand.getLong("rake"), Long::sum);
      credited.putIfAbsent(day, hand.getLong("at"));
    }
    JSONArray list = new JSONArray();
    for (Map.Entry<String, Long> day : days.entrySet()) {
      if (day.getKey().equals(today) || day.getValue() == 0) continue;
      if (!credited.containsKey(day.getKey())) {
        credited.put(day.getKey(), System.currentTimeMillis());
        transfers.merge(ownerId(), day.getValue(), Long::sum);
      }
      list.put(new JSONObject().put("id", day.getKey()).put("day", day.getKey()).put("amount", day.getValue())
          .put("credited", true).put("createdAt", credited.get(day.getKey())));
    }
    answer.put("earnings", list).put("earningsToday", new JSONObject().put("day", today)
        .put("amount", days.getOrDefault(today, 0L)));
  }

  private JSONObject exchange(StandInServer.Call call) throws Exception {
    String actor = call.user.getString("id");
    String action = call.body.getString("action");
    JSONObject body = call.body;
    if ("auto-reject".equals(action)) {
      member(actor).put("autoReject", body.getBoolean("enabled"));
      return new JSONObject();
    }
    if ("approve".equals(action) || "reject".equals(action)) {
      JSONObject exchange = null;
      for (JSONObject item : exchanges) if (item.getString("id").equals(body.optString("exchangeId"))) exchange = item;
      if (exchange == null || !"pending".equals(exchange.getString("status")) || !actor.equals(exchange.getString("senderId"))) {
        throw new Refusal(409, "NOT_PENDING", "Esta solicitud ya no se puede decidir.");
      }
      if ("approve".equals(action)) {
        long amount = exchange.optBoolean("allAvailable") ? pocket(actor) : exchange.getLong("amount");
        if (amount < 1) throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
        move(actor, exchange.getString("recipientId"), amount);
        exchange.put("amount", amount);
      }
      exchange.put("status", "approve".equals(action) ? "completed" : "rejected").put("updatedAt", System.currentTimeMillis());
      return new JSONObject().put("exchange", exchange);
    }
    manager(call, false);
    List<String> targets = new ArrayList<>();
    if (body.has("targetUserIds")) for (int i = 0; i < body.getJSONArray("targetUserIds").length(); i++) targets.add(body.getJSONArray("targetUserIds").getString(i));
    else targets.add(body.getString("targetUserId"));
    boolean all = body.optBoolean("allAvailable");
    long amount = body.optLong("amount");
    if (targets.isEmpty() || targets.size() > 20 || !all && (amount < 1 || amount > 1_000_000_000L)) {
      throw new Refusal(400, "BAD_EXCHANGE", "Revisa los miembros y la cantidad.");
    }
    if ("send".equals(action) && !server.union.principal(call.user) && transfer(actor) < amount * targets.size()) {
      throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
    }
    JSONObject last = null;
    for (String target : targets) {
      boolean reserved = "collect-reserved".equals(action);
      if (reserved ? !former.containsKey(target) || !"gestor".equals(mine(call)) : member(target) == null || target.equals(actor)) {
        throw new Refusal(403, "FORBIDDEN", "No puedes intercambiar fichas con este miembro.");
      }
      long now = System.currentTimeMillis();
      JSONObject exchange = new JSONObject().put("id", UUID.randomUUID().toString()).put("amount", amount)
          .put("createdAt", now).put("updatedAt", now).put("allAvailable", all);
      switch (action) {
        case "send":
          move(actor, target, amount);
          exchange.put("kind", "transfer").put("status", "completed").put("senderId", actor).put("recipientId", target);
          break;
        case "request":
          boolean refused = member(target).optBoolean("autoReject");
          exchange.put("kind", "request").put("status", refused ? "rejected" : "pending").put("senderId", target).put("recipientId", actor);
          break;
        case "collect":
        case "collect-reserved":
          long taken = all ? (reserved ? server.wallet(target) : pocket(target)) : amount;
          if (taken < 1) throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
          if (reserved) server.credit(target, -taken);
          else move(target, actor, taken);
          if (reserved) transfers.merge(actor, taken, Long::sum);
          exchange.put("kind", "collection").put("status", "completed").put("amount", taken)
              .put("senderId", target).put("recipientId", actor);
          break;
        default:
          throw new Refusal(400, "BAD_ACTION", "Acción desconocida.");
      }
      exchanges.add(exchange.put("senderName", name(exchange.getString("senderId"))).put("recipientName", name(exchange.getString("recipientId")))
          .put("senderAvatar", 0).put("recipientAvatar", 0));
      last = exchange;
    }
    return new JSONObject().put("exchange", last);
  }

  private JSONObject wallet(StandInServer.Call call) throws Exception {
    String actor = call.user.getString("id");
    manager(call, false);
    long amount = call.body.getLong("amount");
    boolean toTransfer = "to-transfer".equals(call.body.getString("direction"));
    if (amount < 1 || !toTransfer && transfer(actor) < amount) throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
    server.credit(actor, toTransfer ? -amount : amount);
    transfers.merge(actor, toTransfer ? amount : -amount, Long::sum);
    return new JSONObject().put("play", server.wallet(actor)).put("transfer", transfer(actor));
  }

  private JSONObject policy(StandInServer.Call call) throws Exception {
    String kind = call.body.getString("kind");
    String role = mine(call);
    boolean staff = "owner".equals(role) || "admin".equals(role) || "gestor".equals(role);
    JSONObject target = member(call.body.optString("userId"));
    if (target == null || !staff && !"alias".equals(kind) && !"note".equals(kind) || "player".equals(role)) {
      throw new Refusal(403, "FORBIDDEN", "No puedes cambiar las reglas de este miembro.");
    }
    JSONObject entry = target.getJSONObject("stake-limits".equals(kind) ? "stakeLimits" : kind);
    version(call, entry.getLong("version"));
    if ("restrictions".equals(kind)) entry.put("game", call.body.getBoolean("game"));
    else if ("stake-limits".equals(kind)) {
      JSONObject limits = call.body.getJSONObject("limits");
      for (String variant : keys(limits)) {
        JSONObject limit = limits.getJSONObject(variant);
        if (limit.getLong("min") < 0 || limit.getLong("max") < limit.getLong("min")) {
          throw new Refusal(400, "BAD_LIMITS", "Revisa los límites.");
        }
      }
      entry.put("limits", limits);
    } else {
      String text = call.body.getString("text").trim();
      if (text.length() > ("alias".equals(kind) ? 40 : 500)) throw new Refusal(400, "TOO_LONG", "El texto es demasiado largo.");
      entry.put("text", text);
    }
    entry.put("version", entry.getLong("version") + 1);
    return new JSONObject().put(kind, entry);
  }

  private JSONObject role(StandInServer.Call call) throws Exception {
    String role = mine(call);
    JSONObject target = member(call.body.optString("targetUserId"));
    String wanted = call.body.getString("role");
    if (target == null || !contains(assignable(role), wanted) && !wanted.equals(role(target))
        || "owner".equals(role(target))) {
      throw new Refusal(403, "FORBIDDEN", "No puedes dar esa función.");
    }
    version(call, target.getLong("roleVersion"));
    server.user(target.getString("userId")).put("role", wanted);
    if (call.body.has("parentId")) target.put("parentId", call.body.isNull("parentId") ? "" : call.body.getString("parentId"));
    target.put("roleVersion", target.getLong("roleVersion") + 1);
    return new JSONObject();
  }

  private JSONObject chat(StandInServer.Call call) throws Exception {
    manager(call, true);
    JSONObject target = member(call.body.optString("targetUserId"));
    if (target == null) throw new Refusal(404, "NOT_FOUND", "No es miembro del club.");
    JSONObject chat = target.getJSONObject("chat");
    version(call, chat.getLong("version"));
    boolean blocked = call.body.getBoolean("blocked");
    int days = call.body.optInt("durationDays");
    chat.put("blocked", blocked).put("expiresAt", blocked && days > 0 ? System.currentTimeMillis() + days * DAY : 0)
        .put("version", chat.getLong("version") + 1);
    return new JSONObject().put("chatRestriction", chat);
  }

  private JSONObject program(StandInServer.Call call) throws Exception {
    String actor = call.user.getString("id");
    String role = mine(call);
    JSONObject body = call.body;
    long now = System.currentTimeMillis();
    switch (body.getString("action")) {
      case "create":
        if (!"owner".equals(role) && !"admin".equals(role)) throw new Refusal(403, "FORBIDDEN", "Solo el dueño o un administrador crean torneos.");
        if (body.optString("name").trim().isEmpty() || body.optLong("startsAt") <= now || body.optLong("buyIn") < 0
            || body.optLong("capacity") < 2) {
          throw new Refusal(400, "BAD_TOURNAMENT", "Escribe nombre, entrada, cupo (2 o más) y una fecha futura.");
        }
        JSONObject tournament = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", body.getString("name").trim())
            .put("startsAt", body.getLong("startsAt")).put("buyIn", body.getLong("buyIn"))
            .put("capacity", body.getLong("capacity")).put("exclusive", body.optBoolean("exclusive")).put("entrants", new JSONArray());
        tournaments.add(tournament);
        return new JSONObject().put("tournament", tournament);
      case "enroll":
        JSONObject open = tournament(body.optString("tournamentId"));
        JSONArray entrants = open.getJSONArray("entrants");
        if (contains(entrants, actor) || open.getLong("startsAt") <= now || entrants.length() >= open.getLong("capacity")) {
          throw new Refusal(409, "CLOSED", "La inscripción a este torneo no está disponible.");
        }
        if (open.getBoolean("exclusive") && subscriptions.stream().noneMatch(entry -> actor.equals(entry.optString("userId"))
            && entry.optLong("expiresAt") > now)) {
          throw new Refusal(403, "SUBSCRIBERS_ONLY", "Este torneo es solo para suscriptores.");
        }
        JSONObject pass = null;
        for (JSONObject item : passes) if (item.getString("id").equals(body.optString("passId"))) pass = item;
        if (pass == null && !body.isNull("passId")) throw new Refusal(404, "NOT_FOUND", "La entrada ya no existe.");
        if (pass == null) server.credit(actor, -open.getLong("buyIn"));
        else if (!actor.equals(pass.getString("userId")) || !"issued".equals(pass.getString("status"))
            || pass.getLong("expiresAt") <= now || "ticket".equals(pass.getString("kind")) && !open.getString("id").equals(pass.getString("tournamentId"))
            || "voucher".equals(pass.getString("kind")) && pass.getLong("amount") < open.getLong("buyIn")) {
          throw new Refusal(409, "BAD_PASS", "Esta entrada no sirve para este torneo.");
        } else pass.put("status", "used");
        entrants.put(actor);
        open.put("paid", open.optJSONObject("paid") == null ? new JSONObject() : open.getJSONObject("paid"));
        open.getJSONObject("paid").put(actor, pass == null ? open.getLong("buyIn") : 0);
        return new JSONObject();
      case "cancel":
        if (!"owner".equals(role) && !"admin".equals(role)) throw new Refusal(403, "FORBIDDEN", "Solo el dueño o un administrador cancelan torneos.");
        JSONObject cancelled = tournament(body.optString("tournamentId"));
        JSONObject paid = cancelled.optJSONObject("paid");
        for (String userId : keys(paid)) server.credit(userId, paid.getLong(userId));
        for (JSONObject item : passes) {
          if (cancelled.getString("id").equals(item.optString("tournamentId")) && !"used".equals(item.getString("status"))) {
            transfers.merge(item.getString("issuerId"), cancelled.getLong("buyIn"), Long::sum);
            item.put("status", "cancelled");
          }
        }
        tournaments.remove(cancelled);
        return new JSONObject();
      case "subscribe":
        manager(call, true);
        JSONObject target = member(body.optString("targetUserId"));
        if (target == null) throw new Refusal(404, "NOT_FOUND", "No es miembro del club.");
        subscriptions.add(0, new JSONObject().put("issuerId", actor).put("issuerName", call.user.getString("name"))
            .put("userId", target.getString("userId")).put("recipientName", name(target.getString("userId")))
            .put("grantedAt", now).put("expiresAt", now + 30 * DAY));
        return new JSONObject();
      case "ticket":
      case "voucher":
        manager(call, false);
        boolean voucher = "voucher".equals(body.getString("action"));
        JSONObject forTournament = voucher ? null : tournament(body.optString("tournamentId"));
        long cost = voucher ? body.getLong("amount") : forTournament.getLong("buyIn");
        if (member(body.optString("targetUserId")) == null || body.getLong("expiresAt") <= now || cost < (voucher ? 1 : 0)) {
          throw new Refusal(400, "BAD_PASS", "Revisa el miembro, el valor y la caducidad.");
        }
        if (transfer(actor) < cost) throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
        transfers.merge(actor, -cost, Long::sum);
        JSONObject issued = new JSONObject().put("id", UUID.randomUUID().toString()).put("issuerId", actor)
            .put("userId", body.getString("targetUserId")).put("status", "issued").put("kind", voucher ? "voucher" : "ticket")
            .put("amount", cost).put("expiresAt", body.getLong("expiresAt"));
        if (!voucher) issued.put("tournamentId", forTournament.getString("id"));
        passes.add(issued);
        return new JSONObject().put("pass", issued);
      default:
        throw new Refusal(400, "BAD_ACTION", "Acción desconocida.");
    }
  }

  /** Keeps a report export {clubId, from, to, tables} as a CSV document under a new id and revision. */
  private JSONObject export(StandInServer.Call call) throws Exception {
    mine(call);
    JSONObject report = call.body.getJSONObject("report");
    StringBuilder csv = new StringBuilder("mesa,variante,jugador,manos,ganadas\n");
    for (JSONObject table : objects(report.getJSONArray("tables"))) {
      for (JSONObject player : objects(table.getJSONArray("players"))) {
        csv.append(table.optString("name").replace(",", " ")).append(',').append(table.optString("variant")).append(',')
            .append(player.optString("name").replace(",", " ")).append(',').append(player.optLong("hands")).append(',')
            .append(player.optLong("wins")).append('\n');
      }
    }
    JSONObject document = new JSONObject().put("id", UUID.randomUUID().toString()).put("revision", UUID.randomUUID().toString())
        .put("name", "club-" + PUBLIC_ID + "-" + report.optLong("from") + "-" + report.optLong("to") + ".csv").put("body", csv.toString());
    exports.put(document.getString("id"), document);
    return new JSONObject().put("id", document.getString("id")).put("revision", document.getString("revision"));
  }

  private JSONObject leave(StandInServer.Call call, String userId) throws Exception {
    JSONObject membership = member(userId);
    if (membership == null || "owner".equals(role(membership))
        || !membership.getString("id").equals(call.body.optString("membershipId", membership.getString("id")))) {
      throw new Refusal(403, "FORBIDDEN", "El dueño no puede dejar su club.");
    }
    version(call, membership.getLong("version"));
    server.user(userId).remove("clubId");
    server.user(userId).put("role", "");
    members.remove(userId);
    seats.remove(userId);
    former.put(userId, name(userId));
    server.credit(userId, transfer(userId));
    transfers.remove(userId);
    return new JSONObject();
  }

  private void decide(JSONObject request, boolean approve) throws JSONException {
    applicants.remove(request.getString("id"));
    if (!approve) return;
    JSONObject user = server.user(request.getString("userId"));
    user.put("clubId", server.clubId()).put("role", "player");
    former.remove(user.getString("id"));
  }

  private JSONObject admission() throws JSONException {
    return new JSONObject().put("settings", new JSONObject().put("autoApprove", autoApprove).put("version", admissionVersion))
        .put("pending", new JSONObject().put("count", applicants.size()).put("revision", revision()));
  }

  /** Changes whenever the pending requests do: a hash of their ids and versions. */
  private String revision() throws RuntimeException {
    try {
      StringBuilder all = new StringBuilder();
      for (JSONObject request : applicants.values()) all.append(request.getString("id")).append(':').append(request.getLong("version")).append(';');
      StringBuilder hex = new StringBuilder();
      for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(all.toString().getBytes("UTF-8"))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private JSONObject row(JSONObject member, String actor, String role) throws JSONException {
    String userId = member.getString("userId");
    String memberRole = role(member);
    boolean removable = ("owner".equals(role) || "admin".equals(role)) && !"owner".equals(memberRole) && !userId.equals(actor);
    return new JSONObject().put("id", member.getString("id")).put("userId", userId).put("username", name(userId))
        .put("alias", member.getJSONObject("alias").getString("text")).put("avatar", 0).put("clubRole", memberRole)
        .put("isOwner", "owner".equals(memberRole)).put("managementRole", memberRole)
        .put("hasAgentWallet", !"player".equals(memberRole)).put("availableChips", server.wallet(userId))
        .put("clubTransferChips", transfer(userId)).put("chatRestriction", member.getJSONObject("chat"))
        .put("assignableRoles", "owner".equals(memberRole) ? new JSONArray() : assignable(role)).put("canRemove", removable)
        .put("version", member.getLong("version")).put("clubRoleVersion", member.getLong("roleVersion"))
        .put("parentId", member.optString("parentId"));
  }

  private static JSONArray assignable(String role) throws JSONException {
    return new JSONArray("owner".equals(role) ? List.of("admin", "gestor", "sa", "agent", "player")
        : "admin".equals(role) ? List.of("gestor", "sa", "agent", "player") : List.of());
  }

  /** The members, each with its membership record made on first sight. */
  private List<JSONObject> members() throws JSONException {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject user : server.users()) {
      if (!server.clubId().equals(user.optString("clubId"))) continue;
      String id = user.getString("id");
      if (!members.containsKey(id)) {
        members.put(id, new JSONObject().put("id", UUID.randomUUID().toString())
            .put("userId", id).put("version", 1).put("roleVersion", 1).put("joinedAt", System.currentTimeMillis())
            .put("alias", new JSONObject().put("text", "").put("version", 0))
            .put("note", new JSONObject().put("text", "").put("version", 0))
            .put("restrictions", new JSONObject().put("game", false).put("version", 0))
            .put("stakeLimits", new JSONObject().put("version", 0).put("limits", new JSONObject()))
            .put("chat", new JSONObject().put("blocked", false).put("expiresAt", 0).put("version", 0)));
      }
      list.add(members.get(id));
    }
    return list;
  }

  private JSONObject member(String userId) throws JSONException {
    for (JSONObject member : members()) if (member.getString("userId").equals(userId)) return member;
    return null;
  }

  /** The caller's role in this club; refuses callers from outside it. */
  private String mine(StandInServer.Call call) throws Refusal, JSONException {
    String clubId = call.body != null ? call.body.optString("clubId", call.query.get("clubId")) : call.query.get("clubId");
    if (member(call.user.getString("id")) == null || clubId != null && !server.clubId().equals(clubId)) {
      throw new Refusal(403, "NOT_A_MEMBER", "No perteneces a este club.");
    }
    return call.user.getString("role");
  }

  /** Managers: anyone but a player; with staff, only owner, admin or gestor. */
  private void manager(StandInServer.Call call, boolean staff) throws Refusal, JSONException {
    String role = mine(call);
    if ("player".equals(role) || staff && !"owner".equals(role) && !"admin".equals(role) && !"gestor".equals(role)) {
      throw new Refusal(403, "FORBIDDEN", "Tu función en el club no lo permite.");
    }
  }

  private void organizer(StandInServer.Call call) throws Refusal, JSONException {
    String role = mine(call);
    if (!"owner".equals(role) && !"admin".equals(role)) throw new Refusal(403, "FORBIDDEN", "Solo el dueño o un administrador.");
  }

  private static void version(StandInServer.Call call, long current) throws Refusal {
    if (call.body.optLong("expectedVersion", -1) != current) {
      throw new Refusal(409, "STALE", "Los datos cambiaron mientras tanto. Vuelve a intentarlo.");
    }
  }

  private JSONObject tournament(String id) throws Refusal, JSONException {
    for (JSONObject tournament : tournaments) if (tournament.getString("id").equals(id)) return tournament;
    throw new Refusal(404, "NOT_FOUND", "El torneo ya no existe.");
  }

  private String role(JSONObject member) throws JSONException {
    return server.user(member.getString("userId")).optString("role");
  }

  private String name(String userId) throws JSONException {
    JSONObject user = server.user(userId);
    return user == null ? "" : user.optString("name");
  }

  private String ownerId() throws JSONException {
    for (JSONObject member : members()) if ("owner".equals(role(member))) return member.getString("userId");
    return "";
  }

  private long transfer(String userId) throws JSONException {
    return transfers.getOrDefault(userId, 0L);
  }

  /** Where a member's club chips sit: a player's chips to play, a manager's chips to transfer. */
  private long pocket(String userId) throws JSONException {
    JSONObject user = server.user(userId);
    return user != null && "player".equals(user.optString("role")) ? server.wallet(userId) : transfer(userId);
  }

  /**
   * Moves chips from one member's pocket to another's; refuses an overdraft, but for the union's
   * principal, whose transfers are unlimited: what they don't hold, the union issues.
   */
  private void move(String from, String to, long amount) throws Refusal, JSONException {
    boolean unlimited = server.union.principal(server.user(from));
    if (pocket(from) < amount && !unlimited) throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
    long debit = Math.min(amount, Math.max(0, pocket(from)));
    boolean fromPlayer = "player".equals(server.user(from).optString("role"));
    if (fromPlayer) server.credit(from, -debit);
    else transfers.merge(from, -debit, Long::sum);
    if ("player".equals(server.user(to).optString("role"))) server.credit(to, amount);
    else transfers.merge(to, amount, Long::sum);
  }

  private static boolean contains(JSONArray array, String value) throws JSONException {
    for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
    return false;
  }

  private static List<String> keys(JSONObject object) throws JSONException {
    List<String> list = new ArrayList<>();
    if (object != null) object.keys().forEachRemaining(list::add);
    return list;
  }

  private static List<JSONObject> objects(JSONArray array) throws JSONException {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
    return list;
  }
}
