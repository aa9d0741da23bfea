/*
 * Tests pairing and remote control end to end: each test starts a ParentBackend on a random
 * loopback port and points the app at it through the ejuu.endpoint system property. The test then
 * plays the parent through the backend's methods while the app's poll worker exchanges HTTP with
 * it. Because the worker's effects arrive asynchronously, assertions on them wait in until().
 * pair() chains connect() and backend.pair() and opens most tests. close() stops the server and
 * clears the property so no later test reaches it.
 */
package app.jalvoza.prototype;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parent's phone through the app's own poll worker, which polls every 10 seconds, against the
 * parents' server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentPhoneTest {
    private ParentBackend backend;
    private EjuuApp app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;

    @Before public void open() throws Exception {
        // Installed before the app is fetched and the activity opened, replacing any provider an
        // earlier test left in this process.
        AndroidKeyStoreProvider.install();
        backend = new ParentBackend();
        // Set before the activity opens so the connection posts to this test's server.
        System.setProperty("ejuu.endpoint", backend.endpoint());
        app = (EjuuApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ejuu-local", 0);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Screen.open();
    }

    @After public void close() {
        backend.close();
        System.clearProperty("ejuu.endpoint");
    }

    /** Runs the main thread, which the worker waits on, until the condition holds. */
    private void until(String what, BooleanSupplier done) throws Exception {
        // A wall-clock bound, so a condition that never holds fails the test after 30 seconds
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            // Running queued main-thread work lets the waiting worker go on; the 20 ms sleep gives
            // the server thread time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private ParentConnection.Status status() {
        // Checked exceptions are turned into AssertionError so the helper can sit inside
        // BooleanSupplier lambdas; balance() does the same.
        try { return app.connection().status(); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    private long balance() {
        try { return app.ledger().balance(); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    private String screen() {
        // Advancing the main looper by one second flushes pending UI updates before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Screen.text(controller.get());
    }

    /** Connect on the parent screen; returns the pairing code shown there. */
    private String connect() throws Exception {
        assertEquals("", Screen.pin(controller.get(), "123456"));
        Screen.tap(controller.get(), "Connect parent phone");
        // Waits for both the code and the end of the pairing request, so the screen read next
        // already shows that code.
        until("the code arrives", () -> status().code != null && !app.pairingBusy());
        String code = status().code;
        assertTrue(screen(), screen().contains("pairing code " + code));
        return code;
    }

    private String pair() throws Exception {
        String device = backend.pair(connect());
        // backend.pair marks the device paired only on the server; the tablet learns it from the
        // paired flag in its next poll reply.
        until("the next poll reports paired", () -> "PAIRED".equals(status().mode));
        return device;
    }

    @Test public void pairingWithTheShownCode() throws Exception {
        String device = pair();
        assertEquals(device, status().deviceId);
        assertTrue(screen(), screen().contains("Parent phone: PAIRED"));
    }

    @Test public void commandsAreAppliedAndAcknowledgedOnce() throws Exception {
        String device = pair();
        String bonus = backend.queue(device, "bonus", 600);
        backend.queue(device, "remove", 120);
        // A 600-second bonus and a 120-second removal leave 600 − 120 = 480 seconds once both are
        // acknowledged.
        until("both commands are acknowledged", () -> backend.pendingCommands(device) == 0);
        assertEquals(480, balance());

        // Resending the bonus with its original commandId is acknowledged again but not paid
        // again, so the balance stays 480.
        backend.queue(device, new JSONObject().put("type", "bonus").put("seconds", 600).put("commandId", bonus));
        until("the replay is acknowledged", () -> backend.pendingCommands(device) == 0);
        assertEquals(480, balance());
    }

    private static JSONObject settings(int ageBand) throws Exception {
        // The six settings the backend sends; only ageBand varies between calls.
        return new JSONObject().put("protectionRequested", false).put("ageBand", ageBand)
                .put("reward0", 4).put("reward1", 6).put("reward2", 9).put("researchReward", 10);
    }

    @Test public void settingsApplyOrYieldToALocalEdit() throws Exception {
        String device = pair();
        // Revision 1 echoes the localGeneration of the latest report, and with no local edit since
        // then the tablet applies it, so ageBand becomes 2 and reward0 4.
        backend.setSettings(device, settings(2));
        until("revision 1 is applied", () -> prefs.getLong("remote.revision", 0) == 1);
        assertEquals(2, prefs.getInt("ageBand", 1));
        assertEquals(4, prefs.getInt("reward0", 3));
        assertEquals("applied", prefs.getString("remote.status", null));

        backend.setSettings(device, settings(0));
        // This local tap comes after the report whose generation revision 2 echoes, so the tablet
        // keeps age band 1 and marks remote.status local_override.
        Screen.tap(controller.get(), "Age band 1");
        until("revision 2 is judged", () -> prefs.getLong("remote.revision", 0) == 2);
        assertEquals(1, prefs.getInt("ageBand", 0));
        assertEquals("local_override", prefs.getString("remote.status", null));
    }

    @Test public void anApprovedChorePaysFiveMinutes() throws Exception {
        String device = pair();
        Screen.tap(controller.get(), "Close");
        Screen.tap(controller.get(), "Tidy bedroom");
        // The chore tap is only seen by the parent once a poll carries it under
        // parentControls.pendingChore, which decideChore requires.
        until("the chore is reported", () -> {
            JSONObject report = backend.latestReport(device);
            return report.optJSONObject("parentControls").optJSONObject("pendingChore") != null;
        });
        backend.decideChore(device, true);
        // The approval reaches the tablet as choreDecision in a poll reply and pays 300 seconds,
        // five minutes; chorePending then reads false.
        until("the chore is paid", () -> balance() == 300);
        assertFalse(prefs.getBoolean("chorePending", true));
        assertTrue(screen().contains("Earn 5 minutes"));
    }

    @Test public void pollsReportTheBankAndUploadWaitingHistory() throws Exception {
        String device = pair();
        Screen.tap(controller.get(), "Close");
        Screen.tap(controller.get(), "Research");
        Screen.tap(controller.get(), "Science");
        Screen.tap(controller.get(), "Ask a parent to check");
        Screen.tap(controller.get(), "Home");
        assertEquals("", Screen.pin(controller.get(), "123456"));
        Screen.tap(controller.get(), "Approve research");
        // A poll uploads the approved research event, and once the server accepts it the tablet's
        // pending batch for that device is empty.
        until("the history is uploaded", () -> backend.history(device).size() == 1);
        until("and acknowledged", () -> {
            try { return app.learningHistory().pendingBatch(device).length() == 0; }
            catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("completed", backend.history(device).get(0).getString("status"));

        // reportedSeconds in the poll body follows the 720-second research payment; the same
        // report carries the earned learning time and the current age band.
        until("the bank is reported", () -> backend.latestReport(device).optLong("reportedSeconds") == 720);
        JSONObject report = backend.latestReport(device);
        assertEquals(720, report.getJSONObject("report").getLong("learningEarnedSeconds"));
        assertEquals(1, report.getJSONObject("parentControls").getJSONObject("settings").getInt("ageBand"));
    }

    @Test public void disconnectStopsPollingAndDropsThePairing() throws Exception {
        String device = pair();
        Screen.tap(controller.get(), "Disconnect");
        assertNull(status().deviceId);
        assertTrue(screen(), screen().contains("Parent phone: DISCONNECTED"));
        JSONObject last = backend.latestReport(device);
        // Longer than the worker's 10-second delay.
        long end = System.currentTimeMillis() + 11_000;
        // Idles the looper in real time past one poll period; each poll stores a new body object
        // as the report, so assertSame proves no poll arrived.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertSame(last, backend.latestReport(device));
    }

    @Test public void anExpiredCodeIsRefused() throws Exception {
        backend.close();
        // A negative lifetime makes each code expire as soon as it is issued, so the tablet still
        // shows a code but the parent's pair call throws.
        backend = new ParentBackend(Duration.ofSeconds(-1));
        System.setProperty("ejuu.endpoint", backend.endpoint());
        String code = connect();
        assertThrows(IllegalStateException.class, () -> backend.pair(code));
    }

    @Test public void aWrongTokenShowsAnError() throws Exception {
        pair();
        // A server that does not know this tablet's token answers 401.
        ParentBackend old = backend;
        // The new server has no devices; once the old one closes, the worker's polls reach only a
        // server that refuses its token, and the error is shown as an IOException.
        backend = new ParentBackend();
        System.setProperty("ejuu.endpoint", backend.endpoint());
        old.close();
        until("a poll fails", () -> status().error != null);
        assertTrue(screen(), screen().contains("error IOException"));
    }

    @Test public void aCommandForAnotherTabletIsRefused() throws Exception {
        String device = pair();
        // The command names a different random tablet id, so the poll reports an error, nothing is
        // paid and the command stays queued, never acknowledged.
        backend.queue(device, new JSONObject().put("type", "bonus").put("seconds", 60)
                .put("deviceId", UUID.randomUUID().toString()));
        until("the poll refuses it", () -> status().error != null);
        assertEquals(0, balance());
        assertEquals(1, backend.pendingCommands(device));
    }

    @Test public void aChangedRetryIsRefused() throws Exception {
        String device = pair();
        String bonus = backend.queue(device, "bonus", 60);
        until("the bonus is acknowledged", () -> backend.pendingCommands(device) == 0);
        // Same commandId with different seconds: the retry is refused rather than paid, so the
        // balance stays at the first 60.
        backend.queue(device, new JSONObject().put("type", "bonus").put("seconds", 120).put("commandId", bonus));
        until("the poll refuses it", () -> status().error != null);
        assertEquals(60, balance());
    }
}
