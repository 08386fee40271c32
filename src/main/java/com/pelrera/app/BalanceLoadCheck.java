/*
 * Holds one balance load's context (actor, load, time, choices, club, game and an outer supplier)
 * so that code which later needs only a BooleanSupplier can ask MainActivity.balanceLoadCurrent
 * about that exact load. Nothing is cached: each getAsBoolean call asks the activity again, so the
 * answer can change between calls.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Supplier whose answer is exactly what
 * balanceLoadCurrent returns for the seven values fixed
 * here.
 */
public final class BalanceLoadCheck
 implements BooleanSupplier {
    public final MainActivity activity;
    public final String actor;
    public final long load;
    public final long at;
    public final long choices;
    public final String clubId;
    public final String game;
    /**
     * Handed on unchanged as the last argument; this class never calls it itself.
     */
    public final BooleanSupplier current;

    public BalanceLoadCheck(
      MainActivity activity, String actor, long load, long at,
      long choices, String clubId, String game,
      BooleanSupplier current) {
        this.activity = activity;
        this.actor = actor;
        this.load = load;
        this.at = at;
        this.choices = choices;
        this.clubId = clubId;
        this.game = game;
        this.current = current;
    }

    @Override
    public final boolean getAsBoolean() {
        // Arguments are passed in constructor order.
        return this.activity.balanceLoadCurrent(
          this.actor, this.load, this.at, this.choices, this.clubId, this.game,
          this.current);
    }
}
