/*
 * Each test feeds fixed inputs to one static rule or small class and pins the exact outputs,
 * including boundary values and the exceptions thrown for invalid arguments.
 */
package app.jalvoza.core;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The small rules the guard, lessons and parent controls rest on. */
public class RulesTest {
    @Test public void playClockCarriesPartialSecondsAndChargesOnlySpendingIntervals() {
        PlayClock clock = new PlayClock();
        assertEquals(0, clock.advance(0, true));
        // 1500 ms charges 1 second and carries 500 ms.
        assertEquals(1, clock.advance(1500, true));
        // The charge is decided by the flag given at the start of the interval: 1500 + 500 carried
        // = 2000 ms gives 2, and false applies only to the next interval.
        assertEquals(2, clock.advance(3000, false));
        // This interval began while not spending: nothing is due, the carried 0 ms stays.
        assertEquals(0, clock.advance(9000, true));
        // 700 ms carried, nothing charged yet.
        assertEquals(0, clock.advance(9700, true));
        // 700 + 300 = 1000 ms, one second.
        assertEquals(1, clock.advance(10_000, true));
        // Time moving backwards is refused.
        assertThrows(IllegalArgumentException.class, () -> clock.advance(9999, true));
        assertThrows(IllegalArgumentException.class, () -> new PlayClock().advance(-1, true));
    }

    @Test public void rewardsHalveOnRepeatsAndMasteryNeedsFourFifths() {
        assertEquals(600, LearningProgress.rewardSeconds(600, 0));
        // 600 halved twice for two repeats gives 150.
        assertEquals(150, LearningProgress.rewardSeconds(600, 2));
        // Shifting Long.MAX_VALUE right by 63 halvings reaches 0 without overflow.
        assertEquals(0, LearningProgress.rewardSeconds(Long.MAX_VALUE, 63));
        assertThrows(IllegalArgumentException.class, () -> LearningProgress.rewardSeconds(600, -1));
        // 4 of 5 is exactly four fifths.
        assertTrue(LearningProgress.mastered(4, 5));
        assertFalse(LearningProgress.mastered(3, 5));
        // More right than the total is not mastery.
        assertFalse(LearningProgress.mastered(6, 5));
        // An empty lesson is never mastered.
        assertFalse(LearningProgress.mastered(0, 0));
    }

    @Test public void routeMapsGradesOntoPacksAndKeys() {
        assertEquals(12, LearningRoute.pack(2, 1, 2));
        assertEquals(25, LearningRoute.pack(9, 2, 2));
        // A negative grade still gives pack 0 rather than a negative index.
        assertEquals(0, LearningRoute.pack(-5, 0, 0));
        assertEquals("progress.1.Spelling.1.0", LearningRoute.contentKey("Spelling", 2, 1, 2));
        assertEquals("gradeMath.6.2.1", LearningRoute.contentKey("Math", 8, 2, 1));
        assertEquals(5, LearningRoute.next(1, 1));
    }

