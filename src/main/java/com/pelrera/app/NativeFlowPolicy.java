/*
 * Validates, serializes and stores union-bank drafts for a native flow, and supplies a revision
 * gate for hand selections. A BankIntent describes one fund or distribute request. A
 * BankDraftState holds a saved bank form; encode turns it into a URL-safe Base64 binary record and
 * decode reads it back. captureBankDraft binds a draft to a request by prefixing the request UUID,
 * and originalBankDraft checks and strips that prefix. commitBankAcknowledgement then swaps the
 * stored draft for a cleared marker and empties the pending journal. All storage goes through
 * StringStore; the methods here do not lock BANK_STORAGE_LOCK themselves.
 */
package com.pelrera.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Base64;

public final class NativeFlowPolicy {
    /**
     * Marker stored in place of a committed draft, either alone or followed by "." and the cleared
     * draft's encoding; isClearedBankDraft accepts both forms.
     */
    public static final String DRAFT_CLEARED = "cleared-v2";
    public static final Object BANK_STORAGE_LOCK = new Object();

    private NativeFlowPolicy() {}

    /**
     * saveBankDraftIfCurrent and commitBankAcknowledgement treat a null from get as "nothing
     * stored", and commitBankAcknowledgement passes a null value to put for the pending key, so an
     * implementation has to accept that.
     */
    public interface StringStore {
        String get(String key) throws Exception;
        void put(String key, String value) throws Exception;
    }

    /**
     * Immutable record of one hand choice; ticket is package-private so that only the gate
     * compares it.
     */
    public static final class HandSelection {
        final long ticket;
        public final String actor;
        public final String room;
        public final String dialog;
        public final long hand;

        private HandSelection(long ticket, String actor, String room, String dialog, long hand) {
            this.ticket = ticket;
            this.actor = actor;
            this.room = room;
            this.dialog = dialog;
            this.hand = hand;
        }
    }

    /**
     * Keeps a single counter that begin, invalidate and a successful accept all raise, so only the
     * newest selection can be current. Example: begin returns ticket 1, a second begin returns 2
     * and makes the first stale, and accepting ticket 2 raises revision to 3 so the same selection
     * cannot be accepted twice.
     */
    public static final class HandSelectionGate {
        private long revision;

        public HandSelection begin(String actor, String room, String dialog, long hand) {
            if (actor == null || room == null || dialog == null || hand < 1L) {
                throw new IllegalArgumentException("Invalid hand selection");
            }
            // The pre-increment makes the ticket equal to the new revision, which is what current
            // compares against.
            return new HandSelection(++revision, actor, room, dialog, hand);
        }

        public void invalidate() { revision++; }

        /**
         * A null selection, a later revision, or any null or different actor, room or dialog gives
         * false, because same never treats null as equal.
         */
        public boolean current(HandSelection selection, String actor, String room, String dialog) {
            return selection != null && selection.ticket == revision
                    && same(selection.actor, actor) && same(selection.room, room)
                    && same(selection.dialog, dialog);
        }

        /**
         * Also requires the target room to be the selected room and the hand to match; success
         * bumps revision, so each selection is accepted at most once.
         */
        public boolean accept(HandSelection selection, String actor, String room, String dialog,
                String targetRoom, long hand) {
            if (!current(selection, actor, room, dialog) || !same(selection.room, targetRoom)
                    || selection.hand != hand) return false;
            revision++;
            return true;
        }
    }

    public static final class BankIntent {
        public final int moneyVersion; public final String actor, route, requestId, clubId, kind, target, note; public final long amount;

        public BankIntent(String actor, String route, String requestId, String clubId, long amount,
                String target, String note) {
            // Defaults to money version 1 and its lower amount cap.
            this(actor, route, requestId, clubId, amount, target, note, 1);
        }

