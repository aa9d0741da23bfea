/*
 * Static helpers for the protection deadline and the status text shown to the user.
 */
package app.jalvoza.core;

/** Pure user-facing state model. */
public final class ProtectionState {
    private ProtectionState() {}
    /**
     * A trial ends 600,000 ms (ten minutes) after now, and Long.MAX_VALUE means no deadline.
     */
    public static long deadline(boolean trial, long now) { return trial ? Math.addExact(now, 10L * 60_000L) : Long.MAX_VALUE; }
    public static String label(boolean requested, boolean connected, boolean armed, boolean trial, boolean fault, boolean foregroundKnown) {
        // A connected, armed trial reports setup status even when protection is not requested.
        if (connected && armed && trial) return !fault && foregroundKnown ? "Setup check active" : "Setup check needs attention";
        if (!requested) return "Protection OFF";
        return connected && armed && !fault && foregroundKnown ? "Protection ON" : "Protection NEEDS ATTENTION";
    }
}
