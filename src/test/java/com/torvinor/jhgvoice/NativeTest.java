/*
 * Exercises the native bridge directly: the visualiser that turns a 2048-sample frame into 64
 * level bars, and model loading and transcription. The visualiser keeps state between calls, and
 * vizReset clears it. A load records the loaded path, while a failed load clears it, after which
 * transcription returns null.
 */
package com.torvinor.jhgvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void barsFollowTheNewestSamplesAndResetClearsThem() {
        Native.vizReset();
        assertArrayEquals(new float[64], Native.viz(new float[2048]), 0f);

        float[] frame = new float[2048];
        // Only the newest 1024 samples carry a sine of amplitude 0.5; the older 1024 stay zero.
        for (int i = 1024; i < 2048; i++) frame[i] = (float) (0.5 * Math.sin(i * 0.3));
        float[] bars = Native.viz(frame);
        assertEquals(64, bars.length);
        assertEquals(0f, bars[31], 0f);          // older half silent
        // Bars 0 to 31 follow the older half of the frame and bars 32 to 63 the newer half, so the
        // boundary falls between bars 31 and 32.
        assertEquals(1f, bars[32], 0f);          // newest half loud, capped at 1
        assertTrue(Native.viz(new float[2048])[63] > 0f);   // bars fall back, not at once

        Native.vizReset();
        assertArrayEquals(new float[64], Native.viz(new float[2048]), 0f);
    }

    @Test
    public void recognitionRunsOnTheLoadedModel() throws Exception {
        File model = File.createTempFile("ggml", ".bin");
        Files.write(model.toPath(), new byte[]{0x6c, 0x6d, 0x67, 0x67});
        File other = File.createTempFile("other", ".bin");

        // An empty string signals a successful load; a failed load returns a non-empty message.
        assertEquals("", Native.load(model.getPath(), 2));
        assertEquals(model.getPath(), Native.loadedPath());
        assertEquals("go forward ten meters",
                Native.transcribe(DictationServiceTest.goForward(), "en").trim());

        // A file without the magic fails to load and clears the loaded path, so transcription then
        // returns null.
        assertNotEquals("", Native.load(other.getPath(), 2));
        assertEquals("", Native.loadedPath());
        assertNull(Native.transcribe(new float[16000], "en"));
    }
}
