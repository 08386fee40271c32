/*
 * Every server call funnels through request, which snapshots the token, actor and location
 * recovery on the calling thread, runs the blocking send on a shared thread pool and posts the
 * callback to the main looper. Writes that must survive a restart go through mutate: the payload,
 * with any table PIN replaced by a salted hash, is journaled under "pending:" plus the actor, then
 * settle sends it and clears the journal only on a definite answer; retryPending and
 * retryClubNetworkBank resend it. TableStream polls a GET route once a second through the same
 * request path. Seat writes may pause their network thread while main-thread steps obtain a
 * location or a confirmation.
 */
package com.pelrera.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The app's client of its server: JSON over HTTP, a null body is a GET and a body is a POST.
 * Callbacks always arrive later on the main thread. The server address is the setting
 * SERVER_SETTING (a system property).
 */
final class NativeApi {
  /**
   * send reads this property with "" as default, so when it is unset the URL is a bare path such
   * as "/api/native/session", which new URL rejects; that surfaces as the status 0 ApiError.
   */
  static final String SERVER_SETTING = "pelrera.server";

  interface Callback {
    void done(JSONObject result, ApiError error);
  }

  /** status 0 means no answer; getMessage() is shown to the user as is. */
  static final class ApiError extends Exception {
    /**
     * Also 0 for a timeout, an I/O error or a success body that is not JSON, since send maps all
     * of these to one status 0 error.
     */
    final int status;
    /**
     * The parsed error body, or null when it was absent or not JSON.
     */
    final JSONObject data;
    /**
     * Set only by seat, to "seat-override-unknown", when the override attempt got no answer.
     */
    String diagnosticOutcome = "";
    /**
     * From the Retry-After header; 0 when the header is absent or not a whole number.
     */
    long retryAfterSeconds;

    ApiError(int status, String message, JSONObject data) {
      super(message);
      this.status = status;
      this.data = data;
    }
  }

  /**
   * RETRYING follows a lost connection and polling goes on; UNAVAILABLE (404) and DENIED (401 or
   * 403) stop the stream for good.
   */
  enum TableStreamFailure { RETRYING, UNAVAILABLE, DENIED }

  interface TableFrames {
    void tableFrame(JSONObject frame);

    void tableConnection(boolean open);

    void tableFailure(TableStreamFailure failure);
  }

  /** A table stream that polls the table's GET route and hands each frame on. */
  final class TableStream {
    private final String path;
    private TableFrames listener;
    private JSONObject latest;
    /**
     * running starts true and only ever turns false; open turns true on the first frame and false
     * when a later poll fails.
     */
    private boolean running = true, open;

    private TableStream(String path, TableFrames listener) {
      this.path = path;
      this.listener = listener;
      // Polling starts here, but its first answer still arrives through a main-thread post, after
      // the constructor has returned.
      poll();
    }

    JSONObject snapshot() { return latest; }

    boolean running() { return running; }

    /**
     * Only clears the flag: a poll in flight still completes, but its callback returns early and
     * schedules nothing.
     */
    void close() { running = false; }

    /**
     * True while this stream runs for the same actor, game and room (the fourth argument is not
     * part of a polled stream); connected also asks that it has reached the server.
     */
    boolean matches(String actor, String game, String roomId, String fourth, boolean connected) {
      // The path is rebuilt exactly as openTableStream builds it, e.g. game "domino" and room "r1"
      // give "/api/domino/table?roomId=r1"; actor is compared with the currently signed-in actor,
      // so a stream stops matching once someone else signs in.
      return running && actor.equals(actor()) && path.equals("/api/" + game + "/table?roomId=" + roomId)
          && (!connected || open);
    }

    /** Hands the stream to a new listener, which gets the latest frame at once; false once closed. */
    boolean transferTo(TableFrames next) {
      if (!running) return false;
      listener = next;
      // The replay runs synchronously on the caller's thread, before this method returns.
      if (latest != null) next.tableFrame(latest);
      return true;
    }

