/*
 * Builds the stake dialog for sitting at a table. A text field, a slider and min/max buttons all
 * feed the amount through ChipInput.set on the field. A text watcher then runs refresh, which
 * updates the slider, the limits text, the error line and which controls are enabled.
 * limitProvider is read again on every refresh and on confirm, where a negative value means no
 * wallet cap applies. The positive button's listener is replaced once the dialog shows, so an
 * invalid amount keeps the dialog open. It closes only when sitIn accepts the amount.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.LongPredicate;
import java.util.function.LongSupplier;

/** Stake dialog for taking a seat at a domino table. */
final class DominoBuyIn {
    private DominoBuyIn() {}

    static AlertDialog create(Activity activity, boolean dark, String title, String action,
                       String message, long minimum, long maximum, long walletMaximum, boolean exactMoney,
                       LongSupplier limitProvider, LongPredicate sitIn) {
        ClubPanel.Palette palette = new ClubPanel.Palette(activity, dark);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        layout.setPadding(pad, pad / 2, pad, pad / 2);

        TextView description = new TextView(activity);
        description.setTextColor(palette.ink);
        description.setText(message);
        layout.addView(description);
        TextView limits = new TextView(activity);
        limits.setTag("domino.buyin.limits");
        limits.setTextColor(palette.ink);
        layout.addView(limits);
        EditText input = new EditText(activity);
        input.setTag("buyin.amount");
        input.setGravity(Gravity.CENTER);
        input.setTextSize(26);
        input.setTextColor(palette.ink);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        ChipInput.bind(input);
        input.setContentDescription(title + " · " + ChipInput.unit(input));
        // The initial amount is clamped to the wallet, the table maximum and the cap. For example,
        // with minimum 100, maximum 1000, walletMaximum 500 and a limit of 300, the result is
        // min(500, min(1000, 300)) = 300. The outer max makes the minimum win even when the wallet
        // is smaller.
        long initialLimit = limitProvider.getAsLong();
        ChipInput.set(input, Math.max(minimum, Math.min(walletMaximum,
                initialLimit < 0L ? maximum : Math.min(maximum, initialLimit))));
        layout.addView(input);
        TextView feedback = new TextView(activity);
        feedback.setTextColor(palette.muted);
        feedback.setVisibility(View.GONE);
        layout.addView(feedback);
        // An empty adjustment message hides the feedback line.
        ChipInput.onAdjustment(input, value -> {
            feedback.setText(value);
            feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        });

        SeekBar slider = new SeekBar(activity);
        slider.setTag("buyin.slider");
        slider.setContentDescription("Importe · " + ChipInput.unit(input));
        slider.setMax(1000);
        layout.addView(slider);
        LinearLayout quickButtons = new LinearLayout(activity);
        Button min = new Button(activity);
        Button max = new Button(activity);
        min.setText("Mínimo");
        max.setText(exactMoney ? "Todo el saldo" : "Máximo");
        quickButtons.addView(min, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        quickButtons.addView(max, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(quickButtons);
        TextView error = new TextView(activity);
        error.setTag("domino.buyin.error");
        error.setTextColor(dark ? 0xffffadad : 0xff8e2020);
        layout.addView(error);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);

        // Keep initial focus away from the text field so opening the wager does not
        // immediately request the Android keyboard. The player can still tap the
        // field whenever manual editing is desired.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();

        // A null positive listener is set here and a real one is attached in the show listener,
        // because an AlertDialog button set through the builder dismisses the dialog after every
        // click.
        AlertDialog dialog = new AlertDialog.Builder(activity, palette.alertTheme())
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(action, null)
                .create();

        // A negative limit means no cap, so the table maximum applies.
        LongSupplier effectiveMaximum = () -> {
            long limit = limitProvider.getAsLong();
            return limit < 0L ? maximum : Math.min(maximum, limit);
        };
        // Reports -1L instead of a ceiling when even the minimum is out of reach, or when
        // exactMoney has no known limit.
        ChipInput.maximum(input, () -> {
            long limit = limitProvider.getAsLong();
            long currentMaximum = effectiveMaximum.getAsLong();
            return currentMaximum >= minimum && (!exactMoney || limit >= 0L) ? currentMaximum : -1L;
        });
        // May run before the dialog is shown, while getButton still returns null; hence the null
        // check below.
        Runnable refresh = () -> {
            long currentMaximum = effectiveMaximum.getAsLong();
            long walletLimit = limitProvider.getAsLong();
            long parsed = amount(input);
            boolean playable = currentMaximum >= minimum;
            String amountRange = minimum == maximum
                    ? ChipInput.amount(input, minimum)
                    : ChipInput.amount(input, minimum) + " a " + ChipInput.amount(input, maximum);
            if (exactMoney) amountRange = ChipInput.amount(input, minimum);
            String note = (exactMoney ? "Mínimo · " : "Cantidad permitida · ") + amountRange
                    + (walletLimit >= 0L ? "\nDisponibles · " + ChipInput.amount(input, walletLimit) : "");
            limits.setText(note);
            // Amounts outside the range leave the slider where it is instead of pinning it.
            if (playable && parsed >= minimum && parsed <= currentMaximum) {
                slider.setProgress(NativeControls.progress(minimum, currentMaximum, parsed));
            }
            // When the range collapses to one value, the slider and quick buttons have nothing to
            // choose between, so they are disabled.
            boolean spendable = playable && currentMaximum > minimum && (!exactMoney || walletLimit >= 0L);
            slider.setEnabled(spendable);
            min.setEnabled(spendable);
            max.setEnabled(spendable);
            error.setText(!playable
                    ? "Tienes " + ChipInput.amount(input, walletLimit) + " para jugar. Necesitas "
                    + ChipInput.amount(input, minimum) + "." : "");
            Button confirmation = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (confirmation != null) confirmation.setEnabled(playable);
        };
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable text) {}
        });
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                long currentMaximum = effectiveMaximum.getAsLong();
                // Only user drags write back to the field. refresh calls setProgress, which
                // triggers this listener with fromUser false, so the guard breaks the
                // text-to-slider-to-text loop.
                if (fromUser && currentMaximum >= minimum)
                    ChipInput.set(input, NativeControls.amount(minimum, currentMaximum, progress));
            }
            @Override public void onStartTrackingTouch(SeekBar view) {}
            @Override public void onStopTrackingTouch(SeekBar view) {}
        });
        min.setOnClickListener(view -> ChipInput.set(input, minimum));
        max.setOnClickListener(view -> ChipInput.set(input, effectiveMaximum.getAsLong()));
        dialog.setOnShowListener(ignored -> {
            refresh.run();
            // Runs refresh first so the checks below see the latest limit, not the one read when
            // the field last changed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                refresh.run();
                long currentMaximum = effectiveMaximum.getAsLong();
                long parsed = amount(input);
                if (currentMaximum < minimum) return;
                // When reviewMaximum returns true the click is spent on a warning, and a second
                // confirm is needed.
                if ((!exactMoney || limitProvider.getAsLong() >= 0L)
                        && ChipInput.reviewMaximum(input, currentMaximum)) {
                    input.setError("Ajustado al máximo. Revisa el importe antes de confirmar.");
                    return;
                }
                if (parsed < minimum || parsed > currentMaximum) {
                    input.setError(exactMoney
                            ? "Indica al menos " + ChipInput.amount(input, minimum) + " dentro de tu saldo disponible."
                            : "Introduce de " + ChipInput.amount(input, minimum) + " a " + ChipInput.amount(input, currentMaximum) + ".");
                    return;
                }
                // If sitIn returns false the dialog stays open so the player can retry.
                if (sitIn.test(parsed)) dialog.dismiss();
            });
        });
        return dialog;
    }

    private static long amount(EditText input) {
        // Returns -1L when the field cannot be read, which fails the range check whenever the
        // minimum is not negative.
        return ChipInput.read(input, -1L);
    }
}
