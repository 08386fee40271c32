/*
 * Ranks hands for table captions and card highlights. best() gathers a player's known private
 * cards and the board, choose() tries every subset of up to five, and rank() scores each so that
 * the highest score wins. The captions read the winner's category, and primary() turns its chosen
 * cards into keys. authorizedPrimary() prefers the card list from the server's result and falls
 * back to primary().
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain poker ranking of a player's private cards with the board: the best five cards (fewer
 * while the board is short), their name for the captions, and the cards that make the hand.
 */
final class HandHighlight {
    private HandHighlight() {}

    /**
     * Indexed by the category 0 to 8 that rank() gives, weakest first.
     */
    static final String[] NAMES = {"Carta alta", "Pareja", "Doble pareja", "Trío", "Escalera", "Color", "Full",
            "Póker", "Escalera de color"};

    /** The viewer's own hand name while it holds all its cards; "" for anyone else. */
    static String ownCaption(JSONObject room, JSONObject player) {
        // Only the viewer's own seat, matched by a non-empty meId, and only while it has not
        // folded.
        if (room == null || player == null || room.optString("meId").isEmpty()
                || !room.optString("meId").equals(player.optString("id")) || player.optBoolean("folded")) return "";
        Best best = best(player.optJSONArray("cards"), room.optJSONArray("board"));
        return best == null ? "" : "Tu jugada: " + NAMES[best.category];
    }

    /** The hand name of a player whose cards are shown in a finished hand; null otherwise. */
    static String publicCaption(JSONObject room, JSONObject player) {
        // Any phase other than "finished" gives null, as does a player whose cards are not all
        // known.
        if (room == null || player == null || !"finished".equals(room.optString("phase"))) return null;
        Best best = best(player.optJSONArray("cards"), room.optJSONArray("board"));
        return best == null ? null : NAMES[best.category];
    }

    static Collection<String> primary(JSONArray cards, JSONArray board, JSONObject room) {
        Best best = best(cards, board);
        Collection<String> keys = new LinkedHashSet<>();
        // The keys keep the ranked order, and the set drops duplicates.
        if (best != null) for (JSONObject card : best.primary) keys.add(key(card));
        return keys;
    }

    /** The server's own choice of the player's cards (result.hands[].cards) when it sent one. */
    static Collection<String> authorizedPrimary(JSONArray cards, JSONArray board, JSONObject room, String playerId) {
        JSONObject result = room == null ? null : room.optJSONObject("result");
        JSONArray hands = result == null ? null : result.optJSONArray("hands");
        for (int i = 0; hands != null && i < hands.length(); i++) {
            JSONObject hand = hands.optJSONObject(i);
            JSONArray chosen = hand == null ? null : hand.optJSONArray("cards");
            // Entries without cards or for another player are skipped; the first match wins and
            // its card strings are used as sent.
            if (chosen == null || !hand.optString("playerId").equals(playerId)) continue;
            Collection<String> keys = new LinkedHashSet<>();
            for (int c = 0; c < chosen.length(); c++) keys.add(chosen.optString(c));
            return keys;
        }
        return primary(cards, board, room);
    }

    static final class Best {
        int category;
        /**
         * Starts at -1 so that the first ranked subset, which scores at least 0, always replaces
         * it.
         */
        long score = -1;
        List<JSONObject> primary = new ArrayList<>();
    }

