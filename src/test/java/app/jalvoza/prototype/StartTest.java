/*
 * Pays 125 seconds into the ledger before MainActivity starts, then checks that the home screen
 * shows the saved time and, with no notification permission granted, why protection is off.
 */
package app.jalvoza.prototype;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void homeShowsSavedBankAndHealth() throws Exception {
        EjuuApp app = (EjuuApp) RuntimeEnvironment.getApplication();
        // 125 seconds is 2 minutes 5 seconds, read back below as 2:05.
        app.ledger().award("bonus:start", 125, "Parent bonus");

        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        String screen = Screen.text(home);
        assertTrue(screen, screen.contains("Saved time 2:05"));
        // Without the notification permission the guard cannot protect, and the home says why.
        assertTrue(screen, screen.contains("Protection OFF — enable Ejuu notifications"));
    }
}
