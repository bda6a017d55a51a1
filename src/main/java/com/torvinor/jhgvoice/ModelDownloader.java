/*
 * Downloads a speech model into app storage on one background thread and publishes progress in
 * static volatile fields that other threads poll. start refuses a second concurrent run. fetch
 * retries attemptOnce up to MAX_ATTEMPTS times with growing pauses, and each attempt resumes from
 * the bytes already in the .part file. verify checks the length and the running digest, fetch then
 * renames the file, and the outcome becomes status before onFinished is posted to the main thread.
 */
package com.torvinor.jhgvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

// Downloads the Whisper model on a background thread. Bytes accumulate in <name>.part so
// an interrupted download continues where it stopped, and the SHA-256 is computed over
// every byte exactly once, in the same blocks that read or write it, so no second read
// pass is needed for verification.
final class ModelDownloader {
    private ModelDownloader() {}

    /**
     * These are written by the download thread and read elsewhere without locks. done is the byte
     * count in the .part file so far, and total is the expected size.
     */
    static volatile boolean running;
    static volatile boolean verifying;
    static volatile long done;
    static volatile long total;
    static volatile String status = "";

    /**
     * synchronized plus the running check allow one download at a time. A call made while one runs
     * returns at once, and its onFinished never runs.
     */
    static synchronized void start(Context ctx, Prefs.ModelInfo info, Runnable onFinished) {
        if (running) return;
        running = true;
        verifying = false;
        done = 0;
        total = info.size;
        status = "Downloaden…";
        final Context app = ctx.getApplicationContext();
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result;
            try {
                result = fetch(app, info);
            } catch (Exception e) {
                result = dutchFail(done, info.size, e.getMessage());
            }
            status = result;
            running = false;
            h.post(onFinished);
        }, "model-download").start();
    }

    /**
     * Any non-empty status other than the success and in-progress texts counts as failed. For
     * example, "Download mislukt: …" starts with "Download " but not with "Downloaden", so it
     * qualifies.
     */
    static boolean failed() {
        return !status.isEmpty() && !status.equals("Klaar.") && !status.startsWith("Downloaden");
    }

    static final int MAX_ATTEMPTS = 5;

    private static String fetch(Context ctx, Prefs.ModelInfo info) throws Exception {
        File dst = Prefs.modelFile(ctx, info);
        File part = new File(dst.getPath() + ".part");
        int attempt = 0;
        String reason = "";
        while (attempt < MAX_ATTEMPTS) {
            // The shift is 1000 << (attempt - 1), so the pause is 1 s before the second attempt,
            // then 2, 4 and 8 s.
            if (attempt > 0) Thread.sleep(1000L << Math.min(attempt - 1, 4));
            attempt++;
            try {
                if (attemptOnce(info, part)) {
                    return part.renameTo(dst)
                            ? "Klaar."
                            : "Kon modelbestand niet opslaan. Klik op Opnieuw proberen om verder te gaan.";
                }
            } catch (Exception e) {
                // A failed attempt, including a digest mismatch thrown by verify, is recorded and
                // the loop retries. The last reason is returned once the attempts run out.
                reason = dutchFail(done, info.size, e.getMessage());
                status = reason;
            }
        }
        return reason.isEmpty()
                ? "Download mislukt. Klik op Opnieuw proberen om verder te gaan." : reason;
    }

    private static boolean attemptOnce(Prefs.ModelInfo info, File part) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Bytes already in the .part file are hashed first, so the digest covers the whole file
        // once the rest is appended. An oversized .part is deleted and have stays 0.
        long have = 0;
        if (part.exists()) {
            if (part.length() > info.size) {
                part.delete();
            } else {
                try (FileInputStream in = new FileInputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        md.update(buf, 0, n);
                        have += n;
                    }
                }
            }
        }
        done = have;
        if (have == info.size) return verify(info, part, md);
        if (have > info.size) {
            part.delete();
            md.reset();
            done = 0;
            have = 0;
        }
        final String url = info.url();
        HttpURLConnection c = open(url, have);
        int code = c.getResponseCode();
        if (code == 416 && have == info.size) {
            c.disconnect();
            return verify(info, part, md);
        }
        // A 200 reply to a ranged request carries the whole file from byte 0. The partial file and
        // digest are therefore discarded, and the request is repeated without Range.
        if (code == 200 && have > 0) {
            c.disconnect();
            part.delete();
            md.reset();
            done = 0;
            c = open(url, 0);
            code = c.getResponseCode();
            have = 0;
        }
        if (code != 200 && code != 206) {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             FileOutputStream out = new FileOutputStream(part, have > 0)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while (true) {
                try {
                    n = in.read(buf);
                    if (n < 0) break;
                } catch (IOException e) {
                    // A connection error after the last byte counts as end of stream.
                    if (done >= info.size && isEofLike(e)) break;
                    throw e;
                }
                if (n == 0) continue;
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                done += n;
            }
            out.flush();
        } finally {
            c.disconnect();
        }
        // A short stream leaves the .part in place. Its "onderbroken" message makes dutchFail
        // report a broken connection with the partial file kept.
        if (done != info.size) {
            throw new IOException("onderbroken (" + done + " van " + info.size + " bytes)");
        }
        return verify(info, part, md);
    }

    // Redirects are followed by hand so the Range header survives the hop.
    private static HttpURLConnection open(String url, long offset) throws Exception {
        // At most six requests are made. A 3xx reply with a Location is followed, with a relative
        // location resolved against the current URL, and any other status is returned for the
        // caller to judge.
        for (int hops = 0; hops < 6; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(false);
            // Identity encoding keeps the transferred bytes equal to the file's bytes, so the
            // Range offset and the expected size count the same bytes.
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("User-Agent", "JHG-Voice/0.1.1");
            if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = c.getResponseCode();
            if (code < 300 || code >= 400) {
                return c;
            }
            String loc = c.getHeaderField("Location");
            c.disconnect();
            if (loc == null) throw new IOException("redirect zonder adres");
            url = new URL(new URL(url), loc).toString();
        }
        throw new IOException("te veel redirects");
    }

    /**
     * md must already have been fed every byte of f in order. On a digest mismatch the file is
     * deleted and done is reset, so the next attempt starts from zero; verifying stays true
     * throughout the check.
     */
    private static boolean verify(Prefs.ModelInfo info, File f, MessageDigest md) throws Exception {
        verifying = true;
        try {
            if (f.length() != info.size) {
                throw new IOException("onderbroken (" + f.length() + " van " + info.size + " bytes)");
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02x", b));
            if (!hex.toString().equals(info.sha256)) {
                f.delete();
                done = 0;
                throw new IOException("controlegetal klopt niet");
            }
        } finally {
            verifying = false;
        }
        return true;
    }

    /**
     * Walks the cause chain looking for message fragments typical of a closed connection. A null
     * message becomes the text "null" and matches none of them.
     */
    private static boolean isEofLike(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            String m = String.valueOf(c.getMessage()).toLowerCase(Locale.US);
            if (m.contains("peer") || m.contains("reset") || m.contains("eof")
                    || m.contains("end of stream") || m.contains("broken pipe")
                    || m.contains("close_notify") || m.contains("disconnected")) return true;
        }
        return false;
    }

    /**
     * Connection-type messages (the isEofLike fragments plus "onderbroken" and timeout wordings)
     * yield a progress text in decimal megabytes: 287000000 of 574041195 bytes reads as 287 of 574
     * MB. Any other message is quoted inside a generic failure text.
     */
    private static String dutchFail(long d, long t, String msg) {
        msg = msg == null ? "" : msg;
        String m = msg.toLowerCase(Locale.US);
        boolean conn = m.contains("peer") || m.contains("reset") || m.contains("eof")
                || m.contains("end of stream") || m.contains("broken pipe")
                || m.contains("close_notify") || m.contains("disconnected")
                || m.contains("onderbroken") || m.contains("timeout")
                || m.contains("timed out") || m.contains("time-out");
        if (conn) {
            return "Verbinding verbroken na " + (d / 1_000_000) + " van " + (t / 1_000_000)
                    + " MB. Klik op Opnieuw proberen om verder te gaan"
                    + " (het binnengehaalde stuk blijft bewaard).";
        }
        return "Download mislukt: " + msg + ". Klik op Opnieuw proberen om verder te gaan.";
    }
}
