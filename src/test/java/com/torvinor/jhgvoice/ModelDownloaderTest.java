/*
 * Runs the model downloader against a loopback server that serves 300,000 seeded random bytes,
 * covering fresh, resumed and restarted downloads and a checksum failure. The downloader works in
 * the background and reports through its static running flag and status text, which the tests
 * poll. A partial download sits beside the model file with a .part suffix. Every successful case
 * must end with the full bytes in place and no part file left.
 */
package com.torvinor.jhgvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] data = new byte[300_000];
    private final Prefs.ModelInfo info;
    private final File part;
    private final ModelServer server;

    public ModelDownloaderTest() throws Exception {
        // A fixed seed makes the data, and so its SHA-256, the same on every run.
        new Random(7).nextBytes(data);
        StringBuilder hex = new StringBuilder();
        // Writing each digest byte as two lowercase hex digits gives the 64-character checksum the
        // model info carries.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        info = new Prefs.ModelInfo("test", "Test", "ggml-test.bin", data.length, hex.toString());
        part = new File(Prefs.modelFile(app, info).getPath() + ".part");
        server = new ModelServer(data);
    }

    @After
    public void tearDown() {
        server.close();
        ModelDownloader.status = "";
    }

    static void download(Application app, Prefs.ModelInfo info) throws InterruptedException {
        ModelDownloader.start(app, info, () -> { });
        // Polls up to 3000 rounds of 10 ms, about 30 s, until the background download stops.
        for (int i = 0; i < 3000 && ModelDownloader.running; i++) Thread.sleep(10);
        assertFalse(ModelDownloader.running);
    }

    private void assertComplete() throws Exception {
        assertEquals("Klaar.", ModelDownloader.status);
        assertTrue(Prefs.modelPresent(app, info));
        assertArrayEquals(data, Files.readAllBytes(Prefs.modelFile(app, info).toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void freshDownloadEndsInPlace() throws Exception {
        download(app, info);
        assertComplete();
        // A single request with no Range header, since there was no part file to resume.
        assertEquals(List.of(""), server.ranges);
    }

    @Test
    public void interruptedDownloadResumesThroughRelativeRedirect() throws Exception {
        // A 100,000-byte part file makes the downloader ask only for the rest, starting at that
        // offset.
        Files.write(part.toPath(), Arrays.copyOf(data, 100_000));
        server.pointAt("moved");
        download(app, info);
        assertComplete();
        // One ranged request from 100000. It reached the data only after /moved/ answered with a
        // relative redirect to /files/.
        assertEquals(List.of("bytes=100000-"), server.ranges);
    }

    @Test
    public void serverIgnoringRangeIsReadFromTheStart() throws Exception {
        Files.write(part.toPath(), Arrays.copyOf(data, 100_000));
        server.ignoreRange = true;
        download(app, info);
        assertComplete();
        // The first ranged request gets a full 200 body. The downloader then asks again without
        // Range and still ends with the exact bytes.
        assertEquals(List.of("bytes=100000-", ""), server.ranges);
    }

    @Test
    public void wrongChecksumFailsAndDropsThePart() throws Exception {
        Prefs.ModelInfo wrong = new Prefs.ModelInfo("test", "Test", "ggml-test.bin", data.length,
                info.sha256.replace(info.sha256.charAt(0), info.sha256.charAt(0) == '0' ? '1' : '0'));
        download(app, wrong);
        assertTrue(ModelDownloader.failed());
        assertTrue(ModelDownloader.status, ModelDownloader.status.contains("controlegetal klopt niet"));
        assertFalse(part.exists());
        assertFalse(Prefs.modelPresent(app, info));
    }
}
