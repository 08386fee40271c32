/*
 * Stores the activity and the arguments once, so a payload can be rebuilt later from the same
 * inputs. Nothing is built or cached when the object is created.
 */
package com.pelrera.app;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * Payload builder that delegates to unionTableBody
 * with eight captured values.
 */
public final class UnionTableBody
 implements MainActivity.PayloadBuilder {
    public final MainActivity activity;
    public final long version;
    public final String tableId;
    public final int seats;
    /**
     * Holds the field itself rather than its text, so the content is not read here.
     */
    public final EditText stakeField;
    public final MainActivity.PayloadBuilder named;
    public final String game;
    public final String rootId;
    /**
     * Argument order must match the target method.
     */
    public final long limit;

    public UnionTableBody(
      MainActivity activity, long version, String tableId, int seats,
      EditText stakeField, MainActivity.PayloadBuilder named,
      String game, String rootId, long limit) {
        this.activity = activity;
        this.version = version;
        this.tableId = tableId;
        this.seats = seats;
        this.stakeField = stakeField;
        this.named = named;
        this.game = game;
        this.rootId = rootId;
        this.limit = limit;
    }

    @Override
    public final JSONObject build() {
        // Nothing is kept from an earlier call: every build() goes back to the activity with the
        // same captured references.
        return this.activity.unionTableBody(
          this.version, this.tableId, this.seats, this.stakeField, this.named, this.game,
          this.rootId, this.limit);
    }
}
