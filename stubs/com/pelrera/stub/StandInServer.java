/*
 * Stand-in for the game's server and its sign-in, which are not part of this project. It is a
 * plain stand-in, not the real server: one program on the JDK's own HTTP server, state in
 * memory, answering the routes the app calls from what the app has sent. A user name is enough
 * to sign in and gets a user id. Tests start it in-process on a free loopback port; the README's
 * start command starts it too.
 */
package com.pelrera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class StandInServer {
  /** An answer other than 200: its status and the error body the app reads. */
  static final class Refusal extends Exception {
    final int status;
    final JSONObject body;

    Refusal(int status, String code, String message) {
      super(message);
      this.status = status;
      body = new JSONObject(Map.of("code", code, "message", message));
    }
  }

  /** One call: the signed-in user (null before sign-in), the query and the JSON body. */
  static final class Call {
    JSONObject user;
    final Map<String, String> query = new HashMap<>();
    JSONObject body;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }

  interface Route {
    JSONObject answer(Call call) throws Exception;
  }

  private final HttpServer http;
  private final Map<String, Route> routes = new HashMap<>();
  private final Map<String, JSONObject> users = new HashMap<>(), usersByName = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final String clubId = UUID.randomUUID().toString();
  /** What GET /api/native/capabilities answers; each area adds its flags. */
  final JSONObject capabilities = new JSONObject();
  /** The seating queue, private tables' PINs and table voice; the games' stand-ins use it. */
  final SeatingAndVoice seating;
  /** The club's table location rule; the games' stand-ins tell it who sits where. */
  final TableLocation location = new TableLocation(this);
  /** Each user's chips, in the units the routes count in. */
  private final Map<String, Long> wallets = new HashMap<>();
  static final long STARTING_CHIPS = 100_000;
  /** Hears each new user before sign-in answers (club admission may turn them into applicants). */
  java.util.function.Consumer<JSONObject> joining = user -> {};
  public final ClubTools clubTools;
  /** The union network (its principal, the hands' rake) and the game commission, for the other areas. */
  final UnionNetwork union;
  final CurrencyRates rates;

  private StandInServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    open("POST /api/native/session", this::signIn);
    route("POST /api/native/session/end", call -> {
      tokens.values().remove(call.user.getString("id"));
      return new JSONObject();
    });
    route("GET /api/native/me", call -> new JSONObject().put("user", call.user));
    route("GET /api/native/capabilities", call -> capabilities);
    // Each area's routes.

    // Domino.
    new DominoTables(this);

    // Seating queue, table PIN and table voice.
    seating = new SeatingAndVoice(this);

    // Baccarat.
    new BaccaratTables(this);

    // Cards.
    new CardTables(this);

    // Chess.
    new ChessTables(this);

    // Club tools.
    clubTools = new ClubTools(this);

    // Club network.
    union = new UnionNetwork(this);

    // Currency rates and balances.
    rates = new CurrencyRates(this);

    // Table location: made with the fields, before the games that tell it who sits where.
  }

  /** Starts on the loopback address; port 0 picks a free one. */
  public static StandInServer start(int port) throws IOException {
    StandInServer server = new StandInServer(port);
    server.http.start();
    return server;
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** A route that needs a signed-in user. */
  void route(String key, Route route) {
    routes.put(key, call -> {
      if (call.user == null) throw new Refusal(401, "SIGNED_OUT", "Inicia sesión de nuevo.");
      return route.answer(call);
    });
  }

  /** A route open before sign-in. */
  void open(String key, Route route) {
    routes.put(key, route);
  }

  /** Runs a route as this user, as the app would call it (one stand-in's step in another's). */
  JSONObject answer(String key, JSONObject user, Map<String, String> query, JSONObject body) throws Exception {
    Call call = new Call();
    call.user = user;
    call.query.putAll(query);
    call.body = body;
    return routes.get(key).answer(call);
  }

  JSONObject user(String id) {
    return users.get(id);
  }

  Collection<JSONObject> users() {
    return users.values();
  }

  String clubId() {
    return clubId;
  }

  long wallet(String userId) {
    return wallets.getOrDefault(userId, STARTING_CHIPS);
  }

  /** Adds to (or, with a negative amount, takes from) the user's chips; refuses an overdraft. */
  void credit(String userId, long amount) throws Refusal {
    long now = wallet(userId) + amount;
    if (now < 0) throw new Refusal(409, "INSUFFICIENT_FUNDS", "Saldo insuficiente.");
    wallets.put(userId, now);
  }

  private JSONObject signIn(Call call) throws Exception {
    String name = call.body == null ? "" : call.body.optString("name").trim();
    if (name.isEmpty()) throw new Refusal(400, "BAD_NAME", "Escribe un nombre de usuario.");
    JSONObject user = usersByName.get(name.toLowerCase());
    if (user == null) {
      // The first user to sign in owns the club; the others join it as players.
      user = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
          .put("clubId", clubId).put("role", users.isEmpty() ? "owner" : "player");
      users.put(user.getString("id"), user);
      usersByName.put(name.toLowerCase(), user);
      joining.accept(user);
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, user.getString("id"));
    return new JSONObject().put("token", token).put("user", user);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject answer;
    try {
      Call call = new Call();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) {
        for (String pair : raw.split("&")) {
          int split = pair.indexOf('=');
          if (split > 0) {
            call.query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
          }
        }
      }
      if ("POST".equals(exchange.getRequestMethod())) call.body = new JSONObject(read(exchange));
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (auth != null && auth.startsWith("Bearer ")) call.user = users.get(tokens.get(auth.substring(7)));
      exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name, values.get(0)));
      Route route = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
      if (route == null) throw new Refusal(404, "NOT_FOUND", "Ruta desconocida.");
      if (call.user != null) location.check(exchange.getRequestURI().getPath(), call);
      answer = route.answer(call);
    } catch (Refusal refusal) {
      status = refusal.status;
      answer = refusal.body;
    } catch (JSONException malformed) {
      status = 400;
      answer = new Refusal(400, "BAD_REQUEST", "Solicitud inválida.").body;
    } catch (Exception failure) {
      status = 500;
      answer = new Refusal(500, "FAILED", "Error del servidor.").body;
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String read(HttpExchange exchange) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = exchange.getRequestBody()) {
      in.transferTo(bytes);
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }
}
