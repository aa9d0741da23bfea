/*
 * Immutable state machine for a billing lease: each operation returns a state, new or the same,
 * usually with a decision, and callers must keep that returned state. PILOT mode permits controls
 * and ignores every input. In MANAGED mode a lease counts only while it exists, matches the
 * current boot identity and has not outlived its duration on the elapsed clock; otherwise release
 * is latched. Lease and denial updates must carry strictly increasing revisions, and once release
 * is latched only explicitParentResume, with a current lease whose revision is above the release
 * barrier, clears it. snapshot and restore carry all eight fields, and restore seals release when
 * a stored snapshot fails validation.
 */
package app.jalvoza.core;

import java.util.Objects;

/**
 * Local backend-signed billing lease state.  All decisions are elapsed-time based and
 * monotonic revisions reject stale or misordered updates.
 */
public final class BillingLeaseState {
    /**
     * Seven days in milliseconds (7*24*60*60*1000 = 604,800,000), the upper bound for any lease
     * duration accepted, restored or checked as current.
     */
    public static final long MAX_OFFLINE_LEASE_MS = 7L * 24L * 60L * 60L * 1_000L;
    /**
     * Sentinel for no revision yet; also the requestStartedElapsedMs placeholder when no lease is
     * held and the starting barrier.
     */
    public static final long NO_REVISION = -1L;
    /**
     * Equals 2^53 - 1, the largest integer a double holds exactly; revisions above it are rejected
     * here and by the verifier.
     */
    public static final long MAX_REVISION = 9_007_199_254_740_991L;

    public enum Mode { PILOT, MANAGED }
    public enum Decision { PERMIT_CONTROLS, RELEASE_CONTROLS }

    private final Mode mode;
    /**
     * In every managed state built here, false goes with a null bootIdentity, NO_REVISION start
     * and zero duration, which isValidManagedSnapshot also demands of restored data.
     */
    private final boolean hasLease;
    private final String bootIdentity;
    /**
     * Start of the lease window on the elapsed clock; acceptance requires it at or before the
     * receive time, so time up to receipt counts against durationMs.
     */
    private final long requestStartedElapsedMs;
    private final long durationMs;
    /**
     * Highest revision taken from a lease or denial; new leases and denials must exceed it.
     */
    private final long revision;
    /**
     * While true in managed mode, decisions are RELEASE_CONTROLS even with a current lease; among
     * the transitions only explicitParentResume sets it back to false.
     */
    private final boolean releaseLatched;
    /**
     * Revision at which release was last latched; resume needs a lease revision strictly above it,
     * so the lease held when release latched cannot lift it.
     */
    private final long releaseBarrierRevision;

    private BillingLeaseState(Mode mode, boolean hasLease, String bootIdentity,
                              long requestStartedElapsedMs, long durationMs,
                              long revision, boolean releaseLatched, long releaseBarrierRevision) {
        this.mode = mode;
        this.hasLease = hasLease;
        this.bootIdentity = bootIdentity;
        this.requestStartedElapsedMs = requestStartedElapsedMs;
        this.durationMs = durationMs;
        this.revision = revision;
        this.releaseLatched = releaseLatched;
        this.releaseBarrierRevision = releaseBarrierRevision;
    }

    public static BillingLeaseState pilot() {
        return new BillingLeaseState(Mode.PILOT, false, null, NO_REVISION, 0L, NO_REVISION, false, NO_REVISION);
    }

    /**
     * A fresh managed state starts latched with no lease, so controls stay released until a lease
     * is accepted and a parent resume follows.
     */
    public static BillingLeaseState managed() {
        return new BillingLeaseState(Mode.MANAGED, false, null, NO_REVISION, 0L, NO_REVISION, true, NO_REVISION);
    }

