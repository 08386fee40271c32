/*
 * Static helpers that decide what a catalogue reply may leave in the cache and when the cached
 * copy must go.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What of a catalogue answer is kept in the PersistentViewCache, and which failures take the
 * right to see it away.
 */
final class CachedCatalog {
  private CachedCatalog() {}

  /** True when the server no longer lets this user see the catalogue: signed out or refused. */
  static boolean revoked(NativeApi.ApiError error) {
    // Only 401 and 403 count; a null error, a 500 or any other status leaves the cached copy in
    // place.
    return error != null && (error.status == 401 || error.status == 403);
  }

  /** The answer to keep, or null when it holds no table list worth keeping. */
  static JSONObject tables(JSONObject response, PersistentViewCache.Dataset dataset) {
    // Any response whose "tables" value is a JSONArray, even an empty one, is kept whole; a
    // missing or non-array value gives null.
    return response != null && response.opt("tables") instanceof JSONArray ? response : null;
  }
}
