/*
 * Gives a plain Button a rounded, raised look that paint() colours by state. The constructor sets
 * size, elevation and padding and then paints the default colours, so a later paint() call from a
 * subclass or caller replaces them.
 */
package com.pelrera.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * Plain button on a rounded, raised fill. Pressing darkens the fill; a disabled button fades its
 * fill and text. Callers may still replace the background.
 */
class RaisedButton extends Button {
  RaisedButton(Context context) {
    super(context);
    setAllCaps(false);
    setTextSize(15);
    // The theme's animator would reset the elevation on every state change.
    setStateListAnimator(null);
    setElevation(dp(2));
    setPadding(dp(14), dp(8), dp(14), dp(8));
    paint(0xFFF1E7DA, 0xFF1F1A14);
  }

  /**
   * Builds one rounded shape per state. The disabled fill keeps its colour with alpha 0x66, the
   * pressed fill is darker(fill), and the text drops to alpha 0x80 when disabled; & binds tighter
   * than |, so the low 24 bits are kept and the new alpha is laid over them.
   */
  void paint(int fill, int ink) {
    StateListDrawable drawable = new StateListDrawable();
    // The first matching entry wins, so the catch-all empty state set comes last.
    drawable.addState(new int[] {-android.R.attr.state_enabled}, shape(fill & 0x00FFFFFF | 0x66000000));
    drawable.addState(new int[] {android.R.attr.state_pressed}, shape(darker(fill)));
    drawable.addState(new int[] {}, shape(fill));
    setBackground(drawable);
    setTextColor(new ColorStateList(
        new int[][] {{-android.R.attr.state_enabled}, {}},
        new int[] {ink & 0x00FFFFFF | 0x80000000, ink}));
  }

  private GradientDrawable shape(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(10));
    return drawable;
  }

  /**
   * Example: 0xFFF1E7DA becomes 0xFFCCC4B9, each channel scaled by 0.85.
   */
  private static int darker(int color) {
    // Integer division truncates each channel, so 241 * 85 / 100 is 204, 0xCC. The alpha byte is
    // copied unchanged.
    int red = (color >> 16 & 0xFF) * 85 / 100;
    int green = (color >> 8 & 0xFF) * 85 / 100;
    int blue = (color & 0xFF) * 85 / 100;
    return color & 0xFF000000 | red << 16 | green << 8 | blue;
  }

  /**
   * Converts dp to whole pixels, rounding to the nearest: 14 dp at density 2.75 is 38.5, which
   * becomes 39.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
