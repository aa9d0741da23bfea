/*
 * Decides whether an incoming remote settings revision is ignored, applied, or set aside because
 * local settings changed meanwhile.
 */
package app.jalvoza.core;

/** Decides whether a remote settings revision applies, using a local change generation to detect local edits. */
public final class RemoteSettingsPolicy {
    private RemoteSettingsPolicy() {}
    public enum Decision { IGNORE, LOCAL_OVERRIDE, APPLY }

    public static Decision decide(
            long incomingRevision, long appliedRemoteRevision,
            long generationAtVerificationStart, long generationAtCommitStart) {
        if (incomingRevision < 1 || appliedRemoteRevision < 0
                || generationAtVerificationStart < 0 || generationAtCommitStart < 0) {
            throw new IllegalArgumentException("Invalid settings revision");
        }
        // Revisions at or below the one already applied are stale or replays.
        if (incomingRevision <= appliedRemoteRevision) return Decision.IGNORE;
        // If the local generation is the same at both points (for example 4 and 4), the result is
        // APPLY; if it moved (4 and 5), a local edit wins.
        return generationAtVerificationStart == generationAtCommitStart
                ? Decision.APPLY : Decision.LOCAL_OVERRIDE;
    }
}
