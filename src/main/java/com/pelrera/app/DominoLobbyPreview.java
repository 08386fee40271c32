/*
 * A custom View that draws a small domino table from a table JSON object, using a
 * DominoBoardLayout for the felt and the seat positions. setTable() and unavailable() store the
 * state, refresh the accessibility description and request a redraw. onDraw() resizes the layout
 * only when the view size has changed, then draws the seat circles with names, a row of tile
 * shapes and a phase label. seatAnchor() uses the same sizing, so callers can place views over a
 * seat.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thumbnail of a domino table in the lobby: the felt, a place per seat with its player's name,
 * the tiles on the board and the table's state. Seat 0 sits at the bottom, the next ones go round
 * the table; with two players they face each other.
 */
final class DominoLobbyPreview extends View {
  private final DominoBoardLayout board;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float density;
  private JSONObject table;
  private boolean unavailable;
  /**
   * The last size passed to board.resize; -1 forces a resize on the first call.
   */
  private int sizedWidth = -1, sizedHeight = -1;

  DominoLobbyPreview(Context context, boolean dark) {
    super(context);
    density = context.getResources().getDisplayMetrics().density;
    board = new DominoBoardLayout(density, dark);
  }

  /** Five units of height for every eight of width. */
  static int heightForWidth(int width) {
    // For example, a preview 320 px wide is 200 px high; integer division drops any fraction.
    return width * 5 / 8;
  }

  /** null clears the preview. */
  void setTable(JSONObject table) {
    this.table = table;
    unavailable = false;
    updateDescription();
    invalidate();
  }

  void unavailable() {
    table = null;
    unavailable = true;
    updateDescription();
    invalidate();
  }

  PointF seatAnchor(int seat, int width, int height) {
    // Capacity is clamped to the range 2 to 4, and is 4 when no table is set.
    int capacity = table == null ? 4 : Math.max(2, Math.min(4, DominoLobby.capacity(table)));
    size(width, height);
    return board.seatAnchor(side(seat, capacity), capacity, 7, Math.round(48 * density));
  }

  private void size(int width, int height) {
    if (width == sizedWidth && height == sizedHeight) return;
    sizedWidth = width;
    sizedHeight = height;
    board.resize(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    size(getWidth(), getHeight());
    board.drawSurface(canvas, paint);
    paint.setTextAlign(Paint.Align.CENTER);
    if (table == null) {
      label(canvas, unavailable ? "Vista previa no disponible" : "", getWidth() / 2f, getHeight() / 2f, 0xFFFFFFFF);
      return;
    }
    int capacity = Math.max(2, Math.min(4, DominoLobby.capacity(table)));
    String[] names = new String[capacity];
    JSONArray players = table.optJSONArray("players");
    for (int index = 0; players != null && index < players.length(); index++) {
      JSONObject player = players.optJSONObject(index);
      int seat = player == null ? -1 : player.optInt("seat", -1);
      // Seats beyond the capacity, players without a seat and withdrawn players leave that seat
      // empty, and an empty seat is drawn as an outline instead of a filled circle.
      if (seat >= 0 && seat < capacity && !player.optBoolean("withdrawn")) {
        names[seat] = player.optString("name", "Jugador");
      }
    }
    for (int seat = 0; seat < capacity; seat++) {
      PointF anchor = seatAnchor(seat, getWidth(), getHeight());
      float radius = 20 * density;
      paint.setStyle(names[seat] == null ? Paint.Style.STROKE : Paint.Style.FILL);
      paint.setStrokeWidth(2 * density);
      paint.setColor(names[seat] == null ? 0xCCFFFFFF : 0xFFF1E7DA);
      canvas.drawCircle(anchor.x, anchor.y, radius, paint);
      paint.setStyle(Paint.Style.FILL);
      // Long names are cut to fit the seat.
      String name = names[seat] == null || names[seat].length() <= 8 ? names[seat] : names[seat].substring(0, 7) + "…";
      if (name != null) label(canvas, name, anchor.x, anchor.y, 0xFF1F1A14);
    }
    JSONArray tiles = table.optJSONArray("board");
    int count = tiles == null ? 0 : tiles.length();
    float tile = 10 * density, gap = 2 * density;
    // Caps the tile row at 60% of the felt's width. At density 2 the step is 24 px, so a 400 px
    // felt shows at most 10 tiles, however long the board is.
    float shown = Math.min(count, (board.felt.width() * 0.6f) / (tile + gap));
    // Centers the row on the felt; with 3 tiles at that step, the row starts 36 px left of center.
    float left = board.felt.centerX() - shown * (tile + gap) / 2f;
    paint.setColor(0xFFFFFBF5);
    for (int index = 0; index < shown; index++) {
      float x = left + index * (tile + gap);
      canvas.drawRoundRect(new RectF(x, board.felt.centerY() - tile, x + tile, board.felt.centerY() + tile),
          2 * density, 2 * density, paint);
    }
    String phase = table.optString("phase");
    // Any phase other than playing or finished reads as waiting, and the label moves below the
    // tiles when any are on the board.
    label(canvas, "playing".equals(phase) ? "En juego" : "finished".equals(phase) ? "Mano terminada" : "Esperando",
        board.felt.centerX(), board.felt.centerY() + (count > 0 ? 2 * tile : 0), 0xFFFFFFFF);
  }

  /** Text centred on the point. */
  private void label(Canvas canvas, String text, float x, float y, int color) {
    if (text.isEmpty()) return;
    paint.setTextSize(11 * density);
    paint.setColor(color);
    // Ascent is negative, so subtracting half of ascent plus descent puts the vertical middle of
    // the text on y.
    canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
  }

  /** Seat to side of the table: 0 bottom, 1 left, 2 top, 3 right. */
  private static int side(int seat, int capacity) {
    if (capacity == 2) return seat == 0 ? 0 : 2;
    // With three players, seat 1 goes to the right and seat 2 to the left.
    if (capacity == 3) return seat == 0 ? 0 : seat == 1 ? 3 : 1;
    return seat % 4;
  }

  private void updateDescription() {
    // The description uses the table's raw count and its unclamped capacity, unlike the drawing.
    setContentDescription(table == null ? unavailable ? "Vista previa no disponible" : ""
        : "Vista previa de " + table.optString("name", "Dominó") + ", "
            + table.optInt("count") + " de " + DominoLobby.capacity(table) + " asientos ocupados");
  }
}
