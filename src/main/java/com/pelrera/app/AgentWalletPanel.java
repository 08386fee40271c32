/*
 * Shows the actor's play and transfer chip balances for one club and moves chips between them.
 * refresh() reads the wallet section of the club-tools route, keeps both balances (-1 when the
 * read is invalid), rewrites the two labels and reports validity through publishBalance. move()
 * opens an amount dialog capped by the source balance, posts the move, then runs changed so the
 * owner can reload. Every reply first checks current, so a panel that is no longer current ignores
 * late answers. On the first reply, a one-shot discovery supplier may swap this panel for the
 * principal variant.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The actor's own chips in one club, split into chips to play with and chips to transfer to
 * members, with moves between the two. The principal variant is the same wallet of the club's
 * principal, titled as such.
 */
final class AgentWalletPanel {
  private static final String ROUTE = "/api/union/club-tools";
  private final Activity activity;
  private final NativeApi api;
  private final String actor, clubId;
  /**
   * Asked before each request and again in each reply; false makes the panel drop the reply
   * without touching labels or balances.
   */
  private final BooleanSupplier current;
  /**
   * Run after every move reply while the panel is current, whether or not the move failed.
   */
  private final Runnable changed;
  /**
   * Receives whether the latest read was valid; it is not called when discovery replaced this
   * panel.
   */
  private final Consumer<Boolean> publishBalance;
  private final ClubLobbyTheme theme;
  private final LinearLayout view;
  private final TextView play, transfer;
  /**
   * One-shot: refresh() takes and clears it on the first reply, valid or not.
   */
  private BooleanSupplier discovery;
  /** -1 until a read for this club arrived. */
  private long playChips = -1, transferChips = -1;
  /**
   * True from posting a move until its reply, so canMove() refuses a second move in the meantime.
   */
  private boolean moving;

  AgentWalletPanel(Activity activity, NativeApi api, String actor, String clubId,
      BooleanSupplier current, Runnable changed, Consumer<Boolean> publishBalance) {
    // This constructor always builds the non-principal variant and reads the theme from the
    // "appearance" preferences, defaulting to light when "darkHome" is unset.
    this(activity, api, actor, clubId, false, activity.getSharedPreferences("appearance",
        Activity.MODE_PRIVATE).getBoolean("darkHome", false), current, changed, publishBalance);
  }

  private AgentWalletPanel(Activity activity, NativeApi api, String actor, String clubId,
      boolean principal, boolean dark, BooleanSupplier current, Runnable changed,
      Consumer<Boolean> publishBalance) {
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.clubId = clubId;
    this.current = current;
    this.changed = changed;
    this.publishBalance = publishBalance;
    theme = new ClubLobbyTheme(activity, dark);
    view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setTag("club.wallet");
    // Converts 10 dp to pixels, e.g. 20 px at density 2.0.
    int pad = Math.round(10 * activity.getResources().getDisplayMetrics().density);
    view.setPadding(pad, pad, pad, pad);
    view.setBackground(theme.surface(theme.card, 9));
    view.addView(text(principal ? "Billetera principal del club" : "Tu billetera en este club", 15, theme.accent));
    // Both labels show an ellipsis until a valid read fills them in.
    play = text("Para jugar · …", 14, theme.ink);
    play.setTag("club.wallet.play");
    transfer = text("Para transferir · …", 14, theme.ink);
    transfer.setTag("club.wallet.transfer");
    view.addView(play);
    view.addView(transfer);
  }

  /**
   * Unlike the public constructor, the caller passes the theme explicitly instead of it being read
   * from preferences.
   */
  static AgentWalletPanel principal(Activity activity, NativeApi api, String actor, String clubId,
      boolean dark, BooleanSupplier current, Runnable changed, Consumer<Boolean> publishBalance) {
    return new AgentWalletPanel(activity, api, actor, clubId, true, dark, current, changed, publishBalance);
  }

  /** The server offers own play and transfer balances with moves between them. */
  static boolean supported(JSONObject capabilities) {
    JSONObject wallet = capabilities == null ? null : capabilities.optJSONObject("agentWallet");
    // Only a JSON true counts; a missing key, a string "true" or a missing capabilities object all
    // give false.
    return wallet != null && Boolean.TRUE.equals(wallet.opt("moves"));
  }

