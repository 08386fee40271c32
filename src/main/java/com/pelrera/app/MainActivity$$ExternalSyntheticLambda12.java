package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Callback that passes the API result and error, with the five values fixed at construction, to
 * _lambda$openUnlockedCardTable$288$com_pelrera_app_MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda12
 implements NativeApi.Callback {
    public final MainActivity f$0;
    public final BooleanSupplier f$1;
    public final String f$2;
    public final int f$3;
    public final long f$4;
    public final String f$5;

    public MainActivity$$ExternalSyntheticLambda12(
      MainActivity mainActivity, BooleanSupplier booleanSupplier,
      String str, int number, long value, String text) {
        this.f$0 = mainActivity;
        this.f$1 = booleanSupplier;
        this.f$2 = str;
        this.f$3 = number;
        this.f$4 = value;
        this.f$5 = text;
    }

    @Override
    public final void done(JSONObject object, NativeApi.ApiError apiError) {
        // Argument order must match that method's parameter list.
        this.f$0._lambda$openUnlockedCardTable$288$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, object,
          apiError);
    }
}
