/*
 * Reads one shared baccarat room into immutable fields: seats, phase, bank choice, the current
 * round with its cards and covered parts, and the result. The constructor rejects malformed rooms
 * by throwing, so a caller keeps its previous scene. Most methods turn these fields into text or
 * decisions for the viewer. Timed ones take the local time the frame was received and the local
 * now, and shift serverNow by the difference between them to estimate the server's clock.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared baccarat room as its viewer sees it, read from the room object of a stream frame.
 * Hidden cards arrive as null and read as backs. What the viewer may do is the server's "actions"
 * list; seats are indexed by chair, a null player is a free chair.
 */
final class BaccaratSharedScene {
    /**
     * Read by upper-casing the server's phase string, e.g. "bank_offer" becomes BANK_OFFER; an
     * unknown phase throws.
     */
    enum Phase { WAITING, COUNTDOWN, BANK_OFFER, COVERAGE, CARDS, POINT_CHOICE, FINISHED }

    /** The five steps of a hand, in the order the help and the board show them. */
    enum Step {
        BANK("Elegir banca"), OFFER("Proponer apuesta"), COVER("Aceptar apuesta"),
        CARDS("Jugar cartas"), RESULT("Resultado");
        private final String heading;

        Step(String heading) { this.heading = heading; }

        String heading() { return heading; }
    }

    /** Moves of a hand; every allowed one but LEAVE is a button, in this order. */
    enum Action {
        /**
         * type is the wire name matched against the "actions" list and sent as the command type.
         */
        LEAVE("Levantarse", "leave"), OFFER("Proponer", "offer"), COVER("Aceptar", "cover"),
        DECLINE("No aceptar", "decline"), OFFER_CARD("Brindar carta", "offer-card"),
        DRAW("Pedir carta", "draw"), STAY("No pedir", "stay"), TURN_OVER("Virarse", "turn-over"),
        BANK_DRAW("Tomar carta", "bank-draw"), BANK_STAND("Plantarse", "bank-stand"),
        BANK_COLLECT("Recoger premio", "bank-collect"), BANK_KEEP("Dejar en el bote", "bank-keep");
        final String label, type;

        Action(String label, String type) { this.label = label; this.type = type; }
    }

    static final class Card {
        /**
         * A rank is its index here; index 0 is empty so that rank 0 stands for a card back.
         */
        private static final String[] RANKS = {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
        final int rank;
        final String suit;

        /** Rank 0 is the back of a card. */
        Card(int rank, String suit) { this.rank = rank; this.suit = suit; }

        static Card read(JSONObject card) {
            if (card == null) return new Card(0, "");
            // An unknown rank gives -1 and an empty one gives 0, so both are rejected; a non-null
            // card always has rank 1 to 13.
            int rank = List.of(RANKS).indexOf(card.optString("rank"));
            if (rank < 1) throw new IllegalArgumentException("Unknown rank");
            return new Card(rank, card.optString("suit"));
        }

        /** The face TableView draws, or null for a card face down. */
        JSONObject face() {
            if (!visible()) return null;
            return new JSONObject(java.util.Map.of("rank", rankText(), "suit", suit));
        }

        /**
         * A card needs both a rank and a suit to count as face up.
         */
        boolean visible() { return rank > 0 && !suit.isEmpty(); }

        String rankText() { return RANKS[rank]; }

        /** Baccarat points: ace 1, two to nine at face value, tens and figures 0. */
        int points() { return rank >= 10 ? 0 : rank; }
    }

    static final class Hand {
        final List<Card> cards;

        Hand(List<Card> cards) { this.cards = cards; }

        static Hand read(JSONArray cards) {
            List<Card> list = new ArrayList<>();
            // A missing array gives an empty hand, and each null entry becomes a card back.
            for (int i = 0; cards != null && i < cards.length(); i++) list.add(Card.read(cards.optJSONObject(i)));
            return new Hand(list);
        }

        /** The total, mod 10, or "" while any card is hidden or there are none. */
        String score() {
            int total = 0;
            for (Card card : cards) {
                if (!card.visible()) return "";
                total += card.points();
            }
            // Example: 7 and 8 total 15, so the score is "5".
            return cards.isEmpty() ? "" : Integer.toString(total % 10);
        }
    }

