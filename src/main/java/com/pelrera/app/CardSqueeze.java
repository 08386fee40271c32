/*
 * Runs the peek at new private cards as a small state machine. observe covers cards whose keys are
 * new for this room, player and hand. press, drag and release move the top cover, and advance,
 * called each frame, animates the peel or the closing and returns 0 while more frames are needed
 * and -1 when none are. uncoverTop decides after each full peel whether to uncover a card or start
 * the closing, after which finish ends the squeeze.
 */
package com.pelrera.app;

import java.util.HashSet;

/**
 * Peeking at one's own new private cards. Cards that are new in this room and hand arrive
 * covered; each sideways drag peels the top cover (layer 0), a peel past half a card completes
 * and uncovers the card it hid. Once the last cover is off the hand closes up (settle) and the
 * squeeze ends.
 */
final class CardSqueeze {
    enum Mode { OFF, TOP, BOTTOM }

    private static final long PEEL_MS = 180, SETTLE_MS = 260;

    private Mode mode = Mode.OFF;
    private String hand = "";
    private final HashSet<String> seen = new HashSet<>();
    private boolean[] covered = new boolean[0];
    private boolean active, settling, dragging;
    private int direction = 1;
    private float slide, from, to, settle;
    /**
     * animationStart is -1 when nothing is animating; arrived is 0 until arrive records a time.
     */
    private long animationStart = -1, arrived;
    private float downX, downY;

    Mode mode() { return mode; }

    void setMode(Mode value, long uptimeMs) {
        mode = value == null ? Mode.OFF : value;
        // Switching off mid-squeeze ends it at once; switching on does not cover cards that are
        // already seen.
        if (mode == Mode.OFF && active) finish();
    }

    boolean active() { return active; }

    void finish() {
        active = settling = dragging = false;
        // The covers are reset but keep their length, so slots still line up with the cards.
        covered = new boolean[covered.length];
        slide = settle = 0f;
        animationStart = -1;
    }

    void clear() {
        finish();
        arrived = 0;
    }

    void observe(String roomId, String meId, long handNumber, String[] cardKeys) {
        String key = roomId + "|" + meId + "|" + handNumber;
        // A new room, player or hand forgets every seen card and ends any squeeze.
        if (!key.equals(hand)) { hand = key; seen.clear(); clear(); }
        if (covered.length != cardKeys.length) covered = java.util.Arrays.copyOf(covered, cardKeys.length);
        boolean fresh = false;
        for (int slot = 0; slot < cardKeys.length; slot++) {
            // Keys are recorded as seen even while the mode is OFF or settling, so those cards are
            // never covered later; empty keys are never covered.
            if (seen.add(cardKeys[slot]) && mode != Mode.OFF && !settling && !cardKeys[slot].isEmpty()) {
                covered[slot] = true;
                fresh = true;
            }
        }
        // Cards that arrive while a squeeze is running are added to it without restarting the
        // slide.
        if (fresh && !active) { active = true; arrived = 0; slide = 0f; }
    }

    boolean covers(int slot) { return active && slot >= 0 && slot < covered.length && covered[slot]; }

    void arrive(long uptimeMs) { if (arrived == 0) arrived = uptimeMs; }

    long advance(long uptimeMs, boolean reducedMotion) {
        if (!active) return -1;
        if (animationStart >= 0) {
            // With reduced motion t jumps to 1, so a peel or a close ends on the next frame.
            float t = reducedMotion ? 1f : Math.min(1f, (uptimeMs - animationStart) / (float) (settling ? SETTLE_MS : PEEL_MS));
            if (settling) settle = t; else slide = from + (to - from) * t;
            if (t < 1f) return 0;
            animationStart = -1;
            if (settling) { finish(); return -1; }
            // Only a release past half animates slide to 1; a shorter one returns to 0 and leaves
            // the card covered.
            if (slide >= 1f) uncoverTop(uptimeMs);
            // After uncoverTop starts the closing, animationStart is set again, so this returns 0
            // and the frames keep coming.
            return active && animationStart >= 0 ? 0 : -1;
        }
        return -1;
    }

    /** The peeled cover's card is uncovered; the last one lets the hand close up instead. */
    private void uncoverTop(long uptimeMs) {
        int count = 0, last = -1;
        for (int slot = 0; slot < covered.length; slot++) {
            if (!covered[slot]) continue;
            count++;
            // Dragging right uncovers the highest covered slot, dragging left the lowest: with
            // covers on slots 0 and 2, a drag to the right uncovers 2.
            if (last < 0 || direction > 0) last = slot;
        }
        // The last cover is not removed here; the closing starts, and finish later resets every
        // cover.
        if (count <= 1) { settling = true; animationStart = uptimeMs; return; }
        covered[last] = false;
        slide = 0f;
    }

    /**
     * For a 100 px card in TOP mode the hand starts 30 px up and reaches 0 as settle reaches 1;
     * BOTTOM gives +30 instead.
     */
    float verticalOffset(float cardHeightPx) { return -verticalDirection() * cardHeightPx * .3f * (1f - settle); }

    float settle() { return settle; }

    int direction() { return direction; }

    float slide(int layer) {
        if (layer < 0) return 1f;
        return layer == 0 ? Math.max(0f, Math.min(1f, slide)) : 0f;
    }

    float foregroundFollow(int layer) { return 1f - slide(layer); }

    int verticalDirection() { return mode == Mode.BOTTOM ? -1 : 1; }

    /** Peeling from below shows the cover's marked side. */
    boolean joker() { return mode == Mode.BOTTOM; }

    boolean press(float x, float y) {
        // No new touch while the hand is closing or an animation runs, so a peel cannot start
        // halfway through another.
        if (!active || settling || animationStart >= 0) return false;
        downX = x; downY = y; dragging = false;
        return true;
    }

    void drag(float x, float y, float cardWidthPx, int touchSlopPx) {
        float dx = x - downX;
        if (!dragging) {
            // A drag starts only past the touch slop and when more sideways than vertical; its
            // direction is fixed at that moment.
            if (Math.abs(dx) < touchSlopPx || Math.abs(dx) < Math.abs(y - downY)) return;
            dragging = true;
            direction = dx > 0 ? 1 : -1;
        }
        // For a 120 px card, a drag 60 px to the left (direction -1) gives slide 0.5; a drag back
        // past the start gives 0.
        slide = Math.max(0f, Math.min(1f, dx * direction / Math.max(1f, cardWidthPx)));
    }

    void release(long uptimeMs) {
        if (!active || settling) return;
        from = slide;
        // A tap without a drag, or a drag short of half a card, springs back to 0.
        to = dragging && slide >= .5f ? 1f : 0f;
        dragging = false;
        animationStart = uptimeMs;
    }
}
