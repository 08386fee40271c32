/*
 * Reads and checks the room's pot breakdown. read and spectator both go through parse, which
 * rejects the whole breakdown if any part is malformed, so a caller gets either a complete value
 * or none. spectator rebuilds a checked breakdown as JSON that keeps only the pots and the
 * uncalled amount, dropping the viewer's own amounts.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room's "potBreakdown": {pots: [{amount, eligibleIds: [playerId]}], uncalledAmount,
 * personalized, myEligibleAmount, myUncalledAmount}. Amounts are integers of at least 0, and the
 * viewer's two amounts are read only when personalized is true. Anything else reads as null.
 */
final class CardPotBreakdown {
    static final class Pot {
        /**
         * Position in the server's pots array, used only to pick the label.
         */
        private final int index;
        final long amount;
        final List<String> eligible;

        private Pot(int index, long amount, List<String> eligible) {
            this.index = index;
            this.amount = amount;
            this.eligible = eligible;
        }

        /** The first pot is the main pot, later ones are numbered side pots. */
        String label() { return index == 0 ? "Bote principal" : "Bote lateral " + index; }
    }

    final List<Pot> pots;
    final long uncalledAmount, myEligibleAmount, myUncalledAmount;
    /** Every pot plus the uncalled amount, which is what the room's pot holds. */
    final long total;
    final boolean personalized;

    private CardPotBreakdown(JSONObject source, List<Pot> pots, long total) {
        this.pots = pots;
        this.total = total;
        uncalledAmount = source.optLong("uncalledAmount");
        // Only a JSON true counts; the string "true" or a missing key leaves the viewer amounts at
        // 0.
        personalized = Boolean.TRUE.equals(source.opt("personalized"));
        myEligibleAmount = personalized ? source.optLong("myEligibleAmount") : 0;
        myUncalledAmount = personalized ? source.optLong("myUncalledAmount") : 0;
    }

    static CardPotBreakdown read(JSONObject room) {
        return room == null ? null : parse(room.optJSONObject("potBreakdown"));
    }

    /**
     * More than one pot means there is at least one side pot; an empty pots list is valid and
     * gives false.
     */
    boolean partitioned() { return pots.size() > 1; }

    /** Pots and the uncalled amount only; an invalid breakdown gives JSONObject.NULL. */
    static Object spectator(JSONObject potBreakdown) throws JSONException {
        CardPotBreakdown value = parse(potBreakdown);
        if (value == null) return JSONObject.NULL;
        JSONArray pots = new JSONArray();
        for (Pot pot : value.pots) pots.put(new JSONObject().put("amount", pot.amount).put("eligibleIds", new JSONArray(pot.eligible)));
        return new JSONObject().put("pots", pots).put("uncalledAmount", value.uncalledAmount);
    }

    private static CardPotBreakdown parse(JSONObject source) {
        JSONArray items = source == null ? null : source.optJSONArray("pots");
        // && binds tighter than ||, so the two viewer amounts are checked only when personalized
        // is true.
        if (items == null || !amount(source, "uncalledAmount") || Boolean.TRUE.equals(source.opt("personalized"))
                && (!amount(source, "myEligibleAmount") || !amount(source, "myUncalledAmount"))) return null;
        List<Pot> pots = new ArrayList<>();
        // The total starts at the uncalled amount, and each pot's amount is added in the loop.
        long total = source.optLong("uncalledAmount");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            JSONArray ids = item == null ? null : item.optJSONArray("eligibleIds");
            // One missing or bad pot rejects the whole breakdown rather than showing part of it.
            if (ids == null || !amount(item, "amount")) return null;
            List<String> eligible = new ArrayList<>();
            for (int id = 0; id < ids.length(); id++) {
                // Every eligible id must be a JSON string; a number or null there also rejects the
                // whole breakdown.
                if (!(ids.opt(id) instanceof String)) return null;
                eligible.add((String) ids.opt(id));
            }
            pots.add(new Pot(index, item.optLong("amount"), eligible));
            total += item.optLong("amount");
        }
        return new CardPotBreakdown(source, pots, total);
    }

    /**
     * Delegates to SnapshotRules.integer with 0 as the lower bound.
     */
    private static boolean amount(JSONObject source, String key) { return SnapshotRules.integer(source.opt(key), 0L); }
}
