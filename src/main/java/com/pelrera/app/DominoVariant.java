/*
 * Translates between a table's JSON, a game mode number and the creation form. mode() and
 * handSize() read a received table; formats() puts the players choice on a TableCreationForm and
 * capacity() reads it back. wire(), name() and maxPip() turn a mode into the variant text sent,
 * the title shown and the pip set used. Standard modes are their own highest pip, so only Longana
 * (11) is treated apart.
 */
package com.pelrera.app;

import android.widget.Spinner;

import org.json.JSONObject;

/**
 * The domino games beside the standard Doble 6 and Doble 9, whose mode is their highest pip. An
 * additional variant has a mode of its own, a name on the wire ("variant") and its formats: how
 * many players, each with the tiles dealt to a hand. Longana (mode 11) deals 6 tiles from the
 * Doble 9 set to 2, 3 or 4 players.
 */
final class DominoVariant {
  static final int LONGANA = 11;
  private static final int LONGANA_HAND = 6;
  private static final int[] LONGANA_PLAYERS = {2, 3, 4};

  private DominoVariant() {}

  /** The table's game: its variant's mode, or its highest pip for a standard table. */
  static int mode(JSONObject table, int maxPip) {
    // Any variant text other than "longana", including none, keeps the standard mode.
    return "longana".equals(table.optString("variant")) ? LONGANA : maxPip;
  }

  /**
   * Tiles per hand: the table's own count when it sends one, else the game's deal (Longana 6,
   * Doble 6 seven, Doble 9 ten). An unknown game deals none, which makes the table invalid.
   */
  static int handSize(JSONObject table, int mode, int capacity) {
    // Example: a Doble 9 table with no handSize gives 10, and one sending 8 gives 8; zero or
    // negative counts fall through to the game's deal.
    int sent = table.optInt("handSize", 0);
    if (sent > 0) return sent;
    return mode == LONGANA ? LONGANA_HAND : mode == 6 ? 7 : mode == 9 ? 10 : 0;
  }

  static boolean additional(int mode) {
    return mode == LONGANA;
  }

  /** Adds the players row of the variant's formats to the form, on the table's current one. */
  static Spinner formats(TableCreationForm form, int mode, int capacity, int handSize) {
    String[] labels = new String[LONGANA_PLAYERS.length];
    // A capacity other than 2, 3 or 4 leaves the first format selected.
    int selected = 0;
    for (int index = 0; index < labels.length; index++) {
      // Example label: "3 jugadores · 6 fichas".
      labels[index] = LONGANA_PLAYERS[index] + " jugadores · " + LONGANA_HAND + " fichas";
      if (LONGANA_PLAYERS[index] == capacity) selected = index;
    }
    return form.choice("capacity", "Jugadores", labels, selected);
  }

  static int capacity(Spinner formats) {
    // A spinner with no selection reports a negative position, which is clamped here to the first
    // format, two players.
    return LONGANA_PLAYERS[Math.max(0, formats.getSelectedItemPosition())];
  }

  /** Every format of Longana deals the same hand. */
  static int handSize(int mode, Spinner formats) {
    return mode == LONGANA ? LONGANA_HAND : 0;
  }

  static int maxPip(int mode) {
    // Longana plays with the nine-pip set; a standard mode already is its highest pip.
    return mode == LONGANA ? 9 : mode;
  }

  static String wire(int mode) {
    // The empty text stands for a standard table that sends no variant.
    return mode == LONGANA ? "longana" : "";
  }

  static String name(int mode) {
    return mode == LONGANA ? "Longana" : "Doble " + mode;
  }

}
