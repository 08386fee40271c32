/*
 * Paints a six-seat card table from JSON room snapshots and animates what changed between them.
 * snapshot() turns each incoming room into a TablePresentation.State through publicState(), then
 * starts a new presentation plan or appends to the running one. onDraw() runs geometry(), draws
 * the cached felt, the pot, board, seats, revealed hands, rank captions, effects and chip flights
 * from the current plan frame, and posts actionReady once each room version has finished painting.
 * Touch handling covers a card "squeeze" reveal gesture, a balance button on the own name label
 * and taps on free seats, and accessibility actions mirror all three. The drawShared* entry points
 * reuse the same painters for callers that pass layout positions directly, after sharedGeometry()
 * has set up a fixed layout.
 */
package com.pelrera.app;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
    /**
     * Receives the logical seat index (0 to 5) the user picked, not the layout position it is
     * drawn at; both the touch handler and the accessibility actions pass the loop's logical seat.
     */
    public interface SeatListener { void choose(int seat); }

    /**
     * One chat message for a player. expires is an uptime in milliseconds; drawBubble removes the
     * entry on the first frame after that moment.
     */
    private static final class Bubble {
        /**
         * Already stripped of control and format characters and cut to at most 160 characters by
         * chatBubble.
         */
        final String text;
        final long expires;

        Bubble(String text, long expires) {
            this.text = text;
            this.expires = expires;
        }
    }

    /**
     * Packed ARGB colours written as signed ints, shared by the seat, pot and badge painters.
     */
    private static final int IVORY = -594213, GOLD = -1654421, COPPER = -1064039, CYAN = -9054227;
    /**
     * Created once and reused for the surface label, instead of creating a typeface on every felt
     * rebuild.
     */
    private static final Typeface TABLE_BRAND = Typeface.create("serif", Typeface.BOLD);
    /**
     * The two action ids come from platform attribute ids; onInitializeAccessibilityNodeInfo
     * registers them and performAccessibilityAction matches them, separately from the seat action
     * ids.
     */
    private static final int OWN_BALANCE_ACTION = android.R.attr.permission;
    private static final int REVEAL_OWN_CARDS_ACTION = android.R.attr.readPermission;
    /**
     * The eight clothing colours also fix the number of portrait variants: portraitVariant picks
     * an index below PERSON_CLOTHES.length, and drawPersonAvatar uses that index for all three
     * palettes.
     */
    private static final int[] PERSON_CLOTHES = {-12421244,-7646906,-10192552,-9674618,-6588098,-11767184,-8559264,-11902586};
    /**
     * Indexed by variation % 4, so variations 0 and 4 share a skin tone, 1 and 5 share one, and so
     * on.
     */
    private static final int[] PERSON_SKIN = {-1589096,-3370387,-5409448,-8170947};
    /**
     * Indexed by variation / 2, so the eight variations map pairwise onto these four entries: 0
     * and 1 use the first, 6 and 7 the last.
     */
    private static final int[] PERSON_HAIR = {-13621214,-11190222,-6526655,-5068128};
    /**
     * Ordered rank-major (A, J, Q, K), then suit (S, H, D, C) inside each rank. classicFace reads
     * entry rankIndex * 4 + suitIndex; for a queen of diamonds that is 2 * 4 + 2 = 10, the
     * "card_qd" name.
     */
    private static final String[] CLASSIC_FACE_NAMES = {"card_as","card_ah","card_ad","card_ac","card_js","card_jh","card_jd","card_jc","card_qs","card_qh","card_qd","card_qc","card_ks","card_kh","card_kd","card_kc"};
    /**
     * avatarGlyph maps any out-of-range index to the first glyph.
     */
    private static final String[] AVATARS = {"♠","♥","♣","♦","🐺","🦊","🦁","🦉"};
    /**
     * nearbyViewer starts at Integer.MIN_VALUE so the first nearbyVisual call never matches the
     * cached viewer and always computes an order. roomClockOffset is the server clock minus the
     * local wall clock in milliseconds; every deadline comparison adds it to
     * System.currentTimeMillis().
     */
    private SeatListener listener; private final TableLocationBadge proximityPin = new TableLocationBadge(); private TableLocationAdvisory.Snapshot proximity; private final NearbySeatConnector nearbyLink = new NearbySeatConnector(); private int nearbyViewer = Integer.MIN_VALUE; private String nearbyRoom = ""; private boolean previewOnly, previewSeatAllowed; private long roomClockOffset;
    /**
     * targets holds the tap rectangle of each logical seat. geometry() calls set() on each entry,
     * so the constructor must fill all six before the first layout pass.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF[] targets=new RectF[6];
    /**
     * visualSeats maps a logical seat to its layout position, and seatLayout[seat] is layout.seats
     * at that position. points is indexed by position and holds the avatar centre as a fraction of
     * the view size.
     */
    private final int[] visualSeats=new int[6]; private final TableLayout.Seat[] seatLayout=new TableLayout.Seat[6]; private TableLayout layout; private final float[][] points=new float[6][2];
    /**
     * room is the inner "room" object of the latest snapshot, and nearly every painter reads it
     * directly. unit is the scale factor all sizes multiply; geometry() copies it from the layout,
     * and drawCardFace swaps it temporarily.
     */
    private final float[][] positions={{.5f,1f},{.87f,.69f},{.83f,.27f},{.5f,0f},{.17f,.27f},{.13f,.69f}}; private JSONObject room; private float unit; private String layoutVariant=""; private Runnable actionReady;
    /**
     * Card sizes and the deck and pot centres copied from the layout by geometry(). seatX and
     * nameY hold per logical seat the name label centre and top.
     */
    private float boardW,boardH,boardTop,otherW,otherH,ownW,ownH,squeezeCardWidth,deckX,deckY,potX,potY; private final float[] seatX=new float[6],nameY=new float[6];
    // seatPhotos: profile photos, keyed by user id (or player id when there is none).
    // coveredOutgoingFaces: keys of own outgoing cards that stay face down while cards are being exchanged.
    private final HashMap<String,Integer> avatars=new HashMap<>(); private final HashMap<String,Bitmap> seatPhotos=new HashMap<>(); private final Path turnOutline=new Path(),turnProgress=new Path(); private final PathMeasure turnMeasure=new PathMeasure(); private final Paint photoPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private boolean reduced,pendingSeat,ownCardsHidden,actionOverlay,squeezeTouch,darkSurface=true,authorizedTurnPresentation,ownBalancePressed,ownTurnCue; private final HashSet<String> winningCards=new HashSet<>(), coveredOutgoingFaces=new HashSet<>(); private final HashMap<Integer,String> departedNames=new HashMap<>(); private Runnable ownBalanceListener,potArrivalListener,cardMotionListener; private final RectF livePotArea=new RectF(),chipBadgeBounds=new RectF(); private CardPotBreakdown livePots; private final CardChipMotion chipMotion=new CardChipMotion(); private TablePresentation.Plan presentation,immediateCardSounds;
    /**
     * state is the public model of the last snapshot that was planned; animationStart is the
     * uptime at which the current presentation plan began. received is the uptime of the last
     * snapshot (0 when none), departureAt the uptime of the last detected departure. feltCache is
     * a view-sized bitmap of floor and tabletop, and feltCacheVariant records the layout key and
     * unit it was rendered for.
     */
    private final CardSoundTimeline cardSounds=new CardSoundTimeline(); private TablePresentation.State state; private long animationStart,departureAt,received,ownTurnCueStarted; private String classicSurfaceLabel; private Bitmap feltCache; private String feltCacheVariant="";
    /**
     * Cache for nearbyVisual: the room, viewer, user ids and base layout positions from the last
     * computation, and the seat order it produced.
     */
    private int[] nearbyBase,nearbyVisual; private String[] nearbyUsers;
    // privateFaces: faces of the player's own cards, keyed by card id.
    private final HashMap<String,JSONObject> privateFaces=new HashMap<>(); private final JSONObject[][] ownDiscards=new JSONObject[2][3];
    /**
     * Screen rectangles where the own discarded cards sit before they fly, stamped with the room
     * id, hand number, draw round and view size current when they were set. discardOrigin returns
     * nothing once any stamp stops matching; discardOriginHand starts at -1 so no hand matches
     * before the first call.
     */
    private RectF[] discardOrigins; private int discardOriginWidth,discardOriginHeight,discardOriginRound; private String discardOriginRoom=""; private long discardOriginHand=-1L;
    /**
     * bubbles is keyed by player id. squeezeTouchBounds is refilled on every squeezing frame and
     * emptied otherwise; a touch must start inside it to grab the cards.
     */
    private final HashMap<String,Bubble> bubbles=new HashMap<>(); private final CardSqueeze squeeze=new CardSqueeze(); private final RectF squeezeTouchBounds=new RectF(); private final Paint squeezePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The room id, version and hand last painted to completion. onDraw posts actionReady whenever
     * these differ from the room, and prepareAuthorizedTurn compares them with the room; -1 and
     * the empty string mean nothing has been painted.
     */
    private String paintedRoom=""; private long paintedVersion=-1L, paintedHand=-1L; private String tableDescription="", ownHandRank="";
    // revealedSlots: one bit mask per seat index; bit c set means revealed card slot c may be drawn face up.
    private final String[] handRanks=new String[6]; private final TableLayout.Bounds[] rankBounds=new TableLayout.Bounds[6]; private final int[] revealedSlots=new int[6]; private TableLayout.Bounds[][] revealedHands=new TableLayout.Bounds[6][]; private String revealLayoutKey="";

    /**
     * Set when a snapshot's plan includes an own card exchange. onDraw watches for the exchange to
     * end, then clears the discard state and posts actionReady exactly once.
     */
    private boolean exchangeWasVisible;

    /**
     * Focusable and marked important for accessibility so screen readers expose the content
     * description and the custom actions. Every target rectangle is created up front because
     * geometry() only calls set() on them.
     */
    public TableView(Context context) {
        super(context);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        for (int i=0;i<6;i++) targets[i]=new RectF();
        AppImageStore.prefetchCards(this);
    }

    /**
     * Compared by identity, so only a new snapshot object triggers work. The content description
     * mentions nearby players, so it is rebuilt when a room is present.
     */
    void locationStatus(TableLocationAdvisory.Snapshot snapshot) {
        if (proximity == snapshot) return;
        proximity = snapshot;
        if (room != null) refreshTableDescription();
        invalidate();
    }

    /**
     * Reads the field once into a local so the null check and the lookup use the same snapshot.
     */
    private TableLocationAdvisory.State playerLocation(String playerId) {
        TableLocationAdvisory.Snapshot snapshot = proximity;
        return snapshot == null ? null : snapshot.player(playerId);
    }

    /**
     * A null photo removes the entry, and the avatar falls back to the drawn portrait.
     */
    void seatPhoto(String playerId, Bitmap photo) {
        if (photo == null) seatPhotos.remove(playerId); else seatPhotos.put(playerId, photo);
        invalidate();
    }

    /**
     * Any index outside 0 to 7 falls back to the first glyph instead of throwing.
     */
    static String avatarGlyph(int index) { return AVATARS[index < 0 || index >= AVATARS.length ? 0 : index]; }

    /**
     * Skips the repaint when nothing changed. started is the uptime the pulse animation counts
     * from in drawSeat.
     */
    void ownTurnCue(boolean cue, long started) {
        if (cue == ownTurnCue && started == ownTurnCueStarted) return;
        ownTurnCue = cue; ownTurnCueStarted = started;
        invalidate();
    }

    /**
     * Replaced in preview mode by setPreviewSeatListener; setPreviewOnly(true) clears it.
     */
    public void setListener(SeatListener seatListener) { listener = seatListener; }
    void setPotArrivalListener(Runnable callback) { potArrivalListener = callback; }
    void setCardMotionListener(Runnable callback) { cardMotionListener = callback; }
    void setOwnBalanceListener(Runnable callback) { ownBalanceListener = callback; }

    // Lower half of the own name label acts as the balance button.
    private RectF ownBalanceBounds() {
        // Without a listener, or in preview, there is no button, which also hides the
        // accessibility action and disables the touch handling. getOwnNameAnchor builds a new
        // rectangle on each call, so moving its top to the centre changes nothing shared: a label
        // spanning 100 to 140 becomes a button spanning 120 to 140.
        if (previewOnly || ownBalanceListener == null) return null;
        RectF anchor = getOwnNameAnchor();
        if (anchor != null) anchor.top = anchor.centerY();
        return anchor;
    }

    public void setActionReadyListener(Runnable callback) { actionReady = callback; }

    /**
     * The floor colour is baked into the cached felt bitmap, so the cache is dropped and rebuilt
     * on the next frame.
     */
    void setDarkSurface(boolean dark) {
        if (darkSurface == dark) return;
        darkSurface = dark; feltCache = null;
        invalidate();
    }

    /**
     * Entering preview drops the seat listener and any chip flights. Seat taps then work only
     * after setPreviewSeatListener, which also resets previewSeatAllowed to false here.
     */
    public void setPreviewOnly(boolean preview) {
        previewOnly = preview; previewSeatAllowed = false;
        if (preview) { listener = null; chipMotion.clear(); }
        invalidate();
    }

    /**
     * Only valid after setPreviewOnly(true). Seating stays off when the listener is null even if
     * allowed is true.
     */
    public void setPreviewSeatListener(SeatListener seatListener, boolean allowed) {
        if (!previewOnly) throw new IllegalStateException("Preview mode required");
        listener = seatListener;
        previewSeatAllowed = allowed && seatListener != null;
        invalidate();
    }

    /**
     * Seating needs a room, no seat request in flight, a listener, and no "seatBlockedReason"
     * text. In preview the preview flag decides; otherwise the room's "can" object must allow
     * "seat". Empty seats are labelled "Sentarse" only when this holds.
     */
    private boolean seatingEnabled() {
        JSONObject current = room;
        return current != null && !pendingSeat && listener != null && current.optString("seatBlockedReason", "").isEmpty()
                && (previewOnly ? previewSeatAllowed : room.optJSONObject("can") != null && room.optJSONObject("can").optBoolean("seat"));
    }

    /**
     * Rectangles another strip of cards must stay clear of: name labels of occupied seats, the
     * board cards actually shown, and the revealed hands. arrangeRevealedHands runs first so the
     * hands match the current room and size. seatLayout is only filled once geometry() has run,
     * which a non-null layout shows.
     */
    List<TableLayout.Bounds> cardStripObstacles() {
        List<TableLayout.Bounds> obstacles = new ArrayList<>();
        if (layout == null || room == null) return obstacles;
        for (int i=0;i<6;i++) if (player(i) != null) obstacles.add(seatLayout[i].name);
        // Never more board slots than the layout has, even if the room lists extra cards.
        int boardCards = Math.min(layout.board.length, array(room,"board").length());
        for (int i=0;i<boardCards;i++) obstacles.add(displayedBoardCard(i));
        arrangeRevealedHands();
        for (TableLayout.Bounds[] hand : revealedHands) if (hand != null) Collections.addAll(obstacles, hand);
        return obstacles;
    }

    /**
     * Recomputes geometry for the current size with the own seat as viewer before reading the card
     * slots, so the result reflects the bottom position. Returns null while there is no state, no
     * own seat or no size.
     */
    TableLayout.Bounds[] ownCardBounds() {
        TablePresentation.State current = state;
        if (current == null || current.ownSeat < 0 || state.ownSeat >= seatLayout.length || getWidth() == 0 || getHeight() == 0) return null;
        geometry(getWidth(), getHeight(), state.ownSeat);
        return seatLayout[state.ownSeat].cards;
    }

    /**
     * Areas bet controls must avoid: the own name label extended 3 units below, each own card slot
     * widened by 12% of its width on three sides and by 13% of its height above, and the shown
     * board slots. For a card 50 units wide the margin is 6 units. It reads layout.seats[0], the
     * bottom position, where geometry() places the own seat.
     */
    List<TableLayout.Bounds> betControlObstacles() {
        List<TableLayout.Bounds> obstacles = new ArrayList<>();
        RectF anchor = getOwnNameAnchor();
        if (anchor == null || layout == null) return obstacles;
        obstacles.add(new TableLayout.Bounds(anchor.left, anchor.top, anchor.right, anchor.bottom + unit * 3.0F));
        for (TableLayout.Bounds card : layout.seats[0].cards) {
            float margin = card.width() * 0.12F;
            obstacles.add(new TableLayout.Bounds(card.left - margin, card.top - card.height() * 0.13F, card.right + margin, card.bottom + margin));
        }
        int boardCards = Math.min(layout.board.length, array(room,"board").length());
        for (int i=0;i<boardCards;i++) obstacles.add(layout.board[i]);
        return obstacles;
    }

    public void setActionOverlay(boolean overlay) { actionOverlay = overlay; invalidate(); }

    /**
     * Redraws only on a change. arrangeRevealedHands includes this flag in its cache key, so
     * hiding also changes how a revealed own hand is laid out.
     */
    public void hideOwnCards(boolean hidden) {
        if (ownCardsHidden == hidden) return;
        ownCardsHidden = hidden;
        invalidate();
    }

    /**
     * Enabling selects the TOP squeeze mode; disabling turns squeezing off.
     */
    void setCardSqueezeEnabled(boolean enabled) { setCardSqueezeMode(enabled ? CardSqueeze.Mode.TOP : CardSqueeze.Mode.OFF); }

    void setCardSqueezeMode(CardSqueeze.Mode mode) {
        // A mode change drops any drag in progress, so the next touch starts a new press.
        if (squeeze.mode() != mode) squeezeTouch = false;
        squeeze.setMode(mode, SystemClock.uptimeMillis());
        // With squeezing off no touch may grab the cards, so the grab area is emptied immediately
        // instead of waiting for the next frame.
        if (mode == CardSqueeze.Mode.OFF) squeezeTouchBounds.setEmpty();
        invalidate();
    }

    /**
     * Preview mode never squeezes, whatever the squeeze model reports.
     */
    boolean isSqueezingCards() { return !previewOnly && squeeze.active(); }

    /**
     * Ends the squeeze at once, used by the accessibility action. actionReady is posted rather
     * than run directly, so it runs after this call returns.
     */
    private void revealSqueezedCards() {
        squeeze.finish();
        squeezeTouchBounds.setEmpty();
        invalidate();
        Runnable ready = actionReady;
        if (ready != null) post(ready);
    }

    private void observePrivateCards(JSONObject update) {
        // Squeezing only applies while cards are in play (phase "betting" or "draw") for a real
        // player; any other update resets the squeeze model.
        if (previewOnly || update == null || !update.optString("phase").matches("betting|draw")) { squeeze.clear(); return; }
        String meId = update.optString("meId", "");
        JSONArray players = array(update, "players");
        for (int i=0;i<players.length();i++) {
            JSONObject participant = players.optJSONObject(i);
            // Skips entries that are not the viewer, or where the viewer has folded, sits out or
            // is leaving; such entries fall through to the clear at the end.
            if (participant == null || meId.isEmpty() || !meId.equals(participant.optString("id")) || participant.optBoolean("folded")
                    || participant.optBoolean("sittingOut") || participant.optBoolean("leaving")) continue;
            JSONArray cards = array(participant, "cards");
            // The squeeze is fed only when the viewer holds the variant's full number of private
            // cards, keyed by room id, player id and hand number. With any other count the loop
            // breaks and the squeeze is cleared.
            if (cards.length() == SnapshotRules.variant(update).privateCards) {
                String[] keys = new String[cards.length()];
                for (int c=0;c<keys.length;c++) keys[c] = key(cards.optJSONObject(c));
                squeeze.observe(update.optString("id"), meId, update.optLong("handNumber"), keys);
                return;
            }
            break;
        }
        squeeze.clear();
    }

    /**
     * The viewer's own player entry, matched by meId. Returns null in preview, when meId is empty
     * or absent, and when no entry matches.
     */
    private JSONObject ownParticipant(JSONObject snapshot) {
        if (snapshot == null || previewOnly) return null;
        String meId = snapshot.optString("meId");
        JSONArray players = array(snapshot, "players");
        for (int i=0;!meId.isEmpty() && i<players.length();i++) {
            JSONObject participant = players.optJSONObject(i);
            if (participant != null && meId.equals(participant.optString("id"))) return participant;
        }
        return null;
    }

    /**
     * Must run before room is replaced, because it compares the old room with the update. The same
     * owner means the same player in the same room id and hand number; anything else forgets every
     * remembered face and the discard state.
     */
    private void rememberPrivateFaces(JSONObject update) {
        JSONObject oldMe = ownParticipant(room); JSONObject newMe = ownParticipant(update);
        boolean sameOwner = oldMe != null && newMe != null && oldMe.optString("id").equals(newMe.optString("id"))
                && room.optString("id").equals(update.optString("id")) && room.optLong("handNumber") == update.optLong("handNumber");
        if (!sameOwner) { privateFaces.clear(); coveredOutgoingFaces.clear(); discardOrigins(null); exchangeWasVisible=false; }
        else if (squeeze.active()) {
            JSONArray oldCards=array(oldMe,"cards"), newCards=array(newMe,"cards");
            for (int i=0;i<oldCards.length();i++) if (squeeze.covers(i) && !key(oldCards.optJSONObject(i)).equals(key(newCards.optJSONObject(i)))) coveredOutgoingFaces.add(key(oldCards.optJSONObject(i)));
        }
        rememberOwnDiscards(newMe);
        if (newMe == null) return;
        // Faces are collected from the initial hand, then from each draw change, then from the
        // current cards. A card id that appears more than once keeps the data seen last.
        rememberFaces(array(newMe,"initialCards"));
        JSONArray changes=array(newMe,"drawChanges"); for (int i=0;i<changes.length();i++) rememberFaces(array(changes.optJSONObject(i),"cards"));
        rememberFaces(array(newMe,"cards"));
    }
    /**
     * Rebuilds which card left the hand in each draw round by replaying the draw changes on the
     * initial hand. With initial cards [A, B, C] and a round 0 change of indices [1] to cards [D],
     * ownDiscards[0][0] becomes B and the tracked hand becomes [A, D, C]. Entries are indexed by
     * their position within the change, not by slot.
     */
    private void rememberOwnDiscards(JSONObject me) {
        for (JSONObject[] round : ownDiscards) Arrays.fill(round,null);
        if (me == null) return;
        JSONArray start=array(me,"initialCards"), changes=array(me,"drawChanges");
        // Only hands of two or three initial cards are replayed; other sizes leave every round
        // empty.
        if (start.length()<2 || start.length()>3) return;
        JSONObject[] visible=new JSONObject[start.length()];
        for (int i=0;i<visible.length;i++) visible[i]=start.optJSONObject(i);
        for (int r=0;r<changes.length();r++) {
            JSONObject change=changes.optJSONObject(r);
            if (change == null) continue;
            int round=change.optInt("round",-1); JSONArray idx=array(change,"indices"), after=array(change,"cards");
            // A change is skipped when its round is outside the stored rounds, when indices and
            // cards differ in length, or when it lists more cards than a round can hold.
            // Out-of-range slot indices inside a change are skipped one by one.
            if (round<0 || round>=ownDiscards.length || idx.length()!=after.length() || idx.length()>ownDiscards[round].length) continue;
            for (int i=0;i<idx.length();i++) { int at=idx.optInt(i,-1); if (at<0 || at>=visible.length) continue; ownDiscards[round][i]=visible[at]; visible[at]=after.optJSONObject(i); }
        }
    }
    /**
     * Cards without any key (no id, rank or suit) are not stored.
     */
    private void rememberFaces(JSONArray cards) { for(int i=0;i<cards.length();i++){JSONObject card=cards.optJSONObject(i); if(card!=null&&!key(card).isEmpty())privateFaces.put(key(card),card);} }

    /**
     * The own name label rectangle in view coordinates. When the view has a size, geometry() runs
     * with the own seat as viewer so the label is in its bottom position. Returns a new rectangle,
     * or null without a room, without a matching player with a valid seat, or before any layout
     * exists.
     */
    public RectF getOwnNameAnchor() {
        JSONObject current = room;
        if (current == null) return null;
        JSONArray players = array(current, "players");
        for (int i=0;i<players.length();i++) {
            JSONObject participant = players.optJSONObject(i);
            if (participant == null || !participant.optString("id").equals(room.optString("meId"))) continue;
            int seat = participant.optInt("seat", -1);
            if (seat < 0 || seat >= 6) continue;
            if (getWidth() > 0 && getHeight() > 0) geometry(getWidth(), getHeight(), seat);
            if (seatLayout[seat] != null) return rect(layout.playerLabel(visualSeats[seat]));
        }
        return null;
    }

    /**
     * Rectangle of a voice button for a logical seat, or null when the seat has no layout entry
     * yet or the layout offers no button for that slot.
     */
    RectF voiceAnchor(int seat, int slot) {
        TableLayout current = layout;
        if (current == null || seat < 0 || seat >= seatLayout.length || seatLayout[seat] == null) return null;
        TableLayout.Bounds button = current.voiceButton(visualSeats[seat], slot);
        return button == null ? null : rect(button);
    }

    /**
     * Control and format characters become spaces before trimming, so a message made only of them
     * is dropped. A kept message is cut to 160 characters and shows for 6 seconds; a new message
     * from the same player replaces the old bubble.
     */
    public void chatBubble(String playerId, String message) {
        if (playerId == null || playerId.isEmpty() || message == null) return;
        String text = message.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
        if (text.isEmpty()) return;
        bubbles.put(playerId, new Bubble(text.length() > 160 ? text.substring(0, 160) : text, SystemClock.uptimeMillis() + 6000L));
        invalidate();
    }

    /**
     * Paints one card into another view's canvas. card() sizes everything by unit, so unit is set
     * to the display density for this call and restored in finally even if drawing throws. A null
     * face draws the card back, and the selection mark is drawn only over a face.
     */
    public void drawCardFace(View view, Canvas canvas, RectF bounds, JSONObject face, boolean selected) {
        float previousUnit = unit;
        try {
            unit = getResources().getDisplayMetrics().density;
            card(canvas, face, bounds.left, bounds.top, bounds.width(), bounds.height(), face == null, false, 1.0F, false, false, view);
            if (selected && face != null) drawSelectedCard(canvas, bounds);
        } finally {
            unit = previousUnit;
        }
    }

    // Highlight frame plus a check mark badge in the top right corner.
    private void drawSelectedCard(Canvas canvas, RectF bounds) {
        RectF frame = new RectF(bounds);
        frame.inset(unit * 1.5F, unit * 1.5F);
        fill(canvas, frame, unit * 4.0F, 878037488);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 3.0F);
        paint.setColor(-16220514);
        canvas.drawRoundRect(frame, unit * 4.0F, unit * 4.0F, paint);
        paint.setStyle(Paint.Style.FILL);
        // The badge radius is 8 units but never more than 18% of the card width, so narrow cards
        // still fit the badge inside their top-right corner.
        float radius = Math.min(unit * 8.0F, bounds.width() * 0.18F);
        float cx = bounds.right - radius - unit * 3.0F;
        float cy = bounds.top + radius + unit * 3.0F;
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 1.8F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(-1);
        // The check mark is two strokes meeting at a point slightly left of and below the badge
        // centre.
        float midX = cx - 0.12F * radius;
        float midY = cy + 0.29F * radius;
        canvas.drawLine(cx - 0.42F * radius, cy, midX, midY, paint);
        canvas.drawLine(midX, midY, cx + 0.47F * radius, cy - radius * 0.35F, paint);
        // Restores the cap and style on the shared paint so later fills and strokes are
        // unaffected.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

  /**
   * A 2-unit highlight drawn 1.5 units inside the card edge; drawSeat adds it to own face-up cards
   * while the turn cue pulses.
   */
  private void turnBorder(Canvas canvas, RectF card) {
    RectF border = new RectF(card);
    border.inset(1.5f * unit, 1.5f * unit);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2f * unit);
    paint.setColor(0xffffd66f);
    canvas.drawRoundRect(border, 4f * unit, 4f * unit, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Replaces every avatar choice. Entries whose avatar is missing, negative or 8 or above are
   * skipped, so only indices 0 to 7 are stored, keyed by user id.
   */
  public void profiles(JSONArray items) {
    avatars.clear();
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        if (item == null || item.optInt("avatar", -1) < 0 || item.optInt("avatar", 8) >= 8) continue;
        avatars.put(item.optString("userId"), item.optInt("avatar"));
      }
    }
    invalidate();
  }

  /**
   * Turning reduced motion on drops chip flights and replaces the running plan with an immediate
   * one for the current state, so the table jumps to its final look. Pending immediate sounds are
   * discarded either way.
   */
  public void setReduceMotion(boolean value) {
    reduced = value;
    immediateCardSounds = null;
    if (value) {
      chipMotion.clear();
      if (state != null) presentation = TablePresentation.immediate(state);
    }
    invalidate();
  }

  public boolean isAnimating() {
    // True while less time has passed since animationStart than the plan's duration.
    return presentation != null && SystemClock.uptimeMillis() - animationStart < presentation.duration;
  }


  /**
   * Whether the plan is still moving cards of the own seat at this moment. presentation and state
   * are set and cleared together by snapshot, so state is present whenever this reaches it.
   */
  boolean isChangingOwnCards() {
    return presentation != null && presentation.changingCards(state.ownSeat,
        SystemClock.uptimeMillis() - animationStart);
  }

  /**
   * Stores the origin rectangles together with the current room id, hand number, draw round (-1
   * when there is no "draw" object) and view size. Without a room the stamps keep their previous
   * values.
   */
  void discardOrigins(RectF[] origins) {
    discardOrigins = origins;
    if (room == null) return;
    discardOriginRoom = room.optString("id");
    discardOriginHand = room.optLong("handNumber");
    JSONObject draw = room.optJSONObject("draw");
    discardOriginRound = draw == null ? -1 : draw.optInt("round", -1);
    discardOriginWidth = getWidth();
    discardOriginHeight = getHeight();
  }

  // Origins are valid only for the own seat, the same hand and the same view size.
  private RectF discardOrigin(int seat, int slot) {
    // Returns an origin only for the own seat, the same room and hand, and an unchanged view size.
    // For example, after a rotation the width differs and the discard flies from the card slot
    // instead.
    if (discardOrigins == null || slot >= discardOrigins.length || state.ownSeat != seat
        || !discardOriginRoom.equals(state.id) || discardOriginHand != state.hand
        || discardOriginWidth != getWidth() || discardOriginHeight != getHeight()) return null;
    return discardOrigins[slot];
  }

  /**
   * Switching authorized mode repaints, because frames and readiness depend on it. The result is
   * true only when the current room version has been painted completely and no own card exchange
   * is still moving.
   */
  public boolean prepareAuthorizedTurn(boolean submitted) {
    if (authorizedTurnPresentation != submitted) {
      authorizedTurnPresentation = submitted;
      invalidate();
    }
    return room != null && !isChangingOwnCards()
        && NativeUiPolicy.paintedSnapshot(room.optString("id"),
        room.optLong("handNumber"), room.optLong("version"), paintedRoom,
        paintedHand, paintedVersion);
  }

  /**
   * Null before any plan exists. In authorized mode the plan produces frames through
   * frameForDecision instead of frame.
   */
  public TablePresentation.Frame presentationFrame() {
    if (presentation == null) return null;
    long now = SystemClock.uptimeMillis() - animationStart;
    return authorizedTurnPresentation ? presentation.frameForDecision(now)
        : presentation.frame(now);
  }

  public JSONObject room() {
    return room;
  }

  public void snapshot(JSONObject nextRoom) {
    // serverNow comes from the outer update, not from its inner room. When it is missing the
    // default is the local clock, so the offset is about zero.
    snapshot(nextRoom, nextRoom.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis());
  }

  public void snapshot(JSONObject nextRoom, long offset) {
    // The inner "room" object carries the table; the outer update only adds flags such as
    // "pendingSeat".
    JSONObject nextRoomState = nextRoom.optJSONObject("room");
    long now = SystemClock.uptimeMillis();
    roomClockOffset = offset;
    pendingSeat = nextRoom.optBoolean("pendingSeat");
    long remoteNow = System.currentTimeMillis() + roomClockOffset;
    // Chip flights are derived from the old room and the new one, so this runs before room is
    // replaced. Flights animate only without reduced motion or preview, and only when the previous
    // snapshot arrived less than 6 seconds ago.
    chipMotion.observe(room, nextRoomState, remoteNow, now,
        !reduced && !previewOnly && received > 0 && now - received < 6000);
    // Both read the old room as well, so their order ahead of the room assignment matters.
    rememberPrivateFaces(nextRoomState);
    observePrivateCards(nextRoomState);
    // A missing room resets the view to the "choose a table" state: model, plan, paint markers,
    // winning cards, departures, bubbles, captions and the reveal cache.
    if (nextRoomState == null) {
      room = null;
      livePots = null;
      livePotArea.setEmpty();
      state = null;
      presentation = null;
      authorizedTurnPresentation = false;
      paintedRoom = "";
      paintedHand = -1;
      paintedVersion = -1;
      winningCards.clear();
      departedNames.clear();
      bubbles.clear();
      received = 0;
      ownHandRank = "";
      tableDescription = "";
      revealLayoutKey = "";
      setContentDescription(null);
      invalidate();
      return;
    }
    // Same room, version, hand and viewer: the data is swapped in without replanning, so a resent
    // snapshot does not restart any animation. The content description is still refreshed.
    if (room != null && room.optString("id").equals(nextRoomState.optString("id"))
        && room.optLong("version") == nextRoomState.optLong("version")
        && room.optInt("handNumber") == nextRoomState.optInt("handNumber")
        && room.optString("meId").equals(nextRoomState.optString("meId"))) {
      // Same room version: keep the running presentation and only refresh the data.
      room = nextRoomState;
      received = now;
      refreshTableDescription();
      invalidate();
      return;
    }
    // Within the same room, any old player missing from the new list is recorded as departed for
    // the brief "salió" label, and their chat bubble goes. departureAt takes the latest departure
    // time.
    if (room != null && room.optString("id").equals(nextRoomState.optString("id"))) {
      JSONArray old = array(room, "players");
      JSONArray next = array(nextRoomState, "players");
      for (int i = 0; i < old.length(); i++) {
        JSONObject player = old.optJSONObject(i);
        if (player == null) continue;
        boolean stillSeated = false;
        for (int j = 0; j < next.length(); j++) {
          JSONObject current = next.optJSONObject(j);
          if (current != null && current.optString("id").equals(player.optString("id")))
            stillSeated = true;
        }
        if (!stillSeated) {
          departedNames.put(player.optInt("seat"), player.optString("name"));
          bubbles.remove(player.optString("id"));
          departureAt = now;
        }
      }
    } else {
      // A different room, or the first one, leaves nothing to compare, so old departures and
      // bubbles are dropped.
      departedNames.clear();
      bubbles.clear();
    }
    authorizedTurnPresentation = false;
    TablePresentation.State next = publicState(nextRoomState);
    // Events animate when the previous snapshot arrived within 6 seconds.
    boolean eventMotion = received > 0 && now - received < 6000;
    // Otherwise events animate only if an event newer than any seen before happened less than 1.5
    // seconds ago on the server clock. Example: the highest old event id is 40, a new event 41 is
    // stamped at T, and remoteNow is T + 800, so it animates; at T + 2000 it does not.
    if (!eventMotion && state != null) {
      // Animate only when an unseen event happened within the last moments.
      long seen = 0;
      for (TablePresentation.Event event : state.events) {
        seen = Math.max(seen, event.id);
      }
      long newest = 0;
      for (TablePresentation.Event event : next.events) {
        if (event.id > seen) newest = Math.max(newest, event.at);
      }
      eventMotion = newest > 0 && remoteNow >= newest && remoteNow - newest < 1500;
    }
    // A new own draw forces motion even when the events are too old, so the player sees their
    // exchanged cards arrive.
    boolean ownDraw = TablePresentation.hasNewOwnDraw(state, next);
    TablePresentation.Plan nextPlan = TablePresentation.plan(state,
        next, eventMotion || ownDraw, remoteNow);
    // With reduced motion the full plan is kept only for its sounds, played at once in onDraw,
    // while the visible plan jumps straight to the end.
    immediateCardSounds = reduced ? nextPlan : null;
    TablePresentation.Plan visualPlan = reduced
        ? TablePresentation.immediate(next)
        : nextPlan;
    // A new plan starts when nothing is animating, the hand changed, or either the running or the
    // new plan is a deal. Otherwise the new plan is appended at the running plan's current offset.
    if (!isAnimating() || presentation.after.hand != next.hand ||
        presentation.deal || visualPlan.deal) {
      presentation = visualPlan;
      animationStart = now;
    } else {
      TablePresentation.Plan appended = presentation.append(visualPlan,
          now - animationStart);
      // append() hands back the new plan itself when it could not be merged.
      if (appended != visualPlan) {
        presentation = appended;
      } else {
        presentation = visualPlan;
        animationStart = now;
      }
    }
    // The model and room change only after the plan is chosen, because the planning above compares
    // against the old state.
    state = next;
    room = nextRoomState;
    received = now;
    markWinningCards();
    // Records that an own exchange started, so onDraw can tell when it ends.
    exchangeWasVisible |= isChangingOwnCards();
    refreshTableDescription();
    invalidate();
  }

  /**
   * Amounts in the description are formatted by ChipDisplay, so a currency change rebuilds the
   * text.
   */
  void updateCurrencyDisplay() {
    if (room != null) refreshTableDescription();
    invalidate();
  }

  /**
   * Builds the Spanish content description: table name, nearby note, pot or waiting note, per-pot
   * breakdown, board cards, each player's chips and the own hand rank. It also fills livePots and
   * the per-seat rank captions drawHandRanks uses, so it runs after every room change.
   */
  private void refreshTableDescription() {
    livePots = CardPotBreakdown.read(room);
    boolean hasHand = TablePreviewProjection.hasHand(room);
    StringBuilder text = new StringBuilder();
    text.append("Mesa ").append(room.optString("name")).append(". ");
    if (proximity != null && !proximity.nearby.isEmpty()) {
      text.append("Jugadores cerca. ");
    }
    if (hasHand) {
      text.append("Bote ").append(ChipDisplay.amount(room.optLong("pot")))
          .append(". ");
    } else {
      text.append("Esperando jugadores. ");
    }
    if (livePots != null) {
      if (livePots.partitioned()) {
        for (CardPotBreakdown.Pot pot : livePots.pots) {
          text.append(pot.label()).append(", ")
              .append(ChipDisplay.amount(pot.amount))
              .append(" de importe bruto. ");
        }
      }
      if (livePots.uncalledAmount > 0) {
        text.append("Por devolver, ")
            .append(ChipDisplay.amount(livePots.uncalledAmount)).append(". ");
      }
      if (showOwnPotAmount()) {
        text.append("Ahora disputas ")
            .append(ChipDisplay.amount(livePots.myEligibleAmount))
            .append(" de importe bruto. ");
        if (livePots.myUncalledAmount > 0) {
          text.append("Tu devolución actual, ")
              .append(ChipDisplay.amount(livePots.myUncalledAmount))
              .append(". ");
        }
      }
    }
    JSONArray board = array(room, "board");
    for (int i = 0; hasHand && i < board.length(); i++)
      text.append(cardLabel(board.optJSONObject(i))).append(". ");
    JSONArray players = array(room, "players");
    for (int i = 0; i < players.length(); i++) {
      JSONObject player = players.optJSONObject(i);
      if (player != null)
        text.append(player.optString("name")).append(", ")
            .append(ChipDisplay.amount(player.optLong("chips")))
            .append(". ");
    }
    // The own caption is kept from whichever seat returns a non-empty one; the public captions are
    // stored for all six seats, including empty seats.
    ownHandRank = "";
    for (int s = 0; s < handRanks.length; s++) {
      JSONObject player = player(s);
      String own = HandHighlight.ownCaption(room, player);
      if (!own.isEmpty()) ownHandRank = own;
      handRanks[s] = HandHighlight.publicCaption(room, player);
    }
    if (!previewOnly && !ownHandRank.isEmpty()) {
      text.append("Tu jugada: ").append(ownHandRank).append(". ");
    }
    tableDescription = text.toString();
    setContentDescription(tableDescription);
  }

  /**
   * Never returns null: a null object, a missing key or a non-array value yields a new empty
   * array, so callers loop without checks.
   */
  private static JSONArray array(JSONObject object, String name) {
    JSONArray value = object == null ? null : object.optJSONArray(name);
    return value == null ? new JSONArray() : value;
  }

  private static String suit(String value) {
    // Any suit code other than H, D or C, including an empty one, is shown as a spade.
    return value.equals("H") ? "♥" : value.equals("D") ? "♦"
        : value.equals("C") ? "♣" : "♠";
  }

  /**
   * Spoken label of a card; a null entry stands for a face-down card.
   */
  private static String cardLabel(JSONObject card) {
    if (card == null) return "Carta tapada";
    return card.optString("rank") + " " + suit(card.optString("suit"));
  }

  /**
   * Turns a room into the public model the presentation planner compares. Without a hand, phase,
   * pot, board, bets, folds and cards all read as empty, so the waiting table plans no motion.
   */
  private static TablePresentation.State publicState(JSONObject room) {
    boolean hasHand = TablePreviewProjection.hasHand(room);
    GameVariant variant = SnapshotRules.variant(room);
    TablePresentation.State state = new TablePresentation.State();
    state.variant = variant.id;
    state.gameRulesVersion = room.optInt("gameRulesVersion", 1);
    state.privateCards = variant.privateCards;
    state.communityCards = variant.communityCards;
    state.id = room.optString("id");
    state.version = room.optLong("version");
    state.hand = room.optLong("handNumber");
    state.phase = hasHand ? room.optString("phase") : "waiting";
    state.pot = hasHand ? room.optLong("pot") : 0;
    state.startedAt = room.optLong("handStartedAt");
    // Board count is capped at the variant's community cards.
    state.boardCount = hasHand ? Math.min(state.communityCards, array(room, "board").length()) : 0;
    JSONArray players = array(room, "players");
    for (int i = 0; i < players.length(); i++) {
      JSONObject source = players.optJSONObject(i);
      if (source == null) continue;
      int seat = source.optInt("seat", -1);
      if (seat < 0 || seat >= 6) continue;
      TablePresentation.Player player = new TablePresentation.Player();
      player.id = source.optString("id");
      player.seat = seat;
      player.chips = source.optLong("chips");
      player.bet = hasHand ? source.optLong("bet") : 0;
      player.folded = hasHand && source.optBoolean("folded");
      player.sittingOut = source.optBoolean("sittingOut")
          || source.optBoolean("paused");
      JSONArray cards = array(source, "cards");
      // Only non-null card entries set a face bit and an id. Cards [face, null, face] give
      // faceMask 0b101; the count is capped at the variant's private cards.
      player.cardCount = hasHand ? Math.min(state.privateCards, cards.length()) : 0;
      for (int c = 0; c < player.cardCount; c++) {
        if (cards.optJSONObject(c) == null) {
          continue;
        }
        player.faceMask |= 1 << c;
        player.cardIds[c] = key(cards.optJSONObject(c));
      }
      // Public draw counts are read only for rules version 2; any exception while reading leaves
      // the counts at zero.
      if (hasHand && state.gameRulesVersion == 2) {
        try {
          JSONArray history = TablePreviewProjection.publicDrawCounts(source,
              variant.maxDrawCards, variant.drawRounds);
          for (int h = 0; h < history.length(); h++) {
            JSONObject item = history.optJSONObject(h);
            player.drawCounts[item.optInt("round")] = item.optInt("count");
          }
        } catch (Exception ignored) {}
      }
      if (hasHand && player.id.equals(room.optString("meId"))) {
        // Own draw changes: keep the exchanged slots per round; any invalid or repeated slot drops the round.
        state.ownSeat = seat;
        JSONArray exchanges = array(source, "drawChanges");
        for (int e = 0; e < exchanges.length(); e++) {
          JSONObject item = exchanges.optJSONObject(e);
          if (item == null) continue;
          int round = item.optInt("round", -1);
          JSONArray indices = array(item, "indices");
          // A round outside the stored rounds, or one listing more slots than the variant may
          // draw, is skipped whole.
          if (round < 0 || round >= player.drawSlots.length
              || indices.length() > variant.maxDrawCards) continue;
          int[] slots = new int[indices.length()];
          int used = 0;
          for (int j = 0; j < slots.length; j++) {
            int index = indices.optInt(j, -1);
            int bit = 1 << index;
            // A slot outside the private cards, or one already listed, drops the whole round:
            // indices [0, 0] fail on the second 0 because bit 1 is already in used.
            if (index < 0 || index >= state.privateCards || (used & bit) != 0) {
              slots = null;
              break;
            }
            slots[j] = index;
            used |= bit;
          }
          if (slots == null) continue;
          player.drawSlots[round] = slots;
          player.drawEventIds[round] = item.optLong("eventId");
          JSONArray gained = array(item, "cards");
          // Gained card ids are stored only when their count matches the slots, so slot j pairs
          // with gained card j.
          if (gained.length() == slots.length) {
            String[] gainedIds = new String[slots.length];
            for (int j = 0; j < gainedIds.length; j++) {
              gainedIds[j] = key(gained.optJSONObject(j));
            }
            player.drawCardIds[round] = gainedIds;
          }
        }
      }
      state.players[seat] = player;
      // The dealer seat is set only during a hand.
      if (hasHand && player.id.equals(room.optString("dealerId"))) state.dealerSeat = seat;
    }
    // Without a hand no events are read, so nothing is animated from stale events.
    JSONArray sourceEvents = hasHand ? array(room, "events") : new JSONArray();
    JSONArray sharedBoard = array(room, "board");
    for (int i = 0; i < sourceEvents.length(); i++) {
      JSONObject source = sourceEvents.optJSONObject(i);
      if (source == null) continue;
      TablePresentation.Event event = new TablePresentation.Event();
      event.id = source.optLong("id");
      event.at = source.optLong("at");
      event.hand = source.optLong("handNumber");
      event.type = source.optString("type");
      event.action = source.optString("action");
      event.seat = source.optInt("seat", -1);
      event.round = source.optInt("round", -1);
      // For draw choices the amount carries the number of cards chosen.
      event.amount = source.optString("type").equals("draw-choice")
          ? source.optLong("count") : source.optLong("amount");
      event.total = source.optLong("total");
      // -1 marks an event without a pot value.
      event.pot = source.has("pot") ? source.optLong("pot") : -1;
      // The count must be a whole number no greater than the variant's maximum draw, and the round
      // must be whole and below the number of draw rounds.
      if (event.type.equals("draw-choice")) {
        // Skip draw choices whose count or round is not a valid integer for this variant.
        if (!SnapshotRules.integer(source.opt("count"), 0L)
            || event.amount > variant.maxDrawCards
            || !SnapshotRules.integer(source.opt("round"), 0L)
            || event.round >= variant.drawRounds) continue;
      }
      // "street" is 1-based; the event is tied to a board index only when the board card at that
      // position has the event's card id.
      int street = source.optInt("street") - 1;
      if (street >= 0 && street < sharedBoard.length() && sharedBoard.optJSONObject(street) != null
          && sharedBoard.optJSONObject(street).optString("id").equals(source.optString("cardId")))
        event.index = street;
      state.events.add(event);
    }
    // Only a hand in progress or finished has a result to read.
    JSONObject result = hasHand ? room.optJSONObject("result") : null;
    HashSet<String> potWinners = new HashSet<>();
    long grossPots = 0;
    JSONArray pots = array(result, "pots");
    for (int i = 0; i < pots.length(); i++) {
      JSONObject pot = pots.optJSONObject(i);
      if (pot == null) continue;
      // Negative amounts count as zero; grossAmount wins over amount when present.
      long gross = Math.max(0, pot.has("grossAmount")
          ? pot.optLong("grossAmount") : pot.optLong("amount"));
      // Saturates at Long.MAX_VALUE instead of wrapping when the pots add up past it.
      grossPots = grossPots > Long.MAX_VALUE - gross ? Long.MAX_VALUE : grossPots + gross;
      // Refund pots contribute to the gross total but never make anyone a winner.
      if (!pot.optString("kind").equals("refund")) {
        JSONArray ids = array(pot, "winnerIds");
        for (int j = 0; j < ids.length(); j++) {
          potWinners.add(ids.optString(j));
        }
      }
    }
    // On a finished hand with pots, the pot shown becomes their gross sum.
    if (result != null && state.phase.equals("finished") && pots.length() > 0) {
      state.pot = grossPots;
    }
    JSONArray winners = array(result, "winners");
    for (int i = 0; i < winners.length(); i++) {
      JSONObject winner = winners.optJSONObject(i);
      if (winner == null) continue;
      String id = winner.optString("playerId");
      // When any pot lists winners, a result winner missing from those lists is not marked.
      // Negative awards count as zero.
      for (TablePresentation.Player player : state.players) {
        if (player == null || !player.id.equals(id) ||
            (!potWinners.isEmpty() && !potWinners.contains(id))) continue;
        state.winners[player.seat] = true;
        state.awards[player.seat] = Math.max(0, winner.optLong("amount"));
      }
    }
    return state;
  }

  /**
   * Winning cards are highlighted only outside preview and only at a finished showdown whose board
   * holds exactly the variant's community card count.
   */
  private void markWinningCards() {
    winningCards.clear();
    JSONObject result = room.optJSONObject("result");
    JSONArray board = array(room, "board");
    // Winning cards are marked only for a finished showdown with a complete board.
    if (previewOnly || !room.optString("phase").equals("finished")
        || result == null || !result.optString("reason").equals("showdown")
        || board.length() != state.communityCards) return;
    JSONArray players = array(room, "players");
    for (int i = 0; i < players.length(); i++) {
      JSONObject player = players.optJSONObject(i);
      // Only players with a valid seat that the model marks as a winner, and holding exactly the
      // variant's private card count, add cards.
      if (player == null || player.optInt("seat", -1) < 0
          || player.optInt("seat", -1) >= 6
          || !state.winners[player.optInt("seat")]) continue;
      JSONArray cards = array(player, "cards");
      if (cards.length() != state.privateCards) continue;
      // The TRES_TRES variant asks HandHighlight for the cards authorized for that player; other
      // variants use the general primary cards.
      winningCards.addAll(SnapshotRules.variant(room) == GameVariant.TRES_TRES
          ? HandHighlight.authorizedPrimary(cards, board, room, player.optString("id"))
          : HandHighlight.primary(cards, board, room));
    }
  }

  /**
   * Cards are identified by id when present, otherwise by rank followed by suit; null gives the
   * empty string.
   */
  private static String key(JSONObject card) {
    if (card == null) return "";
    return card.optString("id", card.optString("rank") + card.optString("suit"));
  }

    /**
     * Resets the shader first, since the shared paint may still carry a gradient from a previous
     * draw.
     */
    private void fill(Canvas canvas, RectF rect, float radius, int color) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /**
     * A vertical gradient from top to bottom of the rectangle; paint colour is set to opaque white
     * so the shader's colours show unchanged. The shader is cleared again afterwards.
     */
    private void gradient(Canvas canvas, RectF rect, float radius, int top, int bottom) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint); paint.setShader(null);
    }

    /**
     * Always centred on x, with a fresh sans-serif typeface; y is the baseline.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); paint.setColor(color); canvas.drawText(value, x, y, paint);
    }

    /**
     * Removes one character at a time until the text plus an ellipsis fits. It keeps at least one
     * character, so very narrow widths can still overflow.
     */
    private String fit(String value, float width, float size) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        if (paint.measureText(value) <= width) return value;
        while (value.length() > 1 && paint.measureText(value + "…") > width) value = value.substring(0, value.length() - 1);
        return value + "…";
    }

    /**
     * For the viewer the " · tú" suffix is always kept whole and the name is shortened in the
     * space that remains.
     */
    private String seatLabel(String name, boolean self, float width, float size) {
        if (!self) return fit(name, width, size);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        return fit(name, width - paint.measureText(" · tú"), size) + " · tú";
    }


    // Recomputes the proximity-aware seat order only when the room, viewer, players or base layout change.
    private int[] nearbyVisual(int self, int limit) {
        // Recomputes the seat order only when the room id, viewer seat, seated user ids or base
        // layout positions change; otherwise the cached order is returned.
        JSONObject current = room;
        String id = current == null ? "" : current.optString("id");
        String[] users = new String[6];
        int[] base = new int[6];
        for (int seat = 0; seat < 6; seat++) {
            JSONObject player = player(seat);
            if (player != null) users[seat] = player.optString("userId", player.optString("id"));
            // The base positions use no viewer (-1), so they depend only on the seat limit.
            base[seat] = TableLayout.visualSeat(seat, -1, limit);
        }
        if (!nearbyRoom.equals(id) || nearbyViewer != self
                || !Arrays.equals(nearbyUsers, users)
                || !Arrays.equals(nearbyBase, base)) {
            nearbyRoom = id; nearbyUsers = users; nearbyBase = base; nearbyViewer = self;
            // sequence holds each seat's index in the player list; empty seats keep
            // Long.MAX_VALUE, which orders them last.
            long[] sequence = new long[6];
            Arrays.fill(sequence, Long.MAX_VALUE);
            JSONArray players = current == null ? new JSONArray() : array(current, "players");
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                int seat = player == null ? -1 : player.optInt("seat", -1);
                if (seat >= 0 && seat < 6) sequence[seat] = index;
            }
            // Seats are ordered with a pair placed opposite each other, then rotated so the
            // viewer's seat lands at the bottom position.
            nearbyVisual = NearbySeatPresentation.rotateToBottom(
                    NearbySeatPresentation.orderedWithOppositePair(
                            base, sequence, 6, 1), self, 6);
        }
        return nearbyVisual;
    }

    /**
     * Draws a link between the name labels of each pair of nearby players. A pair whose user id is
     * not seated is skipped; nearbyUsers is filled by nearbyVisual during geometry().
     */
    private void drawNearby(Canvas canvas) {
        TableLocationAdvisory.Snapshot value = proximity;
        if (value == null || nearbyUsers == null) return;
        for (TableLocationAdvisory.Pair pair : value.nearby) {
            int first = NearbySeatPresentation.index(nearbyUsers, pair.first);
            int second = NearbySeatPresentation.index(nearbyUsers, pair.second);
            if (first < 0 || second < 0) continue;
            TableLayout.Bounds a = layout.playerLabel(visualSeats[first]),
                    b = layout.playerLabel(visualSeats[second]);
            nearbyLink.draw(canvas, a.centerX(), a.centerY(), b.centerX(), b.centerY(), unit);
        }
    }

    /**
     * Rebuilds the layout only when size, density or the key of variant, action overlay and result
     * presentation changes, then maps each logical seat onto a layout position for the given
     * viewer. viewerSeat is -1 for a spectator. Every seat painter relies on the arrays filled
     * here, so onDraw runs it first.
     */
    private void geometry(float w, float h, int viewerSeat) {
        GameVariant variant = SnapshotRules.variant(room);
        float density = getResources().getDisplayMetrics().density;
        String variantKey = variant.id + ":" + actionOverlay + ":"+showingResult();
        if (layout == null || layout.width != w || layout.height != h || layout.density() != density || !layoutVariant.equals(variantKey)) {
            layout = new TableLayout(w, h, density, variant.privateCards, variant.communityCards, actionOverlay); layout.setResultPresentation(showingResult()); layoutVariant = variantKey;
        }
        // Board, deck and pot positions come from the first board slot and the layout's deck and
        // pot stack.
        unit = layout.unit; boardTop = layout.board[0].top; boardW = layout.board[0].width(); boardH = layout.board[0].height(); deckX = layout.deck.centerX(); deckY = layout.deck.centerY(); potX = layout.potStack.centerX(); potY = layout.potStack.centerY();
        // Own card sizes come from the bottom position and other players' sizes from position 1.
        ownW = layout.seats[0].cards[0].width(); ownH = layout.seats[0].cards[0].height(); otherW = layout.seats[1].cards[0].width(); otherH = layout.seats[1].cards[0].height();
        // Without a room all six seats are laid out.
        int limit = room == null ? 6 : seatLimit(); int[] visual = nearbyVisual(viewerSeat, limit);
        // Per logical seat: layout position, seat slot, name anchor, avatar centre as fraction of
        // the view, and tap target. The nearby order wins when present; the plain visual seat is
        // the fallback.
        for (int seat = 0; seat < 6; seat++) { int position = visual == null ? TableLayout.visualSeat(seat, viewerSeat, limit) : visual[seat]; visualSeats[seat] = position; TableLayout.Seat slot = seatLayout[seat] = layout.seats[position]; seatX[seat] = slot.name.centerX(); nameY[seat] = slot.name.top; points[position][0] = slot.avatar.centerX() / w; points[position][1] = slot.avatar.centerY() / h; targets[seat].set(rect(layout.seatTarget(position))); }
    }

    /**
     * Copies a layout rectangle into a new RectF each call, so callers may change the result
     * freely.
     */
    private static RectF rect(TableLayout.Bounds bounds) { return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom); }

    /**
     * The dark floor colour is fixed; the light one comes from the app palette.
     */
    private void floor(Canvas canvas, float w, float h) { paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setColor(darkSurface ? 0xFF131F17 : AppPalette.of(false).page); canvas.drawRect(0, 0, w, h, paint); }

    /**
     * Paints shadow, wooden rail, inner wood band with hatching, felt with texture and ornaments,
     * felt edge lines, and the variant label.
     */
    private void tabletop(Canvas canvas, float w, float h) {
        // The rim is 17 units but never more than 6.2% of the height; the wood band is 5 units or
        // 30% of the rim, whichever is smaller.
        RectF table = rect(layout.table); float rim = Math.min(17f * unit, h * .062f), radiusX = layout.railRadiusX(), radiusY = layout.railRadiusY(), line = Math.min(5f * unit, rim * .3f);
        paint.setColor(darkSurface ? 0x63000000 : 0x3819251D); canvas.drawRoundRect(new RectF(table.left - unit, table.top + 4f * unit, table.right + unit, table.bottom + 6f * unit), radiusX, radiusY, paint);
        paint.setColor(0xFFFFFFFF); paint.setShader(new LinearGradient(table.left, table.top, table.right, table.bottom, new int[]{0xFF957354, 0xFF604433, 0xFF795539, 0xFF463324, 0xFF705138}, new float[]{0f, .22f, .55f, .75f, 1f}, Shader.TileMode.CLAMP)); canvas.drawRoundRect(table, radiusX, radiusY, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit); paint.setColor(0x68D2A779); canvas.drawRoundRect(table, radiusX, radiusY, paint); paint.setStyle(Paint.Style.FILL);
        // Inner corner radii shrink by the band width but never below 1, so the path stays valid
        // on small tables.
        RectF wood = new RectF(table); wood.inset(line, line); Path woodPath = new Path(); woodPath.addRoundRect(wood, Math.max(1f, radiusX - line), Math.max(1f, radiusY - line), Path.Direction.CW);
        paint.setColor(0xFFFFFFFF); paint.setShader(new LinearGradient(wood.left, wood.top, wood.right, wood.bottom, new int[]{0xFF43463B, 0xFF34372D, 0xFF252A21, 0xFF3C4032}, new float[]{0f, .25f, .7f, 1f}, Shader.TileMode.CLAMP)); canvas.drawPath(woodPath, paint); paint.setShader(null);
        // Diagonal hatching is clipped to the wood path so it never spills onto the felt.
        canvas.save(); canvas.clipPath(woodPath); paint.setColor(0x08FCF6E2); paint.setStrokeWidth(unit * .55f); float step = unit * 3.2f; for (float x = wood.left - wood.height() * .68f; x < wood.right; x += step) canvas.drawLine(x, wood.bottom, x + wood.height() * .68f, wood.top, paint); canvas.restore();
        RectF felt = new RectF(table); felt.inset(rim, rim); float feltX = Math.max(1f, radiusX - rim), feltY = Math.max(1f, radiusY - rim); Path feltPath = new Path(); feltPath.addRoundRect(felt, feltX, feltY, Path.Direction.CW);
        paint.setColor(0xFFFFFFFF); paint.setShader(new RadialGradient(felt.centerX(), felt.top + felt.height() * .40f, Math.max(felt.width() * .62f, felt.height() * .62f), new int[]{0xFF2A543E, 0xFF204A36, 0xFF1C4432, 0xFF143627}, new float[]{0f, .4f, .69f, 1f}, Shader.TileMode.CLAMP)); canvas.drawPath(feltPath, paint); paint.setShader(null);
        // Fine diagonal and almost horizontal lines give the felt texture, then suits and
        // ornaments are drawn inside the same clip.
        canvas.save(); canvas.clipPath(feltPath); paint.setColor(0x08202824); paint.setStrokeWidth(unit * .45f); float diagonal = felt.height() * .24f, spacing = unit * 3.8f; for (float x = felt.left - diagonal; x < felt.right; x += spacing) canvas.drawLine(x, felt.top, x + diagonal, felt.bottom, paint); paint.setColor(0x05C3C694); for (float y = felt.top; y < felt.bottom; y += unit * 4.3f) canvas.drawLine(felt.left, y, felt.right, y + felt.width() * .027f, paint); drawFeltSuits(canvas, felt); drawFeltOrnaments(canvas, felt); canvas.restore();
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 1.35f); paint.setColor(0xAF0D2118); canvas.drawPath(feltPath, paint); float inner = Math.min(unit * 10f, rim * .65f); RectF innerRect = new RectF(felt); innerRect.inset(inner, inner); paint.setStrokeWidth(unit * .85f); paint.setColor(0x53C0C59A); canvas.drawRoundRect(innerRect, Math.max(1f, feltX - inner), Math.max(1f, feltY - inner), paint); paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(TABLE_BRAND); paint.setTextAlign(Paint.Align.CENTER); float textSize = Math.min(27f * unit, w * .075f), cx = felt.centerX(), cy = h * .670f;
        // On a portrait table the label sits midway between board and own hand, at most 54% of
        // that gap tall.
        if (layout.portraitTable) { float boardBottom = layout.board[0].bottom, handTop = layout.seats[0].cards[0].top; textSize = Math.min(textSize, (handTop - boardBottom) * .54f); cy = (boardBottom + handTop) / 2f + textSize * .30f; }
        else if (actionOverlay) { cx = felt.left + felt.width() * .730f; cy = felt.top + felt.height() * .470f; }
        // The label and its flourishes are skipped when the text would be under 8 units.
        // classicSurfaceLabel, when set, replaces the variant label.
        if (textSize >= unit * 8f) { drawFeltFlourish(canvas, cx, cy - textSize * 1.12f, textSize * 3.4f); drawFeltFlourish(canvas, cx, cy + textSize * .64f, textSize * 2.4f); paint.setTextSize(textSize); paint.setColor(0x8BD6DEBA); canvas.drawText(classicSurfaceLabel == null ? SnapshotRules.variant(room).label : classicSurfaceLabel, cx, cy, paint); }
    }

    private void drawFeltOrnaments(Canvas canvas, RectF felt) {
        // Ornament size is 23% of the felt width, capped at 78 units.
        float motif = Math.min(felt.width() * .230f, 78f * unit), inset = felt.width() * .100f;
        // Each side gets a flourish near the top and near the bottom, rotated 42 degrees in
        // opposite senses; restoreToCount undoes each translate and rotate.
        for (int column : new int[]{-1, 1}) { int save = canvas.save(); canvas.translate(column < 0 ? felt.left + inset : felt.right - inset, felt.top + felt.height() * .105f); canvas.rotate(column < 0 ? -42f : 42f); drawFeltFlourish(canvas, 0f, 0f, motif); canvas.restoreToCount(save); save = canvas.save(); canvas.translate(column < 0 ? felt.left + inset : felt.right - inset, felt.bottom - felt.height() * .075f); canvas.rotate(column < 0 ? 42f : -42f); drawFeltFlourish(canvas, 0f, 0f, motif); canvas.restoreToCount(save); }
        // The suit plaques sit a little lower on portrait tables.
        float plaque = Math.min(14f * unit, felt.width() * .046f), plaqueY = felt.top + felt.height() * (layout.portraitTable ? .205f : .170f); String[] suits = {"S", "H", "D", "C"};
        // Four plaques fanned 15 degrees apart around the centre, each with an "A" and a suit.
        for (int i = 0; i < suits.length; i++) { int save = canvas.save(); canvas.translate(felt.centerX() + (i - 1.5f) * plaque * 1.04f, plaqueY); canvas.rotate((i - 1.5f) * 15f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * .55f); paint.setColor(0x9ACBA45D); canvas.drawRoundRect(new RectF(-plaque * .65f, -plaque, plaque * .65f, plaque), unit * 1.5f, unit * 1.5f, paint); text(canvas, "A", -plaque * .32f, -plaque * .42f, plaque * .48f, 0x9ACBA45D, false); drawFeltSuit(canvas, suits[i], 0f, plaque * .30f, plaque * .30f); canvas.restoreToCount(save); }
        float littleY = felt.bottom - felt.height() * .025f, little = Math.min(6.5f * unit, felt.width() * .022f); for (int i = 0; i < suits.length; i++) drawFeltSuit(canvas, suits[i], felt.centerX() + (i - 1.5f) * little * 2.7f, littleY, little); paint.setStyle(Paint.Style.FILL);
    }

    private void drawFeltFlourish(Canvas canvas, float cx, float cy, float scale) {
        // The path is in unit coordinates scaled by scale, so the stroke width is divided by scale
        // to stay about 0.65 units on screen, with a floor of 0.004 in path units.
        int save = canvas.save(); canvas.translate(cx, cy); canvas.scale(scale, scale); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(.004f, unit * .65f / scale)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0x93CBA45D);
        // The curl is drawn once per side, mirrored by a negative x scale.
        for (int side : new int[]{-1, 1}) { int mirror = canvas.save(); canvas.scale(side, 1f); Path curl = new Path(); curl.moveTo(.05f, 0f); curl.cubicTo(.17f, -.075f, .25f, .075f, .37f, .028f); curl.cubicTo(.51f, -.028f, .50f, -.11f, .435f, -.10f); curl.cubicTo(.38f, -.095f, .41f, -.025f, .445f, -.058f); curl.moveTo(.14f, -.012f); curl.cubicTo(.21f, -.14f, .31f, -.11f, .35f, -.07f); curl.moveTo(.10f, .015f); curl.cubicTo(.14f, .12f, .19f, .09f, .17f, .045f); canvas.drawPath(curl, paint); canvas.restoreToCount(mirror); }
        Path heart = new Path(); heart.moveTo(0f, -.09f); heart.cubicTo(-.07f, -.03f, -.025f, .015f, 0f, .04f); heart.cubicTo(.025f, .015f, .07f, -.03f, 0f, -.09f); heart.moveTo(0f, .055f); heart.lineTo(0f, .10f); canvas.drawPath(heart, paint); paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL); canvas.restoreToCount(save);
    }

    private void drawFeltSuits(Canvas canvas, RectF felt) {
        // The four large suits sit in two columns, 40 units in from the edges but at most 14.2% of
        // the felt width.
        float columnX = Math.min(40f * unit, felt.width() * .142f), rowY = Math.min(11f * unit, felt.height() * .065f);
        float upperY = felt.top + felt.height() * .292f, lowerY = felt.top + felt.height() * .665f; drawFeltSuit(canvas, "S", felt.left + columnX, upperY, rowY); drawFeltSuit(canvas, "H", felt.right - columnX, upperY, rowY); drawFeltSuit(canvas, "D", felt.left + columnX, lowerY, rowY); drawFeltSuit(canvas, "C", felt.right - columnX, lowerY, rowY);
    }

    private void drawFeltSuit(Canvas canvas, String suit, float cx, float cy, float size) {
        // Spade and heart share the heart outline, and the spade is turned upside down when drawn.
        // The club is three unioned circles; arrow-form cases never fall through.
        Path shape = new Path(); switch (suit) { case "S", "H" -> { shape.moveTo(0f, .93f); shape.cubicTo(-.27f, .62f, -1f, .16f, -1f, -.27f); shape.cubicTo(-1f, -.86f, -.39f, -.97f, 0f, -.48f); shape.cubicTo(.39f, -.97f, 1f, -.86f, 1f, -.27f); shape.cubicTo(1f, .16f, .27f, .62f, 0f, .93f); shape.close(); } case "D" -> { shape.moveTo(0f, -1f); shape.lineTo(.72f, 0f); shape.lineTo(0f, 1f); shape.lineTo(-.72f, 0f); shape.close(); } default -> { shape.addCircle(0f, -.48f, .43f, Path.Direction.CW); Path low = new Path(); low.addCircle(-.44f, .13f, .43f, Path.Direction.CW); low.addCircle(.44f, .13f, .43f, Path.Direction.CW); shape.op(low, Path.Op.UNION); } }
        // The shape is drawn in unit coordinates scaled by size; a spade and a club also get a
        // stem line and a foot.
        int save = canvas.save(); canvas.translate(cx, cy); canvas.scale(size, size); if (suit.equals("S")) canvas.rotate(180f); paint.setStyle(Paint.Style.FILL); paint.setColor(0x12D5BD88); canvas.drawPath(shape, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.06f); paint.setColor(0x9BCBA45D); canvas.drawPath(shape, paint); if (suit.equals("S")) { canvas.drawLine(0f, -.44f, 0f, -.89f, paint); canvas.drawLine(-.24f, -.89f, .24f, -.89f, paint); } else if (suit.equals("C")) { canvas.drawLine(0f, .40f, 0f, .87f, paint); canvas.drawLine(-.24f, .87f, .24f, .87f, paint); } paint.setStyle(Paint.Style.FILL); canvas.restoreToCount(save);
    }

    /**
     * Draws only the empty table surface for another caller. A label change drops the cache so the
     * new label is baked in.
     */
    void drawClassicSurface(Canvas canvas, int width, int height, String label) {
        if (width <= 0 || height <= 0) return;
        if (!TextUtils.equals(classicSurfaceLabel, label)) {
            classicSurfaceLabel = label;
            feltCache = null;
        }
        // -1 lays out seats as for a spectator.
        geometry(width, height, -1);
        tabletopCached(canvas, width, height);
    }

    private void tabletopCached(Canvas canvas, int width, int height) {
        // The cached felt is rebuilt when the size, layout variant or scale changes.
        String variant = layoutVariant + ":" + unit;
        // The cache key joins the layout key with unit, so a new variant, overlay, result state or
        // scale rebuilds the bitmap.
        if (feltCache == null || feltCache.getWidth() != width || feltCache.getHeight() != height
                || !feltCacheVariant.equals(variant)) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Density-independent, so drawBitmap does not rescale the pre-rendered pixels.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            Canvas cacheCanvas = new Canvas(bitmap);
            floor(cacheCanvas, width, height);
            tabletop(cacheCanvas, width, height);
            feltCache = bitmap;
            feltCacheVariant = variant;
        }
        // Reset the shared paint so no leftover shader or alpha tints the bitmap.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(feltCache, 0, 0, paint);
    }

    /** @return true only for a finished hand that still has a result to show. */
    private boolean showingResult() {
        // Preview mode never shows a result.
        return !previewOnly && room != null
                && room.optString("phase").equals("finished") && room.optJSONObject("result") != null;
    }

    private TableLayout.Bounds displayedBoardCard(int i) {
        // Finished hands move board cards to the result layout.
        return showingResult() ? layout.resultBoardCard(i) : layout.board[i];
    }

    /**
     * Recomputes which result cards are face up and where each seat's revealed hand sits,
     * only when the room, size or display flags change.
     */
    private void arrangeRevealedHands() {
        // Cache key over room, viewer, version, hand, view size and the hidden, overlay and
        // preview flags; an unchanged key keeps the previous placement.
        String key = room.optString("id") + ':' + room.optString("meId") + ':' + room.optLong("version")
                + ':' + room.optLong("handNumber") + ':' + getWidth() + ':' + getHeight()
                + ':' + ownCardsHidden + ':' + actionOverlay + ':' + previewOnly;
        if (key.equals(revealLayoutKey)) return;
        revealLayoutKey = key;
        Arrays.fill(revealedSlots, 0);
        // Cleared before the result check, so outside a result every seat has no revealed hand and
        // no revealed slots.
        revealedHands = new TableLayout.Bounds[6][];
        if (!showingResult()) return;
        int[] counts = new int[6];
        for (int i = 0; i < 6; i++) {
            JSONObject owner = player(i);
            TableLayout.Seat seat = seatLayout[i];
            int visualSeat = visualSeats[i];
            if (owner == null) continue;
            // The viewer's own cards are not revealed here while they are hidden.
            boolean local = ownCardsHidden && owner.optString("id").equals(room.optString("meId"));
            JSONArray displayed = array(owner, "cards");
            TablePresentation.Player model = this.state == null ? null : this.state.players[i];
            // Without a model entry for the seat, no slot is revealed.
            if (!local && model != null) {
                // Bit mask of the card slots the player chose to show.
                JSONArray shown = array(owner, "shownIndices");
                int shownMask = 0;
                for (int index = 0; index < shown.length(); index++) {
                    int slot = shown.optInt(index, -1);
                    // Slots outside the seat's card count are ignored. shownIndices [0, 2] gives
                    // the mask 0b101.
                    if (slot >= 0 && slot < seat.cards.length) shownMask |= 1 << slot;
                }
                // The viewer sees every own card with a face; for others TablePresentation
                // combines faces, shown slots and the folded and sitting-out flags.
                revealedSlots[i] = owner.optString("id").equals(room.optString("meId"))
                        ? model.faceMask : TablePresentation.resultFaceMask(
                        model.faceMask, shownMask, owner.optBoolean("folded"),
                        owner.optBoolean("sittingOut"));
            }
            // Counts are stored per layout position because placeRevealedHands works in positions;
            // the loop below maps them back to logical seats.
            counts[visualSeat] = Math.min(seat.cards.length, displayed.length());
        }
        TableLayout.Bounds[][] byGeographicSeat = layout.placeRevealedHands(counts);
        for (int i = 0; i < 6; i++) revealedHands[i] = byGeographicSeat[visualSeats[i]];
    }

    /**
     * A face shows once the card has fully arrived, its flip is at least 70% done, and it is not
     * still the card being replaced.
     */
    private boolean revealedFaceReady(TablePresentation.Frame frame, int seat, int slot) {
        return frame.cardProgress[seat][slot] >= 1
                && frame.faceProgress[seat][slot] >= .7f
                && !frame.previousCard[seat][slot];
    }

    private void drawRevealedHands(Canvas canvas, TablePresentation.Frame frame) {
        for (int i = 0; i < 6; i++) {
            TableLayout.Bounds[] bounds = revealedHands[i];
            long now = SystemClock.uptimeMillis();
            // Skipped while that seat's cards are still being exchanged; drawSeat draws them in
            // the row meanwhile.
            if (bounds == null || presentation.changingCards(i, now - animationStart)) continue;
            JSONArray cards = array(player(i), "cards");
            for (int c = 0; c < Math.min(cards.length(), bounds.length); c++) {
                TableLayout.Bounds slot = bounds[c];
                // Slots without a revealed bit draw as card backs.
                JSONObject card = (revealedSlots[i] & (1 << c)) == 0 ? null : cards.optJSONObject(c);
                // A face is drawn only once the card has landed and turned; otherwise its back.
                boolean cardReady = card != null && revealedFaceReady(frame, i, c);
                card(canvas, cardReady ? card : null, slot.left, slot.top, slot.width(), slot.height(),
                        !cardReady, false, 1f,
                        cardReady && frame.winner && state.winners[i] && winningCards.contains(key(card)),
                        false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the table-sized cached bitmap.
        feltCache = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;

        // The local player's seat, or -1 for a spectator.
        JSONArray roster = array(room, "players");
        // -1 when no player entry matches meId; without a room the roster is empty and the loop
        // does nothing.
        int seat = -1;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject candidate = roster.optJSONObject(i);
            if (candidate != null && candidate.optString("id").equals(room.optString("meId")))
                seat = candidate.optInt("seat");
        }
        // Geometry and felt are drawn even without a room, so the empty table shows behind the
        // placeholder.
        geometry(width, height, seat);
        tabletopCached(canvas, (int) width, (int) height);
        // Until a snapshot arrives only the prompt to pick a table is shown.
        if (room == null || presentation == null) {
            text(canvas, "Elige una mesa para mirar o jugar", width * .5f, height * .48f,
                    14 * unit, 0xffdce6d7, false);
            return;
        }
        advanceAuthorizedPresentation();

        long now = SystemClock.uptimeMillis();
        long elapsed = now - animationStart;
        TablePresentation.Frame frame = presentationFrame();
        List<CardChipMotion.Flight> chips = chipMotion.active(now);
        // The listener runs once per frame in which any flight reached the pot.
        if (chipMotion.consumePotArrivals(now) > 0 && potArrivalListener != null) {
            potArrivalListener.run();
        }
        // Flights are staged against this frame so their amounts match what the seats and pot
        // show.
        CardChipMotion.stage(chips, room, state, frame, now);

        // Once the own card exchange has finished, clear its discard state and release the actions.
        if (exchangeWasVisible && !isChangingOwnCards()) {
            exchangeWasVisible = false;
            discardOrigins(null);
            coveredOutgoingFaces.clear();
            if (actionReady != null) post(actionReady);
        }
        arrangeRevealedHands();

        boolean hasHand = TablePreviewProjection.hasHand(room);
        // A spectator never squeezes; prepareSqueezeFrame also refreshes the squeeze timing and
        // its grab area.
        boolean ownSqueeze = seat >= 0 && prepareSqueezeFrame(frame, seat);
        boolean evaluated = !previewOnly && !ownHandRank.isEmpty();
        String caption = handCaption(hasHand, frame.winner);
        int captionColor = darkSurface ? (evaluated ? 0xffbdf5e5 : 0xffe3e9df)
                              : (evaluated ? 0xff21553f : 0xff43574b);
        text(canvas, fit(caption, layout.caption.width(), 11 * unit), layout.caption.centerX(),
                layout.caption.bottom - 2 * unit, 11 * unit, captionColor, evaluated);
        livePotArea.setEmpty();
        // Pots are drawn only while the frame shows a positive pot.
        boolean drewLivePot = hasHand && frame.pot > 0 && drawLivePots(canvas, frame.pot);
        // Without a usable live breakdown, a single total is shown instead.
        if (hasHand && frame.pot > 0 && !drewLivePot) drawTotalPot(canvas, frame.pot);
        // The deck card shows during a deal animation, except in authorized mode, and whenever the
        // plan shows the stock.
        if (hasHand && (presentation.deal && isAnimating() && !authorizedTurnPresentation ||
                presentation.showingStock(elapsed))) {
            card(canvas, null, deckX - 12 * unit, deckY - 17 * unit, 24 * unit, 34 * unit,
                    true, false, 1f, false, false);
        }
        JSONArray board = array(room, "board");
        // Board cards appear once they start opening or are revealing; the width scale never drops
        // below 3.5% so the flip never vanishes.
        for (int i = 0; hasHand && i < Math.min(layout.board.length, board.length()); i++) {
            TableLayout.Bounds slot = displayedBoardCard(i);
            JSONObject card = board.optJSONObject(i);
            float fold = frame.boardOpen[i];
            if (card == null || !(fold > 0 || frame.boardRevealing[i])) continue;
            card(canvas, card, slot.left, slot.top, slot.width(), slot.height(),
                    false, false, Math.max(.035f, fold),
                    frame.winner && winningCards.contains(key(card)), frame.winner);
        }

        // Portrait tables draw the pot's chip stack inside the total label instead.
        if (hasHand && frame.pot > 0 && !layout.portraitTable) chipStack(canvas, potX, potY, 6.5f * unit, 3);
        // Landscape tables draw empty chairs outside the felt.
        if (!layout.portraitTable) {
            drawEmptyChairs(canvas);
        }
        // shown collects the portrait variants already used, so each new player gets a variant not
        // yet on screen while one is free.
        int shown = 0;
        // The own draw requests are painted before the seats and the others' after them, so only
        // the others' requests lie on top of the seat drawings.
        if (hasHand && !showingResult() && seat >= 0 && state.players[seat] != null)
            drawRequests(canvas, seat, frame.drawCounts[seat]);
        for (int i = 0; i < 6; i++) {
            JSONObject owner = player(i);
            if (owner == null) {
                emptySeat(canvas, i);
                continue;
            }
            int variant = portraitVariant(owner.optString("userId", owner.optString("id")), shown);
            shown |= 1 << variant;
            drawSeat(canvas, owner, i, frame, ownSqueeze, variant);
        }
        drawNearby(canvas);
        if (hasHand && !showingResult()) {
            for (int i = 0; i < 6; i++)
                if (state.players[i] != null && i != seat) drawRequests(canvas, i, frame.drawCounts[i]);
        }
        drawRevealedHands(canvas, frame);
        drawHandRanks(canvas, frame, seat, board.length());
        // Discard and fold effects take the plan's elapsed time.
        drawEffects(canvas, elapsed);

        // Briefly float a "left" label above seats that were just vacated.
        if (!departedNames.isEmpty()) {
            // The "salió" labels fade and drift up over 350 ms; with reduced motion or afterwards
            // they are cleared.
            long age = SystemClock.uptimeMillis() - departureAt;
            if (age < 350 && !reduced) {
                for (int slot : departedNames.keySet()) {
                    if (slot < 0 || slot >= 6 || player(slot) != null) continue;
                    TableLayout.Seat left = seatLayout[slot];
                    // Alpha falls from 255 to 0 over the 350 ms: at an age of 175 ms it is (1 -
                    // 0.5) * 255, about 127.
                    text(canvas, fit(departedNames.get(slot) + " salió", left.name.width(), 10 * unit),
                            left.name.centerX(), left.name.bottom - 5 * unit - age * .015f * unit,
                            10 * unit, ((int) ((1 - age / 350f) * 255) << 24) | 0xd1c18d, false);
                }
                postInvalidateOnAnimation();
            } else {
                departedNames.clear();
            }
        }
        // Keep redrawing while the plan runs.
        if (isAnimating()) postInvalidateOnAnimation();
        if (ownSqueeze) drawSqueeze(canvas, seat);
        drawChipFlights(canvas, chips, now);
        // Plan sounds play only when the view is shown, not in preview and without reduced motion;
        // the listener is run once per sound.
        int cardSoundCount = cardSounds.consume(
                presentation, elapsed, isShown() && !previewOnly && !reduced, authorizedTurnPresentation);
        if (immediateCardSounds != null) {
            // Immediate sounds from a reduced-motion plan are consumed once and then dropped.
            cardSoundCount += cardSounds.consumeImmediate(
                    immediateCardSounds, isShown() && !previewOnly);
            immediateCardSounds = null;
        }
        if (cardMotionListener != null) {
            for (int i = 0; i < cardSoundCount; i++) cardMotionListener.run();
        }
        // Action readiness is signalled once per painted room version, after the presentation settles.
        if (!authorizedTurnPresentation && isAnimating()) return;

        // Reached only when the plan has settled or authorized mode is on.
        String id = room.optString("id");
        long version = room.optLong("version");
        long hand = room.optLong("handNumber");
        // The first fully painted frame of each room version records it and posts actionReady
        // outside the draw pass.
        if (!paintedRoom.equals(id) || paintedVersion != version || paintedHand != hand) {
            paintedRoom = id;
            paintedVersion = version;
            paintedHand = hand;
            // Posted so the listener runs outside the draw pass.
            if (actionReady != null) post(actionReady);
        }
    }

    /**
     * Landscape tables draw a single pill with "Bote total"; portrait tables draw a rounded plate
     * with a chip stack, a caption and a large amount.
     */
    private void drawTotalPot(Canvas canvas, long amount) {
        TableLayout.Bounds area = layout.potLabel;
        if (!layout.portraitTable) {
            RectF rect = rect(area);
            fill(canvas, rect, 9 * unit, 0xe2182e24);
            text(canvas, "Bote total · " + ChipDisplay.format(amount), area.centerX() + 8 * unit,
                    area.bottom - 5 * unit, 10 * unit, COPPER, true);
            return;
        }
        RectF rect = rect(area);
        fill(canvas, rect, 20 * unit, 0xff182e24);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        paint.setColor(0x949faa7a);
        canvas.drawRoundRect(rect, 20 * unit, 20 * unit, paint);
        paint.setStyle(Paint.Style.FILL);
        chipStack(canvas, potX, potY + 9 * unit, 6.5f * unit, 3);
        float center = area.centerX() + 10 * unit;
        text(canvas, "Bote total", center, area.top + 14 * unit, 10 * unit, IVORY, false);
        String value = ChipDisplay.format(amount);
        float requested = 17 * unit;
        paint.setTextSize(requested);
        // The amount shrinks to fit 80 units: text measuring 100 units at the requested size is
        // drawn at 80%.
        float scale = Math.min(1f, 80 * unit / Math.max(1f, paint.measureText(value)));
        text(canvas, value, center, area.bottom - 7 * unit, requested * scale,
                COPPER, true);
    }

    /** Draws bold text, scaled down so that it fits the given width. */
    private void drawFittedAmount(Canvas canvas, String text, float center, float y,
                                  float width, float requested, int color) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(requested);
        // Scales the requested size by width over measured width, never above 1; a text twice the
        // width is drawn at half size.
        requested *= Math.min(1f, Math.max(1f, width) / Math.max(1f, paint.measureText(text)));
        text(canvas, text, center, y, requested, color, true);
    }

    private boolean showOwnPotAmount() {
        // The own amount shows only for a personalized breakdown, outside preview, with a room.
        if (previewOnly || livePots == null || !livePots.personalized || room == null) return false;
        JSONArray players = array(room, "players");
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null || !player.optString("id").equals(room.optString("meId"))) continue;
            // Folded or sitting-out players never see it; otherwise it needs split pots, an
            // all-in, or fewer chips than the call.
            return !player.optBoolean("folded") && !player.optBoolean("sittingOut")
                    // Also shown for an all-in player or one who cannot cover the call.
                    && (livePots.partitioned() || player.optBoolean("allIn")
                    || player.optLong("chips") < room.optLong("toCall"));
        }
        return false;
    }

    /**
     * Draws every live pot as its own cell, plus the local player's share when relevant.
     *
     * @return false when no usable breakdown is available, so the caller draws the single total.
     */
    private boolean drawLivePots(Canvas canvas, long expectedTotal) {
        CardPotBreakdown pots = livePots;
        // A breakdown for a different total is stale.
        if (pots == null || pots.total != expectedTotal) return false;
        boolean own = showOwnPotAmount();
        // A single unsplit pot without an own share is left to the single total.
        if (!pots.partitioned() && !own) return false;
        // One row per pot plus one for an uncalled amount.
        int rows = pots.pots.size() + (pots.uncalledAmount > 0 ? 1 : 0);
        if (rows == 0) return false;

        // Summary lines for the local player's share go below the cells.
        int continuationRows = own ? (pots.myUncalledAmount > 0 ? 2 : 1) : 0;
        float central = layout.portraitTable ? getWidth() / 2f : layout.potLabel.centerX();
        float top;
        float laneBottom;
        float width;
        int columns = 2;

        if (layout.portraitTable) {
            // Between the top seat's bet and the board, as wide as the gap between the side seats allows.
            top = layout.seats[3].bet.bottom + 5 * unit;
            laneBottom = layout.board[0].top - 6 * unit;
            float gap = layout.seats[2].name.left - layout.seats[4].name.right;
            // Between 112 and 162 units wide, fitted to the gap between the side seats less 8
            // units.
            width = Math.min(162 * unit, Math.max(112 * unit, gap - 8 * unit));
        } else {
            // Between the board and the bottom seat's cards.
            top = layout.board[0].bottom + 5 * unit;
            laneBottom = layout.seats[0].cards[0].top - 5 * unit;
            // Up to 190 units, but 28 units narrower than the table at most.
            width = Math.min(190 * unit, layout.table.width() - 28 * unit);
        }
        // At least 36 units of height are assumed even if the lane is narrower.
        float availableHeight = Math.max(36 * unit, laneBottom - top);
        float summaryHeight = continuationRows * 11 * unit;
        // A single column when every row fits at full height, otherwise two.
        if (rows * 18 * unit + summaryHeight <= availableHeight) columns = 1;
        // Integer division before the float conversion: 5 rows in 2 columns give 3 grid rows.
        float gridRows = (rows + columns - 1) / columns;
        // Cell height is at most 21 units and never below 12.
        float cellHeight = Math.min(21 * unit, (availableHeight - summaryHeight) / gridRows);
        cellHeight = Math.max(12 * unit, cellHeight);

        float gridHeight = gridRows * cellHeight;
        float totalHeight = gridHeight + summaryHeight;
        // Centred on the anchor but kept 10 units inside both table edges.
        float left = Math.max(layout.table.left + 10 * unit,
                Math.min(central - width / 2f, layout.table.right - width - 10 * unit));
        if (layout.portraitTable) {
            // Bottom-aligned to the end of the lane.
            top = laneBottom - totalHeight;
        }
        // Records the drawn pot area for other callers.
        livePotArea.set(left, top, left + width, top + totalHeight);
        float cellWidth = width / columns;

        int index = 0;
        String me = room.optString("meId");
        for (CardPotBreakdown.Pot pot : pots.pots) {
            // Pots the viewer can win use the highlighted background.
            int background = pots.personalized && pot.eligible.contains(me) ? 0xff94f4ba : 0xffd7ead5;
            drawPotCell(canvas, pot.label(), pot.amount, index++, columns, left, top, cellWidth,
                    cellHeight, background);
        }
        if (pots.uncalledAmount > 0) {
            drawPotCell(canvas, "Por devolver", pots.uncalledAmount, index, columns, left, top,
                    cellWidth, cellHeight, 0xffc7d1c3);
        }
        // The summary starts 8 units below the grid.
        float detailY = top + gridHeight + 8 * unit;
        if (own) {
            drawPotSummary(canvas, "Ahora disputas · " + pots.myEligibleAmount, left + width / 2f, detailY, width,
                    0xff94f4ba);
            if (pots.myUncalledAmount > 0) {
                drawPotSummary(canvas, "Tu devolución · " + pots.myUncalledAmount,
                        left + width / 2f, detailY + 11 * unit, width, 0xffc7d1c3);
            }
        }
        return true;
    }

    private void drawPotSummary(
            Canvas canvas,
            String potText,
            float centerX,
            float centerY,
            float maxWidth,
            int color
    ) {
        // 8 units, scaled down only when the text is wider than maxWidth.
        float size = unit * 8f;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(size);
        float measuredWidth = paint.measureText(potText);
        if (measuredWidth > maxWidth) {
            size *= maxWidth / measuredWidth;
        }
        text(canvas, potText, centerX, centerY, size, color, true);
    }

    private void drawPotCell(
            Canvas canvas,
            String label,
            long amount,
            int index,
            int columns,
            float left,
            float topY,
            float cellWidth,
            float cellHeight,
            int color
    ) {
        // Cells fill row by row: with 2 columns index 3 is column 1, row 1.
        float x = left + (index % columns + 0.5f) * cellWidth;
        float y = topY + (index / columns) * cellHeight;
        // Label and amount sizes follow the cell height, capped at 7.5 and 11 units.
        float labelSize = Math.min(unit * 7.5f, cellHeight * 0.36f);
        float amountSize = Math.min(unit * 11f, cellHeight * 0.53f);
        text(canvas, label, x, y + labelSize, labelSize, color, false);
        String value = ChipDisplay.format(amount);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(amountSize);
        float valueWidth = paint.measureText(value);
        // The amount shrinks to leave 4 units each side.
        if (valueWidth > cellWidth - 8f * unit) {
            amountSize *= (cellWidth - 8f * unit) / valueWidth;
        }
        text(canvas, value, x, y + cellHeight - 2f * unit, amountSize, color, true);
    }

    private boolean prepareSqueezeFrame(TablePresentation.Frame frame, int ownSeat) {
        // Emptied first, so any early return leaves no grab area.
        squeezeTouchBounds.setEmpty();
        // No squeeze while cards are hidden or being exchanged.
        if (!isSqueezingCards() || ownCardsHidden || isChangingOwnCards()) return false;
        TableLayout.Bounds[] cards = seatLayout[ownSeat].cards;
        for (int index = 0; index < cards.length; index++) {
            if (!squeeze.covers(index)) continue;
            // Waits until every covered card has landed and is no longer a card being replaced.
            if (frame.cardProgress[ownSeat][index] < 1f || frame.previousCard[ownSeat][index]) return false;
        }
        long time = SystemClock.uptimeMillis();
        // Marks arrival and advances the squeeze; animations are skipped with reduced motion or
        // disabled animators.
        squeeze.arrive(time);
        long nextFrame = squeeze.advance(
                time,
                reduced || !ValueAnimator.areAnimatorsEnabled()
        );
        // A finished squeeze releases the actions.
        if (!squeeze.active()) {
            if (actionReady != null) post(actionReady);
            return false;
        }
        // 0 means redraw next frame, a positive value means redraw after that delay, and a
        // negative value means no redraw is requested.
        if (nextFrame == 0L) {
            postInvalidateOnAnimation();
        } else if (nextFrame > 0L) {
            postInvalidateDelayed(nextFrame);
        }
        return true;
    }

    /**
     * Assumes the own seat has at least one card slot. cards[0] is read only after at least one
     * covered slot is found.
     */
    private void drawSqueeze(Canvas canvas, int ownSeat) {
        TableLayout.Bounds[] cards = seatLayout[ownSeat].cards;
        JSONArray privateCards = array(player(ownSeat), "cards");
        int coveredCount = 0;
        for (int index = 0; index < cards.length; index++) if (squeeze.covers(index)) coveredCount++;
        if (coveredCount == 0) return;

        // All slots share the first card's size and top.
        float cardWidth = cards[0].width();
        float cardHeight = cards[0].height();
        float baseTop = cards[0].top;
        float targetLeft = squeezeHeldLeft(cards, 0, 1);
        // Stored for the drag handler, which scales the swipe by card width.
        squeezeCardWidth = cardWidth;
        // The held hand stays between the caption and the bottom of the view.
        float heldOffset = Math.max(
                layout.caption.bottom - baseTop,
                Math.min(getHeight() - baseTop - cardHeight, squeeze.verticalOffset(cardHeight))
        );
        // Touch target around the held hand, including its vertical shift.
        squeezeTouchBounds.set(
                cards[0].left - unit * 5f,
                baseTop + Math.min(0f, heldOffset) - unit * 8f,
                cards[cards.length - 1].right + unit * 8f,
                baseTop + cardHeight + Math.max(0f, heldOffset) + unit * 6f
        );
        // merge is the eased settle progress that closes the fan.
        float merge = smoothSqueeze(squeeze.settle());
        int direction = squeeze.direction();
        // When only some cards are covered, the partial layout is drawn instead.
        if (coveredCount < cards.length) {
            drawPartialSqueeze(
                    canvas,
                    cards,
                    privateCards,
                    coveredCount,
                    merge,
                    direction,
                    heldOffset
            );
            return;
        }

        // Faces are painted along the swipe direction, one cover layer each.
        for (int index = direction > 0 ? 0 : cards.length - 1,
             cover = coveredCount, end = direction > 0 ? cards.length : -1;
             index != end; index += direction, cover--) {
            // The first layer has nothing above it, so its slide is 0.
            float slide = cover == coveredCount ? 0f : squeeze.slide(cover);
            float released = squeeze.slide(cover - 1);
            // The hand closes either when settling or when a slide passes 75%.
            float compression = Math.max(merge, smoothSqueeze(Math.max(0f, (slide - 0.75f) / 0.25f)));
            float x = targetLeft + (cards[index].left - targetLeft) * compression;
            float angle = (index - (cards.length - 1) / 2f) * 6f * compression;
            // A face shows once the layer beneath starts sliding; before that the card back is
            // drawn.
            JSONObject card = released > 0f ? privateCards.optJSONObject(index) : null;
            float follow = squeeze.foregroundFollow(cover) * heldOffset;
            float spread = 1f - compression;
            drawPeelLayer(
                    canvas,
                    card,
                    x,
                    baseTop + follow * spread,
                    cardWidth,
                    cardHeight,
                    direction,
                    slide * spread,
                    angle,
                    released,
                    false
            );
        }
        // The bottom cover is drawn last, above the peeled faces.
        float bottomSlide = squeeze.slide(0);
        if (bottomSlide < 1f) {
            drawPeelLayer(
                    canvas,
                    null,
                    targetLeft,
                    baseTop + heldOffset,
                    cardWidth,
                    cardHeight,
                    direction,
                    bottomSlide,
                    0f,
                    1f,
                    true
            );
        }
    }

    private void drawPartialSqueeze(
            Canvas canvas,
            TableLayout.Bounds[] cards,
            JSONArray privateCards,
            int coveredCount,
            float merge,
            int direction,
            float heldOffset
    ) {
        // Same size and top for every slot.
        float cardWidth = cards[0].width();
        float cardHeight = cards[0].height();
        float baseTop = cards[0].top;
        int visibleCount = cards.length - coveredCount;
        // The anchor is the visible card nearest the swipe direction.
        int anchor = direction > 0 ? visibleCount - 1 : 0;
        float anchorLeft = squeezeHeldLeft(cards, anchor, visibleCount);
        float[] slides = new float[cards.length];

        // Covered cards peel off one by one along the swipe direction.
        for (int index = direction > 0 ? 0 : cards.length - 1,
             cover = coveredCount, end = direction > 0 ? cards.length : -1;
             index != end; index += direction) {
            // Only covered cards peel; cover counts down as each is handled.
            if (!squeeze.covers(index)) continue;
            float slide = squeeze.slide(cover - 1);
            slides[index] = slide;
            if (slide < 1f) {
                float progress = cover == coveredCount ? 0f : squeeze.slide(cover);
                // Cards compress toward the anchor once their slide passes 44%.
                float compression = smoothSqueeze(Math.max(0f, (slide - 0.44f) / 0.56f));
                float x = anchorLeft + (cards[index].left - anchorLeft) * compression;
                // Each deeper layer rises 1.2 units more, in the squeeze's vertical direction,
                // shrinking as it slides.
                float rise = squeeze.verticalDirection() * (coveredCount - cover + 1) * 1.2f;
                float y = baseTop - unit * rise * (1f - slide);
                float follow = squeeze.foregroundFollow(cover) * heldOffset;
                float spread = 1f - compression;
                // A face shows once its slide starts.
                JSONObject card = slide > 0f ? privateCards.optJSONObject(index) : null;
                drawPeelLayer(canvas, card, x, y + follow * spread, cardWidth, cardHeight, direction,
                        progress * spread, 0f, slide, false);
            }
            // Decremented only for covered cards.
            cover--;
        }

        // Visible cards regroup around the anchor, which follows the bottom cover.
        float handMerge = Math.max(merge,
                smoothSqueeze(Math.max(0f, (squeeze.slide(0) - 0.44f) / 0.56f)));
        for (int index = 0, visible = 0; index < cards.length; index++) {
            float fan = (index - (cards.length - 1) / 2f) * 6f;
            if (squeeze.covers(index)) {
                // Fully peeled covered cards stay in their slots, fanned by merge.
                if (slides[index] >= 1f) {
                    drawPeelLayer(canvas, privateCards.optJSONObject(index), cards[index].left, baseTop, cardWidth, cardHeight, direction, 0f, fan * merge, 1f, false);
                }
                continue;
            }
            // Visible cards close toward the held positions as the hand merges.
            float target = squeezeHeldLeft(cards, visible, visibleCount);
            float anchorSlide = visible == anchor ? squeeze.slide(0) : 0f;
            // The anchor card grows in with the bottom cover and settles back after 72% of its
            // slide.
            float insertion = 1f - smoothSqueeze(Math.max(0f, (anchorSlide - 0.72f) / 0.28f));
            float scale = anchorSlide * insertion;
            float y = visible == anchor ? baseTop + insertion * heldOffset : baseTop;
            drawPeelLayer(
                    canvas,
                    privateCards.optJSONObject(index),
                    target + (cards[index].left - target) * handMerge,
                    y,
                    cardWidth,
                    cardHeight,
                    direction,
                    scale,
                    fan * handMerge,
                    1f,
                    false
            );
            visible++;
        }
    }

    private void drawPeelLayer(
            Canvas canvas,
            JSONObject privateCard,
            float left,
            float top,
            float cardWidth,
            float cardHeight,
            int direction,
            float slide,
            float fan,
            float shade,
            boolean cover
    ) {
        int save = canvas.save();
        // Free space between the card and the view edge it peels towards.
        float space = Math.max(0f, (direction > 0 ? getWidth() - left - cardWidth : left) - unit * 4f);
        float radius = cardWidth * 0.08f;
        float shift = Math.min(radius, 0.12f * space);
        // Tilt is the angle whose sine is the usable space over the card height, at most 46
        // degrees. Space 60, shift 5 and height 110 give asin(0.5) = 30 degrees.
        float tilt = Math.min(46f,
                (float) Math.toDegrees(Math.asin(Math.min(1f, (space - shift) / cardHeight))));
        int vertical = squeeze.verticalDirection();
        canvas.translate(shift * direction * slide, -vertical * cardHeight * 0.025f * slide);
        // The pivot is the trailing bottom or top corner, depending on the vertical direction.
        canvas.rotate(vertical * direction * tilt * slide,
                direction > 0 ? left : left + cardWidth,
                vertical > 0 ? top + cardHeight : top);
        canvas.rotate(fan, cardWidth / 2f + left, cardHeight / 2f + top);
        float right = left + cardWidth;
        float bottom = top + cardHeight;
        RectF face = new RectF(left, top, right, bottom);
        if (cover) {
            // The cover fades out over the last 28% of its slide.
            float alpha = 1f - smoothSqueeze(Math.max(0f, (slide - 0.72f) / 0.28f));
            if (alpha < 1f) {
                canvas.saveLayerAlpha(left - unit * 3f, top - unit * 3f, right + 3f * unit, bottom + unit * 4f,
                        Math.round(alpha * 255f));
            }
        }
        if (cover) {
            drawPeelCover(canvas, left, top, cardWidth, cardHeight);
        } else {
            card(canvas, privateCard, left, top, cardWidth, cardHeight, privateCard == null, false, 1f, false, false);
        }
        // Unpeeled faces carry a shadow from the peeling edge.
        if (!cover && shade < 1f) {
            // Shadow alpha is sqrt(1 - shade) * 236: a shade of 0.75 gives 118.
            int shadow = Math.round((float) Math.sqrt(1f - shade) * 236f);
            float edge = direction > 0 ? face.left : face.right;
            LinearGradient gradient = new LinearGradient(edge, top, cardWidth * direction + edge, top,
                    new int[]{shadow << 24, Math.round(shadow * 0.86f) << 24, 0}, new float[]{0f, 0.33f, 1f},
                    Shader.TileMode.CLAMP);
            squeezePaint.setShader(gradient);
            canvas.drawRoundRect(face, radius, radius, squeezePaint);
            squeezePaint.setShader(null);
        }
        canvas.restoreToCount(save);
    }

    private void drawPeelCover(
            Canvas canvas,
            float x,
            float y,
            float width,
            float height
    ) {
        // Outside joker mode the cover is an ordinary card back.
        if (!squeeze.joker()) {
            card(canvas, null, x, y, width, height, true, false, 1f, false, false);
            return;
        }
        RectF face = new RectF(x, y, x + width, y + height);
        gradient(canvas, face, width * 0.08f, 0xfffffff1, 0xffe3d7b9);
        text(canvas, "JOKER", face.centerX(), y + height * 0.24f, width * 0.205f, 0xff305442, true);
        text(canvas, "\u2726", face.centerX(), y + height * 0.59f, width * 0.55f, 0xff82552b, true);
        text(canvas, "CUBIERTA", face.centerX(), y + height * 0.83f, width * 0.13f, 0xff305442, true);
    }

    private static float squeezeHeldLeft(
            TableLayout.Bounds[] cards,
            int index,
            int visibleCount
    ) {
        // The hand is centred on the slots and held cards overlap at 54% of the width. For slots
        // spanning 100 to 300 with width 60, the centre left is 170; index 0 of 3 sits at 170 -
        // 32.4 = 137.6.
        float width = cards[0].width();
        float centeredLeft = (cards[0].left + cards[cards.length - 1].right - width) / 2f;
        return centeredLeft + (index - (visibleCount - 1) / 2f) * width * 0.54f;
    }

    private void drawHandRanks(
            Canvas canvas,
            TablePresentation.Frame frame,
            int ownSeat,
            int boardCount
    ) {
        // Cleared each frame and refilled only for drawn labels.
        Arrays.fill(rankBounds, null);
        // At a result every seated player gets a caption, and winners add their award.
        if (showingResult()) {
            StringBuilder transcript = new StringBuilder(tableDescription);
            for (int seat = 0; seat < 6; seat++) {
                JSONObject item = player(seat);
                if (item == null) continue;
                boolean you = seat == ownSeat;
                String label = handRanks[seat];
                JSONObject serverRank = you ? item.optJSONObject("handRank") : null;
                // The viewer's caption falls back to the server's own hand rank.
                if (you && serverRank != null && (label == null || label.isEmpty())) {
                    label = serverRank.optString("label", "");
                }
                if (label == null || label.isEmpty()) {
                    label = "Sin mostrar";
                }
                if (state.winners[seat]) {
                    label += " \u00b7 +" + ChipDisplay.format(state.awards[seat]);
                }
                TableLayout.Bounds bounds = layout.resultCaption(visualSeats[seat]);
                fill(canvas, rect(bounds), unit * 4f, 0xe614281b);
                drawFittedAmount(
                        canvas,
                        label,
                        bounds.centerX(),
                        bounds.bottom - unit * 3f,
                        bounds.width() - unit * 6f,
                        unit * 8.5f,
                        state.winners[seat] ? GOLD : 0xffdbe6d8
                );
                transcript.append(item.optString("name")).append(": ").append(label).append(". ");
            }
            String next = transcript.toString();
            // Set only on change, since this runs every frame.
            if (!next.contentEquals(getContentDescription() != null ? getContentDescription() : "")) {
                setContentDescription(transcript);
            }
            return;
        }

        StringBuilder transcript = new StringBuilder(tableDescription);
        String reserve = reserveCaption();
        if (!reserve.isEmpty()) {
            transcript.append(reserve).append(". ");
        }
        // During play the transcript reads each player's turn clock and reserve, rounded up to
        // whole seconds.
        if (room.optString("phase").matches("betting|draw")) {
            long serverNow = System.currentTimeMillis() + roomClockOffset;
            long deadline = room.optLong("turnDeadlineAt");
            long regularDeadline = room.optLong("regularTurnDeadlineAt", deadline);
            for (int seat = 0; seat < 6; seat++) {
                JSONObject item = player(seat);
                if (item == null) continue;
                boolean current = item.optString("id").equals(room.optString("turnPlayerId"));
                boolean reserveRunning = current && TurnReserve.active(
                        room,
                        serverNow,
                        "regularTurnDeadlineAt",
                        "turnDeadlineAt"
                );
                long[] clock = playerClockValues(
                        regularDeadline,
                        deadline,
                        serverNow,
                        TurnReserve.amount(item),
                        current,
                        reserveRunning
                );
                transcript.append(item.optString("name"))
                        .append(current ? ", turno " : ", esperando turno ");
                if (clock[0] >= 0) {
                    // 1 ms reads as 1 second; 1000 ms also reads as 1.
                    transcript.append((clock[0] + 999) / 1000).append(" segundos");
                }
                if (clock[1] >= 0) {
                    transcript.append(", reserva ").append((clock[1] + 999) / 1000).append(" segundos");
                }
                transcript.append(". ");
            }
        }
        // While squeezing, only uncovered own cards are spoken.
        if (isSqueezingCards()) {
            JSONArray privateCards = ownSeat >= 0 && !ownCardsHidden
                    ? array(player(ownSeat), "cards") : null;
            for (int index = 0; privateCards != null && index < privateCards.length(); index++) {
                if (squeeze.covers(index)) continue;
                transcript.append(cardLabel(privateCards.optJSONObject(index))).append(". ");
            }
            transcript.append(squeeze.mode() == CardSqueeze.Mode.BOTTOM
                    ? "Desliza hacia un lado para ligar por abajo o usa Mostrar mis cartas. "
                    : "Desliza hacia un lado para ligar por arriba o usa Mostrar mis cartas. ");
        }
        if (!previewOnly) for (int offset = 0; offset < seatLayout.length; offset++) {
            // Walks the seats starting at the own seat, or at seat 0 when ownSeat is -1.
            int seat = (Math.max(0, ownSeat) + offset) % seatLayout.length;
            // Other seats wait until the board has opened and, at a finished hand, the winner
            // shows.
            if (seat != ownSeat && !ranksReady(frame, boardCount)) continue;
            String label = seat == ownSeat && !ownHandRank.isEmpty()
                    ? ownHandRank : handRanks[seat];
            if (label == null || label.isEmpty()) continue;
            // Others need revealed cards and ready faces; the viewer's own rank always shows.
            if (seat != ownSeat && revealedSlots[seat] == 0) continue;
            TableLayout.Seat item = seatLayout[seat];
            boolean faces = true;
            for (int card = 0; card < item.cards.length; card++) {
                if ((revealedSlots[seat] & 1 << card) == 0) continue;
                faces &= revealedFaceReady(frame, seat, card);
            }
            if (seat != ownSeat && !faces) continue;
            transcript.append(seat == ownSeat ? "Tu jugada: "
                            : player(seat).optString("name") + ": ")
                    .append(label).append(". ");
            TableLayout.Bounds bounds = layout.playerRank(visualSeats[seat]);
            rankBounds[seat] = bounds;
            drawRankLabel(canvas, label, bounds);
        }
        // Revealed hands are read out once their faces are ready.
        for (int seat = 0; seat < 6; seat++) {
            if (revealedHands[seat] == null) continue;
            JSONObject item = player(seat);
            JSONArray cards = array(item, "cards");
            boolean announced = false;
            for (int index = 0; index < cards.length(); index++) {
                if ((revealedSlots[seat] & 1 << index) == 0) continue;
                if (!revealedFaceReady(frame, seat, index)) continue;
                JSONObject privateCard = cards.optJSONObject(index);
                if (privateCard == null) continue;
                if (!announced) {
                    transcript.append(seat == ownSeat ? "Tus cartas: "
                            : item.optString("name") + " mostr\u00f3: ");
                    announced = true;
                }
                transcript.append(cardLabel(privateCard)).append(". ");
            }
        }
        String structuredTranscript = transcript.toString();
        if (!structuredTranscript.contentEquals(getContentDescription() != null ? getContentDescription() : "")) {
            setContentDescription(structuredTranscript);
        }
    }

    private void drawRankLabel(Canvas canvas, String label, TableLayout.Bounds bounds) {
        float textSize = unit * 10f;
        float maxWidth = bounds.width() - unit * 8f;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(textSize);
        // Too-wide labels split at the last space in the first half, or at the middle when there
        // is none.
        int split = label.length();
        if (paint.measureText(label) > maxWidth) {
            split = label.lastIndexOf(' ', label.length() / 2);
            if (split < 1) split = label.length() / 2;
        }
        String first = label.substring(0, split).trim();
        String second = label.substring(split).trim();
        // Both lines shrink to the wider one's fit.
        float fittedSize = textSize * Math.min(
                1f,
                maxWidth / Math.max(1f, Math.max(paint.measureText(first), paint.measureText(second)))
        );
        RectF plate = rect(bounds);
        // A single line uses a slimmer plate.
        if (second.isEmpty()) plate.inset(0f, unit * 5f);
        fill(canvas, plate, unit * 4f, 0xd9142419);
        text(canvas, first, bounds.centerX(), bounds.top + (second.isEmpty() ? 17f : 11f) * unit, fittedSize, 0xffffdc79, true);
        if (!second.isEmpty()) {
            text(canvas, second, bounds.centerX(), bounds.top + 23f * unit, fittedSize, 0xffffdc79, true);
        }
    }

    private boolean ranksReady(TablePresentation.Frame frame, int boardCount) {
        // A board longer than the frame tracks is never ready.
        if (boardCount > frame.boardOpen.length) return false;
        for (int index = 0; index < boardCount; index++) {
            if (frame.boardOpen[index] < 1f) return false;
        }
        // At a finished hand, ready only once the winner shows.
        return !room.optString("phase").equals("finished") || frame.winner;
    }

    private JSONObject player(int seat) {
        // The first player in the list with that seat, or null.
        JSONArray players = array(room, "players");
        for (int index = 0; index < players.length(); index++) {
            JSONObject item = players.optJSONObject(index);
            if (item != null && item.optInt("seat", -1) == seat) return item;
        }
        return null;
    }

    private boolean reserved(int seat) {
        // True when any reservation names the seat.
        JSONArray reservations = array(room, "reservations");
        for (int index = 0; index < reservations.length(); index++) {
            JSONObject item = reservations.optJSONObject(index);
            if (item != null && item.optInt("seat", -1) == seat) return true;
        }
        return false;
    }

    private int seatLimit() {
        JSONObject rules = room.optJSONObject("rules");
        // At most 6, even when rules allow more.
        return Math.min(6, rules == null ? 6 : rules.optInt("maxPlayers", 6));
    }

    private float plateRadius(RectF box) {
        // 16 units, or 44% of the box height when smaller.
        return Math.min(unit * 16f, box.height() * .44f);
    }

    private void drawSeatPlate(Canvas canvas, RectF box, boolean mine, boolean active, boolean winner) {
        float radius = plateRadius(box);
        RectF shadowBox = new RectF(box);
        shadowBox.offset(0, unit * 2f);
        fill(canvas, shadowBox, radius, 0x8c091610);
        gradient(canvas, box, radius, 0xff272f29, 0xff141c17);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        // The border colour prefers winner, then turn, then own seat.
        paint.setColor(winner ? COPPER : active ? 0xff8c7051 : mine ? 0xffbba27b : 0xff788374);
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Snapshot of one seat's state for drawing the shared table. */
    static final class SharedSeat {
        /**
         * Display strings and flags for one shared seat. logical sets the avatar hue, portrait the
         * drawn variant, and normal, reserve and duration are milliseconds.
         */
        final String userId, name, balance, currency;
        final int logical, portrait;
        final boolean own, turn, winner, hasCards, timed, extra;
        final long normal, reserve, duration;

        SharedSeat(String userId, String name, String balance, String currency,
                   int logical, int portrait, boolean own, boolean turn, boolean winner,
                   boolean hasCards, boolean timed, boolean extra,
                   long normal, long reserve, long duration) {
            this.userId = userId;
            this.name = name;
            this.balance = balance;
            this.currency = currency;
            this.logical = logical;
            this.portrait = portrait;
            this.own = own;
            this.turn = turn;
            this.winner = winner;
            this.hasCards = hasCards;
            this.timed = timed;
            this.extra = extra;
            this.normal = normal;
            this.reserve = reserve;
            this.duration = duration;
        }
    }

    private void drawProfileName(Canvas canvas, RectF box, String name, boolean mine,
                                 TableLayout.Bounds badgeBounds, TableLocationAdvisory.State locationState) {
        // Text keeps 5 units from each side.
        float textLeft = box.left + unit * 5f;
        float textRight = box.right - unit * 5f;
        boolean badgeOnLeft = false;
        // Keep the name clear of a badge that sits on the plate's top row.
        boolean overlapsBadge = badgeBounds.left < box.right
                && badgeBounds.right > box.left
                && badgeBounds.top >= box.top
                && badgeBounds.bottom <= box.top + unit * 17f;
        if (overlapsBadge) {
            if (badgeBounds.centerX() < box.centerX()) {
                textLeft = Math.min(textRight - 1f, badgeBounds.right + unit * 3f);
                badgeOnLeft = true;
            } else {
                textRight = Math.max(textLeft + 1f, badgeBounds.left - unit * 3f);
            }
        }
        // The location pin needs at least 24 units of text width and then takes 11 units.
        if (locationState != null && textRight - textLeft >= unit * 24f) {
            float pinX = badgeOnLeft ? textRight - unit * 4.5f : textLeft + unit * 4.5f;
            proximityPin.draw(canvas, pinX, box.top + unit * 8.5f, unit * 5.2f, locationState);
            if (badgeOnLeft) {
                textRight -= unit * 11f;
            } else {
                textLeft += unit * 11f;
            }
        }
        String fitted = seatLabel(name, mine, textRight - textLeft, unit * 11f);
        text(canvas, fitted, (textLeft + textRight) / 2f, box.top + unit * 12f,
                unit * 11f, IVORY, true);
    }

    private void drawProfileBalance(Canvas canvas, RectF box, String balance, boolean beforeClock,
                                    boolean compact) {
        // Nothing is drawn without a balance.
        if (balance == null || balance.isEmpty()) return;
        float center = box.centerX();
        float textSize = (compact ? 12 : 13) * unit;
        paint.setTextSize(textSize);
        float width = paint.measureText(balance);
        float available = box.width() - unit * 10f;
        // Next to a turn clock the text gives up 28 units and shifts left by 11.
        if (beforeClock) available = Math.max(unit, available - unit * 28f);
        if (width > available) {
            textSize *= available / width;
        }
        text(canvas, balance,
                beforeClock ? center - unit * 11f : center, box.bottom - unit * 5f,
                textSize, 0xffd2e5d1, true);
    }

    private void drawProfileAvatar(Canvas canvas, int logical, RectF box, boolean mine, boolean winner,
                                   Bitmap photo, int portrait) {
        float radius = box.width() / 2f;
        float cx = box.centerX(), cy = box.centerY();
        // Hue rotates by 53 degrees per logical seat: seat 2 gives (106 + 170) % 360 = 276.
        int base = Color.HSVToColor(new float[]{(logical * 53 + 170) % 360, .34f, .58f});
        if (winner) {
            paint.setColor(0x22efce6e);
            canvas.drawCircle(cx, cy, radius + unit * 3f, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setShader(new RadialGradient(cx - radius * .35f, cy - radius * .45f, radius * 2f,
                new int[]{base, 0xff16241b}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setShader(null);
        if (photo != null) {
            // Photos are cropped to a centred square and clipped to the circle.
            int side = Math.min(photo.getWidth(), photo.getHeight());
            int left = (photo.getWidth() - side) / 2, top = (photo.getHeight() - side) / 2;
            Path clip = new Path();
            clip.addCircle(cx, cy, radius, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(photo, new Rect(left, top, left + side, top + side), box, photoPaint);
            canvas.restoreToCount(saved);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((winner ? 2.4f : 1.5f) * unit);
        paint.setColor(winner ? GOLD : mine ? 0xff76cbbb : 0xff727e72);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        // Without a photo, the drawn portrait is used.
        if (photo == null) {
            drawPersonAvatar(canvas, cx, cy, radius, portrait);
        }
    }

    /**
     * The shared layout is always 3 private and 2 community cards; a new layout drops the felt
     * cache.
     */
    TableLayout sharedGeometry(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        if (layout == null || layout.width != width || layout.height != height
                || layout.density() != density || !"shared-3-2".equals(layoutVariant)) {
            layout = new TableLayout(width, height, density, 3, 2);
            layoutVariant = "shared-3-2";
            feltCache = null;
        }
        unit = layout.unit;
        return layout;
    }

    void drawSharedSurface(Canvas canvas, int width, int height, String classicLabel) {
        // The label and layout changes both reset the cache.
        sharedGeometry(width, height);
        if (!TextUtils.equals(classicSurfaceLabel, classicLabel)) {
            classicSurfaceLabel = classicLabel;
            feltCache = null;
        }
        tabletopCached(canvas, width, height);
    }

    void clearSharedProfiles() {
        // Removes every seat photo; later drawing falls back to portraits.
        seatPhotos.clear();
    }

    /**
     * Here seat is a layout position. Portrait plates are drawn under the avatar; landscape plates
     * are drawn later with the labels.
     */
    void drawSharedSeatBase(Canvas canvas, int seat, SharedSeat state) {
        RectF labelBox = rect(layout.playerLabel(seat));
        if (layout.portraitTable) drawSeatPlate(canvas, labelBox, state.own, state.turn, state.winner);
        TableLayout.Bounds avatarBounds = state.hasCards
                ? layout.raisedAvatar(seat, null) : layout.seats[seat].avatar;
        drawProfileAvatar(canvas, state.logical, rect(avatarBounds), state.own, state.winner,
                seatPhotos.get(state.userId), state.portrait);
    }

    /**
     * Draws plate (landscape), name, clocks, balance and currency badge for a layout position.
     */
    void drawSharedSeatLabels(Canvas canvas, int seat, SharedSeat state) {
        RectF labelBox = rect(layout.playerLabel(seat));
        if (!layout.portraitTable) drawSeatPlate(canvas, labelBox, state.own, state.turn, state.winner);
        TableLayout.Bounds currencyBounds = layout.playerCurrency(seat);
        drawProfileName(canvas, labelBox, state.name, state.own, currencyBounds,
                playerLocation(state.userId));
        if (state.timed) {
            TableLayout.Bounds avatarBounds = state.hasCards
                    ? layout.raisedAvatar(seat, null) : layout.seats[seat].avatar;
            // A turn shows the normal clock; otherwise only the reserve.
            drawPlayerClocks(canvas, labelBox, layout.playerReserve(seat, avatarBounds), true,
                    state.turn, state.extra, new long[]{state.turn ? state.normal : -1, state.reserve},
                    Math.max(1, state.duration));
        }
        drawProfileBalance(canvas, labelBox, state.balance, state.turn && state.timed, false);
        drawCurrencyBadge(canvas, state.currency, currencyBounds);
    }

    void drawSharedVacancy(Canvas canvas, int seat, boolean canSit) {
        // canSit picks "Sentarse" over "Libre".
        drawVacancy(canvas, seat, rect(layout.seatTarget(seat)),
                canSit ? "Sentarse" : "Libre", false, layout.width);
    }

    void drawSharedCaption(Canvas canvas, int seat, String label, int color) {
        if (label == null || label.isEmpty()) return;
        TableLayout.Bounds labelBounds = layout.playerLabel(seat);
        TableLayout.Bounds avatarBounds = layout.seats[seat].avatar;
        float maxWidth = Math.max(unit, labelBounds.width() - unit * 4f);
        float textLeft = labelBounds.left + unit * 2f;
        float textY = labelBounds.bottom + unit * 11f;
        // A caption below the screen edge moves beside the avatar where 48 units fit, else above
        // the label.
        if (textY + unit * 2f > layout.height) {
            float avatarRight = Math.max(labelBounds.right, avatarBounds.right) + unit * 4f;
            float avatarLeft = Math.min(labelBounds.left, avatarBounds.left) - unit * 4f;
            if (layout.width - avatarRight - unit * 2f >= Math.min(maxWidth, unit * 48f)) {
                textLeft = avatarRight;
                maxWidth = Math.min(maxWidth, layout.width - avatarRight - unit * 2f);
                textY = labelBounds.bottom - unit * 4f;
            } else if (avatarLeft - unit * 2f >= Math.min(maxWidth, unit * 48f)) {
                maxWidth = Math.min(maxWidth, avatarLeft - unit * 2f);
                textLeft = avatarLeft - maxWidth;
                textY = labelBounds.bottom - unit * 4f;
            } else {
                textY = labelBounds.top - unit * 4f;
            }
        }
        // Always kept 2 units inside the view.
        textLeft = Math.max(unit * 2f,
                Math.min(layout.width - maxWidth - unit * 2f, textLeft));
        textY = Math.max(unit * 10f, Math.min(layout.height - unit * 2f, textY));
        text(canvas, fit(label, maxWidth, unit * 9f),
                textLeft + maxWidth / 2f, textY, unit * 9f, color, true);
    }

    void drawSharedBet(Canvas canvas, int seat, String bet) {
        if (bet == null || bet.isEmpty()) return;
        RectF box = rect(layout.seats[seat].bet);
        fill(canvas, box, unit * 6f, 0xeb072811);
        paint.setTextSize(unit * 9.5f);
        // The bet shrinks to leave 5 units of padding.
        float textSize = unit * 9.5f * Math.min(1f,
                (box.width() - unit * 5f) / Math.max(1f, paint.measureText(bet)));
        text(canvas, bet, box.centerX(), box.bottom - unit * 4f, textSize, 0xfff0e4b9, true);
    }

    private void drawEmptyChairs(Canvas canvas) {
        RectF table = rect(layout.table);
        // The same rim inset as tabletop, so chairs draw only outside the felt.
        float inset = Math.min(unit * 17f, getHeight() * .062f);
        float clipX = layout.railRadiusX() - inset;
        float clipY = layout.railRadiusY() - inset;
        table.inset(inset, inset);
        Path tableClip = new Path();
        tableClip.addRoundRect(table, Math.max(1f, clipX), Math.max(1f, clipY), Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipOutPath(tableClip);
        for (int seat = 0; seat < seatLimit(); seat++) {
            // Only empty seats get chairs.
            if (player(seat) != null) continue;
            int visual = visualSeats[seat];
            TableLayout.Bounds chair = layout.chair(visual);
            int chairState = canvas.save();
            canvas.translate(chair.centerX(), chair.centerY());
            canvas.rotate(layout.chairRotation(visual));
            fill(canvas, new RectF(-19 * unit, -16 * unit, 19 * unit, 24 * unit), 8 * unit, 0xdd080c09);
            gradient(canvas, new RectF(-16 * unit, -17 * unit, 16 * unit, 19 * unit), 7 * unit, 0xff424c40, 0xff1c251e);
            gradient(canvas, new RectF(-17 * unit, 7 * unit, 17 * unit, 22 * unit), 6 * unit, 0xff667263, 0xff333e34);
            canvas.restoreToCount(chairState);
        }
        canvas.restoreToCount(saved);
    }

    private void emptySeat(Canvas canvas, int seat) {
        // Seats beyond the limit draw nothing.
        if (seat >= seatLimit()) return;
        boolean blocked = reserved(seat);
        // Reserved wins over seating, which wins over "Libre".
        String label = blocked ? "Reservado" : seatingEnabled() ? "Sentarse" : "Libre";
        drawVacancy(canvas, visualSeats[seat], targets[seat], label, blocked, getWidth());
    }

    private void drawVacancy(Canvas canvas, int visualSeat, RectF target, String label,
                             boolean blocked, float labelLimit) {
        // Portrait vacancies are badges; reserved ones are 10 units wider.
        if (layout.portraitTable) {
            float cx = target.centerX(), cy = target.centerY(), radius = 22 * unit;
            RectF badge = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            if (blocked) {
                badge.left -= 5 * unit;
                badge.right += 5 * unit;
            }
            fill(canvas, new RectF(badge.left, badge.top + 2 * unit,
                    badge.right, badge.bottom + 2 * unit), 11 * unit, 0x740a1710);
            gradient(canvas, badge, 11 * unit, 0xff3d493b, 0xff29372d);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit);
            paint.setColor(blocked ? COPPER : 0xff687e68);
            canvas.drawRoundRect(badge, 11 * unit, 11 * unit, paint);
            text(canvas, blocked ? "·" : "+", cx, cy + unit, 17 * unit,
                    blocked ? COPPER : IVORY, false);
            text(canvas, blocked ? "Reservado" : "Libre", cx, cy + 13 * unit,
                    8 * unit, IVORY, true);
            return;
        }
        TableLayout.Bounds seatBox = layout.chair(visualSeat);
        float labelSize = 9f * unit;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(labelSize);
        float width = paint.measureText(label) / 2f + 4f * unit;
        // Landscape labels stay inside 0 and labelLimit.
        float center = Math.max(width, Math.min(labelLimit - width, seatBox.centerX()));
        text(canvas, label, center, seatBox.centerY() + 3 * unit,
                labelSize, blocked ? GOLD : 0xffe1ddbf, true);
    }

    /**
     * Paints one seated player: plate, avatar, private card row, clocks, name, balance, currency,
     * award, dealer mark, bet and action, then any chat bubble.
     */
    private void drawSeat(Canvas canvas,JSONObject p,int i,TablePresentation.Frame frame,boolean ownSqueeze,int variant){
        // The avatar starts at its slot centre.
        final int visualSeat=visualSeats[i];final TableLayout.Seat s=seatLayout[i];final float avatarRadius=s.avatar.width()/2f;float py=s.avatar.centerY();
        // Turns and clocks exist only during betting or draw.
        final boolean mine=p.optString("id").equals(room.optString("meId")),active=room.optString("phase").matches("betting|draw");
        final boolean turn=active&&p.optString("id").equals(room.optString("turnPlayerId")),win=frame.winner&&state.winners[i];
        final RectF label=rect(layout.playerLabel(visualSeat));
        final boolean dealt=TablePreviewProjection.hasHand(room);final JSONArray cards=array(p,"cards");
        // Once the hand is dealt the avatar rises along with the first card.
        if(dealt&&cards.length()>0){final float firstCard=!reduced&&presentation.deal?Math.max(0,frame.cardProgress[i][0]):1;py+=(layout.raisedAvatar(visualSeat,revealedHands[i]).centerY()-py)*smoothSqueeze(firstCard);}
        // Avatar rectangle after the rise.
        final RectF avatar=new RectF(s.avatar.left,py-avatarRadius,s.avatar.right,py+avatarRadius);
        if(layout.portraitTable)drawSeatPlate(canvas,label,mine,turn,win);
        // Photos are keyed by user id, falling back to the player id.
        drawProfileAvatar(canvas,i,avatar,mine,win,seatPhotos.get(p.optString("userId",p.optString("id"))),variant);
        // Own cards are hidden when ownCardsHidden is set or the squeeze draws them. A revealed hand is
        // drawn elsewhere unless cards are being exchanged. The count never exceeds the seat's
        // slots.
        final boolean relaying=presentation.changingCards(i,SystemClock.uptimeMillis()-animationStart);final int visible=dealt&&(revealedHands[i]==null||relaying)&&(!mine||(!ownCardsHidden&&!ownSqueeze))?Math.min(s.cards.length,cards.length()):0;
        // While the player squeezes their own cards, covered cards already in hand are lifted out of the row and the
        // remaining cards close up.
        final boolean squeezing=mine&&isSqueezingCards();
        // moved marks covered slots already in hand; held counts uncovered ones.
        int moved=0,held=0;float heldProgress=0;
        if(squeezing)for(int j=0;j<visible;j++){if(!squeeze.covers(j))held++;
            else if(!frame.previousCard[i][j]&&key(cards.optJSONObject(j)).equals(frame.cardIds[i][j])){moved|=1<<j;heldProgress=Math.max(heldProgress,frame.cardProgress[i][j]);}}
        // Eased progress of the lifted cards.
        final float squeezeT=smoothSqueeze(heldProgress);
        int freeSeen=0,heldSeen=0;
        // Lifted cards are drawn first, the rest of the row on top of them.
        for(int pass=0;pass<=1;pass++)for(int j=0;j<visible;j++){
            // Pass 0 draws lifted cards, pass 1 the rest.
            final boolean cardMoved=(moved&1<<j)!=0;if(cardMoved!=(pass==0))continue;
            // Lifted and covered cards draw face down.
            final boolean faded=cardMoved||(squeezing&&!relaying&&squeeze.covers(j));
            final TableLayout.Bounds b=s.cards[j];
            float width=b.width(),height=b.height(),cardLeft=b.left;
            float cardTop=b.top;
            if(cardMoved){
                heldSeen++;
                // Lifted cards go to the held spot; each stacks 1.2 units higher.
                cardLeft=squeezeHeldLeft(s.cards,Math.max(0,held-1),Math.max(1,held));
                if(held>0)cardTop-=squeeze.verticalDirection()*heldSeen*1.2f*unit;
            }else if(squeezing&&!faded&&held>0){
                // Uncovered cards close up as the lifted ones leave.
                cardLeft+=(squeezeHeldLeft(s.cards,freeSeen,held)-cardLeft)*squeezeT;
                freeSeen++;
            }
            // Negative progress means not yet dealt.
            final float t=frame.cardProgress[i][j];if(t<0)continue;
            // Cards fly in from the deck; exchanged cards also hop and tilt on the way.
            final float eased=relaying?smoothSqueeze(t):1-(float)Math.pow(1-t,3);
            // Exchanged cards hop 9 units and tilt up to 10 degrees.
            final float rise=relaying?(float)Math.sin(t*Math.PI):0;
            // Cards fly from the deck centre to the slot.
            float x=deckX-width*.5f+(cardLeft-deckX+width*.5f)*eased;
            float y=deckY-height*.5f+(cardTop-deckY+height*.5f)*eased-unit*9*rise;
            // Own cards use remembered faces by card id.
            final JSONObject c=mine?privateFaces.get(frame.cardIds[i][j]):cards.optJSONObject(j);
            // Own cards start from their discard slot when one is set.
            final RectF origin=mine&&!cardMoved?discardOrigin(i,j):null;
            // The card grows from its discard origin as the strip transfers; a card being replaced
            // stays at the origin.
            if(origin!=null){float factor=smoothSqueeze(presentation.stripTransferProgress(i,SystemClock.uptimeMillis()-animationStart));if(frame.previousCard[i][j])factor=0;x=origin.left+(x-origin.left)*factor;y=(y-origin.top)*factor+origin.top;width=origin.width()+(width-origin.width())*factor;height=origin.height()+(height-origin.height())*factor;}
            final float face=frame.faceProgress[i][j],replacementFlip=frame.replacementFlip[i][j];
            // Face down while lifted, in preview, still flying in, or in the first half of a replacement flip.
            final boolean back=faded||previewOnly||c==null||face<=0||t<1||(replacementFlip>=0&&replacementFlip<0.5f)||(relaying&&mine&&coveredOutgoingFaces.contains(key(c)));
            final int saved=canvas.save();
            // No fan while lifted; uncovered squeezing cards close their fan.
            final float fan=cardMoved?0:(squeezing&&!faded?1-squeezeT:1);
            // Slots fan 6 degrees apart around the middle.
            canvas.rotate((j-(s.cards.length-1)/2f)*6f*eased*fan+rise*10f,x+width*.5f,y+height*.5f);
            // The own turn cue enlarges face-up cards of a player still in.
            final boolean imminent=mine&&ownTurnCue&&!back&&!frame.folded[i];
            if (imminent) {
                float pulse = TableCuePolicy.pulse(ownTurnCueStarted, SystemClock.uptimeMillis(), reduced || !ValueAnimator.areAnimatorsEnabled());
                final float grow = pulse - 1f, bottom = y + height;
                final RectF bounds = new RectF(x - width * grow * .5f, y - height * grow,
                        x + width + width * grow * .5f, bottom);
                // The enlarged card must stay on screen and clear of the board and the other seats' names.
                if (bounds.left < 0 || bounds.top < 0 || bounds.right > getWidth() || bounds.bottom > getHeight())
                    pulse = 1f;
                for (final TableLayout.Bounds other : layout.board)
                    if (RectF.intersects(bounds, rect(other))) pulse = 1f;
                for (int seat = 0; seat < seatLayout.length; seat++)
                    if (player(seat) != null && RectF.intersects(bounds, rect(seatLayout[seat].name))) pulse = 1f;
                // Scaled around the card's bottom centre.
                canvas.scale(pulse, pulse, x + width * .5f, bottom);
                // Redraws for 560 ms after the cue starts.
                if (ownTurnCueStarted > 0 && SystemClock.uptimeMillis() - ownTurnCueStarted < 560 && !reduced)
                    postInvalidateOnAnimation();
            }
                // During a replacement flip the width runs 1 to 0 to 1.
                final float flipBack = replacementFlip >= 0 && !faded && !previewOnly && c != null
                    ? Math.abs(1 - replacementFlip * 2) : (back ? 1 : face);
            card(canvas,c,x,y,width,height,back,frame.folded[i],flipBack,win&&winningCards.contains(key(c)),frame.winner);if(imminent)turnBorder(canvas,new RectF(x,y,width+x,y+height));canvas.restoreToCount(saved);}
        // Landscape plates go over the cards.
        if(!layout.portraitTable)drawSeatPlate(canvas,label,mine,turn,win);
        final TableLayout.Bounds currency=layout.playerCurrency(visualSeat);
        // Deadlines compare against the server clock.
        final long now=System.currentTimeMillis()+roomClockOffset,deadline=room.optLong("turnDeadlineAt"),regular=room.optLong("regularTurnDeadlineAt",deadline);
        final boolean reserveActive=turn&&TurnReserve.active(room,now,"regularTurnDeadlineAt","turnDeadlineAt");
        drawProfileName(canvas,label,p.optString("name"),mine,currency,playerLocation(p.optString("userId",p.optString("id"))));
        // Clocks show only while dealt and in play.
        final long[] clocks=active&&dealt?playerClockValues(regular,deadline,now,TurnReserve.amount(p),turn,reserveActive):null;
        if(clocks!=null)drawPlayerClocks(canvas,label,layout.playerReserve(visualSeat,new TableLayout.Bounds(avatar.left,avatar.top,avatar.right,avatar.bottom)),cards.length()>0,turn,reserveActive,clocks);
        // The award replaces the bet while the chips are not flying.
        final String balance=ChipDisplay.format(frame.chips[i]);final boolean award=win&&!showingResult()&&!chipMotion.awardInFlight(i,p,SystemClock.uptimeMillis());drawProfileBalance(canvas,label,balance,turn&&clocks!=null,award);
        // The viewer's badge defaults to the app currency.
        String badgeCurrency=p.optString("displayCurrency","");if(mine&&badgeCurrency.isEmpty())badgeCurrency=ChipDisplay.code();drawCurrencyBadge(canvas,badgeCurrency,currency);
        if(award){final String text="+"+ChipDisplay.format(state.awards[i]);final RectF bet=rect(s.bet);fill(canvas,bet,5*unit,-451139299);paint.setTextSize(10*unit);text(canvas,text,bet.centerX(),bet.bottom-4*unit,10*unit*Math.min(1,(bet.width()-4*unit)/Math.max(1,paint.measureText(text))),GOLD,true);}
        // Dealer mark at the avatar's top-left corner.
        if(dealt&&p.optString("id").equals(room.optString("dealerId"))){final float dx=avatar.left+3*unit,dy=avatar.top+3*unit;chip(canvas,dx,dy,5*unit,GOLD);text(canvas,"D",dx,2.5f*unit+dy,7*unit,-13097721,true);}
        // Current stake, shrunk to fit the bet box.
        if(frame.bets[i]>0&&!award){final RectF bet=rect(s.bet);fill(canvas,bet,6*unit,-351852527);float scale=9.5f*unit;paint.setTextSize(scale);final String text=ChipDisplay.format(frame.bets[i]);while(scale>7*unit&&paint.measureText(text)>bet.width()-5*unit){scale-=0.5f*unit;paint.setTextSize(scale);}text(canvas,text,bet.centerX(),bet.bottom-4*unit,scale,-990023,true);}
        // Folded shows "No va"; paused or sitting out shows "En espera".
        String action=frame.actions[i];if(action.isEmpty()&&frame.folded[i])action="No va";
        if(action.isEmpty()&&(p.optBoolean("paused")||p.optBoolean("sittingOut")))action="En espera";
        // The action label shrinks to 6.5 units at least.
        if(!action.isEmpty()&&!win&&frame.bets[i]==0){final RectF actionBounds=rect(s.bet);float actionSize=8.5f*unit;while(true){paint.setTextSize(actionSize);if(actionSize<=6.5f*unit||paint.measureText(action)<=actionBounds.width()-3*unit)break;actionSize-=0.5f*unit;}fill(canvas,actionBounds,5*unit,-451139299);text(canvas,action,actionBounds.centerX(),actionBounds.bottom-4*unit,actionSize,-2767996,false);}drawBubble(canvas,p.optString("userId",p.optString("id")),s);}

    /** Picks a clothing variant from the profile key, skipping the variants whose bits are set in {@code otherVariant}. */
    static int portraitVariant(String profileKey,int otherVariant){
        // Starts at the hash and takes the first free variant; all taken returns the start. Bits 0
        // and 1 set with base 0 give 2.
        final int n=PERSON_CLOTHES.length,base=Math.floorMod(profileKey.hashCode(),n);
        for(int step=0;step<n;step++){final int candidate=(base+step)%n;if((1<<candidate&otherVariant)==0)return candidate;}
        return base;
    }

    /** Draws a fallback portrait from simple shapes; the variation picks clothes, skin, hair and accessories. */
    private void drawPersonAvatar(Canvas canvas,float cx,float cy,float radius,int variation){
        // Skin by variation % 4, hair by variation / 2.
        final int skin=PERSON_SKIN[variation%PERSON_SKIN.length],hair=PERSON_HAIR[variation/2];
        paint.setColor(PERSON_CLOTHES[variation]);final RectF torso=new RectF(cx-radius*.52f,cy+radius*.29f,cx+radius*.52f,cy+radius*.80f);canvas.drawRoundRect(torso,radius*.24f,radius*.24f,paint);
        paint.setColor(skin);final RectF neck=new RectF(cx-radius*.13f,cy+radius*.19f,cx+radius*.13f,cy+radius*.43f);canvas.drawRoundRect(neck,radius*.055f,radius*.055f,paint);
        canvas.drawCircle(cx-radius*.32f,cy+radius*.03f,radius*.083f,paint);canvas.drawCircle(cx+radius*.32f,cy+radius*.03f,radius*.083f,paint);
        final RectF faceRect=new RectF(cx-radius*.32f,cy-radius*.48f,cx+radius*.32f,cy+radius*.32f);canvas.drawRoundRect(faceRect,radius*.23f,radius*.23f,paint);
        paint.setColor(hair);
        // Variation 2 has curls of five circles.
        if(variation==2){for(int bump=-2;bump<=2;bump++)canvas.drawCircle(cx+bump*radius*.13f,cy-(.48f-Math.abs(bump)*.03f)*radius,radius*.12f,paint);}
        else if(variation==5){
            // Variation 5 wears a hat.
            paint.setColor(-13349532);final RectF porkpieCrown=new RectF(cx-radius*.36f,cy-radius*.52f,cx+radius*.31f,cy-radius*.24f);canvas.drawRoundRect(porkpieCrown,radius*.1f,radius*.1f,paint);
            final RectF brim=new RectF(cx-radius*.42f,cy-radius*.29f,cx+radius*.4f,cy-radius*.19f);canvas.drawRoundRect(brim,radius*.04f,radius*.04f,paint);
        } else if(variation!=3){
            // Other variations except 3 get a hair cap.
            final RectF hairFront=new RectF(cx-radius*.33f,cy-radius*.55f,cx+radius*.33f,cy-radius*.05f);canvas.drawArc(hairFront,180,180,true,paint);
            if(variation==0||variation==6)canvas.drawOval(new RectF(cx-radius*.29f,cy-radius*.44f,cx+radius*.17f,cy-radius*.21f),paint);
            if(variation==7)canvas.drawRect(cx-radius*.27f,cy-radius*.39f,cx+radius*.27f,cy-radius*.23f,paint);
        }
        // Lower-face hair for variations 1, 3 and 6.
        if(variation==1||variation==3||variation==6){paint.setColor(hair);canvas.drawArc(new RectF(cx-radius*.28f,cy-radius*.06f,cx+radius*.28f,cy+radius*.33f),0,180,true,paint);}
        // Eyes and brows.
        paint.setColor(-13818591);final float eyeY=cy-radius*.055f;
        for(int side=-1;side<=1;side+=2){final float ex=cx+side*radius*.13f;canvas.drawCircle(ex,eyeY,radius*.032f,paint);paint.setStrokeWidth(radius*.041f);canvas.drawLine(ex-radius*.06f,eyeY-radius*.09f,ex+radius*.06f,eyeY-radius*.10f,paint);}
        // Variations 4 and 7 wear glasses.
        if(variation==4||variation==7){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(radius*.033f);final RectF lensA=new RectF(cx-radius*.25f,eyeY-radius*.07f,cx-radius*.025f,eyeY+radius*.075f);final RectF lensB=new RectF(cx+radius*.025f,eyeY-radius*.07f,cx+radius*.25f,eyeY+radius*.075f);canvas.drawRoundRect(lensA,radius*.03f,radius*.03f,paint);canvas.drawRoundRect(lensB,radius*.03f,radius*.03f,paint);canvas.drawLine(cx-radius*.026f,eyeY,cx+radius*.026f,eyeY,paint);}
        // Mouth.
        paint.setColor(variation==1||variation==3||variation==6?skin:-10667216);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(unit*.5f,radius*.025f));
        // The mouth arc.
        canvas.drawArc(new RectF(cx-radius*.08f,cy+radius*.07f,cx+radius*.08f,cy+radius*.18f),10,160,false,paint);paint.setStyle(Paint.Style.FILL);
    }

    /** Draws the player's clocks, taking the regular turn length from the room's {@code turnSeconds}. */
    private void drawPlayerClocks(Canvas canvas,RectF labelBounds,TableLayout.Bounds reserveBounds,boolean withCards,boolean turn,
            boolean reserveActive,long[] values){
        // Turn length is turnSeconds, at least 1, in milliseconds; 30 by default.
        drawPlayerClocks(canvas,labelBounds,reserveBounds,withCards,turn,reserveActive,values,Math.max(1,room.optDouble("turnSeconds",30))*1000D);
    }

    private void drawPlayerClocks(Canvas canvas, RectF plate, TableLayout.Bounds bounds, boolean withCards,
            boolean current, boolean reserveActive, long[] clocks, double turnLimit) {
        long turnMs = clocks[0];
        long extraMs = clocks[1];
        if (current && turnMs >= 0) {
            // 15000 ms of 30000 draws half the outline.
            float progress = (float) Math.min(1.0, turnMs / turnLimit);
            float radius = plateRadius(plate);
            turnOutline.rewind();
            turnProgress.rewind();
            turnOutline.addRoundRect(plate, radius, radius, Path.Direction.CW);
            turnMeasure.setPath(turnOutline, true);
            if (turnMeasure.getSegment(0, turnMeasure.getLength() * progress, turnProgress, true)) {
                paint.setColor(COPPER); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.4f * unit); paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(turnProgress, paint);
                paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
            }
            text(canvas, (turnMs + 999) / 1000 + " s", plate.right - 15 * unit, plate.bottom - 6 * unit,
                    8 * unit, COPPER, true);
        }
        // The reserve circle needs cards.
        if (withCards && extraMs >= 0) {
            drawClockCircle(canvas, bounds.centerX(), bounds.centerY(), bounds.width() / 2f,
                    String.valueOf((extraMs + 999) / 1000), "Extra", extraMs / 60000f,
                    CYAN, current && reserveActive);
        }
        // Redraws every 50 ms while time remains.
        if (current && (turnMs > 0 || extraMs > 0) && isShown()) postInvalidateDelayed(50);
    }

    static long[] playerClockValues(long regularDeadline, long deadline, long now, long extraMax, boolean active,
            boolean running) {
        // -1 means no turn clock, for an inactive player or regularDeadline <= 0. Example: a
        // regular deadline at 15000 with now at 4000 gives 11000. The value never goes below 0.
        long nextTurn = active && regularDeadline > 0 ? Math.max(0, regularDeadline - now) : -1;
        long nextExtra = extraMax;
        // Extra time only counts down while active and running. It is capped at extraMax. Example:
        // a deadline at 30000 with now at 5000 and max 60000 gives 25000. A negative extraMax is
        // returned as is, which hides the circle.
        if (active && running && deadline > 0 && extraMax >= 0)
            nextExtra = Math.min(extraMax, Math.max(0, deadline - now));
        // Turn then extra time.
        return new long[]{nextTurn, nextExtra};
    }

    private void drawClockCircle(Canvas canvas, float cx, float cy, float radius, String value, String label,
            float progress, int color, boolean emphasized) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xf0132119); canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f * unit); paint.setColor(0xff526153);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(color);
        // Arc from the top, full at 60 seconds.
        if (progress > 0) canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90,
                360 * Math.max(0f, Math.min(1f, progress)), false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
        text(canvas, value, cx, cy + 5 * unit, 8 * unit, emphasized ? color : 0xffd7e2d1, true);
        text(canvas, label, cx, cy - 3 * unit, 4.5f * unit, color, false);
    }

    static TableLayout.Bounds currencyBadgeBounds(RectF seat, float unit) {
        // 21 by 14 units above the top-right corner.
        float right = seat.right - unit, top = seat.top - unit;
        return new TableLayout.Bounds(right - 21f * unit, top - 14f * unit, right, top);
    }

    private void drawCurrencyBadge(Canvas canvas, String currency, TableLayout.Bounds bounds) {
        // Only these five codes draw a badge.
        if (!currency.matches("USD|EUR|RUB|BRL|MN")) return;
        RectF f = rect(bounds);
        fill(canvas, new RectF(f.left - unit, f.top - unit, f.right + unit, f.bottom + unit), 3f * unit, 0xffe8e0c9);
        int save = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(f, 2f * unit, 2f * unit, Path.Direction.CW);
        canvas.clipPath(clip);
        if (currency.equals("USD")) {
            float h = f.height() / 13;
            for (int i = 0; i < 13; i++) {
                paint.setColor(i % 2 == 0 ? 0xffb52d43 : 0xfff5f2e9);
                canvas.drawRect(f.left, f.top + i * h, f.right, f.top + (i + 1) * h, paint);
            }
            paint.setColor(0xff244478); canvas.drawRect(f.left, f.top, f.left + f.width() * .46f, f.top + 7 * h, paint);
            paint.setColor(0xfff5f2e9);
            for (int stars = 0; stars < 3; stars++) for (int star = 0; star < 3; star++)
                canvas.drawCircle(f.left + (star + 1) * f.width() * .11f,
                        f.top + (stars + 1) * h * 1.7f, .45f * unit, paint);
        } else if (currency.equals("RUB")) {
            int[] colors = {0xfff4f4ee, 0xff245baa, 0xffc8434a};
            for (int i = 0; i < 3; i++) {
                paint.setColor(colors[i]);
                canvas.drawRect(f.left, f.top + i * f.height() / 3f, f.right,
                        f.top + (i + 1) * f.height() / 3f, paint);
            }
        } else if (currency.equals("BRL")) {
            paint.setColor(0xff168447); canvas.drawRect(f, paint);
            Path diamond = new Path();
            diamond.moveTo(f.centerX(), f.top + f.height() * .1f);
            diamond.lineTo(f.right - f.width() * .08f, f.centerY());
            diamond.lineTo(f.centerX(), f.bottom - f.height() * .1f);
            diamond.lineTo(f.left + f.width() * .08f, f.centerY()); diamond.close();
            path(canvas, diamond, 0xffffd44d);
            paint.setColor(0xff20549a); canvas.drawCircle(f.centerX(), f.centerY(), f.height() * .26f, paint);
            paint.setColor(0xfff7f4df); canvas.drawRect(f.centerX() - f.height() * .23f,
                    f.centerY() - f.height() * .035f, f.centerX() + f.height() * .23f,
                    f.centerY() + f.height() * .025f, paint);
        } else if (currency.equals("EUR")) {
            paint.setColor(0xff244c92); canvas.drawRect(f, paint); paint.setColor(0xfff4d560);
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6;
                canvas.drawCircle(f.centerX() + (float) Math.cos(a) * f.height() * .31f,
                        f.centerY() + (float) Math.sin(a) * f.height() * .31f, .65f * unit, paint);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                paint.setColor(i % 2 == 0 ? 0xff245baa : 0xfff5f2e9);
                canvas.drawRect(f.left, f.top + i * f.height() / 5, f.right, f.top + (i + 1) * f.height() / 5, paint);
            }
            Path triangle = new Path(); triangle.moveTo(f.left, f.top);
            triangle.lineTo(f.left + f.width() * .5f, f.centerY()); triangle.lineTo(f.left, f.bottom);
            triangle.close(); path(canvas, triangle, 0xffcc3343);
            Path star = new Path(); float cx = f.left + f.width() * .17f, cy = f.centerY();
            float outer = f.height() * .22f;
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + Math.PI * i / 5;
                float r = i % 2 == 0 ? outer : outer * .4f;
                float x = cx + (float) Math.cos(angle) * r, y = cy + (float) Math.sin(angle) * r;
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close(); path(canvas, star, 0xfff5f2e9);
        }
        canvas.restoreToCount(save);
    }

    private void drawRequests(Canvas canvas, int seat, int[] counts) {
        // One pass per draw round.
        int rounds = drawRounds();
        boolean own = !previewOnly && seat == state.ownSeat;
        for (int round = 0; round < rounds; round++) {
            int count = counts[round];
            if (count <= 0) continue;
            for (int index = 0; index < count; index++) {
                RectF area = discardSlot(seat, round, index);
                // Own requests show remembered faces.
                JSONObject face = own ? ownDiscards[round][index] : null;
                card(canvas, face, area.left, area.top, area.width(), area.height(),
                        face == null, false, 1, false, false);
            }
        }
    }

    private int drawRounds() {
        return SnapshotRules.drawRounds(room);
    }

    private RectF discardSlot(int seat, int round, int index) {
        // Own discards use the own strip, at least index + 1 wide.
        if (!previewOnly && seat == state.ownSeat && state.players[seat] != null) {
            int capacity = seatLayout[seat].cards.length;
            int requested = state.players[seat].drawCounts[round];
            int shownInRound = Math.min(capacity, Math.max(index + 1, requested));
            TableLayout.Bounds[] cards = layout.ownDiscardCards(drawRounds(), round, shownInRound);
            if (cards != null && index < cards.length) return rect(cards[index]);
        }
        return rect(layout.discardCard(visualSeats[seat], drawRounds(), round, index));
    }

    private void drawBubble(Canvas canvas, String id, TableLayout.Seat seat) {
        Bubble bubble = bubbles.get(id);
        if (bubble == null) return;
        // Expired bubbles are removed.
        long remaining = bubble.expires - SystemClock.uptimeMillis();
        if (remaining <= 0) { bubbles.remove(id); return; }
        float width = Math.min(142 * unit, getWidth() - 8 * unit);
        float left = Math.max(4 * unit, Math.min(getWidth() - width - 4 * unit,
                seat.name.centerX() - width / 2));
        float top = seat.name.top - 42 * unit;
        for (TableLayout.Bounds card : seat.cards) top = Math.min(top, card.top - 31 * unit);
        top = Math.max(layout.caption.bottom + 3 * unit, top);
        RectF bubbleRect = new RectF(left, top, left + width, top + 30 * unit);
        fill(canvas, bubbleRect, 6 * unit, 0xed15241c);
        String first = bubble.text, second = "";
        // The first line ends at 22 characters, at a space past 8.
        int cut = Math.min(first.length(), 22);
        if (cut < first.length()) {
            int space = first.lastIndexOf(' ', cut);
            if (space > 8) cut = space;
        }
        first = first.substring(0, cut).trim(); second = bubble.text.substring(cut).trim();
        text(canvas, fit(first, width - 8 * unit, 9 * unit), bubbleRect.centerX(),
                bubbleRect.top + 12 * unit, 9 * unit, 0xfff0f8ef, false);
        if (!second.isEmpty()) text(canvas, fit(second, width - 8 * unit, 9 * unit),
                bubbleRect.centerX(), bubbleRect.top + 24 * unit, 9 * unit, 0xfff0f8ef, false);
        // Redraws at least every 250 ms.
        postInvalidateDelayed(Math.min(250, remaining));
    }

    private void drawEffects(Canvas canvas, long now) {
        if (!isAnimating()) return;
        for (TablePresentation.Step step : presentation.steps) {
            if (now < step.at || now >= step.at + step.duration) continue;
            float t = TablePresentation.progress(now, step.at, step.duration);
            if (step.kind.equals("discard")) {
                // A discard starts at its origin only for the stored round.
                RectF from = step.amount == discardOriginRound
                        ? discardOrigin(step.seat, step.index) : null;
                if (from == null) from = rect(seatLayout[step.seat].cards[step.index]);
                RectF to = discardSlot(step.seat, (int) step.amount, (int) step.total);
                float x0 = from.centerX(), y0 = from.centerY();
                float x1 = to.centerX(), y1 = to.centerY();
                boolean ownCard = !previewOnly && step.seat == state.ownSeat;
                // Own discards keep the target size.
                float width = ownCard ? to.width() : from.width() + (to.width() - from.width()) * t;
                float height = ownCard ? to.height() : from.height() + (to.height() - from.height()) * t;
                float eased = smoothSqueeze(t);
                float arc = (float) Math.sin(t * Math.PI);
                float x = x0 + (x1 - x0) * eased;
                float y = y0 + (y1 - y0) * eased - 14 * arc * unit;
                JSONObject privateFace = ownCard && !coveredOutgoingFaces.contains(step.action)
                        ? privateFaces.get(step.action) : null;
                canvas.save(); canvas.rotate(arc * 13, x, y);
                card(canvas, privateFace, x - width / 2, y - height / 2,
                        width, height, privateFace == null, false, 1, false, false);
                canvas.restore();
            } else if (step.kind.equals("fold")) {
                for (int index = 0; index < seatLayout[step.seat].cards.length; index++) {
                    TableLayout.Bounds card = seatLayout[step.seat].cards[index];
                    // Fold cards leave 0.12 apart.
                    float local = Math.max(0, Math.min(1, (t - index * .12f) / .8f));
                    float x = card.left + (deckX - card.left) * local;
                    float y = card.top + (deckY - card.top) * local;
                    canvas.save(); canvas.rotate(local * 30, x, y);
                    card(canvas, null, x, y, card.width(), card.height(), true, false, 1, false, false);
                    canvas.restore();
                }
            }
        }
    }

    private void drawChipFlights(Canvas canvas, List<CardChipMotion.Flight> flights, long now) {
        if (flights.isEmpty()) return;
        long nextFrame = Long.MAX_VALUE;
        int index = 0;
        for (CardChipMotion.Flight flight : flights) {
            // Not-yet-started flights only schedule the next frame.
            if (now < flight.start) {
                nextFrame = Math.min(nextFrame, flight.start - now);
                continue;
            }
            float t = flight.progress(now);
            // Smoothstep easing.
            float ease = t * t * (3 - 2 * t);
            boolean potDestination = flight.kind.toPot();
            boolean atSeat = flight.matches(flight.seat < 0 ? null : player(flight.seat));
            // Off-seat stacks alternate sides.
            float stackX = potX + (index % 2 == 0 ? 46 : -46) * unit;
            float stackY = potY + 47 * unit;
            if (atSeat) {
                TableLayout.Bounds name = seatLayout[flight.seat].name;
                stackX = name.centerX();
                stackY = name.centerY() +
                        (name.centerY() < potY ? 1 : -1) * (name.height() / 2 + 13 * unit);
            }
            float x0 = potDestination ? stackX : potX;
            float x1 = potDestination ? potX : stackX;
            float y0 = potDestination ? stackY : potY;
            float y1 = potDestination ? potY : stackY;
            float arc = (float) Math.sin(ease * Math.PI);
            float x = x0 + (x1 - x0) * ease;
            float y = y0 + (y1 - y0) * ease - 19 * unit * arc;
            // Once landed, badges are stacked apart from each other.
            if (t >= 1) y += (potDestination ? -1 : 1) * index * 10 * unit;
            String label = flight.visualAmount < 0 ? "Bote"
                    : (t < .5f ? "\u2212" : "+") + ChipDisplay.format(flight.visualAmount);
            if (flight.kind == CardChipMotion.Kind.REFUND) label += " \u00b7 Devuelta";
            if (!atSeat && !flight.name.isEmpty()) label += " \u00b7 " + flight.name;
            float scale = potDestination ? t : .52f + .48f * t;
            // Fades over the last 100 ms.
            float alpha = Math.min(1, (flight.end() - now) / 100f);
            drawSharedChipBadge(canvas, x, y, label, scale, alpha, getWidth(), getHeight());
            // Landed flights wait until their fade.
            nextFrame = Math.min(nextFrame, t >= 1
                    ? Math.max(16, flight.end() - now - 100) : 16);
            index++;
        }
        if (nextFrame != Long.MAX_VALUE) {
            if (nextFrame <= 16) postInvalidateOnAnimation(); else postInvalidateDelayed(nextFrame);
        }
    }

    void drawSharedChipBadge(Canvas canvas, float x, float y, String label, float phase,
            float alpha, float canvasWidth, float canvasHeight) {
        float size = 13.5f * unit;
        float height = 13 * unit;
        float outerPadding = 5 * unit;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(size);
        // At most 72% of the width.
        String text = fit(label, Math.max(1,
                Math.min(.72f * canvasWidth, canvasWidth - 2 * outerPadding) - 19 * unit), size);
        paint.setTextSize(size);
        float width = paint.measureText(text) + 19 * unit;
        // Kept inside the canvas.
        x = Math.max(width / 2 + outerPadding, Math.min(canvasWidth - width / 2 - outerPadding, x));
        y = Math.max(height + outerPadding, Math.min(canvasHeight - height - outerPadding, y));
        chipBadgeBounds.set(x - width / 2, y - height + 2 * unit, x + width / 2,
                y + height + 2 * unit);
        fill(canvas, chipBadgeBounds, 9 * unit, chipBadgeAlpha(0x99101513, alpha));
        chipBadgeBounds.offset(0, -2 * unit);
        fill(canvas, chipBadgeBounds, 9 * unit,
                chipBadgeAlpha(chipBadgeColor(0xff702830, 0xff604722, 0xff20613c, phase), alpha));
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.15f * unit);
        paint.setColor(chipBadgeAlpha(chipBadgeColor(0xffffb0aa, 0xfff2c587, 0xffa2efb4, phase), alpha));
        canvas.drawRoundRect(chipBadgeBounds, 9 * unit, 9 * unit, paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        float baseline = y - (paint.ascent() + paint.descent()) / 2;
        text(canvas, text, x, baseline, size, chipBadgeAlpha(0xfffff9f0, alpha), true);
    }

    /** Blends three colours: the first into the second over the first half, the second into the third after. */
    private static int chipBadgeColor(int start, int middle, int end, float phase) {
        // Phase 0.75 gives amount 0.5 between middle and end.
        boolean firstHalf = phase < .5f;
        int first = firstHalf ? start : middle;
        int second = firstHalf ? middle : end;
        float amount = phase * 2;
        if (!firstHalf) amount -= 1;
        return Color.rgb(Math.round(Color.red(first) + (Color.red(second) - Color.red(first)) * amount),
                Math.round(Color.green(first) + (Color.green(second) - Color.green(first)) * amount),
                Math.round(Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount));
    }

  // Scales the alpha channel of a color while keeping its RGB part.
  private static int chipBadgeAlpha(int color, float factor) {
    // Alpha 153 at factor 0.5 becomes 77.
    return Math.round(Color.alpha(color) * factor) << 24 | 0xFFFFFF & color;
  }

  private String handCaption(boolean hasHand, boolean finished) {
    if (!hasHand) return "Esperando jugadores";
    // A finished hand waits for the winner.
    if (room.optString("phase").equals("finished") && !finished) return "Resolviendo apuestas\u2026";
    return phase();
  }

  private String reserveCaption() {
    // Only players during play.
    if (previewOnly || !"player".equals(room.optString("mode")) ||
        !room.optString("phase").matches("betting|draw")) return "";
    long serverNow = System.currentTimeMillis() + roomClockOffset;
    boolean mine = room.optBoolean("myTurn");
    long remaining = TurnReserve.amount(room, "myTurnGraceRemainingMs");
    boolean running = mine && TurnReserve.active(room, serverNow,
        "regularTurnDeadlineAt", "turnDeadlineAt");
    // The running reserve is capped by the deadline.
    if (running && remaining >= 0 && room.optLong("turnDeadlineAt") > 0) {
      remaining = Math.min(remaining, Math.max(0, room.optLong("turnDeadlineAt") - serverNow));
    }
    if (remaining < 0) return "";
    return TurnReserve.caption(remaining, running);
  }
  private String phase() {
    String phase = room.optString("phase");
    if (!TablePreviewProjection.hasHand(room) || phase.equals("waiting")) return "Esperando jugadores";
    // Draw rounds count from 1.
    if (phase.equals("draw")) return "Cambio de cartas \u00b7 " + (room.optJSONObject("draw") == null ? 1 : room.optJSONObject("draw").optInt("round") + 1);
    if (phase.equals("finished")) {
      JSONObject result = room.optJSONObject("result");
      return result == null ? "Resultado" : result.optString("text", "Resultado");
    }
    if (room.optInt("gameRulesVersion", 1) == 2) return "Apuestas \u00b7 ronda " + (room.optInt("street") + 1);
    // Street 0 reads as after the deal.
    return "Apuestas \u00b7 " + (room.optInt("street") == 0 ? "tras el reparto" :
        "carta " + room.optInt("street") + " de " + SnapshotRules.variant(room).communityCards);
  }

  private void chipStack(Canvas c, float x, float y, float r, int count) {
    // Chips step up 2.2 units.
    for (int i = 0; i < count; i++) chip(c, x + 1.3f * i * unit, y - i * 2.2f * unit, r, GOLD);
  }

  private void chip(Canvas c, float x, float y, float r, int color) {
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFF8C642B);
    // A shadow oval under the chip.
    c.drawOval(new RectF(x - r, y - .77f*r + 2*unit, x + r, y + .77f*r + 2*unit), paint);
    paint.setColor(color);
    c.drawCircle(x, y, r, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(unit, r * .10f));
    paint.setColor(0xFFFFE4A5);
    c.drawCircle(x, y, r * .72f, paint);
    paint.setColor(0xFF9F7637);
    for (int i = 0; i < 8; i++) {
      double angle = i * Math.PI / 4;
      c.drawLine(x + (float)Math.cos(angle) * r * .82f, y + (float)Math.sin(angle) * r * .82f,
          x + (float)Math.cos(angle) * r, y + (float)Math.sin(angle) * r, paint);
    }
    paint.setStyle(Paint.Style.FILL);
  }

  private void emptyCard(Canvas c, float x, float y, float w, float h) {
    fill(c, new RectF(x, y, x + w, y + h), 4 * unit, 0x13051C0B);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0x355E9D61);
    paint.setStrokeWidth(unit);
    // A dashed empty slot.
    paint.setPathEffect(new DashPathEffect(new float[]{3 * unit, 3 * unit}, 0));
    c.drawRoundRect(new RectF(x, y, x + w, y + h), 4 * unit, 4 * unit, paint);
    paint.setPathEffect(null);
    paint.setStyle(Paint.Style.FILL);
    text(c, "\u00b7", x + w * .5f, y + h * .59f, 18 * unit, 0x577CAA7C, false);
  }

  private void card(Canvas c, JSONObject card, float x, float y, float w, float h, boolean back, boolean fold, float scaleX, boolean selected, boolean dealt) {
    // Uses this view for images.
    card(c, card, x, y, w, h, back, fold, scaleX, selected, dealt, this);
  }

  private void card(Canvas c, JSONObject card, float x, float y, float w, float h, boolean back, boolean fold, float scaleX, boolean selected, boolean dealt, View owner) {
    c.save();
    // Folded cards draw at alpha 105.
    if (fold) c.saveLayerAlpha(x - 4 * unit, y - 4 * unit, x + w + 4 * unit, y + h + 4 * unit, 105);
    // Flip scale, at least 3.5%.
    float scale = Math.max(.035f, scaleX);
    c.scale(scale, 1, x + w * .5f, y + h * .5f);
    fill(c, new RectF(x + unit, y + 2 * unit, x + w + unit, y + h + 2 * unit), w * .09f, 0x820A1912);
    RectF frame = new RectF(x, y, x + w, y + h);
    gradient(c, frame, w * .09f, 0xFFFFFEF7, 0xFFFAF1DF);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xFFD6BD9B);
    paint.setStrokeWidth(Math.min(1.2f * unit, w * .04f));
    c.drawRoundRect(frame, w * .09f, w * .09f, paint);
    paint.setStyle(Paint.Style.FILL);
    if (back) {
      RectF cover = new RectF(x + 2*unit, y + 2*unit, x + w - 2*unit, y + h - 2*unit);
      fill(c, cover, w * .055f, 0xFF355A47);
      c.save();
      c.clipRect(cover);
      paint.setColor(0x78B7AE76);
      paint.setStrokeWidth(.65f * unit);
      for (float d = -h; d < w + h; d += 4 * unit) {
        c.drawLine(x + d, y, x + d + h, y + h, paint);
        c.drawLine(x + d, y + h, x + d + h, y, paint);
      }
      c.restore();
      RectF seal = new RectF(x + w*.25f, y + h*.33f, x + w*.75f, y + h*.68f);
      fill(c, seal, w * .08f, 0xEE263E30);
      LogoView.drawEmblem(c, x + w*.29f, y + h*.36f, w*.42f);
    } else if (card != null) {
      String rank = card.optString("rank"), suit = suit(card.optString("suit"));
      int ink = card.optString("suit").equals("H") || card.optString("suit").equals("D") ? 0xFFB92438 : 0xFF1E2926;
      // Face art for A, J, Q and K.
      Bitmap faceArt = classicFace(owner, rank, card.optString("suit"));
      if (faceArt != null) {
        Path clip = new Path();
        clip.addRoundRect(frame, w * .09f, w * .09f, Path.Direction.CW);
        int save = c.save();
        c.clipPath(clip);
        photoPaint.setAlpha(255);
        c.drawBitmap(faceArt, null, frame, photoPaint);
        c.restoreToCount(save);
      } else {
        int save = c.save();
        cardIndex(c, rank, suit, x, y, w, h, ink);
        c.rotate(180, x + w*.5f, y + h*.5f);
        cardIndex(c, rank, suit, x, y, w, h, ink);
        c.restoreToCount(save);
        if (rank.equals("J") || rank.equals("Q") || rank.equals("K")) text(c, rank, x+w*.5f, y+h*.59f, w*.46f, ink, true);
        else pips(c, rank, suit, x, y, w, h, ink);
      }
      // Non-winning cards dim when winners exist.
      if (!showingResult() && !winningCards.isEmpty() && !selected && dealt) fill(c, new RectF(x,y,x+w,y+h), w*.08f, 0x3C17291C);
    }
    if (selected) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2 * unit);
      paint.setColor(GOLD);
      c.drawRoundRect(new RectF(x-unit,y-unit,x+w+unit,y+h+unit), w*.08f, w*.08f, paint);
      paint.setStyle(Paint.Style.FILL);
    }
    c.restore();
    if (fold) c.restore();
  }

  private Bitmap classicFace(View owner, String rank, String suit) {
    // Single-letter rank and suit only.
    if (rank.length() != 1 || suit.length() != 1) return null;
    int rankIndex = "AJQK".indexOf(rank.charAt(0));
    int suitIndex = "SHDC".indexOf(suit.charAt(0));
    if (rankIndex < 0 || suitIndex < 0) return null;
    return AppImageStore.get(owner, CLASSIC_FACE_NAMES[rankIndex * 4 + suitIndex]);
  }

  private void cardIndex(Canvas c, String rank, String suit, float x, float y, float w, float h, int ink) {
    float left = x + w*.18f, top = y + h*.21f;
    paint.setStyle(Paint.Style.FILL); paint.setColor(ink); paint.setTextAlign(Paint.Align.CENTER);
    // Two-character ranks are smaller.
    paint.setTypeface(Typeface.create("serif", Typeface.BOLD)); paint.setTextSize((rank.length()>1?.22f:.28f)*w);
    c.drawText(rank, left, top, paint); text(c, suit, left, y+h*.39f, w*.14f, ink, false);
  }

  private void pips(Canvas c, String rank, String suit, float x, float y, float w, float h, int ink) {
    float size = w * (rank.equals("A") ? .45f : rank.equals("8") || rank.equals("9") || rank.equals("10") ? .17f : .19f);
    for (float[] p : CardPips.centers(rank)) {
      float px = x + p[0]*w, py = y + p[1]*h;
      int save = c.save();
      // Lower pips turn upside down.
      if (p[1] > .5f) c.rotate(180, px, py);
      text(c, suit, px, py + size*.31f, size, ink, false); c.restoreToCount(save);
    }
  }

  private void path(Canvas c, Path p, int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); c.drawPath(p, paint); }

  @Override public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    float touchX = event.getX(), touchY = event.getY();
    // Squeeze grabs start inside the grab area.
    if (action == MotionEvent.ACTION_DOWN && isSqueezingCards() &&
        squeezeTouchBounds.contains(event.getX(), event.getY())) {
      squeezeTouch = squeeze.press(touchX, touchY);
      if (squeezeTouch) return true;
    }
    if (squeezeTouch) {
      // Drags are scaled by card width and touch slop.
      if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
        squeeze.drag(touchX, touchY, squeezeCardWidth,
            ViewConfiguration.get(getContext()).getScaledTouchSlop());
      }
      // A second finger releases.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
          action == MotionEvent.ACTION_POINTER_DOWN) {
        squeezeTouch = false;
        squeeze.release(SystemClock.uptimeMillis());
      }
      invalidate();
      return true;
    }
    // Balance presses track until up.
    if (action == MotionEvent.ACTION_DOWN || ownBalancePressed) {
      RectF ownBalance = ownBalanceBounds();
      boolean inside = ownBalance != null && ownBalance.contains(event.getX(), event.getY());
      if (action == MotionEvent.ACTION_DOWN) {
        ownBalancePressed = inside;
      } else if (action == MotionEvent.ACTION_UP) {
        ownBalancePressed = false;
        if (inside) {
          performClick();
          ownBalanceListener.run();
        }
        return true;
      } else if (!inside || action == MotionEvent.ACTION_CANCEL ||
          action == MotionEvent.ACTION_POINTER_DOWN) {
        ownBalancePressed = false;
      }
      if (ownBalancePressed) return true;
    }
    // Seats choose on finger up.
    if (!seatingEnabled() || layout == null || event.getAction() != MotionEvent.ACTION_UP) return true;
    float x = event.getX(), y = event.getY();
    for (int seat=0; seat<seatLimit(); seat++) {
      // Chairs are tested before tap targets.
      if (player(seat) == null && !reserved(seat) && rect(layout.chair(visualSeats[seat])).contains(x,y)) {
        performClick(); listener.choose(seat); return true;
      }
    }
    for (int seat=0; seat<seatLimit(); seat++) if (player(seat) == null && !reserved(seat) && targets[seat].contains(x,y)) { performClick(); listener.choose(seat); return true; }
    return true;
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // The reveal and balance actions.
    if (isSqueezingCards()) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        REVEAL_OWN_CARDS_ACTION, "Mostrar mis cartas"));
    if (ownBalanceBounds() != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        OWN_BALANCE_ACTION, "Abrir historial personal de fichas"));
    if (!seatingEnabled()) return;
    JSONObject rules = room.optJSONObject("rules");
    int maxPlayers = rules == null ? 6 : rules.optInt("maxPlayers", 6);
    // Free seats get actions.
    for (int seat = 0; seat < Math.min(6, maxPlayers); seat++) {
      // One custom action id per free seat, offset from a fixed base id.
      if (player(seat) == null && !reserved(seat))
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            16842752 + seat, "Tomar asiento " + (seat + 1)));
    }
  }

  @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
    if (action == REVEAL_OWN_CARDS_ACTION && isSqueezingCards()) {
      revealSqueezedCards();
      return true;
    }
    if (action == OWN_BALANCE_ACTION && ownBalanceBounds() != null) {
      ownBalanceListener.run();
      return true;
    }
    // Seat actions start at a base id.
    int seat = action - 16842752;
    if (seatingEnabled() && seat >= 0 && seat < 6) {
      JSONObject rules = room.optJSONObject("rules");
      if (seat < (rules == null ? 6 : rules.optInt("maxPlayers", 6)) &&
          player(seat) == null && !reserved(seat) && listener != null) {
        listener.choose(seat);
        return true;
      }
      return false;
    }
    return super.performAccessibilityAction(action, arguments);
  }
  /**
   * Always handled.
   */
  @Override public boolean performClick() { super.performClick(); return true; }

  private void advanceAuthorizedPresentation() {
  }

  // Smoothstep easing for the squeeze animation.
  private static float smoothSqueeze(float t) {
    // t = 0.25 gives 0.15625.
    return t * t * (3f - t * 2f);
  }
}
