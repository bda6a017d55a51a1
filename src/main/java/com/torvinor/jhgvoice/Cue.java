/*
 * Builds a short two-tone confirmation sound in memory and plays it once on its own thread, so it
 * never touches the microphone path. play checks the cue preference and renders 16-bit mono
 * samples with render. It then hands them to a static AudioTrack, which is filled completely
 * before playback starts and released after the tone's length has passed.
 */
package com.torvinor.jhgvoice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Short audible "now recording" / "done" confirmation, independent of the microphone.
 * The tone is generated in-process and played through a static AudioTrack.
 */
final class Cue {

    /**
     * Used both to generate the samples and to configure the track, so the two always agree on
     * pitch and duration.
     */
    private static final int RATE = 16000;
    private static final float PEAK = 0.22f;     // below full scale, even with VOLUME
    private static final float VOLUME = 0.55f;

    /**
     * render treats any value other than START as STOP.
     */
    static final int START = 1;                  // ascending: dictation opens
    static final int STOP = 2;                   // descending: dictation closes

    private Cue() {}

    /** Plays the cue on a background thread, unless cues are turned off. */
    static void play(Context ctx, int kind) {
        if (!Prefs.cues(ctx)) return;
        // Rendered on the caller's thread, before the playback thread starts.
        short[] pcm = render(kind);
        new Thread(() -> {
            try {
                // Static mode with a buffer of exactly two bytes per 16-bit sample, so the whole
                // cue fits in the single write below.
                AudioTrack t = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setBufferSizeInBytes(pcm.length * 2)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();
                // A static track must hold its data before play is called.
                t.write(pcm, 0, pcm.length);
                t.play();
                // Both cues come to 1840 samples, so this waits 1840 * 1000 / 16000 = 115 ms plus
                // a 30 ms margin before releasing the track.
                Thread.sleep(pcm.length * 1000L / RATE + 30);
                t.release();
            } catch (Exception ignored) {
                // a cue that cannot play must never break dictation
            }
        }, "jhg-voice-cue").start();
    }

    /** Sine tones with a short linear fade at every segment edge, so the cue never
     *  clicks. START rises, STOP falls. */
    static short[] render(int kind) {
        // Each row is {frequency in Hz, duration in seconds}.
        float[][] seg = kind == START
                ? new float[][]{{880, 0.045f}, {1174, 0.070f}}   // up
                : new float[][]{{1046, 0.040f}, {698, 0.075f}};  // down
        int[] len = new int[seg.length];
        int total = 0;
        for (int s = 0; s < seg.length; s++) {
            // Durations are rounded to whole samples, for example 0.045 s * 16000 = 720 samples.
            len[s] = Math.round(seg[s][1] * RATE);
            total += len[s];
        }
        short[] out = new short[total];
        int n = 0;
        for (int s = 0; s < seg.length; s++) {
            float freq = seg[s][0];
            int length = len[s];
            // Fades take an eighth of the segment, 90 samples for 720, and at least 1 sample so
            // the division below never divides by zero.
            int ramp = Math.max(1, length / 8);
            for (int i = 0; i < length; i++) {
                // The envelope rises from 0 over the first ramp samples and falls to exactly 0 at
                // the last sample, so adjacent segments meet at silence.
                float env = i < ramp ? (float) i / ramp
                          : i + ramp >= length ? (float) (length - 1 - i) / ramp : 1f;
                // Phase restarts at zero in every segment, which the zero envelope at the edges
                // hides.
                double phase = i * freq * 2.0 * Math.PI / RATE;
                // The peak is 0.22 * 0.55 * 32767, about 3965, well under full scale.
                int v = Math.round((float) Math.sin(phase) * PEAK * VOLUME * env * Short.MAX_VALUE);
                out[n++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
        }
        return out;
    }
}
