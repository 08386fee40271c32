/*
 * Builds one lobby table row: an accent bar, an occupancy ring left out in compact mode, a text
 * column, and a caller-supplied leave view kept hidden. The column's top line holds a rank badge,
 * the ellipsized name and a buy-in chip whose width is recomputed on every measure pass. Callers
 * fill the package-visible text fields directly and use rank, seats, describe and showSummary for
 * the rest. In compact mode the seat count moves from the ring into the variant line.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LobbyTableHeading extends LinearLayout {
  final TextView name, buyIn, summary, notice, variant;
  /**
   * occupancy is always created but is attached to the layout only when not compact.
   */
  private final TextView number, occupancy; private final boolean compact;
  private final ClubLobbyTheme theme;

  LobbyTableHeading(Context context, ClubLobbyTheme theme, boolean compact,
      View leave) {
    super(context);
    this.theme = theme; this.compact = compact;
    setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
    setPadding(dp(8), dp(7), dp(8), dp(7));
    View accent = new View(context);
    accent.setBackground(theme.surface(theme.primary, 4));
    addView(accent, new LayoutParams(dp(5), dp(52)));
    occupancy = label(11, theme.accent); occupancy.setGravity(Gravity.CENTER);
    occupancy.setTypeface(null, Typeface.BOLD);
    if (!compact) addView(occupancy, new LayoutParams(dp(46), dp(46)));
    LinearLayout identity = new LinearLayout(context);
    identity.setOrientation(VERTICAL); identity.setPadding(dp(8), 0, 0, 0);
    name = label(14, theme.ink); name.setTypeface(null, Typeface.BOLD);
    name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
    buyIn = label(11, theme.ink);
    buyIn.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    buyIn.setTypeface(null, Typeface.BOLD);
    buyIn.setPaddingRelative(dp(6), 0, 0, 0);
    // The chip is single-line with no ellipsis; any overflow is handled by horizontal text scaling
    // in the measure pass below.
    buyIn.setSingleLine(true); buyIn.setEllipsize(null);
    LinearLayout top = new LinearLayout(context) {
      private final Paint amountPaint = new Paint();

      @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
          int total = MeasureSpec.getSize(widthSpec);
          // This leaves the name at least 56dp or a third of the width, whichever is smaller.
          int reserved = Math.min(dp(56), total / 3);
          int padding = buyIn.getCompoundPaddingLeft()
              + buyIn.getCompoundPaddingRight();
          // The copy has its scale reset to 1, so measureText gives the natural width rather than
          // one shrunk by an earlier pass.
          amountPaint.set(buyIn.getPaint());
          amountPaint.setTextScaleX(1F);
          String amountText = buyIn.getText().toString();
          float textWidth = amountPaint.measureText(amountText);
          // At density 2 with 300px available, reserved is 100, so a 250px text with 10px padding
          // gets a 200px chip instead of 261px.
          int chipWidth = Math.min(total - reserved,
              (int) Math.ceil(textWidth) + padding + 1);
          buyIn.getLayoutParams().width = chipWidth;
          // Continuing that example, the scale is (200 − 10 − 1) / 250 ≈ 0.756. Text that fits
          // keeps scale 1, and the max with 1 keeps the scale positive when the chip is tiny.
          buyIn.setTextScaleX(textWidth > 0 ? Math.min(1F,
              Math.max(1, chipWidth - padding - 1) / textWidth) : 1);
        }
        // The chip width goes into its layout params before super measures, so the new width takes
        // effect in this same pass.
        super.onMeasure(widthSpec, heightSpec);
      }
    };
    top.setOrientation(HORIZONTAL); top.setGravity(Gravity.TOP);
    number = label(11, theme.accent); number.setGravity(Gravity.CENTER);
    number.setTypeface(null, Typeface.BOLD); number.setVisibility(GONE);
    top.addView(number, new LayoutParams(-2, -2));
    top.addView(name, new LayoutParams(0, -2, 1));
    top.addView(buyIn, new LayoutParams(-2, -2));
    identity.addView(top);
    variant = label(11, theme.accent); identity.addView(variant);
    summary = label(11, theme.muted); summary.setVisibility(GONE);
    identity.addView(summary);
    notice = label(12, theme.warning); notice.setVisibility(GONE);
    identity.addView(notice);
    addView(identity, new LayoutParams(0, -2, 1));
    // The leave view starts hidden and gets a 44dp square slot at the row's end.
    leave.setVisibility(GONE);
    addView(leave, new LayoutParams(dp(44), dp(44)));
  }

  void styleCard(LinearLayout card) {
    card.setBackground(theme.surface(theme.card, 17));
    LayoutParams params = new LayoutParams(-1, -2);
    params.bottomMargin = dp(10); card.setLayoutParams(params);
  }

  void rank(int position) {
    number.setVisibility(position > 0 ? VISIBLE : GONE);
    if (position > 0) {
      String rank = Integer.toString(position);
      // Skipping unchanged text avoids a redundant text and description update when the same
      // position is bound again.
      if (!rank.contentEquals(number.getText())) {
        number.setText(rank);
        number.setContentDescription("Mesa número " + rank);
      }
    }
  }

  void seats(int occupied, int capacity) {
    // Compact headings never attached the ring, so there is nothing to update; describe shows the
    // count instead.
    if (compact) return;
    occupancy.setText(occupied + "/" + capacity);
    occupancy.setContentDescription("Asientos ocupados: "
        + occupied + " de " + capacity);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL); ring.setColor(theme.tint);
    // The stroke switches to the primary color once any seat is taken.
    ring.setStroke(dp(3), occupied > 0 ? theme.primary : theme.edge);
    occupancy.setBackground(ring);
  }

  void describe(String variantName, int occupied, int capacity) {
    variant.setText(variantName + (compact
        ? " · Asientos " + occupied + " de " + capacity : ""));
  }

  void showSummary(String text) {
    // text must be non-null, since isEmpty is called on it; an empty string hides the line.
    summary.setText(text); summary.setVisibility(text.isEmpty() ? GONE : VISIBLE);
  }

  private TextView label(int size, int color) {
    TextView view = new TextView(getContext()); view.setTextSize(size);
    view.setTextColor(color); view.setPadding(dp(4), dp(5), dp(4), dp(5));
    return view;
  }

  private int dp(int value) {
    // Converts density-independent units to pixels, rounding to the nearest pixel.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
