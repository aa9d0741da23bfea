/*
 * Checks remote parent commands and turns them into ledger operations. Each ledger id is built
 * from the child and transaction UUIDs, so a replayed command changes the balance only once.
 */
package app.jalvoza.core;

import java.io.IOException;
import java.util.UUID;

public final class RemoteBonus {
    public static final long MAX_AWARD_SECONDS = 86_400;
    private RemoteBonus() {}
    public static long apply(TimeLedger ledger, String configuredChild, String claimedChild, String transaction, long seconds) throws IOException {
        // The value must equal its UUID.toString() form, so non-canonical spellings such as
        // uppercase are rejected.
        requireUuid(configuredChild); requireUuid(claimedChild); requireUuid(transaction);
        if (!configuredChild.equals(claimedChild)) throw new IllegalArgumentException("Wrong tablet");
        if (seconds < 1 || seconds > MAX_AWARD_SECONDS) throw new IllegalArgumentException("Invalid bonus");
        String id = "remote-bonus:" + configuredChild + ":" + transaction;
        // Make the whole check/award sequence atomic within this process so concurrent replays
        // cannot both observe a missing receipt and then both apply a bonus.
        synchronized (ledger) {
            // A retry with the same amount returns the existing receipt, and a changed amount
            // throws.
            Long existing = ledger.credited(id); if (existing != null) { if (existing != seconds) throw new IllegalArgumentException("Changed bonus retry"); return existing; }
            // This overload awards with no cap, so the full amount is credited and the check below
            // confirms it.
            ledger.award(id, seconds, "Parent bonus");
            Long credited = ledger.credited(id); if (credited == null || credited != seconds) throw new IOException("Bonus receipt unavailable");
            return credited;
        }
    }
    /** Remote parent removals are applied once per command id. */
    public static long remove(TimeLedger ledger, String configuredChild, String claimedChild, String transaction, long requestedSeconds) throws IOException {
        requireUuid(configuredChild); requireUuid(claimedChild); requireUuid(transaction);
        if (!configuredChild.equals(claimedChild)) throw new IllegalArgumentException("Wrong tablet");
        // Removals must be whole minutes from 60 to 86,400: 120 is accepted and 90 is rejected.
        if (requestedSeconds < 60 || requestedSeconds > MAX_AWARD_SECONDS || requestedSeconds % 60 != 0) throw new IllegalArgumentException("Invalid removal");
        // Ledger.remove handles retries by comparing the requested amount stored with the first
        // removal.
        return ledger.remove("remote-remove:" + configuredChild + ":" + transaction, requestedSeconds);
    }
    private static void requireUuid(String value) { if (value == null) throw new IllegalArgumentException("Missing identifier"); try { if (!UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException(); } catch (IllegalArgumentException e) { throw new IllegalArgumentException("Invalid identifier"); } }
}
