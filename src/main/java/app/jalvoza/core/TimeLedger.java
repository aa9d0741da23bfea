/*
 * Gives File-based callers access to a Ledger. Each call is forwarded under this object's monitor,
 * which RemoteBonus also locks, and reload reopens the underlying ledger from disk.
 */
package app.jalvoza.core;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class TimeLedger implements AutoCloseable {
    private final File directory;
    private Ledger delegate;
    public TimeLedger(File directory) throws IOException { if (directory == null) throw new NullPointerException("directory"); this.directory = directory; this.delegate = new Ledger(directory.toPath()); }
    /**
     * The old ledger must be closed first because opening takes an exclusive lock. If the reopen
     * fails, the closed delegate stays, and later calls throw IllegalStateException.
     */
    public synchronized void reload() throws IOException { delegate.close(); delegate = new Ledger(directory.toPath()); }
    public synchronized long balance() { return delegate.balance(); }
    /**
     * A cap of Long.MAX_VALUE leaves room of Long.MAX_VALUE minus the balance, so in practice the
     * award is not clamped.
     */
    public synchronized long award(String id, long seconds, String reason) throws IOException { return delegate.award(id, seconds, Long.MAX_VALUE, reason); }
    public synchronized long award(String id, long seconds, long capSeconds, String reason) throws IOException { return delegate.award(id, seconds, capSeconds, reason); }
    public synchronized long spend(String id, long seconds) throws IOException { return delegate.spend(id, seconds); }
    public synchronized long remove(String id, long requestedSeconds) throws IOException { return delegate.remove(id, requestedSeconds); }
    public synchronized Long credited(String id) { return delegate.credited(id); }
    public synchronized List<LedgerEvent> history() { return delegate.history(); }
    @Override public synchronized void close() throws IOException { delegate.close(); }
}
