/*
 * Builds a ClubPanel whose body holds a scrolling column of buttons, one per Action. A click
 * dismisses the panel and hands the action's Runnable to the after callback. The panel's tags and
 * each option's tag derive from one prefix, so the views of one menu can be found by tag.
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.function.Consumer;

/**
 * Panel that lists one full-width button per action, in list order.
 */
final class HomeProfileMenu extends ClubPanel {
  /**
   * One menu entry: key goes into the button and its tag, title is its text, destructive its
   * styling, and run is the work handed to after.
   */
  static final class Action {
    final String key, title;
    final boolean destructive;
    final Runnable run;

    Action(String key, String title, Runnable run) {
      // A key of "signout" marks the action destructive; the key must not be null.
      this(key, title, key.equals("signout"), run);
    }

    Action(String key, String title, boolean destructive, Runnable run) {
      this.key = key;
      this.title = title;
      this.destructive = destructive;
      this.run = run;
    }
  }

  HomeProfileMenu(Activity activity, View anchor, String status, boolean danger,
      List<Action> actions, Consumer<Runnable> after) {
    // Defaults the heading to "Perfil" and the tag prefix to "home63.profile".
    this(activity, anchor, "Perfil", status, danger, actions, after,
        "home63.profile");
  }

  HomeProfileMenu(Activity activity, View anchor, String heading, String status,
      boolean danger, List<Action> actions, Consumer<Runnable> after,
      String prefix) {
    super(activity, anchor, heading, status, danger, prefix + ".menu",
        prefix + ".close", false);
    ClubPanel.Palette ui = colors();
    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    for (Action action : actions) {
      LinearLayout.LayoutParams params = new LinearLayout
          .LayoutParams(-1, -2);
      params.topMargin = ui.dp(8);
      RaisedButton button = ui.button(action.title, action.key, true, action
          .destructive);
      // Tags combine the prefix and the key, so two actions with the same key get the same tag.
      button.setTag(prefix + ".option." + action.key);
      // Keeps every option at least 48 dp tall whatever its text.
      button.setMinimumHeight(ui.dp(48));
      // The panel is dismissed first, then the action goes to after, which decides when and
      // whether it runs.
      button.setOnClickListener(view -> {
        dismiss();
        after.accept(action.run);
      });
      content.addView(button, params);
    }
    scroll.addView(content);
    // The scroll view fills the body's width and wraps its height to the buttons.
    body().addView(scroll, new LinearLayout.LayoutParams(-1, -2));
  }
}
