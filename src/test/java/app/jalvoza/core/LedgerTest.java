/*
 * Tests a time ledger stored as ledger.bin in a folder. Award, spend and remove each take an id
 * that is single use across all three kinds, and balance, credited amounts and history are rebuilt
 * on reopening. On reopening, a truncated final record is dropped and writing continues, but a
 * flipped byte in the body or in the header stops the open with an IOException. A second open of
 * the folder is refused while the first is held. A report groups award totals by id prefix and the
 * rest by type.
 */
package app.jalvoza.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class LedgerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void awardSpendRemoveAndHistorySurviveReopening() throws Exception {
        File dir = folder.newFolder();
        try (TimeLedger ledger = new TimeLedger(dir)) {
            assertEquals(600, ledger.award("lesson:a", 600, "Math lesson"));
            assertEquals(100, ledger.spend("external:b", 100));
            assertEquals(60, ledger.remove("remote-remove:c", 60));
        }
        try (TimeLedger ledger = new TimeLedger(dir)) {
            // 600 - 100 - 60 = 440, read back after reopening.
            assertEquals(440, ledger.balance());
            assertEquals(Long.valueOf(600), ledger.credited("lesson:a"));
            // credited reports only awards; a spend id gives null.
            assertNull(ledger.credited("external:b"));
            List<LedgerEvent> history = ledger.history();
            assertEquals(3, history.size());
            assertEquals(LedgerEvent.Type.REMOVE, history.get(2).type());
            assertEquals("60", history.get(2).reason());
        }
    }

    @Test public void awardsAreCappedAndIdsAreSingleUseAcrossTypes() throws Exception {
        try (TimeLedger ledger = new TimeLedger(folder.newFolder())) {
            // The third argument caps the resulting balance, so 1200 requested credits only 600.
            assertEquals(600, ledger.award("a", 1200, 600, ""));
            // A repeated award id credits nothing and returns 0.
            assertEquals(0, ledger.award("a", 50, ""));
            // The balance already stands at the 600 cap, so nothing is credited and no record is
            // written.
            assertEquals(0, ledger.award("full", 10, 600, ""));
            assertNull("nothing written at zero credit", ledger.credited("full"));
            assertEquals(10, ledger.spend("s", 10));
            // A repeated spend id with the same amount returns 0 and charges nothing.
            assertEquals(0, ledger.spend("s", 10));
            assertThrows(IllegalArgumentException.class, () -> ledger.award("s", 10, ""));
            assertThrows(IllegalArgumentException.class, () -> ledger.spend("a", 10));
            assertThrows(IllegalArgumentException.class, () -> ledger.remove("a", 10));
            // 591 exceeds the 590 balance, so spend refuses instead of going negative.
            assertThrows(IllegalArgumentException.class, () -> ledger.spend("over", 591));
            assertThrows(IllegalArgumentException.class, () -> ledger.award("", 10, ""));
            assertThrows(IllegalArgumentException.class, () -> ledger.spend("zero", 0));
            // Only the first spend went through: 600 - 10 = 590.
            assertEquals(590, ledger.balance());
        }
    }

    @Test public void removalIsClampedAndRetriedOnlyWithTheSameAmount() throws Exception {
        try (TimeLedger ledger = new TimeLedger(folder.newFolder())) {
            ledger.award("a", 100, "");
            // The 300 requested is clamped to the 100 available.
            assertEquals(100, ledger.remove("r", 300));
            // A retry with the same amount reports the first result again without removing more.
            assertEquals(100, ledger.remove("r", 300));
            assertThrows(IllegalArgumentException.class, () -> ledger.remove("r", 60));
            // Removing from an empty balance succeeds with 0.
            assertEquals(0, ledger.remove("empty", 60));
            assertEquals(0, ledger.balance());
        }
    }

    @Test public void aTornTailIsCutButDamageRefusesToOpen() throws Exception {
        File dir = folder.newFolder();
        try (TimeLedger ledger = new TimeLedger(dir)) {
            ledger.award("a", 100, "");
            ledger.award("b", 50, "");
        }
        File file = new File(dir, "ledger.bin");
        byte[] whole = Files.readAllBytes(file.toPath());
        // Cutting the last 3 bytes tears the final record, so the award of 50 is lost and the
        // balance reopens at 100.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) { raf.setLength(whole.length - 3); }
        try (TimeLedger ledger = new TimeLedger(dir)) {
            assertEquals(100, ledger.balance());
            ledger.award("c", 5, "");
            assertEquals(105, ledger.balance());
        }

        byte[] flipped = Files.readAllBytes(file.toPath());
        // Flipping a bit at offset 12 is expected to fail the checksum test on open.
        flipped[12] ^= 1;
        Files.write(file.toPath(), flipped);
        IOException checksum = assertThrows(IOException.class, () -> new TimeLedger(dir));
        assertTrue(checksum.getMessage(), checksum.getMessage().contains("checksum"));

        // Offset 12 is restored first so that only the header fault at offset 0 remains.
        flipped[12] ^= 1;
        flipped[0] ^= 1;
        Files.write(file.toPath(), flipped);
        IOException header = assertThrows(IOException.class, () -> new TimeLedger(dir));
        assertTrue(header.getMessage(), header.getMessage().contains("corrupt"));
    }

    @Test public void aSecondOpenIsLockedOutAndReloadRereads() throws Exception {
        File dir = folder.newFolder();
        try (TimeLedger ledger = new TimeLedger(dir)) {
            // A plain Ledger on the same path is locked out while the TimeLedger holds it.
            assertThrows(IOException.class, () -> new Ledger(dir.toPath()));
            ledger.award("a", 30, "");
            ledger.reload();
            assertEquals(30, ledger.balance());
            // The try block closes the ledger again on exit, so a second close must not throw.
            ledger.close();
            assertThrows(IllegalStateException.class, ledger::balance);
        }
    }

    @Test public void reportSortsAwardsByIdPrefixAndOthersByType() throws Exception {
        try (TimeLedger ledger = new TimeLedger(folder.newFolder())) {
            ledger.award("lesson:1", 300, "");
            ledger.award("research:1", 720, "");
            ledger.award("bonus:1", 60, "");
            ledger.award("remote-bonus:1", 120, "");
            ledger.award("chore:1", 300, "");
            ledger.spend("external:1", 200);
            ledger.remove("remote-remove:1", 60);
            LedgerReport report = new LedgerReport(ledger);
            // lesson 300 + research 720 = 1020.
            assertEquals(1020, report.learningEarnedSeconds);
            // bonus 60 + remote-bonus 120 = 180.
            assertEquals(180, report.parentAddedSeconds);
            // The chore award falls outside both prefix groups and counts as other.
            assertEquals(300, report.otherEarnedSeconds);
            assertEquals(200, report.playUsedSeconds);
            assertEquals(60, report.parentRemovedSeconds);
        }
    }
}
