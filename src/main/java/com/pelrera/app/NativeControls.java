/*
 * Converts both ways between an amount in a closed range and a slider position 0..STEPS, clamping
 * at the ends.
 */
package com.pelrera.app;

/**
 * Maps an amount in minimum..maximum onto a slider's progress 0..1000 and back, linearly.
 */
final class NativeControls {
  static final int STEPS = 1000;

  private NativeControls() {}

  /** Example: 100..1100 and 600 give 500. Values outside the range stop at its ends. */
  static int progress(long minimum, long maximum, long value) {
    // An empty or inverted range puts every value at 0, and amount likewise returns minimum.
    if (maximum <= minimum) return 0;
    double share = (double) (Math.max(minimum, Math.min(maximum, value)) - minimum) / (maximum - minimum);
    // Rounded to the nearest step: 0..3 and value 1 give 333, and amount(0, 3, 333) rounds 0.999
    // back to 1.
    return (int) Math.round(share * STEPS);
  }

  /** Example: 100..1100 and progress 500 give 600; progress 1000 gives exactly the maximum. */
  static long amount(long minimum, long maximum, int progress) {
    if (maximum <= minimum || progress <= 0) return minimum;
    // Progress past either end is clamped, so any position maps into the range.
    if (progress >= STEPS) return maximum;
    return minimum + Math.round((double) (maximum - minimum) * progress / STEPS);
  }
}
