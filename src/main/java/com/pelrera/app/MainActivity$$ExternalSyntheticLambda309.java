package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Supplier whose answer is exactly what
 * _lambda$loadLobbyBalances$260$com_pelrera_app_MainActivity returns for the seven values fixed
 * here.
 */
public final class MainActivity$$ExternalSyntheticLambda309
 implements BooleanSupplier {
    public final MainActivity f$0;
    public final String f$1;
    public final long f$2;
    public final long f$3;
    public final long f$4;
    public final String f$5;
    public final String f$6;
    public final BooleanSupplier f$7;

    public MainActivity$$ExternalSyntheticLambda309(
      MainActivity mainActivity, String text, long value, long secondValue,
      long thirdValue, String secondText, String thirdText,
      BooleanSupplier booleanSupplier) {
        this.f$0 = mainActivity;
        this.f$1 = text;
        this.f$2 = value;
        this.f$3 = secondValue;
        this.f$4 = thirdValue;
        this.f$5 = secondText;
        this.f$6 = thirdText;
        this.f$7 = booleanSupplier;
    }

    @Override
    public final boolean getAsBoolean() {
        // Arguments are passed in constructor order.
        return this.f$0._lambda$loadLobbyBalances$260$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6,
          this.f$7);
    }
}