    /** Null unless every private card is known. */
    static Best best(JSONArray cards, JSONArray board) {
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            // A missing card, or one whose rank reads below 2 (unreadable ranks read 0), means the
            // hand is not ranked.
            if (card == null || value(card) < 2) return null;
            all.add(card);
        }
        if (all.isEmpty()) return null;
        for (int i = 0; board != null && i < board.length(); i++) if (board.optJSONObject(i) != null) all.add(board.optJSONObject(i));
        Best best = new Best();
        // Example: two private cards and five board cards try all 21 five-card subsets; two
        // private cards and no board rank just those two.
        choose(all, 0, new ArrayList<>(), Math.min(5, all.size()), best);
        return best;
    }

    private static void choose(List<JSONObject> all, int from, List<JSONObject> picked, int size, Best best) {
        if (picked.size() == size) {
            Best hand = rank(picked);
            // Only a strictly higher score replaces the best, so among equal scores the first
            // subset found is kept.
            if (hand.score > best.score) { best.score = hand.score; best.category = hand.category; best.primary = hand.primary; }
            return;
        }
        for (int i = from; i < all.size(); i++) {
            picked.add(all.get(i));
            choose(all, i + 1, picked, size, best);
            picked.remove(picked.size() - 1);
        }
    }

    private static Best rank(List<JSONObject> hand) {
        List<JSONObject> cards = new ArrayList<>(hand);
        // Bigger groups first, then higher ranks: [K K 7 7 2] or [9 9 9 A 4].
        cards.sort(Comparator.comparingInt((JSONObject c) -> -count(hand, value(c))).thenComparingInt(c -> -value(c)));
        boolean flush = cards.size() == 5, straight = cards.size() == 5;
        for (JSONObject card : cards) flush &= card.optString("suit").equals(cards.get(0).optString("suit"));
        for (int i = 1; i < cards.size(); i++) straight &= value(cards.get(i - 1)) - value(cards.get(i)) == 1;
        // The ace-low straight sorts as A 5 4 3 2 and fails the step check, so it is caught here
        // and the ace is moved to the end.
        boolean wheel = cards.size() == 5 && value(cards.get(0)) == 14 && value(cards.get(1)) == 5 && value(cards.get(4)) == 2
                && count(hand, 14) == 1 && count(hand, 5) == 1 && count(hand, 4) == 1 && count(hand, 3) == 1;
        if (wheel) { cards.add(cards.remove(0)); straight = true; }
        // top is the size of the largest group and second the size of the group right after it.
        // Example: [9 9 9 A 4] gives 3 and 1, a trío; [K K 7 7 2] gives 2 and 2, doble pareja.
        int top = count(hand, value(cards.get(0))), second = cards.size() > top ? count(hand, value(cards.get(top))) : 0;
        Best best = new Best();
        best.category = straight && flush ? 8 : top == 4 ? 7 : top == 3 && second == 2 ? 6 : flush ? 5 : straight ? 4
                : top == 3 ? 3 : top == 2 && second == 2 ? 2 : top == 2 ? 1 : 0;
        long score = best.category;
        // Packs the category and then up to five card values, four bits each, so a higher category
        // always wins and ties break on groups, then kickers. Missing cards count 0, and the
        // wheel's ace counts 1, so A-5-4-3-2 scores below 6-5-4-3-2.
        for (int i = 0; i < 5; i++) score = score * 16 + (i < cards.size() ? (wheel && i == 4 ? 1 : value(cards.get(i))) : 0);
        best.score = score;
        // Straights, flushes, fulls and straight flushes highlight every card; high card
        // highlights only the top card; pairs, trío and póker highlight only cards in groups of
        // two or more, leaving out kickers.
        if (best.category >= 4 && best.category != 7) best.primary = cards;
        else if (best.category == 0) best.primary = cards.subList(0, 1);
        else for (JSONObject card : cards) if (count(hand, value(card)) >= 2) best.primary.add(card);
        return best;
    }

    private static int count(List<JSONObject> hand, int value) {
        int count = 0;
        for (JSONObject card : hand) if (value(card) == value) count++;
        return count;
    }

    static int value(JSONObject card) {
        String rank = card.optString("rank");
        int face = "JQKA".indexOf(rank);
        // Example: "J" is 11, "Q" 12, "K" 13, "A" 14 and "10" is 10; anything unparsable reads 0.
        if (rank.length() == 1 && face >= 0) return 11 + face;
        try { return Integer.parseInt(rank); } catch (NumberFormatException unknown) { return 0; }
    }

    /**
     * The card's id when it has one, else its rank text followed by its suit text.
     */
    private static String key(JSONObject card) { return card.optString("id", card.optString("rank") + card.optString("suit")); }
}
