/*
 * Runs one table's voice presence as a loop on the main looper. The constructor reports connecting
 * and posts the first state, and every reply before the end schedules the next presence read.
 * Microphone and speaker changes post the new state at once. A current check that turns false, or
 * a 401, 403 or 404, ends the transport: it sends a leave and runs closed. Replies are ignored
 * once ended is set, so nothing reaches the table after close().
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The voice transport of one table identity (a room and a seat, or an observer with seat -1).
 * The audio media path between devices is a plain stand-in: no sound is recorded or played. The
 * transport asks for Android's RECORD_AUDIO (request 6401), tells the server whether its
 * microphone sends and its speaker plays (POST /api/table-voice/presence), and reads the room's
 * voice participants (GET, the same route), reporting them and its own state to the table.
 */
final class TableVoice {
  /**
   * Request code of the RECORD_AUDIO prompt; its answer is handed back through finishPermission().
   */
  static final int PERMISSION = 6401;
  private static final String ROUTE = "/api/table-voice/presence";
  private static final String CONNECTING = "Conectando la voz…", CONNECTED = "Voz conectada";
  private final Activity activity;
  private final NativeApi api;
  private final String roomId, actor;
  private final int seat;
  private final BooleanSupplier current;
  private final Runnable closed;
  private final BiConsumer<Boolean, Boolean> audio;
  private final Consumer<JSONArray> participants;
  private final Consumer<String> status;
  private final boolean everyStatus;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable poll = this::read;
  private final Set<String> muted = new HashSet<>();
  private final View view;
  /**
   * asking stops a second permission prompt while one is open, and ended turns every later call
   * into a no-op. connected decides whether the next success reports CONNECTED.
   */
  private boolean microphone, speaker, asking, live, ended, connected;

  TableVoice(Activity activity, NativeApi api, String roomId, String actor, String identity, int seat,
      BooleanSupplier current, Runnable closed, BiConsumer<Boolean, Boolean> audio,
      Consumer<JSONArray> participants, Consumer<String> status) {
    this(activity, api, roomId, actor, identity, seat, current, closed, audio, participants, status, false);
  }

  /**
   * identity names the voice session; both callers give the actor again, whose session it is.
   * everyStatus: progress texts ("Conectando la voz…") reach status too, not only problems.
   */
  TableVoice(Activity activity, NativeApi api, String roomId, String actor, String identity, int seat,
      BooleanSupplier current, Runnable closed, BiConsumer<Boolean, Boolean> audio,
      Consumer<JSONArray> participants, Consumer<String> status, boolean everyStatus) {
    this.activity = activity;
    this.api = api;
    this.roomId = roomId;
    this.actor = actor;
    this.seat = seat;
    this.current = current;
    this.closed = closed;
    this.audio = audio;
    this.participants = participants;
    this.status = status;
    this.everyStatus = everyStatus;
    view = new View(activity);
    report(CONNECTING);
    publish();
  }

  View view() {
    return view;
  }

  /** With a live event connection the room is read less often; signalChanged() reads at once. */
  void setEventConnection(boolean live) {
    // Nothing is rescheduled here; the new interval applies from the next schedule().
    this.live = live;
  }

  void signalChanged() {
    if (ended) return;
    // Drops the pending poll, so the immediate read does not start a second loop.
    handler.removeCallbacks(poll);
    read();
  }

