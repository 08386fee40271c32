/*
 * Keeps one JSON answer per actor, dataset and scope in a private SharedPreferences file, under a
 * key that joins the three with "|". read() parses the stored text on the calling thread but hands
 * the result over through a main-looper post, so the callback never runs inside read() itself.
 * write() and remove() change the in-memory preferences at once and leave the disk write to
 * apply().
 */
package com.pelrera.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * The last good answer of a screen, kept per user, data set and scope, so the screen shows it at
 * once on the next visit while the fresh read is under way.
 */
final class PersistentViewCache {
  enum Dataset { DOMINO_LOBBY }

  private final SharedPreferences prefs;
  private final Handler main = new Handler(Looper.getMainLooper());

  PersistentViewCache(Context context) {
    prefs = context.getSharedPreferences("view-cache", Context.MODE_PRIVATE);
  }

  /** The stored value, or null, arrives later on the main thread. */
  void read(String actor, Dataset dataset, String scope, Consumer<JSONObject> done) {
    String text = prefs.getString(key(actor, dataset, scope), null);
    JSONObject value = null;
    try {
      if (text != null) value = new JSONObject(text);
    } catch (JSONException unreadable) {
      // A damaged entry counts as none.
    }
    // A final copy is needed because the lambda cannot capture value, which is assigned twice.
    JSONObject stored = value;
    main.post(() -> done.accept(stored));
  }

  void write(String actor, Dataset dataset, String scope, JSONObject value) {
    prefs.edit().putString(key(actor, dataset, scope), value.toString()).apply();
  }

  void remove(String actor, Dataset dataset, String scope) {
    prefs.edit().remove(key(actor, dataset, scope)).apply();
  }

  private static String key(String actor, Dataset dataset, String scope) {
    return actor + "|" + dataset.name() + "|" + scope;
  }
}
