/*
 * Turns a completed attempt's JSON into a size-bounded history event and stores it in a
 * LearningHistoryQueue under the device id, attempt id and revision for later upload. pendingBatch
 * reads queued payloads for one device as a JSONArray. acknowledge passes each receipt's attempt
 * id and revision back to the queue. record never throws; a failure instead leaves a message in a
 * separate preferences file, which error() returns.
 */
package app.jalvoza.prototype;

import android.content.Context;
import android.content.SharedPreferences;

import app.jalvoza.core.LearningHistoryQueue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local completion history queued for upload. */
public final class LearningHistory {
    private final LearningHistoryQueue queue;
    private final SharedPreferences health;

    public LearningHistory(Context context) throws IOException {
        queue = new LearningHistoryQueue(new File(context.getFilesDir(), "learning-history"));
        health = context.getSharedPreferences("ejuu-history-health", Context.MODE_PRIVATE);
    }

    /**
     * An absent or empty historyDevice returns early, without queuing an event or recording an
     * error.
     */
    public void record(JSONObject completed, String outcome, long creditedSeconds) {
        try {
            String deviceId = completed.optString("historyDevice", "");
            if (deviceId.isEmpty()) return;
            boolean research = "Research".equals(completed.optString("subject"));
            // Research attempts carry no questions, so their counts are zero and their
            // question-only fields are JSON null.
            int questionTotal = research ? 0 : completed.getJSONArray("questions").length();
            int answered = research ? 0 : completed.optInt("index");
            JSONObject missed = completed.optJSONObject("missed");
            int mistakes = 0;
            if (missed != null) {
                // Only indices below the answered count are counted. For example, answered 8 with
                // missed keys "1", "4" and "9" gives 2 mistakes, so firstTryCorrect is 6.
                for (int index = 0; index < answered; index++) {
                    if (missed.has(Integer.toString(index))) mistakes++;
                }
            }
            // grade is read with opt, so an absent grade becomes null, and org.json's put drops a
            // null value, so the key is left out. A missing stage becomes 0, while a missing
            // startedAt or completedAt is sent as an explicit JSON null.
            JSONObject event = new JSONObject()
                    .put("attemptId", completed.getString("id"))
                    .put("revision", completed.getLong("historyRevision"))
                    .put("subject", completed.getString("subject"))
                    .put("grade", research ? JSONObject.NULL : completed.opt("grade"))
                    .put("level", research ? JSONObject.NULL : completed.getInt("level"))
                    .put("stage", research ? JSONObject.NULL : completed.optInt("stage"))
                    .put("challengeKey", completed.getString(research ? "key" : "progressKey"))
                    .put("status", outcome)
                    .put("startedAt", completed.has("startedAt")
                            ? completed.getLong("startedAt") : JSONObject.NULL)
                    .put("updatedAt", completed.getLong("historyUpdatedAt"))
                    .put("completedAt", completed.has("completedAt")
                            ? completed.getLong("completedAt") : JSONObject.NULL)
                    .put("answeredCount", answered)
                    .put("totalQuestions", questionTotal)
                    .put("firstTryCorrect", research ? JSONObject.NULL : answered - mistakes)
                    .put("totalAnswerAttempts", completed.optInt("answerAttempts"))
                    .put("creditedSeconds", creditedSeconds);
            // Prompt and answer text is added only for content version 1; any other version sends
            // counts alone.
            if (completed.optInt("historyContentVersion", 0) == 1) {
                if (research) {
                    String prompt = completed.getString("prompt");
                    bounded(prompt, 1000);
                    event.put("challengePrompt", prompt);
                } else {
                    JSONArray sourceQuestions = completed.getJSONArray("questions");
                    JSONArray questions = new JSONArray();
                    // The 10-question limit is checked before any question is copied.
                    if (sourceQuestions.length() > 10) throw new IOException("Too many history questions");
                    for (int index = 0; index < sourceQuestions.length(); index++) {
                        JSONObject source = sourceQuestions.getJSONObject(index);
                        String prompt = source.getString("prompt");
                        // correct is an index into choices; an index out of range throws, and this
                        // event is dropped.
                        String answer = source.getJSONArray("choices")
                                .getString(source.getInt("correct"));
                        bounded(prompt, 1000);
                        bounded(answer, 300);
                        questions.put(new JSONObject()
                                .put("prompt", prompt)
                                .put("correctAnswer", answer));
                    }
                    event.put("questions", questions);
                }
            }
            // The limit is measured in UTF-8 bytes of the final text, so characters outside ASCII
            // count for more than one byte each.
            if (event.toString().getBytes(StandardCharsets.UTF_8).length > 23000) {
                throw new IOException("History content too large");
            }
            queue.put(deviceId, completed.getString("id"), completed.getLong("historyRevision"),
                    event.toString());
        } catch (Exception failed) {
            // Any failure, including one from the queue, lands here. The message is committed
            // synchronously, nothing is queued for this attempt, and entries already in the queue
            // are not touched.
            health.edit().putString("error",
                    "Learning history could not be saved. Existing pending records are preserved.")
                    .commit();
        }
    }

    public JSONArray pendingBatch(String deviceId) throws Exception {
        JSONArray batch = new JSONArray();
        // Each payload is parsed back into an object; a payload that fails to parse throws for the
        // whole batch.
        for (LearningHistoryQueue.Entry entry : queue.batch(deviceId, 25, 30_000)) {
            batch.put(new JSONObject(entry.payload));
        }
        return batch;
    }

    private static void bounded(String value, int maximum) throws IOException {
        // String.length counts UTF-16 units, so an empty value or one over the limit rejects the
        // whole event.
        if (value.isEmpty() || value.length() > maximum) {
            throw new IOException("Invalid authored history content");
        }
    }

    public void acknowledge(String deviceId, JSONArray accepted) throws Exception {
        // This check rejects the receipt before anything is acknowledged; the cap of 25 equals the
        // batch size passed to queue.batch.
        if (accepted == null || accepted.length() > 25) throw new IOException("Invalid history receipt");
        for (int index = 0; index < accepted.length(); index++) {
            JSONObject receipt = accepted.getJSONObject(index);
            // A malformed receipt throws only after the earlier entries in the array have already
            // been acknowledged.
            queue.acknowledge(deviceId, receipt.getString("attemptId"), receipt.getLong("revision"));
        }
    }

    /**
     * Returns null until some record call has failed.
     */
    public String error() {
        return health.getString("error", null);
    }
}
