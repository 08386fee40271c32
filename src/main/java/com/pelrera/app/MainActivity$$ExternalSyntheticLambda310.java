package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Runnable that forwards three values fixed at construction to
 * _lambda$loadLobbyBalances$261$com_pelrera_app_MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda310
 implements Runnable {
    public final MainActivity f$0;
    public final String f$1;
    public final long f$2;
    public final BooleanSupplier f$3;

    public MainActivity$$ExternalSyntheticLambda310(
      MainActivity mainActivity, String text, long value,
      BooleanSupplier booleanSupplier) {
        this.f$0 = mainActivity;
        this.f$1 = text;
        this.f$2 = value;
        this.f$3 = booleanSupplier;
    }

    @Override
    public final void run() {
        this.f$0._lambda$loadLobbyBalances$261$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3);
    }
}
