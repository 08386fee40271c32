/*
 * Gives the club screens a solid backdrop, one opaque shade for the dark theme and another for the
 * light one.
 */
package com.pelrera.app;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** The club screens' art: a plain backdrop in the theme's shade. */
final class ClubHomeArt {
  private ClubHomeArt() {}

  static Drawable backdrop(boolean dark) {
    return new ColorDrawable(dark ? 0xFF101614 : 0xFFF7F1E8);
  }
}
