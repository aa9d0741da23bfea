/*
 * An immutable record of one ledger entry: its type, transaction id, seconds and reason text.
 * Equality and hashing use all four fields, while toString leaves out the reason.
 */
package app.jalvoza.core;

import java.util.Objects;

public final class LedgerEvent {
    public enum Type { AWARD, SPEND, REMOVE }
    private final Type type; private final String id; private final long seconds; private final String reason;
    LedgerEvent(Type type, String id, long seconds, String reason) {
        // A null reason is stored as an empty string, so reason() never returns null.
        this.type = Objects.requireNonNull(type); this.id = Objects.requireNonNull(id); this.seconds = seconds; this.reason = reason == null ? "" : reason;
    }
    public Type type() { return type; } public String id() { return id; } public long seconds() { return seconds; } public String reason() { return reason; }
    @Override public boolean equals(Object o) { if (!(o instanceof LedgerEvent)) return false; LedgerEvent e = (LedgerEvent) o; return type == e.type && seconds == e.seconds && id.equals(e.id) && reason.equals(e.reason); }
    @Override public int hashCode() { return Objects.hash(type, id, seconds, reason); }
    @Override public String toString() { return type + "(" + id + "," + seconds + ")"; }
}
