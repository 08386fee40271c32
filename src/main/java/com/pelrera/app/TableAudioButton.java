/*
 * Draws its own face in onDraw from three inputs: enabled, active and the countdown text. Each
 * setter stores its value and calls invalidate only when the value changes. setEnabled is
 * overridden to invalidate as well, because the fill depends on it.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * A table's microphone or speaker button: a rounded square whose colour tells on (green), off
 * (brown) and unavailable (grey), with a word on it, or the microphone pause's countdown.
 */
final class TableAudioButton extends View {
  /**
   * Fixed at construction; it picks the "Mic" or "Voz" word and the content description.
   */
  private final boolean microphone;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF shape = new RectF();
  private boolean active;
  private String countdown = "";

  TableAudioButton(Context context, boolean microphone) {
    super(context);
    this.microphone = microphone;
    setClickable(true);
    setFocusable(true);
    setContentDescription(microphone ? "Micrófono" : "Bocina");
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  /** On: the microphone sends or the speaker plays. */
  void setActive(boolean active) {
    if (this.active == active) return;
    this.active = active;
    invalidate();
  }

  /** The pause's time left, "" for none. */
  void setCountdown(String countdown) {
    // null counts as no countdown, so onDraw never sees null.
    String value = countdown == null ? "" : countdown;
    if (value.equals(this.countdown)) return;
    this.countdown = value;
    invalidate();
  }

  boolean isActive() {
    return active;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float density = getResources().getDisplayMetrics().density;
    float inset = 3 * density;
    // Leaves a 3 dp margin on every side of the rounded square.
    shape.set(inset, inset, getWidth() - inset, getHeight() - inset);
    // Disabled wins over active: a disabled button is grey whether it is on or off.
    paint.setColor(!isEnabled() ? 0xFFB9B3AA : active ? 0xFF2E7D32 : 0xFF6D4C41);
    canvas.drawRoundRect(shape, 8 * density, 8 * density, paint);
    paint.setColor(0xFFFFFFFF);
    String word = countdown.isEmpty() ? microphone ? "Mic" : "Voz" : countdown;
    paint.setTextSize((countdown.isEmpty() ? 12 : 10) * density);
    // ascent is negative, so subtracting the mean of ascent and descent centres the glyphs. With
    // ascent -30 and descent 8, the baseline sits 11 px below the middle.
    canvas.drawText(word, getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
  }
}
