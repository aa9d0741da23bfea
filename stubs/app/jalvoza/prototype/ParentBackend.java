package app.jalvoza.prototype;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the parents' server: a small HTTP server on 127.0.0.1 that keeps its state in
 * memory and answers the actions ParentConnection posts (start, poll, ack, history). Its public
 * methods are the parent's side, for runs and tests: pair with the code the tablet shows, queue a
 * bonus or remove command, set settings, decide a pending chore, and read the latest report and
 * the history. Point the app at it with the system property ejuu.endpoint = endpoint().
 */
public final class ParentBackend implements AutoCloseable {
    private final HttpServer server;
    private final long codeLifetimeMs;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();

    private static final class Device {
        final String id, token, code;
        final long expiresAt;
        boolean paired;
        final List<JSONObject> commands = new ArrayList<>();
        final Map<String, JSONObject> history = new LinkedHashMap<>();
        JSONObject report, settings, chore;
        long revision, localGeneration;

        Device(String id, String token, String code, long expiresAt) {
            this.id = id; this.token = token; this.code = code; this.expiresAt = expiresAt;
        }
    }

    /** Thrown to answer with an HTTP error status. */
    private static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    public ParentBackend() throws IOException { this(Duration.ofMinutes(10)); }

    /** A pairing code expires this long after the tablet asks for it. */
    public ParentBackend(Duration codeLifetime) throws IOException {
        codeLifetimeMs = codeLifetime.toMillis();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/functions/v1/ejuu-device";
    }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refused(405, "POST only");
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) { reply = answer(body, authorization); }
        } catch (Refused refused) {
            status = refused.status;
            reply = error(refused.getMessage());
        } catch (JSONException bad) {
            status = 400;
            reply = error("bad request: " + bad.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); }
        catch (JSONException e) { return new JSONObject(); }
    }

    private JSONObject answer(JSONObject body, String authorization) throws Refused, JSONException {
        String action = body.optString("action");
        if ("start".equals(action)) {
            Device device = new Device(UUID.randomUUID().toString(), UUID.randomUUID() + "." + random.nextLong(),
                    String.format(Locale.US, "%06d", random.nextInt(1_000_000)),
                    System.currentTimeMillis() + codeLifetimeMs);
            devices.put(device.id, device);
            return new JSONObject().put("deviceId", device.id).put("token", device.token)
                    .put("code", device.code).put("expiresAt", device.expiresAt);
        }
        Device device = null;
        for (Device each : devices.values()) {
            if (("Bearer " + each.token).equals(authorization)) device = each;
        }
        if (device == null) throw new Refused(401, "unknown token");
        switch (action) {
            case "poll": {
                device.report = body;
                JSONArray commands = new JSONArray();
                if (device.paired) for (JSONObject command : device.commands) commands.put(command);
                JSONObject reply = new JSONObject().put("deviceId", device.id)
                        .put("paired", device.paired).put("commands", commands);
                if (device.settings != null) {
                    reply.put("parentSettings", new JSONObject().put("revision", device.revision)
                            .put("localGeneration", device.localGeneration).put("settings", device.settings));
                }
                if (device.chore != null) reply.put("choreDecision", device.chore);
                return reply;
            }
            case "ack": {
                String id = body.getString("commandId");
                if (!device.commands.removeIf(command -> id.equals(command.optString("commandId")))) {
                    throw new Refused(404, "no such pending command");
                }
                return new JSONObject().put("commandId", id).put("status", "applied")
                        .put("appliedSeconds", body.getLong("appliedSeconds"));
            }
            case "history": {
                JSONArray events = body.getJSONArray("events"), accepted = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    device.history.put(event.getString("attemptId"), event);
                    accepted.put(new JSONObject().put("attemptId", event.getString("attemptId"))
                            .put("revision", event.getLong("revision")));
                }
                return new JSONObject().put("accepted", accepted);
            }
            default:
                throw new Refused(400, "unknown action");
        }
    }

    private Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) throw new IllegalArgumentException("unknown tablet");
        return device;
    }

    // ---- The parent's side ----

    /** Pairs the tablet showing this code; returns its device id. An expired code is refused. */
    public synchronized String pair(String code) {
        for (Device device : devices.values()) {
            if (!device.paired && device.code.equals(code)) {
                if (System.currentTimeMillis() >= device.expiresAt) throw new IllegalStateException("code expired");
                device.paired = true;
                return device.id;
            }
        }
        throw new IllegalArgumentException("unknown code");
    }

    /** Queues a "bonus" or "remove" command of whole seconds; returns its command id. */
    public String queue(String deviceId, String type, long seconds) throws JSONException {
        return queue(deviceId, new JSONObject().put("type", type).put("seconds", seconds));
    }

    /**
     * Queues a command as given, filling in a new commandId and this tablet's deviceId where it
     * names none: a parent's phone that resends a command gives its commandId again.
     */
    public synchronized String queue(String deviceId, JSONObject command) throws JSONException {
        Device device = device(deviceId);
        if (!command.has("commandId")) command.put("commandId", UUID.randomUUID().toString());
        if (!command.has("deviceId")) command.put("deviceId", deviceId);
        device.commands.add(command.put("status", "pending"));
        return command.getString("commandId");
    }

    public synchronized int pendingCommands(String deviceId) { return device(deviceId).commands.size(); }

    /**
     * Sets the six settings as a new revision, echoing the local generation of the latest report:
     * the tablet applies them only if no local edit came after the report the parent saw.
     */
    public synchronized long setSettings(String deviceId, JSONObject settings) {
        Device device = device(deviceId);
        device.settings = settings;
        device.localGeneration = device.report == null ? 0
                : device.report.optJSONObject("parentControls").optLong("localGeneration");
        return ++device.revision;
    }

    /** Approves or declines the chore the latest report says is waiting. */
    public synchronized void decideChore(String deviceId, boolean approve) throws JSONException {
        Device device = device(deviceId);
        JSONObject chore = device.report == null ? null
                : device.report.getJSONObject("parentControls").optJSONObject("pendingChore");
        if (chore == null) throw new IllegalStateException("no chore waiting");
        device.chore = new JSONObject().put("id", chore.getString("id")).put("approve", approve);
    }

    public synchronized JSONObject latestReport(String deviceId) { return device(deviceId).report; }

    public synchronized List<JSONObject> history(String deviceId) {
        return new ArrayList<>(device(deviceId).history.values());
    }
}
