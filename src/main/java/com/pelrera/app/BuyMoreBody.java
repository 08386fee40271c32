/*
 * Postpones building a buy-more request body until the payload builder is called. The field's text
 * is read inside buyMoreBody at build time, not at construction, so edits made in between are
 * included.
 */
package com.pelrera.app;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * Payload builder that forwards three captured values to
 * buyMoreBody.
 */
public final class BuyMoreBody
 implements MainActivity.PayloadBuilder {
    public final MainActivity activity;
    public final EditText field;
    public final long most;
    public final String roomId;

    public BuyMoreBody(
      MainActivity activity, EditText field, long most, String roomId) {
        this.activity = activity;
        this.field = field;
        this.most = most;
        this.roomId = roomId;
    }

    @Override
    public final JSONObject build() {
        return this.activity.buyMoreBody(
          this.field, this.most, this.roomId);
    }
}
