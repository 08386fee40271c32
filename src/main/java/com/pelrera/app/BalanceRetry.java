/*
 * Lets a lobby balance retry be stored and run later as a plain Runnable, such as the retry field
 * BalanceReply hands on. Every run sends the same game, load and supplier back to
 * MainActivity.retryLobbyBalances.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Runnable that forwards three values fixed at construction to
 * retryLobbyBalances.
 */
public final class BalanceRetry
 implements Runnable {
    public final MainActivity activity;
    public final String game;
    public final long load;
    public final BooleanSupplier current;

    public BalanceRetry(
      MainActivity activity, String game, long load,
      BooleanSupplier current) {
        this.activity = activity;
        this.game = game;
        this.load = load;
        this.current = current;
    }

    @Override
    public final void run() {
        this.activity.retryLobbyBalances(
          this.game, this.load, this.current);
    }
}
