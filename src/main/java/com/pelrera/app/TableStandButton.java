/*
 * A RaisedButton whose text, fill and description all come from render(). Until the table's first
 * render, the constructor shows the in-hand, unscheduled, disabled state.
 */
package com.pelrera.app;

import android.content.Context;
import android.view.Gravity;

/**
 * The seat's leave control in a table header. During a hand a tap asks to stand after it (or,
 * when that is already scheduled, cancels it); outside a hand it stands up at once. The table
 * decides what a tap sends: render() only shows which of those a tap means.
 */
final class TableStandButton extends RaisedButton {
  private final boolean dark;
  private final boolean standNow;

  /** standNow: the table also stands up at once by a long press, and outside a hand. */
  TableStandButton(Context context, boolean dark, boolean standNow) {
    super(context);
    this.dark = dark;
    this.standNow = standNow;
    setTextSize(12);
    setGravity(Gravity.CENTER);
    setMaxLines(2);
    // Replaces RaisedButton's 14 by 8 dp padding with 4 dp sides and no vertical padding.
    int side = Math.round(4 * getResources().getDisplayMetrics().density);
    setPadding(side, 0, side, 0);
    render(true, false, false);
  }

  void render(boolean handInPlay, boolean standScheduled, boolean enabled) {
    // Example: with standNow and no hand, the label is "Levantarme". During a hand it is "Me
    // quedo" when a stand is scheduled and "Salir al final" otherwise. Without standNow it never
    // says "Levantarme".
    boolean now = standNow && !handInPlay;
    String label = now ? "Levantarme" : standScheduled ? "Me quedo" : "Salir al final";
    setText(label);
    // A scheduled stand shows as set: the accent fill, which a second tap clears.
    if (standScheduled && !now) paint(dark ? 0xFFE3A869 : 0xFF94561C, dark ? 0xFF1F1A14 : 0xFFFFFFFF);
    else paint(dark ? 0xFF2F3833 : 0xFFF1E7DA, dark ? 0xFFF2EDE4 : 0xFF1F1A14);
    // + binds tighter than ?:, so the long-press hint is appended only to the two in-hand
    // descriptions.
    setContentDescription(now ? "Levantarme ahora"
        : (standScheduled ? "Cancelar la salida al terminar la mano"
            : "Salir al terminar la mano")
            + (standNow ? ". Mantén pulsado para levantarte ahora." : "."));
    setEnabled(enabled);
  }
}
