package com.pelrera.app;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
    public interface SeatListener { void choose(int seat); }

    private static final class Bubble {
        final String text;
        final long expires;

        Bubble(String text, long expires) {
            this.text = text;
            this.expires = expires;
        }
    }

    private static final int IVORY = -594213, GOLD = -1654421, COPPER = -1064039, CYAN = -9054227;
    private static final Typeface TABLE_BRAND = Typeface.create("serif", Typeface.BOLD);
    private static final int OWN_BALANCE_ACTION = android.R.attr.permission;
    private static final int REVEAL_OWN_CARDS_ACTION = android.R.attr.readPermission;
    private static final int[] PERSON_CLOTHES = {-12421244,-7646906,-10192552,-9674618,-6588098,-11767184,-8559264,-11902586};
    private static final int[] PERSON_SKIN = {-1589096,-3370387,-5409448,-8170947};
    private static final int[] PERSON_HAIR = {-13621214,-11190222,-6526655,-5068128};
    private static final String[] CLASSIC_FACE_NAMES = {"card_as","card_ah","card_ad","card_ac","card_js","card_jh","card_jd","card_jc","card_qs","card_qh","card_qd","card_qc","card_ks","card_kh","card_kd","card_kc"};
    private static final String[] AVATARS = {"♠","♥","♣","♦","🐺","🦊","🦁","🦉"};
    private SeatListener listener; private final TableLocationBadge proximityPin = new TableLocationBadge(); private TableLocationAdvisory.Snapshot proximity; private final NearbySeatConnector nearbyLink = new NearbySeatConnector(); private int nearbyViewer = Integer.MIN_VALUE; private String nearbyRoom = ""; private boolean previewOnly, previewSeatAllowed; private long roomClockOffset;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF[] targets=new RectF[6];
    private final int[] visualSeats=new int[6]; private final TableLayout.Seat[] seatLayout=new TableLayout.Seat[6]; private TableLayout layout; private final float[][] points=new float[6][2];
    private final float[][] positions={{.5f,1f},{.87f,.69f},{.83f,.27f},{.5f,0f},{.17f,.27f},{.13f,.69f}}; private JSONObject room; private float unit; private String layoutVariant=""; private Runnable actionReady;
    private float boardW,boardH,boardTop,otherW,otherH,ownW,ownH,squeezeCardWidth,deckX,deckY,potX,potY; private final float[] seatX=new float[6],nameY=new float[6];
    private final HashMap<String,Integer> avatars=new HashMap<>(); private final HashMap<String,Bitmap> seatPhotos=new HashMap<>(); private final Path turnOutline=new Path(),turnProgress=new Path(); private final PathMeasure turnMeasure=new PathMeasure(); private final Paint photoPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private boolean reduced,pendingSeat,ownCardsHidden,actionOverlay,squeezeTouch,darkSurface=true,authorizedTurnPresentation,ownBalancePressed,ownTurnCue; private final HashSet<String> winningCards=new HashSet<>(), coveredOutgoingFaces=new HashSet<>(); private final HashMap<Integer,String> departedNames=new HashMap<>(); private Runnable ownBalanceListener,potArrivalListener,cardMotionListener; private final RectF livePotArea=new RectF(),chipBadgeBounds=new RectF(); private CardPotBreakdown livePots; private final CardChipMotion chipMotion=new CardChipMotion(); private TablePresentation.Plan presentation,immediateCardSounds;
    private final CardSoundTimeline cardSounds=new CardSoundTimeline(); private TablePresentation.State state; private long animationStart,departureAt,received,ownTurnCueStarted; private String classicSurfaceLabel; private Bitmap feltCache; private String feltCacheVariant="";
    private int[] nearbyBase,nearbyVisual; private String[] nearbyUsers;
    private final HashMap<String,JSONObject> privateFaces=new HashMap<>(); private final JSONObject[][] ownDiscards=new JSONObject[2][3];
    private RectF[] discardOrigins; private int discardOriginWidth,discardOriginHeight,discardOriginRound; private String discardOriginRoom=""; private long discardOriginHand=-1L;
    private final HashMap<String,Bubble> bubbles=new HashMap<>(); private final CardSqueeze squeeze=new CardSqueeze(); private final RectF squeezeTouchBounds=new RectF(); private final Paint squeezePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private String paintedRoom=""; private long paintedVersion=-1L, paintedHand=-1L; private String tableDescription="", ownHandRank="";
    private final String[] handRanks=new String[6]; private final TableLayout.Bounds[] rankBounds=new TableLayout.Bounds[6]; private final int[] revealedSlots=new int[6]; private TableLayout.Bounds[][] revealedHands=new TableLayout.Bounds[6][]; private String revealLayoutKey="";

    private boolean exchangeWasVisible;

    public TableView(Context context) {
        super(context);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Touch targets are created once here and reused on every layout pass.
        for (int i=0;i<6;i++) targets[i]=new RectF();
        AppImageStore.prefetchCards(this);
    }

    void locationStatus(TableLocationAdvisory.Snapshot snapshot) {
        // Compared by identity, so passing the same snapshot object again does nothing.
        if (proximity == snapshot) return;
        proximity = snapshot;
        if (room != null) refreshTableDescription();
        invalidate();
    }

    private TableLocationAdvisory.State playerLocation(String playerId) {
        TableLocationAdvisory.Snapshot snapshot = proximity;
        return snapshot == null ? null : snapshot.player(playerId);
    }

    void seatPhoto(String playerId, Bitmap photo) {
        if (photo == null) seatPhotos.remove(playerId); else seatPhotos.put(playerId, photo);
        invalidate();
    }

    /**
     * Out-of-range indices fall back to the first glyph.
     */
    static String avatarGlyph(int index) { return AVATARS[index < 0 || index >= AVATARS.length ? 0 : index]; }

    void ownTurnCue(boolean cue, long started) {
        if (cue == ownTurnCue && started == ownTurnCueStarted) return;
        ownTurnCue = cue; ownTurnCueStarted = started;
        invalidate();
    }

    public void setListener(SeatListener seatListener) { listener = seatListener; }
    void setPotArrivalListener(Runnable callback) { potArrivalListener = callback; }
    void setCardMotionListener(Runnable callback) { cardMotionListener = callback; }
    void setOwnBalanceListener(Runnable callback) { ownBalanceListener = callback; }

    // Lower half of the own name label acts as the balance button.
    private RectF ownBalanceBounds() {
        if (previewOnly || ownBalanceListener == null) return null;
        RectF anchor = getOwnNameAnchor();
        // Keeps only the lower half of the name label as the tap area.
        if (anchor != null) anchor.top = anchor.centerY();
        return anchor;
    }

    public void setActionReadyListener(Runnable callback) { actionReady = callback; }

    void setDarkSurface(boolean dark) {
        if (darkSurface == dark) return;
        // Dropping the cache forces the felt to repaint for the new surface.
        darkSurface = dark; feltCache = null;
        invalidate();
    }

    public void setPreviewOnly(boolean preview) {
        previewOnly = preview; previewSeatAllowed = false;
        // Leaving preview mode does not restore the listener, so it has to be set again.
        if (preview) { listener = null; chipMotion.clear(); }
        invalidate();
    }

    public void setPreviewSeatListener(SeatListener seatListener, boolean allowed) {
        // Call setPreviewOnly(true) first; that call also resets the listener and the preview
        // permission.
        if (!previewOnly) throw new IllegalStateException("Preview mode required");
        listener = seatListener;
        previewSeatAllowed = allowed && seatListener != null;
        invalidate();
    }

    private boolean seatingEnabled() {
        JSONObject current = room;
        // A non-empty seatBlockedReason blocks seating in every mode. In preview mode the preview
        // flag decides; otherwise the room's can.seat flag does.
        return current != null && !pendingSeat && listener != null && current.optString("seatBlockedReason", "").isEmpty()
                && (previewOnly ? previewSeatAllowed : room.optJSONObject("can") != null && room.optJSONObject("can").optBoolean("seat"));
    }

    List<TableLayout.Bounds> cardStripObstacles() {
        List<TableLayout.Bounds> obstacles = new ArrayList<>();
        if (layout == null || room == null) return obstacles;
        for (int i=0;i<6;i++) if (player(i) != null) obstacles.add(seatLayout[i].name);
        // Capped at the layout's board slots, so extra cards in the snapshot are ignored.
        int boardCards = Math.min(layout.board.length, array(room,"board").length());
        for (int i=0;i<boardCards;i++) obstacles.add(displayedBoardCard(i));
        // Refreshes revealedHands before they are read below.
        arrangeRevealedHands();
        for (TableLayout.Bounds[] hand : revealedHands) if (hand != null) Collections.addAll(obstacles, hand);
        return obstacles;
    }

    TableLayout.Bounds[] ownCardBounds() {
        TablePresentation.State current = state;
        // Returns null until the view has a size and the own seat is within 0..5.
        if (current == null || current.ownSeat < 0 || state.ownSeat >= seatLayout.length || getWidth() == 0 || getHeight() == 0) return null;
        // Recomputes the geometry for the own seat before reading its card bounds.
        geometry(getWidth(), getHeight(), state.ownSeat);
        return seatLayout[state.ownSeat].cards;
    }

    List<TableLayout.Bounds> betControlObstacles() {
        List<TableLayout.Bounds> obstacles = new ArrayList<>();
        RectF anchor = getOwnNameAnchor();
        if (anchor == null || layout == null) return obstacles;
        // The own name label is extended 3 units downward to keep bet controls below it clear.
        obstacles.add(new TableLayout.Bounds(anchor.left, anchor.top, anchor.right, anchor.bottom + unit * 3.0F));
        for (TableLayout.Bounds card : layout.seats[0].cards) {
            float margin = card.width() * 0.12F;
            // Own cards are padded by 12% of their width on the sides and bottom, and 13% of their
            // height on top.
            obstacles.add(new TableLayout.Bounds(card.left - margin, card.top - card.height() * 0.13F, card.right + margin, card.bottom + margin));
        }
        int boardCards = Math.min(layout.board.length, array(room,"board").length());
        for (int i=0;i<boardCards;i++) obstacles.add(layout.board[i]);
        return obstacles;
    }

    public void setActionOverlay(boolean overlay) { actionOverlay = overlay; invalidate(); }

    public void hideOwnCards(boolean hidden) {
        if (ownCardsHidden == hidden) return;
        ownCardsHidden = hidden;
        invalidate();
    }

    void setCardSqueezeEnabled(boolean enabled) { setCardSqueezeMode(enabled ? CardSqueeze.Mode.TOP : CardSqueeze.Mode.OFF); }

    void setCardSqueezeMode(CardSqueeze.Mode mode) {
        // The touch state is reset only on a real mode change, so re-selecting the current mode
        // keeps an ongoing drag.
        if (squeeze.mode() != mode) squeezeTouch = false;
        squeeze.setMode(mode, SystemClock.uptimeMillis());
        if (mode == CardSqueeze.Mode.OFF) squeezeTouchBounds.setEmpty();
        invalidate();
    }

    boolean isSqueezingCards() { return !previewOnly && squeeze.active(); }

    private void revealSqueezedCards() {
        squeeze.finish();
        squeezeTouchBounds.setEmpty();
        invalidate();
        Runnable ready = actionReady;
        // Posted rather than run directly, so the listener runs after the current touch or draw
        // pass.
        if (ready != null) post(ready);
    }

    private void observePrivateCards(JSONObject update) {
        // Squeeze tracking applies only in the betting or draw phases, and never in preview mode.
        if (previewOnly || update == null || !update.optString("phase").matches("betting|draw")) { squeeze.clear(); return; }
        String meId = update.optString("meId", "");
        JSONArray players = array(update, "players");
        for (int i=0;i<players.length();i++) {
            JSONObject participant = players.optJSONObject(i);
            if (participant == null || meId.isEmpty() || !meId.equals(participant.optString("id")) || participant.optBoolean("folded")
                    || participant.optBoolean("sittingOut") || participant.optBoolean("leaving")) continue;
            JSONArray cards = array(participant, "cards");
            // The squeeze starts only once the own player holds exactly the variant's number of
            // private cards. A folded, sitting-out or leaving player, or a wrong count, falls
            // through to clear().
            if (cards.length() == SnapshotRules.variant(update).privateCards) {
                String[] keys = new String[cards.length()];
                for (int c=0;c<keys.length;c++) keys[c] = key(cards.optJSONObject(c));
                squeeze.observe(update.optString("id"), meId, update.optLong("handNumber"), keys);
                return;
            }
            // Only the first matching player is considered. A count mismatch stops the search
            // instead of looking further.
            break;
        }
        squeeze.clear();
    }

    private JSONObject ownParticipant(JSONObject snapshot) {
        // Preview mode never has an own player. An empty meId matches no one.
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
     * Private faces are kept only while the same player stays in the same room and hand. Any
     * change of owner, room or hand number wipes them along with the discard origins.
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
        // Runs before the null check so the discards are also cleared when there is no own player.
        rememberOwnDiscards(newMe);
        if (newMe == null) return;
        rememberFaces(array(newMe,"initialCards"));
        JSONArray changes=array(newMe,"drawChanges"); for (int i=0;i<changes.length();i++) rememberFaces(array(changes.optJSONObject(i),"cards"));
        rememberFaces(array(newMe,"cards"));
    }
    /**
     * Replays drawChanges over initialCards to work out which card each draw round replaced.
     * Example: initial [A,B,C] and a round-0 change with indices [1] and cards [X] gives
     * ownDiscards[0][0]=B and a visible hand of [A,X,C].
     */
    private void rememberOwnDiscards(JSONObject me) {
        // Cleared on every call, so a missing or changed own player never leaves discards from an
        // earlier hand.
        for (JSONObject[] round : ownDiscards) java.util.Arrays.fill(round,null);
        if (me == null) return;
        JSONArray start=array(me,"initialCards"), changes=array(me,"drawChanges");
        // Only hands of two or three starting cards are tracked; any other size leaves every
        // discard slot null.
        if (start.length()<2 || start.length()>3) return;
        JSONObject[] visible=new JSONObject[start.length()];
        for (int i=0;i<visible.length;i++) visible[i]=start.optJSONObject(i);
        for (int r=0;r<changes.length();r++) {
            JSONObject change=changes.optJSONObject(r);
            if (change == null) continue;
            int round=change.optInt("round",-1); JSONArray idx=array(change,"indices"), after=array(change,"cards");
            // A change is skipped if its round is outside 0..1, its indices and cards differ in
            // length, or it has more than three entries.
            if (round<0 || round>=ownDiscards.length || idx.length()!=after.length() || idx.length()>ownDiscards[round].length) continue;
            // Discards are stored by position within the change, not by hand slot. Out-of-range
            // indices are skipped but still take up their position.
            for (int i=0;i<idx.length();i++) { int at=idx.optInt(i,-1); if (at<0 || at>=visible.length) continue; ownDiscards[round][i]=visible[at]; visible[at]=after.optJSONObject(i); }
        }
    }
    /**
     * Keyed by card key; a later card with the same key overwrites the earlier one, and cards with
     * empty keys are skipped.
     */
    private void rememberFaces(JSONArray cards) { for(int i=0;i<cards.length();i++){JSONObject card=cards.optJSONObject(i); if(card!=null&&!key(card).isEmpty())privateFaces.put(key(card),card);} }

    public RectF getOwnNameAnchor() {
        JSONObject current = room;
        if (current == null) return null;
        JSONArray players = array(current, "players");
        for (int i=0;i<players.length();i++) {
            JSONObject participant = players.optJSONObject(i);
            if (participant == null || !participant.optString("id").equals(room.optString("meId"))) continue;
            int seat = participant.optInt("seat", -1);
            if (seat < 0 || seat >= 6) continue;
            // Side effect: the geometry is refreshed whenever the view has a size. Seats outside
            // 0..5 are skipped.
            if (getWidth() > 0 && getHeight() > 0) geometry(getWidth(), getHeight(), seat);
            if (seatLayout[seat] != null) return rect(layout.playerLabel(visualSeats[seat]));
        }
        return null;
    }

    RectF voiceAnchor(int seat, int slot) {
        TableLayout current = layout;
        if (current == null || seat < 0 || seat >= seatLayout.length || seatLayout[seat] == null) return null;
        TableLayout.Bounds button = current.voiceButton(visualSeats[seat], slot);
        return button == null ? null : rect(button);
    }

    public void chatBubble(String playerId, String message) {
        if (playerId == null || playerId.isEmpty() || message == null) return;
        // Control and format characters become spaces before trimming, so a message made only of
        // them is dropped.
        String text = message.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
        if (text.isEmpty()) return;
        // One bubble per player, so a newer message replaces the older one. Text is capped at 160
        // characters and expires 6 seconds later on the uptime clock.
        bubbles.put(playerId, new Bubble(text.length() > 160 ? text.substring(0, 160) : text, SystemClock.uptimeMillis() + 6000L));
        invalidate();
    }

    /**
     * Draws a single card for another view. unit is switched to the display density so card
     * geometry comes out in plain dp rather than table units, and the finally block restores it
     * even if drawing throws, so the table's own layout scale is never left changed.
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
        // The badge radius is capped at 8 units or 18% of the card width, whichever is smaller.
        float radius = Math.min(unit * 8.0F, bounds.width() * 0.18F);
        float cx = bounds.right - radius - unit * 3.0F;
        float cy = bounds.top + radius + unit * 3.0F;
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 1.8F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(-1);
        float midX = cx - 0.12F * radius;
        float midY = cy + 0.29F * radius;
        canvas.drawLine(cx - 0.42F * radius, cy, midX, midY, paint);
        canvas.drawLine(midX, midY, cx + 0.47F * radius, cy - radius * 0.35F, paint);
        // The shared paint goes back to butt caps and fill style so later drawing is unaffected.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }
}
