package com.pelrera.app;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.HashSet;
import org.json.JSONObject;

public final class TableView extends View {
  private static final String[] CLASSIC_FACE_NAMES = {"card_as","card_ah","card_ad","card_ac","card_js","card_jh","card_jd","card_jc","card_qs","card_qh","card_qd","card_qc","card_ks","card_kh","card_kd","card_kc"};
  private SeatListener listener;
  private JSONObject room;
  private long roomClockOffset;
  private boolean previewOnly;
  private Runnable ownBalanceListener;

  private float unit, squeezeCardWidth;
  private boolean squeezeTouch, ownBalancePressed;
  private TableLayout layout;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint photoPaint;
  private final HashSet<String> winningCards;
  private final CardSqueeze squeeze;
  private final RectF squeezeTouchBounds;

  // Scales the alpha channel of a color while keeping its RGB part.
  private static int chipBadgeAlpha(int color, float factor) {
    // Worked example: 0xFFE6C16B with factor .5 gives alpha round(127.5) = 128, so the result is
    // 0x80E6C16B.
    return Math.round(Color.alpha(color) * factor) << 24 | 0xFFFFFF & color;
  }

  private String handCaption(boolean seated, boolean finished) {
    if (!seated) return "Esperando jugadores";
    // The server can report "finished" before this view has finished showing the hand, so a
    // neutral caption covers that gap.
    if (room.optString("phase").equals("finished") && !finished) return "Resolviendo apuestas\u2026";
    return phase();
  }

  private String reserveCaption() {
    if (previewOnly || !"player".equals(room.optString("mode")) ||
        !room.optString("phase").matches("betting|draw")) return "";
    // roomClockOffset shifts the local clock onto server time, so deadlines in the room can be
    // compared directly.
    long serverNow = System.currentTimeMillis() + roomClockOffset;
    boolean mine = room.optBoolean("myTurn");
    long remaining = TurnReserve.amount(room, "myTurnGraceRemainingMs");
    boolean running = mine && TurnReserve.active(room, serverNow,
        "regularTurnDeadlineAt", "turnDeadlineAt");
    // While my regular turn timer runs, the reserve shown is capped by the time left to
    // turnDeadlineAt. For example, 20000 ms of reserve with the deadline 8000 ms away shows 8000.
    if (running && remaining >= 0 && room.optLong("turnDeadlineAt") > 0) {
      remaining = Math.min(remaining, Math.max(0, room.optLong("turnDeadlineAt") - serverNow));
    }
    // A negative amount means there is no reserve to show, so the caption is left empty.
    if (remaining < 0) return "";
    return TurnReserve.caption(remaining, running);
  }
  private String phase() {
    String phase = room.optString("phase");
    if (!TablePreviewProjection.hasHand(room) || phase.equals("waiting")) return "Esperando jugadores";
    // The draw round is zero-based and shown one-based. With no draw object the caption shows
    // round 1.
    if (phase.equals("draw")) return "Cambio de cartas \u00b7 " + (room.optJSONObject("draw") == null ? 1 : room.optJSONObject("draw").optInt("round") + 1);
    if (phase.equals("finished")) {
      JSONObject result = room.optJSONObject("result");
      return result == null ? "Resultado" : result.optString("text", "Resultado");
    }
    // Rules version 2 numbers betting rounds. Older rules name street 0 "after the deal" and later
    // streets by community card count.
    if (room.optInt("gameRulesVersion", 1) == 2) return "Apuestas \u00b7 ronda " + (room.optInt("street") + 1);
    return "Apuestas \u00b7 " + (room.optInt("street") == 0 ? "tras el reparto" :
        "carta " + room.optInt("street") + " de " + SnapshotRules.variant(room).communityCards);
  }

  private void chipStack(Canvas c, float x, float y, float r, int count) {
    // Each chip in the stack is shifted 1.3 units right and 2.2 units up, so the stack leans as it
    // rises.
    for (int i = 0; i < count; i++) chip(c, x + 1.3f * i * unit, y - i * 2.2f * unit, r, 0xFFE6C16B);
  }

