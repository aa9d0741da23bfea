/*
 * Exercises a per-device queue of revisioned payloads kept in a folder. A newer revision of an
 * item replaces an older one, and re-sending the same revision is accepted only with the same
 * payload. An acknowledgement drops an item only when it names the newest queued revision. Writes
 * and batches are bounded by item count, batch count, batch bytes and argument checks. A fresh
 * queue on the same folder must see what an earlier one wrote.
 */
package app.jalvoza.core;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class LearningHistoryQueueTest {
    private static final String DEVICE = "00000000-0000-4000-8000-000000000001";
    private static final String A = "00000000-0000-4000-8000-00000000000a";
    private static final String B = "00000000-0000-4000-8000-00000000000b";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void keepsTheNewestRevisionUntilItIsAcknowledged() throws Exception {
        LearningHistoryQueue queue = new LearningHistoryQueue(folder.newFolder());
        queue.put(DEVICE, A, 2, "second");
        queue.put(DEVICE, A, 1, "first");
        // Re-putting revision 2 with an identical payload is accepted, and the older revision 1
        // put just before does not displace it.
        queue.put(DEVICE, A, 2, "second");
        assertEquals("second", queue.batch(DEVICE, 25).get(0).payload);
        // The same revision with a different payload is refused with IOException rather than
        // overwriting.
        assertThrows(IOException.class, () -> queue.put(DEVICE, A, 2, "changed"));

        // Acknowledging revision 1 while 2 is queued leaves the entry in place.
        queue.acknowledge(DEVICE, A, 1);
        assertEquals(1, queue.batch(DEVICE, 25).size());
        queue.put(DEVICE, A, 3, "third");
        // Revision 3 arrived before this acknowledgement of 2, so 3 stays queued.
        queue.acknowledge(DEVICE, A, 2);
        assertEquals("third", queue.batch(DEVICE, 25).get(0).payload);
        queue.acknowledge(DEVICE, A, 3);
        assertEquals(0, queue.batch(DEVICE, 25).size());
    }

    @Test public void capacityAndBatchLimits() throws Exception {
        File dir = folder.newFolder();
        // The second argument caps distinct items at 2, so a third id is refused while a new
        // revision of A is still accepted because it replaces.
        LearningHistoryQueue queue = new LearningHistoryQueue(dir, 2);
        queue.put(DEVICE, A, 1, "a".repeat(500));
        queue.put(DEVICE, B, 1, "b".repeat(400));
        assertThrows(IOException.class, () -> queue.put(DEVICE, "00000000-0000-4000-8000-00000000000c", 1, "c"));
        queue.put(DEVICE, A, 2, "a".repeat(500));
        assertEquals(1, queue.batch(DEVICE, 1).size());
        // 64 reserved, 501 and 401 bytes: a 900-byte batch stops after the first entry.
        assertEquals(1, queue.batch(DEVICE, 25, 900).size());
        // 64 + 501 + 401 = 966, so a limit of exactly the sum fits both entries.
        assertEquals(2, queue.batch(DEVICE, 25, 966).size());
        assertEquals(0, queue.batch("00000000-0000-4000-8000-000000000002", 25).size());
        // 25 is the largest batch count accepted.
        assertThrows(IllegalArgumentException.class, () -> queue.batch(DEVICE, 26));
        assertThrows(IllegalArgumentException.class, () -> queue.put(DEVICE, A, 0, "x"));
        assertThrows(IllegalArgumentException.class, () -> queue.put(DEVICE, "not-a-uuid", 1, "x"));
        assertThrows(IllegalArgumentException.class, () -> queue.put(DEVICE, A, 3, "x".repeat(24_577)));
        // A new queue over the same directory reads both entries back, so the queue state lives on
        // disk.
        assertEquals(2, new LearningHistoryQueue(dir, 2).batch(DEVICE, 25).size());
    }
}
