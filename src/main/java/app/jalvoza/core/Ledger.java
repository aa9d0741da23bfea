/*
 * Keeps a balance of seconds in an append-only binary file named ledger.bin and rebuilds it on
 * open by replaying every frame. The constructor takes an exclusive file lock and calls load,
 * which checks each frame's header and CRC32 and passes it through decodeAndApply into apply.
 * append writes and syncs one frame per accepted award, spend or removal, then calls the same
 * apply, so the in-memory balance, events and id sets follow the file. A cut-off trailing frame is
 * trimmed, while any other damage fails the open.
 */
package app.jalvoza.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;

public final class Ledger implements AutoCloseable {
    /**
     * Marker that begins every frame header; load rejects a frame whose first four bytes differ.
     */
    private static final int HEADER = 0x454A554C;
    private static final int VERSION = 1;
    /**
     * Upper bound on a frame's payload, enforced both when writing and when reading.
     */
    private static final int MAX_PAYLOAD = 1024 * 1024;
    /**
     * Frame type codes stored in the header; apply treats REMOVE the same way as SPEND.
     */
    private static final byte AWARD = 1, SPEND = 2, REMOVE = 3;
    private final Path file;
    private final RandomAccessFile raf;
    private final FileLock fileLock;
    private boolean closed;
    private long balance; private final List<LedgerEvent> events = new ArrayList<>();
    /**
     * An id may be in only one set, and REMOVE ids go into spendIds, so each id names one
     * transaction, which lets retries be detected.
     */
    private final Set<String> awardIds = new HashSet<>(), spendIds = new HashSet<>();

    public Ledger(Path baseDir) throws IOException {
        Objects.requireNonNull(baseDir, "baseDir"); Files.createDirectories(baseDir); file = baseDir.resolve("ledger.bin");
        raf = new RandomAccessFile(file.toFile(), "rw");
        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already holds it, so both cases report
        // "ledger already open". On any failure the file is closed so the handle does not leak.
        try { FileLock lock; try { lock = raf.getChannel().tryLock(); } catch (OverlappingFileLockException e) { throw new IOException("ledger already open", e); } if (lock == null) throw new IOException("ledger already open"); fileLock = lock; load(); }
        catch (IOException | RuntimeException e) { try { raf.close(); } catch (IOException ignored) {} throw e; }
    }
    public synchronized long balance() { ensureOpen(); return balance; }
    /**
     * An id already awarded returns 0 without writing, even if the amount differs. The credit is
     * clamped so the balance does not pass capSeconds: with balance 500, cap 600 and seconds 300,
     * room is 100 and 100 is credited. If the balance is at or above the cap, nothing is written.
     */
    public synchronized long award(String id, long seconds, long capSeconds, String reason) throws IOException { ensureOpen(); validateId(id); requirePositive(seconds, "seconds"); if (capSeconds < 0) throw new IllegalArgumentException("capSeconds must be nonnegative"); if (awardIds.contains(id)) return 0; if (spendIds.contains(id)) throw new IllegalArgumentException("transaction id already used for spend"); long room = capSeconds > balance ? capSeconds - balance : 0, credited = Math.min(seconds, room); if (credited == 0) return 0; append(AWARD, id, credited, reason == null ? "" : reason); return credited; }
    /**
     * A repeated id returns 0 without charging again, and so does an id already used by a removal,
     * because removals share spendIds.
     */
    public synchronized long spend(String id, long seconds) throws IOException { ensureOpen(); validateId(id); requirePositive(seconds, "seconds"); if (spendIds.contains(id)) return 0; if (awardIds.contains(id)) throw new IllegalArgumentException("transaction id already used for award"); if (seconds > balance) throw new IllegalArgumentException("insufficient balance"); append(SPEND, id, seconds, ""); return seconds; }
    public synchronized long remove(String id, long requested) throws IOException {
        ensureOpen(); validateId(id); requirePositive(requested, "requested");
        // A retry must repeat the requested amount, which is kept in the event's reason. It then
        // returns the amount first removed, while any other reuse of the id throws.
        for (LedgerEvent e : events) if (e.id().equals(id)) { if (e.type() != LedgerEvent.Type.REMOVE || !e.reason().equals(Long.toString(requested))) throw new IllegalArgumentException("Changed removal retry"); return e.seconds(); }
        // The amount is clamped to the balance: balance 90 and request 120 give 90. A zero balance
        // writes a zero-second REMOVE, which is the only type decodeAndApply accepts with zero.
        long actual = Math.min(balance, requested);
        append(REMOVE, id, actual, Long.toString(requested));
        return actual;
    }
    /**
     * Returns null when no award has this id, so callers can tell a missing receipt from a credit.
     */
    public synchronized Long credited(String id) { ensureOpen(); for (LedgerEvent e : events) if (e.type() == LedgerEvent.Type.AWARD && e.id().equals(id)) return e.seconds(); return null; }
    /**
     * The copy keeps later appends out of a list the caller already holds.
     */
    public synchronized List<LedgerEvent> history() { ensureOpen(); return Collections.unmodifiableList(new ArrayList<>(events)); }