    private void poll() {
      // Checked again in the callback because close may run while the request is in flight.
      if (!running) return;
      request(path, null, (frame, error) -> {
        if (!running) return;
        if (error == null) {
          latest = frame;
          // The connection change is announced once per transition, before the frame itself.
          if (!open) listener.tableConnection(open = true);
          listener.tableFrame(frame);
        } else if (error.status == 401 || error.status == 403) {
          running = false;
          listener.tableFailure(TableStreamFailure.DENIED);
          return;
        } else if (error.status == 404) {
          running = false;
          listener.tableFailure(TableStreamFailure.UNAVAILABLE);
          return;
        } else if (open) {
          listener.tableConnection(open = false);
          listener.tableFailure(TableStreamFailure.RETRYING);
        }
        // Scheduled only after the previous answer, so polls never overlap; the real period is one
        // second plus the request time.
        main.postDelayed(this::poll, POLL_MS);
      });
    }
  }

  private static final long POLL_MS = 1000;
  /**
   * Shared by every instance; each request occupies one pool thread, and a seat write may hold its
   * thread while it waits on the main thread.
   */
  private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final SharedPreferences prefs;
  /**
   * The same preferences seen as a StringStore; put commits synchronously and throws
   * IllegalStateException when the write was not saved.
   */
  final NativeFlowPolicy.StringStore store;
  /** PINs typed again for a pending write, by actor; never stored. */
  private final Map<String, String> recoveredPins = new HashMap<>();

  NativeApi(Context context) {
    prefs = context.getSharedPreferences("native-api", Context.MODE_PRIVATE);
    store = new NativeFlowPolicy.StringStore() {
      @Override public String get(String key) { return prefs.getString(key, null); }

      @Override public void put(String key, String value) {
        if (!prefs.edit().putString(key, value).commit()) throw new IllegalStateException("Not saved");
      }
    };
  }

  /** The signed-in user's id, or "" when nobody is signed in. */
  String actor() {
    return prefs.getString("actor", "");
  }

  void signIn(String name, Callback cb) {
    request("/api/native/session", new JSONObject(Map.of("name", name)), (result, error) -> {
      // The session is saved only when the answer carries a user object; the callback gets the
      // answer and error either way. apply updates the in-memory preferences at once, so actor()
      // sees the new id immediately.
      JSONObject user = result == null ? null : result.optJSONObject("user");
      if (user != null) {
        prefs.edit().putString("actor", user.optString("id"))
            .putString("token", result.optString("token")).apply();
      }
      cb.done(result, error);
    });
  }

  /** Ends the session on the server, and here whatever the server answers. */
  void signOut(Runnable done) {
    request("/api/native/session/end", new JSONObject(), (result, error) -> {
      // The local session is dropped on success and failure alike; the end request already carried
      // the token, read when request was called.
      prefs.edit().remove("actor").remove("token").apply();
      done.run();
    });
  }

  void request(String path, JSONObject body, Callback cb) {
    // Token, actor and recovery are read on the calling thread, so a request in flight keeps the
    // session it started with.
    String token = prefs.getString("token", null);
    String actor = actor();
    TableLocationRecovery recovery = locationRecovery;
    NETWORK.execute(() -> {
      JSONObject result = null;
      ApiError error = null;
      try {
        // Only a write (non-null body) to a seat route, with a recovery registered, goes through
        // seat; everything else is a plain send with no extra headers.
        result = body != null && recovery != null && TableLocationPolicy.seatRoute(path)
            ? seat(actor, path, body, token, recovery) : send(path, body, token, Map.of());
      } catch (ApiError failure) {
        error = failure;
      }
      JSONObject answer = result;
      ApiError failure = error;
      // The callback is always posted, never run on the pool thread, for results and errors alike.
      main.post(() -> cb.done(answer, failure));
    });
  }

  TableStream openTableStream(String actor, String game, String roomId, String fourth,
      TableFrames listener) {
    return new TableStream("/api/" + game + "/table?roomId=" + roomId, listener);
  }

