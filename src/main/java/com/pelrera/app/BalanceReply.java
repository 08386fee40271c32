/*
 * Adapts the two-argument NativeApi callback to MainActivity.showLobbyBalances, so the reply to
 * one lobby balance request arrives together with the context it was sent with. The captured
 * values never change after construction, so every done call forwards the same context with that
 * call's response and error.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Callback that passes the API result and error, plus six values fixed at construction, to
 * showLobbyBalances.
 */
public final class BalanceReply
 implements NativeApi.Callback {
    public final MainActivity activity;
    public final BooleanSupplier still;
    /**
     * Handed on untouched; whether it runs is decided by showLobbyBalances, not here.
     */
    public final Runnable retry;
    public final boolean first;
    public final String code;
    public final boolean switching;
    public final String game;

    public BalanceReply(
      MainActivity activity, BooleanSupplier still,
      Runnable retry, boolean first, String code, boolean switching,
      String game) {
        this.activity = activity;
        this.still = still;
        this.retry = retry;
        this.first = first;
        this.code = code;
        this.switching = switching;
        this.game = game;
    }

    @Override
    public final void done(JSONObject response, NativeApi.ApiError error) {
        // The response arguments follow the captured ones.
        this.activity.showLobbyBalances(
          this.still, this.retry, this.first, this.code, this.switching, this.game,
          response, error);
    }
}
