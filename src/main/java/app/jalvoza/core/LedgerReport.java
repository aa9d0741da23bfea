/*
 * Sums a TimeLedger's history into five totals. Removals and spends are grouped by type, and
 * awards are grouped by id prefix. Math.addExact throws ArithmeticException on overflow instead of
 * wrapping.
 */
package app.jalvoza.core;

public final class LedgerReport {
    public long learningEarnedSeconds;
    public long parentAddedSeconds;
    public long parentRemovedSeconds;
    public long playUsedSeconds;
    public long otherEarnedSeconds;

    public LedgerReport(TimeLedger ledger) {
        for (LedgerEvent event : ledger.history()) {
            if (event.type() == LedgerEvent.Type.REMOVE) {
                parentRemovedSeconds = Math.addExact(parentRemovedSeconds, event.seconds());
            } else if (event.type() == LedgerEvent.Type.SPEND) {
                playUsedSeconds = Math.addExact(playUsedSeconds, event.seconds());
            } else if (event.id().startsWith("lesson:") || event.id().startsWith("research:")) {
                learningEarnedSeconds = Math.addExact(learningEarnedSeconds, event.seconds());
            } else if (event.id().startsWith("bonus:") || event.id().startsWith("remote-bonus:")) {
                parentAddedSeconds = Math.addExact(parentAddedSeconds, event.seconds());
            } else {
                otherEarnedSeconds = Math.addExact(otherEarnedSeconds, event.seconds());
            }
        }
    }
}
