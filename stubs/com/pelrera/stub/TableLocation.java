/*
 * The stand-in's table location check (part of the stand-in server, not the real one). The setting
 * pelrera.tableLocation, read at the server's start, gives the club's rule: "required" (a seat
 * needs a fresh location proof, and is refused next to a seated player closer than the minimum
 * distance), "advisory" (seats are never refused; seated players see who is verified and who sits
 * close to whom) or nothing (no rule: the routes answer 404). Proofs are kept in memory; the games'
 * stand-ins tell who sits at a room.
 */
package com.pelrera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class TableLocation {
  static final String OVERRIDE_HEADER = "X-Trio-Table-Location-Override";
  static final int MINIMUM_METERS = 20, MAX_ACCURACY = 10;
  static final long MAX_AGE_MS = 30_000, LEASE_MS = 120_000;
  private static final String SEAT_ROUTE = "/api/(?:game/(?:reserve|seat)|chess/(?:join|search)|domino/join|baccarat/join)";

  private final String rule = System.getProperty("pelrera.tableLocation", "");
  /** Each user's last proof: latitude, longitude, accuracy, recordedAt and when it arrived. */
  private final Map<String, JSONObject> proofs = new HashMap<>();
  /** Who sits at a room, by game ("cards", "chess", "domino", "baccarat"). */
  private final Map<String, Function<String, List<String>>> seats = new HashMap<>();

  TableLocation(StandInServer server) {
    server.route("GET /api/table-location", call -> call.query.containsKey("game") ? advisory(call) : capability(call, false));
    server.route("POST /api/table-location", call -> {
      proof(call);
      return call.query.containsKey("game") ? advisory(call) : capability(call, false);
    });
  }

  /** A game's stand-in tells who sits at each of its rooms. */
  void seats(String game, Function<String, List<String>> seated) {
    seats.put(game, seated);
  }

  /** Under the "required" rule, a seat route needs the user's fresh proof, far enough from the room's players. */
  void check(String path, StandInServer.Call call) throws Exception {
    if (!"required".equals(rule) || !path.matches(SEAT_ROUTE) || call.body == null) return;
    String user = call.user.optString("id"), requestId = call.body.optString("requestId");
    JSONObject own = valid(user);
    if (own == null) {
      throw refusal("TABLE_LOCATION_REQUIRED", false, requestId, "Comprueba tu ubicación para sentarte en esta mesa.");
    }
    String room = call.body.optString("roomId");
    boolean override = room.equals(call.headers.getOrDefault(OVERRIDE_HEADER, "")) && manager(call.user);
    for (String other : seated(game(path), room)) {
      JSONObject theirs = valid(other);
      if (!override && !other.equals(user) && theirs != null && meters(own, theirs) < MINIMUM_METERS) {
        throw refusal("TABLE_LOCATION_NEARBY", true, requestId, "Hay otro jugador de esta mesa demasiado cerca.");
      }
    }
  }

  private static StandInServer.Refusal refusal(String code, boolean definitive, String requestId, String message)
      throws Exception {
    StandInServer.Refusal refusal = new StandInServer.Refusal(409, code, message);
    refusal.body.put("definitive", definitive).put("requestId", requestId);
    return refusal;
  }

  private static String game(String path) {
    String game = path.split("/")[2];
    return "game".equals(game) ? "cards" : game;
  }

  private List<String> seated(String game, String room) {
    Function<String, List<String>> seated = seats.get(game);
    List<String> users = seated == null ? null : seated.apply(room);
    return users == null ? List.of() : users;
  }

  private static boolean manager(JSONObject user) {
    return user.optString("role").matches("owner|admin");
  }

  private JSONObject capability(StandInServer.Call call, boolean seated) throws Exception {
    if (rule.isEmpty()) throw new StandInServer.Refusal(404, "TABLE_LOCATION_OFF", "Este club no comprueba la ubicación.");
    boolean advisory = "advisory".equals(rule);
    JSONObject capability = new JSONObject().put("tableLocationVersion", 1).put("enabled", true)
        .put("seated", seated).put("minimumDistanceMeters", MINIMUM_METERS).put("maxAccuracyMeters", MAX_ACCURACY)
        .put("maxFixAgeMs", MAX_AGE_MS).put("leaseTtlMs", LEASE_MS).put("refreshIntervalMs", advisory ? 120_000 : 60_000)
        .put("serverNow", System.currentTimeMillis());
    if (advisory) capability.put("advisoryOnly", true).put("advisoryAcceptedAccuracyMeters", 150);
    if (manager(call.user)) capability.put("canOverrideNearby", true);
    return capability;
  }

  /** The seat's advisory: each seated player's state and the pairs that sit too close. */
  private JSONObject advisory(StandInServer.Call call) throws Exception {
    String game = call.query.get("game"), room = call.query.getOrDefault("roomId", ""), user = call.user.getString("id");
    List<String> seated = seated(game, room);
    JSONObject answer = capability(call, seated.contains(user))
        .put("scope", new JSONObject().put("game", game).put("roomId", room));
    JSONArray statuses = new JSONArray(), pairs = new JSONArray();
    List<String> near = new ArrayList<>();
    for (int i = 0; i < seated.size(); i++) {
      for (int j = i + 1; j < seated.size(); j++) {
        JSONObject first = valid(seated.get(i)), second = valid(seated.get(j));
        if (first != null && second != null && meters(first, second) < MINIMUM_METERS) {
          pairs.put(new JSONObject().put("userIds", new JSONArray().put(seated.get(i)).put(seated.get(j))));
          near.add(seated.get(i));
          near.add(seated.get(j));
        }
      }
    }
    for (String player : seated) {
      String status = valid(player) == null ? "unverified" : near.contains(player) ? "nearby" : "verified";
      statuses.put(new JSONObject().put("userId", player).put("status", status));
      if (player.equals(user)) answer.put("ownStatus", status);
    }
    return answer.put("statuses", statuses).put("nearbyPairs", pairs);
  }

  private void proof(StandInServer.Call call) throws Exception {
    if (rule.isEmpty()) throw new StandInServer.Refusal(404, "TABLE_LOCATION_OFF", "Este club no comprueba la ubicación.");
    JSONObject body = call.body;
    long now = System.currentTimeMillis(), recorded = body.getLong("recordedAt");
    if (now - recorded > MAX_AGE_MS || recorded - now > MAX_AGE_MS) {
      throw refusal("TABLE_LOCATION_STALE", false, "", "La ubicación recibida es antigua.");
    }
    double accuracy = body.getDouble("accuracy");
    if (accuracy > ("advisory".equals(rule) ? 150 : MAX_ACCURACY)) {
      throw refusal("TABLE_LOCATION_LOW_ACCURACY", true, "", "La ubicación no es bastante precisa.");
    }
    proofs.put(call.user.getString("id"), new JSONObject().put("latitude", body.getDouble("latitude"))
        .put("longitude", body.getDouble("longitude")).put("accuracy", accuracy).put("receivedAt", now));
  }

  /** The user's proof while it lasts (the lease), or null. */
  private JSONObject valid(String user) {
    JSONObject proof = proofs.get(user);
    return proof == null || System.currentTimeMillis() - proof.optLong("receivedAt") > LEASE_MS ? null : proof;
  }

  /** The distance on the earth's surface between two proofs, in metres. */
  private static double meters(JSONObject a, JSONObject b) {
    double lat1 = Math.toRadians(a.optDouble("latitude")), lat2 = Math.toRadians(b.optDouble("latitude"));
    double dLat = lat2 - lat1, dLon = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
  }
}
