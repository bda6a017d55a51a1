/*
 * Builds a single scrolling setup screen in code, with numbered sections for microphone
 * permission, accessibility, model choice and download, language, silence timeout, sounds and a
 * test field. Each control writes its choice straight to Prefs. refresh re-reads permission state,
 * Prefs, the downloader's static progress fields and DictationService's static state to update
 * labels and buttons. It runs every 500 ms while the activity is resumed, after a permission reply
 * and when a download finishes, so the screen follows work done on other threads.
 */
package com.torvinor.jhgvoice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SettingsActivity extends Activity {
    private static final int ORANGE = Color.rgb(0xf7, 0x93, 0x1a);
    private static final int OK = Color.rgb(0x4c, 0xaf, 0x50);

    private LinearLayout col;
    private TextView micStatus, a11yStatus, modelStatus, silenceLabel, lastResult;
    private ProgressBar progress;
    private Button micBtn, downloadBtn, testBtn;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so refresh repeats every 500 ms until onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            main.postDelayed(this, 500);
        }
    };

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.5, 20 becomes 50.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(24), dp(20), dp(40));
        scroll.addView(col);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText("JHG Voice");
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(ORANGE);
        col.addView(title);
        text("Dubbel-druk de zijtoets, praat, en de tekst komt in het veld waar je typt."
                + " Stoppen: nog een keer dubbel drukken, of even stil zijn."
                + " Alles blijft op je telefoon.");
        text("Na de setup start en stopt het app-icoon het dictaat, net als de zijtoets."
                + " Dit scherm open je daarna via de melding (Instellingen) of de knop op"
                + " de balk tijdens het opnemen.");

        heading("1. Microfoon");
        micStatus = text("");
        // From API 33 the notification permission is requested together with the microphone. Both
        // requests use code 1, which onRequestPermissionsResult does not inspect.
        micBtn = button("Toestaan", v -> {
            if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 1);
            else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        });

        heading("2. Toegankelijkheid (tekst invoegen + visualizer)");
        a11yStatus = text("");
        text("Instellingen > Toegankelijkheid > Geïnstalleerde apps > JHG Voice > aan.");
        button("Open toegankelijkheid", v ->
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        text("Kun je de schakelaar niet aanzetten (‘beperkte instelling’)?"
                + " Open App-info, tik rechtsboven op ⋮ > Beperkte instellingen toestaan,"
                + " en probeer opnieuw.");
        button("App-info", v ->
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))));

        heading("3. Spraakmodel");
        RadioGroup models = new RadioGroup(this);
        for (Prefs.ModelInfo m : new Prefs.ModelInfo[]{Prefs.TURBO, Prefs.SMALL}) {
            RadioButton rb = new RadioButton(this);
            rb.setText(m.label);
            // The fixed ids 101 and 102 tie each radio button to a model, so the initial check and
            // the listener can map between them.
            rb.setId(m == Prefs.TURBO ? 101 : 102);
            models.addView(rb);
        }
        models.check(Prefs.model(this) == Prefs.TURBO ? 101 : 102);
        // The listener is attached after the initial check, so restoring the stored choice does
        // not write it back.
        models.setOnCheckedChangeListener((g, c) -> {
            Prefs.setModel(this, c == 101 ? Prefs.TURBO : Prefs.SMALL);
            refresh();
        });
        col.addView(models);
        modelStatus = text("");
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        col.addView(progress);
        downloadBtn = button("Downloaden", v ->
                ModelDownloader.start(this, Prefs.model(this), this::refresh));
        text("Eenmalig, liefst via wifi. Daarna werkt JHG Voice offline.");

        heading("4. Taal");
        RadioGroup langs = new RadioGroup(this);
        langs.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton nl = new RadioButton(this);
        nl.setText("Nederlands");
        nl.setId(201);
        RadioButton en = new RadioButton(this);
        en.setText("English");
        en.setId(202);
        langs.addView(nl);
        langs.addView(en);
        langs.check("en".equals(Prefs.lang(this)) ? 202 : 201);
        langs.setOnCheckedChangeListener((g, c) ->
                Prefs.setLang(this, c == 202 ? "en" : "nl"));
        col.addView(langs);

        heading("5. Stoppen na stilte");
        silenceLabel = text("");
        SeekBar silence = new SeekBar(this);
        silence.setMax(35);                       // 0.5 .. 4.0 s in 0.1 s steps
        // Maps the stored milliseconds to a step: 1500 ms gives (1500 - 500) / 100 = 10, and
        // values outside 500..4000 are clamped to 0 or 35. This runs before the listener is
        // attached.
        silence.setProgress(Math.max(0, Math.min(35, (Prefs.silenceMs(this) - 500) / 100)));
        silence.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user moves are saved, as 500 + p * 100 ms, so step 10 stores 1500. refresh
                // then updates the seconds label.
                if (user) Prefs.setSilenceMs(SettingsActivity.this, 500 + p * 100);
                refresh();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(silence);

        heading("6. Geluid");
        CheckBox cues = new CheckBox(this);
        cues.setText("Korte geluiden bij start en stop");
        cues.setChecked(Prefs.cues(this));
        cues.setOnCheckedChangeListener((c, on) -> Prefs.setCues(this, on));
        col.addView(cues);

        heading("7. Zijtoets instellen");
        text("Instellingen > Geavanceerde functies > Zijtoets > Dubbel drukken"
                + " > aan > App openen > kies ‘JHG Voice’.");
        text("Ingedrukt houden kan op Samsung alleen Bixby of het uit-menu zijn; daarom"
                + " dubbel drukken.");

        heading("8. Proberen");
        EditText test = new EditText(this);
        test.setHint("Tik hier, dan op Start");
        test.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        col.addView(test);
        // Toggles dictation by sending ACTION_TOGGLE to DictationService as a foreground service
        // start.
        testBtn = button("Start / stop dictaat", v ->
                startForegroundService(new Intent(this, DictationService.class)
                        .setAction(DictationService.ACTION_TOGGLE)));
        lastResult = text("");
    }

    /**
     * The tick starts when the activity resumes and is removed on pause, so polling stops while
     * the activity is in the background.
     */
    @Override protected void onResume() { super.onResume(); main.post(tick); }
    @Override protected void onPause() { super.onPause(); main.removeCallbacks(tick); }
    /**
     * Refreshes on any permission reply, whatever was granted.
     */
    @Override public void onRequestPermissionsResult(int r, String[] p, int[] g) { refresh(); }

    private TextView heading(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(18), 0, dp(4));
        col.addView(t);
        return t;
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(14);
        t.setPadding(0, dp(2), 0, dp(2));
        col.addView(t);
        return t;
    }

    private Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        col.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    /**
     * Prefixes a check or cross mark and colors the line green or orange depending on ok.
     */
    private void status(TextView t, boolean ok, String good, String bad) {
        t.setText((ok ? "✓ " : "✗ ") + (ok ? good : bad));
        t.setTextColor(ok ? OK : ORANGE);
    }

    /**
     * Runs only on the main thread: from the tick, the listeners and the posted download callback.
     * It reads static fields written by other threads.
     */
    private void refresh() {
        boolean mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        status(micStatus, mic, "Toegestaan", "Nog niet toegestaan");
        micBtn.setVisibility(mic ? View.GONE : View.VISIBLE);

        boolean a11y = VoiceAccessibilityService.isEnabled(this);
        status(a11yStatus, a11y, "Aan", "Uit — zonder dit komt de tekst op het klembord");

        Prefs.ModelInfo m = Prefs.model(this);
        boolean present = Prefs.modelPresent(this, m);
        if (ModelDownloader.running) {
            // total is at least 1, so the permille division cannot divide by zero; 287 MB of 574
            // MB gives 500 on the 0..1000 bar. Megabytes here are 2^20 bytes, so 574041195 bytes
            // shows as 547.
            long d = ModelDownloader.done, t = Math.max(1, ModelDownloader.total);
            modelStatus.setText(ModelDownloader.verifying ? "Controleren…"
                    : String.format("Downloaden… %d / %d MB", d >> 20, t >> 20));
            modelStatus.setTextColor(ORANGE);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress((int) (d * 1000 / t));
            downloadBtn.setEnabled(false);
        } else {
            progress.setVisibility(present ? View.GONE : View.VISIBLE);
            progress.setProgress(present ? 1000 : 0);
            // The last downloader status, such as a failure text, is appended to the
            // not-downloaded message, but not once the model is present.
            String sub = ModelDownloader.status.isEmpty() || present ? "" : " " + ModelDownloader.status;
            status(modelStatus, present, "Klaar om te dicteren", "Nog niet gedownload." + sub);
            downloadBtn.setVisibility(present ? View.GONE : View.VISIBLE);
            downloadBtn.setEnabled(true);
            // After a failed run, the same button is labeled as a retry, matching the retry
            // wording in the failure texts.
            downloadBtn.setText(ModelDownloader.failed() ? "Opnieuw proberen" : "Downloaden");
        }

        silenceLabel.setText(String.format("%.1f s", Prefs.silenceMs(this) / 1000f));

        int st = DictationService.state;
        testBtn.setText(st == DictationService.RECORDING ? "Stop dictaat"
                : st == DictationService.TRANSCRIBING ? "Bezig met herkennen…" : "Start dictaat");
        // Testing is possible only with the microphone allowed and the model file present, and not
        // while a recording is being transcribed.
        testBtn.setEnabled(mic && present && st != DictationService.TRANSCRIBING);
        String last = DictationService.lastResult;
        // Shows nothing until DictationService has a non-empty last result.
        lastResult.setText(last.isEmpty() ? "" : "Laatste: " + last);
    }
}
