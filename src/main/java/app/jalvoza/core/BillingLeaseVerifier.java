/*
 * Checks a signed lease message against the environment, device, enrollment and nonce of the
 * current request before its numbers reach BillingLeaseState. verify validates the inputs, decodes
 * payload and signature from unpadded URL-safe Base64, splits the ASCII payload into ten
 * newline-separated fields and binds them to the request. It then picks an RSA key of at least
 * 2048 bits by the key id in field 2 and parses revision, duration and permit flag only after the
 * SHA256withRSA signature verifies. Every failure throws, so a returned Verified has passed all
 * checks.
 */
package app.jalvoza.core;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

public final class BillingLeaseVerifier {
    private BillingLeaseVerifier() {}

    public static Verified verify(String payload, String signature,
                                  Map<String, PublicKey> pinnedKeys,
                                  String environment, String deviceId, String enrollmentId,
                                  String requestNonce) throws Exception {
        // Comparing from the constants lets a null environment fall into this rejection instead of
        // a NullPointerException.
        if (!"test".equals(environment) && !"live".equals(environment))
            throw new IllegalArgumentException("Invalid environment");
        uuid(deviceId); uuid(enrollmentId); uuid(requestNonce);
        byte[] bytes = decode(payload, 2048); byte[] sig = decode(signature, 1024);
        String text = new String(bytes, StandardCharsets.US_ASCII);
        // Decoding replaces any byte outside ASCII, so re-encoding differs and such payloads are
        // rejected.
        if (!Arrays.equals(bytes, text.getBytes(StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("Non-ASCII lease");
        // Limit -1 keeps trailing empty fields, so a trailing newline yields an eleventh field and
        // fails the count.
        String[] f = text.split("\\n", -1);
        if (f.length != 10 || !"ejuu-billing-lease-v1".equals(f[0])
                || !environment.equals(f[1]) || !f[2].matches("[A-Za-z0-9_-]{1,64}")
                || !deviceId.equals(f[3]) || !enrollmentId.equals(f[4])
                || !requestNonce.equals(f[5]))
            throw new IllegalArgumentException("Wrong lease binding");
        PublicKey key = pinnedKeys.get(f[2]);
        if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 2048)
            throw new IllegalArgumentException("Unknown signing key");
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(key); v.update(bytes);
        if (!v.verify(sig)) throw new IllegalArgumentException("Invalid lease signature");
        // After the key id come revision, duration in milliseconds, permit flag 0 or 1, and the
        // literal end marker.
        long revision = number(f[6]), duration = number(f[7]);
        // A permitting lease needs a nonzero duration and a denial exactly zero; flag 1 with
        // duration 0 is rejected.
        if (revision < 1L || duration > BillingLeaseState.MAX_OFFLINE_LEASE_MS
                || (!"0".equals(f[8]) && !"1".equals(f[8])) || !"end".equals(f[9])
                || ("1".equals(f[8]) && duration == 0L) || ("0".equals(f[8]) && duration != 0L))
            throw new IllegalArgumentException("Invalid lease bounds");
        return new Verified(enrollmentId, revision, duration, "1".equals(f[8]));
    }

    /**
     * Text longer than twice max is refused before decoding, and re-encoding the bytes rejects
     * noncanonical forms such as nonzero trailing bits.
     */
    private static byte[] decode(String text, int max) {
        if (text == null || text.length() > max * 2 || !text.matches("[A-Za-z0-9_-]+"))
            throw new IllegalArgumentException("Invalid encoding");
        byte[] b = Base64.getUrlDecoder().decode(text);
        if (b.length > max || !Base64.getUrlEncoder().withoutPadding().encodeToString(b).equals(text))
            throw new IllegalArgumentException("Noncanonical encoding");
        return b;
    }
    private static long number(String s) {
        // Leading zeros are refused, and at most 16 digits keep parseLong within long range before
        // the MAX_REVISION cap.
        if (!s.matches("0|[1-9][0-9]{0,15}")) throw new IllegalArgumentException("Invalid integer");
        long n = Long.parseLong(s);
        if (n > BillingLeaseState.MAX_REVISION) throw new IllegalArgumentException("Integer too large");
        return n;
    }
    private static void uuid(String s) {
        // UUID.fromString accepts shortened and uppercase forms, so comparing its text allows only
        // the canonical lowercase 36-character form.
        if (s == null || !UUID.fromString(s).toString().equals(s))
            throw new IllegalArgumentException("Invalid UUID");
    }
    public static final class Verified {
        public final String enrollmentId; public final long revision, durationMs; public final boolean permits;
        private Verified(String e, long r, long d, boolean p) {
            enrollmentId=e; revision=r; durationMs=d; permits=p;
        }
    }
}
