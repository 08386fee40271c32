package com.pelrera.app;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that forwards nine values fixed at construction to
 * _lambda$showUnionDirectory$83$com_pelrera_app_MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda276
 implements Runnable {
    public final MainActivity f$0;
    /**
     * The array is held by reference, so writes into it after construction are visible when run()
     * executes.
     */
    public final long[] f$1;
    public final AlertDialog f$2;
    public final long f$3;
    public final String f$4;
    public final TextView f$5;
    public final JSONObject[] f$6;
    public final String f$7;
    public final TextView f$8;
    public final Button f$9;

    public MainActivity$$ExternalSyntheticLambda276(
      MainActivity mainActivity, long[] values, AlertDialog alertDialog,
      long value, String text, TextView textView, JSONObject[] objects,
      String otherText, TextView otherTextView, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = values;
        this.f$2 = alertDialog;
        this.f$3 = value;
        this.f$4 = text;
        this.f$5 = textView;
        this.f$6 = objects;
        this.f$7 = otherText;
        this.f$8 = otherTextView;
        this.f$9 = button;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showUnionDirectory$83$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6,
          this.f$7, this.f$8, this.f$9);
    }
}
