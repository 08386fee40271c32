/*
 * Keeps the system bars hidden while dialogs show. show builds a titled choice list and hands it
 * to showImmersive, and showFullscreen stretches a dialog's window first. showImmersive is the one
 * display path: it shows the window unfocusable, applies the immersive flags through hideBars,
 * then restores focus.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Shows dialogs without bringing back the system bars, and short choice lists.
 */
final class NativeActionSheet {
  private NativeActionSheet() {}

  /** A list of choices; the pick arrives as the label's index. */
  static void show(Activity activity, String title, List<String> labels, IntConsumer pick) {
    // Each row's position goes to pick, so tapping the first label gives 0; Cancelar has no
    // listener and only closes the dialog.
    showImmersive(new AlertDialog.Builder(activity)
        .setTitle(title)
        .setItems(labels.toArray(new String[0]), (dialog, which) -> pick.accept(which))
        .setNegativeButton("Cancelar", null)
        .create());
  }

  /**
   * Shows the dialog at once, so its buttons exist when this returns. Its own show and dismiss
   * listeners stay. The window does not take focus until the bars are hidden, which would
   * otherwise show them for a moment.
   */
  static void showImmersive(Dialog dialog) {
    Window window = dialog.getWindow();
    // With no window there is nothing to flag, so the dialog is shown plainly.
    if (window == null) {
      dialog.show();
      return;
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    dialog.show();
    hideBars(window);
    // Cleared only after hideBars so the dialog can take focus and key input again.
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  /**
   * A dialog that fills the screen with the given content. Callers build their screens again in
   * the same dialog, so one already showing is only laid out again.
   */
  static void showFullscreen(Dialog dialog, View content) {
    Window window = dialog.getWindow();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    content.setFitsSystemWindows(true);
    // A dialog already showing keeps its flags, so only the new content is measured again.
    if (!dialog.isShowing()) showImmersive(dialog);
    else content.requestLayout();
  }

  // The flags, unlike WindowInsetsController, work from API 26 on.
  @SuppressWarnings("deprecation")
  private static void hideBars(Window window) {
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }
}
