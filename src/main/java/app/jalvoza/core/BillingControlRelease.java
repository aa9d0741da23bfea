/*
 * Drives a Target through disarm, clock discard, media stop, shield removal and the released
 * report, in that order.
 */
package app.jalvoza.core;

/** Executes a billing control release without letting local cleanup failures prevent later steps. */
public final class BillingControlRelease {
    private BillingControlRelease() {
    }

    public static void run(Target target) {
        // Disarm is unguarded: if it throws, no later step runs and the exception reaches the
        // caller.
        target.disarm();
        try {
            // Each later step swallows only RuntimeException; an Error still propagates and skips
            // the remaining steps.
            target.discardPendingClock();
        } catch (RuntimeException ignored) {
        }
        try {
            target.stopMediaRequests();
        } catch (RuntimeException ignored) {
        }
        try {
            target.removeShield();
        } catch (RuntimeException ignored) {
        }
        try {
            target.reportReleased();
        } catch (RuntimeException ignored) {
        }
    }

    public interface Target {
        void disarm();

        void discardPendingClock();

        void stopMediaRequests();

        void removeShield();

        void reportReleased();
    }
}
