/*
 * Handles drag-to-reorder for the lobby's table rows. The caller builds rows, attaches grip() or
 * bindSurface() to each, and passes the movable rows with the order versions they were shown with
 * to showRows(). A gesture lifts a row through lift(), either from start() or from the long click.
 * track() moves the row with the finger, and drop() finds its new neighbour, calls the Commit and
 * then repaint. Only one row drags at a time, held in dragged, and close() ends any drag and
 * forgets the rows.
 */
package com.pelrera.app;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drag to reorder the tables of a lobby. A row moves by its grip, or by a long press on its
 * surface, and only among the rows of its own group ("permanent" or "temporary"). On the drop the
 * commit hears which table moved and where: before or after the table it now stands beside.
 */
final class LobbyTableOrder {
  /**
   * Sends a move: the table, its group, the order versions the rows were shown with, and the
   * table it now stands before (before true) or after (before false).
   */
  interface Commit {
    void move(String lifetime, String id, long temporaryOrder, long permanentOrder,
        String referenceRoomId, boolean before);
  }

  /** A row that may move: its table, group, view, and the sorting facts of its caller. */
  static final class Item {
    final String id;
    final String group;
    final View view;
    final long minimumEntry;
    final boolean playerCreated;

    Item(String id, String group, View view, long minimumEntry, boolean playerCreated) {
      this.id = id;
      this.group = group;
      this.view = view;
      this.minimumEntry = minimumEntry;
      this.playerCreated = playerCreated;
    }
  }

  private final ScrollView scroll;
  private final LinearLayout rows;
  private final int accent;
  /**
   * Checked at every pickup, so no row lifts while it reports false.
   */
  private final BooleanSupplier enabled;
  private final Commit commit;
  private final Runnable repaint;
  private List<Item> items = new ArrayList<>();
  /**
   * -1 until showRows() supplies versions; lift() refuses a row whose group version is still
   * negative.
   */
  private long permanentVersion = -1, temporaryVersion = -1;
  private Item dragged;
  /**
   * startY is the raw screen Y at pickup; lastY is the latest raw Y a bound surface saw, used by
   * the long click, which carries no position.
   */
  private float startY, lastY;

  LobbyTableOrder(ScrollView scroll, LinearLayout rows, int accent, BooleanSupplier enabled,
      Commit commit, Runnable repaint) {
    this.scroll = scroll;
    this.rows = rows;
    this.accent = accent;
    this.enabled = enabled;
    this.commit = commit;
    this.repaint = repaint;
  }

  /** A table's own "playerCreated" flag when it has one, else the fallback. */
  static boolean playerCreated(JSONObject table, boolean fallback) {
    Object value = table.opt("playerCreated");
    // Only a real Boolean counts; a missing flag or a value of any other type gives the fallback.
    return value instanceof Boolean ? (Boolean) value : fallback;
  }

  /** The drag handle of a row. */
  ImageButton grip(Context context, String id) {
    ImageButton grip = new RaisedImageButton(context);
    grip.setTag("lobby.order." + id);
    grip.setImageDrawable(new HomeGlyph("grip", accent,
        Math.round(20 * context.getResources().getDisplayMetrics().density)));
    grip.setBackground(null);
    grip.setContentDescription("Mover mesa");
    grip.setOnTouchListener((view, event) -> {
      // When the row cannot be lifted the grip declines the touch, so the rest of that gesture
      // goes elsewhere; otherwise track() consumes the down and every later event.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !start(id, event)) return false;
      return track(id, event);
    });
    return grip;
  }

  /** A long press on the view picks the row up; the finger then moves it. */
  void bindSurface(View view, String id) {
    view.setOnLongClickListener(pressed -> {
      Item item = item(id);
      return item != null && dragged == null && enabled.getAsBoolean() && lift(item, lastY);
    });
    view.setOnTouchListener((touched, event) -> {
      lastY = event.getRawY();
      // The surface consumes events only while its own row is dragged, so ordinary taps, long
      // presses and scrolling pass through.
      return dragged != null && dragged.id.equals(id) && track(id, event);
    });
  }

