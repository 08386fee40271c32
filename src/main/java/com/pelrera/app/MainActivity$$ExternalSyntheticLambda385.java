package com.pelrera.app;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * Payload builder that delegates to _lambda$showUnionTableEditor$317$com_pelrera_app_MainActivity
 * with eight captured values.
 */
public final class MainActivity$$ExternalSyntheticLambda385
 implements MainActivity.PayloadBuilder {
    public final MainActivity f$0;
    public final long f$1;
    public final String f$2;
    public final int f$3;
    /**
     * Holds the field itself rather than its text, so the content is not read here.
     */
    public final EditText f$4;
    public final MainActivity.PayloadBuilder f$5;
    public final String f$6;
    public final String f$7;
    /**
     * Argument order must match the target method.
     */
    public final long f$8;

    public MainActivity$$ExternalSyntheticLambda385(
      MainActivity mainActivity, long value, String text, int number,
      EditText editText, MainActivity.PayloadBuilder payloadBuilder,
      String secondText, String thirdText, long secondValue) {
        this.f$0 = mainActivity;
        this.f$1 = value;
        this.f$2 = text;
        this.f$3 = number;
        this.f$4 = editText;
        this.f$5 = payloadBuilder;
        this.f$6 = secondText;
        this.f$7 = thirdText;
        this.f$8 = secondValue;
    }

    @Override
    public final JSONObject build() {
        return this.f$0._lambda$showUnionTableEditor$317$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6,
          this.f$7, this.f$8);
    }
}
