package app.jalvoza.core;

/** Decides whether subscription controls stay usable. */
public final class SubscriptionControlPolicy {
    /**
     * 604,800,000 ms, which is seven days.
     */
    public static final long MAX_OFFLINE_LEASE_MS = 7L * 24L * 60L * 60L * 1000L;

    private SubscriptionControlPolicy() {}

    public enum Decision {
        PARENT_OFF,
        PARENT_RESUME_REQUIRED,
        NORMAL_CONTROLS,
        RELEASE_CONTROLS
    }

    /**
     * Controls stay normal only while a verified, permitting entitlement's lease is still running;
     * otherwise they are released.
     *
     * @param unknownAtReceivedEntitlement remaining lease time when the entitlement was received
     * @param elapsedRealtimeMs elapsed time since that entitlement was received
     */
    public static Decision evaluate(boolean parentRequestsOn, boolean parentResumeRequired,
            boolean receivedEntitlement, boolean remoteControlsAllowedAtReceipt,
            long unknownAtReceivedEntitlement, long elapsedRealtimeMs) {
        // Parent choices are checked before the entitlement.
        if (!parentRequestsOn) return Decision.PARENT_OFF;
        if (parentResumeRequired) return Decision.PARENT_RESUME_REQUIRED;
        boolean withinCapability = receivedEntitlement && remoteControlsAllowedAtReceipt
                && unknownAtReceivedEntitlement > 0
                && unknownAtReceivedEntitlement <= MAX_OFFLINE_LEASE_MS
                && elapsedRealtimeMs >= 0
                && elapsedRealtimeMs < unknownAtReceivedEntitlement;
        return withinCapability ? Decision.NORMAL_CONTROLS : Decision.RELEASE_CONTROLS;
    }
}
