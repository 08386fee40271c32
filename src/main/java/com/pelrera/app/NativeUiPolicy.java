/*
 * Holds side-effect-free rules for the native card-table screen, plus two small gates.
 * snapshotDecision screens each incoming snapshot after callbackCurrent confirms the callback
 * belongs to the active session, and roomClockOffset then decides from that result whether the
 * clock offset changes. turnControls, the all-in helpers and the slider helpers derive which
 * actions and amounts the UI offers. RestoreGate admits one command at a time through atomic ids.
 * RefreshGate merges overlapping refresh requests per context and tells the finishing caller
 * whether to run again.
 */
package com.pelrera.app;

import java.util.concurrent.atomic.AtomicLong;

public final class NativeUiPolicy {
    public enum SnapshotDecision { REJECT, REPLACE, KEEP_CURRENT_ROOM, KEEP_CURRENT_GLOBALS }

    private NativeUiPolicy() {}

    /**
     * Serials must be equal, and contexts must be equal with two nulls counting as equal.
     */
    public static boolean callbackCurrent(long callbackSerial, String callbackContext, long activeSerial,
                                   String activeContext) {
        return callbackSerial == activeSerial
                && (callbackContext == null ? activeContext == null
                : callbackContext.equals(activeContext));
    }

    /**
     * Rejects stale callbacks, an empty context and a negative incoming version. A negative
     * current version means nothing is held yet, so the snapshot replaces it. A different or
     * missing room is decided by version alone. In the same room the world counter comes first.
     * Example: with current version 10 and world 5, incoming version 8 and world 6 gives
     * KEEP_CURRENT_GLOBALS, while incoming version 12 and world 4 gives KEEP_CURRENT_ROOM.
     */
    public static SnapshotDecision snapshotDecision(long callbackSerial, String callbackContext,
                                             long activeSerial, String activeContext,
                                             long currentVersion, String currentRoom,
                                             long currentWorld,
                                             long incomingVersion, String incomingRoom,
                                             long incomingWorld) {
        if (callbackContext == null || callbackContext.isEmpty()
                || !callbackCurrent(callbackSerial, callbackContext, activeSerial, activeContext)
                || incomingVersion < 0L) return SnapshotDecision.REJECT;
        if (currentVersion < 0L) return SnapshotDecision.REPLACE;
        if (currentRoom == null || currentRoom.isEmpty() || !currentRoom.equals(incomingRoom)) {
            return incomingVersion >= currentVersion ? SnapshotDecision.REPLACE
                    : SnapshotDecision.REJECT;
        }
        if (incomingWorld > currentWorld) {
            return incomingVersion < currentVersion ? SnapshotDecision.KEEP_CURRENT_GLOBALS
                    : SnapshotDecision.REPLACE;
        }
        if (incomingWorld < currentWorld) {
            return incomingVersion > currentVersion ? SnapshotDecision.KEEP_CURRENT_ROOM
                    : SnapshotDecision.REJECT;
        }
        return incomingVersion >= currentVersion ? SnapshotDecision.REPLACE
                : SnapshotDecision.REJECT;
    }

    /**
     * Keeps the offset when room data is not taken, otherwise recomputes it. Example: serverNow
     * 1000 and observedAt 940 give 60.
     */
    public static long roomClockOffset(SnapshotDecision decision, long currentOffset,
                                long serverNow, long observedAt) {
        return decision == SnapshotDecision.REJECT
                || decision == SnapshotDecision.KEEP_CURRENT_ROOM
                ? currentOffset : serverNow - observedAt;
    }

    /**
     * Clamped at zero. Example: deadline 10,000, serverNow 9,000 and offset 60 give 940.
     */
    public static long remainingMillis(long deadline, long serverNow, long offset) {
        return Math.max(0L, deadline - serverNow - offset);
    }

    /**
     * True only when a non-empty key, the version and the world all match what was rendered.
     */
    public static boolean paintedSnapshot(String committedKey, long committedVersion, long committedWorld,
                                   String renderKey, long renderVersion, long renderWorld) {
        return committedKey != null && !committedKey.isEmpty() && committedKey.equals(renderKey)
                && committedVersion == renderVersion && committedWorld == renderWorld;
    }

    public static long metadataInterval(boolean constrainedConnection) {
        return constrainedConnection ? 75_000L : 12_000L;
    }

    /**
     * A negative lastFetch means nothing has been fetched yet, so the fetch is due at once when
     * the three flags allow it.
     */
    public static boolean metadataDue(boolean supported, boolean visibleOnly, boolean roomActive,
                               long now, long lastFetch, boolean constrainedConnection) {
        return supported && visibleOnly && roomActive
                && (lastFetch < 0L || now - lastFetch >= metadataInterval(constrainedConnection));
    }

    /**
     * Needs a purchase and a positive timeout. Advancing is then immediate when closing is allowed
     * or no gameplay is running; otherwise it waits min(450, timeout) ms. Example: a 300 ms
     * timeout advances at 300, and a 2,000 ms timeout at 450.
     */
    public static boolean advanceForTurn(boolean purchase, boolean gameplayInProgress,
                                  long elapsed, long timeout, boolean closeAllowed) {
        return purchase && timeout > 0L
                && (closeAllowed || !gameplayInProgress
                || elapsed >= Math.min(450L, Math.max(0L, timeout)));
    }

