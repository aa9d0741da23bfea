/*
 * Connects the parent's remote view to local state kept in the "ejuu-local" preferences. report()
 * builds a JSON snapshot of the revision, local generation, settings, protection state, pending
 * chore and status. apply() takes the parent's desired settings and an optional chore decision.
 * RemoteSettingsPolicy.decide compares the incoming revision and generation with the stored ones
 * to pick the action. localChange() bumps the generation after an edit made on this device. Every
 * write commits synchronously and throws on failure, and each entry point first enforces the main
 * thread.
 */
package app.jalvoza.prototype;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.jalvoza.core.RemoteSettingsPolicy;
import app.jalvoza.core.TimeLedger;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Reports local parent-control state and applies parent-authored settings and chore decisions.
 */
public final class RemoteParentControls {
    private final Context context;
    private final SharedPreferences prefs;
    private final TimeLedger ledger;

    public RemoteParentControls(Context context, TimeLedger ledger) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("ejuu-local", Context.MODE_PRIVATE);
        this.ledger = ledger;
    }

    /**
     * Called after a local parent edit. Math.addExact throws on overflow instead of wrapping to a
     * negative generation.
     */
    public static void localChange(Context context) {
        // Every path that writes the remote keys checks for the main thread here or through
        // bind(), so this read-then-increment cannot interleave with another write.
        main();
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("ejuu-local", Context.MODE_PRIVATE);
        boolean saved = prefs.edit()
                .putLong("remote.localGeneration", Math.addExact(
                        prefs.getLong("remote.localGeneration", 0), 1))
                .putString("remote.status", "local_override").commit();
        if (!saved) throw new IllegalStateException("Could not save parent setting. Please retry.");
    }

    private void bind(String id) throws IOException {
        main();
        // A new or first device id resets the stored revision to 0, so the next desired revision
        // is judged from zero.
        if (!id.equals(prefs.getString("remote.deviceId", null))) {
            save(prefs.edit().putString("remote.deviceId", id)
                    .putLong("remote.revision", 0).putString("remote.status", "applied"));
        }
    }

    public JSONObject report(String id) throws Exception {
        bind(id);
        // The chore id is created lazily on the first report, giving the parent's later decision
        // an id to match in apply().
        if (prefs.getBoolean("chorePending", false)
                && prefs.getString("choreId", null) == null) {
            save(prefs.edit().putString("choreId", UUID.randomUUID().toString()));
        }
        // These defaults (age band 1, rewards 3/5/8, research 12) are used when a key is missing,
        // and they pass validate().
        JSONObject settings = new JSONObject()
                .put("protectionRequested", PlayGuardService.requested(context))
                .put("ageBand", prefs.getInt("ageBand", 1))
                .put("reward0", prefs.getInt("reward0", 3))
                .put("reward1", prefs.getInt("reward1", 5))
                .put("reward2", prefs.getInt("reward2", 8))
                .put("researchReward", prefs.getInt("researchReward", 12));
        JSONObject protection = new JSONObject()
                .put("requested", PlayGuardService.requested(context))
                .put("active", PlayGuardService.active())
                .put("permissionReady", PlayGuardService.ready())
                .put("needsAttention", PlayGuardService.needsAttention()
                        || PlayGuardService.accountingAttention(context)
                        || PlayGuardService.requested(context) && !PlayGuardService.ready());
        Object chore = prefs.getBoolean("chorePending", false)
                ? new JSONObject().put("id", prefs.getString("choreId", null))
                .put("rewardSeconds", 300) : JSONObject.NULL;
        return new JSONObject().put("revision", prefs.getLong("remote.revision", 0))
                .put("localGeneration", prefs.getLong("remote.localGeneration", 0))
                .put("settings", settings).put("protection", protection)
                .put("status", prefs.getString("remote.status", "applied"))
                .put("pendingChore", chore)
                .put("researchPending", prefs.contains("researchPending"));
    }

    public void apply(String id, JSONObject desired, JSONObject command) throws Exception {
        bind(id);
        if (desired != null) {
            // integer() throws IOException on a missing or non-integer field before any decision
            // is made.
            long revision = integer(desired, "revision");
            long generation = integer(desired, "localGeneration");
            RemoteSettingsPolicy.Decision action = RemoteSettingsPolicy.decide(
                    revision, prefs.getLong("remote.revision", 0),
                    generation, prefs.getLong("remote.localGeneration", 0));
            // Any decision other than IGNORE records the revision. Only APPLY writes settings;
            // otherwise the status stays local_override.
            if (action != RemoteSettingsPolicy.Decision.IGNORE) {
                String status = "local_override";
                if (action == RemoteSettingsPolicy.Decision.APPLY) {
                    JSONObject s = desired.getJSONObject("settings");
                    validate(s);
                    boolean requested = s.getBoolean("protectionRequested");
                    // When the parent turns protection off, it is ended before the settings are
                    // saved.
                    if (!requested) PlayGuardService.end(context);
                    // Settings are saved with status needs_attention. If a later step throws, that
                    // status remains; otherwise the save below replaces it.
                    save(prefs.edit().putLong("remote.revision", revision)
                            .putString("remote.status", "needs_attention")
                            .putInt("ageBand", s.getInt("ageBand"))
                            .putInt("reward0", s.getInt("reward0"))
                            .putInt("reward1", s.getInt("reward1"))
                            .putInt("reward2", s.getInt("reward2"))
                            .putInt("researchReward", s.getInt("researchReward"))
                            .remove("cap"));
                    status = "applied";
                    // Released billing takes precedence. Protection that is requested and already
                    // on leaves status applied.
                    if (requested && PlayGuardService.billingReleased(context)) {
                        status = "needs_attention";
                    } else if (requested && !PlayGuardService.requested(context)) {
                        if (!PlayGuardService.ready()) {
                            status = "permission_required";
                        } else {
                            // A failure to enable only lowers the status instead of aborting
                            // apply().
                            try { PlayGuardService.enable(); }
                            catch (Exception e) { status = "needs_attention"; }
                        }
                    }
                }
                save(prefs.edit().putLong("remote.revision", revision).putString("remote.status", status));
            }
        }
        // A decision acts only when a chore is pending and its id matches the stored one; stale
        // ids are ignored.
        if (command != null && prefs.getBoolean("chorePending", false)
                && command.getString("id").equals(prefs.getString("choreId", null))) {
            // approve must be a JSON boolean: the string "true" is rejected.
            if (!(command.opt("approve") instanceof Boolean)) throw new IOException("Invalid chore decision");
            if (command.getBoolean("approve")) {
                ledger.award("chore:" + command.getString("id"), 300L, "Tidy bedroom approved");
                // This throws before the pending flag is cleared, so the chore stays pending and a
                // later apply() can retry.
                if (ledger.credited("chore:" + command.getString("id")) == null) {
                    throw new IOException("Missing chore receipt");
                }
            }
            // The pending chore is cleared after either an approval or a rejection.
            save(prefs.edit().putBoolean("chorePending", false).remove("choreId"));
        }
    }

    private static void validate(JSONObject s) throws Exception {
        // There must be exactly six keys, so one extra or one missing field fails.
        if (s.length() != 6 || !(s.opt("protectionRequested") instanceof Boolean)) {
            throw new IOException("Invalid settings");
        }
        // With negatives already rejected by integer(), the allowed age bands are 0, 1 and 2.
        if (integer(s, "ageBand") > 2) throw new IOException("Invalid age band");
        long reward0 = integer(s, "reward0"), reward1 = integer(s, "reward1"),
                reward2 = integer(s, "reward2"), research = integer(s, "researchReward");
        // Rewards must rise strictly and stay within 60: 3/5/8 passes, 5/5/8 fails, and 3/5/61
        // fails.
        if (reward0 < 1 || reward0 >= reward1 || reward1 >= reward2 || reward2 > 60 || research < 1 || research > 60) {
            throw new IOException("Invalid rewards");
        }
    }

    private static long integer(JSONObject object, String name) throws IOException {
        Object value = object.opt(name);
        // Only Integer or Long values pass, so a string "5" or a fractional 5.5 is rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("Invalid " + name);
        }
        long result = ((Number) value).longValue();
        // The accepted range is 0 to 9,007,199,254,740,991 inclusive.
        if (result < 0 || result > 9_007_199_254_740_991L) throw new IOException("Invalid " + name);
        return result;
    }

    private static void save(SharedPreferences.Editor editor) throws IOException {
        if (!editor.commit()) throw new IOException("Could not save parent controls");
    }

    private static void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Parent controls must run on main thread");
        }
    }
}
