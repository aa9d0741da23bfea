/*
 * Pairs the device with a parent backend through JSON POST requests and polls it. Polling applies
 * parent settings and time bonus or removal commands to the ledger and uploads pending learning
 * history. Pairing and polling must run off the main thread, and control work is passed to the
 * main thread through onMain. startPairing and disconnectLocal bump a generation counter, and
 * requests already in flight check it before writing results, so superseded work is discarded. The
 * bearer token is stored only as AES-GCM ciphertext under an Android Keystore key. Response fields
 * are checked for type, length or UUID form, and any mismatch fails with IOException.
 */
package app.jalvoza.prototype;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.jalvoza.core.LedgerReport;
import app.jalvoza.core.RemoteBonus;
import app.jalvoza.core.TimeLedger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParentConnection {
    /** The default; the system property ejuu.endpoint points a run at another backend. */
    private static final String ENDPOINT =
        "https://backend.example/functions/v1/ejuu-device";
    private static final String PREFS = "ejuu-parent-connection";
    private static final String KEY_ALIAS = "ejuu-parent-connection-token-v1";
    /**
     * MAX_TEXT caps the token length on receipt and the stored ciphertext length; MAX_RESPONSE
     * caps response bytes; MAX_COMMANDS caps commands per poll.
     */
    private static final int MAX_TEXT = 4096;
    private static final int MAX_RESPONSE = 65536;
    private static final int MAX_COMMANDS = 50;

    private final SharedPreferences prefs;
    private final TimeLedger ledger;
    private final RemoteParentControls controls;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * generation, mode, lastError and lastSuccessAt are guarded by this object's monitor.
     */
    private long generation;
    /**
     * One of DISCONNECTED, PAIRING, UNPAIRED, PAIRED or ERROR. Only the active and paired flags
     * are persisted, so PAIRING and ERROR do not survive a restart.
     */
    private String mode;
    private String lastError;
    private long lastSuccessAt;

    public ParentConnection(Context context, TimeLedger ledger) {
        if (context == null || ledger == null) throw new NullPointerException();
        prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.ledger = ledger;
        this.controls = new RemoteParentControls(context, ledger);
        this.context = context.getApplicationContext();
        mode = prefs.getBoolean("active", false)
            ? (prefs.getBoolean("paired", false) ? "PAIRED" : "UNPAIRED") : "DISCONNECTED";
        lastError = prefs.getString("lastError", null);
        lastSuccessAt = prefs.getLong("lastSuccessAt", 0);
    }

    public JSONObject startPairing() throws Exception {
        ensureBackground();
        long requestGeneration;
        synchronized (this) {
            // A new generation cancels any poll or earlier pairing still running.
            requestGeneration = ++generation;
            mode = "PAIRING";
            lastError = null;
        }
        try {
            JSONObject response = post(new JSONObject().put("action", "start"), null);
            String deviceId = uuid(response, "deviceId");
            String token = text(response, "token", MAX_TEXT);
            String code = text(response, "code", 64);
            long expiresAt = positiveLong(response, "expiresAt");
            synchronized (this) {
                // If disconnectLocal or another pairing ran during the request, the result is
                // dropped. fail then ignores the error, because the generation no longer matches.
                if (generation != requestGeneration) throw new IOException("pairing cancelled");
                String encrypted = encrypt(token);
                // commit writes synchronously and reports failure, so pairing never reports
                // success without saved state.
                if (!prefs.edit()
                        .putString("deviceId", deviceId)
                        .putString("code", code)
                        .putLong("expiresAt", expiresAt)
                        .putString("token", encrypted)
                        .putBoolean("active", true)
                        .putBoolean("paired", false)
                        .commit()) {
                    throw new IOException("Could not save pairing");
                }
                mode = "UNPAIRED";
                lastError = null;
                lastSuccessAt = System.currentTimeMillis();
                prefs.edit().putLong("lastSuccessAt", lastSuccessAt)
                    .remove("lastError").commit();
                // The returned object leaves out the token, which is kept only in encrypted form.
                return new JSONObject()
                    .put("deviceId", deviceId).put("code", code).put("expiresAt", expiresAt);
            }
        } catch (Exception error) {
            fail(requestGeneration, error);
            throw error;
        }
    }

    public JSONObject pollOnce() throws Exception {
        ensureBackground();
        long requestGeneration;
        String deviceId;
        String token;
        synchronized (this) {
            // Polling captures the generation without bumping it. Pairing or a disconnect cancels
            // a poll, but two polls do not cancel each other.
            requestGeneration = generation;
            if (!prefs.getBoolean("active", false)) throw new IllegalStateException("not connected");
            deviceId = requireUuid(prefs.getString("deviceId", null), "deviceId");
            // Decryption fails with IOException when no token is stored.
            token = decrypt(prefs.getString("token", null));
        }
        try {
            JSONObject response = post(pollBody(deviceId), token);
            // The backend must echo the same device id, and an unpaired response must carry no
            // commands.
            if (!deviceId.equals(uuid(response, "deviceId"))) throw new IOException("wrong device response");
            Object pairedValue = response.opt("paired");
            if (!(pairedValue instanceof Boolean)) throw new IOException("invalid paired state");
            boolean paired = (Boolean) pairedValue;
            JSONArray commands = response.optJSONArray("commands");
            if (commands == null || commands.length() > MAX_COMMANDS) throw new IOException("invalid command list");
            if (!paired && commands.length() != 0) throw new IOException("commands before pairing");

            if (paired) {
                // Blocks until controls.apply has run on the main thread; a cancellation thrown
                // there reaches this thread through onMain.
                onMain(() -> {
                    synchronized (this) {
                        if (generation != requestGeneration || !prefs.getBoolean("active", false)) {
                            throw new IOException("poll cancelled");
                        }
                        controls.apply(deviceId,
                            response.optJSONObject("parentSettings"),
                            response.optJSONObject("choreDecision"));
                        return null;
                    }
                });
            }
            for (int index = 0; index < commands.length(); index++) {
                JSONObject command = commands.optJSONObject(index);
                // Each command must be a bonus or remove for this device, with positive seconds no
                // larger than RemoteBonus.MAX_AWARD_SECONDS.
                if (command == null || (!"bonus".equals(command.optString("type")) && !"remove".equals(command.optString("type")))) throw new IOException("invalid command");
                String commandId = uuid(command, "commandId");
                if (!deviceId.equals(uuid(command, "deviceId"))) throw new IOException("wrong command device");
                long seconds = positiveLong(command, "seconds");
                if (seconds > RemoteBonus.MAX_AWARD_SECONDS) throw new IOException("bonus too large");
                String status = text(command, "status", 32);
                // Only pending commands are applied and acknowledged; other statuses are validated
                // and then skipped.
                if ("pending".equals(status)) {
                    long applied;
                    // The cancellation check and the ledger change share one lock, so a disconnect
                    // cannot slip in between them.
                    synchronized (this) {
                        if (generation != requestGeneration || !prefs.getBoolean("active", false)) {
                            throw new IOException("poll cancelled");
                        }
                        applied = "remove".equals(command.optString("type"))
                            ? RemoteBonus.remove(ledger, deviceId, deviceId, commandId, seconds)
                            : RemoteBonus.apply(ledger, deviceId, deviceId, commandId, seconds);
                    }
                    // The ack reports the amount RemoteBonus returned, not the requested seconds.
                    JSONObject ack = post(new JSONObject()
                        .put("action", "ack")
                        .put("protocolVersion", 2)
                        .put("commandId", commandId)
                        .put("appliedSeconds", applied), token);
                    // The receipt must echo the command id, status applied and the same seconds,
                    // or the whole poll fails.
                    if (!commandId.equals(uuid(ack, "commandId"))
                        || !"applied".equals(ack.optString("status"))
                        || nonnegativeLong(ack, "appliedSeconds") != applied) {
                        throw new IOException("invalid receipt acknowledgement");
                    }
                }
            }
            // A second poll sends a fresh balance that includes the commands just applied; its
            // response is not used.
            if (paired) post(pollBody(deviceId), token);
            if (paired) {
                // Assumes the application context is an EjuuApp.
                LearningHistory history = ((EjuuApp) context).learningHistory();
                JSONArray events = history.pendingBatch(deviceId);
                if (events.length() > 0) {
                    JSONObject ack = post(new JSONObject()
                        .put("action", "history").put("events", events), token);
                    synchronized (this) {
                        if (generation != requestGeneration || !prefs.getBoolean("active", false)) {
                            throw new IOException("poll cancelled");
                        }
                        // Marks as sent only the events the backend lists as accepted; a missing
                        // accepted array throws and fails the poll.
                        history.acknowledge(deviceId, ack.getJSONArray("accepted"));
                    }
                }
            }
            synchronized (this) {
                // Success is recorded only while this poll is still current.
                if (generation != requestGeneration) throw new IOException("poll cancelled");
                lastSuccessAt = System.currentTimeMillis();
                lastError = null;
                mode = paired ? "PAIRED" : "UNPAIRED";
                prefs.edit()
                    .putBoolean("paired", paired)
                    .putLong("lastSuccessAt", lastSuccessAt)
                    .remove("lastError").commit();
                return response;
            }
        } catch (Exception error) {
            fail(requestGeneration, error);
            throw error;
        }
    }

    /**
     * Clears local pairing state without contacting the backend. The generation bump makes
     * in-flight requests stop at their next check.
     */
    public synchronized void disconnectLocal() {
        generation++;
        if (!prefs.edit()
                .remove("deviceId")
                .remove("code")
                .remove("expiresAt")
                .remove("token")
                .remove("lastError")
                .putBoolean("paired", false)
                .putBoolean("active", false)
                .commit()) {
            throw new IllegalStateException("Could not save disconnect");
        }
        mode = "DISCONNECTED";
        lastError = null;
    }

    public synchronized Status status() {
        boolean active = prefs.getBoolean("active", false);
        boolean paired = prefs.getBoolean("paired", false);
        // While active, the mode comes from the persisted flags; otherwise from memory, which is
        // DISCONNECTED, PAIRING or ERROR. Code and expiry are shown only before pairing completes.
        return new Status(
            active ? (paired ? "PAIRED" : "UNPAIRED") : mode,
            active ? prefs.getString("deviceId", null) : null,
            active && !paired ? prefs.getString("code", null) : null,
            active && !paired ? prefs.getLong("expiresAt", 0) : 0,
            lastSuccessAt,
            lastError);
    }

    /**
     * Callers must be off the main thread, because onMain waits for a task posted there. Ledger
     * figures are read under the ledger's lock so balance and report match.
     */
    private JSONObject pollBody(String deviceId) throws Exception {
        JSONObject parentControls = onMain(() -> controls.report(deviceId));
        synchronized (ledger) {
            LedgerReport report = new LedgerReport(ledger);
            return new JSONObject()
                .put("action", "poll")
                .put("protocolVersion", 3)
                .put("reportedSeconds", ledger.balance())
                .put("report", new JSONObject()
                    .put("coverage", "local_ledger_lifetime")
                    .put("since", JSONObject.NULL)
                    .put("learningEarnedSeconds", report.learningEarnedSeconds)
                    .put("parentAddedSeconds", report.parentAddedSeconds)
                    .put("playUsedSeconds", report.playUsedSeconds)
                    .put("parentRemovedSeconds", report.parentRemovedSeconds)
                    .put("otherEarnedSeconds", report.otherEarnedSeconds)
                    .put("completedLearningCount", JSONObject.NULL))
                .put("parentControls", parentControls);
        }
    }

    /**
     * Runs work on the main looper and blocks the caller until it finishes, rethrowing the task's
     * own exception instead of the wrapper.
     */
    private <T> T onMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        main.post(task);
        try {
            return task.get();
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw error;
        }
    }

    /**
     * Accepts zero; only Integer or Long pass, so a JSON value such as 5.0 is rejected.
     */
    private static long nonnegativeLong(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IOException("invalid " + key);
        long result = ((Number) value).longValue();
        if (result < 0) throw new IOException("invalid " + key);
        return result;
    }

    private void ensureBackground() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("network on main thread");
        }
    }

    /**
     * Only the current generation may set ERROR, so a cancelled request cannot overwrite a newer
     * state.
     */
    private synchronized void fail(long requestGeneration, Exception error) {
        if (generation == requestGeneration) {
            mode = "ERROR";
            lastError = error.getClass().getSimpleName();
            prefs.edit().putString("lastError", lastError).commit();
        }
    }

    private JSONObject post(JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
            new URL(System.getProperty("ejuu.endpoint", ENDPOINT)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The start request is sent without a token; every later request carries it as a
            // bearer token.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            int status = connection.getResponseCode();
            // For non-2xx statuses the error stream is read and bounded, then discarded, and the
            // status code is thrown.
            try (InputStream in = status < 200 || status >= 300
                    ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) throw new IOException("empty response");
                byte[] response = readBounded(in);
                if (status < 200 || status >= 300) {
                    throw new IOException("backend HTTP " + status);
                }
                return new JSONObject(new String(response, StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in 4 KB reads; sixteen full reads reach exactly 65536 and pass, and a seventeenth
     * makes 69632 and throws.
     */
    private static byte[] readBounded(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        int total = 0;
        while ((count = in.read(buffer)) != -1) {
            total += count;
            if (total > MAX_RESPONSE) throw new IOException("response too large");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * The cipher chooses a fresh IV each time. The stored form is base64 IV, a dot, then base64
     * ciphertext with the GCM tag appended by doFinal.
     */
    private String encrypt(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return b64(cipher.getIV()) + "." +
            b64(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
    }

    private String decrypt(String value) throws Exception {
        if (value == null || value.length() > MAX_TEXT) throw new IOException("missing token");
        // A limit of -1 keeps trailing empty parts, so a value ending in a dot still splits into
        // two parts.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 2) throw new IOException("bad token");
        byte[] iv = Base64.getDecoder().decode(parts[0]);
        if (iv.length != 12) throw new IOException("bad token");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is checked in doFinal, so altered ciphertext or the wrong key fails
        // instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])),
            StandardCharsets.UTF_8);
    }

    /**
     * The key is created on first use under KEY_ALIAS and reused afterwards, for AES-GCM without
     * padding.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    private static String b64(byte[] value) { return Base64.getEncoder().encodeToString(value); }

    private static String text(JSONObject object, String key, int max) throws IOException {
        Object value = object.opt(key);
        // Rejects non-strings, including numbers, and empty strings or ones longer than max
        // characters.
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > max) {
            throw new IOException("invalid " + key);
        }
        return (String) value;
    }

    private static long positiveLong(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("invalid " + key);
        }
        long result = ((Number) value).longValue();
        // Rejects zero and negatives; like nonnegativeLong, only Integer or Long values pass.
        if (result <= 0) throw new IOException("invalid " + key);
        return result;
    }

    private static String uuid(JSONObject object, String key) throws IOException {
        return requireUuid(text(object, key, 64), key);
    }

    /**
     * Requires the canonical lowercase form: uppercase hex or a short form such as 1-1-1-1-1
     * parses but does not round-trip, so it is rejected.
     */
    private static String requireUuid(String value, String key) throws IOException {
        try {
            if (value == null || !UUID.fromString(value).toString().equals(value)) throw new Exception();
        } catch (Exception error) {
            throw new IOException("invalid " + key);
        }
        return value;
    }

    /**
     * Immutable snapshot returned by status(); code and expiresAt are null and 0 once paired or
     * inactive.
     */
    public static final class Status {
        public final String mode;
        public final String deviceId;
        public final String code;
        public final long expiresAt;
        public final long lastSuccessAt;
        public final String error;

        private Status(String mode, String deviceId, String code, long expiresAt,
                long lastSuccessAt, String error) {
            this.mode = mode;
            this.deviceId = deviceId;
            this.code = code;
            this.expiresAt = expiresAt;
            this.lastSuccessAt = lastSuccessAt;
            this.error = error;
        }
    }
}
