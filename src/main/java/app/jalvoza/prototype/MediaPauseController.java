/*
 * Sends media pause key presses on a dedicated worker thread and retries while the system still
 * reports music playing. update() records the wanted state, bumps a generation counter and posts
 * one task. Every queued task compares its token with generation, so work from an earlier call
 * stops at its next check. When time has run out, the first attempt briefly holds audio focus and
 * plays a short tone before pausing. close() invalidates pending work, frees focus and the tone,
 * then stops the thread.
 */
package app.jalvoza.prototype;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

final class MediaPauseController {
    private final AudioManager audio;
    private final HandlerThread thread = new HandlerThread("Ejuu-media");
    private final Handler worker;

    /**
     * Last arguments given to update, compared there so repeated calls with the same pair do
     * nothing.
     */
    private boolean desired;
    private boolean exhausted;
    /**
     * Volatile because update and close write it on the caller's thread while worker tasks read
     * it.
     */
    private volatile int generation;
    private AudioFocusRequest focus;
    private ToneGenerator tone;
    volatile long requests;
    volatile String status = "idle";

    MediaPauseController(Context context) {
        audio = context.getSystemService(AudioManager.class);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    void update(boolean pause, boolean atZero) {
        if (desired == pause && exhausted == atZero) return;
        desired = pause;
        exhausted = atZero;
        int token = ++generation;
        // Dropping queued work also drops any pending timed focus release, which is why the new
        // task calls releaseFocus first.
        worker.removeCallbacksAndMessages(null);
        worker.post(() -> {
            // Runs before the token check, so even a superseded task still frees the tone and
            // focus left by the previous generation.
            releaseFocus();
            if (token != generation) return;
            if (pause) attempt(token, 0, atZero);
            else status = "idle";
        });
    }

    private void attempt(int token, int attempt, boolean atZero) {
        if (token != generation) return;
        try {
            // Only the first attempt can play the tone; retries always pass atZero as false.
            if (attempt == 0 && atZero) {
                // Briefly take audio focus and play a short tone when time runs out.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                    .setOnAudioFocusChangeListener(change -> {}, worker)
                    .build();
                // Queued before the request, so focus and the tone are released about 300 ms later
                // even if the request or tone creation throws.
                worker.postDelayed(this::releaseFocus, 300);
                int result = audio.requestAudioFocus(focus);
                Log.i("EjuuGuard", "Expiry audio focus result=" + result);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Volume 25 on ToneGenerator's 0 to 100 scale.
                    tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 25);
                    tone.startTone(ToneGenerator.TONE_PROP_ACK, 120);
                }
            }
            if (token != generation) return;
            // A down event followed by an up event makes one complete press of the pause key.
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
            requests++;
            status = "pause requested";
            Log.i("EjuuGuard", "Bounded media pause attempt=" + (attempt + 1));
        } catch (RuntimeException error) {
            status = "media request failed";
            Log.e("EjuuGuard", "Media request failed", error);
        }
        // After 1.5 s, stop if music is no longer active; otherwise press again. A failed status
        // check still leads to a retry.
        worker.postDelayed(() -> {
            if (token != generation) return;
            try {
                if (!audio.isMusicActive()) {
                    status = "no active audio reported";
                    return;
                }
            } catch (RuntimeException ignored) {
                status = "audio status unavailable";
            }
            // Attempts 0, 1 and 2 give at most three presses, about 3 s apart in total.
            if (attempt < 2) attempt(token, attempt + 1, false);
            else {
                status = "audio check inconclusive after 3 attempts";
                Log.w("EjuuGuard", status);
            }
        }, 1500);
    }

    /**
     * Called only from worker-thread tasks, so tone and focus are not shared across threads here.
     */
    private void releaseFocus() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
        if (focus != null) {
            try { audio.abandonAudioFocusRequest(focus); }
            catch (RuntimeException error) { Log.w("EjuuGuard", "Focus release failed", error); }
            focus = null;
        }
    }

    void close() {
        // Makes any task that is running or still queued fail its token check.
        generation++;
        worker.removeCallbacksAndMessages(null);
        worker.post(() -> {
            releaseFocus();
            thread.quitSafely();
        });
    }
}
