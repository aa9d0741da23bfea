/*
 * Stores one record per device and attempt pair as its own file holding a revision, a length and
 * UTF-8 payload bytes. put writes only a higher revision than the stored one, through a synced
 * temporary file atomically moved into place, and refuses new pairs once capacity files exist.
 * batch reads a device's records in file-name order within a count and byte budget, and
 * acknowledge deletes a record only while the acknowledged revision still matches, so a newer put
 * survives an older acknowledgement. Every public operation synchronizes on the instance.
 */
package app.jalvoza.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Durable history queue keyed by device and attempt identity. */
public final class LearningHistoryQueue {
    private final File directory;
    private final int capacity;

    public LearningHistoryQueue(File directory) throws IOException {
        this(directory, 10_000);
    }

    /**
     * Capacity counts record files across all devices; the directory is created when missing.
     */
    public LearningHistoryQueue(File directory, int capacity) throws IOException {
        if (capacity < 1) throw new IllegalArgumentException();
        this.directory = directory; this.capacity = capacity;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create history directory");
    }

    private File file(String device, String attempt) {
        // Canonical UUIDs contain no underscore or path separator, so read can split the name on
        // its single underscore.
        if (!UUID.fromString(device).toString().equals(device) || !UUID.fromString(attempt).toString().equals(attempt)) {
            throw new IllegalArgumentException("Invalid identity");
        }
        return new File(directory, device + "_" + attempt + ".history");
    }

    public synchronized void put(String device, String attempt, long revision, String payload) throws IOException {
        File target = file(device, attempt);
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        // The same 24,576-byte payload cap is enforced again on read; an empty payload is allowed.
        if (revision < 1 || bytes.length > 24_576) throw new IllegalArgumentException("Invalid history record");
        if (target.exists()) {
            Entry old = read(target);
            // Older revisions are dropped silently, and the same revision must carry the same
            // payload, so retries are harmless but a conflicting rewrite fails.
            if (old.revision > revision) return;
            if (old.revision == revision) {
                if (!old.payload.equals(payload)) throw new IOException("Conflicting history revision");
                return;
            }
        } else if (files().length >= capacity) {
            throw new IOException("History storage full; pending records preserved");
        }
        File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp);
             DataOutputStream data = new DataOutputStream(out)) {
            data.writeLong(revision); data.writeInt(bytes.length); data.write(bytes); data.flush();
            // The data is forced to disk before the move replaces the target, so the target holds
            // either the old or the new complete record.
            out.getFD().sync();
        }
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    private File[] files() throws IOException {
        // Leftover .tmp files do not match the filter; sorting gives an order by device, then
        // attempt id.
        File[] result = directory.listFiles((d, n) -> n.endsWith(".history"));
        if (result == null) throw new IOException("Cannot read history");
        Arrays.sort(result); return result;
    }

    /**
     * A truncated file makes readLong or readFully throw EOFException and trailing bytes are
     * refused, so one damaged record makes put, acknowledge or any batch for that device fail.
     */
    private Entry read(File file) throws IOException {
        // Strip the ".history" suffix and split into device and attempt ids.
        String[] ids = file.getName().substring(0, file.getName().length() - 8).split("_");
        if (ids.length != 2) throw new IOException("Invalid history file");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            long revision = in.readLong(); int size = in.readInt();
            if (revision < 1 || size < 0 || size > 24_576) throw new IOException("Invalid history record");
            byte[] b = new byte[size]; in.readFully(b);
            if (in.read() != -1) throw new IOException("Invalid history tail");
            return new Entry(ids[0], ids[1], revision, new String(b, StandardCharsets.UTF_8));
        }
    }

    public synchronized List<Entry> batch(String device, int limit) throws IOException {
        return batch(device, limit, Integer.MAX_VALUE);
    }

    public synchronized List<Entry> batch(String device, int limit, int maxBytes) throws IOException {
        // Called only to validate: a malformed device throws IllegalArgumentException before any
        // file is read.
        UUID.fromString(device);
        if (limit < 1 || limit > 25) throw new IllegalArgumentException();
        List<Entry> result = new ArrayList<>();
        // The budget starts at 64 and each record costs its UTF-8 payload length plus one;
        // maxBytes 200 with 60-byte payloads takes two records (64+61+61=186) and stops before a
        // third (247).
        int used = 64;
        for (File f : files()) {
            if (!f.getName().startsWith(device + "_")) continue;
            Entry entry = read(f);
            int size = entry.payload.getBytes(StandardCharsets.UTF_8).length + 1;
            // Stops at the first record that does not fit rather than skipping it, so a first
            // record over budget yields an empty list.
            if (used + size > maxBytes) break;
            result.add(entry); used += size;
            if (result.size() == limit) break;
        }
        return result;
    }

    public synchronized void acknowledge(String device, String attempt, long revision) throws IOException {
        File target = file(device, attempt);
        // A missing file or a different revision is a no-op, so repeated or stale acknowledgements
        // change nothing.
        if (target.exists() && read(target).revision == revision) Files.delete(target.toPath());
    }

    public static final class Entry {
        public final String deviceId, attemptId, payload; public final long revision;
        Entry(String d, String a, long r, String p) { deviceId = d; attemptId = a; revision = r; payload = p; }
    }
}
