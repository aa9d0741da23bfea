/*
 * Lets a floating window button be dragged, and remembers its place as fractions of the free room.
 * The fractions are stored in shared preferences, so after a size or rotation change the button
 * lands in the same relative spot. Touches within the touch slop count as a tap and call
 * performClick. Anything larger moves the window, and on release the new fractions are saved.
 * Layout changes call refresh, which re-places the button only when the free room changed and no
 * touch is in progress.
 */
package app.jalvoza.prototype;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;

final class MovableReturnButton implements View.OnTouchListener {
    private final Button button;
    private final WindowManager.LayoutParams layout;
    private final WindowManager windows;
    private final SharedPreferences prefs;
    private final int slop;

    /**
     * Fractions from 0 to 1 of the free room; the defaults 1.0 and 0.12 put the button at the
     * right edge, near the top.
     */
    private float positionX;
    private float positionY;
    /**
     * -1 never matches a real room size, so the first refresh always places the button.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private float downX;
    private float downY;
    /**
     * Window position at ACTION_DOWN; drag offsets are added to it.
     */
    private int startX;
    private int startY;
    private boolean touching;
    private boolean dragging;

    MovableReturnButton(Context context, Button button,
            WindowManager.LayoutParams layout) {
        this.button = button;
        this.layout = layout;
        windows = context.getSystemService(WindowManager.class);
        prefs = context.getSharedPreferences("ejuu-return-button", Context.MODE_PRIVATE);
        // Stored values pass through bounded, so a corrupt preference cannot put the button off
        // screen.
        positionX = bounded(prefs.getFloat("x", 1.0f));
        positionY = bounded(prefs.getFloat("y", 0.12f));
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Top-left gravity makes layout.x and layout.y plain offsets from the corner, matching the
        // fraction arithmetic in place.
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        button.setOnTouchListener(this);
        // refresh skips mid-touch, since re-placing would pull the button away from the finger
        // during a drag.
        button.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> refresh());
        // Posted so it runs after the first layout, when the width is known; place does nothing
        // while the width is 0.
        button.post(this::place);
    }

    private static float bounded(float value) {
        // For example 1.4 becomes 1, -0.2 becomes 0, and NaN or infinity becomes 0.
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    /**
     * Free room is the usable window size minus the button size, never negative; a 1080 px wide
     * window and a 200 px button leave 880.
     */
    private Point available() {
        int width, height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windows.getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            width = metrics.getBounds().width() - insets.left - insets.right;
            height = metrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            Point screen = new Point();
            windows.getDefaultDisplay().getSize(screen);
            width = screen.x;
            // Older releases have no insets query, so a fixed 48 px is taken off the height
            // instead.
            height = screen.y - 48;
        }
        return new Point(Math.max(0, width - button.getWidth()),
                Math.max(0, height - button.getHeight()));
    }

    void refresh() {
        if (touching || button.getParent() == null) return;
        Point room = available();
        // Skips layout passes that leave the room unchanged, so they do not snap the button back.
        if (room.x != lastWidth || room.y != lastHeight) place();
    }

    private void place() {
        if (button.getParent() == null || button.getWidth() == 0) return;
        Point room = available();
        lastWidth = room.x;
        lastHeight = room.y;
        // With positionX 0.5 and 880 px of room, x becomes 440.
        move(Math.round(positionX * room.x), Math.round(positionY * room.y), room);
    }

    private void move(int x, int y, Point room) {
        // Clamping keeps the whole button inside the room, even while dragging past the edge.
        layout.x = Math.max(0, Math.min(room.x, x));
        layout.y = Math.max(0, Math.min(room.y, y));
        if (button.getParent() != null) {
            // WindowManager throws IllegalArgumentException when the view is not attached, for
            // example if it was removed after the parent check.
            try { windows.updateViewLayout(button, layout); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragging = false;
                // Raw screen coordinates are used because the window itself moves during a drag,
                // which would shift view-relative coordinates.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = layout.x;
                startY = layout.y;
                button.setPressed(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into a drag, so lifting never counts as a tap.
                dragging = true;
                button.setPressed(false);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Events without a preceding ACTION_DOWN, or after a cancel, are ignored.
                if (!touching) return true;
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // With a slop of 16, a move of (10, 12) is 15.6 and stays a tap, while (12, 12) is
                // 17.0 and starts a drag. Dragging stays on until the gesture ends.
                if (Math.hypot(dx, dy) > slop) dragging = true;
                if (dragging) {
                    button.setPressed(false);
                    move(startX + Math.round(dx), startY + Math.round(dy), available());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!touching) return true;
                touching = false;
                button.setPressed(false);
                if (dragging) {
                    Point room = available();
                    // Turns the pixel position back into fractions; with no room on an axis the
                    // fraction is 0.
                    positionX = room.x > 0 ? bounded((float) layout.x / room.x) : 0f;
                    positionY = room.y > 0 ? bounded((float) layout.y / room.y) : 0f;
                    prefs.edit().putFloat("x", positionX).putFloat("y", positionY).apply();
                    // Re-applies the saved fractions and records the current room size for
                    // refresh.
                    place();
                } else {
                    button.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                dragging = false;
                button.setPressed(false);
                // A cancelled gesture is not saved, so place returns the button to its stored
                // spot.
                place();
                return true;
            default:
                return true;
        }
    }
}