  void setMicrophone(boolean on) {
    if (ended) return;
    // Without the permission the microphone stays off. finishPermission(true) turns it on once the
    // answer arrives.
    if (on && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      if (!asking) {
        asking = true;
        activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION);
      }
      return;
    }
    if (microphone == on) return;
    microphone = on;
    publish();
  }

  void setSpeaker(boolean on) {
    if (ended || speaker == on) return;
    speaker = on;
    publish();
  }

  void toggleAudio(boolean microphoneButton) {
    if (microphoneButton) setMicrophone(!microphone);
    else setSpeaker(!speaker);
  }

  /** The answer to this transport's own RECORD_AUDIO request. */
  void finishPermission(boolean allowed) {
    asking = false;
    if (ended) return;
    if (!allowed) {
      report("Permite el micrófono en Android para hablar. La bocina sigue disponible.");
      return;
    }
    // Set without comparing, because setMicrophone returned before changing the field.
    microphone = true;
    publish();
  }

  void setOccupancyMuted(String occupancyId, boolean mute) {
    if (mute) muted.add(occupancyId);
    else muted.remove(occupancyId);
  }

  void close() {
    if (ended) return;
    ended = true;
    // Removes the pending poll, so no read follows the leave.
    handler.removeCallbacksAndMessages(null);
    // The leave's reply is ignored, and ended is already set when it is sent.
    send(new JSONObject(), true);
  }

  /** Ends by itself: the table moved on, or the server refused the voice. */
  private void end(String reason) {
    if (ended) return;
    // close() runs first, so ended is set and the leave is sent before closed runs. An empty
    // reason reports nothing.
    close();
    if (!reason.isEmpty()) report(reason);
    closed.run();
  }

  private void publish() {
    if (ended) return;
    // A table that is no longer current ends quietly instead of posting.
    if (!current.getAsBoolean()) {
      end("");
      return;
    }
    JSONObject body = new JSONObject();
    try {
      body.put("seat", seat).put("microphone", microphone).put("speaker", speaker);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    send(body, false);
  }

  private void send(JSONObject body, boolean leaving) {
    try {
      body.put("roomId", roomId);
      if (leaving) body.put("leave", true);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    // Copied now, so the reply reports what this request told the server, even if a toggle changes
    // the fields in the meantime.
    boolean sending = microphone, playing = speaker;
    api.voiceRequest(actor, ROUTE, body, (reply, error) -> {
      if (leaving || ended) return;
      if (error != null) {
        failed(error);
        return;
      }
      // CONNECTED is reported only on the first success, and again after failed() resets
      // connected.
      if (!connected) report(CONNECTED);
      connected = true;
      audio.accept(sending, playing);
      deliver(reply);
      schedule();
    });
  }

  private void read() {
    if (ended) return;
    if (!current.getAsBoolean()) {
      end("");
      return;
    }
    api.voiceRequest(actor, ROUTE + "?roomId=" + roomId + "&activity=1", null, (reply, error) -> {
      if (ended) return;
      if (error != null) failed(error);
      else deliver(reply);
      // failed() also schedules, but schedule() removes the pending poll before posting, so only
      // one poll stays pending.
      schedule();
    });
  }

  private void failed(NativeApi.ApiError error) {
    // These statuses end the transport with a notice. Any other failure keeps polling and reports
    // the reconnecting text, which reaches status only with everyStatus.
    if (error.status == 401 || error.status == 403 || error.status == 404) {
      end("La voz de esta mesa no está disponible.");
      return;
    }
    connected = false;
    report("Reconectando la voz…");
    schedule();
  }

  private void deliver(JSONObject reply) {
    JSONArray list = activity(reply);
    // A reply for another room is dropped, so the table never shows that room's participants.
    if (list != null && roomId.equals(reply.optString("roomId"))) participants.accept(list);
  }

  private void schedule() {
    if (ended) return;
    handler.removeCallbacks(poll);
    // The interval is 8000 ms with a live event connection and 2000 ms without one.
    handler.postDelayed(poll, live ? 8_000 : 2_000);
  }

  private void report(String text) {
    if (everyStatus || noticeStatus(text)) status.accept(text);
  }

  /** Problems become notices; progress texts do not. */
  static boolean noticeStatus(String status) {
    // Example: "Reconectando la voz…" and "Voz conectada" are not notices, while "La voz de esta
    // mesa no está disponible." is.
    return status != null && !status.isEmpty() && !CONNECTING.equals(status) && !CONNECTED.equals(status)
        && !status.startsWith("Reconectando");
  }

  /** The participants of a presence reply, or null. */
  static JSONArray activity(JSONObject presence) {
    return presence == null ? null : presence.optJSONArray("participants");
  }

  /** The observers' entry (seat -1) among the participants, or null. */
  static JSONObject spectatorParticipant(JSONArray participants) {
    for (int i = 0; participants != null && i < participants.length(); i++) {
      JSONObject entry = participants.optJSONObject(i);
      // optInt defaults to 0, so an entry without a seat counts as seated, not as the observers'
      // entry.
      if (entry != null && entry.optInt("seat", 0) < 0) return entry;
    }
    return null;
  }

  static void paintParticipant(TableAudioButton button, boolean listening, boolean muted,
      boolean speaking, String username) {
    // A muted participant shows as off even while listening, and any countdown is cleared.
    button.setActive(listening && !muted);
    button.setCountdown("");
    // Example: username "x", not muted and speaking gives "x · hablando. Toca para silenciar".
    button.setContentDescription(username + (muted ? " · silenciado. Toca para oír"
        : (speaking ? " · hablando" : "") + ". Toca para silenciar"));
  }
}
