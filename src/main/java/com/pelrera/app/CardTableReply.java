/*
 * Adapts the NativeApi callback to MainActivity.showCardTableReply for one card-table request,
 * capturing its room id, seat, buy-in and name, and an outer supplier, at construction. Every done
 * call forwards those same values with that call's result and error.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Callback that passes the API result and error, with the five values fixed at construction, to
 * showCardTableReply.
 */
public final class CardTableReply
 implements NativeApi.Callback {
    public final MainActivity activity;
    /**
     * Handed on unchanged; this class never calls it itself.
     */
    public final BooleanSupplier current;
    public final String roomId;
    public final int seat;
    public final long buyIn;
    public final String name;

    public CardTableReply(
      MainActivity activity, BooleanSupplier current,
      String roomId, int seat, long buyIn, String name) {
        this.activity = activity;
        this.current = current;
        this.roomId = roomId;
        this.seat = seat;
        this.buyIn = buyIn;
        this.name = name;
    }

    @Override
    public final void done(JSONObject result, NativeApi.ApiError error) {
        // Argument order must match that method's parameter list.
        this.activity.showCardTableReply(
          this.current, this.roomId, this.seat, this.buyIn, this.name, result,
          error);
    }
}
