/*
 * consume and consumeImmediate share one memory of which steps have already sounded, kept per room
 * and hand and keyed per step. The count returned is how many sounds to play now.
 */
package com.pelrera.app;

import java.util.HashSet;

/**
 * Counts the card sounds (deal, discard, replacement, board card) of a presentation plan that
 * have come due. Each step sounds once, even across appended plans; silent ones are consumed too.
 */
final class CardSoundTimeline {
    private final HashSet<String> played = new HashSet<>();
    private String hand = "";

    int consume(TablePresentation.Plan plan, long elapsedMs, boolean audible, boolean authorizedTurn) {
        // A submitted turn runs on the decision timeline, which plays the whole plan at once.
        return count(plan, authorizedTurn ? Long.MAX_VALUE : elapsedMs, audible);
    }

    int consumeImmediate(TablePresentation.Plan plan, boolean audible) { return count(plan, Long.MAX_VALUE, audible); }

    private int count(TablePresentation.Plan plan, long elapsed, boolean audible) {
        if (plan == null) return 0;
        // A new room id or hand number empties the played set, so the next hand's steps can sound
        // again.
        String key = plan.after.id + "#" + plan.after.hand;
        if (!key.equals(hand)) { hand = key; played.clear(); }
        int due = 0;
        for (TablePresentation.Step step : plan.steps) {
            if (step.at > elapsed || !step.kind.matches("deal|discard|replace|board")) continue;
            // A step is identified by kind, time, seat, index and action; the same step in an
            // appended plan is added again without sounding.
            if (played.add(step.kind + step.at + ":" + step.seat + ":" + step.index + ":" + step.action)) due++;
        }
        // Steps are recorded as played even when muted, so turning sound on later does not replay
        // them.
        return audible ? due : 0;
    }
}
