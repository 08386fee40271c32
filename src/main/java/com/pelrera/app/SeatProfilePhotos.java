/*
 * Turns the players listed in a room answer into seat photos: cached bitmaps go straight to the
 * sink, and missing ones are requested once per route and decoded from base64 on arrival. The
 * Cache is passed in, so several instances can share decoded photos, while the loading set and the
 * generation counter belong to each instance. clear() bumps the generation, so replies to requests
 * made before it are ignored and their routes can be requested again.
 */
package com.pelrera.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile photos of the seats a table shows. A player with a photo carries its route in "photo";
 * the answer's "image" is the picture as base64. Photos are kept in a cache shared by the panel,
 * keyed by that route, and handed to the sink by user id while the table is current.
 */
final class SeatProfilePhotos {
    /**
     * Entries are never removed here, so a route decoded once stays available to every instance
     * that shares this Cache.
     */
    static final class Cache {
        private final Map<String, Bitmap> photos = new HashMap<>();
    }

    private final NativeApi api;
    private final BiConsumer<String, Bitmap> sink;
    private final BooleanSupplier current;
    private final Cache cache;
    private final Set<String> loading = new HashSet<>();
    /**
     * Each request captures this value; a reply whose captured value no longer matches was
     * requested before the last clear().
     */
    private int generation;

    SeatProfilePhotos(NativeApi api, String actor, BiConsumer<String, Bitmap> sink,
            BooleanSupplier current, Cache cache) {
        this.api = api;
        this.sink = sink;
        this.current = current;
        this.cache = cache;
    }

    /** Shows the cached photos of these players and fetches the missing ones (all of them on force). */
    void refresh(JSONObject room, boolean force) {
        JSONArray players = room.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            String userId = player == null ? "" : player.optString("userId");
            String route = player == null ? "" : player.optString("photo");
            // Players without an id or a photo route are skipped, since optString gives "" for a
            // missing key.
            if (userId.isEmpty() || route.isEmpty()) continue;
            Bitmap known = cache.photos.get(route);
            // On force a cached photo is not shown now; the player gets the fresh one when it
            // arrives. loading.add is false for a route already in flight, so a route is requested
            // at most once at a time.
            if (known != null && !force) sink.accept(userId, known);
            else if (loading.add(route)) load(userId, route);
        }
    }

    private void load(String userId, String route) {
        int asked = generation;
        api.request(route, null, (result, error) -> {
            if (asked != generation) return;
            // Removed before decoding, so a failed or unreadable reply lets the next refresh try
            // the route again.
            loading.remove(route);
            byte[] bytes;
            try {
                // An error and bad base64 both give zero bytes. decodeByteArray returns null for
                // those, so nothing is stored.
                bytes = error == null ? Base64.getDecoder().decode(result.optString("image")) : new byte[0];
            } catch (IllegalArgumentException unreadable) {
                bytes = new byte[0];
            }
            Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (photo == null) return;
            // Cached even when the table is no longer current, so a later table can reuse the
            // photo.
            cache.photos.put(route, photo);
            if (current.getAsBoolean()) sink.accept(userId, photo);
        });
    }

    /** Answers still on their way are dropped. */
    void clear() {
        generation++;
        loading.clear();
    }
}
