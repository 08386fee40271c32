/*
 * Builds a vertical form of labelled inputs for creating a table and hosts it in a themed alert
 * dialog. The constructor resolves colours from ClubPanel.Palette and AppPalette. Callers then add
 * rows with name, optionalPin, number, amount, choice and note; each row is appended to this
 * layout, and the input builders return the input so its value can be read later. Every row's
 * views are tagged "table.create." plus the row key and a suffix, so they can be found by tag.
 * Text fields are chained in creation order: each new field switches the previous one to the Next
 * IME action and points its forward focus at the new field. Callers wrap the form with
 * dialog(title), create the AlertDialog from that builder, then pass it to show().
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

final class TableCreationForm extends LinearLayout {
    private final Activity activity;
    private final boolean dark;
    private final ClubPanel.Palette colors;
    private final int ink;
    private final int muted;
    private final int accent;
    private final int field;
    private final int outline;
    /**
     * The rate is read once at construction, so every amount field in one form shares it even if
     * the current rate changes while the form is open.
     */
    private final ChipDisplay.Rate amountRate = ChipDisplay.currentRate();
    /**
     * Most recently created text field, used by field() to chain IME Next and forward focus to the
     * next one; null until the first field is built.
     */
    private EditText last;

    TableCreationForm(Activity activity, boolean dark, boolean rules) {
        super(activity);
        this.activity = activity;
        this.dark = dark;
        colors = new ClubPanel.Palette(activity, dark);
        ink = colors.ink;
        muted = colors.muted;
        accent = colors.accent;
        final AppPalette palette = AppPalette.of(dark);
        field = palette.card;
        outline = palette.edge;
        setTag("table.create.form");
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(6), dp(20), dp(8));
        // Making the form itself focusable in touch mode lets it hold focus, so focus need not
        // land on the first input field.
        setFocusableInTouchMode(true);
        requestFocus();
        // When rules is true, the scope note is added here, so it sits above every row added
        // later.
        if (rules) {
            final TextView note = text(
                "La mesa se comparte con los jugadores de la Unión. Caduca tras 30 minutos sin actividad.",
                13, accent, false);
            note.setTag("table.create.scope");
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same pair is used for every
            // full-width row below.
            final LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
            parameters.bottomMargin = dp(8);
            addView(note, parameters);
        }
    }

    int textColor() {
        return ink;
    }

    /**
     * Wraps this form in a ScrollView so long forms can scroll. A view can have only one parent,
     * so this is meant to be called once per form instance.
     */
    AlertDialog.Builder dialog(String title) {
        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(this);
        return new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle(title)
            .setView(scroll);
    }

    /**
     * ADJUST_RESIZE shrinks the window when the keyboard opens, so the scroll view still has room
     * to reach the focused field; STATE_ALWAYS_HIDDEN keeps the keyboard closed when the dialog
     * gains focus. Skinning happens before the dialog is handed to NativeActionSheet.
     */
    void show(AlertDialog dialog) {
        colors.skinAlert(dialog);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        NativeActionSheet.showImmersive(dialog);
    }

    /**
     * An empty unit makes this a free-text row, with the input stacked under its label.
     */
    EditText name() {
        return field("name", "Nombre de la mesa", "", "");
    }

    /**
     * Returns null when not creating, so callers must check before reading it. The "dígitos" unit
     * makes it a numeric row, and the hint is set after TablePinAccess.configure, so this hint is
     * the one shown.
     */
    EditText optionalPin(boolean create) {
        if (!create) {
            return null;
        }
        final EditText input = field("tablePin", "PIN opcional", "", "dígitos");
        TablePinAccess.configure(input);
        input.setHint("4 dígitos");
        input.setContentDescription("PIN opcional de cuatro dígitos");
        return input;
    }

    /**
     * The value is prefilled as plain decimal text; for example, 500 becomes "500".
     */
    EditText number(String key, String label, long value, String unit) {
        return field(key, label, Long.toString(value), unit);
    }

    /**
     * The unit reads "fichas" when the rate code is "MN" and the code itself otherwise; a
     * three-letter uppercase code then gets the wider input in field(). For decimal inputs, a
     * hidden status line is added under the row and shown only while ChipInput reports a non-empty
     * adjustment message. Its polite live region lets screen readers announce the message.
     */
    EditText amount(String key, String label, long chips) {
        final EditText input = field(key, label, "", "MN".equals(amountRate.code)
            ? "fichas" : amountRate.code);
        ChipInput.bind(input, amountRate);
        ChipInput.set(input, chips);
        if (ChipInput.decimal(input)) {
            final TextView status = text("", 12, muted, false);
            status.setVisibility(GONE);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addView(status);
            ChipInput.onAdjustment(input, adjustment -> {
                status.setText(adjustment);
                status.setVisibility(adjustment.isEmpty() ? GONE : VISIBLE);
            });
        }
        return input;
    }

    /**
     * The spinner row uses a weighted label and a fixed 142×44 dp spinner. Spinners are not joined
     * into the text-field focus chain kept in last.
     */
    Spinner choice(String key, String label, String[] values, int selected) {
        final Spinner spinner = new Spinner(
            new ContextThemeWrapper(activity, colors.alertTheme()), Spinner.MODE_DROPDOWN);
        final String root = "table.create." + key;
        spinner.setTag(root + ".value");
        spinner.setId(View.generateViewId());
        spinner.setContentDescription(label);
        // Both overrides build a fresh TextView for every position and ignore convert, so rows
        // always carry this form's text size and colour; dropdown rows are taller (48 dp) and
        // padded.
        spinner.setAdapter(new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                final TextView view = text(getItem(position), 15, ink, false);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setMinHeight(dp(44));
                return view;
            }

            @Override
            public View getDropDownView(int position, View convert, ViewGroup parent) {
                final TextView view = text(getItem(position), 15, ink, false);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setMinHeight(dp(48));
                view.setPadding(dp(10), 0, dp(10), 0);
                return view;
            }
        });
        // selected must be a valid index into values.
        spinner.setSelection(selected);
        final TextView caption = text(label, 14, ink, true);
        caption.setTag(root + ".label");
        caption.setLabelFor(spinner.getId());
        final LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(caption,
            new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(spinner,
            new LinearLayout.LayoutParams(dp(142), dp(44)));
        final LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.bottomMargin = dp(5);
        addView(row, parameters);
        return spinner;
    }

    /**
     * Notes are appended at the current end of the form, so the order of calls decides where each
     * note appears.
     */
    void note(String message) {
        final TextView note = text(message, 12, muted, false);
        note.setPadding(0, dp(8), 0, 0);
        addView(note);
    }

    /**
     * Builds one input, links it after the previous field for keyboard navigation, and appends its
     * labelled row. The returned field keeps the Done action until another field is created after
     * it.
     */
    private EditText field(String key, String label, String value, String unit) {
        // Fields without a unit are free text stacked under their label; the rest are numeric rows.
        final boolean narrow = unit.isEmpty();
        final String root = "table.create." + key;
        final EditText input = new EditText(
            new ContextThemeWrapper(activity, colors.alertTheme()));
        input.setTag(root + ".value");
        input.setId(View.generateViewId());
        // Numeric rows use the number class, which only allows digits; amount() then layers
        // ChipInput on top of this.
        input.setInputType(narrow
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            : InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(ink);
        input.setBackground(inputBackground());
        // Clearing the tint stops the theme from recolouring the custom outline drawable.
        input.setBackgroundTintList(null);
        input.setPadding(dp(10), 0, dp(10), 0);
        // Numbers are right-aligned next to their unit; free text starts at the leading edge.
        input.setGravity((narrow ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        input.setText(value);
        // A label such as "Apuesta mínima" with unit "fichas" is announced as "Apuesta mínima en
        // fichas".
        input.setContentDescription(narrow ? label : label + " en " + unit);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // The previous field switches from Done to Next and moves forward focus here, so the
        // keyboard walks the fields in creation order.
        if (last != null) {
            last.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            last.setNextFocusForwardId(input.getId());
        }
        last = input;
        final TextView caption = text(label, 14, ink, true);
        caption.setTag(root + ".label");
        caption.setLabelFor(input.getId());

        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(narrow ? VERTICAL : HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (narrow) {
            caption.setPadding(0, 0, 0, dp(4));
            row.addView(caption,
                new LinearLayout.LayoutParams(-1, -2));
            row.addView(input,
                new LinearLayout.LayoutParams(-1, dp(44)));
        } else {
            // With baseline alignment off, children are centred by gravity instead of lined up on
            // text baselines.
            row.setBaselineAligned(false);
            caption.setPadding(0, 0, dp(4), 0);
            row.addView(caption,
                new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(input,
                new LinearLayout.LayoutParams(dp(unit.matches("[A-Z]{3}") ? 104 : 85), dp(44)));
            final TextView unitView = text(unit, 12, muted, false);
            unitView.setTag(root + ".unit");
            unitView.setPadding(dp(6), 0, 0, 0);
            row.addView(unitView);
        }
        final LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.bottomMargin = dp(5);
        addView(row, parameters);
        return input;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        final TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }
        return view;
    }

    /**
     * StateListDrawable uses the first state set that matches. The empty set matches every state,
     * so it must come after the focused entry, or the accent outline would never show.
     */
    private StateListDrawable inputBackground() {
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, outline(accent));
        drawable.addState(new int[]{}, outline(outline));
        return drawable;
    }

    /**
     * Both states share the field fill and the 9 dp corners; only the 1 dp stroke colour differs.
     */
    private GradientDrawable outline(int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(field);
        drawable.setCornerRadius(dp(9));
        drawable.setStroke(dp(1), color);
        return drawable;
    }

    /**
     * Converts dp to pixels by scaling with the screen density and rounding; for example, 20 dp at
     * density 2.75 gives 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