    @Test public void remoteSettingsApplyOnlyNewerRevisionsWithoutLocalEdits() {
        // First argument newer than the second and the last two equal: APPLY.
        assertEquals(RemoteSettingsPolicy.Decision.APPLY, RemoteSettingsPolicy.decide(2, 1, 4, 4));
        // Last two differ, so a local edit wins.
        assertEquals(RemoteSettingsPolicy.Decision.LOCAL_OVERRIDE, RemoteSettingsPolicy.decide(2, 1, 4, 5));
        // Not newer, so ignored.
        assertEquals(RemoteSettingsPolicy.Decision.IGNORE, RemoteSettingsPolicy.decide(1, 1, 4, 4));
        assertThrows(IllegalArgumentException.class, () -> RemoteSettingsPolicy.decide(0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> RemoteSettingsPolicy.decide(1, 0, -1, 0));
    }

    @Test public void settingsPackagesAreNeverCharged() {
        assertTrue(GuardPackagePolicy.isSettings("com.android.settings", ""));
        assertTrue(GuardPackagePolicy.isSettings("com.google.android.permissioncontroller", null));
        // This package counts as settings when the second argument is another package, but not
        // when it is itself.
        assertTrue(GuardPackagePolicy.isSettings("com.amazon.tahoe", "com.android.launcher"));
        assertFalse(GuardPackagePolicy.isSettings("com.amazon.tahoe", "com.amazon.tahoe"));
        assertFalse(GuardPackagePolicy.isSettings("com.example.game", ""));
    }

    @Test public void protectionLabelsAndTrialDeadline() {
        // The trial adds 600_000 ms to the start time.
        assertEquals(1000 + 600_000, ProtectionState.deadline(true, 1000));
        // Without a trial there is no deadline.
        assertEquals(Long.MAX_VALUE, ProtectionState.deadline(false, 1000));
        // Overflow throws instead of wrapping to a past time.
        assertThrows(ArithmeticException.class, () -> ProtectionState.deadline(true, Long.MAX_VALUE));
        // With the first argument false and the fourth true, the label is about the setup check
        // and the sixth argument picks active or needs attention.
        assertEquals("Setup check active", ProtectionState.label(false, true, true, true, false, true));
        assertEquals("Setup check needs attention", ProtectionState.label(false, true, true, true, false, false));
        assertEquals("Protection OFF", ProtectionState.label(false, true, true, false, false, true));
        assertEquals("Protection ON", ProtectionState.label(true, true, true, false, false, true));
        // The second argument false, or the fifth true at 299, turns ON into NEEDS ATTENTION.
        assertEquals("Protection NEEDS ATTENTION", ProtectionState.label(true, false, true, false, false, true));
        assertEquals("Protection NEEDS ATTENTION", ProtectionState.label(true, true, true, false, true, true));
    }

    @Test public void subscriptionKeepsControlsOnlyWithinARunningLease() {
        long day = 24L * 60 * 60 * 1000;
        // First argument false: the parent turned controls off.
        assertEquals(SubscriptionControlPolicy.Decision.PARENT_OFF,
                SubscriptionControlPolicy.evaluate(false, true, true, true, day, 0));
        // Second argument true requires a parent to resume.
        assertEquals(SubscriptionControlPolicy.Decision.PARENT_RESUME_REQUIRED,
                SubscriptionControlPolicy.evaluate(true, true, true, true, day, 0));
        // day - 1 is still inside the lease; at exactly day, on the next call, controls are
        // released.
        assertEquals(SubscriptionControlPolicy.Decision.NORMAL_CONTROLS,
                SubscriptionControlPolicy.evaluate(true, false, true, true, day, day - 1));
        assertEquals(SubscriptionControlPolicy.Decision.RELEASE_CONTROLS,
                SubscriptionControlPolicy.evaluate(true, false, true, true, day, day));
        // Fourth argument false releases at once.
        assertEquals(SubscriptionControlPolicy.Decision.RELEASE_CONTROLS,
                SubscriptionControlPolicy.evaluate(true, false, true, false, day, 0));
        // 8 days as the lease length releases even at time 0.
        assertEquals(SubscriptionControlPolicy.Decision.RELEASE_CONTROLS,
                SubscriptionControlPolicy.evaluate(true, false, true, true, 8 * day, 0));
    }

    @Test public void releaseRunsEveryStepPastFailuresButStopsIfDisarmFails() {
        StringBuilder steps = new StringBuilder();
        // Every step after disarm runs even though each throws, in the order d c m s r.
        BillingControlRelease.run(new BillingControlRelease.Target() {
            @Override public void disarm() { steps.append("d"); }
            @Override public void discardPendingClock() { steps.append("c"); throw new IllegalStateException(); }
            @Override public void stopMediaRequests() { steps.append("m"); throw new IllegalStateException(); }
            @Override public void removeShield() { steps.append("s"); throw new IllegalStateException(); }
            @Override public void reportReleased() { steps.append("r"); }
        });
        assertEquals("dcmsr", steps.toString());
        // A failing disarm propagates and no later step runs, so steps stays unchanged.
        assertThrows(IllegalStateException.class, () -> BillingControlRelease.run(new BillingControlRelease.Target() {
            @Override public void disarm() { throw new IllegalStateException(); }
            @Override public void discardPendingClock() { steps.append("c"); }
            @Override public void stopMediaRequests() { }
            @Override public void removeShield() { }
            @Override public void reportReleased() { }
        }));
        assertEquals("dcmsr", steps.toString());
    }
}
