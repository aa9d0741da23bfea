/*
 * Keeps the parent PIN as a random 16-byte salt and a PBKDF2-HMAC-SHA256 hash, both Base64 encoded
 * in preferences. create() writes both keys in one commit. verify() recomputes the hash with the
 * stored salt and compares it in constant time.
 */
package app.jalvoza.prototype;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stores and verifies the parent PIN as a salted PBKDF2 hash without retaining the PIN itself.
 */
final class ParentPin {
  static boolean configured(SharedPreferences prefs) {
    return prefs.contains("pinHash");
  }

  static void create(SharedPreferences prefs, String pin) throws Exception {
    // The whole string must be 6 to 12 digits: "12345" is rejected and "123456" is accepted.
    if (!pin.matches("[0-9]{6,12}")) throw new IllegalArgumentException("Use 6–12 digits.");
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    // Salt and hash are written by one synchronous commit, so a failed write surfaces as an
    // exception.
    boolean saved = prefs
        .edit()
        .putString("pinSalt", Base64.encodeToString(salt, Base64.NO_WRAP))
        .putString("pinHash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
        .commit();
    if (!saved) throw new IllegalStateException("Could not save the PIN.");
  }

  static boolean verify(SharedPreferences prefs, String pin) throws Exception {
    byte[] salt = Base64.decode(prefs.getString("pinSalt", ""), Base64.NO_WRAP);
    byte[] expected = Base64.decode(prefs.getString("pinHash", ""), Base64.NO_WRAP);
    // isEqual has no early exit, and arrays of different lengths compare unequal.
    return MessageDigest.isEqual(expected, hash(pin, salt));
  }

  private static byte[] hash(String pin, byte[] salt) throws Exception {
    // 120,000 iterations with 256-bit output give a 32-byte hash.
    PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } finally {
      // This wipes the spec's copy of the PIN characters even when derivation throws.
      spec.clearPassword();
    }
  }
}
