package app.jalvoza.prototype;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/** Reads and taps a code-built screen by its words, as a person would. */
final class Screen {
    private Screen() { }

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
}
