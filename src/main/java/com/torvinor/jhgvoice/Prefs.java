/*
 * Holds the two selectable model descriptions plus typed getters and setters over one
 * SharedPreferences file, with defaults applied in the getters. modelFile places models in a
 * models directory in app storage, which ModelDownloader writes to and modelPresent checks.
 */
package com.torvinor.jhgvoice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

// The model list is short: one accurate and one fast model.
final class Prefs {
    private Prefs() {}

    /**
     * size and sha256 are the expected byte count and the lower-case hex digest that a finished
     * download is checked against.
     */
    static final class ModelInfo {
        final String key, label, file, sha256;
        final long size;

        ModelInfo(String key, String label, String file, long size, String sha256) {
            this.key = key;
            this.label = label;
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
        }

        /**
         * The file name is appended directly to the base, so a base must end with a slash.
         */
        String url() {
            // The base can point at another server, one on this machine for instance.
            return System.getProperty("jhgvoice.model.base",
                    "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/") + file;
        }
    }

    static final ModelInfo TURBO = new ModelInfo("turbo",
            "Nauwkeurig — large-v3-turbo (574 MB)", "ggml-large-v3-turbo-q5_0.bin", 574041195L,
            "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2");

    static final ModelInfo SMALL = new ModelInfo("small",
            "Snel — small (190 MB)", "ggml-small-q5_1.bin", 190085487L,
            "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb");

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("jhgvoice", 0);
    }

    static ModelInfo model(Context c) {
        // Any stored value other than "small", including no value at all, selects TURBO.
        return "small".equals(sp(c).getString("model", "turbo")) ? SMALL : TURBO;
    }

    static void setModel(Context c, ModelInfo m) {
        sp(c).edit().putString("model", m.key).apply();
    }

    static String lang(Context c) {
        return sp(c).getString("lang", "nl");          // nl | en
    }

    static void setLang(Context c, String lang) {
        sp(c).edit().putString("lang", lang).apply();
    }

    static int silenceMs(Context c) {
        return sp(c).getInt("silence_ms", 1500);
    }

    static void setSilenceMs(Context c, int ms) {
        sp(c).edit().putInt("silence_ms", ms).apply();
    }

    static boolean cues(Context c) {
        return sp(c).getBoolean("cues", true);
    }

    static void setCues(Context c, boolean on) {
        sp(c).edit().putBoolean("cues", on).apply();
    }

    static File modelDir(Context c) {
        File d = new File(c.getFilesDir(), "models");
        // mkdirs runs on every call, so the directory exists before a file in it is written.
        d.mkdirs();
        return d;
    }

    static File modelFile(Context c, ModelInfo m) {
        return new File(modelDir(c), m.file);
    }

    static boolean modelPresent(Context c, ModelInfo m) {
        // Only the length is compared here; the digest is checked during the download.
        File f = modelFile(c, m);
        return f.isFile() && f.length() == m.size;
    }

    // Available cores minus two, clamped to 2..6.
    static int threads() {
        // For example, 8 cores give 6, 4 cores give 2, and 12 cores give 10, which is capped at 6.
        return Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() - 2));
    }
}
