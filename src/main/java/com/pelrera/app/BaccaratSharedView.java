/*
 * Renders a shared baccarat table from successive scene snapshots and animates the differences
 * between them. accept() compares each snapshot with the previous one. From that comparison it
 * sets event timestamps (deal, point draw, bank draw, finish, point pass), queues chip flights,
 * fires sound cues and rebuilds the spoken description. onDraw() measures those timestamps against
 * elapsedRealtime to place seats, cards, chips and result hands, and it reposts itself while any
 * of them is moving. The TableView delegate paints the surface, seats, card faces and chips, while
 * this class decides what is drawn and when. In result-only mode only the two completed hands of a
 * confirmed finished round are drawn.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

final class BaccaratSharedView extends View {
  /**
   * Face-down card. It is drawn for the first half of every flip and as the deck stack under the
   * public point draw.
   */
  private static final BaccaratSharedScene.Card BACK = new BaccaratSharedScene.Card(0, "");
  private static final String POINT_PASS = "Punto no pidió carta";
  /**
   * Durations in milliseconds. The four opening cards start CARD_GAP_MS apart and each moves for
   * CARD_MOVE_MS, so a whole deal takes 3*70+330 = 540 ms.
   */
  private static final long CARD_MOVE_MS = 330, CARD_GAP_MS = 70, PUBLIC_DRAW_MS = 720;
  /**
   * RESULT_MOVE_MS is how long a hand takes to travel to the result row. POINT_PASS_MS is how long
   * the pass banner stays, and SEAT_MOVE_MS is the length of a seat sweep.
   */
  private static final long RESULT_MOVE_MS = 680, POINT_PASS_MS = 2_600, SEAT_MOVE_MS = 670;

  /**
   * Delegate painter. It is set to preview and reduced motion because this view computes its own
   * animation timing.
   */
  private final TableView cards;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Keys of chip flights already queued, kept in insertion order so the oldest key can be evicted
   * first.
   */
  private final LinkedHashSet<String> effects = new LinkedHashSet<>();
  /**
   * Chip animations in progress. drawFlights removes each one when it completes or when its seat
   * no longer exists.
   */
  private final ArrayList<Flight> flights = new ArrayList<>();
  private BaccaratSharedScene state;
  /**
   * Recomputed on every frame while the scene shows bank selection, otherwise null. hand(), seat
   * hiding and the selection card all read it.
   */
  private BaccaratBankSelection.Frame bankFrame;
  private final BaccaratBankSelection.Playback bankPlayback = new BaccaratBankSelection.Playback();
  /**
   * Portrait variant for each listed seat index, filled in by onDraw, so it covers seat indices 0
   * to 11.
   */
  private final int[] portraits = new int[12];
  /**
   * Table position for each listed seat, negative when that seat is shown in the roster instead.
   * It starts empty so the first resolved layout never animates, because the lengths differ.
   */
  private int[] seatPositions = new int[0];
  private final BaccaratSharedLayout.Placement placement = new BaccaratSharedLayout.Placement();
  private BaccaratSharedLayout layout;
  private Runnable arrival;
  private Consumer<TableCuePolicy.Cue> cue;
  private Runnable passCue;
  private boolean previewOnly;
  private boolean joinedLive;
  private boolean resultOnly;
  /**
   * elapsedRealtime stamps of the latest events. Zero means there is nothing to animate: active()
   * treats zero as inactive and progress() treats it as already complete.
   */
  private long received, dealtAt, pointDrawnAt, bankDrawnAt, finishedAt, pointPassedAt;
  /**
   * Start stamps whose draw cue or win cue has already played, so later frames of the same
   * animation stay silent.
   */
  private long heardDraw, heardWinner;
  /**
   * One bit per opening card, numbered index*2 plus one for the point. Bank card 0 is bit 0, point
   * card 0 is bit 1, bank card 1 is bit 2 and point card 1 is bit 3.
   */
  private int heardDeals;
  private TableLocationAdvisory.Snapshot proximity;
  private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
  private final TableLocationBadge rosterLocation = new TableLocationBadge();
  private final TextPaint rosterText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final Drawable rosterNearby = NearbySeatConnector.icon(
      getResources().getDisplayMetrics().density);
  /**
   * Positions before the latest animated seat move. Non-null only while that sweep is still being
   * drawn.
   */
  private int[] oldSeatPositions;
  private long seatsMovedAt;

  /**
   * Configures the delegate for a dark or light surface with reduced motion. It makes the view
   * focusable and important for accessibility so that the description built by updateLabel is
   * announced.
   */
  BaccaratSharedView(Context context, boolean dark) {
    super(context);
    cards = new TableView(context);
    cards.setPreviewOnly(true);
    cards.setReduceMotion(true);
    cards.setDarkSurface(dark);
    setFocusable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Switches to drawing only the final hands. It forces preview, which drops live tracking and
   * queued flights, and it sets a fixed description.
   */
  void setResultOnly(boolean value) {
    resultOnly = value;
    setPreviewOnly(true);
    setContentDescription("Manos completas de Banca y Punto, totales y ganador");
    invalidate();
  }

  /**
   * A change is detected by reference, so a new snapshot object counts as a change even if its
   * contents are equal. Only on a change, and only with a scene present, are seats re-resolved and
   * the description rebuilt, because that description contains the nearby and location labels.
   */
  void locationStatus(TableLocationAdvisory.Snapshot value) {
    boolean changed = proximity != value;
    proximity = value;
    cards.locationStatus(value);
    if (changed && state != null) {
      // The seat sweep is animated only for a live table with system animators enabled. In preview
      // the seats jump to their new places.
      moveSeats(positions(state), SystemClock.elapsedRealtime(),
          !previewOnly && ValueAnimator.areAnimatorsEnabled());
      updateLabel(state);
    }
    invalidate();
  }

  /**
   * Resolves table positions through the placement helper. The bank falls back to the incumbent
   * seat when no current bank is set, and the point seat is passed as -1 during COVERAGE. Empty
   * seats give null identities.
   */
  private int[] positions(BaccaratSharedScene value) {
    int bank = value.bankSeat >= 0 ? value.bankSeat : value.incumbentBankSeat;
    String[] identities = new String[value.capacity];
    for (int seat = 0; seat < value.capacity; seat++) {
      BaccaratSharedScene.Player player = value.players.get(seat);
      if (player != null) identities[seat] = player.occupancyId;
    }
    return placement.resolve(value.id, identities, value.yourSeat, bank,
        value.phase == BaccaratSharedScene.Phase.COVERAGE ? -1 : value.pointSeat);
  }

  /**
   * User id for each listed seat, null for empty seats. Used to map nearby pairs of user ids to
   * seat indices.
   */
  private String[] seatUsers(BaccaratSharedScene value) {
    String[] users = new String[value.capacity];
    for (int seat = 0; seat < value.capacity; seat++) {
      if (value.players.get(seat) != null) users[seat] = value.players.get(seat).userId;
    }
    return users;
  }

  /**
   * Equal arrays return early so a running sweep is not restarted. A sweep is kept only when
   * animation is requested and the old array has the same length; otherwise the seats jump.
   */
  private void moveSeats(int[] values, long now, boolean animated) {
    if (Arrays.equals(values, seatPositions)) return;
    oldSeatPositions = animated && seatPositions.length == values.length ? seatPositions : null;
    seatsMovedAt = now;
    seatPositions = values;
  }

  /**
   * Also resets joinedLive, so the next snapshot is treated as a fresh join with no animated
   * differences, and drops any queued chip flights.
   */
  void setPreviewOnly(boolean value) {
    previewOnly = value;
    joinedLive = false;
    flights.clear();
  }

  void seatPhoto(String userId, Bitmap bitmap) {
    cards.seatPhoto(userId, bitmap);
    invalidate();
  }

  /**
   * Sets the same callback as onArrival; whichever is called last wins. It runs when a pot-bound
   * flight lands, or at once when animators are off.
   */
  void onPotArrival(Runnable value) {
    arrival = value;
  }

  /**
   * Run when the point passes, and when a coverage turn moves on without any new coverage.
   */
  void onPass(Runnable value) {
    passCue = value;
  }

  void onCue(Consumer<TableCuePolicy.Cue> value) {
    cue = value;
  }

  /**
   * Cues are delivered only while the view is shown, so a hidden table makes no sound.
   */
  private void play(TableCuePolicy.Cue value) {
    if (cue != null && isShown()) cue.accept(value);
  }

  void onArrival(Runnable value) {
    arrival = value;
  }

  void photo(String userId, Bitmap bitmap) {
    seatPhoto(userId, bitmap);
  }

  /**
   * Applies a snapshot by comparing it with the stored one. At the end it stores the snapshot,
   * stamps the receive time used for server-time conversions, marks the view as joined live so the
   * next snapshot can animate, and rebuilds the description.
   */
  void accept(BaccaratSharedScene value) {
    BaccaratSharedScene prior = state;
    long now = SystemClock.elapsedRealtime();
    // Differences count as live only after a previous snapshot of the same table has been accepted
    // live and the version strictly increased. For example, version 7 after 6 is live, but the
    // first snapshot after reconnecting() is not.
    boolean live = joinedLive && !previewOnly && prior != null && prior.id.equals(value.id)
        && value.version > prior.version;
    boolean sameRound = live && prior.roundKey.equals(value.roundKey);
    // Motion also requires the system animator setting. Without it, each event plays its cue at
    // once instead of partway through an animation.
    boolean motion = live && ValueAnimator.areAnimatorsEnabled();
    // A fresh join, a first snapshot or a different table zeroes every event stamp, so no
    // animation from an earlier table carries over.
    if (!joinedLive || prior == null || !prior.id.equals(value.id)) clearMotion();
    moveSeats(positions(value), now, motion);
    if (sameRound) {
      // A new deal is detected by a higher deal number, or by bank cards appearing where there
      // were none.
      boolean newDeal = value.dealNumber > prior.dealNumber
          || (prior.bankCards.cards.isEmpty() && !value.bankCards.cards.isEmpty());
      // A result counts on entering FINISHED with a played result, or while the previous snapshot
      // was still unconfirmed.
      boolean result = value.phase == BaccaratSharedScene.Phase.FINISHED
          && value.hasPlayedResult()
          && (prior.phase != value.phase || !prior.resultConfirmed);
      // A new deal resets the per-card cue bits and all later stamps. With motion, dealtAt drives
      // the staggered deal and the cues play as the cards land; without motion, one DEAL cue plays
      // here.
      if (newDeal) {
        heardDeals = 0;
        dealtAt = motion ? now : 0;
        pointDrawnAt = bankDrawnAt = finishedAt = pointPassedAt = 0;
        if (!motion) play(TableCuePolicy.Cue.DEAL);
      }
      // The point's third card is animated only if it is new outside a fresh deal. If the result
      // arrived in the same snapshot, it is animated only when the previous phase was
      // POINT_CHOICE.
      if (!newDeal && prior.pointThirdCard == null && value.pointThirdCard != null
          && (!result || prior.phase == BaccaratSharedScene.Phase.POINT_CHOICE)) {
        pointDrawnAt = motion ? now : 0;
        if (!motion) play(TableCuePolicy.Cue.DRAW);
      }
      // A bank draw is recognised only when the bank hand grew to exactly three cards.
      if (!newDeal && value.bankCards.cards.size() > prior.bankCards.cards.size()
          && value.bankCards.cards.size() == 3) {
        bankDrawnAt = motion ? now : 0;
        if (!motion) play(TableCuePolicy.Cue.DRAW);
      }
      if (result) {
        // When the bank drew in this same snapshot, the result waits one card move so the third
        // card lands first.
        long start = now + (bankDrawnAt == now ? CARD_MOVE_MS : 0);
        // pointPassedAt is updated only later in this method, so only an earlier pass can delay
        // the result. For example, a pass at t=1000 and a result at t=1500 give a start of
        // max(1500, 1000+680+720) = 2400.
        if (active(pointPassedAt, now, POINT_PASS_MS)) {
          start = Math.max(start, pointPassedAt + RESULT_MOVE_MS + PUBLIC_DRAW_MS);
        }
        // finishedAt is zero without motion, so showResults is true at once. The WIN cue plays
        // here only in that case and never on a tie; with motion, drawTableResult plays it.
        finishedAt = motion ? start : 0;
        if (!motion && !value.tied) play(TableCuePolicy.Cue.WIN);
      }
      // TURN plays when it becomes your seat's turn, or when the phase changes while it is still
      // your turn.
      if (value.yourSeat >= 0 && value.turnSeat == value.yourSeat
          && (prior.turnSeat != value.turnSeat || prior.phase != value.phase)) {
        play(TableCuePolicy.Cue.TURN);
      }
      // Starts the pass banner and the spoken pass notice, and runs the pass callback.
      if (value.pointPassed(prior)) {
        pointPassedAt = now;
        if (passCue != null) passCue.run();
      }
    } else if (live) {
      // Live but a new round: all event stamps are zeroed so last round's animations stop.
      dealtAt = pointDrawnAt = bankDrawnAt = finishedAt = pointPassedAt = 0;
    }
    // Bank selection is replayed with animation only when the previous snapshot of the same table
    // was still in COUNTDOWN.
    boolean animateSelection = joinedLive && !previewOnly && prior != null && prior.id.equals(value.id)
        && prior.phase == BaccaratSharedScene.Phase.COUNTDOWN;
    bankPlayback.accept(value.bankSelection, animateSelection, value.serverNow);
    // Chip flights come only from live differences within one round, and each carries only the
    // change in amount.
    if (!previewOnly && live && sameRound) {
      // A raised offer sends the increase from the bank seat to the pot. For example, 100 to 150
      // flies 50.
      if (value.offeredUnits > prior.offeredUnits) {
        flight(value, "offer", value.bankSeat, true,
            BigDecimal.valueOf(value.offeredUnits - prior.offeredUnits));
      }
      // Each seat whose accepted part grew sends the difference from its previous part to the pot.
      for (BaccaratSharedScene.Part part : value.parts) {
        long delta = part.units - prior.part(part.seat);
        if (delta > 0) flight(value, "cover", part.seat, true, BigDecimal.valueOf(delta));
      }
      // A lowered offer that still covers what was accepted returns the released amount from the
      // pot to the previous bank seat.
      if (value.offeredUnits < prior.offeredUnits && value.offeredUnits >= value.coveredUnits) {
        flight(value, "uncovered-return", prior.bankSeat, false,
            BigDecimal.valueOf(prior.offeredUnits - value.offeredUnits));
      }
      // A coverage turn that moves on with the covered total unchanged means a seat passed.
      if (value.version > prior.version
          && value.phase == BaccaratSharedScene.Phase.COVERAGE
          && prior.phase == value.phase
          && value.turnSeat != prior.turnSeat
          && value.coveredUnits == prior.coveredUnits) {
        if (passCue != null) passCue.run();
      }
      // Prize flights start once, when the result first becomes confirmed, and never on a tie.
      if (prior.resultConfirmed == false && value.resultConfirmed && !value.tied) {
        // A bank win sends the gross computed for the bank seat only while no bank prize is
        // recorded.
        if ("bank".equals(value.resultOutcome) && value.bankPrize == null) {
          BigDecimal gross = GrossFlightAmounts.baccarat(
              value.resultOutcome, value.bankSeat, value.bankSeat, value.coveredUnits, 0L);
          if (gross != null && gross.signum() > 0) {
            flight(value, "prize", value.bankSeat, false, gross);
          }
        } else if ("point".equals(value.resultOutcome)) {
          for (BaccaratSharedScene.Part part : value.parts) {
            BigDecimal gross = GrossFlightAmounts.baccarat(
                value.resultOutcome, value.bankSeat, part.seat, value.coveredUnits, part.units);
            if (gross != null && gross.signum() > 0) flight(value, "prize", part.seat, false, gross);
          }
        } else if ("cancelled".equals(value.resultOutcome)) {
          for (BaccaratSharedScene.Prize prize : value.netPrizes) {
            if (prize.units.signum() > 0) flight(value, "refund", prize.seat, false, prize.units);
          }
        }
      }
      // A bank prize that disappears is paid out to the seat recorded on the previous prize, for
      // its gross amount.
      if (prior.bankPrize != null && value.bankPrize == null) {
        // Explicit case: a pending prize resolved by a confirmed result that lists net prizes.
        boolean explicit = prior.bankPrize.pending
            && value.resultConfirmed && !value.netPrizes.isEmpty();
        // Inferred case: a settled prize that vanished while the phase stayed WAITING or
        // BANK_OFFER.
        boolean inferred = !prior.bankPrize.pending
            && prior.phase == value.phase
            && (value.phase == BaccaratSharedScene.Phase.WAITING
                || value.phase == BaccaratSharedScene.Phase.BANK_OFFER);
        if (explicit || inferred) {
          flight(value, "prize", prior.bankPrize.seat, false,
              BigDecimal.valueOf(prior.bankPrize.grossUnits));
        }
      }
    }
    // Flights are queued above only for same-round updates, so this clear removes only flights
    // left from an earlier table or round.
    if (prior != null && (!prior.id.equals(value.id) || !prior.roundKey.equals(value.roundKey))) {
      flights.clear();
    }
    state = value;
    // received is the reference point for every later conversion from server time to local time.
    received = SystemClock.elapsedRealtime();
    joinedLive = true;
    updateLabel(value);
    invalidate();
  }

  /**
   * Rebuilds the spoken description. Status and step are evaluated at receive time rather than at
   * the moment of drawing, so the text matches the snapshot itself.
   */
  private void updateLabel(BaccaratSharedScene value) {
    StringBuilder description = new StringBuilder(value.name).append(". ")
        .append(value.status(received, received));
    TableLocationAdvisory.Snapshot near = proximity;
    if (near != null && !near.nearby.isEmpty()) description.append(". Jugadores cerca");
    if (pointPassedAt > 0) description.append(". ").append(POINT_PASS);
    description.append(". Etapa ").append(value.step(received, received).heading());
    for (int i = 0; i < value.capacity; i++) {
      // Players are listed starting from your seat and wrapping around; when you are not seated
      // the list starts at seat 0. For example, capacity 6 and seat 4 give the order 4, 5, 0, 1,
      // 2, 3.
      int seat = (Math.max(0, value.yourSeat) + i) % value.capacity;
      BaccaratSharedScene.Player player = value.players.get(seat);
      if (player == null) continue;
      description.append(". ").append(player.name);
      if (value.phase == BaccaratSharedScene.Phase.COVERAGE && value.turnSeat == seat) {
        description.append(", en turno");
      }
      if (seat == value.yourSeat) description.append(", tú");
      if (!player.connected) description.append(", sin conexión");
      if (player.balance != null) {
        description.append(", saldo para jugar ")
            .append(ChipDisplay.amount(player.balance.longValue()));
      }
      // Bank order is spoken only for positive positions, evaluated at the scene's server time.
      int order = value.bankPosition(seat, value.serverNow);
      if (order > 0) description.append(", orden de banca ").append(order);
      String role = value.role(seat);
      if (!role.isEmpty()) description.append(", ").append(role);
      if (value.part(seat) > 0) {
        description.append(", aceptado ").append(ChipDisplay.amount(value.part(seat)));
      }
      TableLocationAdvisory.State location = near == null ? null : near.player(player.userId);
      if (location != null) description.append(", ").append(location.label);
    }
    // Pot and offer amounts are spoken only when they are non-zero.
    if (value.retainedPotUnits() > 0) {
      description.append(". Bote conservado ").append(ChipDisplay.amount(value.retainedPotUnits()));
    }
    if (value.offeredUnits > 0) {
      description.append(". Oferta ").append(ChipDisplay.amount(value.offeredUnits))
          .append(". Aceptado ").append(ChipDisplay.amount(value.coveredUnits))
          .append(". Falta ").append(ChipDisplay.amount(value.remainingOffer()))
          .append(". Bote en juego ").append(ChipDisplay.amount(value.inPlayUnits()));
    }
    setContentDescription(description.toString());
    invalidate();
  }

  /**
   * Drops live tracking so the next snapshot is applied without animated differences.
   */
  void reconnecting() {
    joinedLive = false;
    flights.clear();
    clearMotion();
    // Bank-selection history up to the estimated current server time is suppressed so it is not
    // replayed after the connection returns.
    if (state != null) bankPlayback.suppressHistory(
        state.serverTime(received, SystemClock.elapsedRealtime()));
    invalidate();
  }

  /**
   * Full reset: remembered placements, shared profiles, flight keys and bank playback are cleared.
   * seatPositions is emptied so the next layout appears without a sweep.
   */
  void clear() {
    state = null;
    seatPositions = new int[0];
    placement.clear();
    oldSeatPositions = null;
    cards.clearSharedProfiles();
    flights.clear();
    effects.clear();
    clearMotion();
    bankPlayback.clear();
    bankFrame = null;
    joinedLive = false;
    invalidate();
  }

  /**
   * Also resets the cue markers, so deal, draw and win cues can play again for the next
   * animations.
   */
  private void clearMotion() {
    oldSeatPositions = null;
    dealtAt = pointDrawnAt = bankDrawnAt = finishedAt = pointPassedAt = 0;
    heardDeals = 0;
    heardDraw = heardWinner = 0;
  }

  /**
   * A negative seat is ignored. Only one flight per kind and seat is accepted for each snapshot
   * version.
   */
  private void flight(BaccaratSharedScene value, String kind, int seat, boolean toPot, BigDecimal units) {
    if (seat < 0) return;
    // Each chip movement is keyed so a repeated snapshot does not animate it twice.
    String key = value.id + ":" + value.roundKey + ":" + value.version + ":" + kind + ":" + seat;
    // After adding, keys beyond 256 are evicted oldest first, which the LinkedHashSet iteration
    // order provides.
    if (!effects.add(key)) return;
    while (effects.size() > 256) effects.remove(effects.iterator().next());
    if (ValueAnimator.areAnimatorsEnabled()) {
      // Prizes take off after the result hands finish moving, so their start may lie in the
      // future. drawFlights skips them until that time.
      long start = "prize".equals(kind) && finishedAt > 0
          ? finishedAt + RESULT_MOVE_MS : SystemClock.elapsedRealtime();
      flights.add(new Flight(seat, toPot, units, start));
    } else if (toPot && arrival != null) {
      arrival.run();
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth(), height = getHeight();
    // Nothing is drawn before the view has a size.
    if (width < 1 || height < 1) return;
    cards.drawSharedSurface(canvas, width, height, "Bacará");
    // Result-only mode draws hands only for a confirmed finished round, scaled to a 320 by 280
    // reference. For example, 640 by 420 gives min(2, 1.5) = 1.5.
    if (resultOnly) {
      if (state == null || state.phase != BaccaratSharedScene.Phase.FINISHED
          || !state.resultConfirmed) return;
      drawFinalHands(canvas, new RectF(12, 12, width - 12, height - 12),
          Math.min(width / 320f, height / 280f));
      return;
    }
    TableLayout table = cards.sharedGeometry(width, height);
    // The layout helper is rebuilt whenever the delegate returns a different geometry object.
    if (layout == null || layout.table != table) layout = new BaccaratSharedLayout(table);
    float unit = table.unit;
    if (state == null) {
      text(canvas, "Esperando datos de la mesa", width / 2f, height / 2f, 14 * unit,
          0xFFE8EADB, false, width - unit * 30);
      return;
    }
    // The selection frame is computed at the current server time. It is static in preview mode or
    // when animators are off.
    bankFrame = state.showsBankSelection() ? bankPlayback.frame(
        state.serverTime(received, SystemClock.elapsedRealtime()), previewOnly
            || !ValueAnimator.areAnimatorsEnabled()) : null;
    // Seats are visited in order and each claims its explicit avatar or a derived variant. The
    // bitmask of taken variants lets the derivation for later seats avoid variants already
    // claimed.
    int usedVariants = 0;
    for (int listedSeat = 0; listedSeat < state.capacity; listedSeat++) {
      BaccaratSharedScene.Player player = state.players.get(listedSeat);
      if (player == null) continue;
      int variant = player.avatar >= 0
          ? player.avatar : TableView.portraitVariant(player.userId, usedVariants);
      portraits[listedSeat] = variant;
      usedVariants |= 1 << variant;
    }
    long now = SystemClock.elapsedRealtime();
    // The centre of the table shows the result, the current deal's pot and third card, the
    // selection card, or the step guide, in that order of precedence.
    boolean finalDraw = showResults(now);
    for (int seat = 0; seat < state.capacity; seat++) drawSeat(canvas, seat, now, finalDraw);
    if (finalDraw) drawTableResult(canvas, now);
    else if (currentDeal()) drawPotAndThirdCard(canvas, now);
    else if (!drawSelectionCard(canvas)) drawStepGuide(canvas);
    // These layers are drawn after the seats so that the flying card, the roster, the chips and
    // the proximity links sit on top.
    drawBankDeal(canvas);
    drawRoster(canvas, now);
    drawFlights(canvas);
    drawNearby(canvas, now);
    // The finish window adds two card gaps to RESULT_MOVE_MS (680+140 = 820 ms) so the staggered
    // third card also lands.
    boolean animating = (bankFrame != null && bankFrame.flying != null)
        || !flights.isEmpty() || oldSeatPositions != null
        || active(dealtAt, now, CARD_GAP_MS * 3 + CARD_MOVE_MS)
        || active(pointDrawnAt, now, PUBLIC_DRAW_MS)
        || active(bankDrawnAt, now, CARD_MOVE_MS)
        || (finishedAt > 0 && now < finishedAt + RESULT_MOVE_MS + CARD_GAP_MS * 2);
    // Ends the sweep once its window has passed, so later frames draw seats at their final
    // positions.
    if (oldSeatPositions != null && !active(seatsMovedAt, now, SEAT_MOVE_MS)) {
      oldSeatPositions = null;
    }
    // Redraws continue only while the view is shown. A countdown, a turn clock or the pass banner
    // keep the view refreshing.
    if (isShown() && (animating || active(pointPassedAt, now, POINT_PASS_MS)
        || state.phase == BaccaratSharedScene.Phase.COUNTDOWN || state.turnSeat >= 0)) {
      // 16 ms while something moves, about 60 frames a second; otherwise 80 ms is enough for
      // timers.
      postInvalidateDelayed(animating ? 16 : 80);
    }
  }

  private BaccaratSharedScene.Hand hand(int seat) {
    // During bank selection each seat shows its selection cards up to the last static event
    // instead of its game hand.
    return bankFrame != null && state.bankSelection != null
        ? state.bankSelection.hand(seat, bankFrame.staticThrough) : state.handForSeat(seat);
  }

  private void drawNearby(Canvas canvas, long now) {
    TableLocationAdvisory.Snapshot near = proximity;
    if (near == null || near.nearby.isEmpty()) return;
    String[] users = seatUsers(state);
    // A link is drawn only when both players are seated on the table, and it joins the centres of
    // their name labels.
    for (TableLocationAdvisory.Pair pair : proximity.nearby) {
      int first = NearbySeatPresentation.index(users, pair.first);
      int second = NearbySeatPresentation.index(users, pair.second);
      if (first < 0 || second < 0 || seatPositions[first] < 0 || seatPositions[second] < 0) continue;
      // A pending bank selection hides all seats, so no links are drawn then.
      if (bankFrame != null && bankFrame.pending) continue;
      TableLayout.Bounds firstSeat = layout.table.playerLabel(seatPositions[first]);
      TableLayout.Bounds secondSeat = layout.table.playerLabel(seatPositions[second]);
      float firstX = firstSeat.centerX(), firstY = firstSeat.centerY();
      float secondX = secondSeat.centerX(), secondY = secondSeat.centerY();
      // During a sweep the endpoints follow the seats' arc offsets so the link moves with them.
      if (oldSeatPositions != null && active(seatsMovedAt, now, SEAT_MOVE_MS)) {
        float[] firstOffset = seatOffset(first, now), secondOffset = seatOffset(second, now);
        firstX += firstOffset[0]; firstY += firstOffset[1];
        secondX += secondOffset[0]; secondY += secondOffset[1];
      }
      nearbyLink.draw(canvas, firstX, firstY, secondX, secondY, layout.table.unit);
    }
  }

  private boolean rosterSeat(int seat) {
    // An occupied seat goes to the roster when it has no table position, or while a pending
    // selection hides every seat. The && is evaluated before the ||.
    return !previewOnly && state.players.get(seat) != null
        && (seatPositions[seat] < 0 || bankFrame != null && bankFrame.pending);
  }

  private boolean hasRoster() {
    if (previewOnly) return false;
    for (int seat = 0; seat < state.capacity; seat++) if (rosterSeat(seat)) return true;
    return false;
  }

  private void drawRoster(Canvas canvas, long now) {
    if (previewOnly) return;
    long serverNow = state.serverTime(received, now);
    float unit = layout.table.unit;
    for (int seat = 0; seat < state.capacity; seat++) {
      if (!rosterSeat(seat)) continue;
      TableLayout.Bounds box = layout.roster(seat, state.yourSeat, state.capacity);
      BaccaratSharedScene.Player player = state.players.get(seat);
      boolean self = seat == state.yourSeat;
      // The turn highlight is suppressed while the bank is being selected.
      boolean turn = seat == state.turnSeat && !state.selectingBank(received, now);
      paint.setStyle(Paint.Style.FILL);
      // Fill and stroke are brighter for your own seat and for the seat whose turn it is, with the
      // turn colour taking priority on the stroke.
      paint.setColor(self || turn ? 0xF1435741 : 0xF1223729);
      canvas.drawRoundRect(box.left, box.top, box.right, box.bottom, 7 * unit, 7 * unit, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1f, unit));
      paint.setColor(turn ? 0xFFEDC29A : self ? 0xFFACD4AF : 0xFF627760);
      canvas.drawRoundRect(box.left, box.top, box.right, box.bottom, 7 * unit, 7 * unit, paint);
      paint.setStyle(Paint.Style.FILL);
      int order = state.bankPosition(seat, serverNow);
      float textLeft = box.left + 4 * unit, textRight = box.right - 4 * unit;
      // During coverage the player whose turn it is gets an arrow, and the text area shrinks to
      // leave room for it.
      if (turn && state.phase == BaccaratSharedScene.Phase.COVERAGE) {
        float arrowWidth = 10 * unit;
        text(canvas, "→", box.right - 7 * unit, box.bottom - 4 * unit,
            arrowWidth, 0xFFEDC29A, true, arrowWidth);
        textRight -= arrowWidth;
      }
      // A bank order badge is drawn as a numbered circle at the left, and the text area starts
      // after it.
      if (order > 0) {
        float radius = Math.min(7.7f * unit, box.height() * .29f);
        float cx = box.left + 4 * unit + radius;
        paint.setColor(0xFFAA8F6F);
        canvas.drawCircle(cx, box.centerY(), radius, paint);
        text(canvas, Integer.toString(order), cx, box.centerY() + radius * .34f,
            radius * 1.02f, 0xFF1C291E, true, radius * 2);
        textLeft = cx + radius + 3 * unit;
      }
      // The location badge and the nearby icon share an 11-unit column on the right, taken from
      // the text width.
      TableLocationAdvisory.State place = proximity == null ? null : proximity.player(player.userId);
      boolean nearby = proximity != null && isNearAnother(player.userId);
      if (place != null || nearby) textRight -= 11 * unit;
      if (place != null) {
        rosterLocation.draw(canvas, box.right - 7 * unit, box.top + 7 * unit,
            4 * unit, place);
      }
      if (nearby) {
        int x = Math.round(box.right - 12 * unit);
        // The nearby icon sits at the top when there is no location badge, otherwise below it.
        int y = Math.round(place == null ? box.top + 3 * unit : box.bottom - 12 * unit);
        rosterNearby.setBounds(x, y, x + Math.round(10 * unit), y + Math.round(10 * unit));
        rosterNearby.draw(canvas);
      }
      float center = (textLeft + textRight) / 2;
      // Width is kept at least 1 px so the ellipsis and the text scaling never divide by zero.
      float width = Math.max(1, textRight - textLeft);
      float size = Math.min(13 * unit, box.height() * .42f);
      String name = player.name + (self ? " · tú" : "");
      rosterText.setTypeface(Typeface.DEFAULT_BOLD);
      rosterText.setTextSize(size);
      // The name is cut with an ellipsis first; text() still squeezes it further if the bold paint
      // measures wider.
      CharSequence clipped = TextUtils.ellipsize(name, rosterText, width, TextUtils.TruncateAt.END);
      text(canvas, clipped.toString(), center, box.top + box.height() * .43f, size,
          player.connected ? 0xFFFFEAD0 : 0xFFB6C4B7, true, width);
      String balance = player.balance == null ? "—" : ChipDisplay.format(player.balance.longValue());
      if (!player.connected) balance += " · sin conexión";
      text(canvas, balance, center, box.top + box.height() * .84f, size * .92f,
          player.connected ? 0xFFB3E1C0 : 0xFFAAB7AC, false, width);
    }
  }

  /**
   * Expects proximity to be non-null; the only caller checks it first.
   */
  private boolean isNearAnother(String user) {
    for (TableLocationAdvisory.Pair pair : proximity.nearby) {
      if (user.equals(pair.first) || user.equals(pair.second)) return true;
    }
    return false;
  }

  private boolean showResults(long now) {
    // A zero finishedAt means no animation delay, so the result shows as soon as the round is
    // finished.
    return state.phase == BaccaratSharedScene.Phase.FINISHED && state.hasPlayedResult()
        && (finishedAt == 0 || now >= finishedAt);
  }

  private boolean currentDeal() {
    return state.dealNumber > 0 && state.pointSeat >= 0 && !state.bankCards.cards.isEmpty();
  }

  private void drawSeat(Canvas canvas, int seat, long now, boolean finalDraw) {
    int position = seatPositions[seat];
    // Unplaced seats belong to the roster, and a pending selection hides every seat.
    if (position < 0 || bankFrame != null && bankFrame.pending) return;
    int restore = canvas.save();
    if (oldSeatPositions != null) {
      // A seat that had no old position appears at its new spot without sweeping.
      if (active(seatsMovedAt, now, SEAT_MOVE_MS) && oldSeatPositions[seat] >= 0) {
        float[] offset = seatOffset(seat, now);
        canvas.translate(offset[0], offset[1]);
      } else if (!active(seatsMovedAt, now, SEAT_MOVE_MS)) {
        oldSeatPositions = null;
      }
    }
    seat(canvas, position, seat, now, finalDraw);
    canvas.restoreToCount(restore);
  }

  private float[] seatOffset(int seat, long now) {
    int[] old = oldSeatPositions;
    // No offset when either end of the move is unplaced, and none for a zero-length move, which
    // also prevents dividing by a zero distance.
    if (old == null || old[seat] < 0 || seatPositions[seat] < 0) return new float[2];
    TableLayout.Bounds from = layout.table.seats[old[seat]].name;
    TableLayout.Bounds to = layout.table.seats[seatPositions[seat]].name;
    // The offset starts at the full vector back to the old label and shrinks to zero as progress
    // eases to 1.
    float dx = from.centerX() - to.centerX(), dy = from.centerY() - to.centerY();
    float distance = (float) Math.hypot(dx, dy);
    if (distance == 0) return new float[2];
    // Example: over a 200 px move with a unit of 4, the bulge peaks at min(100, 42) = 42 px at the
    // midpoint.
    float progress = ease(progress(seatsMovedAt, now, SEAT_MOVE_MS));
    // Sideways bulge so seats sweep along an arc instead of a straight line.
    float arc = (float) Math.sin(progress * Math.PI)
        * Math.min(25 * layout.table.unit, distance * .21f);
    return new float[] {
        dx * (1 - progress) - dy / distance * arc,
        dy * (1 - progress) + dx / distance * arc
    };
  }

  private void seat(Canvas canvas, int position, int seat, long now, boolean finalDraw) {
    BaccaratSharedScene.Player player = state.players.get(seat);
    if (player == null) return;
    BaccaratSharedScene.Hand hand = hand(seat);
    boolean selectingBank = state.selectingBank(received, now);
    boolean inTurn = !selectingBank && seat == state.turnSeat;
    boolean activeRoundTurn = !selectingBank && !state.roundKey.isEmpty()
        && state.phase != BaccaratSharedScene.Phase.FINISHED;
    long normal = state.normalMs(received, now);
    long reserve = player.reserveMs;
    // While it is this seat's turn, the live reserve clock replaces the stored one whenever the
    // live value is smaller.
    if (inTurn) reserve = Math.min(reserve, state.reserveMs(received, now));
    BigDecimal prize = null;
    // If several prizes name this seat, the last one in the list is used.
    for (BaccaratSharedScene.Prize value : state.netPrizes) {
      if (value.seat == seat) prize = value.units;
    }
    String balance = player.balance == null ? "" : ChipDisplay.format(player.balance.longValue());
    TableView.SharedSeat view = new TableView.SharedSeat(player.userId, player.name,
        balance, player.displayCurrency, seat, portraits[seat], seat == state.yourSeat, inTurn,
        finalDraw && state.winningSeat(seat), !hand.cards.isEmpty(), activeRoundTurn,
        inTurn && normal == 0, normal, reserve, state.normalTurnMs);
    cards.drawSharedSeatBase(canvas, position, view);
    boolean point = seat == state.pointSeat, bank = seat == state.bankSeat;
    int count = hand.cards.size();
    // Once the result is shown, the bank and point seats draw no cards because their hands are at
    // the centre. A public third card for the point is drawn in the board area, so the seat keeps
    // two cards.
    if (finalDraw && (point || bank)) count = 0;
    else if (point && state.pointThirdCard != null) count = Math.min(count, 2);
    // The fan of cards is centred within the seat's slots according to the count.
    for (int index = 0; index < count; index++) {
      RectF destination = seatCard(position, index, count);
      // The bank's card is highlighted while the selection result is visible.
      boolean selectedCard = bankFrame != null && state.bankSelection != null && bank
          && state.bankSelection.bankVisible(state.serverTime(received, now));
      // Opening cards are staggered so bank 0 starts at dealtAt, point 0 at +70, bank 1 at +140
      // and point 1 at +210 ms. The bank's third card starts at bankDrawnAt, and every other card
      // is static.
      long started = (bank || point) ? index < 2 && dealtAt > 0
          ? dealtAt + (index * 2L + (point ? 1 : 0)) * CARD_GAP_MS
          : index == 2 && bank ? bankDrawnAt : 0 : 0;
      // Cards whose stagger has not yet started are not drawn, so they appear one by one.
      if (started > 0 && now < started) continue;
      float progress = progress(started, now, CARD_MOVE_MS);
      if (started > 0 && progress < 1) {
        if (index < 2) {
          int bit = 1 << (index * 2 + (point ? 1 : 0));
          // Each opening card plays its DEAL cue once, at 78% of its move, tracked by its bit.
          if (progress >= .78f && (heardDeals & bit) == 0) {
            heardDeals |= bit;
            play(TableCuePolicy.Cue.DEAL);
          }
        }
        // The bank's third card plays its draw cue once, at 78% of its move.
        if (index == 2) playDrawAt(started, progress);
        drawMovingCard(canvas, hand.cards.get(index), asRect(layout.table.deck), destination,
            progress);
      } else {
        int restore = canvas.save();
        // Resting cards fan out by 6 degrees a step around the centre; three cards give -6, 0 and
        // 6 degrees.
        canvas.rotate((index - (count - 1) / 2f) * 6, destination.centerX(),
            destination.centerY());
        card(canvas, hand.cards.get(index), destination, selectedCard);
        canvas.restoreToCount(restore);
      }
    }
    cards.drawSharedSeatLabels(canvas, position, view);
    String role = state.roleAt(seat, state.serverTime(received, now));
    int bankOrder = state.bankPosition(seat, state.serverTime(received, now));
    // A selection order is appended to the role, for example "N.º 2".
    if (bankOrder > 0) role = (role.isEmpty() ? "" : role + " · ") + "N.º " + bankOrder;
    // While the chosen bank is shown, the rank of the last card revealed is added to its caption.
    if (bankFrame != null && state.bankSelection != null && seat == state.bankSeat
        && state.bankSelection.bankVisible(state.serverTime(received, now))) {
      BaccaratSharedScene.Card revealed = state.bankSelection.events
          .get(state.bankSelection.events.size() - 1).card;
      role += " · " + revealed.rankText();
    }
    // The total is withheld until the deal and draw animations end, so the score never appears
    // before its cards land.
    if (!finalDraw && !hand.score().isEmpty() && !active(dealtAt, now, CARD_GAP_MS * 3 + CARD_MOVE_MS)
        && !(point && active(pointDrawnAt, now, PUBLIC_DRAW_MS)) && !(bank
            && active(bankDrawnAt, now, CARD_MOVE_MS))) role += (role.isEmpty() ? "" : " · ") + hand.score();
    // Leaving after the hand takes precedence over the offline notice.
    if (player.exitAfterHand) role += (role.isEmpty() ? "" : " · ") + "✓ Al terminar";
    else if (!player.connected) role += (role.isEmpty() ? "" : " · ") + "Sin conexión";
    cards.drawSharedCaption(canvas, position, role, 0xFFE4CB9D);
    // The chip caption shows the prize first, then the bank's offer, then the seat's accepted
    // part.
    if (prize != null) cards.drawSharedBet(canvas, position, "Recibe " + ChipDisplay.format(prize));
    else if (seat == state.bankSeat && state.offeredUnits > 0) cards.drawSharedBet(canvas, position, ChipDisplay.format(state.offeredUnits));
    else if (state.part(seat) > 0) cards.drawSharedBet(canvas, position, ChipDisplay.format(state.part(seat)));
  }

  private void drawFinalHands(Canvas canvas, RectF area, float scale) {
    if (!state.hasPlayedResult()) return;
    // Scale never drops below .30 so text and gaps stay legible in small views.
    scale = Math.max(.30f, scale);
    float header = Math.min(16 * scale, area.height() * .1f);
    float top = area.top;
    text(canvas, state.resultTitle(), area.centerX(), top + header, header,
        0xFFDFF4C7, true, area.width());
    // The space below the title is split into two rows, bank first and point second.
    float row = (area.height() - header * 1.6f) / 2f;
    BaccaratSharedScene.Hand[] values = {state.bankCards, state.pointCards};
    String[] names = {"Banca", "Punto"};
    for (int r = 0; r < 2; r++) {
      BaccaratSharedScene.Hand value = values[r];
      float y = top + header * 1.7f + r * row;
      String score = value.score().isEmpty() ? "" : " · " + value.score();
      text(canvas, names[r] + score, area.centerX(), y + header * .8f,
          header * .85f, 0xFFFFE8C8, true, area.width());
      int count = value.cards.size();
      if (count == 0) continue;
      // Card height fits the row under its label. Width is then capped both by the card proportion
      // and by the row's horizontal fit.
      float height = Math.max(1, row - header * 1.5f);
      float gap = 8 * scale;
      float width = Math.min(height * .69f, (area.width() - gap * (count - 1)) / count);
      // Height is recomputed from the capped width so the card keeps its .69 ratio when width is
      // the limit.
      height = Math.min(height, width / .69f);
      // The row of cards and gaps is centred horizontally in the area.
      float left = area.centerX() - (count * width + gap * (count - 1)) / 2f;
      float cardTop = y + header * 1.15f;
      for (int i = 0; i < count; i++) {
        RectF destination = new RectF(left + i * (width + gap), cardTop,
            left + i * (width + gap) + width, cardTop + height);
        card(canvas, value.cards.get(i), destination);
      }
    }
  }

  private void drawStepGuide(Canvas canvas) {
    TableLayout.Bounds center = layout.boardArea;
    float unit = layout.table.unit;
    // Scale shrinks below one unit when the board is shorter than 96 units, so the full guide
    // still fits.
    float scale = unit * Math.min(1f, center.height() / (96 * unit));
    float topScale = center.centerY() - 48 * scale;
    float centerX = center.centerX();
    BaccaratSharedScene.Step step = state.step(received, SystemClock.elapsedRealtime());
    // An offer equal to the amount carried over is labelled as retained rather than as a new
    // offer.
    boolean retainedOffer = state.carriedOfferUnits > 0
        && state.carriedOfferUnits == state.offeredUnits;
    // Boards under 75 units get a compact text-only guide, indexed by the step ordinal into five
    // labels.
    if (center.height() < 75 * unit) {
      String[] labels = {"Banca", "Propuesta", "Aceptar", "Cartas", "Resultado"};
      float row = center.height() / 5f;
      text(canvas, (step.ordinal() + 1) + "/5 · " + labels[step.ordinal()],
          centerX, center.top + row * .85f, 11 * unit, 0xFFFFDCB6, true, center.width());
      // With no offer there are no amounts to show, only a hint for the current step.
      if (state.offeredUnits <= 0) {
        text(canvas, step == BaccaratSharedScene.Step.RESULT ? "Sin apuesta aceptada"
                : step == BaccaratSharedScene.Step.BANK ? "Primera J, Q o K" : "La banca propone",
            centerX, center.top + row * 2.85f, 10.5f * unit, 0xFFEBEDDD, false, center.width());
        return;
      }
      String[] values = {
          (retainedOffer ? "Conservado " : "Oferta ") + ChipDisplay.format(state.offeredUnits),
          "Aceptado " + ChipDisplay.format(state.coveredUnits),
          "Falta " + ChipDisplay.format(state.remainingOffer()),
          "Bote en juego " + ChipDisplay.format(state.inPlayUnits())
      };
      for (int i = 0; i < 4; i++) {
        text(canvas, values[i], centerX, center.top + row * (1.85f + i), 10.5f * unit,
            i == 3 ? 0xFFAFE7C5 : 0xFFF6E9CE, i == 3, center.width());
      }
      return;
    }
    // Five numbered dots 18 scaled units apart, centred on the middle one. The current step is
    // larger and highlighted.
    for (int i = 0; i < 5; i++) {
      float x = centerX + (i - 2) * 18 * scale;
      boolean active = i == step.ordinal();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(active ? 0xFFEDC29A : 0xFF607C65);
      canvas.drawCircle(x, topScale + 6 * scale, (active ? 6 : 4) * scale, paint);
      text(canvas, Integer.toString(i + 1), x, topScale + 9 * scale, 8 * scale,
          active ? 0xFF17291D : 0xFFD1DFD0, true, 12 * scale);
    }
    text(canvas, step.heading(), centerX, topScale + 27 * scale, 12 * scale,
        0xFFFFDCB6, true, center.width());
    // Hint when there is no offer: selection wording during countdown or bank selection, waiting
    // wording in WAITING, otherwise the bank's proposal.
    if (state.offeredUnits <= 0) {
      String detail = state.phase == BaccaratSharedScene.Phase.COUNTDOWN
          || state.selectingBank(received, SystemClock.elapsedRealtime())
          ? "Primera J, Q o K"
          : state.phase == BaccaratSharedScene.Phase.WAITING
          ? "Esperando jugadores" : "La banca propone";
      // A finished round without an offer always reads as having no accepted bet.
      detail = state.phase == BaccaratSharedScene.Phase.FINISHED
          ? "Sin apuesta aceptada" : detail;
      text(canvas, detail, centerX, topScale + 53 * scale, 11 * scale,
          0xFFEBEDDD, false, center.width());
      return;
    }
    // Amounts are laid out as a two by two grid, at 25% and 75% of the width, in two rows.
    String[] labels = {retainedOffer ? "Bote conservado" : "Oferta", "Aceptado", "Falta", "Bote en juego"};
    String[] values = {ChipDisplay.format(state.offeredUnits), ChipDisplay.format(state.coveredUnits),
        ChipDisplay.format(state.remainingOffer()), ChipDisplay.format(state.inPlayUnits())};
    for (int i = 0; i < 4; i++) {
      float x = center.left + center.width() * (i % 2 == 0 ? .25f : .75f);
      float y = topScale + (i < 2 ? 45 : 77) * scale;
      text(canvas, labels[i], x, y, 11 * scale, 0xFFD7DDC8, false,
          center.width() * .49f);
      text(canvas, values[i], x, y + 15 * scale, 13 * scale,
          i == 3 ? 0xFFAFE7C5 : 0xFFF6E9CE, true, center.width() * .49f);
    }
  }

  private void card(Canvas canvas, BaccaratSharedScene.Card value, RectF bounds) {
    card(canvas, value, bounds, false);
  }

  private void card(Canvas canvas, BaccaratSharedScene.Card value, RectF bounds, boolean selected) {
    cards.drawCardFace(this, canvas, bounds, value.face(), selected);
  }

  private void drawBankDeal(Canvas canvas) {
    if (bankFrame == null || bankFrame.flying == null
        || state.players.get(bankFrame.flying.seat) == null) return;
    int position = seatPositions[bankFrame.flying.seat];
    TableLayout.Bounds deck = layout.table.deck;
    TableLayout.Bounds destination;
    // The selection card flies to the bank seat's second card slot only when it belongs to the
    // placed bank seat. Any other card goes to the centre of the board.
    if (position >= 0 && bankFrame.flying.seat == state.bankSeat) {
      destination = layout.table.seats[position].cards[1];
    } else {
      destination = selectionTarget();
    }
    float unitProgress = bankFrame.progress;
    // Smoothstep easing applied to the playback's raw progress.
    float eased = unitProgress * unitProgress * (3 - 2 * unitProgress);
    // The card grows from 45% to full size and loses its 8-degree tilt as it arrives.
    float scale = .45f + .55f * eased;
    float centerX = deck.centerX() + (destination.centerX() - deck.centerX()) * eased;
    float centerY = deck.centerY() + (destination.centerY() - deck.centerY()) * eased;
    float width = destination.width() * scale, height = destination.height() * scale;
    RectF target = new RectF(centerX - width / 2, centerY - height / 2,
        centerX + width / 2, centerY + height / 2);
    int restore = canvas.save();
    // The card is rotated about its own centre, and the rotation is undone after drawing.
    canvas.rotate(-8 * (1 - eased), centerX, centerY);
    card(canvas, bankFrame.flying.card, target);
    canvas.restoreToCount(restore);
  }

  /**
   * A box the size of the first board card slot, centred in the board area.
   */
  private TableLayout.Bounds selectionTarget() {
    TableLayout.Bounds center = layout.boardArea;
    TableLayout.Bounds card = layout.table.board[0];
    float width = card.width(), height = card.height();
    float left = center.centerX() - width / 2;
    float top = center.centerY() - height / 2;
    return new TableLayout.Bounds(left, top, left + width, top + height);
  }

  /**
   * Returns false when there is no pending static card, so the step guide is drawn instead.
   */
  private boolean drawSelectionCard(Canvas canvas) {
    if (bankFrame == null || !bankFrame.pending || bankFrame.staticThrough < 0) return false;
    BaccaratBankSelection.Event event = state.bankSelection.events.get(bankFrame.staticThrough);
    TableLayout.Bounds area = selectionTarget();
    card(canvas, event.card, asRect(area));
    float unit = layout.table.unit;
    text(canvas, state.playerName(event.seat), area.centerX(), area.bottom + 14 * unit,
        12 * unit, 0xFFEEE5D3, true, layout.boardArea.width());
    return true;
  }

  private static RectF asRect(TableLayout.Bounds bounds) {
    return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
  }

  private RectF seatCard(int position, int index, int count) {
    TableLayout.Bounds[] slots = layout.table.seats[position].cards;
    RectF rect = asRect(slots[index]);
    // Fewer cards than slots are shifted by half the unused width. For example, 3 slots, 2 cards
    // and a 40 px step shift the cards by 20 px. This needs at least two slots.
    float inset = (slots.length - count) * (slots[1].left - slots[0].left) / 2f;
    rect.offset(inset, 0);
    return rect;
  }

  private static float progress(long started, long now, long duration) {
    // A zero start means the animation is already complete. Otherwise progress is clamped to the
    // range 0 to 1.
    return started == 0 ? 1 : Math.max(0, Math.min(1, (now - started) / (float) duration));
  }

  private static float blend(float first, float second, float progress) {
    return first + (second - first) * progress;
  }

  private static float ease(float raw) {
    // Smoothstep: 0 stays 0, .5 stays .5 and 1 stays 1, with zero slope at both ends.
    return raw * raw * (3 - 2 * raw);
  }

  private static RectF blend(RectF first, RectF second, float progress) {
    return new RectF(
        blend(first.left, second.left, progress), blend(first.top, second.top, progress),
        blend(first.right, second.right, progress), blend(first.bottom, second.bottom, progress));
  }

  private void drawMovingCard(Canvas canvas, BaccaratSharedScene.Card value, RectF from,
      RectF to, float progress) {
    // The card travels during the first 77% of its time, with a hop of 12 units. It flips face up
    // over the last 34%, starting at 66%.
    float moved = Math.min(1, progress / .77f);
    float eased = ease(moved);
    RectF current = blend(from, to, eased);
    current.offset(0, -12 * layout.table.unit * (float) Math.sin(eased * Math.PI));
    // Before 66% the flip progress is zero, so the card shows its back for the whole first part of
    // the move.
    drawFlip(canvas, value, current, Math.max(0, (progress - .66f) / .34f));
  }

  private void drawFlip(Canvas canvas, BaccaratSharedScene.Card value, RectF bounds, float progress) {
    // Squashing the width by |cos| makes a flip: full width at 0 and 1, 6% at the midpoint. Cards
    // that are not visible keep full width.
    float width = value.visible()
        ? Math.max(.06f, (float) Math.abs(Math.cos(progress * Math.PI))) : 1;
    int restore = canvas.save();
    canvas.scale(width, 1, bounds.centerX(), bounds.centerY());
    // The back is shown until halfway through the flip, then the face.
    card(canvas, progress < .5f ? BACK : value, bounds);
    canvas.restoreToCount(restore);
  }

  private void playDrawAt(long started, float progress) {
    // Comparing start stamps lets each draw play its cue exactly once, however many frames pass
    // the threshold.
    if (started > heardDraw && progress >= .78f) {
      heardDraw = started;
      play(TableCuePolicy.Cue.DRAW);
    }
  }

  private RectF thirdPosition() {
    TableLayout.Bounds center = layout.boardArea;
    // A card 68% of the board height with a .7 width ratio, resting on the board's bottom edge.
    float height = center.height() * .68f, width = height * .7f;
    float left = center.centerX() - width / 2;
    float top = center.bottom - height;
    return new RectF(left, top, left + width, top + height);
  }

  private void drawPotAndThirdCard(Canvas canvas, long now) {
    TableLayout.Bounds center = layout.boardArea;
    float unit = layout.table.unit;
    float centerX = center.centerX();
    float labelSize = Math.min(14 * unit, center.height() * .22f);
    // The pot label is centred when there is no third card and moves to the top when there is one.
    float labelY = state.pointThirdCard == null ? center.centerY() + labelSize / 2 : center.top + labelSize;
    text(canvas, "Bote en juego · " + ChipDisplay.format(state.inPlayUnits()),
        centerX, labelY, labelSize, 0xFFFFE2B1, true, center.width());
    // The pass banner overlays the board for its 2.6 s window.
    if (active(pointPassedAt, now, POINT_PASS_MS)) drawPointPass(canvas, center, unit);
    if (state.pointThirdCard == null) return;
    RectF destination = thirdPosition();
    // With pointDrawnAt at zero the card is drawn at rest, as when it arrived without motion.
    float progress = progress(pointDrawnAt, now, PUBLIC_DRAW_MS);
    playDrawAt(pointDrawnAt, progress);
    // While moving, a back card and its offset shadow stand in for the deck the card comes from.
    if (progress < 1) {
      RectF deck = asRect(layout.table.deck);
      RectF shadow = new RectF(deck);
      shadow.offset(2 * unit, 2 * unit);
      card(canvas, BACK, shadow);
      card(canvas, BACK, deck);
      // The card travels during the first 66% of its time and flips during the last 28%.
      float eased = ease(Math.min(1, progress / .66f));
      RectF current = blend(deck, destination, eased);
      current.offset(0, -16 * unit * (float) Math.sin(eased * Math.PI));
      drawFlip(canvas, state.pointThirdCard, current, Math.max(0, (progress - .72f) / .28f));
    } else card(canvas, state.pointThirdCard, destination);
    // The caption is centred between the card's right edge and the board's right edge, and appears
    // from 86% of the draw.
    float labelLeft = destination.right + (center.right - destination.right) / 2;
    if (progress >= .86f) text(canvas, "Carta del Punto", labelLeft,
        destination.centerY(), Math.min(11 * unit, labelSize), 0xFFFFE8C8, true,
        center.right - destination.right - 2 * unit);
  }

  private void drawPointPass(Canvas canvas, TableLayout.Bounds center, float unit) {
    float centerX = center.centerX(), centerY = center.bottom - 8 * unit;
    float width = Math.min(center.width(), 166 * unit), height = 20 * unit;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xF12A3B2C);
    canvas.drawRoundRect(centerX - width / 2, centerY - height / 2,
        centerX + width / 2, centerY + height / 2, 8 * unit, 8 * unit, paint);
    text(canvas, POINT_PASS, centerX, centerY + 4 * unit, 13 * unit,
        0xFFFFE4B8, true, width - 12 * unit);
  }

  private void drawTableResult(Canvas canvas, long now) {
    TableLayout.Bounds area = layout.table.table;
    float unit = layout.table.unit;
    float centerX = area.centerX();
    float badgeY = area.centerY() + 6 * unit;
    float resultWidth = hasRoster() ? layout.resultWidth() : area.width();
    // The winner badge waits until the hands have travelled, or shows at once when there was no
    // motion.
    if (finishedAt == 0 || now >= finishedAt + RESULT_MOVE_MS) {
      if (state.tied) {
        text(canvas, state.resultTitle(), centerX, badgeY, 15 * unit,
            0xFFFFE2B1, true, resultWidth * .72f);
      } else {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF232432F);
        float width = Math.min(238 * unit, resultWidth * .92f);
        canvas.drawRoundRect(centerX - width / 2, badgeY - 15 * unit,
            centerX + width / 2, badgeY + 9 * unit, 8 * unit, 8 * unit, paint);
        // A bank win names the bank player; otherwise the caption is the point label.
        String winner = "bank".equals(state.resultOutcome) ? state.playerName(state.bankSeat) : "Punto";
        text(canvas, "GANADOR · " + winner, centerX, badgeY, 15 * unit,
            0xFFFFDD98, true, width - 14 * unit);
      }
      // A retained pot is shown under the badge.
      if (state.retainedPotUnits() > 0) {
        text(canvas, "Bote conservado · " + ChipDisplay.format(state.retainedPotUnits()),
            centerX, badgeY + 15 * unit, 10.5f * unit, 0xFFB3E1C0, true, resultWidth);
      }
      // Plays WIN once for each animated finish. When finishedAt is zero, accept has already
      // played it.
      if (finishedAt > heardWinner && !state.tied) {
        heardWinner = finishedAt;
        play(TableCuePolicy.Cue.WIN);
      }
    }
    drawResultHand(canvas, state.bankCards, state.bankSeat, "Banca", now);
    drawResultHand(canvas, state.pointCards, state.pointSeat, "Punto", now);
  }

  private void drawResultHand(Canvas canvas, BaccaratSharedScene.Hand hand, int seat, String title, long now) {
    int count = hand.cards.size();
    if (seat < 0 || count == 0 || seatPositions[seat] < 0) return;
    TableLayout.Bounds area = layout.table.table;
    TableLayout.Bounds player = layout.table.seats[seatPositions[seat]].name;
    float unit = layout.table.unit;
    // Card width is the smallest of three table-relative limits. It is narrowed further when the
    // roster takes space, so the whole row still fits the result area.
    float width = Math.min(area.width() * .145f, Math.min(55 * unit, area.height() * .129f));
    if (hasRoster()) width = Math.min(width, (layout.resultWidth() - 12 * unit)
        / (count + (count - 1) * .11f));
    float height = width * 1.43f, gap = width * .11f;
    float rowWidth = count * width + (count - 1) * gap;
    // Without a roster the row is pulled 55% of the way from the table centre towards the seat,
    // then clamped 4 units inside the table edges.
    float centerX = hasRoster() ? area.centerX() : blend(area.centerX(), player.centerX(), .55f);
    float left = Math.max(area.left + 4 * unit, Math.min(centerX - rowWidth / 2,
        area.right - rowWidth - 4 * unit));
    // Hands from the upper seats go above the table centre; if both hands land on the same side, the bank takes the top.
    boolean upLabel = seatPositions[seat] == 2 || seatPositions[seat] == 3
        || seatPositions[seat] == 4;
    // If the other hand falls on the same side, the bank takes the top side and the point the
    // bottom.
    int other = seat == state.bankSeat ? state.pointSeat : state.bankSeat;
    if (other >= 0) {
      boolean otherUp = seatPositions[other] == 2 || seatPositions[other] == 3
          || seatPositions[other] == 4;
      if (upLabel == otherUp) upLabel = seat == state.bankSeat;
    }
    // Upper hands sit above the centre line and lower hands below it, each with a gap of about 23
    // units.
    float top = area.centerY() + (upLabel ? -height - 24 * unit : 23 * unit);
    // The caption appears after the last card has landed: finishedAt + 680 + 70*(count-1). With no
    // motion it appears at once.
    if (now >= finishedAt + RESULT_MOVE_MS + CARD_GAP_MS * (count - 1)) {
      float captionTop = top + height + (upLabel ? 10 : 16) * unit;
      String score = hand.score();
      String label = title + (score.isEmpty() ? "" : " · " + score);
      text(canvas, label, left + rowWidth / 2, captionTop, 13 * unit,
          state.winningSeat(seat) ? 0xFFFFD880 : 0xFFF1E5D3, true, rowWidth);
    }
    for (int index = 0; index < count; index++) {
      RectF destination = new RectF(left + index * (width + gap), top,
          left + index * (width + gap) + width, top + height);
      // Each card starts one gap later than the one before, so the hand lands from left to right.
      long started = finishedAt == 0 ? 0 : finishedAt + index * CARD_GAP_MS;
      float progress = progress(started, now, RESULT_MOVE_MS);
      // The point's third card leaves from the public card spot; every other card leaves from its
      // seat slot.
      RectF from = seat == state.pointSeat && index == 2 && state.pointThirdCard != null
          ? thirdPosition() : seatCard(seatPositions[seat], index, count);
      if (progress < 1) drawMovingCard(canvas, hand.cards.get(index), from, destination, progress);
      else card(canvas, hand.cards.get(index), destination);
    }
  }

  private void drawFlights(Canvas canvas) {
    long now = SystemClock.elapsedRealtime();
    TableLayout geometry = layout.table;
    float unit = geometry.unit;
    // Iterating backwards lets finished flights be removed without skipping entries.
    for (int index = flights.size() - 1; index >= 0; index--) {
      Flight value = flights.get(index);
      float progress = Math.min(1, (now - value.started) / 950f);
      // Prize flights scheduled after the result animation are skipped until their start time.
      if (progress < 0) continue;
      // A landed pot-bound flight notifies the arrival callback.
      if (progress >= 1) {
        flights.remove(index);
        if (value.toPot && arrival != null) arrival.run();
        continue;
      }
      // A seat beyond the current capacity has no position, so its flight is dropped.
      if (value.seat >= state.capacity) {
        flights.remove(index);
        continue;
      }
      int position = seatPositions[value.seat];
      TableLayout.Bounds pot = geometry.potStack;
      float x, y;
      // The chips' seat end is the bet spot for a table seat, the roster box for a roster seat, or
      // otherwise the bottom centre of the table.
      if (position >= 0) {
        TableLayout.Bounds bet = geometry.seats[position].bet;
        x = bet.centerX();
        y = bet.centerY();
      } else if (rosterSeat(value.seat)) {
        TableLayout.Bounds bet = layout.roster(value.seat, state.yourSeat, state.capacity);
        x = bet.centerX();
        y = bet.centerY();
      } else {
        x = geometry.table.centerX();
        y = geometry.table.bottom - 10 * unit;
      }
      // Pot-bound chips go from the seat to the pot stack; payouts go from the pot stack to the
      // seat.
      float startX = value.toPot ? x : pot.centerX(), startY = value.toPot ? y : pot.centerY();
      float endX = value.toPot ? pot.centerX() : x, endY = value.toPot ? pot.centerY() : y;
      float eased = progress * progress * (3 - 2 * progress);
      float movingX = blend(startX, endX, eased);
      float movingY = blend(startY, endY, eased) - 20 * unit * (float) Math.sin(progress * Math.PI);
      // Pot-bound chips read as a minus for the first half of the trip and as a plus afterwards.
      String label = (progress < .5f && value.toPot ? "−" : "+")
          + ChipDisplay.format(value.units);
      // Badge scale grows with progress, and payouts start at 52%. Opacity fades over about the
      // last 10.5%, so at 95% it is about .48.
      cards.drawSharedChipBadge(canvas, movingX, movingY, label,
          value.toPot ? progress : .52f + progress * .48f,
          Math.min(1, (1 - progress) * 9.5f), getWidth(), getHeight());
    }
  }

  private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold, float width) {
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(color);
    paint.setTextSize(size);
    // Text wider than the allowed width is squeezed horizontally, never wrapped. x is the centre
    // and y the baseline.
    float scale = paint.measureText(value) > width ? width / paint.measureText(value) : 1;
    int restore = canvas.save();
    canvas.translate(x, y);
    canvas.scale(scale, 1);
    canvas.drawText(value, 0, 0, paint);
    canvas.restoreToCount(restore);
  }

  private static boolean active(long started, long now, long duration) {
    // A zero start is never active, which matches how cleared stamps are stored.
    return started > 0 && now < started + duration;
  }

  private static final class Flight {
    /**
     * Immutable chip movement. The start time may lie in the future for delayed prizes.
     */
    final int seat; final boolean toPot; final BigDecimal units; final long started;

    Flight(int seat, boolean toPot, BigDecimal units, long started) {
      this.seat = seat; this.toPot = toPot; this.units = units; this.started = started;
    }
  }
}
