/*
 * Builds the app's rounded gradient shapes, ripple touch backgrounds, focus-aware input
 * backgrounds, backdrop and small press and entrance animations in code rather than from
 * resources. Sizes are given in dp and converted through dp(). glass() is the base shape reused by
 * touch, outlinedTouch and input. The animation helpers do nothing when system animations are
 * turned off.
 */
package app.jalvoza.prototype;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

final class EjuuStyle {
    private EjuuStyle() {
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 18 dp gives round(47.25) = 47 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable glass(Context context, int top, int bottom, int radiusDp,
                                  int strokeColor) {
        // TL_BR runs the two colours diagonally from the top-left corner to the bottom-right
        // corner.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setStroke(dp(context, 1), strokeColor);
        return drawable;
    }

    static android.graphics.drawable.Drawable touch(Context context, int top, int bottom,
                                                    int radiusDp) {
        // The third argument is the ripple mask, a solid shape with the same radius, so the ripple
        // is clipped to the rounded corners; only the mask's shape matters, not its colour.
        return new RippleDrawable(
                ColorStateList.valueOf(0x243458F5),
                glass(context, top, bottom, radiusDp, 0x99FFFFFF),
                glass(context, Color.WHITE, Color.WHITE, radiusDp, Color.WHITE));
    }

    static android.graphics.drawable.Drawable outlinedTouch(Context context, int top,
                                                            int bottom,
                                                            int radiusDp) {
        // Same layers as touch(), except that the content shape has an opaque outline stroke.
        return new RippleDrawable(
                ColorStateList.valueOf(0x243458F5),
                glass(context, top, bottom, radiusDp, 0xFFA1AECB),
                glass(context, Color.WHITE, Color.WHITE, radiusDp, Color.WHITE));
    }

    static android.graphics.drawable.Drawable input(Context context) {
        // StateListDrawable uses the first entry that matches, so the focused state must be added
        // before the empty catch-all set.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                glass(context, Color.WHITE, 0xFFF8FAFF, 18, 0xFF3458F5));
        drawable.addState(new int[0],
                glass(context, Color.WHITE, 0xFFF5F7FC, 18, 0xFFD7DDEC));
        return drawable;
    }

    static void press(View view) {
        // areAnimatorsEnabled is false when the system animator duration scale is zero; in that
        // case the view keeps whatever state-list animator it already had.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        StateListAnimator animator = new StateListAnimator();
        AnimatorSet pressed = new AnimatorSet();
        pressed.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0.975f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.975f));
        pressed.setDuration(100);
        AnimatorSet released = new AnimatorSet();
        released.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f));
        released.setDuration(180);
        // The view shrinks only while it is both pressed and enabled; every other state, including
        // disabled, animates back to full scale.
        animator.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        animator.addState(new int[0], released);
        view.setStateListAnimator(animator);
    }

    static void arrive(View view) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        // Alpha and offset are set only after the check, so with animations off the view is never
        // left invisible at alpha 0.
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 8));
        view.animate().alpha(1f).translationY(0f).setDuration(220).start();
    }

    /** Light gradient wallpaper drawn without image resources. */
    static android.graphics.drawable.Drawable backdrop() {
        return new android.graphics.drawable.Drawable() {
            // One Paint is reused across draws, and its shader is swapped for each of the three
            // layers.
            final android.graphics.Paint paint = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Rect bounds = getBounds();
                float width = bounds.width();
                float height = bounds.height();
                paint.setShader(new android.graphics.LinearGradient(0, 0, width, height,
                        new int[]{0xFFF0F5FF, 0xFFFCFBFF, 0xFFFFFBEB},
                        null, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);

                // Each layer fills the full bounds. The two radial glows fade to fully
                // transparent: one is centred at 95% of the width and 13% of the height with a
                // radius of 62% of the width, and the other sits on the left edge at 62% of the
                // height with a radius of 55% of the width.
                paint.setShader(new android.graphics.RadialGradient(width * 0.95f,
                        height * 0.13f, width * 0.62f,
                        new int[]{0x38C8BCFF, 0x00C8BCFF}, null,
                        android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);

                paint.setShader(new android.graphics.RadialGradient(0, height * 0.62f,
                        width * 0.55f, new int[]{0x35B4E4F7, 0x00B4E4F7}, null,
                        android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);
                // Clearing the shader drops the last gradient until the next draw sets new ones.
                paint.setShader(null);
            }

            // Alpha and colour-filter requests are ignored. getOpacity reports OPAQUE because the
            // first layer's colours are fully opaque and cover the bounds.
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { }
            @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        };
    }
}
