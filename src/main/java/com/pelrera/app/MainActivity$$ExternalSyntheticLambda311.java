package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Callback that passes the API result and error, plus six values fixed at construction, to
 * _lambda$loadLobbyBalances$265$com_pelrera_app_MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda311
 implements NativeApi.Callback {
    public final MainActivity f$0;
    public final BooleanSupplier f$1;
    public final Runnable f$2;
    public final boolean f$3;
    public final String f$4;
    public final boolean f$5;
    public final String f$6;

    public MainActivity$$ExternalSyntheticLambda311(
      MainActivity mainActivity, BooleanSupplier booleanSupplier,
      Runnable runnable, boolean flag, String text, boolean secondFlag,
      String secondText) {
        this.f$0 = mainActivity;
        this.f$1 = booleanSupplier;
        this.f$2 = runnable;
        this.f$3 = flag;
        this.f$4 = text;
        this.f$5 = secondFlag;
        this.f$6 = secondText;
    }

    @Override
    public final void done(JSONObject object, NativeApi.ApiError apiError) {
        // The response arguments follow the captured ones.
        this.f$0._lambda$loadLobbyBalances$265$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6,
          object, apiError);
    }
}
