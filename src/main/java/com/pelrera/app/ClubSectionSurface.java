/*
 * A vertical LinearLayout drawn with the theme's card surface, with an optional tab strip kept at
 * index 0 above the rows added later.
 */
package com.pelrera.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The card a club screen sits on: a vertical column whose first row is the screen's tab strip,
 * when it has one, above the scrolling rows.
 */
final class ClubSectionSurface extends LinearLayout {
  /**
   * The strip now installed, kept so tabs() can remove it; null until the first call.
   */
  private LinearLayout strip;

  ClubSectionSurface(Context context, ClubLobbyTheme theme) {
    super(context);
    setOrientation(VERTICAL);
    setBackground(theme.surface(theme.card, 9));
  }

  /** Marks the selected tab's cell, so it reads as selected to accessibility services. */
  void select(View cell) {
    cell.setSelected(true);
  }

  /** Installs the screen's tab strip above the rows, in place of an earlier one. */
  void tabs(LinearLayout row) {
    if (strip != null) removeView(strip);
    strip = row;
    addView(row, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }
}
