/*
 * Application-wide holder that lazily creates one TimeLedger, one LearningHistory and one
 * ParentConnection on demand. It also runs a single-thread scheduled worker that polls the parent
 * connection every 10 seconds once a device id exists. Pairing runs on the same thread, so a poll
 * and a pairing never overlap. Both kinds of work are skipped when ParentMonitoringNotice.show
 * returns false.
 */
package app.jalvoza.prototype;

import android.app.Application;

import app.jalvoza.core.TimeLedger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class EjuuApp extends Application {
    private final ScheduledExecutorService parentWorker =
            Executors.newSingleThreadScheduledExecutor();
    private TimeLedger ledger;
    private LearningHistory learningHistory;
    private ParentConnection connection;
    private volatile boolean visible;
    private volatile boolean protection;
    private volatile boolean pairingBusy;

    @Override public void onCreate() {
        super.onCreate();
        ParentMonitoringNotice.show(this);
        // With an initial delay of 0, the first poll runs immediately and each later one starts 10
        // seconds after the previous one ends. Catching every exception matters because one that
        // escaped would cancel all later runs.
        parentWorker.scheduleWithFixedDelay(() -> {
            if (!ParentMonitoringNotice.show(this)) return;
            try {
                ParentConnection current = connection();
                if (current.status().deviceId != null) current.pollOnce();
            } catch (Exception ignored) {
                // The next scheduled poll retries.
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    public synchronized ParentConnection connection() throws IOException {
        // Calling ledger() here also locks this object, which works because Java monitors are
        // reentrant.
        if (connection == null) connection = new ParentConnection(this, ledger());
        return connection;
    }

    public void parentVisible(boolean isVisible) { visible = isVisible; }
    public void parentProtection(boolean enabled) {
        protection = enabled;
        if (enabled) ParentMonitoringNotice.show(this);
    }
    public boolean pairingBusy() { return pairingBusy; }

    public synchronized void startPairing() {
        // The check and the set happen under one lock, so a second request while pairing is queued
        // or running is dropped.
        if (pairingBusy || !ParentMonitoringNotice.show(this)) return;
        pairingBusy = true;
        parentWorker.execute(() -> {
            try { connection().startPairing(); }
            catch (Exception ignored) { }
            finally { pairingBusy = false; }
        });
    }

    public synchronized TimeLedger ledger() throws IOException {
        if (ledger == null) ledger = new TimeLedger(new File(getFilesDir(), "ledger"));
        return ledger;
    }

    public synchronized LearningHistory learningHistory() throws IOException {
        if (learningHistory == null) learningHistory = new LearningHistory(this);
        return learningHistory;
    }
}
