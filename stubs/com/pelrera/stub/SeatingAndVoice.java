/*
 * Stand-in for the game server's seating queue, private-table PINs and table voice (not the real
 * server; state in memory, see StandInServer). The queue seats two players waiting for the same
 * table together at a twin table, which the game's own stand-in opens (twins). Voice keeps who
 * sends and plays in each room and the microphone pauses with their votes; no audio passes.
 * Automatic seating is on when the setting pelrera.seating is "automatic" at the server's start.
 */
package com.pelrera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class SeatingAndVoice {
  /** Opens a twin of a game's table and seats the waiting entries there; returns its room id. */
  interface Twin {
    String open(String sourceRoomId, List<JSONObject> entries) throws Exception;
  }

  static final long PAUSE_MS = 300_000;
  final Map<String, Twin> twins = new HashMap<>();
  private final StandInServer server;
  private final boolean automatic = "automatic".equals(System.getProperty("pelrera.seating"));
  // Each user's last queue entry (with its userId), and the PINs by "game:room".
  private final Map<String, JSONObject> entries = new HashMap<>();
  private final Map<String, String> pins = new HashMap<>();
  private final Set<String> unlocked = new HashSet<>(), admitted = new HashSet<>();
  // Voice: per room, each user's presence and pause; the open pause requests.
  private final Map<String, Map<String, JSONObject>> presence = new HashMap<>(), pauses = new HashMap<>();
  private final Map<String, JSONObject> requests = new LinkedHashMap<>();

  SeatingAndVoice(StandInServer server) {
    this.server = server;
    twins.put("domino", this::dominoTwin);
    server.route("GET /api/table-seating", call -> new JSONObject().put("automatic", automatic)
        .put("entry", shown(entries.get(call.user.getString("id")))));
    server.route("POST /api/table-seating", this::enqueue);
    server.route("POST /api/table-seating/cancel", call -> {
      JSONObject entry = entries.get(call.user.getString("id"));
      if (entry == null || !entry.getString("requestId").equals(call.body.optString("requestId"))) {
        return new JSONObject().put("entry", JSONObject.NULL);
      }
      if ("waiting".equals(entry.getString("status"))) entry.put("status", "cancelled");
      return new JSONObject().put("entry", shown(entry));
    });
    // The games' private tables keep their PINs here.
    for (String game : new String[] {"domino", "baccarat"}) {
      server.route("POST /api/" + game + "/unlock", call -> {
        String key = game + ":" + call.body.getString("roomId");
        String pin = pins.get(key);
        if (pin != null && !pin.equals(call.body.optString("pin"))) {
          throw new StandInServer.Refusal(403, "TABLE_PIN_WRONG", "El PIN no es correcto.");
        }
        unlocked.add(key + ":" + call.user.getString("id"));
        return new JSONObject().put("roomId", call.body.getString("roomId"));
      });
    }
    server.route("POST /api/table-voice/admission", call -> {
      admitted.add(call.user.getString("id"));
      return new JSONObject().put("admission", UUID.randomUUID().toString())
          .put("roomId", call.body.optString("roomId"));
    });
    server.route("GET /api/table-voice/presence", call -> presence(call.query.get("roomId")));
    server.route("POST /api/table-voice/presence", call -> {
      String room = call.body.getString("roomId"), user = call.user.getString("id");
      Map<String, JSONObject> here = presence.computeIfAbsent(room, key -> new HashMap<>());
      if (call.body.optBoolean("leave")) here.remove(user);
      else {
        int seat = call.body.optInt("seat", -1);
        if (seat >= 0 && !admitted.contains(user)) throw notAdmitted();
        here.put(user, new JSONObject().put("seat", seat).put("microphone", call.body.optBoolean("microphone"))
            .put("seen", System.currentTimeMillis()));
      }
      return presence(room);
    });
    server.route("GET /api/table-voice/pause", call -> pause(call.query.get("roomId"), call.user, null));
    server.route("POST /api/table-voice/pause", call -> pause(call.body.getString("roomId"), call.user, call.body));
  }

  /** A private table: the creator has it unlocked. */
  void lock(String game, String roomId, String pin, String creatorId) {
    pins.put(game + ":" + roomId, pin);
    unlocked.add(game + ":" + roomId + ":" + creatorId);
  }

  boolean locked(String game, String roomId) {
    return pins.containsKey(game + ":" + roomId);
  }

  boolean unlocked(String game, String roomId, String userId) {
    return !locked(game, roomId) || unlocked.contains(game + ":" + roomId + ":" + userId);
  }

  /** Refuses a read or seat at a private table this user has not unlocked. */
  void checkPin(String game, String roomId, String userId) throws StandInServer.Refusal {
    if (!unlocked(game, roomId, userId)) {
      throw new StandInServer.Refusal(403, "TABLE_PIN_REQUIRED", "Esta mesa es privada: escribe su PIN.");
    }
  }

  private JSONObject enqueue(StandInServer.Call call) throws Exception {
    String user = call.user.getString("id"), requestId = call.body.optString("requestId");
    JSONObject entry = entries.get(user);
    if (entry != null && entry.getString("requestId").equals(requestId)) return new JSONObject().put("entry", shown(entry));
    if (!automatic) throw definitive(409, "TABLE_SEATING_OFF", "Este club no sienta por cola.", requestId);
    if (entry != null && "waiting".equals(entry.getString("status"))) {
      throw definitive(409, "TABLE_SEATING_QUEUED", "Ya estás en una cola.", requestId);
    }
    String game = call.body.optString("game"), room = call.body.optString("roomId");
    if (!twins.containsKey(game) || !unlocked(game, room, user)) {
      throw definitive(404, "TABLE_SEATING_UNKNOWN", "Esta mesa no admite cola.", requestId);
    }
    long buyIn = call.body.optLong("buyIn");
    if (buyIn > server.wallet(user)) throw definitive(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.", requestId);
    entry = new JSONObject(call.body.toString()).put("userId", user).put("sourceRoomId", room)
        .put("roomId", JSONObject.NULL).put("status", "waiting").put("reason", "");
    entries.put(user, entry);
    // Two players waiting for the same table and terms sit together at its twin.
    for (JSONObject other : entries.values()) {
      if (other != entry && "waiting".equals(other.getString("status")) && game.equals(other.getString("game"))
          && room.equals(other.getString("sourceRoomId"))
          && call.body.optLong("stake") == other.optLong("stake")
          && call.body.optLong("passFee") == other.optLong("passFee")) {
        String twin = twins.get(game).open(room, List.of(other, entry));
        for (JSONObject seated : List.of(other, entry)) seated.put("status", "seated").put("roomId", twin);
        break;
      }
    }
    return new JSONObject().put("entry", shown(entry));
  }

  /** A two-seat table on the source's terms, where both queued players sit with their buy-ins. */
  private String dominoTwin(String sourceRoomId, List<JSONObject> seated) throws Exception {
    JSONObject first = server.user(seated.get(0).getString("userId"));
    JSONObject source = server.answer("GET /api/domino/table", first, Map.of("roomId", sourceRoomId), null)
        .getJSONObject("table");
    JSONObject terms = new JSONObject().put("kind", "temporary").put("capacity", 2)
        .put("requestId", UUID.randomUUID().toString()).put("name", source.getString("name") + " · gemela");
    for (String key : new String[] {"maxPip", "variant", "handSize", "turnSeconds", "scoring", "stake", "passFee",
        "stackMode", "minBuyIn", "maxBuyIn", "unlimitedBuyIn"}) {
      if (source.has(key)) terms.put(key, source.get(key));
    }
    if (source.optBoolean("unlimitedBuyIn")) terms.put("maxBuyIn", 0);
    String twin = server.answer("POST /api/domino/create", first, Map.of(), terms).getJSONObject("receipt")
        .getString("roomId");
    for (JSONObject entry : seated) {
      long version = server.answer("GET /api/domino/table", first, Map.of("roomId", twin), null)
          .getJSONObject("table").getLong("version");
      JSONObject join = new JSONObject().put("roomId", twin).put("version", version).put("seat", "auto")
          .put("stake", source.optLong("stake")).put("passFee", source.optLong("passFee"))
          .put("requestId", UUID.randomUUID().toString());
      if (entry.has("buyIn")) join.put("buyIn", entry.getLong("buyIn"));
      server.answer("POST /api/domino/join", server.user(entry.getString("userId")), Map.of(), join);
    }
    return twin;
  }

  private static Object shown(JSONObject entry) throws Exception {
    if (entry == null) return JSONObject.NULL;
    JSONObject shown = new JSONObject(entry.toString());
    for (String inner : new String[] {"userId", "stake", "passFee", "voiceAdmission"}) shown.remove(inner);
    return shown;
  }

  private static StandInServer.Refusal definitive(int status, String code, String message, String requestId)
      throws Exception {
    StandInServer.Refusal refusal = new StandInServer.Refusal(status, code, message);
    refusal.body.put("definitive", true).put("requestId", requestId);
    return refusal;
  }

  private static StandInServer.Refusal notAdmitted() {
    return new StandInServer.Refusal(403, "VOICE_NOT_ADMITTED", "Acepta la voz de la mesa para hablar.");
  }

  /** The room's voice: seated players, and one entry (seat -1) for all observers. */
  private JSONObject presence(String room) throws Exception {
    long now = System.currentTimeMillis();
    JSONArray participants = new JSONArray();
    boolean audience = false, audienceSpeaking = false;
    Map<String, JSONObject> here = presence.getOrDefault(room, Map.of());
    here.values().removeIf(entry -> entry.optLong("seen") < now - 30_000);
    for (Map.Entry<String, JSONObject> at : here.entrySet()) {
      JSONObject entry = at.getValue();
      if (entry.getInt("seat") < 0) {
        audience = true;
        audienceSpeaking |= entry.getBoolean("microphone");
        continue;
      }
      participants.put(new JSONObject().put("seat", entry.getInt("seat"))
          .put("seatOccupancyId", occupancy(room, at.getKey()))
          .put("username", server.user(at.getKey()).getString("name"))
          .put("speaking", entry.getBoolean("microphone")));
    }
    if (audience) {
      participants.put(new JSONObject().put("seat", -1).put("seatOccupancyId", occupancy(room, ""))
          .put("username", "Espectadores").put("speaking", audienceSpeaking));
    }
    return new JSONObject().put("roomId", room).put("participants", participants);
  }

  static String occupancy(String room, String userId) {
    return UUID.nameUUIDFromBytes((room + ":" + userId).getBytes(StandardCharsets.UTF_8)).toString();
  }

  /** Reads (action null) or changes this user's microphone pause in the room. */
  private JSONObject pause(String room, JSONObject user, JSONObject action) throws Exception {
    String id = user.getString("id");
    if (!admitted.contains(id)) throw notAdmitted();
    long now = System.currentTimeMillis();
    Map<String, JSONObject> here = pauses.computeIfAbsent(room, key -> new HashMap<>());
    JSONObject mine = here.computeIfAbsent(id, key -> new JSONObject());
    if (!mine.has("remaining")) mine.put("remaining", PAUSE_MS);
    mine.put("seen", now);
    for (JSONObject state : here.values()) expire(state, now);
    requests.values().removeIf(request -> request.optLong("expiresAt") <= now
        && room.equals(request.optString("room")) && clear(here, request));
    String kind = action == null ? "" : action.optString("action");
    if ("request".equals(kind) && mine.optLong("mutedUntil") <= now && !mine.has("pendingId")
        && mine.optLong("retryAt") <= now) {
      if (mine.getLong("remaining") > 0) start(mine, mine.getLong("remaining"), now);
      else {
        List<String> voters = new ArrayList<>();
        for (Map.Entry<String, JSONObject> other : here.entrySet()) {
          if (!other.getKey().equals(id) && other.getValue().getLong("seen") > now - 10_000) voters.add(other.getKey());
        }
        if (voters.isEmpty()) {
          throw new StandInServer.Refusal(409, "VOICE_PAUSE_NO_VOTERS", "No hay nadie más para votar.");
        }
        String requestId = UUID.randomUUID().toString();
        requests.put(requestId, new JSONObject().put("id", requestId).put("room", room).put("requester", id)
            .put("requesterName", user.getString("name")).put("expiresAt", now + 30_000)
            .put("voters", new JSONArray(voters)).put("approved", new JSONArray()));
        mine.put("pendingId", requestId);
      }
    } else if ("resume".equals(kind) && mine.optLong("mutedUntil") > now) {
      mine.put("remaining", Math.max(0, mine.getLong("remaining") - (now - mine.getLong("pausedAt"))));
      mine.put("mutedUntil", 0).put("retryAt", now + 5_000);
    } else if ("vote".equals(kind)) {
      JSONObject request = requests.get(action.optString("requestId"));
      if (request != null && request.getString("room").equals(room) && !request.getString("requester").equals(id)) {
        JSONObject requester = here.get(request.getString("requester"));
        if (!action.optBoolean("approve")) {
          requests.remove(request.getString("id"));
          clear(here, request);
          requester.put("retryAt", now + 60_000);
        } else if (request.getJSONArray("approved").put(id).length() >= request.getJSONArray("voters").length()) {
          requests.remove(request.getString("id"));
          clear(here, request);
          start(requester, PAUSE_MS, now);
        }
      }
    }
    JSONArray open = new JSONArray();
    for (JSONObject request : requests.values()) {
      if (request.getString("room").equals(room) && contains(request.getJSONArray("voters"), id)
          && !contains(request.getJSONArray("approved"), id)) {
        open.put(new JSONObject().put("id", request.getString("id")).put("expiresAt", request.getLong("expiresAt"))
            .put("requesterName", request.getString("requesterName")));
      }
    }
    boolean paused = mine.optLong("mutedUntil") > now;
    return new JSONObject().put("micPause", new JSONObject().put("serverNow", now)
        .put("mine", new JSONObject().put("mutedUntil", mine.optLong("mutedUntil"))
            .put("pauseRemainingMs", paused ? mine.getLong("mutedUntil") - now : 0).put("pauseFrozen", false)
            .put("retryAt", mine.optLong("retryAt")).put("freeAt", 0).put("remainingMs", mine.getLong("remaining"))
            .put("approvedRemainingMs", 0).put("pendingId", mine.has("pendingId") ? mine.get("pendingId") : JSONObject.NULL))
        .put("requests", open));
  }

  private static void start(JSONObject state, long length, long now) throws Exception {
    state.put("remaining", length).put("pausedAt", now).put("mutedUntil", now + length);
  }

  /** A pause that ran out has spent its time. */
  private static void expire(JSONObject state, long now) throws Exception {
    long until = state.optLong("mutedUntil");
    if (until > 0 && until <= now) {
      state.put("remaining", Math.max(0, state.getLong("remaining") - (until - state.getLong("pausedAt"))));
      state.put("mutedUntil", 0);
    }
  }

  private static boolean contains(JSONArray list, String value) {
    for (int i = 0; i < list.length(); i++) if (value.equals(list.optString(i))) return true;
    return false;
  }

  private static boolean clear(Map<String, JSONObject> here, JSONObject request) {
    JSONObject requester = here.get(request.optString("requester"));
    if (requester != null) requester.remove("pendingId");
    return true;
  }
}