    static final class Player {
        final String userId, name, occupancyId, displayCurrency;
        final boolean connected, exitAfterHand;
        final Long balance;
        final int avatar;
        final long reserveMs;

        Player(JSONObject player) throws JSONException {
            userId = player.getString("userId");
            name = player.getString("name");
            occupancyId = player.getString("seatOccupancyId");
            // Absent fields fall back to "MN" currency, connected and no avatar (-1); avatars are
            // capped at 31.
            displayCurrency = player.optString("displayCurrency", "MN");
            connected = player.optBoolean("connected", true);
            exitAfterHand = player.optBoolean("exitAfterHand");
            // null when absent, which is distinct from a balance of 0.
            balance = player.has("balance") ? player.getLong("balance") : null;
            avatar = Math.min(31, player.optInt("avatar", -1));
            reserveMs = player.optLong("reserveMs");
        }
    }

    static final class Part {
        final int seat;
        final long units;

        Part(int seat, long units) { this.seat = seat; this.units = units; }
    }

    static final class Prize {
        final int seat;
        /**
         * Units may be fractional; the constructor reads them from the value's text into a
         * BigDecimal.
         */
        final BigDecimal units;

        Prize(int seat, BigDecimal units) { this.seat = seat; this.units = units; }
    }

    static final class BankPrize {
        final int seat;
        final long grossUnits;
        final boolean pending;

        BankPrize(JSONObject prize) throws JSONException {
            seat = prize.getInt("seat");
            grossUnits = prize.getLong("grossUnits");
            // A prize without a pending flag counts as pending.
            pending = prize.optBoolean("pending", true);
        }
    }

    static final class Range {
        final long min, max, suggested;
        private final long[] suggestions;

        Range(JSONObject range) throws JSONException {
            min = range.getLong("min");
            max = range.getLong("max");
            // The suggested amount defaults to min, and suggestions default to an empty array.
            suggested = range.optLong("suggested", min);
            JSONArray values = range.optJSONArray("suggestions");
            suggestions = new long[values == null ? 0 : values.length()];
            for (int i = 0; i < suggestions.length; i++) suggestions[i] = values.getLong(i);
        }

        /**
         * Both bounds are inclusive.
         */
        boolean contains(long value) { return value >= min && value <= max; }

        long[] bankSuggestions() { return suggestions; }
    }

    static final class Limits {
        final Range bankOffer, cover;

        Limits(JSONObject limits) throws JSONException {
            // Either range is null when its key is absent, so callers check for null before use.
            bankOffer = limits.has("bankOffer") ? new Range(limits.getJSONObject("bankOffer")) : null;
            cover = limits.has("cover") ? new Range(limits.getJSONObject("cover")) : null;
        }
    }

    final String id, name, roundKey, resultOutcome;
    final int yourSeat, bankSeat, incumbentBankSeat, pointSeat, turnSeat, capacity;
    final long version, dealNumber, serverNow, offeredUnits, coveredUnits, carriedOfferUnits,
            normalTurnMs, turnStartedAt, countdownEndsAt;
    final boolean resultConfirmed, canJoin, bankCollectAndOffer, tied, pointStayed;
    final Phase phase;
    final List<Player> players = new ArrayList<>();
    final List<Integer> bankOrder = new ArrayList<>();
    final List<Part> parts = new ArrayList<>();
    final List<Prize> netPrizes = new ArrayList<>();
    final BankPrize bankPrize;
    final Limits limits;
    final Hand bankCards, pointCards;
    final Card pointThirdCard;
    final BaccaratBankSelection bankSelection;
    private final Set<String> actions = new HashSet<>();