    /**
     * Each frame is a 10-byte header (marker int, version byte, type byte, payload length int),
     * then the payload (seconds long, id length short, id, reason length int, reason), then a
     * CRC32 of header and payload stored as a long.
     */
    private void append(byte type, String id, long seconds, String reason) throws IOException {
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8), reasonBytes = reason.getBytes(StandardCharsets.UTF_8);
        // The id length must fit the two-byte length field. The total payload is checked again
        // after encoding.
        if (idBytes.length > 65_535 || reasonBytes.length > MAX_PAYLOAD - 16) throw new IllegalArgumentException("text too long");
        ByteArrayOutputStream pOut = new ByteArrayOutputStream(); DataOutputStream payloadData = new DataOutputStream(pOut);
        payloadData.writeLong(seconds); payloadData.writeShort(idBytes.length); payloadData.write(idBytes); payloadData.writeInt(reasonBytes.length); payloadData.write(reasonBytes); payloadData.flush();
        byte[] payload = pOut.toByteArray(); if (payload.length > MAX_PAYLOAD) throw new IllegalArgumentException("payload too large");
        ByteArrayOutputStream pre = new ByteArrayOutputStream(10); DataOutputStream headerData = new DataOutputStream(pre); headerData.writeInt(HEADER); headerData.writeByte(VERSION); headerData.writeByte(type); headerData.writeInt(payload.length); headerData.flush(); byte[] header = pre.toByteArray();
        CRC32 crc = new CRC32(); crc.update(header); crc.update(payload);
        // The frame is synced before memory changes, so no event is visible that is not on disk.
        // After a write failure the ledger closes itself, and a later open trims a short trailing
        // frame.
        try { raf.seek(raf.length()); raf.write(header); raf.write(payload); raf.writeLong(crc.getValue()); raf.getFD().sync(); }
        catch (IOException e) { closed = true; try { raf.close(); } catch (IOException ignored) {} throw e; }
        apply(type, id, seconds, new String(reasonBytes, StandardCharsets.UTF_8));
    }
    /**
     * valid marks the end of the last good frame. A tail too short for a header, or for the length
     * that header declares, is cut off as an unfinished append.
     */
    private void load() throws IOException {
        long valid = 0; raf.seek(0);
        while (valid < raf.length()) {
            long start = valid; if (raf.length() - start < 10) { raf.setLength(start); break; }
            byte[] head = new byte[10]; raf.readFully(head); DataInputStream h = new DataInputStream(new ByteArrayInputStream(head));
            int magic = h.readInt(), version = h.readUnsignedByte(), type = h.readUnsignedByte(), len = h.readInt();
            // 15 is the smallest payload: 8 bytes of seconds, 2 of id length, at least 1 id byte
            // and 4 of reason length.
            if (magic != HEADER || version != VERSION || !(type == AWARD || type == SPEND || type == REMOVE) || len < 15 || len > MAX_PAYLOAD) throw new IOException("corrupt ledger frame at " + start);
            long need = 10L + len + 8L; if (raf.length() - start < need) { raf.setLength(start); break; }
            byte[] payload = new byte[len]; raf.readFully(payload); long checksum = raf.readLong(); CRC32 crc = new CRC32(); crc.update(head); crc.update(payload); if (checksum != crc.getValue()) throw new IOException("ledger checksum failure at " + start);
            decodeAndApply(type, payload, start); valid += need;
        }
    }
    private void decodeAndApply(int type, byte[] payload, long start) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            // Rejects an empty id, a reason longer than the bytes left, trailing bytes, negative
            // seconds, and zero seconds except for REMOVE.
            long seconds = in.readLong(); int idLen = in.readUnsignedShort(); if (idLen == 0 || idLen > payload.length) throw new IOException("bad id at " + start); byte[] idBytes = new byte[idLen]; in.readFully(idBytes); int textLen = in.readInt(); if (textLen < 0 || textLen > in.available()) throw new IOException("bad reason at " + start); byte[] textBytes = new byte[textLen]; in.readFully(textBytes); if (in.available() != 0 || seconds < 0 || (seconds == 0 && type != REMOVE)) throw new IOException("bad payload at " + start);
            String id = new String(idBytes, StandardCharsets.UTF_8), reason = new String(textBytes, StandardCharsets.UTF_8); validateId(id); apply((byte) type, id, seconds, reason);
        }
    }
    /**
     * Used by both append and load. During replay, a reused id, overflow or overdraft raises an
     * IOException, so a ledger with an inconsistent history does not open.
     */
    private void apply(byte type, String id, long seconds, String reason) throws IOException {
        if (type == AWARD) { if (spendIds.contains(id)) throw new IOException("transaction id used for both types"); if (!awardIds.add(id)) throw new IOException("duplicate award id in ledger"); if (balance > Long.MAX_VALUE - seconds) throw new IOException("balance overflow"); balance += seconds; events.add(new LedgerEvent(LedgerEvent.Type.AWARD, id, seconds, reason)); }
        else { if (awardIds.contains(id)) throw new IOException("transaction id used for both types"); if (!spendIds.add(id)) throw new IOException("duplicate spend id in ledger"); if (seconds > balance) throw new IOException("ledger overdraft"); balance -= seconds; events.add(new LedgerEvent(type == REMOVE ? LedgerEvent.Type.REMOVE : LedgerEvent.Type.SPEND, id, seconds, reason)); }
    }
    private static void validateId(String id) { if (id == null || id.isEmpty()) throw new IllegalArgumentException("id required"); }
    private static void requirePositive(long n, String name) { if (n <= 0) throw new IllegalArgumentException(name + " must be positive"); }
    private void ensureOpen() { if (closed) throw new IllegalStateException("ledger closed"); }
    /**
     * Safe to call twice; the file is closed even if releasing the lock fails.
     */
    @Override public synchronized void close() throws IOException {
        if (closed) return; try { fileLock.release(); } finally { raf.close(); closed = true; }
    }
}
