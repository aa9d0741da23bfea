/*
 * Drives MainActivity's parent controls through Robolectric by tapping visible words and typing
 * the PIN, then checks SharedPreferences, the ledger and PlayGuardService. Each test gets a fresh
 * activity from open(), and openParent both creates the PIN 123456 on an empty store and verifies
 * it later, so steps that need the parent screen must come after it. Tests that need the
 * accessibility guard connect it with Screen.connectGuard and keep it in guard, which close()
 * destroys. close() also nulls BillingProtectionGate's static instance.
 */
package app.jalvoza.prototype;

import android.Manifest;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.jalvoza.core.LearningRoute;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentJobsTest {
    private EjuuApp app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    /**
     * Stays null unless a test connects the guard, so close() only destroys a service that was
     * actually created.
     */
    private PlayGuardService guard;

    @Before public void open() {
        app = (EjuuApp) RuntimeEnvironment.getApplication();
        // ejuu-local is the preferences file the assertions below read; mode 0 is MODE_PRIVATE.
        prefs = app.getSharedPreferences("ejuu-local", 0);
        // Granted up front because StartTest shows that without it the home screen reports
        // protection off for that reason.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Screen.open();
    }

    @After public void close() throws Exception {
        if (guard != null) guard.onDestroy();
        // The billing gate is one per process; the next test's process starts without it.
        Field gate = BillingProtectionGate.class.getDeclaredField("instance");
        gate.setAccessible(true);
        gate.set(null, null);
    }

    private String screen() {
        return Screen.text(controller.get());
    }

    private void openParent() {
        // Screen.pin returns "" only when the dialog closed, so this asserts the PIN was accepted,
        // whether it was being created or checked.
        assertEquals("", Screen.pin(controller.get(), "123456"));
        assertTrue(screen(), screen().contains("Parent controls"));
    }

    @Test public void thePinIsCreatedThenVerifiedAndAWrongOneKeepsTheScreenShut() {
        // Five digits is outside the 6–12 range, so the dialog stays open with the hint and no PIN
        // is stored, as the next line checks.
        assertTrue(Screen.pin(controller.get(), "12345").contains("Use 6–12 digits."));
        assertFalse(ParentPin.configured(prefs));
        openParent();
        Screen.tap(controller.get(), "Close");
        // Once a PIN exists, a different six-digit entry is checked against it and refused rather
        // than creating a new one.
        assertTrue(Screen.pin(controller.get(), "654321").contains("Wrong PIN"));
        assertFalse(screen().contains("Parent controls"));
        assertEquals("", Screen.pin(controller.get(), "123456"));
        assertTrue(screen().contains("Protection on"));
    }

    @Test public void protectionOnArmsTheConnectedGuardAndOffEndsIt() {
        openParent();
        // With no guard connected, the tap starts the Accessibility settings intent; started()
        // skips any other activity starts queued before it.
        Screen.tap(controller.get(), "Protection on");
        assertTrue("without the service, Accessibility settings open",
                Screen.started(i -> Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(i.getAction())) != null);

        // With the guard connected as the system would, the same tap now turns protection on, so
        // both active() and requested(app) report true.
        guard = Screen.connectGuard();
        Screen.tap(controller.get(), "Protection on");
        assertTrue(PlayGuardService.active());
        assertTrue(PlayGuardService.requested(app));
        assertTrue(screen(), screen().contains("Protection ON"));
        Screen.tap(controller.get(), "Protection off");
        assertFalse(PlayGuardService.active());
        assertFalse(PlayGuardService.requested(app));
        // The local changes in this test leave remote.localGeneration at 3, and remote.status
        // records the settings as locally overridden.
        assertEquals(3, prefs.getLong("remote.localGeneration", 0));
        assertEquals("local_override", prefs.getString("remote.status", null));
    }

    @Test public void aSetupCheckCountsDownAndASecondIsRefused() {
        guard = Screen.connectGuard();
        openParent();
        Screen.tap(controller.get(), "30-second setup check");
        assertTrue(screen(), screen().contains("Setup check: 30 seconds left"));
        // While the 30-second check runs, a second check is refused with a message asking for
        // protection to be turned off first.
        Screen.tap(controller.get(), "3-minute setup check");
        assertTrue(screen(), screen().contains("Turn protection off before starting another session."));

        // After 2,100 ms in another app's foreground the counter shows 28 seconds, 30 less just
        // over 2.
        Screen.outsideApp(controller, guard, "com.example.game", Duration.ofMillis(2100));
        assertEquals(28, PlayGuardService.temporarySeconds());
        assertFalse("a setup check leaves the saved bank alone", PlayGuardService.requested(app));
    }

    @Test public void bonusRaisesTheBankAndAStoredFaultIsRecovered() throws Exception {
        // Writes the fault flag straight into ejuu-protection so the parent screen offers Recover
        // saved time.
        app.getSharedPreferences("ejuu-protection", 0).edit().putBoolean("accountingFault", true).commit();
        openParent();
        Screen.tap(controller.get(), "Add 5 minutes");
        Screen.tap(controller.get(), "Add 15 minutes");
        // The two bonuses add 5 + 15 = 20 minutes, 20 × 60 = 1200 seconds, shown as Saved time
        // 20:00.
        assertEquals(1200, app.ledger().balance());
        assertTrue(screen().contains("Saved time 20:00"));

        Screen.tap(controller.get(), "Recover saved time");
        // Recovery clears the attention flag, and the button disappears from the screen.
        assertFalse(PlayGuardService.accountingAttention(app));
        assertFalse(screen().contains("Recover saved time"));
    }

    private JSONObject nextLesson() throws Exception {
        // Leaves the parent screen, starts a Spelling lesson to read the session JSON it saved,
        // stops it and re-enters the PIN, so the caller is back on the parent screen for the next
        // setting.
        Screen.tap(controller.get(), "Close");
        Screen.tap(controller.get(), "Spelling");
        JSONObject session = new JSONObject(prefs.getString("session", null));
        Screen.tap(controller.get(), "Stop");
        assertEquals("", Screen.pin(controller.get(), "123456"));
        return session;
    }

    @Test public void ageBandAndGradeChooseTheNextLesson() throws Exception {
        openParent();
        Screen.tap(controller.get(), "Age band 0");
        assertEquals("progress.0.Spelling.0.0", nextLesson().getString("progressKey"));
        Screen.tap(controller.get(), "Grade 3");
        JSONObject graded = nextLesson();
        assertEquals(3, graded.getInt("grade"));
        // With Grade 3 chosen the session carries grade 3, and its progress key comes from
        // LearningRoute.contentKey for Spelling at grade 3.
        assertEquals(LearningRoute.contentKey("Spelling", 3, 0, 0), graded.getString("progressKey"));
        Screen.tap(controller.get(), "No grade");
        assertFalse(nextLesson().has("grade"));
        // The three setting taps leave remote.localGeneration at 3.
        assertEquals(3, prefs.getLong("remote.localGeneration", 0));
    }

    @Test public void approvingResearchPaysRecordsAndMovesToTheNextPrompt() throws Exception {
        String device = "00000000-0000-4000-8000-000000000001";
        // An active parent connection with a fixed device id makes approved research wait in that
        // device's history batch.
        app.getSharedPreferences("ejuu-parent-connection", 0).edit()
                .putBoolean("active", true).putString("deviceId", device).commit();
        // The child's side: pick History research, ask for a check and go home, which leaves a
        // prompt pending for the parent.
        Screen.tap(controller.get(), "Research");
        Screen.tap(controller.get(), "History");
        Screen.tap(controller.get(), "Ask a parent to check");
        Screen.tap(controller.get(), "Home");
        openParent();
        assertTrue(screen().contains("Research to check: " + BonusLessons.RESEARCH[2][1]));
        Screen.tap(controller.get(), "Approve research");

        // Approval pays 720 seconds (12 minutes), clears researchPending and advances
        // research.History to 2; getInt's fallback of 1 makes sure a missing key fails the check.
        assertEquals(720, app.ledger().balance());
        assertFalse(prefs.contains("researchPending"));
        assertEquals(2, prefs.getInt("research.History", 1));
        // The payment is also the first event waiting for upload under that device id, with
        // status, credit and prompt.
        JSONObject event = app.learningHistory().pendingBatch(device).getJSONObject(0);
        assertEquals("completed", event.getString("status"));
        assertEquals(720, event.getLong("creditedSeconds"));
        assertEquals(BonusLessons.RESEARCH[2][1], event.getString("challengePrompt"));
    }

    @Test public void controlsReleasedByBillingRefuseProtection() throws Exception {
        // This marker file in the no-backup directory makes the parent screen report the tablet
        // controls as released.
        assertTrue(new File(app.getNoBackupFilesDir(), "ejuu-billing-managed-v1").createNewFile());
        guard = Screen.connectGuard();
        openParent();
        assertTrue(screen(), screen().contains("Tablet controls released"));
        // Even with the guard connected, Protection on is refused with a message, and neither
        // active() nor requested(app) turns true.
        Screen.tap(controller.get(), "Protection on");
        assertTrue(screen(), screen().contains("Tablet controls are released."));
        assertFalse(PlayGuardService.active());
        assertFalse(PlayGuardService.requested(app));
    }
}
