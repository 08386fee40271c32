/*
 * Static helpers that check whether a server read belongs to the current club and actor, then draw
 * today's total into a text line and the shared-out days into a column of cards. All JSON is read
 * with opt getters, so missing fields fall back to zero, false or an empty string instead of
 * throwing.
 */
package com.pelrera.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The daily distribution of game fees: today's running total and the days already shared out. */
final class DailyEarningsView {
  private DailyEarningsView() {}

  /**
   * True when the read is for this club and its earningsScope names this club and actor at the
   * asked level: "union" for the union's financial view, "club" for the actor's own club.
   */
  static boolean clubScope(JSONObject data, String clubId, String actor, boolean union) {
    JSONObject scope = data == null ? null : data.optJSONObject("earningsScope");
    // The clubId must match both at the top level and in the scope, and clubId and actor must not
    // be null. When union is false, any level other than "union" passes, including a missing one.
    return scope != null && clubId.equals(data.optString("clubId"))
        && clubId.equals(scope.optString("clubId")) && actor.equals(scope.optString("userId"))
        && union == "union".equals(scope.optString("level"));
  }

  /** Shows today's earnings {day, amount}, or hides the line when there are none to show. */
  static void paintToday(TextView view, JSONObject today) {
    if (today == null) {
      view.setVisibility(View.GONE);
      return;
    }
    view.setText("Ganancias de hoy · " + ChipDisplay.amount(today.optLong("amount")) + " · "
        + today.optString("day"));
    view.setVisibility(View.VISIBLE);
  }

  /** One card per day shared out {id, createdAt, amount, credited, day}; null hides the list. */
  static void paint(LinearLayout rows, JSONArray earnings, String ownerLabel) {
    rows.removeAllViews();
    // The rows are cleared first, so each call replaces the whole list.
    rows.setVisibility(earnings == null ? View.GONE : View.VISIBLE);
    if (earnings == null) return;
    for (int index = 0; index < earnings.length(); index++) {
      JSONObject day = earnings.optJSONObject(index);
      // Entries that are not objects are skipped and add no card.
      if (day == null) continue;
      // A createdAt of zero or less, as when the field is missing, shows a placeholder instead of
      // the epoch date.
      long created = day.optLong("createdAt");
      rows.addView(ClubExchangeCard.earnings(rows.getContext(), "club.earnings." + day.optString("id"),
          created > 0 ? new SimpleDateFormat("dd/MM/yyyy '·' HH:mm", Locale.getDefault())
              .format(new Date(created)) : "Fecha no disponible",
          ownerLabel, day.optLong("amount"), day.optBoolean("credited"), day.optString("day")),
          new LinearLayout.LayoutParams(-1, -2));
    }
    // This also covers an array whose entries were all skipped.
    if (rows.getChildCount() == 0) {
      TextView empty = new TextView(rows.getContext());
      empty.setText("Aún no hay repartos de ganancias.");
      rows.addView(empty);
    }
  }
}