  /**
   * A write that must survive a restart: it is journaled as the actor's pending intent with a
   * requestId, sent, and the journal is cleared once the server gives a definite answer.
   */
  void mutate(String actor, String path, JSONObject body, Callback cb) {
    JSONObject payload;
    String journal;
    try {
      // A copy made through the JSON text, so the caller's body is never changed by the requestId
      // or the sealing.
      payload = new JSONObject(body.toString());
      // An existing requestId is kept as given; otherwise a random UUID is added, and retryPending
      // later sends that same value.
      if (!payload.has("requestId")) payload.put("requestId", UUID.randomUUID().toString());
      // The journal holds the route and the sealed payload, while the payload actually sent still
      // carries the clear tablePin.
      journal = new JSONObject().put("route", path).put("payload", sealPin(payload)).toString();
    } catch (JSONException invalid) {
      // Thrown on the caller's thread, not passed to the callback.
      throw new IllegalArgumentException(invalid);
    }
    try {
      NativeFlowPolicy.persistOriginalPending(store, actor, journal);
    } catch (Exception refused) {
      // Any exception from persisting means nothing is sent; the caller hears a status 0 error on
      // the main thread.
      main.post(() -> cb.done(null, new ApiError(0, "Espera a que se confirme la acción actual.", null)));
      return;
    }
    settle(actor, path, payload, cb);
  }

  boolean hasPending(String actor) {
    // Checks, straight in the preferences, the same key that pendingIntent reads and settle
    // removes.
    return prefs.contains("pending:" + actor);
  }

  JSONObject pendingIntent(String actor) throws Exception {
    String journal = store.get("pending:" + actor);
    // An unparsable journal throws; retryPending and pendingPayload treat that like no journal.
    return journal == null ? null : new JSONObject(journal);
  }

  /** Sends the journaled original again, with the same requestId and body. */
  void retryPending(String actor, Callback cb) {
    JSONObject intent;
    try {
      intent = pendingIntent(actor);
    } catch (Exception unreadable) {
      intent = null;
    }
    if (intent == null) {
      main.post(() -> cb.done(null, new ApiError(0, "No hay ninguna acción pendiente.", null)));
      return;
    }
    JSONObject payload = intent.optJSONObject("payload");
    // A sealed PIN can be sent only with the clear PIN typed again through recoverTablePin in this
    // run.
    if (payload != null && payload.has("tablePinSeal")) {
      // remove consumes the recovered PIN, so a second retry needs it typed again.
      String pin = recoveredPins.remove(actor);
      if (pin == null) {
        main.post(() -> cb.done(null, new ApiError(0, "Escribe el PIN de la mesa para reintentar.", null)));
        return;
      }
      try {
        // The clear PIN replaces the seal in a copy, restoring the original body with its
        // requestId.
        payload = new JSONObject(payload.toString());
        payload.remove("tablePinSeal");
        payload.put("tablePin", pin);
      } catch (JSONException impossible) {
        throw new IllegalStateException(impossible);
      }
    }
    settle(actor, intent.optString("route"), payload, cb);
  }

  private void settle(String actor, String path, JSONObject payload, Callback cb) {
    request(path, payload, (result, error) -> {
      // No answer, a timeout or a server failure leaves the outcome open: the journal stays.
      if (error == null || error.status != 0 && error.status != 408 && error.status < 500) {
        // E.g. success, 400, 404 or 409 clear the journal; 0, 408, 500 or 503 keep it. commit is
        // synchronous, so the journal is gone before cb runs, and cb gets the error either way.
        prefs.edit().remove("pending:" + actor).commit();
      }
      cb.done(result, error);
    });
  }