    /**
     * A null configuredMode, or a null, non-managed or inconsistent snapshot, yields the sealed
     * state rather than an exception.
     */
    public static BillingLeaseState restore(Mode configuredMode, Snapshot persisted) {
        if (configuredMode == Mode.PILOT) return pilot();
        if (configuredMode == Mode.MANAGED && isValidManagedSnapshot(persisted)) {
            return new BillingLeaseState(Mode.MANAGED, persisted.hasLease, persisted.bootIdentity,
                    persisted.requestStartedElapsedMs, persisted.durationMs,
                    persisted.revision, persisted.releaseLatched, persisted.releaseBarrierRevision);
        }
        return sealedManagedRelease();
    }

    /**
     * Captures every field so restore can rebuild the same state when configuredMode is MANAGED.
     */
    public Snapshot snapshot() {
        return new Snapshot(mode, hasLease, bootIdentity, requestStartedElapsedMs, durationMs,
                revision, releaseLatched, releaseBarrierRevision);
    }

    /**
     * Returns the state to keep: a missing, expired or other-boot lease latches release and raises
     * the barrier to the current revision. Example: start 1,000 and duration 60,000 permit through
     * now 60,999 and release from 61,000.
     */
    public Evaluation evaluate(String currentBootIdentity, long nowElapsedMs) {
        if (mode == Mode.PILOT) return new Evaluation(this, Decision.PERMIT_CONTROLS);
        // A now earlier than requestStartedElapsedMs also fails the check.
        if (!leaseIsCurrent(currentBootIdentity, nowElapsedMs)) {
            BillingLeaseState released = latchRelease();
            return new Evaluation(released, Decision.RELEASE_CONTROLS);
        }
        // The lease is current here, yet a latched release still wins.
        return new Evaluation(this, releaseLatched ? Decision.RELEASE_CONTROLS : Decision.PERMIT_CONTROLS);
    }

    public Update acceptLeaseAfterSignatureValidation(long newRevision, String currentBootIdentity,
                                                      long requestStartedElapsedMs, long durationMs,
                                                      long receivedElapsedMs) {
        if (mode == Mode.PILOT) return new Update(this, Decision.PERMIT_CONTROLS, false);
        // Evaluating at the receive time first means a lease that expired before this one arrived
        // latches release, and raises the barrier, before the new lease is judged.
        BillingLeaseState base = evaluate(currentBootIdentity, receivedElapsedMs).state;
        // Rejects a revision not above the current one, a blank boot identity, a receive time
        // before the start, and a lease already spent on arrival: start 5,000, duration 10,000,
        // received 15,000 gives 10,000 >= 10,000. The Long.MAX_VALUE check keeps start plus
        // duration in long range, matching the restore check.
        if (newRevision < 1L || newRevision > MAX_REVISION || newRevision <= base.revision
                || !validBootIdentity(currentBootIdentity)
                || requestStartedElapsedMs < 0L
                || receivedElapsedMs < requestStartedElapsedMs
                || durationMs <= 0L || durationMs > MAX_OFFLINE_LEASE_MS
                || requestStartedElapsedMs > Long.MAX_VALUE - durationMs
                || receivedElapsedMs - requestStartedElapsedMs >= durationMs) {
            // The previously held lease, if any, is kept; only the latch and barrier change, and
            // accepted is false.
            BillingLeaseState released = base.latchRelease();
            return new Update(released, Decision.RELEASE_CONTROLS, false);
        }
        // The new lease inherits the base latch and barrier, so after a release it permits nothing
        // until explicitParentResume succeeds.
        BillingLeaseState accepted = new BillingLeaseState(Mode.MANAGED, true, currentBootIdentity,
                requestStartedElapsedMs, durationMs, newRevision, base.releaseLatched, base.releaseBarrierRevision);
        return new Update(accepted, accepted.releaseLatched ? Decision.RELEASE_CONTROLS : Decision.PERMIT_CONTROLS, true);
    }

