/*
 * Runs one dictation at a time as a microphone foreground service, and each toggle intent either
 * starts a recording or asks the running one to stop. startDictation checks permission and model,
 * opens the recorder, plays the start cue, ducks other audio and starts loading the model on one
 * thread while a second thread runs record. When record returns, that worker restores audio, plays
 * the stop cue, waits for the load and transcribes. It hands the text to deliver, which inserts it
 * through the accessibility service or falls back to the clipboard. The static state is shared
 * across threads, and finishService resets it to IDLE before tearing the service down.
 */
package com.torvinor.jhgvoice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

/**
 * The dictation state machine. Push-to-talk: start on a tap, stop on a second tap or
 * when speech has ended. The mic is released as soon as recording stops.
 */
public final class DictationService extends Service {

    static final String ACTION_TOGGLE = "com.torvinor.jhgvoice.TOGGLE";

    /**
     * Moves IDLE to RECORDING in startDictation, RECORDING to TRANSCRIBING after record returns,
     * and back to IDLE in finishService.
     */
    static final int IDLE = 0, RECORDING = 1, TRANSCRIBING = 2;
    static volatile int state;
    /**
     * Last outcome message, written from the worker thread and static so it outlives the service
     * instance.
     */
    static volatile String lastResult = "";

    private static final String TAG = "JHGVoice";
    private static final int RATE = 16000;
    private static final int MAX_SECONDS = 300;
    /**
     * Samples per read, 512 / 16000 = 32 ms of audio per block.
     */
    private static final int READ = 512;
    // Length of the rolling frame fed to the bar visualizer, in samples.
    private static final int VIZ_N = 2048;
    // A tap that never turns into speech is abandoned after this long, so a stray tap
    // cannot leave the overlay and microphone lingering until the long hard cap.
    private static final int NO_SPEECH_MS = 10_000;

    /**
     * Toasts and teardown are posted here so they run on the main thread, not on the dictation
     * worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread by a second tap and polled by the record loop on the worker thread,
     * hence volatile.
     */
    private volatile boolean stopRequested;
    private AudioManager audio;
    private AudioFocusRequest focus;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is shown on every start command, because a service started with
        // startForegroundService must call startForeground; the text follows the current state.
        String notice = state == TRANSCRIBING ? "Bezig met herkennen…" : "Luistert…";
        if (!goForeground(notice)) { stopSelf(); return START_NOT_STICKY; }
        // While TRANSCRIBING, a tap only refreshes the notification and starts nothing.
        if (state == RECORDING) stopRequested = true;          // second tap ends the recording
        else if (state == IDLE) startDictation();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    // ---- foreground notification (status + settings + stop) ----