  private static JSONObject send(String path, JSONObject body, String token, Map<String, String> headers)
      throws ApiError {
    HttpURLConnection connection = null;
    try {
      String base = System.getProperty(SERVER_SETTING, "");
      connection = (HttpURLConnection) new URL(base + path).openConnection();
      connection.setConnectTimeout(10_000);
      // A timeout is an IOException, so it becomes status 0, not 408; 408 only comes from the
      // server.
      connection.setReadTimeout(20_000);
      connection.setRequestProperty("Accept", "application/json");
      // With no saved token the call goes out without Authorization.
      if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        // Set after the defaults, so a caller header with the same name replaces them.
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (body != null) {
        connection.setDoOutput(true);
        // Only a body makes a POST; a null body keeps HttpURLConnection's default GET.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // Statuses below 400, redirects included, read the normal stream; getErrorStream may return
      // null, which read turns into "".
      InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      String text = read(stream);
      // An empty success body becomes an empty object; a success body that is not JSON throws
      // JSONException and ends as status 0.
      if (status < 400) return text.isEmpty() ? new JSONObject() : new JSONObject(text);
      JSONObject data = null;
      try {
        data = new JSONObject(text);
      } catch (JSONException notJson) {
        // The error has no body the app can read.
      }
      // Example: a 503 with no JSON body, or with no message field, gets the generic text naming
      // 503.
      String message = data == null ? "" : data.optString("message");
      ApiError error = new ApiError(status,
          message.isEmpty() ? "El servidor respondió con el error " + status + "." : message, data);
      error.retryAfterSeconds = connection.getHeaderFieldInt("Retry-After", 0);
      // ApiError is neither an IOException nor a JSONException, so it passes the catch below
      // unchanged.
      throw error;
    } catch (IOException | JSONException failure) {
      throw new ApiError(0, "No hay conexión con el servidor.", null);
    } finally {
      // Runs on every path, including the thrown ApiError.
      if (connection != null) connection.disconnect();
    }
  }

  private static String read(InputStream stream) throws IOException {
    if (stream == null) return "";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = stream) {
      in.transferTo(bytes);
    }
    return bytes.toString(StandardCharsets.UTF_8.name());
  }

  // Domino.
  /** A domino read (null body) or write, for the signed-in actor. */
  void dominoRequest(String actor, String path, JSONObject body, Callback cb) {
    request(path, body, cb);
  }

  // Seating queue, table PIN and table voice.

  /** Unlocks a private table for this user; a wrong PIN comes back as the server's refusal. */
  void unlockTable(String actor, String game, String roomId, String pin, Callback cb) {
    // Map.of rejects null values, so a null roomId or pin throws on the caller's thread; this
    // write is not journaled.
    request("/api/" + game + "/unlock", new JSONObject(Map.of("roomId", roomId, "pin", pin)), cb);
  }

  void voiceRequest(String actor, String path, JSONObject body, Callback cb) {
    request(path, body, cb);
  }

  /** The pending write carries a table PIN that this run does not know: it must be typed again. */
  boolean needsTablePin(String actor) {
    JSONObject payload = pendingPayload(actor);
    // True only when the journal holds a sealed PIN and none has been recovered yet.
    return payload != null && payload.has("tablePinSeal") && !recoveredPins.containsKey(actor);
  }

  /** True when the PIN is the pending write's own; it is then sent again with the retry. */
  boolean recoverTablePin(String actor, String pin) {
    JSONObject payload = pendingPayload(actor);
    String seal = payload == null ? "" : payload.optString("tablePinSeal");
    // The seal is "salt:hash"; the salt is a UUID and the hash Base64, neither containing ':', so
    // the first colon splits them. No seal gives "" and split -1.
    int split = seal.indexOf(':');
    // The typed PIN is hashed with the stored salt and the whole seal compared, e.g. seal "s:h"
    // accepts pin p only when pinHash("s", p) equals "h".
    if (split < 0 || !seal.equals(seal.substring(0, split) + ":" + pinHash(seal.substring(0, split), pin))) {
      return false;
    }
    // Kept in memory until retryPending uses it.
    recoveredPins.put(actor, pin);
    return true;
  }

  private JSONObject pendingPayload(String actor) {
    try {
      JSONObject intent = pendingIntent(actor);
      return intent == null ? null : intent.optJSONObject("payload");
    } catch (Exception unreadable) {
      return null;
    }
  }

  /** The journal keeps a table PIN only as a salted hash. */
  private static JSONObject sealPin(JSONObject payload) throws JSONException {
    // Without a PIN the same object is returned, uncopied.
    if (!payload.has("tablePin")) return payload;
    JSONObject sealed = new JSONObject(payload.toString());
    String salt = UUID.randomUUID().toString();
    // remove returns the PIN value; String.valueOf lets a numeric 1234 hash as "1234", matching
    // the text a user types later.
    sealed.put("tablePinSeal", salt + ":" + pinHash(salt, String.valueOf(sealed.remove("tablePin"))));
    return sealed;
  }

