package app.jalvoza.prototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Reads and taps a code-built screen by its words, as a person would. */
final class Screen {
    private Screen() { }

    /** MainActivity in front, with the window focus a device gives it; Robolectric leaves that to the test. */
    static ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    static String text(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    /**
     * Taps the view (or the card holding the text) whose text is the given words, else the first
     * that starts with them: a choice "5" must not hit the prompt "5 + 3 = ?".
     */
    static void tap(Activity activity, String words) {
        View root = activity.getWindow().getDecorView();
        View view = find(root, words, true);
        if (view == null) view = find(root, words, false);
        if (view == null) fail("No \"" + words + "\" on screen:\n" + text(activity));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String words, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (text != null && (exact ? text.equals(words) : text.startsWith(words))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), words, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** Taps Parent and enters the PIN; returns the dialog's texts, or "" once it closed. */
    static String pin(Activity activity, String typed) {
        tap(activity, "Parent");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View box = dialog.findViewById(android.R.id.custom);
        find(box, EditText.class).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!dialog.isShowing()) return "";
        String said = String.join("\n", texts(box, new ArrayList<>()));
        dialog.dismiss();
        return said;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Connects the guard as Android does once it is enabled in Accessibility. */
    static PlayGuardService connectGuard() {
        PlayGuardService guard = Robolectric.buildService(PlayGuardService.class).create().get();
        guard.onServiceConnected();
        return guard;
    }

    /** Ejuu goes to the back and the given app comes to the front, for the given time. */
    static void outsideApp(ActivityController<MainActivity> controller, PlayGuardService guard,
                           String pkg, Duration time) {
        controller.pause();
        controller.windowFocusChanged(false);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        guard.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The next activity started from anywhere in the app that matches, passing others by. */
    static Intent started(Predicate<Intent> match) {
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (match.test(next)) return next;
        }
        return null;
    }
}
