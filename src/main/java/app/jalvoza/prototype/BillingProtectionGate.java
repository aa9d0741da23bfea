/*
 * Decides whether controls are permitted by keeping one process-wide gate that runs in pilot mode
 * or managed mode, chosen by whether a marker file exists in the no-backup directory. permits()
 * builds or rebuilds the gate under the class lock and then evaluates it. In managed mode, each
 * evaluation passes the current boot count and elapsed realtime to BillingLeaseState. Any changed
 * state is written to SharedPreferences with a synchronous commit. A failure while reading or
 * writing storage sets storageFailed, and that instance then denies controls.
 */
package app.jalvoza.prototype;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import app.jalvoza.core.BillingLeaseState;

import java.io.File;

/**
 * Fail-closed billing lease gate. Without the NoBackup marker the app runs in pilot mode;
 * once managed, storage failures deny controls.
 */
final class BillingProtectionGate {
    /**
     * Guarded by the class lock in permits(), and replaced only while the current gate is in pilot
     * mode.
     */
    private static BillingProtectionGate instance;

    private final Context context;
    /**
     * Stays null in pilot mode; evaluate() treats a null here the same as a failed write.
     */
    private SharedPreferences prefs;
    private BillingLeaseState state;
    private boolean storageFailed;

    private BillingProtectionGate(Context source) {
        context = source.getApplicationContext();
        try {
            boolean managed =
                    new File(context.getNoBackupFilesDir(), "ejuu-billing-managed-v1").exists();
            if (!managed) {
                state = BillingLeaseState.pilot();
                return;
            }
            prefs = context.getSharedPreferences("ejuu-billing-lease-v1", Context.MODE_PRIVATE);
            BillingLeaseState.Snapshot restored = null;
            // Only schema 1 is read back; any other value restores from null. Missing keys read as
            // no lease, a latched release and revisions of -1.
            if (prefs.getInt("schema", 0) == 1) {
                restored = new BillingLeaseState.Snapshot(BillingLeaseState.Mode.MANAGED,
                        prefs.getBoolean("hasLease", false),
                        prefs.getString("boot", null),
                        prefs.getLong("start", -1),
                        prefs.getLong("duration", 0),
                        prefs.getLong("revision", -1),
                        prefs.getBoolean("released", true),
                        prefs.getLong("barrier", -1));
            }
            state = BillingLeaseState.restore(BillingLeaseState.Mode.MANAGED, restored).invalidate();
        } catch (RuntimeException corrupt) {
            // A throw while reading storage still yields a managed state, but the flag makes every
            // evaluate() on this instance deny.
            storageFailed = true;
            state = BillingLeaseState.restore(BillingLeaseState.Mode.MANAGED, null);
        }
    }

    static boolean permits(Context source) {
        synchronized (BillingProtectionGate.class) {
            try {
                // A pilot gate is rebuilt as soon as the marker appears, so the switch to managed
                // needs no restart. A managed gate is never rebuilt here, so deleting the marker
                // does not return this process to pilot.
                if (instance == null
                        || (instance.state.snapshot().mode() == BillingLeaseState.Mode.PILOT
                        && new File(source.getApplicationContext().getNoBackupFilesDir(),
                        "ejuu-billing-managed-v1").exists())) {
                    instance = new BillingProtectionGate(source);
                }
            } catch (RuntimeException corrupt) {
                // If construction throws, the call denies and any previous instance is kept.
                return false;
            }
            return instance.evaluate();
        }
    }

    private boolean evaluate() {
        if (storageFailed) return false;
        if (state.snapshot().mode() == BillingLeaseState.Mode.PILOT) return true;
        String boot = null;
        try {
            int count = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT);
            // For example, a count of 7 gives "boot-7"; a negative count or a failed read passes
            // null instead.
            if (count >= 0) boot = "boot-" + count;
        } catch (Exception ignored) {
        }
        BillingLeaseState.Evaluation next =
                state.evaluate(boot, SystemClock.elapsedRealtime());
        // This is a reference comparison, so only a new state object returned by the evaluation is
        // persisted.
        if (next.state() != state) {
            state = next.state();
            BillingLeaseState.Snapshot s = state.snapshot();
            try {
                if (prefs == null || !prefs.edit()
                        .putInt("schema", 1)
                        .putBoolean("hasLease", s.hasLease())
                        .putString("boot", s.bootIdentity())
                        .putLong("start", s.requestStartedElapsedMs())
                        .putLong("duration", s.durationMs())
                        .putLong("revision", s.revision())
                        .putBoolean("released", s.releaseLatched())
                        .putLong("barrier", s.releaseBarrierRevision())
                        .commit()) {
                    storageFailed = true;
                }
            } catch (RuntimeException corrupt) {
                storageFailed = true;
            }
        }
        // Checking storageFailed again makes a failed write deny this same call, not only later
        // ones.
        return !storageFailed && next.permitsControls();
    }
}