  /**
   * The supplier is asked once, when the first read shows the actor is the club's principal; it
   * answers true when it put a principal panel in this one's place.
   */
  void initialPrincipalDiscovery(BooleanSupplier replace) {
    discovery = replace;
  }

  View view() {
    return view;
  }

  void refresh() {
    if (!current.getAsBoolean()) return;
    api.request(ROUTE + "?clubId=" + encode(clubId) + "&section=wallet", null, (data, error) -> {
          if (!current.getAsBoolean()) return;
          // The error check runs first, so data is only read when there is no error. A reply for
          // another club or with a rejected play or transfer value counts as invalid.
          boolean valid = error == null && clubId.equals(data.optString("clubId"))
              && TableManagementPolicy.integer(data.opt("play"), 0)
              && TableManagementPolicy.integer(data.opt("transfer"), 0);
          // An invalid read resets both balances to -1, which makes canMove() false in both
          // directions until a valid read arrives.
          playChips = valid ? data.optLong("play") : -1;
          transferChips = valid ? data.optLong("transfer") : -1;
          play.setText("Para jugar · " + (valid ? ChipDisplay.format(playChips) : "…"));
          transfer.setText("Para transferir · " + (valid ? ChipDisplay.format(transferChips) : "…"));
          BooleanSupplier replace = discovery;
          discovery = null;
          // If the supplier reports a replacement, this panel stops here and does not publish. The
          // supplier is only asked when the first reply is valid and flags the actor as principal.
          if (valid && replace != null && data.optBoolean("principal") && replace.getAsBoolean()) return;
          publishBalance.accept(valid);
        });
  }

  /** "to-transfer" moves play chips to transfer chips, "to-play" the other way. */
  boolean canMove(String direction) {
    // Any direction other than "to-transfer" is checked against the transfer balance. Example:
    // play 500 and transfer 0 allow "to-transfer" and refuse "to-play".
    return !moving && ("to-transfer".equals(direction) ? playChips : transferChips) > 0;
  }

  void move(String direction) {
    if (!canMove(direction) || !current.getAsBoolean()) return;
    boolean toTransfer = "to-transfer".equals(direction);
    // The cap is fixed when the dialog opens; a later refresh does not change the limit checked on
    // confirm.
    long maximum = toTransfer ? playChips : transferChips;
    EditText amount = new EditText(activity);
    amount.setTag("club.wallet.amount");
    amount.setInputType(InputType.TYPE_CLASS_NUMBER);
    ChipInput.bind(amount);
    amount.setHint("Máximo " + ChipDisplay.amount(maximum));
    NativeActionSheet.showImmersive(new AlertDialog.Builder(activity)
        .setTitle(toTransfer ? "Pasar a transferencias" : "Pasar a juego").setView(amount)
        .setNegativeButton("Cancelar", null).setPositiveButton("Mover", (dialog, which) -> {
          // Unreadable input reads as -1 and is rejected. With a maximum of 500, amounts 0 and 501
          // are refused and 250 is sent.
          long units = ChipInput.read(amount, -1);
          if (units <= 0 || units > maximum) {
            Toast.makeText(activity, "Revisa la cantidad.", Toast.LENGTH_LONG).show();
            return;
          }
          moving = true;
          JSONObject body = new JSONObject();
          try {
            body.put("clubId", clubId).put("direction", direction).put("amount", units);
            api.mutate(actor, ROUTE + "/wallet", body, (result, error) -> {
              // The flag is cleared before the current check, so a stale panel still releases it.
              moving = false;
              if (!current.getAsBoolean()) return;
              if (error != null) Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
              changed.run();
            });
          } catch (JSONException invalid) {
            // The body holds only strings and a long, so a JSONException here is rethrown as
            // unchecked.
            throw new IllegalStateException(invalid);
          }
        }).create());
  }

  private TextView text(String value, int size, int color) {
    TextView text = new TextView(activity);
    text.setText(value);
    text.setTextSize(size);
    text.setTextColor(color);
    return text;
  }

  private static String encode(String value) {
    try {
      // UTF-8 is always available on Java, so the catch below cannot be reached in practice.
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException error) {
      throw new AssertionError(error);
    }
  }
}
