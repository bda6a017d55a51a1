/*
 * Drives the dictation service end to end under Robolectric. A fake microphone feeds a recording,
 * and the service is started from the same intent the launcher activity sends. Each test then
 * polls the service's static state until it is idle again and checks where the text went. Focus,
 * the accessibility instance and the service's result are all statics, so they are reset after
 * every test to keep one test from leaking into the next. Placing the model file with or without
 * its magic decides between a real recognition and a load failure.
 */
package com.torvinor.jhgvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DictationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowFocus.focused = null;
        VoiceAccessibilityService.instance = null;
        // state and lastResult are static. Without this reset, the next test's awaitIdle could
        // pass at once or read a stale result.
        DictationService.state = DictationService.IDLE;
        DictationService.lastResult = "";
    }

    /** "go forward ten meters", 16 kHz mono, as floats. */
    static float[] goForward() throws Exception {
        // The file holds 16-bit little-endian samples. Each short is scaled by 1/32768 into [-1,
        // 1), so 16384 becomes 0.5.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(
                Paths.get("/usr/share/pocketsphinx/test/data/goforward.raw"))).order(ByteOrder.LITTLE_ENDIAN);
        float[] f = new float[b.remaining() / 2];
        for (int i = 0; i < f.length; i++) f[i] = b.getShort() / 32768f;
        return f;
    }

    /** A file of the chosen model's size at its place; a whisper model starts with the ggml magic. */
    static void placeModel(Application app, boolean ggml) throws Exception {
        // Writes at the path of the currently chosen model and stretches the file to that model's
        // declared size. With ggml false the file is all zeros, which modelWithoutMagicFailsToLoad
        // relies on.
        try (RandomAccessFile f = new RandomAccessFile(Prefs.modelFile(app, Prefs.model(app)), "rw")) {
            if (ggml) f.write(new byte[]{0x6c, 0x6d, 0x67, 0x67});
            f.setLength(Prefs.model(app).size);
        }
    }

    /** The microphone: the sound, then silence; an endless one repeats the sound instead. */
    private final class Mic implements ShadowAudioRecord.AudioRecordSource {
        final float[] sound;
        final boolean endless;
        /**
         * Holds every read until start() has idled the main looper, so no audio is consumed before
         * the overlay is up.
         */
        final CountDownLatch open = new CountDownLatch(1);
        /**
         * Samples handed out so far. It is volatile because the recording thread writes it while
         * the test thread polls it.
         */
        volatile int served;
        /**
         * Set once any visualiser bar has been seen above zero during a read.
         */
        volatile boolean barsShown;

        Mic(float[] sound, boolean endless) {
            this.sound = sound;
            this.endless = endless;
        }

        @Override public int readInFloatArray(float[] a, int off, int n, boolean blocking) {
            try {
                open.await();
                // A short pause per read paces an endless source, so served grows at a bounded
                // rate while the test waits to send the second toggle.
                if (endless) Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupted wait ends the read with no samples.
                return 0;
            }
            for (int i = 0; i < n; i++, served++) {
                // A finite source plays the sound once, then zeros: with 10 sound samples, served
                // index 12 reads 0f. An endless source wraps, using served modulo the sound
                // length.
                a[off + i] = endless ? sound[served % sound.length] : served < sound.length ? sound[served] : 0f;
            }
            for (View v : overlay()) {
                if (!(v instanceof VizView)) continue;
                // Reads the private levels array of any VizView in the overlay. A positive level
                // seen while audio is read shows that the bars reacted to the sound.
                for (float l : (float[]) ReflectionHelpers.getField(v, "levels")) barsShown |= l > 0;
            }
            return n;
        }
    }

    private java.util.List<View> overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    /** Sends TOGGLE as LaunchActivity does, lets the overlay appear, then opens the microphone. */
    private ServiceController<DictationService> start(Mic mic) {
        ShadowAudioRecord.setSource(mic);
        // Launching the activity only records the TOGGLE intent it sends. The service is then
        // built from that exact intent, so the test follows the real path.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent toggle = shadowOf(app).getNextStartedService();
        ServiceController<DictationService> c =
                Robolectric.buildService(DictationService.class, toggle).create().startCommand(0, 1);
        // Runs main-looper work posted by onStartCommand, such as adding the overlay, before any
        // audio flows.
        shadowOf(Looper.getMainLooper()).idle();
        mic.open.countDown();
        return c;
    }

    private void awaitIdle() throws InterruptedException {
        // Polls up to 3000 rounds of 10 ms, about 30 s, idling the main looper each round so that
        // posted results can move the state on.
        for (int i = 0; i < 3000 && DictationService.state != DictationService.IDLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle lets work posted after the final state change run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DictationService.IDLE, DictationService.state);
    }

    private void ready(boolean ggml) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Prefs.setLang(app, "en");
        placeModel(app, ggml);
    }

    @Test
    public void speechLandsInTheFocusedField() throws Exception {
        ready(true);
        // Connecting the accessibility service sets its static instance, which is how the
        // dictation reaches the focused field instead of the clipboard.
        Robolectric.setupService(VoiceAccessibilityService.class).onServiceConnected();
        AccessibilityNodeInfo field = ShadowFocus.focusField("", 0, 0);
        Mic mic = new Mic(goForward(), false);
        start(mic);
        awaitIdle();
        assertEquals("go forward ten meters", field.getText().toString());
        // The result carries the marker (veld) after two spaces, telling field delivery apart from
        // the (klembord) clipboard case below.
        assertEquals("go forward ten meters  (veld)", DictationService.lastResult);
        assertTrue(mic.barsShown);
        // The bars view is gone from the overlay once dictation has ended.
        assertTrue(overlay().stream().noneMatch(v -> v instanceof VizView));
    }

    @Test
    public void secondToggleEndsRecordingAndTextGoesToClipboardWithoutAccessibility() throws Exception {
        ready(true);
        Mic mic = new Mic(goForward(), true);
        ServiceController<DictationService> service = start(mic);
        while (mic.served < mic.sound.length) Thread.sleep(10);
        // The loop above waits until the whole sound has been read once. This second start command
        // then acts as the second tap and stops a recording that already holds the full phrase.
        service.startCommand(0, 2);
        awaitIdle();
        assertTrue(mic.served < 2 * mic.sound.length);   // ended by the tap, not by the cap
        assertTrue(DictationService.lastResult, DictationService.lastResult.startsWith("go forward ten meters"));
        assertTrue(DictationService.lastResult.endsWith("(klembord)"));
        assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString().startsWith("go forward"));
    }

    @Test
    public void silenceGivesNoSpeech() throws Exception {
        ready(false);   // the model is never reached
        // An empty finite sound makes the microphone yield only zeros, so recording ends without
        // speech.
        start(new Mic(new float[0], false));
        awaitIdle();
        assertEquals("Geen spraak gehoord.", DictationService.lastResult);
    }

    @Test
    public void modelWithoutMagicFailsToLoad() throws Exception {
        ready(false);
        // Real speech reaches the model, but its file lacks the magic, so loading fails and the
        // error text becomes the result.
        start(new Mic(goForward(), false));
        awaitIdle();
        assertTrue(DictationService.lastResult, DictationService.lastResult.startsWith("Model laden mislukt: "));
    }

    @Test
    public void refusesWithoutPermissionOrModel() {
        // Both permission and model are missing here. The permission toast is the one shown, so
        // that check is made first.
        Robolectric.buildService(DictationService.class, new Intent(DictationService.ACTION_TOGGLE))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Microfoontoestemming ontbreekt."));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildService(DictationService.class, new Intent(DictationService.ACTION_TOGGLE))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Once permission is granted, the missing model is the next refusal, and the state never
        // leaves idle.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Spraakmodel nog niet gedownload."));
        assertEquals(DictationService.IDLE, DictationService.state);
    }
}