    private boolean goForeground(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
                "dictation", "Dicteren", NotificationManager.IMPORTANCE_LOW));

        // Request codes 0 and 2 keep these two pending intents distinct, although their intents
        // are identical.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent settings = PendingIntent.getActivity(this, 2,
                new Intent(this, SettingsActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Stop sends the same toggle action, so it ends a recording through onStartCommand like a
        // second tap.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, DictationService.class).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE);

        Notification n = new Notification.Builder(this, "dictation")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("JHG Voice")
                .setContentText(text)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Instellingen", settings).build())
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .setOngoing(true)
                .build();
        try {
            // Reusing id 1 means each later call replaces the text of the same notification.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            return true;
        } catch (RuntimeException e) {
            // The microphone service type can be refused; report it and let the caller stop.
            Log.w(TAG, "startForeground", e);
            toast("JHG Voice kan de microfoon nu niet gebruiken. Open de app eenmaal.");
            return false;
        }
    }

    private void toast(String msg) {
        main.post(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    /**
     * Null when the accessibility service is not running; every caller checks for that.
     */
    private static VoiceAccessibilityService accessibilityService() {
        return VoiceAccessibilityService.instance;
    }

    // ---- the dictation sequence ----

    @SuppressWarnings("MissingPermission")
    private void startDictation() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, point the user to the settings instead of crashing.
            toast("Microfoontoestemming ontbreekt. Open instellingen via de melding.");
            finishService(); return;
        }
        Prefs.ModelInfo model = Prefs.model(this);
        if (!Prefs.modelPresent(this, model)) {
            toast("Spraakmodel nog niet gedownload. Open instellingen via de melding.");
            finishService(); return;
        }

        // At least 64000 bytes of buffer, or more if the device asks for it.
        int minBuf = AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        AudioRecord rec;
        try {
            // Float PCM at 16 kHz mono from the voice-recognition source, the format record and
            // the transcriber work on.
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                    Math.max(minBuf, 64000));
        } catch (RuntimeException e) {
            toast("Microfoon: " + e.getMessage()); finishService(); return;
        }
        // The constructor can return an unusable recorder without throwing, so it is released
        // here.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release(); toast("Microfoon niet beschikbaar."); finishService(); return;
        }

        // stopRequested is cleared so a stop left over from an earlier session cannot end this one
        // at once.
        state = RECORDING;
        stopRequested = false;
        Cue.play(this, Cue.START);
        duck();
        // Clears visualizer state before the first frame of this recording.
        Native.vizReset();
        VoiceAccessibilityService svc = accessibilityService();
        if (svc != null) svc.showOverlay();

        // Load the model in parallel with recording, so the user need not wait before speaking.
        final String modelPath = Prefs.modelFile(this, model).getPath();
        // A one-element array lets the lambda hand back its result; the join below makes the write
        // visible to the worker.
        final String[] loadError = new String[1];
        final Thread loader = new Thread(() -> {
            loadError[0] = Native.load(modelPath, Prefs.threads());
        }, "model-load");
        loader.start();
        // Read on the main thread before the worker starts, like the other settings.
        final String lang = Prefs.lang(this);
        // Read once per dictation, so a change in Settings applies to the next one.
        final int endSilenceMs = Prefs.silenceMs(this);

        new Thread(() -> {
            // Blocks until an end condition is met; the recorder is already stopped and released
            // when it returns.
            float[] pcm = record(rec, endSilenceMs);
            unduck();
            Cue.play(this, Cue.STOP);
            VoiceAccessibilityService svcAfterRecording = accessibilityService();
            // No confirmed speech or under 0.3 s of audio: the overlay is hidden here because the
            // later hide is never reached.
            if (pcm == null) {
                if (svcAfterRecording != null) svcAfterRecording.hideOverlay();
                lastResult = "Geen spraak gehoord.";
                toast(lastResult);
                finishService(); return;
            }

            // From here a tap only updates the notification, since onStartCommand ignores
            // TRANSCRIBING.
            state = TRANSCRIBING;
            goForeground("Bezig met herkennen…");
            if (svcAfterRecording != null) svcAfterRecording.setNote("Bezig met herkennen…");

            // If interrupted, it goes on with whatever loadError holds at that moment.
            try { loader.join(); } catch (InterruptedException ignored) {}
            String text = null;
            // A non-empty load error skips transcription and leaves text null, so nothing is
            // delivered.
            if (loadError[0] != null && !loadError[0].isEmpty()) {
                lastResult = "Model laden mislukt: " + loadError[0];
                toast(lastResult);
            } else {
                text = Native.transcribe(pcm, lang);
                // Null means failure; empty or blank text instead gets the "no text" message
                // below, without a toast.
                if (text == null) { lastResult = "Herkennen mislukt."; toast(lastResult); }
            }

            VoiceAccessibilityService svcAfterRecognition = accessibilityService();
            if (svcAfterRecognition != null) svcAfterRecognition.hideOverlay();
            // Text is trimmed before delivery, so surrounding whitespace never reaches the target
            // field.
            if (text != null && !text.trim().isEmpty()) {
                deliver(text.trim());
            } else if (text != null) {
                lastResult = "Geen tekst herkend.";
            }
            finishService();
        }, "dictation").start();
    }

    /** Records until the second tap, the hard cap, the end of confirmed speech, or the
     *  no-speech timeout. Always stops and releases the recorder. Returns the PCM, or null
     *  if no speech was confirmed or too little audio was captured. */
    private float[] record(AudioRecord rec, int endSilenceMs) {
        // 8 s upfront; grows by doubling if a long dictation needs more.
        float[] buf = new float[RATE * 8];
        // Number of valid samples in buf; anything past it is unused capacity.
        int n = 0;
        float[] read = new float[READ];
        float[] viz = new float[VIZ_N];   // rolling frame; newest samples at the end
        boolean speechStarted = false;
        int speechRun = 0;                // consecutive loud blocks (breath vs word)
        int silentMs = 0;
        int elapsedMs = 0;
        float noise = -1f;                // adaptive ambient-level floor; -1 = not seen yet
        try {
            rec.startRecording();
            while (!stopRequested && elapsedMs < MAX_SECONDS * 1000) {
                int k = rec.read(read, 0, READ, AudioRecord.READ_BLOCKING);
                // A read error ends the recording instead of spinning the loop.
                if (k <= 0) break;
                // One doubling always suffices because k is at most 512; reaching the 300 s cap
                // takes 128000 growing to 8192000 samples in six doublings.
                if (n + k > buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                System.arraycopy(read, 0, buf, n, k);
                n += k;

                // Waves follow what is actually being heard: keep the newest VIZ_N samples.
                int keep = VIZ_N - k;
                // Shifts the frame left by k and appends the new block; with a full read keep =
                // 2048 - 512 = 1536.
                System.arraycopy(viz, k, viz, 0, keep);
                System.arraycopy(read, 0, viz, keep, k);
                VoiceAccessibilityService svc = accessibilityService();
                if (svc != null) svc.setLevels(Native.viz(viz));

                double acc = 0;
                for (int i = 0; i < k; i++) acc += read[i] * read[i];
                // k is positive here, so the division is defined.
                float level = (float) Math.sqrt(acc / k);   // RMS of this block
                // Integer milliseconds: a full block is 32 ms, and a short read of 100 samples
                // counts as 6 ms.
                int blockMs = k * 1000 / RATE;
                elapsedMs += blockMs;

                // Measure speech against the ambient level, not a fixed one. The floor
                // tracks downward instantly and upward slowly, so speech that is already
                // running cannot drag it up quickly.
                if (noise < 0 || level < noise) noise = level;
                else noise = 0.998f * noise + 0.002f * level;
                // With a floor of 0.005, speech needs RMS above max(0.012, 0.02) = 0.02 and counts
                // as quiet below max(0.006, 0.0125) = 0.0125; the gap keeps the state from
                // flickering.
                float onLevel = Math.max(0.012f, noise * 4f);
                float offLevel = Math.max(0.006f, noise * 2.5f);
                if (level > onLevel) {
                    speechRun++;
                    // Two consecutive loud blocks is about 64 ms.
                    if (speechRun >= 2) speechStarted = true;   // two loud blocks = speech
                } else speechRun = 0;
                if (speechStarted) {
                    // Any block above offLevel resets the count; with endSilenceMs at 1500, about
                    // 47 consecutive quiet 32 ms blocks end the take.
                    silentMs = level < offLevel ? silentMs + blockMs : 0;
                    if (silentMs >= endSilenceMs) break;        // utterance is over
                } else if (elapsedMs >= NO_SPEECH_MS) {
                    break;                                      // tap was not speech
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "record", e);
        } finally {
            // stop can throw if recording never started; release still runs.
            try { rec.stop(); } catch (RuntimeException ignored) {}
            rec.release();
        }
        // Confirmed speech or nothing: an unconfirmed take is noise, and too little
        // audio is a misfire.
        if (!speechStarted || n < RATE * 3 / 10) return null;
        // Returns only the filled part of the growable buffer.
        return Arrays.copyOf(buf, n);
    }

    /** Delivery with the clipboard fallback: never a silent failure. */
    private void deliver(String text) {
        VoiceAccessibilityService svc = accessibilityService();
        // insert gives a label for how the text went in, or null when it could not insert; null
        // sends the text to the clipboard.
        String how = svc != null ? svc.insert(text) : null;
        if (how == null) {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("JHG Voice", text));
            how = "klembord";
            toast(svc == null
                    ? "Op het klembord (toegankelijkheid staat uit): " + text
                    : "Geen tekstveld gevonden; staat op het klembord: " + text);
        }
        lastResult = text + "  (" + how + ")";
    }

    @SuppressWarnings("deprecation")
    private void duck() {
        audio = getSystemService(AudioManager.class);
        // Transient may-duck asks other audio to lower its volume rather than stop; focus changes
        // during dictation are ignored.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(ch -> { })
                .build();
        audio.requestAudioFocus(focus);
    }

    @SuppressWarnings("deprecation")
    private void unduck() {
        // Clearing focus makes a repeated call do nothing.
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        focus = null;
    }

    private void finishService() {
        // Written at once on the calling thread, so a tap after this point starts a fresh
        // dictation instead of being taken as a stop.
        state = IDLE;
        main.post(() -> {
            // A second tap can arrive between the IDLE write (above, on a worker thread) and
            // this post running: starting a fresh dictation on it, then posting this stopSelf,
            // would kill that new recording's service. Only tear down if still truly idle.
            if (state != IDLE) return;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }
}