        public BankIntent(String actor, String route, String requestId, String clubId, long amount,
                String target, String note, int moneyVersion) {
            // Allows money version 1 or 2, version-4 UUIDs for actor, requestId and clubId, one of
            // the two union-bank routes, and an amount from 1 up to 1,000,000,000 (version 1) or
            // 5,000,000,000 (version 2). Example: 2,000,000,000 passes with version 2 and throws
            // with version 1.
            if ((moneyVersion != 1 && moneyVersion != 2) || !uuid(actor) || !uuid(requestId) || !uuid(clubId)
                    || amount < 1 || amount > (moneyVersion == 2 ? 5_000_000_000L : 1_000_000_000L)
                    || (!"/api/game/union-bank/fund".equals(route)
                    && !"/api/game/union-bank/distribute".equals(route))) {
                throw new IllegalArgumentException("Invalid original bank intent");
            }
            this.moneyVersion = moneyVersion; this.actor = actor; this.route = route; this.requestId = requestId;
            this.clubId = clubId; this.amount = amount;
            // The fund route maps to kind "grant" and the distribute route to "distribute"; drafts
            // and store keys use these kind strings.
            kind = route.endsWith("/fund") ? "grant" : "distribute";
            // A null target or note becomes ""; the note is trimmed here, and matches trims the
            // draft's note before comparing.
            this.target = value(target); this.note = value(note).trim();
            // A distribute must name a UUID target, while a grant must have no target at all.
            if ((kind.equals("distribute") && !uuid(this.target))
                    || (kind.equals("grant") && !this.target.isEmpty())) {
                throw new IllegalArgumentException("Invalid original bank target");
            }
        }

        public String key() { return clubId + ":" + kind; }
    }

    /**
     * Immutable bank form state. Identity fields must be UUIDs, and the optional rate group
     * (input, code, numerator, denominator) is either all empty or valid as a whole.
     */
    public static final class BankDraftState {
        public final int moneyVersion; public final String actor, clubId, kind, id, revision, amount, note, target;
        public final String input, code, numerator, denominator;

        public BankDraftState(String actor, String clubId, String kind, String id, String revision,
                String amount, String note, String target) {
            // No rate group, money version 1.
            this(actor, clubId, kind, id, revision, amount, note, target, "", "", "", "");
        }

        public BankDraftState(String actor, String clubId, String kind, String id, String revision,
                String amount, String note, String target, String input, String code,
                String numerator, String denominator) {
            this(actor, clubId, kind, id, revision, amount, note, target, input, code, numerator,
                    denominator, 1);
        }

        public BankDraftState(String actor, String clubId, String kind, String id, String revision,
                String amount, String note, String target, String input, String code,
                String numerator, String denominator, int moneyVersion) {
            // A null amount, note or target counts as "" here. Caps are 12 chars for amount, 160
            // for note and 36 for target, the length of a UUID.
            if ((moneyVersion != 1 && moneyVersion != 2)
                    || !uuid(actor) || !uuid(clubId) || !uuid(id) || !uuid(revision)
                    || (!"grant".equals(kind) && !"distribute".equals(kind))
                    || value(amount).length() > 12 || value(note).length() > 160
                    || value(target).length() > 36) {
                throw new IllegalArgumentException("Invalid bank draft identity");
            }
            this.moneyVersion = moneyVersion;
            this.actor = actor; this.clubId = clubId; this.kind = kind; this.id = id;
            this.revision = revision; this.amount = value(amount); this.note = value(note);
            this.target = value(target); this.input = value(input); this.code = value(code);
            this.numerator = value(numerator); this.denominator = value(denominator);
            // Without a code, the other three rate fields must be empty. With a code, it must come
            // from the version's currency list; input may hold only digits, commas and dots
            // (possibly empty); and numerator and denominator must be positive integers with no
            // leading zero, up to 132 digits.
            if (this.code.isEmpty()) {
                if (!this.input.isEmpty() || !this.numerator.isEmpty()
                        || !this.denominator.isEmpty()) {
                    throw new IllegalArgumentException("Unexpected bank draft rate");
                }
            } else if (!this.code.matches(moneyVersion == 2 ? "MN|USD|EUR|RUB|BRL" : "USD|EUR|RUB")
                    || !this.input.matches("[0-9,.]{0,286}")
                    || !this.numerator.matches("[1-9][0-9]{0,131}")
                    || !this.denominator.matches("[1-9][0-9]{0,131}")) {
                throw new IllegalArgumentException("Invalid bank draft rate");
            }
        }

