/*
 * Derives the lobby and club colors for one theme: card, edge, ink, muted and accent come from
 * AppPalette.of(dark), while the primary, its ink, the tint and the warning color are chosen here
 * per theme. The screen density is read once at construction and turns dp into pixels for corner
 * radii and padding.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ScrollView;

/**
 * Colors of the game lobbies and club screens for one theme, on top of AppPalette: the primary
 * action and its text, the tint of secondary controls and the warning color.
 */
final class ClubLobbyTheme {
  final boolean dark;
  final AppPalette palette;
  final int card;
  final int edge;
  final int ink;
  final int muted;
  final int accent;
  final int primary;
  final int primaryInk;
  final int tint;
  final int warning;
  private final float density;

  ClubLobbyTheme(Context context, boolean dark) {
    this.dark = dark;
    palette = AppPalette.of(dark);
    density = context.getResources().getDisplayMetrics().density;
    card = palette.card;
    edge = palette.edge;
    ink = palette.ink;
    muted = palette.muted;
    accent = palette.copper;
    primary = dark ? 0xFF3E8E5E : 0xFF2F6B47;
    primaryInk = 0xFFFFFFFF;
    tint = dark ? 0xFF2F3833 : 0xFFF1E7DA;
    warning = dark ? 0xFFFFC46B : 0xFF9A5B00;
  }

  /** A rounded fill of the color; the radius is in dp. */
  GradientDrawable surface(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    // Radius times density gives pixels, kept as a float with no rounding.
    drawable.setCornerRadius(radius * density);
    return drawable;
  }

  /** The list of table cards: no scroll bar over the cards, and room below the last one. */
  void styleTableScroll(ScrollView scroll) {
    scroll.setVerticalScrollBarEnabled(false);
    // With clip-to-padding off, the last card scrolls up into the bottom padding instead of being
    // cut at it.
    scroll.setClipToPadding(false);
    scroll.setPadding(0, 0, 0, Math.round(16 * density));
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
  }
}
