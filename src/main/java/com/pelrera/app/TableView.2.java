package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final HashMap<String, Integer> avatars;
  private final HashSet<String> winningCards;
  private final HashMap<Integer, String> departedNames;
  private final RectF livePotArea;
  private final CardChipMotion chipMotion;
  private JSONObject room;
  private long received;
  private TablePresentation.Plan presentation;
  private long animationStart;
  private boolean pendingSeat;
  private boolean previewOnly;
  private boolean reduced;
  private boolean exchangeWasVisible;
  private float unit;
  private long departureAt;
  private long roomClockOffset;
  private TablePresentation.State state;
  private TableLocationAdvisory.Snapshot proximity;
  private TablePresentation.Plan immediateCardSounds;
  private RectF[] discardOrigins;
  private String discardOriginRoom;
  private long discardOriginHand;
  private int discardOriginRound;
  private int discardOriginWidth;
  private int discardOriginHeight;
  private boolean authorizedTurnPresentation;
  private String paintedRoom;
  private long paintedVersion;
  private long paintedHand;
  private CardPotBreakdown livePots;
  private String tableDescription;
  private final HashMap<String, Bubble> bubbles;
  private String ownHandRank;
  private final String[] handRanks;
  private String revealLayoutKey;

  /**
   * Draws the gold turn highlight just inside the card. A 2-unit stroke spreads 1 unit each side
   * of its path, so insetting by 1.5 units keeps the whole stroke within the card bounds.
   */
  private void turnBorder(Canvas canvas, RectF card) {
    RectF border = new RectF(card);
    border.inset(1.5f * unit, 1.5f * unit);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2f * unit);
    paint.setColor(0xffffd66f);
    canvas.drawRoundRect(border, 4f * unit, 4f * unit, paint);
    // The paint is shared by all drawing, so it is put back to FILL for the callers that follow.
    paint.setStyle(Paint.Style.FILL);
  }

  public void profiles(JSONArray items) {
    avatars.clear();
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        // Only avatar indices 0 to 7 are kept. A missing avatar reads as -1 and is skipped, and so
        // are entries that are not objects.
        if (item == null || item.optInt("avatar", -1) < 0 || item.optInt("avatar", 8) >= 8) continue;
        avatars.put(item.optString("userId"), item.optInt("avatar"));
      }
    }
    invalidate();
  }

  public void setReduceMotion(boolean value) {
    reduced = value;
    // Reduced motion draws the immediate plan, while sounds come from the full plan that the next
    // snapshot stores here. Any older full plan is dropped.
    immediateCardSounds = null;
    if (value) {
      chipMotion.clear();
      // Replaces a running animation with the final state so the change takes effect at once.
      if (state != null) presentation = TablePresentation.immediate(state);
    }
    invalidate();
  }

  public boolean isAnimating() {
    return presentation != null && SystemClock.uptimeMillis() - animationStart < presentation.duration;
  }


  boolean isChangingOwnCards() {
    // Time is measured from the start of the current plan, so this is only meaningful while that
    // plan is active.
    return presentation != null && presentation.changingCards(state.ownSeat,
        SystemClock.uptimeMillis() - animationStart);
  }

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
    if (discardOrigins == null || slot >= discardOrigins.length || state.ownSeat != seat
        || !discardOriginRoom.equals(state.id) || discardOriginHand != state.hand
        || discardOriginWidth != getWidth() || discardOriginHeight != getHeight()) return null;
    return discardOrigins[slot];
  }

  public boolean prepareAuthorizedTurn(boolean submitted) {
    if (authorizedTurnPresentation != submitted) {
      authorizedTurnPresentation = submitted;
      invalidate();
    }
    // True only when a room is loaded, no own-card exchange is playing, and the painted snapshot
    // matches the current room id, hand and version.
    return room != null && !isChangingOwnCards()
        && NativeUiPolicy.paintedSnapshot(room.optString("id"),
        room.optLong("handNumber"), room.optLong("version"), paintedRoom,
        paintedHand, paintedVersion);
  }

  public TablePresentation.Frame presentationFrame() {
    if (presentation == null) return null;
    long now = SystemClock.uptimeMillis() - animationStart;
    // While a submitted turn is being presented, frames come from the decision-specific timeline.
    return authorizedTurnPresentation ? presentation.frameForDecision(now)
        : presentation.frame(now);
  }

  public JSONObject room() {
    return room;
  }

  public void snapshot(JSONObject nextRoom) {
    // The offset is the server clock minus the local wall clock. For example, serverNow 10000
    // against local 9400 gives +600. Without serverNow the offset is about zero.
    snapshot(nextRoom, nextRoom.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis());
  }

  public void snapshot(JSONObject nextRoom, long offset) {
    JSONObject nextRoomState = nextRoom.optJSONObject("room");
    long now = SystemClock.uptimeMillis();
    roomClockOffset = offset;
    pendingSeat = nextRoom.optBoolean("pendingSeat");
    long remoteNow = System.currentTimeMillis() + roomClockOffset;
    // Called before room is replaced so it can compare the old and new states. Chip motion only
    // runs outside reduced and preview modes, and only when the previous snapshot arrived under 6
    // s ago.
    chipMotion.observe(room, nextRoomState, remoteNow, now,
        !reduced && !previewOnly && received > 0 && now - received < 6000);
    rememberPrivateFaces(nextRoomState);
    observePrivateCards(nextRoomState);
    // Leaving the room resets everything. The painted markers go back to "" and -1 so no later
    // room can match a stale painted snapshot.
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
    // In the same room, players missing from the new list are recorded by seat so their name can
    // still be shown. Their bubble is dropped, and departureAt restarts the departure timing.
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
      // A different room, or the first room, starts with no departures or bubbles.
      departedNames.clear();
      bubbles.clear();
    }
    authorizedTurnPresentation = false;
    TablePresentation.State next = publicState(nextRoomState);
    // Frequent updates (under 6 s apart) always allow motion. After a gap, motion is allowed only
    // for events with an id above the highest one seen before, and only if the newest such event
    // happened 0 to 1499 ms ago in server time. For example, remoteNow 20000 and an event at 19000
    // animate; an event at 18000 or in the future does not.
    boolean eventMotion = received > 0 && now - received < 6000;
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
    boolean ownDraw = TablePresentation.hasNewOwnDraw(state, next);
    TablePresentation.Plan next_presentation = TablePresentation.plan(state,
        next, eventMotion || ownDraw, remoteNow);
    // In reduced mode the full plan is kept only to drive card sounds, while the drawn plan jumps
    // straight to the end state.
    immediateCardSounds = reduced ? next_presentation : null;
    TablePresentation.Plan visual_plan = reduced
        ? TablePresentation.immediate(next)
        : next_presentation;
    // A new hand, or a deal on either side, restarts the timeline rather than appending to it.
    // isAnimating() being true guarantees presentation is non-null here.
    if (!isAnimating() || presentation.after.hand != next.hand ||
        presentation.deal || visual_plan.deal) {
      presentation = visual_plan;
      animationStart = now;
    } else {
      TablePresentation.Plan appended = presentation.append(visual_plan,
          now - animationStart);
      // append() hands back the new plan itself when it could not be merged.
      if (appended != visual_plan) {
        presentation = appended;
      } else {
        presentation = visual_plan;
        animationStart = now;
      }
    }
    state = next;
    room = nextRoomState;
    received = now;
    markWinningCards();
    // Sticky flag: once an own-card exchange has been seen it stays set across later snapshots.
    exchangeWasVisible |= isChangingOwnCards();
    refreshTableDescription();
    invalidate();
  }

  void updateCurrencyDisplay() {
    if (room != null) refreshTableDescription();
    invalidate();
  }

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
    ownHandRank = "";
    // If several seats yield an own caption, the last one wins.
    for (int s = 0; s < handRanks.length; s++) {
      JSONObject player = player(s);
      String own = HandHighlight.ownCaption(room, player);
      if (!own.isEmpty()) ownHandRank = own;
      handRanks[s] = HandHighlight.publicCaption(room, player);
    }
    // The own hand rank is never announced in preview mode.
    if (!previewOnly && !ownHandRank.isEmpty()) {
      text.append("Tu jugada: ").append(ownHandRank).append(". ");
    }
    tableDescription = text.toString();
    setContentDescription(tableDescription);
  }

  private static JSONArray array(JSONObject object, String name) {
    JSONArray value = object == null ? null : object.optJSONArray(name);
    // Never returns null, so callers can iterate without checks.
    return value == null ? new JSONArray() : value;
  }

  private static String suit(String value) {
    // Any suit code other than H, D or C, including an empty one, shows as spades.
    return value.equals("H") ? "♥" : value.equals("D") ? "♦"
        : value.equals("C") ? "♣" : "♠";
  }

  private static String cardLabel(JSONObject card) {
    if (card == null) return "Carta tapada";
    return card.optString("rank") + " " + suit(card.optString("suit"));
  }

  private static TablePresentation.State publicState(JSONObject room) {
    boolean hasHand = TablePreviewProjection.hasHand(room);
    GameVariant variant = SnapshotRules.variant(room);
    TablePresentation.State value = new TablePresentation.State();
    value.variant = variant.id;
    value.gameRulesVersion = room.optInt("gameRulesVersion", 1);
    value.privateCards = variant.privateCards;
    value.communityCards = variant.communityCards;
    value.id = room.optString("id");
    value.version = room.optLong("version");
    value.hand = room.optLong("handNumber");
    value.phase = hasHand ? room.optString("phase") : "waiting";
    value.pot = hasHand ? room.optLong("pot") : 0;
    value.startedAt = room.optLong("handStartedAt");
    // Board and private card counts are capped at the variant's sizes, so extra entries in the
    // snapshot are ignored.
    value.boardCount = hasHand ? Math.min(value.communityCards, array(room, "board").length()) : 0;
    JSONArray players = array(room, "players");
    for (int i = 0; i < players.length(); i++) {
      JSONObject source = players.optJSONObject(i);
      if (source == null) continue;
      int seat = source.optInt("seat", -1);
      // Only seats 0 to 5 are kept, and players without a seat are skipped.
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
      player.cardCount = hasHand ? Math.min(value.privateCards, cards.length()) : 0;
      for (int c = 0; c < player.cardCount; c++) {
        if (cards.optJSONObject(c) == null) {
          continue;
        }
        // Bit c is set only for cards sent face up. For example, cards [face, hidden, face] give
        // faceMask 0b101 = 5, and the hidden slot keeps no id.
        player.faceMask |= 1 << c;
        player.cardIds[c] = key(cards.optJSONObject(c));
      }
      if (hasHand && value.gameRulesVersion == 2) {
        // Draw counts exist only under rules version 2. Any failure stops the loop, keeping the
        // rounds already read.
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
        value.ownSeat = seat;
        JSONArray exchanges = array(source, "drawChanges");
        for (int e = 0; e < exchanges.length(); e++) {
          JSONObject item = exchanges.optJSONObject(e);
          if (item == null) continue;
          int round = item.optInt("round", -1);
          JSONArray indices = array(item, "indices");
          if (round < 0 || round >= player.drawSlots.length
              || indices.length() > variant.maxDrawCards) continue;
          int[] slots = new int[indices.length()];
          int used = 0;
          for (int j = 0; j < slots.length; j++) {
            int index = indices.optInt(j, -1);
            // The bit is never stored for an out-of-range index, because the check below rejects
            // that index first.
            int bit = 1 << index;
            if (index < 0 || index >= value.privateCards || (used & bit) != 0) {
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
          // Drawn card ids are kept only when there is exactly one card per exchanged slot.
          if (gained.length() == slots.length) {
            String[] gainedIds = new String[slots.length];
            for (int j = 0; j < gainedIds.length; j++) {
              gainedIds[j] = key(gained.optJSONObject(j));
            }
            player.drawCardIds[round] = gainedIds;
          }
        }
      }
      value.players[seat] = player;
      if (hasHand && player.id.equals(room.optString("dealerId"))) value.dealerSeat = seat;
    }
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
      // For draw-choice events, amount carries the number of cards drawn rather than chips.
      event.amount = source.optString("type").equals("draw-choice")
          ? source.optLong("count") : source.optLong("amount");
      event.total = source.optLong("total");
      // -1 marks an event without a pot value, as distinct from an empty pot.
      event.pot = source.has("pot") ? source.optLong("pot") : -1;
      if (event.type.equals("draw-choice")) {
        // Skip draw choices whose count or round is not a valid integer for this variant.
        if (!SnapshotRules.integer(source.opt("count"), 0L)
            || event.amount > variant.maxDrawCards
            || !SnapshotRules.integer(source.opt("round"), 0L)
            || event.round >= variant.drawRounds) continue;
      }
      // street is 1-based. The event is tied to a board position only when the board card there
      // has the same id as the event's card.
      int street = source.optInt("street") - 1;
      if (street >= 0 && street < sharedBoard.length() && sharedBoard.optJSONObject(street) != null
          && sharedBoard.optJSONObject(street).optString("id").equals(source.optString("cardId")))
        event.index = street;
      value.events.add(event);
    }
    JSONObject result = hasHand ? room.optJSONObject("result") : null;
    HashSet<String> potWinners = new HashSet<>();
    long grossPots = 0;
    JSONArray pots = array(result, "pots");
    for (int i = 0; i < pots.length(); i++) {
      JSONObject pot = pots.optJSONObject(i);
      if (pot == null) continue;
      // grossAmount is preferred over amount, and negative values count as 0.
      long gross = Math.max(0, pot.has("grossAmount")
          ? pot.optLong("grossAmount") : pot.optLong("amount"));
      // Saturating add: the total sticks at Long.MAX_VALUE instead of wrapping.
      grossPots = grossPots > Long.MAX_VALUE - gross ? Long.MAX_VALUE : grossPots + gross;
      // Refund pots count toward the gross total but never make anyone a winner.
      if (!pot.optString("kind").equals("refund")) {
        JSONArray ids = array(pot, "winnerIds");
        for (int j = 0; j < ids.length(); j++) {
          potWinners.add(ids.optString(j));
        }
      }
    }
    // Once the hand is finished, the pot shown is the summed gross of the result pots rather than
    // the live pot.
    if (result != null && value.phase.equals("finished") && pots.length() > 0) {
      value.pot = grossPots;
    }
    JSONArray winners = array(result, "winners");
    for (int i = 0; i < winners.length(); i++) {
      JSONObject winner = winners.optJSONObject(i);
      if (winner == null) continue;
      String id = winner.optString("playerId");
      for (TablePresentation.Player player : value.players) {
        // When pots name winners, a listed winner must also appear in some non-refund pot. When
        // they do not, every listed winner is accepted.
        if (player == null || !player.id.equals(id) ||
            (!potWinners.isEmpty() && !potWinners.contains(id))) continue;
        value.winners[player.seat] = true;
        value.awards[player.seat] = Math.max(0, winner.optLong("amount"));
      }
    }
    return value;
  }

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
      if (player == null || player.optInt("seat", -1) < 0
          || player.optInt("seat", -1) >= 6
          || !state.winners[player.optInt("seat")]) continue;
      JSONArray cards = array(player, "cards");
      // Only players who show all of their private cards can contribute highlighted cards.
      if (cards.length() != state.privateCards) continue;
      winningCards.addAll(SnapshotRules.variant(room) == GameVariant.TRES_TRES
          ? HandHighlight.authorizedPrimary(cards, board, room, player.optString("id"))
          : HandHighlight.primary(cards, board, room));
    }
  }

  private static String key(JSONObject card) {
    if (card == null) return "";
    // Cards without an id fall back to rank plus suit, and a missing card gives "".
    return card.optString("id", card.optString("rank") + card.optString("suit"));
  }

}