        /**
         * The amount is trimmed and parsed, so " 250 " matches an intent of 250. "1,000" fails
         * because parseLong rejects the comma. Money version, actor, club, kind, note and target
         * must also agree.
         */
        public boolean matches(BankIntent intent) {
            if (intent == null || moneyVersion != intent.moneyVersion || !same(actor, intent.actor)
                    || !same(clubId, intent.clubId) || !same(kind, intent.kind)
                    || !note.trim().equals(intent.note) || !target.equals(intent.target)) {
                return false;
            }
            try { return Long.parseLong(amount.trim()) == intent.amount; }
            catch (NumberFormatException ignored) { return false; }
        }

        public String encode() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Format tag: 4 for money version 2, 3 for version 1 with a rate, and 2 for
                // version 1 without one. Version 2 always writes the four rate strings, even when
                // they are empty, and decode maps tag 4 back to money version 2.
                out.writeInt(moneyVersion == 2 ? 4 : code.isEmpty() ? 2 : 3);
                // writeUTF stores a two-byte length before each string, and decode must read the
                // fields in this same order.
                for (String field : new String[]{actor, clubId, kind, id, revision, amount, note,
                        target}) out.writeUTF(field);
                if (moneyVersion == 2 || !code.isEmpty()) {
                    for (String field : new String[]{
                            input, code, numerator, denominator
                    }) out.writeUTF(field);
                }
                out.flush();
                // The URL-safe alphabet without padding contains no ".", so the "." in cleared
                // markers and request bindings always separates cleanly from the encoding.
                return Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(bytes.toByteArray());
            } catch (Exception error) {
                // Wraps any write failure, such as writeUTF rejecting a string over 65535 encoded
                // bytes, as an IllegalArgumentException.
                throw new IllegalArgumentException("Could not encode bank draft", error);
            }
        }

        public static BankDraftState decode(String draft) {
            // Rejects null, values longer than 4096 chars and cleared markers before any decoding,
            // so a marker is never read as a draft.
            if (draft == null || draft.length() > 4096 || isClearedBankDraft(draft)) {
                throw new IllegalArgumentException("No original bank draft binding");
            }
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        Base64.getUrlDecoder().decode(draft)));
                // Tag 2 reads no rate fields and passes "" for all four; tag 3 reads them as money
                // version 1 and tag 4 as money version 2.
                int version = in.readInt();
                if (version != 2 && version != 3 && version != 4) {
                    throw new IllegalArgumentException("Unsupported bank draft");
                }
                // Java evaluates arguments left to right, so these reads consume the fields in the
                // order encode wrote them, and the constructor validates them again.
                BankDraftState state = new BankDraftState(in.readUTF(), in.readUTF(), in.readUTF(),
                        in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                        version == 2 ? "" : in.readUTF(),
                        version == 2 ? "" : in.readUTF(),
                        version == 2 ? "" : in.readUTF(),
                        version == 2 ? "" : in.readUTF(), version == 4 ? 2 : 1);
                // For a ByteArrayInputStream, available is the count of unread bytes, so any data
                // after the last field rejects the draft.
                if (in.available() != 0) throw new IllegalArgumentException("Trailing bank draft bytes");
                return state;
            } catch (Exception error) {
                throw new IllegalArgumentException("Invalid bank draft binding", error);
            }
        }
    }

    /**
     * A null left side is never equal, even to a null right side.
     */
    private static boolean same(String left, String right) {
        return left != null && left.equals(right);
    }

    private static String value(String text) { return text == null ? "" : text; }

    /**
     * Case-insensitive match for the version-4 UUID layout, with variant digit 8, 9, a or b.
     */
    private static boolean uuid(String text) {
        return text != null && text.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    }

    /**
     * One stored draft per actor, club and kind; kind uses the same strings as BankIntent.kind.
     */
    public static String bankDraftKey(String actor, String clubId, String kind) {
        return "bank-draft-v2:" + actor + ":" + clubId + ":" + kind;
    }

    public static boolean isClearedBankDraft(String draft) {
        return draft != null
                && (draft.equals(DRAFT_CLEARED) || draft.startsWith(DRAFT_CLEARED + "."));
    }

    /**
     * Returns the draft embedded in a "cleared-v2.<encoding>" marker. A bare marker or any other
     * string gives null, and a malformed suffix throws from decode.
     */
    public static BankDraftState consumedBankDraft(String draft) {
        return draft != null && draft.startsWith(DRAFT_CLEARED + ".")
                ? BankDraftState.decode(draft.substring(DRAFT_CLEARED.length() + 1)) : null;
    }

    public static String captureBankDraft(BankIntent intent, String draft) {
        if (!BankDraftState.decode(draft).matches(intent)) {
            throw new IllegalArgumentException("The protected draft does not match the original bank operation");
        }
        return intent.requestId + "." + draft;
    }

    /**
     * Reverses captureBankDraft and checks the draft against the intent again. A binding made for
     * another request, or an intent that changed since capture, is rejected.
     */
    public static BankDraftState originalBankDraft(BankIntent intent, String draft) {
        String prefix = intent.requestId + ".";
        if (draft == null || !draft.startsWith(prefix)) {
            throw new IllegalArgumentException("Bank binding belongs to a different original UUID");
        }
        BankDraftState state = BankDraftState.decode(draft.substring(prefix.length()));
        if (!state.matches(intent)) {
            throw new IllegalArgumentException("Bank binding differs from original operation");
        }
        return state;
    }

    /**
     * Comparing encodings covers every field, the rate group and the money version (through the
     * format tag).
     */
    public static boolean sameBankDraft(BankDraftState left, BankDraftState right) {
        return left != null && right != null && left.encode().equals(right.encode());
    }

    /**
     * Compare-and-set on the draft key. It writes when the stored value equals expected (two nulls
     * count as equal) or already equals the new encoding, so a repeated save succeeds. Example:
     * stored "A", expected "A" writes; stored "B", expected "A" returns false. get and put are
     * separate calls, so concurrent writers need outside coordination to keep the check
     * meaningful.
     */
    public static boolean saveBankDraftIfCurrent(StringStore store, BankDraftState state,
            String expected) throws Exception {
        String key = bankDraftKey(state.actor, state.clubId, state.kind);
        String current = store.get(key);
        String encoded = state.encode();
        if ((current == null ? expected != null : !current.equals(expected))
                && !encoded.equals(current)) return false;
        store.put(key, encoded);
        return true;
    }

    /**
     * Write-once per actor: storing the same journal again rewrites it, while a different journal
     * throws and leaves the existing one in place.
     */
    public static void persistOriginalPending(StringStore store, String actor, String journal)
            throws Exception {
        if (!uuid(actor) || journal == null || journal.isEmpty()) {
            throw new IllegalArgumentException("Missing original pending journal");
        }
        String key = "pending:" + actor, existing = store.get(key);
        if (existing != null && !existing.equals(journal)) {
            throw new IllegalArgumentException("A different pending journal must not be replaced");
        }
        store.put(key, journal);
    }

    /**
     * A binding that does not match the intent throws before anything is written, so the pending
     * journal stays too. With no binding the result is "unbound". With a binding, the store is
     * checked: if it is empty or holds this exact draft, a marker carrying the encoding is written
     * ("cleared"). Otherwise the value is left alone, giving "already-cleared" for an existing
     * marker and "preserved" for a different draft.
     */
    public static String commitBankAcknowledgement(StringStore store, BankIntent intent, String draft)
            throws Exception {
        String result;
        if (draft != null && !draft.isEmpty()) {
            BankDraftState state = originalBankDraft(intent, draft);
            String key = bankDraftKey(intent.actor, intent.clubId, intent.kind), current = store.get(key);
            // An absent value also gets a marker, so consumedBankDraft can still recover the
            // acknowledged draft later.
            if (current == null || current.equals(state.encode())) {
                store.put(key, DRAFT_CLEARED + "." + state.encode()); result = "cleared";
            } else result = isClearedBankDraft(current) ? "already-cleared" : "preserved";
        } else result = "unbound";
        // Runs on every path that did not throw, including "preserved", so the pending journal is
        // dropped once the operation is acknowledged.
        store.put("pending:" + intent.actor, null);
        return result;
    }

    public static boolean validExportIdentity(String id, String revision) {
        return uuid(id) && uuid(revision);
    }

    /**
     * Both ids must be UUIDs equal to the expected pair. The body must be non-empty and at most
     * 2,097,152 chars, counted as UTF-16 units rather than bytes.
     */
    public static boolean validExport(String id, String revision, String expectedId, String expectedRevision,
            String body) {
        return validExportIdentity(id, revision) && same(id, expectedId) && same(revision, expectedRevision)
                && body != null && !body.isEmpty() && body.length() <= 2 * 1024 * 1024;
    }
}
