/*
 * Builds a dismissable card panel in code and places it over the activity's content frame. The
 * constructor builds a full-screen overlay that holds the card, and fixes the card's header,
 * status line and empty body at that point. Callers then fill body() and call show(), which
 * measures the anchor against the content frame in window coordinates to pick the card's side and
 * top margin. The nested Palette supplies every color, dp conversion and styled view, and colors()
 * exposes the panel's own Palette so added rows match. dismiss() detaches the overlay from
 * whatever parent holds it.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Card with a heading, a status line, a close button and a body, opened by show() below its
 * anchor. It lies in an overlay on top of the activity's content, so its views are found through
 * the activity's window. A tap outside the card or on the close button dismisses it.
 */
class ClubPanel {
  /**
   * Colors and small view helpers for one theme. Also used by dialogs that are not panels.
   */
  static final class Palette {
    /**
     * Callers read these directly for text colors. The remaining colors stay private and reach
     * views only through the helpers below.
     */
    final int ink;
    final int muted;
    final int accent;
    private final int card;
    private final int edge;
    private final int danger;
    private final int fill;
    private final int dangerFill;
    private final int dangerInk;
    /**
     * Used to build every view and to read the display density in dp().
     */
    private final Context context;
    private final boolean dark;

    /**
     * Most colors come from AppPalette for the given mode, but the button fill and the destructive
     * fill and ink are chosen here for each mode.
     */
    Palette(Context context, boolean dark) {
      this.context = context;
      this.dark = dark;
      AppPalette palette = AppPalette.of(dark);
      ink = palette.ink;
      muted = palette.muted;
      accent = palette.copper;
      card = palette.card;
      edge = palette.edge;
      danger = palette.danger;
      fill = dark ? 0xFF2F3833 : 0xFFF1E7DA;
      dangerFill = dark ? 0xFF7A2620 : 0xFFB3261E;
      dangerInk = dark ? 0xFFFFE4E0 : 0xFFFFFFFF;
    }

    int alertTheme() {
      return dark ? android.R.style.Theme_Material_Dialog_Alert
          : android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    /**
     * Only sets the window background, so it works before show(). The inset keeps the usual
     * margin around the dialog.
     */
    void skinAlert(AlertDialog dialog) {
      dialog.getWindow().setBackgroundDrawable(new InsetDrawable(surface(), dp(16)));
    }

    int dp(int value) {
      // Rounds to the nearest pixel, so at density 2.625, dp(16) is 42 px.
      return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int sp, int color, boolean bold) {
      TextView view = new TextView(context);
      view.setText(value);
      view.setTextSize(sp);
      view.setTextColor(color);
      if (bold) {
        view.setTypeface(null, Typeface.BOLD);
      }
      return view;
    }

    /**
     * The key becomes the button's tag. A wide button aligns its label to the start, as in a
     * menu row.
     */
    RaisedButton button(String label, String key, boolean wide, boolean destructive) {
      RaisedButton button = new RaisedButton(context);
      button.setText(label);
      button.setTag(key);
      // A destructive button takes the danger fill with its matching ink in place of the normal
      // fill and ink.
      button.paint(destructive ? dangerFill : fill, destructive ? dangerInk : ink);
      if (wide) {
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
      }
      return button;
    }

    /**
     * Builds a new drawable on each call, so the card and each dialog window never share one
     * instance.
     */
    private GradientDrawable surface() {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(card);
      drawable.setCornerRadius(dp(16));
      drawable.setStroke(dp(1), edge);
      return drawable;
    }
  }

  private final Activity activity;
  private final View anchor;
  private final Palette colors;
  private final FrameLayout overlay;
  private final LinearLayout card;
  private final LinearLayout body;

  ClubPanel(Activity activity, View anchor, String heading, String status, boolean danger,
      String panelTag, String closeTag, boolean dark) {
    this.activity = activity;
    this.anchor = anchor;
    colors = new Palette(activity, dark);
    overlay = new FrameLayout(activity);
    overlay.setTag(panelTag);
    overlay.setBackgroundColor(0x33000000);
    // Children of the content frame draw and take touches in elevation order, so the overlay
    // must sit above any raised view there.
    overlay.setElevation(colors.dp(24));
    // A tap anywhere outside the card lands on the overlay and closes the panel.
    overlay.setOnClickListener(view -> dismiss());

    card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(colors.surface());
    card.setElevation(colors.dp(8));
    card.setPadding(colors.dp(16), colors.dp(12), colors.dp(16), colors.dp(16));
    card.setMinimumWidth(colors.dp(260));
    // Taps on the card itself must not reach the overlay, which would dismiss the panel.
    card.setClickable(true);

    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    // With zero width and weight 1, the heading takes all the space the close button leaves, which
    // pushes the button to the end.
    header.addView(colors.text(heading, 18, colors.ink, true),
        new LinearLayout.LayoutParams(0, -2, 1));
    RaisedButton close = colors.button("Cerrar", closeTag, false, false);
    close.setOnClickListener(view -> dismiss());
    header.addView(close);
    card.addView(header, new LinearLayout.LayoutParams(-1, -2));

    // The danger flag changes only the status line's color.
    TextView line = colors.text(status, 13, danger ? colors.danger : colors.muted, false);
    line.setPadding(0, colors.dp(4), 0, colors.dp(4));
    card.addView(line);

    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    card.addView(body, new LinearLayout.LayoutParams(-1, -2));
    // The card has no layout params yet; show() sets them once the anchor's position is known.
    overlay.addView(card);
  }

  Palette colors() {
    return colors;
  }

  LinearLayout body() {
    return body;
  }

  /**
   * Adds the panel on top of the activity's content, below the anchor and on the anchor's side of
   * the screen. Call it once, after the anchor has been laid out.
   */
  void show() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    int[] spot = new int[2];
    int[] origin = new int[2];
    anchor.getLocationInWindow(spot);
    content.getLocationInWindow(origin);
    // Compares the anchor's center with the content's center, both measured from the content
    // frame. For example, content 1080 px wide with an anchor at x 900 that is 100 px wide gives
    // 950 > 540, so the card aligns to the end side.
    boolean right = spot[0] - origin[0] + anchor.getWidth() / 2 > content.getWidth() / 2;
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2,
        Gravity.TOP | (right ? Gravity.END : Gravity.START));
    // The top margin puts the card's top edge at the anchor's bottom edge, measured from the top
    // of the content frame.
    params.setMargins(colors.dp(8), spot[1] - origin[1] + anchor.getHeight(), colors.dp(8),
        colors.dp(8));
    card.setLayoutParams(params);
    // The overlay fills the content frame so it catches taps anywhere. A second call while shown
    // would add a view that already has a parent, and ViewGroup rejects that with an exception.
    content.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * Removes the panel. Calling it again, or before show(), does nothing.
   */
  void dismiss() {
    // Looks up the current parent instead of the content frame, so the overlay is removed wherever
    // it was added.
    ViewGroup parent = (ViewGroup) overlay.getParent();
    if (parent != null) {
      parent.removeView(overlay);
    }
  }
}
