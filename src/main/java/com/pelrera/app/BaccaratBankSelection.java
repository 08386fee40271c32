/*
 * Parses the bank-choice events of one hand and turns them into drawable frames. The constructor
 * reads the seat, card and landing time of each event in server order. hand() and bankVisible()
 * answer questions about that fixed list. Playback holds the current selection, decides once per
 * new selection whether to animate it, and maps a server time to the card in flight, the cards at
 * rest and the flight progress.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bank choice of a hand: one card face up per player, round after round, until the first J, Q
 * or K. Each event carries the server time its card lands; the last one made the bank.
 */
final class BaccaratBankSelection {
    /** How long a selection card flies from the deck before it lands. */
    static final long FLIGHT_MS = 600;
    /**
     * Kept in server order; frame() assumes landing times ascend, because it stops counting landed
     * cards at the first later one.
     */
    final List<Event> events = new ArrayList<>();

    static final class Event {
        final int seat;
        final BaccaratSharedScene.Card card;
        final long at;

        Event(int seat, BaccaratSharedScene.Card card, long at) {
            this.seat = seat; this.card = card; this.at = at;
        }
    }

    static final class Frame {
        /** The card moving from the deck now, or null. */
        final Event flying;
        /** The choice is still running: seats stay hidden and everyone is listed. */
        final boolean pending;
        /** Index of the last event shown at rest, -1 = none. */
        final int staticThrough;
        final float progress;

        Frame(Event flying, boolean pending, int staticThrough, float progress) {
            this.flying = flying; this.pending = pending;
            this.staticThrough = staticThrough; this.progress = progress;
        }
    }

    BaccaratBankSelection(JSONObject selection) throws JSONException {
        JSONArray list = selection.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.getJSONObject(i);
            // getInt and getLong throw on a missing field, so one malformed event rejects the
            // whole selection.
            events.add(new Event(event.getInt("seat"),
                    BaccaratSharedScene.Card.read(event.getJSONObject("card")), event.getLong("at")));
        }
    }

    /** That seat's last two selection cards among events 0..through (a seat has card slots for a hand). */
    BaccaratSharedScene.Hand hand(int seat, int through) {
        List<BaccaratSharedScene.Card> cards = new ArrayList<>();
        // Example: seat 2 got events 0, 3 and 5. With through 4 the hand is events 0 and 3; with
        // through 5 only the last two, 3 and 5, are kept.
        for (int i = 0; i <= through && i < events.size(); i++) {
            if (events.get(i).seat == seat) cards.add(events.get(i).card);
        }
        return new BaccaratSharedScene.Hand(cards.subList(Math.max(0, cards.size() - 2), cards.size()));
    }

    boolean bankVisible(long serverTime) {
        // The bank shows once server time reaches the last card's landing time; an empty list
        // never shows it.
        return !events.isEmpty() && serverTime >= events.get(events.size() - 1).at;
    }

    /** Places the selection on a timeline: played live after a countdown, else shown as history. */
    static final class Playback {
        private BaccaratBankSelection selection;
        private boolean animated;

        void accept(BaccaratBankSelection next, boolean animate, long serverNow) {
            // A selection counts as the same when it has the same event count and the same first
            // landing time; one that grew in length is treated as new.
            boolean same = selection != null && next != null && next.events.size() == selection.events.size()
                    && !next.events.isEmpty() && next.events.get(0).at == selection.events.get(0).at;
            // A repeated snapshot of the same choice keeps playing as it was.
            if (!same) animated = animate && next != null && !next.bankVisible(serverNow);
            selection = next;
        }

        Frame frame(long serverTime, boolean still) {
            // No selection: nothing in flight and nothing at rest.
            if (selection == null || selection.events.isEmpty()) return new Frame(null, false, -1, 1);
            List<Event> events = selection.events;
            if (!animated) return new Frame(null, false, events.size() - 1, 1);
            int landed = -1;
            while (landed + 1 < events.size() && events.get(landed + 1).at <= serverTime) landed++;
            boolean pending = landed < events.size() - 1;
            Event next = pending ? events.get(landed + 1) : null;
            // Example: the next card lands at 10000 and server time is 9700, so progress is 1 -
            // 300/600 = 0.5. At 9300 progress is below 0, so that card has not left the deck yet.
            float progress = next == null ? 1 : 1 - (next.at - serverTime) / (float) FLIGHT_MS;
            // When still is set, nothing flies, but pending and the landed count still follow the
            // clock.
            if (still || next == null || progress < 0) return new Frame(null, pending, landed, 1);
            return new Frame(next, true, landed, progress);
        }

        /** After a reconnect the choice is not replayed: it shows at rest. */
        void suppressHistory(long serverTime) {
            // Only when the bank has already shown; a choice still in progress keeps animating.
            if (selection != null && selection.bankVisible(serverTime)) animated = false;
        }

        void clear() {
            selection = null;
            animated = false;
        }
    }
}
