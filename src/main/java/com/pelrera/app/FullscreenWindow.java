/*
 * Sets up a dialog's window for full-screen use and keeps its content readable. prepare() and
 * hideBars() act on the Window, while protectContent() acts on the content view and redoes its
 * padding on every insets pass. Each method takes one path for API 30 and later and another for
 * older releases. The calls share no state.
 */
package com.pelrera.app;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Full-screen windows for the table and network dialogs: edge to edge, with the system bars
 * hidden until swiped in, and content kept clear of the bars and the display cutout.
 */
final class FullscreenWindow {
    private FullscreenWindow() {}

    /** Runs before or after show (so it asks for no window feature): no dim, edge to edge. */
    static void prepare(Window window) {
        if (window == null) return;
        // Clearing the dim flag leaves whatever lies behind the dialog at full brightness.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        WindowManager.LayoutParams params = window.getAttributes();
        // Short-edges mode lets the window draw into the cutout area along the short edges, which
        // protectContent() can then pad around.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
        // On API 30 and later this stops the decor view from fitting the bars itself, so content
        // lays out under them; older releases get this from the layout flags in hideBars().
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
    }

    /** Hides the status and navigation bars; a swipe shows them for a moment. */
    @SuppressWarnings("deprecation")
    static void hideBars(Window window) {
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            // With no controller the bars are left as they are.
            if (controller == null) return;
            controller.hide(WindowInsets.Type.systemBars());
            // A swipe brings the bars back over the content for a moment without changing the
            // layout.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // IMMERSIVE_STICKY hides swiped-in bars again by itself; the LAYOUT flags keep the
            // content full size while the bars come and go.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Pads the content by the bars and cutout that cover it (protect true), or lets it run edge
     * to edge (false). Its own padding stays underneath.
     */
    @SuppressWarnings("deprecation")
    static void protectContent(View content, boolean protect) {
        // The view's own padding is read once, before the listener, so every pass adds insets to
        // it rather than to the padding the previous pass set.
        int left = content.getPaddingLeft(), top = content.getPaddingTop();
        int right = content.getPaddingRight(), bottom = content.getPaddingBottom();
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            if (!protect) {
                view.setPadding(left, top, right, bottom);
            } else if (Build.VERSION.SDK_INT >= 30) {
                // Counting the bars even while hidden keeps the padding fixed when a swipe shows
                // them, so the content does not jump.
                android.graphics.Insets cover = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(left + cover.left, top + cover.top, right + cover.right, bottom + cover.bottom);
            } else {
                view.setPadding(left + insets.getStableInsetLeft(), top + insets.getStableInsetTop(),
                        right + insets.getStableInsetRight(), bottom + insets.getStableInsetBottom());
            }
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for a pass now, so the padding is applied at once.
        content.requestApplyInsets();
    }
}