    /** Reads a room; anything malformed throws, and the panel keeps its last view. */
    BaccaratSharedScene(JSONObject room) throws JSONException {
        id = room.getString("id");
        name = room.getString("name");
        version = room.getLong("version");
        capacity = room.getInt("capacity");
        // Seat counts outside 2 to 12 throw IllegalArgumentException instead of JSONException.
        if (capacity < 2 || capacity > 12) throw new IllegalArgumentException("Seats");
        phase = Phase.valueOf(room.getString("phase").toUpperCase(java.util.Locale.ROOT));
        serverNow = room.getLong("serverNow");
        // -1 means the viewer holds no seat.
        yourSeat = room.optInt("yourSeat", -1);
        canJoin = room.optBoolean("canJoin");
        JSONArray allowed = room.optJSONArray("actions");
        for (int i = 0; allowed != null && i < allowed.length(); i++) actions.add(allowed.getString(i));
        // A missing limits object leaves both ranges null.
        limits = new Limits(room.optJSONObject("limits") == null ? new JSONObject() : room.getJSONObject("limits"));
        JSONArray seats = room.getJSONArray("players");
        // The player list always has exactly capacity entries. Extra entries are ignored, and
        // missing or non-object entries become free chairs.
        for (int seat = 0; seat < capacity; seat++) {
            JSONObject player = seats.optJSONObject(seat);
            players.add(player == null ? null : new Player(player));
        }
        // Every seat index below defaults to -1 when absent, meaning no such seat.
        bankSeat = room.optInt("bankSeat", -1);
        incumbentBankSeat = room.optInt("incumbentBankSeat", -1);
        pointSeat = room.optInt("pointSeat", -1);
        turnSeat = room.optInt("turnSeat", -1);
        JSONArray order = room.optJSONArray("bankOrder");
        for (int i = 0; order != null && i < order.length(); i++) bankOrder.add(order.getInt(i));
        normalTurnMs = room.optLong("normalTurnMs");
        countdownEndsAt = room.optLong("countdownEndsAt");
        bankCollectAndOffer = room.optBoolean("bankCollectAndOffer");
        bankPrize = room.optJSONObject("bankPrize") == null ? null : new BankPrize(room.getJSONObject("bankPrize"));
        JSONObject selection = room.optJSONObject("bankSelection");
        bankSelection = selection == null ? null : new BaccaratBankSelection(selection);
        JSONObject round = room.optJSONObject("round");
        JSONObject result = round == null ? null : round.optJSONObject("result");
        // Without a round the key is "" and counters are 0; a present round must carry an id.
        roundKey = round == null ? "" : round.getString("id");
        dealNumber = round == null ? 0 : round.optLong("dealNumber");
        turnStartedAt = round == null ? 0 : round.optLong("turnStartedAt");
        offeredUnits = round == null ? 0 : round.optLong("offeredUnits");
        coveredUnits = round == null ? 0 : round.optLong("coveredUnits");
        carriedOfferUnits = round == null ? 0 : round.optLong("carriedOfferUnits");
        pointStayed = round != null && round.optBoolean("pointStayed");
        JSONArray accepted = round == null ? null : round.optJSONArray("parts");
        for (int i = 0; accepted != null && i < accepted.length(); i++) {
            JSONObject part = accepted.getJSONObject(i);
            parts.add(new Part(part.getInt("seat"), part.getLong("units")));
        }
        bankCards = Hand.read(round == null ? null : round.optJSONArray("bankCards"));
        pointCards = Hand.read(round == null ? null : round.optJSONArray("pointCards"));
        pointThirdCard = round == null || round.optJSONObject("pointThirdCard") == null ? null
                : Card.read(round.getJSONObject("pointThirdCard"));
        // A present result must carry an outcome.
        resultOutcome = result == null ? "" : result.getString("outcome");
        tied = result != null && result.optBoolean("tied");
        resultConfirmed = result != null && result.optBoolean("confirmed");
        JSONArray prizes = result == null ? null : result.optJSONArray("netPrizes");
        for (int i = 0; prizes != null && i < prizes.length(); i++) {
            JSONObject prize = prizes.getJSONObject(i);
            netPrizes.add(new Prize(prize.getInt("seat"), new BigDecimal(prize.get("units").toString())));
        }
    }

    boolean allows(Action action) { return actions.contains(action.type); }

    /** Cover-all is offered when the viewer may cover and can pay everything still missing. */
    boolean allowsCoverAll() {
        // Example: offered 1000 and covered 400 leave 600, so cover-all shows only if the cover
        // range includes 600.
        return allows(Action.COVER) && limits.cover != null && remainingOffer() > 0
                && limits.cover.contains(remainingOffer());
    }

    long remainingOffer() { return Math.max(0, offeredUnits - coveredUnits); }

    /**
     * -1 when every chair is taken.
     */
    int firstFreeSeat() { return players.indexOf(null); }

    int seatedCount() {
        int count = 0;
        for (Player player : players) if (player != null) count++;
        return count;
    }

