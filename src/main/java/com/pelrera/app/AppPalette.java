/*
 * Holds one fixed set of ARGB colors per theme; of() returns one of two shared instances built
 * once at class load, so callers never allocate a palette.
 */
package com.pelrera.app;

/**
 * The app's colors for the light and the dark theme: the page behind everything, cards and their
 * edges, text, and the accents that tell actions apart.
 */
final class AppPalette {
  private static final AppPalette LIGHT = new AppPalette(false), DARK = new AppPalette(true);

  final int page;
  final int card;
  final int edge;
  final int ink;
  final int muted;
  final int danger;
  final int copper;
  /** The positive action (send, confirm). */
  final int blueTile;

  /**
   * Every field takes its dark or light value from the same flag, so the two instances set the
   * same fields and differ only in the colors.
   */
  private AppPalette(boolean dark) {
    page = dark ? 0xFF111714 : 0xFFF7F1E8;
    card = dark ? 0xFF1C221F : 0xFFFFFBF5;
    edge = dark ? 0xFF39423D : 0xFFE2D6C6;
    ink = dark ? 0xFFF2EDE4 : 0xFF1F1A14;
    muted = dark ? 0xFFB8B0A3 : 0xFF675E54;
    danger = dark ? 0xFFFF8A80 : 0xFFB3261E;
    copper = dark ? 0xFFE3A869 : 0xFF94561C;
    blueTile = dark ? 0xFF2E6FA8 : 0xFF1F5F99;
  }

  static AppPalette of(boolean dark) {
    return dark ? DARK : LIGHT;
  }
}