  private void chip(Canvas c, float x, float y, float r, int color) {
    // The paint is shared across all drawing, so any shader or style left by earlier calls is
    // reset first.
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFF8C642B);
    // The shadow is the chip flattened to 0.77 of its height and dropped 2 units.
    c.drawOval(new RectF(x - r, y - .77f*r + 2*unit, x + r, y + .77f*r + 2*unit), paint);
    paint.setColor(color);
    c.drawCircle(x, y, r, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(unit, r * .10f));
    paint.setColor(0xFFFFE4A5);
    c.drawCircle(x, y, r * .72f, paint);
    paint.setColor(0xFF9F7637);
    // Eight edge marks, spaced 45 degrees apart.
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
    paint.setPathEffect(new DashPathEffect(new float[]{3 * unit, 3 * unit}, 0));
    c.drawRoundRect(new RectF(x, y, x + w, y + h), 4 * unit, 4 * unit, paint);
    // The dash effect is cleared here, or every later stroke on the shared paint would be dashed.
    paint.setPathEffect(null);
    paint.setStyle(Paint.Style.FILL);
    text(c, "\u00b7", x + w * .5f, y + h * .59f, 18 * unit, 0x577CAA7C, false);
  }

  private void card(Canvas c, JSONObject card, float x, float y, float w, float h, boolean back, boolean fold, float scaleX, boolean selected, boolean dealt) {
    card(c, card, x, y, w, h, back, fold, scaleX, selected, dealt, this);
  }

  private void card(Canvas c, JSONObject card, float x, float y, float w, float h, boolean back, boolean fold, float scaleX, boolean selected, boolean dealt, View owner) {
    c.save();
    // Folded cards are drawn into a layer that is composited at alpha 105 of 255. The matching
    // second restore is at the end of this method.
    if (fold) c.saveLayerAlpha(x - 4 * unit, y - 4 * unit, x + w + 4 * unit, y + h + 4 * unit, 105);
    // Width is clamped to 3.5% so a flip animation never scales the card to zero. Scaling is about
    // the card's center.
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
      // The diagonals start at -h so the crosshatch covers the whole cover rect. The clip trims
      // the overflow.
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
      Bitmap faceArt = classicFace(owner, rank, card.optString("suit"));
      if (faceArt != null) {
        Path clip = new Path();
        clip.addRoundRect(frame, w * .09f, w * .09f, Path.Direction.CW);
        int state = c.save();
        c.clipPath(clip);
        photoPaint.setAlpha(255);
        c.drawBitmap(faceArt, null, frame, photoPaint);
        c.restoreToCount(state);
      } else {
        int state = c.save();
        cardIndex(c, rank, suit, x, y, w, h, ink);
        // A 180-degree turn about the center draws the same index in the opposite corner.
        c.rotate(180, x + w*.5f, y + h*.5f);
        cardIndex(c, rank, suit, x, y, w, h, ink);
        c.restoreToCount(state);
        if (rank.equals("J") || rank.equals("Q") || rank.equals("K")) text(c, rank, x+w*.5f, y+h*.59f, w*.46f, ink, true);
        else pips(c, rank, suit, x, y, w, h, ink);
      }
      // When winning cards exist but the result is not yet shown, unselected dealt cards get a
      // dark overlay.
      if (!showingResult() && !winningCards.isEmpty() && !selected && dealt) fill(c, new RectF(x,y,x+w,y+h), w*.08f, 0x3C17291C);
    }
    if (selected) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2 * unit);
      paint.setColor(0xFFE6C16B);
      c.drawRoundRect(new RectF(x-unit,y-unit,x+w+unit,y+h+unit), w*.08f, w*.08f, paint);
      paint.setStyle(Paint.Style.FILL);
    }
    c.restore();
    if (fold) c.restore();
  }

  private Bitmap classicFace(View owner, String rank, String suit) {
    // Only single-character A, J, Q and K ranks have face art. "10" and pip ranks fall back to
    // drawn pips.
    if (rank.length() != 1 || suit.length() != 1) return null;
    int rankIndex = "AJQK".indexOf(rank.charAt(0));
    int suitIndex = "SHDC".indexOf(suit.charAt(0));
    if (rankIndex < 0 || suitIndex < 0) return null;
    // The index is rankIndex * 4 + suitIndex, so CLASSIC_FACE_NAMES must follow "AJQK" by "SHDC".
    // For example, Q of hearts gives 2 * 4 + 1 = 9, which is "card_qh".
    return AppImageStore.get(owner, CLASSIC_FACE_NAMES[rankIndex * 4 + suitIndex]);
  }

  private void cardIndex(Canvas c, String rank, String suit, float x, float y, float w, float h, int ink) {
    float left = x + w*.18f, top = y + h*.21f;
    paint.setStyle(Paint.Style.FILL); paint.setColor(ink); paint.setTextAlign(Paint.Align.CENTER);
    // Two-character ranks such as "10" use smaller text so they fit the corner.
    paint.setTypeface(Typeface.create("serif", Typeface.BOLD)); paint.setTextSize((rank.length()>1?.22f:.28f)*w);
    c.drawText(rank, left, top, paint); text(c, suit, left, y+h*.39f, w*.14f, ink, false);
  }

  private void pips(Canvas c, String rank, String suit, float x, float y, float w, float h, int ink) {
    float size = w * (rank.equals("A") ? .45f : rank.equals("8") || rank.equals("9") || rank.equals("10") ? .17f : .19f);
    for (float[] p : CardPips.centers(rank)) {
      float px = x + p[0]*w, py = y + p[1]*h;
      int state = c.save();
      // Pips in the lower half are turned upside down, like on a printed card.
      if (p[1] > .5f) c.rotate(180, px, py);
      text(c, suit, px, py + size*.31f, size, ink, false); c.restoreToCount(state);
    }
  }

  private void path(Canvas c, Path p, int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); c.drawPath(p, paint); }

  private final RectF[] targets = new RectF[6];
  private final int[] visualSeats = new int[6];

  @Override public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    float touchX = event.getX(), touchY = event.getY();
    // A squeeze gesture starts only on a down inside the squeeze area that squeeze.press accepts.
    // Otherwise the touch falls through to the other handlers.
    if (action == MotionEvent.ACTION_DOWN && isSqueezingCards() &&
        squeezeTouchBounds.contains(event.getX(), event.getY())) {
      squeezeTouch = squeeze.press(touchX, touchY);
      if (squeezeTouch) return true;
    }
    if (squeezeTouch) {
      // UP also drags, so the final finger position counts before release.
      if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
        squeeze.drag(touchX, touchY, squeezeCardWidth,
            ViewConfiguration.get(getContext()).getScaledTouchSlop());
      }
      // A second finger ends the squeeze, the same as lifting or cancelling.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
          action == MotionEvent.ACTION_POINTER_DOWN) {
        squeezeTouch = false;
        squeeze.release(SystemClock.uptimeMillis());
      }
      invalidate();
      return true;
    }
    // The balance area acts as a button. It fires only when the down and the up both land inside
    // it. Leaving the area, a cancel or a second finger drops the press.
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
    // Seats are chosen only on lift. Returning true on every other event keeps the gesture stream
    // coming to this view.
    if (!seatingEnabled() || layout == null || event.getAction() != MotionEvent.ACTION_UP) return true;
    float x = event.getX(), y = event.getY();
    for (int seat=0; seat<seatLimit(); seat++) {
      // visualSeats maps a logical seat to the chair drawn for it. Chairs are tested before the
      // separate targets.
      if (player(seat) == null && !reserved(seat) && rect(layout.chair(visualSeats[seat])).contains(x,y)) {
        performClick(); listener.choose(seat); return true;
      }
    }
    for (int seat=0; seat<seatLimit(); seat++) if (player(seat) == null && !reserved(seat) && targets[seat].contains(x,y)) { performClick(); listener.choose(seat); return true; }
    return true;
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    if (isSqueezingCards()) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        android.R.attr.readPermission, "Mostrar mis cartas"));
    if (ownBalanceBounds() != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
        android.R.attr.permission, "Abrir historial personal de fichas"));
    if (!seatingEnabled()) return;
    JSONObject rules = room.optJSONObject("rules");
    int maxPlayers = rules == null ? 6 : rules.optInt("maxPlayers", 6);
    // The cap of 6 matches the size of targets and visualSeats.
    for (int seat = 0; seat < Math.min(6, maxPlayers); seat++) {
      // One custom action id per free seat, offset from a fixed base id.
      if (player(seat) == null && !reserved(seat))
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            16842752 + seat, "Tomar asiento " + (seat + 1)));
    }
  }

  @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
    // These ids must match the actions added in onInitializeAccessibilityNodeInfo.
    if (action == android.R.attr.readPermission && isSqueezingCards()) {
      revealSqueezedCards();
      return true;
    }
    if (action == android.R.attr.permission && ownBalanceBounds() != null) {
      ownBalanceListener.run();
      return true;
    }
    // Seat actions are decoded from the base id. Every condition is checked again because the room
    // may have changed since the node info was built.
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
  @Override public boolean performClick() { super.performClick(); return true; }

  private void advanceAuthorizedPresentation() {
  }

  // Smoothstep easing for the squeeze animation.
  private static float smoothSqueeze(float t) {
    // Example: t = .25 gives .15625 and t = .5 gives .5. The ends have zero slope.
    return t * t * (3f - t * 2f);
  }

  public interface SeatListener { void choose(int seat); }

  private static final class Bubble {
    final String text; final long expires;
    Bubble(String text, long expires) { this.text=text; this.expires=expires; }
  }

  static final class SharedSeat {
    final String userId, name, balance, currency;
    final int logical, portrait; final boolean own, turn, winner, hasCards, timed, extra;
    final long normal, reserve, duration;
    SharedSeat(String userId, String name, String balance, String currency, int logical,
        int portrait, boolean own, boolean turn, boolean winner, boolean hasCards, boolean timed,
        boolean extra, long normal, long reserve, long duration) {
      this.userId=userId; this.name=name; this.balance=balance; this.currency=currency;
      this.logical=logical; this.portrait=portrait; this.own=own; this.turn=turn;
      this.winner=winner; this.hasCards=hasCards; this.timed=timed; this.extra=extra;
      this.normal=normal; this.reserve=reserve; this.duration=duration;
    }
  }

}
