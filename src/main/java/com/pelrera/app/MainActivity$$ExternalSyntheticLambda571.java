package com.pelrera.app;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Consumer that forwards six captured values plus the accepted item to
 * _lambda$chooseUnlockedChessSeat$212$com_pelrera_app_MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda571
 implements Consumer {
    public final MainActivity f$0;
    public final BooleanSupplier f$1;
    public final String f$2;
    public final long f$3;
    public final String f$4;
    public final long f$5;
    public final String f$6;

    public MainActivity$$ExternalSyntheticLambda571(
      MainActivity mainActivity, BooleanSupplier booleanSupplier,
      String text, long value, String secondText, long secondValue,
      String thirdText) {
        this.f$0 = mainActivity;
        this.f$1 = booleanSupplier;
        this.f$2 = text;
        this.f$3 = value;
        this.f$4 = secondText;
        this.f$5 = secondValue;
        this.f$6 = thirdText;
    }

    @Override
    public final void accept(Object object) {
        // The raw Consumer accepts any object; anything other than a String or null throws
        // ClassCastException here.
        this.f$0._lambda$chooseUnlockedChessSeat$212$com_pelrera_app_MainActivity(
          this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6,
          (String) object);
    }
}
