/*
 * Draws a map-pin glyph coloured by advisory state and puts it in three places: a tappable image
 * button, a TextView's leading compound drawable, or a caller's canvas. All three paths go through
 * drawPin, which reuses one Paint and one Path per badge instance. PinImage wraps drawPin as a
 * Drawable with its own badge. Non-verified states are drawn larger than verified ones.
 */
package com.pelrera.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class TableLocationBadge {
    /**
     * Reused on every drawPin call; the colour is set and the path reset each time, so no state
     * carries over between pins.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pin = new Path();

    /**
     * The button starts hidden; controlState shows it once a state is known, and tapping it runs
     * requestProof.
     */
    static ImageButton control(Context context, Runnable requestProof) {
        final ImageButton button = new ImageButton(context);
        final float density = context.getResources().getDisplayMetrics().density;
        final GradientDrawable shape = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF344237, 0xFF1E2C23});
        shape.setCornerRadius(10f * density);
        // The stroke is at least one pixel even on low-density screens.
        shape.setStroke(Math.max(1, Math.round(density)), 0xFF62766A);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x35FFF7E6), shape, null));
        final int padding = Math.round(6f * density);
        button.setPadding(padding, padding, padding, padding);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setOnClickListener(view -> requestProof.run());
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Visibility is updated on every call, but the tag caches the last state, so the drawable and
     * description are rebuilt only when the state actually changes.
     */
    static void controlState(ImageButton button, TableLocationAdvisory.State state) {
        if (button == null) {
            return;
        }
        button.setVisibility(state == null ? View.GONE : View.VISIBLE);
        if (state == null || state == button.getTag()) {
            return;
        }
        button.setTag(state);
        final String description = state.label + ". Toca para comprobar tu ubicación.";
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setImageDrawable(new PinImage(state));
    }

    static void label(TextView label, TableLocationAdvisory.State state) {
        if (label == null) {
            return;
        }
        if (state == null) {
            label.setCompoundDrawables(null, null, null, null);
            return;
        }
        // The pin box is 15 dp for verified and 22 dp for every other state.
        final int size = Math.round(
            (state == TableLocationAdvisory.State.VERIFIED ? 15f : 22f)
                * label.getResources().getDisplayMetrics().density);
        final PinImage pin = new PinImage(state);
        // setCompoundDrawables uses the drawable's own bounds, so they must be set before it is
        // attached.
        pin.setBounds(0, 0, size, size);
        label.setCompoundDrawablePadding(
            Math.round(3f * label.getResources().getDisplayMetrics().density));
        label.setCompoundDrawables(pin, null, null, null);
    }

    /**
     * Nothing is drawn for a null state or a non-positive radius; non-verified pins get 1.36 times
     * the radius.
     */
    void draw(Canvas canvas, float centerX, float centerY,
        float radius, TableLocationAdvisory.State state) {
        if (state == null || radius <= 0f) {
            return;
        }
        final float scale = state == TableLocationAdvisory.State.VERIFIED ? 1f : 1.36f;
        drawPin(canvas, centerX, centerY, radius * scale, state);
    }

    /**
     * Draws a dark disc, then the pin in the state colour, then a dark hole. With radius 10, the
     * pin runs from 6.4 above centre to 6.7 below it, is 10.6 wide, and has a hole of radius 2
     * centred 1.5 above centre.
     */
    private void drawPin(Canvas canvas, float x, float y,
        float radius, TableLocationAdvisory.State state) {
        paint.setColor(0xFF202C25);
        canvas.drawCircle(x, y, radius, paint);

        paint.setColor(color(state));
        final float halfWidth = radius * 0.53f;
        final float left = x - halfWidth;
        final float right = x + halfWidth;
        final float shoulder = y - radius * 0.64f;
        final float bottom = y + radius * 0.67f;
        pin.reset();
        pin.moveTo(x, bottom);
        pin.cubicTo(x - radius * 0.28f, y + radius * 0.36f, left, y - radius * 0.06f,
            left, y - radius * 0.15f);
        pin.cubicTo(left, shoulder, x - radius * 0.18f, shoulder, x, shoulder);
        pin.cubicTo(x + radius * 0.18f, shoulder, right, shoulder, right, y - radius * 0.15f);
        pin.cubicTo(right, y - radius * 0.06f, x + radius * 0.28f, y + radius * 0.36f,
            x, bottom);
        pin.close();
        canvas.drawPath(pin, paint);

        paint.setColor(0xFF202C25);
        canvas.drawCircle(x, y - radius * 0.15f, radius * 0.2f, paint);
    }

    /**
     * Unverified, and any state not checked above, falls through to the last colour.
     */
    private static int color(TableLocationAdvisory.State state) {
        if (state == TableLocationAdvisory.State.VERIFIED) {
            return 0xFF82EFAC;
        }
        if (state == TableLocationAdvisory.State.PENDING) {
            return 0xFFD4DBE1;
        }
        if (state == TableLocationAdvisory.State.NEARBY) {
            return 0xFFF2C27B;
        }
        return 0xFFFF9D93;
    }

    private static final class PinImage extends Drawable {
        private final TableLocationAdvisory.State state;
        private final TableLocationBadge badge = new TableLocationBadge();

        PinImage(TableLocationAdvisory.State state) {
            this.state = state;
        }

        @Override
        public void draw(Canvas canvas) {
            // The radius is 0.4 or 0.48 of the shorter side, so the disc fits inside its bounds: a
            // 22 px box gives radius 10.56 (a 21.12 px disc), and a 15 px box gives 6 (a 12 px
            // disc).
            final float scale = state == TableLocationAdvisory.State.VERIFIED ? 0.4f : 0.48f;
            badge.drawPin(canvas, getBounds().exactCenterX(), getBounds().exactCenterY(),
                Math.min(getBounds().width(), getBounds().height()) * scale, state);
        }

        /**
         * Alpha and colour filters are ignored, so the pin always draws in its fixed colours.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        /**
         * Translucent because everything outside the disc is left transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