    /**
     * Unlike lease acceptance, the clock is not evaluated first; an out-of-range or stale revision
     * latches release on this state.
     */
    public Update acceptDenialAfterSignatureValidation(long newRevision) {
        if (mode == Mode.PILOT) return new Update(this, Decision.PERMIT_CONTROLS, false);
        if (newRevision < 1L || newRevision > MAX_REVISION || newRevision <= revision) {
            BillingLeaseState released = latchRelease();
            return new Update(released, Decision.RELEASE_CONTROLS, false);
        }
        // The barrier becomes the denial's own revision, so only a later lease with a higher
        // revision can be resumed.
        BillingLeaseState denied = new BillingLeaseState(Mode.MANAGED, false, null,
                NO_REVISION, 0L, newRevision, true, newRevision);
        return new Update(denied, Decision.RELEASE_CONTROLS, true);
    }

    /** Fail-closed release that drops the current lease and latches the release barrier. */
    public BillingLeaseState invalidate() {
        if (mode == Mode.PILOT) return this;
        // The revision is kept, so later updates must still exceed it, and the barrier rises to at
        // least that revision.
        return new BillingLeaseState(Mode.MANAGED, false, null,
                NO_REVISION, 0L, revision, true, Math.max(releaseBarrierRevision, revision));
    }

    /**
     * Clears the latch only when the caller names the revision of the lease now held, that lease
     * is current at nowElapsedMs and its revision is above the barrier. Example: barrier 4 and
     * held revision 5 resume with leaseRevision 5; leaseRevision 4, or a held revision of 4, stays
     * released.
     */
    public Update explicitParentResume(long leaseRevision, String currentBootIdentity, long nowElapsedMs) {
        if (mode == Mode.PILOT) return new Update(this, Decision.PERMIT_CONTROLS, false);
        BillingLeaseState base = evaluate(currentBootIdentity, nowElapsedMs).state;
        // Since evaluate latches any lease that is not current, an unlatched base here holds a
        // current lease and needs no change.
        if (!base.releaseLatched) return new Update(base, Decision.PERMIT_CONTROLS, false);
        // A latched base may still hold an expired or other-boot lease, so currency is checked
        // again.
        if (!base.leaseIsCurrent(currentBootIdentity, nowElapsedMs)
                || leaseRevision != base.revision
                || leaseRevision <= base.releaseBarrierRevision) {
            return new Update(base, Decision.RELEASE_CONTROLS, false);
        }
        BillingLeaseState resumed = new BillingLeaseState(Mode.MANAGED, true, base.bootIdentity,
                base.requestStartedElapsedMs, base.durationMs, base.revision, false, base.releaseBarrierRevision);
        return new Update(resumed, Decision.PERMIT_CONTROLS, true);
    }

    /**
     * Requires a lease bound to the same non-blank boot identity and a now within [start, start +
     * duration); subtracting avoids computing start + duration.
     */
    private boolean leaseIsCurrent(String currentBootIdentity, long nowElapsedMs) {
        return hasLease && validBootIdentity(currentBootIdentity)
                && Objects.equals(bootIdentity, currentBootIdentity)
                && requestStartedElapsedMs >= 0L
                && nowElapsedMs >= requestStartedElapsedMs
                && durationMs > 0L && durationMs <= MAX_OFFLINE_LEASE_MS
                && nowElapsedMs - requestStartedElapsedMs < durationMs;
    }

    /**
     * Returns this when already latched at the right barrier, so repeated evaluations allocate
     * nothing; otherwise the lease fields stay and the barrier rises, e.g. revision 7 and barrier
     * 3 give barrier 7.
     */
    private BillingLeaseState latchRelease() {
        if (mode == Mode.PILOT) return this;
        long barrier = Math.max(releaseBarrierRevision, revision);
        if (releaseLatched && barrier == releaseBarrierRevision) return this;
        return new BillingLeaseState(Mode.MANAGED, hasLease, bootIdentity, requestStartedElapsedMs, durationMs,
                revision, true, barrier);
    }

