/*
 * Enforces a saved time bank, or a short trial counter, on apps other than Ejuu, from an
 * accessibility service. A 200 ms main-looper pulse, window-change events, screen broadcasts and
 * visibility or focus reports from the UI all lead to tick(). tick() advances a PlayClock, debits
 * seconds while an outside app is in use, and then either covers the screen with an opaque overlay
 * or removes it. Static methods give the app's screens access to the single live instance for
 * health, start and stop. Arming always goes through armSession(), and stopping goes through
 * stopTest(), which makes a final debit. A storage fault is persisted in preferences and blocks
 * new sessions until reconcile() clears it, and a billing release skips most control paths.
 */
package app.jalvoza.prototype;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.jalvoza.core.BillingControlRelease;
import app.jalvoza.core.GuardPackagePolicy;
import app.jalvoza.core.PlayClock;
import app.jalvoza.core.ProtectionState;
import app.jalvoza.core.TimeLedger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public final class PlayGuardService extends AccessibilityService {
    /**
     * The connected instance. Static entry points act through it, and they throw or report
     * inactive while it is null.
     */
    private static PlayGuardService live;
    /**
     * Ejuu counts as in front only when this and ejuuFocused are both true. Both are static so the
     * UI can report them before the service connects.
     */
    private static boolean ejuuVisible;
    private static boolean ejuuFocused;
    /**
     * Set while the last save of the protection choice has failed. It stays set until a later save
     * succeeds, and meanwhile canPlay() is false and health() reports attention.
     */
    private static boolean settingUnsaved;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 200 ms even when tick() throws, so one failed check does not end
     * monitoring. The loop stops once disconnect() clears connected and removes callbacks.
     */
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            try { tick(); } catch (RuntimeException e) {
                Log.e("EjuuGuard", "Control check failed; will retry", e);
            } finally { if (connected) handler.postDelayed(this, 200); }
        }
    };
    /**
     * Null until loadLedger() succeeds. remaining() treats a null ledger as zero seconds.
     */
    private TimeLedger ledger;
    /**
     * Replaced on every arm and on billing release, so time pending from an earlier session is
     * never charged to the next one.
     */
    private PlayClock clock = new PlayClock();
    /**
     * The covering overlay, or null. While it is shown, spending() is false, so covered time is
     * not charged.
     */
    private View shield;
    private boolean armed;
    private boolean trial;
    private boolean connected;
    private boolean screenOn;
    private boolean receiverRegistered;
    /**
     * Counts down during a trial. trialDurationSeconds keeps the starting length, and trialName()
     * uses it.
     */
    private long trialSeconds;
    private long trialDurationSeconds;
    private long lastSnapshot;
    /**
     * End of the session in elapsed-realtime ms. Accounting time is clamped to it, so nothing past
     * the deadline is charged.
     */
    private long deadline;
    /**
     * Time of the last returnHome() attempt. block() uses it to relaunch Ejuu at most once per
     * second.
     */
    private long lastReturn;
    private boolean fault;
    /**
     * An empty foreground means no app has been reported yet. homePackage is resolved once on
     * connect and stays empty if no launcher resolves.
     */
    private String foreground = "", homePackage = "";
    /**
     * False until a window event arrives or Ejuu reports itself visible and focused. While armed
     * with the screen interactive and Ejuu not in front, an unknown foreground always gets the
     * shield.
     */
    private boolean foregroundKnown;
    private Button returnButton;
    private MovableReturnButton movableReturnButton;
    private MediaPauseController media;
    private String status = "Service not connected";
    /**
     * Diagnostics for the status file. They are reset on each arm.
     */
    private long startingSeconds, chargedSeconds, longestTickGap;
    /**
     * Indexed by the reason() codes 0 to 4: counted, in Ejuu, screen off, blocked, unknown.
     * timingReason is the code in force since timingLast.
     */
    private final long[] timingMs = new long[5];
    private int timingReason = 4;
    private long timingLast;

    /**
     * SCREEN_OFF clears screenOn, and SCREEN_ON or USER_PRESENT sets it. tick() then runs at once,
     * so charging stops without waiting for the next pulse.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            screenOn = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
            tick();
        }
    };

    /**
     * Uses the application context, so callers passing any context read and write the same file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("ejuu-protection", MODE_PRIVATE);
    }
    public static boolean requested(Context context) {
        return preferences(context).getBoolean("requested", false);
    }
    private static void saveRequested(Context context, boolean value) {
        // commit() so that a failed save is detected right away.
        settingUnsaved = !preferences(context).edit().putBoolean("requested", value).commit();
        if (settingUnsaved) throw new IllegalStateException(
                "Could not save protection setting. Please retry before leaving Ejuu.");
    }
    /**
     * Reported only while connected, when a fault is set or the front app is still unknown.
     */
    public static boolean needsAttention() {
        return ready() && (live.fault || !live.foregroundKnown);
    }
    public static boolean accountingAttention(Context context) {
        // Set by accountingFailure() and cleared by reconcile().
        return preferences(context).getBoolean("accountingFault", false);
    }
    /**
     * Refused while armed. It reloads the shared ledger, clears the persisted flag, and then
     * reloads the live ledger so its fault is recomputed from the cleared flag.
     */
    public static void reconcile(Context context) throws IOException {
        if (active()) throw new IllegalStateException("Turn protection off first.");
        ((EjuuApp) context.getApplicationContext()).ledger().reload();
        if (!preferences(context).edit().putBoolean("accountingFault", false).commit()) throw new IOException("Could not save recovery. Please retry.");
        if (live != null) live.loadLedger();
    }
    /**
     * Sets the in-memory fault, which blocks spending at once. It also persists the flag, so the
     * fault survives a restart through loadLedger().
     */
    private void accountingFailure() {
        fault = true;
        if (!preferences(this).edit().putBoolean("accountingFault", true).commit()) {
            status = "Storage error: recovery flag could not be saved";
            Log.e("EjuuGuard", status);
        }
    }
    public static boolean ready() { return live != null && live.connected; }
    public static boolean active() { return live != null && live.armed; }
    public static boolean temporaryTest() { return active() && live.trial; }
    public static long temporarySeconds() { return temporaryTest() ? live.trialSeconds : 0L; }

    /**
     * The tablet controls count as released whenever the billing gate no longer permits them.
     */
    public static boolean billingReleased(Context context) {
        return !BillingProtectionGate.permits(context);
    }

    /**
     * Because && binds tighter than ||, a release alone allows play while an instance exists.
     * Otherwise every protection condition must hold. Example: armed, no fault, foreground known,
     * 0 seconds left gives false.
     */
    public static boolean canPlay() {
        // Play is always allowed once billing has released the tablet controls.
        return live != null && billingReleased(live) ||
                !settingUnsaved && ready() && active() && !live.fault && live.foregroundKnown && live.remaining() > 0;
    }
    /**
     * Checks run in priority order: notifications, billing release, unsaved setting, and then the
     * ProtectionState label. The live status is appended only while connected.
     */
    public static String health(Context context) {
        if (!ParentMonitoringNotice.available(context)) {
            return "Protection OFF — enable Ejuu notifications for protection and phone updates";
        }
        if (billingReleased(context)) return "Tablet controls released — saved minutes and learning are kept";
        if (settingUnsaved) return "Protection NEEDS ATTENTION - setting was not saved";
        return ProtectionState.label(requested(context), ready(), active(),
                active() && live.trial, live != null && live.fault,
                live != null && live.foregroundKnown) + (ready() ? " | " + live.status : "");
    }
    /**
     * Maps the controller's status string to parent-facing text. Any value not matched here is
     * reported as a pause request.
     */
    public static String mediaHealth() {
        if (live == null || live.media == null) return "Audio control is unavailable until Accessibility is enabled.";
        String result = live.media.status;
        if (result.startsWith("audio check") || result.equals("audio status unavailable"))
            return "Audio check inconclusive. Confirm that the video is silent.";
        if (result.equals("media request failed"))
            return "Media pause request failed. Turn protection off if audio continues, then contact support.";
        if (result.equals("no active audio reported")) return "Android reports no active media audio.";
        if (result.equals("idle")) return "Audio control ready.";
        return "Media pause requested. Confirm that the video is silent.";
    }

    /**
     * Becoming visible makes Ejuu the foreground, but it counts as known only when focus has also
     * been reported. tick() applies the change at once.
     */
    public static void visible(boolean visible) {
        ejuuVisible = visible;
        if (live != null) {
            if (visible) { live.foreground = live.getPackageName(); if (ejuuFocused) live.foregroundKnown = true; }
            live.tick();
        }
    }

    /**
     * The mirror of visible(): focus marks the foreground known only while Ejuu is also visible.
     */
    public static void focused(boolean focused) {
        ejuuFocused = focused;
        if (live != null) {
            if (focused && ejuuVisible) { live.foreground = live.getPackageName(); live.foregroundKnown = true; }
            live.tick();
        }
    }

    /**
     * A rehearsal becomes a 30-second trial. Anything else takes the full enable() path.
     */
    public static void begin(boolean rehearsal) {
        if (live == null) throw new IllegalStateException("Enable the accessibility service first.");
        live.arm(rehearsal);
    }

    public static void beginTrial(int seconds) {
        if (seconds != 30 && seconds != 180) throw new IllegalArgumentException("Trial must be 30 or 180 seconds.");
        if (live == null) throw new IllegalStateException("Enable the accessibility service first.");
        live.armTrial(seconds);
    }

    /**
     * Existing comment covers the first branch. In that case, the billingAllowsControls() call has
     * already run the release steps, which disarm and remove the shield. Otherwise the choice is
     * cleared and then stopTest() makes the final debit.
     */
    public static void end(Context context) {
        // With controls released, only the saved choice is cleared.
        if (live != null && !live.billingAllowsControls()) {
            saveRequested(context, false);
            return;
        }
        saveRequested(context, false);
        if (live != null) live.stopTest("Stopped by parent");
    }

    /**
     * Preconditions come in order: connected, controls not released, no trial running. Only then
     * does the armed state decide between a plain save and a retry.
     */
    public static void enable() {
        if (!ready()) throw new IllegalStateException("Enable Ejuu tablet protection in Accessibility first.");
        if (!live.billingAllowsControls()) throw new IllegalStateException(
                "Tablet controls are released. A parent must restore access and explicitly resume protection.");
        if (live.armed && live.trial) throw new IllegalStateException("Stop the setup check first.");
        // A healthy armed session only needs the saved choice; a faulted one is stopped and retried.
        if (live.armed && !live.fault) { saveRequested(live, true); return; }
        if (live.armed) live.stopTest("Retrying protection");
        // Rereads the persisted fault flag, so a fault left from an earlier failure stops the
        // retry here.
        live.loadLedger();
        if (live.fault) {
            throw new IllegalStateException(
                    "Saved time needs attention; protection cannot start. Parent controls remain available.");
        }
        // The choice is saved before arming, so a reconnect later resumes protection through
        // onServiceConnected().
        saveRequested(live, true);
        live.armSession(false, 0);
    }

    /**
     * Takes fault from the persisted flag. Calling balance() probes the ledger, and any exception
     * marks storage unavailable.
     */
    private void loadLedger() {
        fault = preferences(this).getBoolean("accountingFault", false);
        try {
            ledger = ((EjuuApp) getApplication()).ledger();
            ledger.balance();
            status = fault ? "Saved time needs attention" : "Ready";
        } catch (Exception e) {
            fault = true;
            status = "Storage unavailable";
        }
    }

    @Override protected void onServiceConnected() {
        // Repeated connects are ignored so a second receiver and pulse loop are not started.
        if (connected) return;
        connected = true;
        live = this;
        media = new MediaPauseController(this);
        // The starting screen state comes from PowerManager, because the broadcasts only report
        // later changes.
        screenOn = getSystemService(PowerManager.class).isInteractive();
        ResolveInfo home = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // Resolved once. It feeds the settings policy and the return-button check.
        homePackage = home == null || home.activityInfo == null ? "" : home.activityInfo.packageName;
        foregroundKnown = ejuuVisible && ejuuFocused;
        loadLedger();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF); filter.addAction(Intent.ACTION_SCREEN_ON); filter.addAction(Intent.ACTION_USER_PRESENT);
        // The not-exported flag is only available from API 33. Earlier versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(screenReceiver, filter);
        receiverRegistered = true;
        // Resumes only when controls are allowed, a choice is saved, no fault is set and
        // notifications are available. returnHome() then brings Ejuu to the front.
        if (billingAllowsControls() && requested(this) && !fault && ParentMonitoringNotice.available(this)) {
            // Resume the saved protection request after the service reconnects.
            armSession(false, 0);
            returnHome();
        }
        // Removing pending pulses first prevents two loops from running at once.
        handler.removeCallbacks(pulse); handler.post(pulse);
        Log.i("EjuuGuard", "Connected; requested=" + requested(this));
    }

    private void arm(boolean rehearsal) {
        if (rehearsal) { armTrial(30); return; }
        enable();
    }

    /**
     * Checked before arming: a trial is refused while the saved choice is on.
     */
    private void armTrial(int seconds) {
        // Deliberate local tests never overwrite the user's saved protection choice.
        if (requested(this)) throw new IllegalStateException("Turn protection off before starting a setup check.");
        armSession(true, seconds);
    }

    /**
     * Guards run in a fixed order. A false result from showing the notice, a billing release, a
     * fault or missing ledger, or an existing session each throws before any state changes.
     */
    private void armSession(boolean rehearsal, long trialLengthSeconds) {
        if (!ParentMonitoringNotice.show(this)) {
            throw new IllegalStateException("Enable Ejuu notifications before turning protection on.");
        }
        if (!billingAllowsControls()) throw new IllegalStateException("Tablet controls are released.");
        if (fault || ledger == null) {
            throw new IllegalStateException("Storage unavailable; reopen Ejuu.");
        }
        if (armed) throw new IllegalStateException("Turn protection off before starting another session.");
        trial = rehearsal;
        trialDurationSeconds = trialLengthSeconds;
        trialSeconds = trialLengthSeconds;
        armed = true;
        deadline = ProtectionState.deadline(rehearsal, SystemClock.elapsedRealtime());
        timingLast = SystemClock.elapsedRealtime();
        // remaining() is read after trial is set, so startingSeconds is the trial length in a
        // trial and the ledger balance otherwise.
        startingSeconds = remaining(); chargedSeconds = 0; longestTickGap = 0;
        Arrays.fill(timingMs, 0L); timingReason = 4;
        if (media != null) media.requests = 0;
        clock = new PlayClock();
        // The foreground is reset to Ejuu or to unknown. The first tick() then covers any outside
        // app until a window event reports it.
        foregroundKnown = ejuuVisible && ejuuFocused;
        foreground = foregroundKnown ? getPackageName() : "";
        status = rehearsal ? trialName() + " active - saved bank unchanged" : "Restoring protection";
        tick();
        Log.i("EjuuGuard", status);
    }
    private String trialName() { return trialDurationSeconds == 180 ? "3-minute setup check" : "30-second setup check"; }

    private boolean settings(String pkg) {
        return GuardPackagePolicy.isSettings(pkg, homePackage);
    }

    /**
     * All three must agree: the broadcast flag, PowerManager, and an unlocked keyguard.
     */
    private boolean interactive() {
        return screenOn && getSystemService(PowerManager.class).isInteractive() &&
                !getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * An exception from the ledger marks a fault and reports zero, so the next tick covers outside
     * apps.
     */
    private long remaining() {
        try { return trial ? trialSeconds : (ledger == null ? 0 : ledger.balance()); }
        catch (RuntimeException e) { fault = true; return 0; }
    }

    private boolean ejuuInFront() { return ejuuVisible && ejuuFocused; }
    /**
     * An app is outside only when Ejuu is not in front and a non-empty foreground other than
     * Ejuu's own package is known.
     */
    private boolean external() { return !ejuuInFront() && !foreground.isEmpty() && !foreground.equals(getPackageName()); }
    /**
     * Spending needs an armed session with no fault, an interactive screen, an outside
     * non-settings app, no shield and time left.
     */
    private boolean spending() { return armed && !fault && interactive() && external() && !settings(foreground) &&
            shield == null && remaining() > 0; }

    /**
     * Codes are checked in priority order. Example: an outside app on a locked screen gives 2, not
     * 0, so that time is booked as screen off.
     */
    private int reason() {
        if (!interactive()) return 2;
        if (ejuuInFront()) return 1;
        if (fault || remaining() == 0 || shield != null || settings(foreground)) return 3;
        return external() ? 0 : 4;
    }

    /**
     * Books the time since timingLast to the reason that was in force, then switches reasons.
     * Example: timingLast 1000, now 1200, reason 0 adds 200 ms to counted. Negative gaps count as
     * zero.
     */
    private void recordTiming(long now, int nextReason) {
        if (!armed) return;
        long delta = Math.max(0, now - timingLast);
        timingMs[timingReason] += delta;
        longestTickGap = Math.max(longestTickGap, delta);
        timingLast = now;
        timingReason = nextReason;
    }

    /**
     * Media is paused when armed and out of time, when Ejuu is in front, or when the screen is
     * off. The second argument is true only when no time is left.
     */
    private void pauseOtherMedia(long now) {
        boolean pause = armed && (remaining() == 0 || ejuuInFront() || !interactive());
        if (media != null) media.update(pause, armed && remaining() == 0);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes with a package name update the foreground.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();
        // Keyboard packages are skipped, so the app behind the keyboard stays the foreground.
        if (pkg.contains("inputmethod") || pkg.equals("com.amazon.inputmethod.latin")) return;
        // Ejuu's own windows count as foreground only when no shield is shown and the UI has
        // reported itself visible. Otherwise the earlier foreground is kept.
        if (pkg.equals(getPackageName()) && (shield != null || !ejuuVisible)) return;
        foreground = pkg;
        foregroundKnown = true;
        tick();
    }

    private void tick() {
        // Existing comment covers this.
        if (armed && !ParentMonitoringNotice.available(this)) {
            // Protection stops when Ejuu notifications are unavailable.
            stopTest("Protection off: enable Ejuu notifications");
            return;
        }
        // Once controls are released, the call above has already run the release steps and nothing
        // more is enforced.
        if (!billingAllowsControls()) return;

        ((EjuuApp) getApplication()).parentProtection(armed);

        long now = SystemClock.elapsedRealtime();
        try {
            // Clamping to the deadline keeps time after the session end from being charged.
            long accountingTime = armed ? Math.min(now, deadline) : now;
            // Closes the previous timing interval before the clock is advanced.
            recordTiming(accountingTime, reason());
            long due = clock.advance(accountingTime, spending());
            if (armed && due > 0) {
                // The debit is capped at the remaining time. Example: 3 seconds due with 2 left
                // debits 2 and leaves 0. Each ledger debit gets a fresh random id.
                long debit = Math.min(due, remaining());
                if (trial) trialSeconds -= debit;
                else if (debit > 0) ledger.spend("external:" + UUID.randomUUID(), debit);
                chargedSeconds += debit;
            }
            // The clock is advanced with spending off before stopTest(), which makes its own final
            // debit.
            if (armed && now >= deadline) {
                clock.advance(accountingTime, false);
                stopTest("Setup check finished — protection is off");
                return;
            }

            // Existing comment covers the test. Example: a known outside app with 0 seconds left
            // gets the shield, while Ejuu's own package stays uncovered.
            if (armed && interactive() && !ejuuInFront()) {
                // Only a known foreground that is not an outside app, or an outside app
                // other than settings with time left and no fault, stays uncovered.
                if (foregroundKnown && (!external() || !fault && !settings(foreground) && remaining() != 0)) removeShield();
                else block();
            }
            else removeShield();
            updateReturnButton();
            // Adding or removing the shield changes spending() and reason(), so the clock and
            // timing are advanced again at the same instant to pick up the new state.
            clock.advance(accountingTime, spending()); recordTiming(accountingTime, reason()); pauseOtherMedia(now);
            if (armed) status = (trial ? trialName() : "Saved bank") + ": " + remaining() + " seconds left • " +
                    (ejuuInFront() ? "paused in Ejuu" : !interactive() ? "paused with screen off/locked" : "monitoring") +
                    (fault ? " • storage error" : "");
            // The status file is written at most once per second.
            if (now - lastSnapshot >= 1000) { lastSnapshot = now; snapshot(); }
        } catch (Exception e) {
            accountingFailure();
            status = "Protection error — return to parent controls";
            Log.e("EjuuGuard", status, e);
            // Fail closed: block anything in front other than Ejuu.
            if (armed && interactive() && !ejuuInFront()) block();
        }
    }

    /**
     * Builds and adds the panel only when none is shown. Later calls only repeat the throttled
     * return to Ejuu.
     */
    private void block() {
        if (!billingAllowsControls()) return;
        removeReturnButton();
        if (shield == null) {
            // Dismiss the notification shade before covering the screen.
            if (foreground.equals("com.android.systemui")) performGlobalAction(GLOBAL_ACTION_BACK);
            LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER); panel.setPadding(32, 32, 32, 32); panel.setBackgroundColor(0xff182244);
            TextView message = new TextView(this); message.setText("Back to Ejuu\nEarn minutes or ask a parent.");
            message.setTextSize(27); message.setTextColor(0xffffffff); message.setGravity(Gravity.CENTER); panel.addView(message);
            Button back = new Button(this); back.setText("Open Ejuu / Parent controls"); back.setOnClickListener(v -> returnHome()); panel.addView(back);
            TextView safety = new TextView(this); safety.setText(trial ?
                    "Setup check. Ends automatically after 10 minutes." :
                    "A parent can turn protection off in Parent controls."); safety.setTextColor(0xffffffff);
            safety.setGravity(Gravity.CENTER); panel.addView(safety);
            // The opaque panel fills the screen without taking key focus.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, android.graphics.PixelFormat.OPAQUE);
            // shield is assigned only after addView succeeds. A failure marks a fault instead.
            try { ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(panel, p); shield = panel; }
            catch (RuntimeException e) { fault = true; Log.e("EjuuGuard", "Overlay unavailable", e); }
            Log.i("EjuuGuard", "Blocked package=" + foreground + "; remaining=" + remaining() +
                    "; storageFault=" + fault);
        }
        // Bring Ejuu back at most once per second.
        if (SystemClock.elapsedRealtime() - lastReturn >= 1000) returnHome();
    }

    /**
     * lastReturn is set before the attempt, so a failed launch is throttled too. NEW_TASK is
     * needed to start an activity from a service context.
     */
    private void returnHome() {
        if (!billingAllowsControls()) return;
        lastReturn = SystemClock.elapsedRealtime();
        try {
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("guardReturn", true));
        } catch (RuntimeException e) {
            fault = true;
            Log.e("EjuuGuard", "Return blocked by OS", e);
        }
    }

    /**
     * IllegalArgumentException means the view is not attached, so the reference is dropped. Other
     * errors keep it, and a later call retries.
     */
    private void removeShield() {
        if (shield != null) {
            try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeViewImmediate(shield); shield = null; }
            catch (IllegalArgumentException ignored) { shield = null; }
            catch (RuntimeException ignored) { }
        }
    }

    private void updateReturnButton() {
        boolean childHome = "com.amazon.tahoe".equals(homePackage);
        // Shown only while connected, interactive, with Ejuu not in front and no shield. It also
        // needs either an armed session or a home package equal to the listed value.
        if (!connected || (!armed && !childHome) || !interactive() || ejuuInFront() || shield != null) {
            removeReturnButton();
            return;
        }
        if (returnButton == null) {
            Button button = new Button(this);
            button.setAllCaps(false); button.setTextColor(0xff182244); button.setTextSize(15);
            // Pixels per dp, rounded. Example: density 1.5 gives (int) 2.0, which is 2.
            int unit = (int) (getResources().getDisplayMetrics().density + 0.5f);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xffffdf70);
            background.setCornerRadius(unit * 26);
            background.setStroke(unit * 2, 0xffffffff);
            button.setBackground(background);
            int padX = unit * 14, padY = unit * 8;
            button.setPadding(padX, padY, padX, padY);
            button.setMinHeight(unit * 48); button.setMinimumWidth(0);
            Drawable icon = getDrawable(R.mipmap.ic_launcher);
            if (icon != null) {
                icon.setBounds(0, 0, unit * 26, unit * 26);
                button.setCompoundDrawables(icon, null, null, null);
                button.setCompoundDrawablePadding(unit * 7);
            }
            button.setOnClickListener(v -> { removeReturnButton(); returnHome(); });
            // NOT_TOUCH_MODAL lets touches outside the button reach the app underneath.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    android.graphics.PixelFormat.TRANSLUCENT);
            p.gravity = Gravity.TOP | Gravity.END; p.x = unit * 12; p.y = unit * 64;
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(button, p);
                returnButton = button;
                movableReturnButton = new MovableReturnButton(this, button, p);
            }
            catch (RuntimeException e) { Log.w("EjuuGuard", "Return button unavailable", e); return; }
        }
        // Example: 125 seconds left gives "Ejuu  2:05". When not armed the label has no time.
        long left = armed ? remaining() : 0;
        String label = armed ? "Ejuu  " + (left / 60) + ":" + String.format(Locale.US, "%02d", left % 60)
                : "Ejuu • Learn";
        returnButton.setText(label);
        returnButton.setContentDescription("Return to Ejuu to learn" +
                (armed ? ", " + left + " seconds remaining" : ""));
        if (movableReturnButton != null) movableReturnButton.refresh();
    }

    /**
     * Follows removeShield(): an unattached view drops the reference, and other errors keep it for
     * a retry.
     */
    private void removeReturnButton() {
        if (returnButton != null) {
            try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeViewImmediate(returnButton); returnButton = null; }
            catch (IllegalArgumentException ignored) { returnButton = null; }
            catch (RuntimeException ignored) { }
        }
    }

    /**
     * While the gate denies, every call reruns the release steps on this instance and returns
     * false, so callers stop early. BillingControlRelease decides the order of the steps.
     */
    private boolean billingAllowsControls() {
        if (BillingProtectionGate.permits(this)) return true;
        BillingControlRelease.run(new BillingControlRelease.Target() {
            @Override public void disarm() { armed = false; }
            @Override public void discardPendingClock() { clock = new PlayClock(); }
            @Override public void stopMediaRequests() { if (media != null) media.update(false, false); }
            @Override public void removeShield() {
                PlayGuardService.this.removeShield();
                PlayGuardService.this.removeReturnButton();
            }
            @Override public void reportReleased() {
                status = "Tablet controls released — saved minutes and learning are kept";
                ((EjuuApp) getApplication()).parentProtection(false);
            }
        });
        return false;
    }

    /**
     * Makes the final debit at the clamped time, charged only if armed. The service is then
     * disarmed, media released and the shield removed, even if the debit failed.
     */
    private void stopTest(String why) {
        if (!billingAllowsControls()) return;
        try {
            long now = armed ? Math.min(SystemClock.elapsedRealtime(), deadline)
                    : SystemClock.elapsedRealtime();
            recordTiming(now, 4);
            long due = clock.advance(now, false);
            long debit = Math.min(due, remaining());
            if (armed && debit > 0) {
                if (trial) trialSeconds -= debit;
                else ledger.spend("external:" + UUID.randomUUID(), debit);
                chargedSeconds += debit;
            }
        } catch (Exception e) {
            accountingFailure();
            Log.e("EjuuGuard", "Final debit failed", e);
        }
        armed = false;
        if (media != null) media.update(false, false);
        removeShield();
        status = why;
        Log.i("EjuuGuard", why);
        snapshot();
    }

    /**
     * Overwrites the diagnostics file on each call. Any write or read failure is ignored.
     */
    private void snapshot() {
        try (FileWriter writer = new FileWriter(new File(getFilesDir(), "Ejuu-Control-Test-Status.txt"))) {
            writer.write("capturedElapsedMs=" + SystemClock.elapsedRealtime() +
                    "\nprocessId=" + android.os.Process.myPid() +
                    "\nconnected=" + connected +
                    "\nrequested=" + requested(this) +
                    "\nforegroundKnown=" + foregroundKnown +
                    "\nfault=" + fault +
                    "\ndeadlineElapsedMs=" + deadline +
                    "\neffectiveState=" + health(this) +
                    "\nactive=" + armed +
                    "\ntrial=" + trial +
                    "\nremainingSeconds=" + remaining() +
                    "\nsavedBankSeconds=" + (ledger == null ? 0 : ledger.balance()) +
                    "\nejuuVisible=" + ejuuVisible +
                    "\nejuuFocused=" + ejuuFocused +
                    "\nforegroundPackage=" + foreground +
                    "\nshieldVisible=" + (shield != null) +
                    "\nscreenInteractive=" + interactive() +
                    "\nstartingSeconds=" + startingSeconds +
                    "\nchargedSeconds=" + chargedSeconds +
                    "\ncountedMs=" + timingMs[0] +
                    "\npausedInEjuuMs=" + timingMs[1] +
                    "\npausedScreenMs=" + timingMs[2] +
                    "\npausedBlockedMs=" + timingMs[3] +
                    "\npausedUnknownMs=" + timingMs[4] +
                    "\nlongestTickGapMs=" + longestTickGap +
                    "\nmediaPauseRequests=" + (media != null ? media.requests : 0) +
                    "\nstatus=" + status + "\n");
        } catch (Exception ignored) { }
    }

    @Override public void onInterrupt() { tick(); }

    /**
     * Called from both onUnbind and onDestroy. After the first call, connected is false and live
     * is no longer this instance, so the second call returns early.
     */
    private void disconnect() {
        if (!connected && live != this) return;
        connected = false;
        // The final status depends on whether protection is still requested, so an unexpected
        // disconnect reads as needing attention.
        stopTest(requested(this) ? "Needs attention — Accessibility disconnected" : "Off");
        removeReturnButton();
        ((EjuuApp) getApplication()).parentProtection(false);
        if (media != null) { media.close(); media = null; }
        // Clears the pulse along with any other pending callbacks, so no tick runs after
        // disconnect.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) { unregisterReceiver(screenReceiver); receiverRegistered = false; }
        if (live == this) live = null;
    }

    @Override public boolean onUnbind(Intent intent) { disconnect(); return super.onUnbind(intent); }
    @Override public void onDestroy() { disconnect(); super.onDestroy(); }
}
