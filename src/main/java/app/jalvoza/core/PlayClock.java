package app.jalvoza.core;

public final class PlayClock {
    private boolean initialized, wasSpending;
    private long lastNowMs, spendingRemainderMs;

    /** Returns whole seconds due for the interval since the previous call, carrying partial seconds. An interval is charged only if spending was active at its start. */
    public long advance(long nowMs, boolean spending) {
        if (nowMs < 0) throw new IllegalArgumentException("nowMs must be nonnegative");
        // The first call only sets the baseline.
        if (!initialized) { initialized = true; lastNowMs = nowMs; wasSpending = spending; return 0; }
        if (nowMs < lastNowMs) throw new IllegalArgumentException("nowMs must not move backwards");
        long delta = nowMs - lastNowMs;
        lastNowMs = nowMs;
        boolean wasActive = wasSpending;
        wasSpending = spending;
        // Uses the flag from the previous call. Calls at 0, 1500 and 3000 ms while spending return
        // 0, 1 and 2, which totals 3 seconds.
        if (!wasActive) return 0;
        long seconds = delta / 1000;
        // The carried remainder is kept through inactive intervals.
        long remainder = spendingRemainderMs + delta % 1000;
        seconds += remainder / 1000;
        spendingRemainderMs = remainder % 1000;
        return seconds;
    }
}