    /**
     * Both revisions range from NO_REVISION to MAX_REVISION, the barrier may not exceed the
     * revision, and an unlatched snapshot needs a barrier strictly below it: revision 5 with
     * barrier 5 is valid only when latched.
     */
    private static boolean isValidManagedSnapshot(Snapshot value) {
        if (value == null || value.mode != Mode.MANAGED
                || value.revision < NO_REVISION || value.revision > MAX_REVISION
                || value.releaseBarrierRevision < NO_REVISION
                || value.releaseBarrierRevision > MAX_REVISION
                || value.releaseBarrierRevision > value.revision
                || (!value.releaseLatched && value.releaseBarrierRevision >= value.revision)) return false;
        // Without a lease the placeholders must match those written by managed(), denial and
        // invalidate, and release must be latched.
        if (!value.hasLease) return value.bootIdentity == null && value.requestStartedElapsedMs == NO_REVISION
                && value.durationMs == 0L && value.releaseLatched;
        // A stored lease also needs a revision of at least 1, since acceptance never stores a
        // lease at NO_REVISION.
        return validBootIdentity(value.bootIdentity) && value.requestStartedElapsedMs >= 0L
                && value.durationMs > 0L && value.durationMs <= MAX_OFFLINE_LEASE_MS
                && value.requestStartedElapsedMs <= Long.MAX_VALUE - value.durationMs
                && value.revision >= 1L && value.revision <= MAX_REVISION;
    }

    /**
     * Whitespace-only identities count as missing.
     */
    private static boolean validBootIdentity(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Revision and barrier at Long.MAX_VALUE exceed MAX_REVISION, so every lease and denial is
     * rejected as not newer, resume fails for lack of a lease, and a snapshot of this state fails
     * validation and restores sealed again.
     */
    private static BillingLeaseState sealedManagedRelease() {
        return new BillingLeaseState(Mode.MANAGED, false, null, NO_REVISION, 0L, Long.MAX_VALUE, true, Long.MAX_VALUE);
    }

    /**
     * Plain holder for persistence with no checks of its own; restore leaves validation to
     * isValidManagedSnapshot.
     */
    public static final class Snapshot {
        private final Mode mode;
        private final boolean hasLease;
        private final String bootIdentity;
        private final long requestStartedElapsedMs;
        private final long durationMs;
        private final long revision;
        private final boolean releaseLatched;
        private final long releaseBarrierRevision;

        public Snapshot(Mode mode, boolean hasLease, String bootIdentity, long requestStartedElapsedMs,
                        long durationMs, long revision, boolean releaseLatched, long releaseBarrierRevision) {
            this.mode = mode;
            this.hasLease = hasLease;
            this.bootIdentity = bootIdentity;
            this.requestStartedElapsedMs = requestStartedElapsedMs;
            this.durationMs = durationMs;
            this.revision = revision;
            this.releaseLatched = releaseLatched;
            this.releaseBarrierRevision = releaseBarrierRevision;
        }
        public Mode mode() { return mode; }
        public boolean hasLease() { return hasLease; }
        public String bootIdentity() { return bootIdentity; }
        public long requestStartedElapsedMs() { return requestStartedElapsedMs; }
        public long durationMs() { return durationMs; }
        public long revision() { return revision; }
        public boolean releaseLatched() { return releaseLatched; }
        public long releaseBarrierRevision() { return releaseBarrierRevision; }
    }

    /**
     * state() may be a new instance when evaluation latched release.
     */
    public static final class Evaluation {
        private final BillingLeaseState state; private final Decision decision;
        private Evaluation(BillingLeaseState state, Decision decision) { this.state = state; this.decision = decision; }
        public BillingLeaseState state() { return state; }
        public Decision decision() { return decision; }
        public boolean permitsControls() { return decision == Decision.PERMIT_CONTROLS; }
    }

    /**
     * accepted is true only when a lease, denial or resume took effect; a false result can still
     * carry a newly latched state.
     */
    public static final class Update {
        private final BillingLeaseState state; private final Decision decision; private final boolean accepted;
        private Update(BillingLeaseState state, Decision decision, boolean accepted) {
            this.state = state; this.decision = decision; this.accepted = accepted;
        }
        public BillingLeaseState state() { return state; }
        public Decision decision() { return decision; }
        public boolean permitsControls() { return decision == Decision.PERMIT_CONTROLS; }
        public boolean accepted() { return accepted; }
    }
}
