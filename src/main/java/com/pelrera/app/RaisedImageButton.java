/*
 * Raises an ImageButton by 2 dp and recomputes its alpha and depth on every drawable state change,
 * so enabling or pressing it needs no extra call from the caller.
 */
package com.pelrera.app;

import android.content.Context;
import android.widget.ImageButton;

/**
 * Round icon action on a raised fill. Callers set the fill and the glyph; pressing lowers it and a
 * disabled button fades.
 */
class RaisedImageButton extends ImageButton {
  RaisedImageButton(Context context) {
    super(context);
    // The theme's animator would reset the elevation on every state change.
    setStateListAnimator(null);
    setElevation(2 * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    setAlpha(isEnabled() ? 1f : 0.45f);
    // Pressing sinks the button by half its elevation, leaving 1 dp of lift, and releasing
    // restores it.
    setTranslationZ(isPressed() ? -getElevation() / 2 : 0);
  }
}
