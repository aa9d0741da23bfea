/*
 * Robolectric tests that drive MainActivity through the child's screens with the Screen helpers
 * and read results back from the ejuu-local preferences, the app ledger and the learning history.
 * The stored session JSON picks the current question and is checked after each tap. The play test
 * connects the guard service, whose state is static, so the After hook destroys it.
 */
package app.jalvoza.prototype;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChildJobsTest {
    private EjuuApp app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private PlayGuardService guard;

    @Before public void open() {
        app = (EjuuApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ejuu-local", 0);
        controller = Screen.open();
    }

    @After public void close() {
        // The guard's state is static; a later test must not find this one's service.
        if (guard != null) guard.onDestroy();
    }

    private JSONObject question() throws Exception {
        JSONObject session = new JSONObject(prefs.getString("session", null));
        // The current question is questions[index] of the stored session.
        return session.getJSONArray("questions").getJSONObject(session.getInt("index"));
    }

    private void answer(boolean right) throws Exception {
        JSONObject question = question();
        JSONArray choices = question.getJSONArray("choices");
        int correct = question.getInt("correct");
        // The wrong pick is the next choice, modulo the count, so it differs from the right one
        // whenever there are two or more choices.
        Screen.tap(controller.get(), choices.getString(right ? correct : (correct + 1) % choices.length()));
    }

    /** Answers a whole lesson, missing the first try of the first misses questions. */
    private void lesson(String subject, int misses) throws Exception {
        Screen.tap(controller.get(), subject);
        int count = new JSONObject(prefs.getString("session", null)).getJSONArray("questions").length();
        // A missed question takes a wrong answer and then a right one.
        for (int i = 0; i < count; i++) {
            if (i < misses) answer(false);
            answer(true);
        }
        // Finishing a lesson removes the session.
        assertFalse(prefs.contains("session"));
    }

    @Test public void aLessonPaysItsRewardHalvesOnRepeatAndMasteryMovesOn() throws Exception {
        lesson("Spelling", 2);
        // The first run pays 180 seconds, shown as 3:00.
        assertEquals(180, app.ledger().balance());
        assertTrue(Screen.text(controller.get()), Screen.text(controller.get()).contains("You earned 3:00"));
        assertEquals("3 of 5 right first time is not mastery", 0, prefs.getInt("position.Spelling", 0));

        Screen.tap(controller.get(), "Home");
        lesson("Spelling", 0);
        // The repeat pays 90, half of 180, and five right first time move the position on.
        assertEquals(270, app.ledger().balance());
        assertEquals(1, prefs.getInt("position.Spelling", 0));
        // Both runs are counted under the same content key.
        assertEquals(2, prefs.getInt("completions.progress.1.Spelling.0.0", 0));
    }

    @Test public void aWrongAnswerShowsTheRetryHintAndRecordsTheMiss() throws Exception {
        String device = "00000000-0000-4000-8000-000000000001";
        // An active connection with a device id makes lesson events queue for that device.
        app.getSharedPreferences("ejuu-parent-connection", 0).edit()
                .putBoolean("active", true).putString("deviceId", device).commit();
        Screen.tap(controller.get(), "Grammar");
        String hint = question().getString("hint");
        answer(false);

        assertTrue(Screen.text(controller.get()).contains(app.getString(R.string.retry_hint) + " " + hint));
        JSONObject session = new JSONObject(prefs.getString("session", null));
        // The miss is keyed by question index, and index stays 0 so the same question is asked
        // again.
        assertTrue(session.getJSONObject("missed").has("0"));
        assertEquals(0, session.getInt("index"));
        // A single wrong answer already queues an in_progress event.
        JSONObject event = app.learningHistory().pendingBatch(device).getJSONObject(0);
        assertEquals("in_progress", event.getString("status"));
        assertEquals(1, event.getInt("totalAnswerAttempts"));

        answer(true);
        Screen.tap(controller.get(), "Stop");
        // Stopping part way marks the event abandoned and drops the session.
        assertEquals("abandoned", app.learningHistory().pendingBatch(device).getJSONObject(0).getString("status"));
        assertFalse(prefs.contains("session"));
    }

    private void stroke(ScratchpadView pad, float y) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up make one stroke.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, y + 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, y + 40, 0));
    }

    /**
     * Depth-first search of the view tree; null when no pad exists.
     */
    private static ScratchpadView pad(View view) {
        if (view instanceof ScratchpadView) return (ScratchpadView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ScratchpadView found = pad(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void aMathDrawingSurvivesRecreationAndUndoRemovesAStroke() throws Exception {
        Screen.tap(controller.get(), "Math");
        // Lets the pad be laid out before touches are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScratchpadView pad = pad(controller.get().getWindow().getDecorView());
        stroke(pad, 20);
        stroke(pad, 120);
        assertEquals(2, new JSONObject(prefs.getString("session", null)).getJSONArray("drawing").length());

        // The strokes come back from the session saved in preferences.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, pad(controller.get().getWindow().getDecorView()).drawing().length());
        Screen.tap(controller.get(), "Undo");
        assertEquals(1, new JSONObject(prefs.getString("session", null)).getJSONArray("drawing").length());
        answer(true);
        // A right answer moves to the next question and clears the pad.
        assertEquals("a new question starts blank", 0, pad(controller.get().getWindow().getDecorView()).drawing().length());
    }

    @Test public void researchAndChoreRequestsWaitForAParent() throws Exception {
        Screen.tap(controller.get(), "Research");
        Screen.tap(controller.get(), "Geography");
        Screen.tap(controller.get(), "Ask a parent to check");
        JSONObject pending = new JSONObject(prefs.getString("researchPending", null));
        assertEquals("Research", pending.getString("subject"));
        assertEquals("research.Geography.1", pending.getString("key"));
        // The stored prompt equals that table entry for the chosen topic.
        assertEquals(BonusLessons.RESEARCH[1][1], pending.getString("prompt"));
        assertTrue(Screen.text(controller.get()).contains("Waiting for a parent to check"));

        Screen.tap(controller.get(), "Home");
        Screen.tap(controller.get(), "Tidy bedroom");
        assertTrue(prefs.getBoolean("chorePending", false));
        assertTrue(Screen.text(controller.get()).contains("Waiting: a parent must approve it"));
        // The parent report carries the pending chore with its reward.
        JSONObject chore = new RemoteParentControls(app, app.ledger())
                .report("00000000-0000-4000-8000-000000000001").getJSONObject("pendingChore");
        assertEquals(300, chore.getInt("rewardSeconds"));
    }

    // At the tablet's size, where a return button that re-placed itself on every layout pass would
    // never let the main thread go idle.
    @Test @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void playLeavesForHomeAndTheGuardChargesThenCoversAtZero() throws Exception {
        Screen.tap(controller.get(), "Play");
        // Before the guard is connected, Play shows the guard's health text instead of leaving.
        assertTrue("without protection the card says why",
                Screen.text(controller.get()).contains(PlayGuardService.health(app)));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // 3 seconds of bonus, so charging reaches zero after 3 seconds of play.
        app.ledger().award("bonus:play", 3, "Parent bonus");
        guard = Screen.connectGuard();
        PlayGuardService.begin(false);
        Screen.tap(controller.get(), "Play");
        assertNotNull("Play opens the home screen", Screen.started(i -> i.hasCategory(Intent.CATEGORY_HOME)));

        // 2100 ms in another app charges 2 seconds, leaving 1.
        Screen.outsideApp(controller, guard, "com.example.game", Duration.ofMillis(2100));
        assertEquals(1, app.ledger().balance());

        // Two more seconds use the last second, and the guard then starts MainActivity with
        // guardReturn set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, app.ledger().balance());
        Intent back = Screen.started(i -> i.getBooleanExtra("guardReturn", false));
        assertNotNull("the guard sends the child back to Ejuu", back);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(PlayGuardService.health(app).contains("0 seconds left"));
    }
}
