package com.pelrera.app;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * Payload builder that forwards three captured values to
 * _lambda$buyMore$415$com_pelrera_app_MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda620
 implements MainActivity.PayloadBuilder {
    public final MainActivity f$0;
    public final EditText f$1;
    public final long f$2;
    public final String f$3;

    public MainActivity$$ExternalSyntheticLambda620(
      MainActivity mainActivity, EditText editText, long value, String text) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = value;
        this.f$3 = text;
    }

    @Override
    public final JSONObject build() {
        return this.f$0._lambda$buyMore$415$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3);
    }
}