    int connectedCount() {
        int count = 0;
        for (Player player : players) if (player != null && player.connected) count++;
        return count;
    }

    /** 1-based place in the bank order, known once the bank choice has shown the bank; 0 = none. */
    int bankPosition(int seat, long serverTime) {
        if (bankSelection != null && !bankSelection.bankVisible(serverTime)) return 0;
        // A seat missing from the order gives 0.
        return bankOrder.indexOf(seat) + 1;
    }

    /**
     * Example: serverNow 50000, received at local 1000, now 1800 gives server time 50800.
     */
    long serverTime(long received, long now) { return serverNow + (now - received); }

    String status(long received, long now) {
        long time = serverTime(received, now);
        // Normal turn time is counted first; once it runs out, the player's reserve is shown.
        long left = normalMs(received, now) > 0 ? normalMs(received, now) : reserveMs(received, now);
        // Seconds round up: 1001 ms shows as 2 s, and 0 ms shows as 0 s.
        String clock = turnSeat < 0 ? "" : " · " + (left + 999) / 1000 + " s";
        boolean mine = turnSeat >= 0 && turnSeat == yourSeat;
        switch (phase) {
            case WAITING: return "Esperando jugadores · hacen falta dos para empezar";
            // Rounds up the same way and never goes below 0 after the countdown ends.
            case COUNTDOWN: return "La partida empieza en " + Math.max(0, (countdownEndsAt - time + 999) / 1000) + " s";
            case BANK_OFFER:
                if (selectingBank(received, now)) return "Eligiendo banca: primera J, Q o K";
                return (mine ? "Te toca proponer la apuesta" : playerName(bankSeat) + " propone la apuesta") + clock;
            case COVERAGE:
                return (mine ? "Te toca: acepta una parte o No aceptar" : playerName(turnSeat) + " decide si acepta") + clock;
            case CARDS: return (mine ? "Te toca jugar tus cartas de Banca" : "La Banca juega sus cartas") + clock;
            case POINT_CHOICE: return (mine ? "Te toca: ¿pides carta?" : "El Punto decide si pide carta") + clock;
            // Only FINISHED reaches the default branch.
            default: return resultTitle();
        }
    }

    String resultTitle() {
        // A tie is checked before the outcome.
        if (tied) return "Empate · se reparte de nuevo";
        switch (resultOutcome) {
            case "bank": return "Gana la Banca · " + playerName(bankSeat);
            case "point": return "Gana el Punto · " + playerName(pointSeat);
            case "cancelled": return "Mano anulada · sin apuesta aceptada";
            default: return "Resultado";
        }
    }

    String resultDetail() {
        StringBuilder detail = new StringBuilder(resultTitle());
        // The card lines are added only when the bank has cards; a hand cancelled before the deal
        // has none.
        if (!bankCards.cards.isEmpty()) {
            detail.append("\nBanca · ").append(playerName(bankSeat)).append(" · ").append(describe(bankCards));
            detail.append("\nPunto · ").append(playerName(pointSeat)).append(" · ").append(describe(pointCards));
        }
        if (offeredUnits > 0) detail.append("\nAceptado · ").append(ChipDisplay.amount(coveredUnits));
        for (Prize prize : netPrizes) {
            detail.append("\n").append(playerName(prize.seat)).append(" recibe ").append(ChipDisplay.format(prize.units));
        }
        return detail.toString();
    }

    private static String describe(Hand hand) {
        StringBuilder text = new StringBuilder();
        // Hidden cards show as "?", and so does the score while any card is hidden.
        for (Card card : hand.cards) text.append(card.visible() ? card.rankText() : "?").append(' ');
        return text.append("= ").append(hand.score().isEmpty() ? "?" : hand.score()).toString();
    }

    String acceptanceDetails() {
        if (parts.isEmpty()) return "Nadie aceptó todavía.";
        StringBuilder detail = new StringBuilder();
        for (Part part : parts) {
            if (detail.length() > 0) detail.append('\n');
            detail.append(playerName(part.seat)).append(" aceptó ").append(ChipDisplay.amount(part.units))
                    .append(part.seat == pointSeat ? " · Punto" : "");
        }
        return detail.toString();
    }

    static String amountHelp(Action action, String minText, String maxText) {
        return (action == Action.OFFER ? "La Banca propone entre " : "Puedes aceptar entre ")
                + minText + " y " + maxText + ".";
    }

