/*
 * Adapts a one-argument callback into a call of MainActivity.joinChessTable. The constructor
 * captures the activity, the BooleanSupplier, room, stake, color, version and name, and each
 * accept passes them unchanged, with the received admission string appended as the last argument.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Consumer that forwards six captured values plus the accepted item to
 * joinChessTable.
 */
public final class ChessSeatJoin
 implements Consumer {
    public final MainActivity activity;
    public final BooleanSupplier current;
    public final String roomId;
    public final long stake;
    public final String color;
    public final long version;
    public final String name;

    /**
     * Values are stored as given and none is checked for null here, so every accept repeats the
     * same arguments apart from the admission.
     */
    public ChessSeatJoin(
      MainActivity activity, BooleanSupplier current,
      String roomId, long stake, String color, long version,
      String name) {
        this.activity = activity;
        this.current = current;
        this.roomId = roomId;
        this.stake = stake;
        this.color = color;
        this.version = version;
        this.name = name;
    }

    @Override
    public final void accept(Object admission) {
        // The raw Consumer accepts any object; anything other than a String or null throws
        // ClassCastException here.
        this.activity.joinChessTable(
          this.current, this.roomId, this.stake, this.color, this.version, this.name,
          (String) admission);
    }
}