    public static final class TurnControls {
        public final boolean betting;
        public final boolean draw;
        public final boolean fold;
        public final boolean match;
        public final boolean raise;

        private TurnControls(boolean betting, boolean draw, boolean fold, boolean match,
                             boolean raise) {
            this.betting = betting;
            this.draw = draw;
            this.fold = fold;
            this.match = match;
            this.raise = raise;
        }
    }

    /**
     * timeoutAt of zero or less means no deadline. Betting needs the "betting" phase and at least
     * one betting action; match covers both check and call. The draw control depends only on the
     * "draw" phase, so in that phase every betting control is false.
     */
    public static TurnControls turnControls(boolean gameReady, boolean scoringOpen,
                                     boolean phaseChanged, boolean member, boolean canAct,
                                     String phase, long timeoutAt, long serverNow,
                                     boolean canFold, boolean canCheck, boolean canCall,
                                     boolean canRaise, boolean canDraw) {
        boolean qualified = gameReady && scoringOpen && !phaseChanged && member
                && canAct && (timeoutAt <= 0L || serverNow < timeoutAt);
        boolean betting = qualified && "betting".equals(phase)
                && (canFold || canCheck || canCall || canRaise);
        return new TurnControls(betting, qualified && "draw".equals(phase) && canDraw,
                betting && canFold, betting && (canCheck || canCall), betting && canRaise);
    }

    public static boolean canAllIn(boolean canRaise, boolean canCall, long amountToCall,
                            long remainingStack) {
        return canRaise || (canCall && amountToCall <= remainingStack);
    }

    /**
     * Prefers calling when the stack covers the call, then raising, and returns null exactly when
     * canAllIn is false.
     */
    public static String allInAction(boolean canRaise, boolean canCall, long amountToCall,
                              long remainingStack) {
        if (canCall && amountToCall <= remainingStack) return "call";
        return canRaise ? "raise" : null;
    }

    /**
     * Clamps the requested minimum into 0..maximum; a negative maximum yields 0.
     */
    public static long minimumSelectable(long minimumRequested, long maximum) {
        return Math.max(0L, Math.min(minimumRequested, maximum));
    }

    /**
     * Progress is clamped to 0..1000 and interpolated with rounding. Example: minimum 100, maximum
     * 600 and progress 333 give 100 + round(166.5) = 267.
     */
    public static long sliderAmount(long minimumSelectable, long maximum, int progress1000) {
        long high = Math.max(0L, maximum);
        long low = minimumSelectable(minimumSelectable, high);
        return low + Math.round((high - low) * Math.max(0, Math.min(1_000, progress1000)) / 1_000d);
    }

    /**
     * An activeCommandId of 0 means idle. Ids start at 1, so 0 can also mean "refused". A refused
     * beginTicket still uses up an id. finish(id) clears the slot only while it still holds that
     * id, so a late finish cannot release a newer command, whereas finish() clears it
     * unconditionally.
     */
    public static final class RestoreGate {
        private final AtomicLong activeCommandId = new AtomicLong(0L);
        private final AtomicLong nextCommandId = new AtomicLong(0L);

        public long beginTicket() {
            long id = nextCommandId.incrementAndGet();
            return activeCommandId.compareAndSet(0L, id) ? id : 0L;
        }

        public boolean begin() { return beginTicket() != 0L; }

        public void finish(long id) { if (id != 0L) activeCommandId.compareAndSet(id, 0L); }

        public void finish() { activeCommandId.set(0L); }

        public boolean inFlight() { return activeCommandId.get() != 0L; }
    }

    /**
     * Allows one active refresh per context. Switching context clears the state and bumps serial,
     * so old tickets stop being current. Tickets and resets share serial, so a ticket never
     * repeats. Example: begin("a") returns 1, and begin("b") resets to 2 and returns 3, after
     * which finish("a", 1) is false.
     */
    public static final class RefreshGate {
        private long active;
        private boolean dirty;
        private long serial;
        private String context = "";

        public void reset(String nextContext) {
            if (!context.equals(nextContext)) {
                context = nextContext;
                active = 0L; dirty = false; serial++;
            }
        }

        /** Returns a ticket, or 0 when a refresh is already active and the request was coalesced. */
        public long begin(String nextContext) {
            return begin(nextContext, true);
        }

        public long begin(String nextContext, boolean stateChanged) {
            reset(nextContext);
            // A merged request sets dirty only if it reports a state change, so an unchanged
            // request does not force a rerun.
            if (active != 0L) { dirty |= stateChanged; return 0L; }
            active = ++serial; return active;
        }

        public boolean current(String continuingContext, long ticket) {
            return ticket != 0L && ticket == active && context.equals(continuingContext);
        }

        public boolean finish(String continuingContext, long ticket) {
            if (!current(continuingContext, ticket)) return false;
            // Reads dirty before clearing it, so the caller learns whether a merged request is
            // still waiting.
            boolean again = dirty; active = 0L; dirty = false; return again;
        }
    }
}