    /** A result with cards on the table, not a hand cancelled before the deal. */
    boolean hasPlayedResult() { return phase == Phase.FINISHED && !bankCards.cards.isEmpty(); }

    /** The Point has just said it wants no card in this deal. */
    boolean pointPassed(BaccaratSharedScene prior) {
        // True only on the change: the prior scene had not yet stayed in this same round and deal.
        // A null prior gives false.
        return pointStayed && prior != null && !(prior.pointStayed && prior.dealNumber == dealNumber
                && prior.roundKey.equals(roundKey));
    }

    long part(int seat) {
        long units = 0;
        // Sums every part of the seat, since one seat may accept more than once.
        for (Part part : parts) if (part.seat == seat) units += part.units;
        return units;
    }

    String role(int seat) {
        // Bank is checked before Point, and either before any acceptance.
        if (seat == bankSeat) return "Banca";
        if (seat == pointSeat) return "Punto";
        return part(seat) > 0 ? "Aceptó" : "";
    }

    /** Roles stay hidden until the bank choice has shown who won it. */
    String roleAt(int seat, long serverTime) {
        return bankSelection != null && !bankSelection.bankVisible(serverTime) ? "" : role(seat);
    }

    /** The pot the Banca kept from its win, offered again as it is. */
    long retainedPotUnits() {
        // Example: in COVERAGE with carried 300 and offered 300 the result is 300; if offered is
        // 500 instead, the offer changed and the result is 0.
        return phase == Phase.COVERAGE && carriedOfferUnits > 0 && carriedOfferUnits == offeredUnits
                ? carriedOfferUnits : 0;
    }

    /**
     * Both sides stake the covered amount, e.g. covered 400 puts 800 in play.
     */
    long inPlayUnits() { return 2 * coveredUnits; }

    Step step(long received, long now) {
        switch (phase) {
            case BANK_OFFER: return selectingBank(received, now) ? Step.BANK : Step.OFFER;
            case COVERAGE: return Step.COVER;
            case CARDS: case POINT_CHOICE: return Step.CARDS;
            case FINISHED: return Step.RESULT;
            // WAITING and COUNTDOWN also show the bank step.
            default: return Step.BANK;
        }
    }

    /** The bank choice is drawn until the first cards of the hand are dealt. */
    boolean showsBankSelection() {
        // Once the bank has cards, or the hand is finished, the board stops drawing the choice.
        return bankSelection != null && !bankSelection.events.isEmpty() && bankCards.cards.isEmpty()
                && phase != Phase.FINISHED;
    }

    Hand handForSeat(int seat) {
        // Seats other than Bank and Point get a new empty hand.
        return seat == bankSeat ? bankCards : seat == pointSeat ? pointCards : new Hand(Collections.emptyList());
    }

    boolean selectingBank(long received, long now) {
        return bankSelection != null && !bankSelection.bankVisible(serverTime(received, now));
    }

    long normalMs(long received, long now) {
        if (turnSeat < 0) return 0;
        // Example: turn started at 10000 with 15000 ms normal time; at server time 20000, 5000 ms
        // remain.
        return Math.max(0, turnStartedAt + normalTurnMs - serverTime(received, now));
    }

    long reserveMs(long received, long now) {
        Player player = turnSeat < 0 ? null : players.get(turnSeat);
        if (player == null) return 0;
        // Before normal time ends, over is negative and the full reserve remains. Example: at
        // server time 27000, over is 2000, so a reserve of 10000 shows as 8000.
        long over = serverTime(received, now) - turnStartedAt - normalTurnMs;
        return Math.max(0, player.reserveMs - Math.max(0, over));
    }

    boolean winningSeat(int seat) {
        if (phase != Phase.FINISHED || tied) return false;
        if ("bank".equals(resultOutcome)) return seat == bankSeat;
        // A Point win also counts every seat that accepted a part.
        return "point".equals(resultOutcome) && (seat == pointSeat || part(seat) > 0);
    }

    String playerName(int seat) {
        Player player = seat < 0 || seat >= players.size() ? null : players.get(seat);
        // Free or out-of-range seats are named by their 1-based chair number, e.g. seat 2 gives
        // "Silla 3".
        return player == null ? "Silla " + (seat + 1) : player.name;
    }
}