  boolean dragging() {
    return dragged != null;
  }

  /** The rows that may move now, and the order versions they were shown with. */
  void showRows(String game, long permanentVersion, long temporaryVersion, List<Item> items) {
    this.permanentVersion = permanentVersion;
    this.temporaryVersion = temporaryVersion;
    // Copies the list, so later changes to the caller's list do not reach the drag.
    this.items = new ArrayList<>(items);
  }

  void close() {
    // A row caught mid-drag goes back in place, and no move is sent.
    if (dragged != null) dragged.view.setTranslationY(0);
    dragged = null;
    // With no items, no row can be lifted until showRows() runs again.
    items = new ArrayList<>();
  }

  private Item item(String id) {
    for (Item item : items) if (item.id.equals(id)) return item;
    return null;
  }

  private boolean start(String id, MotionEvent event) {
    Item item = item(id);
    return item != null && dragged == null && enabled.getAsBoolean() && lift(item, event.getRawY());
  }

  private boolean lift(Item item, float y) {
    if (version(item.group) < 0) return false;
    dragged = item;
    startY = y;
    // Raises the row by 8 dp so it draws above its neighbours while moving.
    item.view.setElevation(8 * item.view.getResources().getDisplayMetrics().density);
    // Stops the ScrollView from taking the gesture as a scroll while the row moves.
    scroll.requestDisallowInterceptTouchEvent(true);
    return true;
  }

  private boolean track(String id, MotionEvent event) {
    if (dragged == null || !dragged.id.equals(id)) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        // The view follows the finger by its offset from the pickup point; its layout position
        // does not change.
        dragged.view.setTranslationY(event.getRawY() - startY);
        return true;
      case MotionEvent.ACTION_UP:
        drop(event.getRawY() - startY);
        return true;
      case MotionEvent.ACTION_CANCEL:
        // A cancel drops with no shift, so the row lands where it was and nothing is committed.
        drop(0);
        return true;
      default:
        return true;
    }
  }

  /**
   * The row lands where its middle now is, among the rows of its group. Example: rows A, B, C
   * and A dragged below C's middle gives "A after C".
   */
  private void drop(float shift) {
    Item moved = dragged;
    dragged = null;
    moved.view.setTranslationY(0);
    moved.view.setElevation(0);
    // getTop() ignores the translation, so the shift is added to find where the row's middle was
    // let go.
    float middle = moved.view.getTop() + moved.view.getHeight() / 2f + shift;
    List<Item> group = new ArrayList<>();
    for (Item item : items) {
      // Rows of the other group, or rows no longer inside the layout, take no part.
      if (item.group.equals(moved.group) && item.view.getParent() == rows) group.add(item);
    }
    // Sorts by each row's place in the layout, the order the user sees.
    group.sort((a, b) -> Integer.compare(rows.indexOfChild(a.view), rows.indexOfChild(b.view)));
    int from = group.indexOf(moved);
    group.remove(moved);
    int to = 0;
    while (to < group.size() && group.get(to).view.getTop() + group.get(to).view.getHeight() / 2f < middle) to++;
    // A drop where the row started sends nothing, and a row alone in its group has no neighbour to
    // name.
    if (to != from && !group.isEmpty()) {
      // Any slot but the last is named by the row now after it; the last slot by the row before
      // it.
      boolean before = to < group.size();
      Item reference = before ? group.get(to) : group.get(to - 1);
      // Both versions go with every move, whichever group moved.
      commit.move(moved.group, moved.id, temporaryVersion, permanentVersion, reference.id, before);
    }
    // Runs on every drop, whether or not a move was sent.
    repaint.run();
  }

  private long version(String group) {
    return "permanent".equals(group) ? permanentVersion : temporaryVersion;
  }
}