  private static String pinHash(String salt, String pin) {
    try {
      // SHA-256 of the salt followed by the PIN in UTF-8, encoded as standard padded Base64 (44
      // characters for 32 bytes).
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest((salt + pin).getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException missing) {
      throw new IllegalStateException(missing);
    }
  }

  // Baccarat.

  /** What the server said it supports, read when a baccarat stream opens. */
  private JSONObject baccaratCapabilities = new JSONObject();

  /** The shared baccarat lobby of a club ("" or "@management"), or one room when room is set. */
  TableStream openBaccaratStream(String actor, String club, String room, TableFrames listener) {
    // Fired without waiting and with errors ignored, so early frames may arrive before the
    // capabilities; each successful read replaces the object on the main thread.
    request("/api/native/capabilities", null, (result, error) -> {
      if (result != null) baccaratCapabilities = result;
    });
    try {
      // Form encoding escapes both values, e.g. "@management" becomes "%40management".
      return new TableStream("/api/baccarat/table?club=" + URLEncoder.encode(club, "UTF-8")
          + "&roomId=" + URLEncoder.encode(room, "UTF-8"), listener);
    } catch (UnsupportedEncodingException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /** A baccarat write: journaled with a requestId as the actor's pending request. */
  void baccaratRequest(String actor, String path, JSONObject body, Callback cb) {
    mutate(actor, path, body, cb);
  }

  /** The most seats a baccarat table may have; the table draws twelve at most. */
  int baccaratSeatLimit() {
    // Clamped to 2..12: a server value of 20 gives 12, 1 gives 2, and a missing value 12.
    return Math.max(2, Math.min(12, baccaratCapabilities.optInt("baccaratSeatLimit", 12)));
  }

  boolean baccaratUnlimitedBet() {
    return baccaratCapabilities.optBoolean("baccaratUnlimitedBet");
  }

  // Cards.

  /** The card game's journaled writes (actions, buy more). */
  void cards(String actor, String route, JSONObject body, Callback cb) {
    mutate(actor, "/api/game/" + route, body, cb);
  }

  /** The one seat call of the card table: a seat number and the chips brought to it. */
  void cardSeat(String actor, String roomId, int seat, long buyIn, Callback cb) {
    // Journaled through cards and mutate, so the seat call gains a requestId.
    cards(actor, "seat", new JSONObject(Map.of("roomId", roomId, "seat", seat, "buyIn", buyIn)), cb);
  }

  // Chess.

  // Club tools.

  // Club network.
  private static final String UNION_NETWORK = "/api/union/network";

  /** The network read model of the own scope (clubId "" is the union root) or a viewed club. */
  void clubNetworkRead(String actor, String clubId, boolean viewing, Callback cb) {
    // viewing maps to view=1, otherwise view=0; the ids go into the query as given.
    request(UNION_NETWORK + "?clubId=" + clubId + "&view=" + (viewing ? 1 : 0), null, cb);
  }

  void clubNetworkPlayers(String actor, String commonClubId, String targetClubId, Callback cb) {
    request(UNION_NETWORK + "/players?clubId=" + commonClubId + "&targetClubId=" + targetClubId, null, cb);
  }

  void clubNetworkEarnings(String actor, String clubId, String period, boolean viewing, Callback cb) {
    request(UNION_NETWORK + "/earnings?clubId=" + clubId + "&period=" + period + "&view=" + (viewing ? 1 : 0),
        null, cb);
  }

  /** One page of a player's earnings trace, newest first, older than the cursor "before". */
  void clubNetworkTrace(String actor, String clubId, String playerId, boolean general, int limit,
      String before, Callback cb) {
    request(UNION_NETWORK + "/trace?clubId=" + clubId + "&playerId=" + playerId + "&general=" + general
        + "&limit=" + limit + "&before=" + before, null, cb);
  }

  /** An invitation (decision false) or a decision on one; the body carries its requestId. */
  void clubNetworkWrite(String actor, boolean decision, JSONObject body, Callback cb) {
    // Sent once through request, not journaled; the requestId is whatever the caller put in the
    // body.
    request(UNION_NETWORK + (decision ? "/invitations/decision" : "/invitations"), body, cb);
  }

  void clubNetworkCommission(String actor, JSONObject body, Callback cb) {
    request(UNION_NETWORK + "/commission", body, cb);
  }

  /** A network-bank transfer or decision, journaled like every pending write. */
  void clubNetworkBank(String actor, String path, JSONObject body, Callback cb) {
    mutate(actor, path, body, cb);
  }

  /** Marks a transfer notice read at the version shown. */
  void clubNetworkBankRead(String actor, String transferId, long version, Callback cb) {
    try {
      request(UNION_NETWORK + "/transfers/read",
          new JSONObject().put("transferId", transferId).put("version", version), cb);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** Re-sends the journaled network-bank original with this requestId; false when there is none. */
  boolean retryClubNetworkBank(String actor, String requestId, Callback cb) {
    JSONObject intent;
    try {
      intent = pendingIntent(actor);
    } catch (Exception unreadable) {
      return false;
    }
    // Only a journal on the transfers or decision route whose requestId equals the given one is
    // resent; anything else returns false with no callback.
    if (intent == null || !requestId.equals(NetworkBankMovement.pendingRequest(intent))) return false;
    // The stored payload goes out as journaled, without the PIN handling of retryPending; true
    // means sent, and the answer arrives through cb.
    settle(actor, intent.optString("route"), intent.optJSONObject("payload"), cb);
    return true;
  }

  // Currency rates.

  /** A null request reads the union's rates; a request saves one rate with fxVersion 2. */
  void clubCurrencyRates(String actor, JSONObject request, Callback cb) {
    if (request == null) request(UnionCurrencyRatesDialog.ROUTE, null, cb);
    else clubCurrencyRates(actor, request, 2, cb);
  }

  /** Saves one rate; fxVersion 1 sends a stored request of the old protocol as it was written. */
  void clubCurrencyRates(String actor, JSONObject request, int fxVersion, Callback cb) {
    JSONObject body;
    try {
      // The copy gets fxVersion, replacing any value the request already had; the caller's request
      // is untouched.
      body = new JSONObject(request.toString()).put("fxVersion", fxVersion);
    } catch (JSONException malformed) {
      main.post(() -> cb.done(null, new ApiError(0, "No se pudo preparar el cambio.", null)));
      return;
    }
    // Not journaled; an unconfirmed rate is kept apart through rememberPendingCurrencyRate.
    request(UnionCurrencyRatesDialog.ROUTE, body, cb);
  }

  /** The actor's rate request that is not yet confirmed, or null; kept apart from the journal. */
  JSONObject pendingCurrencyRate(String actor) throws Exception {
    String stored = store.get("currency-rate:" + actor);
    return stored == null ? null : new JSONObject(stored);
  }

  void rememberPendingCurrencyRate(String actor, JSONObject request) throws Exception {
    // Committed synchronously; a failed save throws IllegalStateException.
    store.put("currency-rate:" + actor, request.toString());
  }

  /** Forgets the stored request only when it is the one with this requestId. */
  void forgetPendingCurrencyRate(String actor, String requestId) throws Exception {
    JSONObject stored = pendingCurrencyRate(actor);
    // A stored request with another requestId is left in place.
    if (stored != null && requestId.equals(stored.optString("requestId"))) {
      // A null value passed to putString removes the key from SharedPreferences.
      store.put("currency-rate:" + actor, null);
    }
  }

  // Table location.

  /** What a seat route needs when the server asks for the player's location (TableLocationPermission). */
  interface TableLocationRecovery {
    /**
     * Called on the main thread through onMain; the callback gets null once the location is
     * obtained, or the error to report. It must be called, since the network thread waits with no
     * timeout.
     */
    void acquire(String expectedScope, boolean fresh, BooleanSupplier expectedSelection,
        Consumer<ApiError> callback);

    /**
     * Called on the main thread; only Boolean.TRUE lets the override go ahead.
     */
    void confirmNearby(String expectedScope, BooleanSupplier current, Consumer<Boolean> callback);

    /**
     * Called from the network thread when waiting ends in something other than an ApiError.
     */
    void cancel();
  }

  /**
   * Null leaves seat routes as plain sends.
   */
  private TableLocationRecovery locationRecovery;

  void tableLocationRecovery(TableLocationRecovery recovery) {
    locationRecovery = recovery;
  }

  /** The actor's location rule (a null body reads it) or a location proof (a body). */
  void tableLocation(String actor, JSONObject body, Callback cb) {
    request(TableLocationPolicy.ROUTE, body, cb);
  }

  /** The seat's advisory: who of the table is verified or nearby; a body sends a proof. */
  void tableLocationAdvisory(String actor, TableLocationAdvisory.Seat seat, JSONObject body, Callback cb) {
    request(seat.route(), body, cb);
  }

  /**
   * A seat route, on the network thread: a location the server asks for is obtained on the main
   * thread and the seat sent again (TableLocationPolicy.send); a refusal for a nearby player may be
   * overridden by one who is allowed to, after confirming it.
   */
  private JSONObject seat(String actor, String path, JSONObject body, String token,
      TableLocationRecovery recovery) throws ApiError {
    // One header map serves every attempt, so a precision header set before a retry also goes out
    // with the override send.
    Map<String, String> headers = new HashMap<>();
    // Lets the recovery check on the main thread that the same actor is still signed in.
    BooleanSupplier selection = () -> actor.equals(actor());
    try {
      try {
        // Holds the latest refusal from send, so a failed acquisition can rebuild it with the
        // recovery's message.
        ApiError[] asked = {null};
        return TableLocationPolicy.send(path, body, () -> {
          try {
            return send(path, body, token, headers);
          } catch (ApiError refused) {
            throw asked[0] = refused;
          }
        }, highPrecision -> {
          // Blocks this network thread until the recovery calls back on the main thread.
          ApiError failure = onMain(done -> recovery.acquire(actor, highPrecision, selection, done));
          // The seat stays refused for its location: the caller reads the refusal, with the reason.
          if (failure != null) throw new ApiError(asked[0].status, failure.getMessage(), asked[0].data);
          // After a successful acquisition, a high-precision retry is flagged with the header
          // value "1".
          if (highPrecision) headers.put(TableLocationPolicy.PRECISION_RETRY_HEADER, "1");
        });
      } catch (ApiError refused) {
        // An empty room means no override applies and the refusal stands.
        String room = TableLocationPolicy.overrideRoom(path, body, refused);
        // overrideOffered makes one more blocking GET of the location rule with the same token;
        // any error there counts as not offered.
        if (room.isEmpty() || !overrideOffered(token)) throw refused;
        Boolean confirmed = onMain(done -> recovery.confirmNearby(actor, selection, done));
        // A null or false confirmation keeps the original refusal.
        if (!Boolean.TRUE.equals(confirmed)) throw refused;
        headers.put(TableLocationPolicy.OVERRIDE_HEADER, room);
        try {
          return send(path, body, token, headers);
        } catch (ApiError unknown) {
          // Status 0 on the override send is tagged so the caller can tell it apart from other
          // failures.
          if (unknown.status == 0) unknown.diagnosticOutcome = "seat-override-unknown";
          throw unknown;
        }
      }
    } catch (ApiError answered) {
      // Rethrown as is; without this catch the next one would turn every answer into a connection
      // error.
      throw answered;
    } catch (Exception interrupted) {
      // Interruption while waiting, or any other non-ApiError exception, cancels the recovery and
      // reports status 0.
      recovery.cancel();
      throw new ApiError(0, "No hay conexión con el servidor.", null);
    }
  }

  private static boolean overrideOffered(String token) {
    try {
      return TableLocationPolicy.mayOfferOverride(send(TableLocationPolicy.ROUTE, null, token, Map.of()));
    } catch (ApiError unread) {
      return false;
    }
  }

  /** Runs the step on the main thread and waits for the value it hands back. */
  private <T> T onMain(Consumer<Consumer<T>> step) throws Exception {
    CompletableFuture<T> value = new CompletableFuture<>();
    main.post(() -> step.accept(value::complete));
    // get waits with no timeout, so this must never run on the main thread, where the posted step
    // could never execute; seat only calls it from a pool thread.
    return value.get();
  }
}
