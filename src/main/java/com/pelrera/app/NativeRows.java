/*
 * Replaces a container's rows with those of a freshly built layout, moving the views rather than
 * copying them.
 */
package com.pelrera.app;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Puts a freshly built list of rows in place of the rows a container shows. */
final class NativeRows {
  private NativeRows() {}

  /**
   * Moves every child of source, with its layout, into target, in place of target's children.
   * Unless instant, the change animates.
   */
  static void patch(LinearLayout target, LinearLayout source, boolean instant) {
    // A null transition turns animation off; otherwise each call installs a new LayoutTransition.
    target.setLayoutTransition(instant ? null : new LayoutTransition());
    target.removeAllViews();
    while (source.getChildCount() > 0) {
      View row = source.getChildAt(0);
      ViewGroup.LayoutParams layout = row.getLayoutParams();
      // The row must leave source first, since a view that still has a parent cannot be added to
      // another.
      source.removeViewAt(0);
      // A row without params gets target's defaults.
      if (layout == null) target.addView(row);
      else target.addView(row, layout);
    }
  }
}
