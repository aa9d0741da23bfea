package app.jalvoza.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class BillingLeaseTest {
    private static final String DEVICE = "00000000-0000-4000-8000-000000000001";
    private static final String ENROLLMENT = "00000000-0000-4000-8000-000000000002";
    private static final String NONCE = "00000000-0000-4000-8000-000000000003";
    private static KeyPair key;

    @BeforeClass public static void makeKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static String sign(String payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.US_ASCII));
        return b64(signer.sign());
    }

    private static String lease(String revision, String duration, String permit) {
        return String.join("\n", "ejuu-billing-lease-v1", "test", "k1", DEVICE, ENROLLMENT, NONCE,
                revision, duration, permit, "end");
    }

    private static BillingLeaseVerifier.Verified verify(String payload, String signature) throws Exception {
        Map<String, PublicKey> keys = Map.of("k1", key.getPublic());
        return BillingLeaseVerifier.verify(b64(payload.getBytes(StandardCharsets.US_ASCII)), signature,
                keys, "test", DEVICE, ENROLLMENT, NONCE);
    }

    @Test public void verifiesASignedLeaseBoundToThisTablet() throws Exception {
        String payload = lease("7", "3600000", "1");
        BillingLeaseVerifier.Verified verified = verify(payload, sign(payload));
        assertEquals(7, verified.revision);
        assertEquals(3_600_000, verified.durationMs);
        assertTrue(verified.permits);
        String denial = lease("8", "0", "0");
        assertFalse(verify(denial, sign(denial)).permits);
    }

    @Test public void refusesForgedMisboundOrMalformedLeases() throws Exception {
        String payload = lease("7", "3600000", "1");
        String signature = sign(payload);
        assertThrows(IllegalArgumentException.class, () -> verify(lease("8", "3600000", "1"), signature));
        String other = payload.replace(NONCE, "00000000-0000-4000-8000-000000000004");
        assertThrows(IllegalArgumentException.class, () -> verify(other, sign(other)));
        for (String bad : new String[]{lease("07", "1", "1"), lease("1", "0", "1"), lease("1", "5", "0"),
                lease("1", "604800001", "1"), payload + "\n"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> verify(bad, sign(bad)));
        }
        assertThrows(IllegalArgumentException.class, () -> BillingLeaseVerifier.verify(
                b64(payload.getBytes(StandardCharsets.US_ASCII)) + "=", signature,
                Map.of("k1", key.getPublic()), "test", DEVICE, ENROLLMENT, NONCE));
        assertThrows(IllegalArgumentException.class, () -> BillingLeaseVerifier.verify(
                b64(payload.getBytes(StandardCharsets.US_ASCII)), signature,
                Map.of(), "test", DEVICE, ENROLLMENT, NONCE));
    }

    @Test public void aLeasePermitsOnlyAfterAnExplicitResumeAndLatchesOnExpiry() {
        BillingLeaseState managed = BillingLeaseState.managed();
        assertFalse(managed.evaluate("boot-1", 0).permitsControls());
        BillingLeaseState.Update accepted = managed.acceptLeaseAfterSignatureValidation(5, "boot-1", 1000, 60_000, 2000);
        assertTrue(accepted.accepted());
        assertFalse("a new lease keeps the latch", accepted.permitsControls());
        BillingLeaseState.Update resumed = accepted.state().explicitParentResume(5, "boot-1", 3000);
        assertTrue(resumed.permitsControls());
        BillingLeaseState running = resumed.state();
        assertTrue(running.evaluate("boot-1", 60_999).permitsControls());
        assertFalse("another boot makes the lease stale", running.evaluate("boot-2", 3000).permitsControls());

        BillingLeaseState expired = running.evaluate("boot-1", 61_000).state();
        assertEquals(5, expired.snapshot().releaseBarrierRevision());
        BillingLeaseState renewed = expired.acceptLeaseAfterSignatureValidation(6, "boot-1", 61_000, 60_000, 61_500).state();
        assertFalse(renewed.evaluate("boot-1", 62_000).permitsControls());
        assertFalse(renewed.explicitParentResume(5, "boot-1", 62_000).permitsControls());
        assertTrue(renewed.explicitParentResume(6, "boot-1", 62_000).permitsControls());
    }

    @Test public void staleOrLateUpdatesAndDenialsRelease() {
        BillingLeaseState held = BillingLeaseState.managed()
                .acceptLeaseAfterSignatureValidation(5, "boot-1", 0, 60_000, 0).state()
                .explicitParentResume(5, "boot-1", 0).state();
        assertFalse(held.acceptLeaseAfterSignatureValidation(5, "boot-1", 0, 60_000, 10).accepted());
        assertFalse(held.acceptLeaseAfterSignatureValidation(6, "boot-1", 1000, 60_000, 61_000).accepted());
        assertFalse(held.acceptDenialAfterSignatureValidation(4).accepted());
        BillingLeaseState.Update denied = held.acceptDenialAfterSignatureValidation(6);
        assertTrue(denied.accepted());
        assertFalse(denied.permitsControls());
        assertFalse(denied.state().snapshot().hasLease());
        assertEquals(6, denied.state().snapshot().releaseBarrierRevision());
        BillingLeaseState invalidated = held.invalidate();
        assertFalse(invalidated.evaluate("boot-1", 10).permitsControls());
        assertSame(BillingLeaseState.pilot().snapshot().mode(), BillingLeaseState.pilot().invalidate().snapshot().mode());
        assertTrue(BillingLeaseState.pilot().evaluate(null, 0).permitsControls());
    }

    @Test public void restoreSealsABadSnapshot() {
        BillingLeaseState.Snapshot good = new BillingLeaseState.Snapshot(BillingLeaseState.Mode.MANAGED,
                true, "boot-1", 0, 60_000, 5, false, 4);
        assertTrue(BillingLeaseState.restore(BillingLeaseState.Mode.MANAGED, good).evaluate("boot-1", 10).permitsControls());
        BillingLeaseState.Snapshot bad = new BillingLeaseState.Snapshot(BillingLeaseState.Mode.MANAGED,
                true, "boot-1", 0, 60_000, 5, false, 5);
        BillingLeaseState sealed = BillingLeaseState.restore(BillingLeaseState.Mode.MANAGED, bad);
        assertEquals(Long.MAX_VALUE, sealed.snapshot().revision());
        assertFalse(sealed.acceptLeaseAfterSignatureValidation(BillingLeaseState.MAX_REVISION, "boot-1", 0, 60_000, 0).accepted());
        assertEquals(BillingLeaseState.Mode.MANAGED, BillingLeaseState.restore(BillingLeaseState.Mode.MANAGED, null).snapshot().mode());
        assertEquals(BillingLeaseState.Mode.PILOT, BillingLeaseState.restore(BillingLeaseState.Mode.PILOT, bad).snapshot().mode());
    }
}
