/*
 * Checks that remote bonus commands add or remove ledger time only when the two device ids match,
 * the command id is a lowercase UUID and the amount is in range. Each command id applies once; a
 * retry with the same amount returns the original result and leaves the balance alone.
 */
package app.jalvoza.core;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class RemoteBonusTest {
    private static final String TABLET = "00000000-0000-4000-8000-000000000001";
    private static final String OTHER = "00000000-0000-4000-8000-000000000002";
    private static final String COMMAND = "00000000-0000-4000-8000-0000000000c1";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void applyAndRemoveOncePerCommand() throws Exception {
        try (TimeLedger ledger = new TimeLedger(folder.newFolder())) {
            assertEquals(600, RemoteBonus.apply(ledger, TABLET, TABLET, COMMAND, 600));
            // The repeat reports 600 again, and the balance check below shows nothing was added
            // twice.
            assertEquals(600, RemoteBonus.apply(ledger, TABLET, TABLET, COMMAND, 600));
            assertEquals(600, ledger.balance());
            assertEquals(120, RemoteBonus.remove(ledger, TABLET, TABLET, COMMAND, 120));
            // 600 - 120 = 480 after the one removal took effect.
            assertEquals(120, RemoteBonus.remove(ledger, TABLET, TABLET, COMMAND, 120));
            assertEquals(480, ledger.balance());
        }
    }

    @Test public void refusesWrongTabletBadIdsAmountsAndChangedRetries() throws Exception {
        try (TimeLedger ledger = new TimeLedger(folder.newFolder())) {
            RemoteBonus.apply(ledger, TABLET, TABLET, COMMAND, 60);
            // The same command sent again with 61 instead of 60 is a changed retry and is refused.
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.apply(ledger, TABLET, TABLET, COMMAND, 61));
            // Differing second and third arguments are refused.
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.apply(ledger, TABLET, OTHER, COMMAND, 60));
            // An uppercased command id is refused even though it is the same UUID.
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.apply(ledger, TABLET, TABLET, COMMAND.toUpperCase(), 60));
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.apply(ledger, TABLET, TABLET, null, 60));
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.apply(ledger, TABLET, TABLET, OTHER, 0));
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.apply(ledger, TABLET, TABLET, OTHER, 86_401));
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.remove(ledger, TABLET, OTHER, COMMAND, 60));
            // 90 is refused here, while 60 for the same command is accepted two lines below.
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.remove(ledger, TABLET, TABLET, OTHER, 90));
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.remove(ledger, TABLET, TABLET, OTHER, 0));
            RemoteBonus.remove(ledger, TABLET, TABLET, OTHER, 60);
            // That command already removed 60, so a changed amount is refused.
            assertThrows(IllegalArgumentException.class, () -> RemoteBonus.remove(ledger, TABLET, TABLET, OTHER, 120));
            // 60 was applied and 60 removed.
            assertEquals(0, ledger.balance());
        }
    }
}
