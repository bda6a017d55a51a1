/*
 * Drives the settings screen under Robolectric through its visible texts. Controls must store
 * their preferences, and a timed refresh must reflect permission, accessibility, model and
 * dictation state. Buttons must fire the expected requests and intents, and a download against a
 * local server must show progress and then a resumable failure. The screen is built fresh for each
 * test as a field. The static dictation state and download status are reset afterwards, because
 * the screen reads them on every refresh.
 */
package com.torvinor.jhgvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() runs create, start and resume, so the views exist by the time content is looked up.
     */
    private final ActivityController<SettingsActivity> screen =
            Robolectric.buildActivity(SettingsActivity.class).setup();
    private final View content = screen.get().findViewById(android.R.id.content);

    @After
    public void tearDown() {
        DictationService.state = DictationService.IDLE;
        ModelDownloader.status = "";
    }

    /** The first view under v of the given type, with the given text where text isn't null. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // The cast to TextView holds only when a text is given for a TextView type; callers pass
        // null text for other views.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search is depth-first with children in order, so the first match in layout
                // order wins.
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String text) {
        find(content, TextView.class, text).performClick();
    }

    /** The screen after the next poll. */
    private List<String> shown() {
        // Advancing the main looper by 500 ms lets the screen's timed refresh run before the texts
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return Start.texts(content);
    }

    @Test
    public void controlsStoreTheirValues() {
        // The model option's label includes its size; clicking it stores SMALL.
        click("Snel — small (190 MB)");
        assertEquals(Prefs.SMALL, Prefs.model(app));
        click("English");
        assertEquals("en", Prefs.lang(app));
        // Clicking the cue switch's label flips it. The preference reads false after one click, so
        // cues start enabled.
        click("Korte geluiden bij start en stop");
        assertFalse(Prefs.cues(app));
        SeekBar silence = find(content, SeekBar.class, null);
        // One step right on the silence slider stores 1700 ms, which shows as 1.7 s after a
        // refresh.
        silence.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1700, Prefs.silenceMs(app));
        assertTrue(shown().contains("1.7 s"));
    }

    @Test
    public void refreshShowsState() throws Exception {
        List<String> shown = shown();
        assertTrue(shown.contains("✗ Nog niet toegestaan"));
        assertTrue(shown.contains("Toestaan"));
        assertTrue(shown.contains("✗ Nog niet gedownload."));
        assertTrue(shown.contains("Downloaden"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DictationServiceTest.placeModel(app, true);
        // Writing the service's component into the secure list is what the screen reads as
        // accessibility being on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.torvinor.jhgvoice/.VoiceAccessibilityService");
        shown = shown();
        assertTrue(shown.contains("✓ Toegestaan"));
        assertFalse(shown.contains("Toestaan"));
        assertTrue(shown.contains("✓ Aan"));
        assertTrue(shown.contains("✓ Klaar om te dicteren"));
        assertFalse(shown.contains("Downloaden"));

        String[] tryOut = {"Start dictaat", "Stop dictaat", "Bezig met herkennen…"};
        // The loop takes the state constants to run 0 to 2 in the order of these labels. The
        // button is disabled only in TRANSCRIBING.
        for (int state = 0; state < 3; state++) {
            DictationService.state = state;
            assertTrue(shown().contains(tryOut[state]));
            assertEquals(state != DictationService.TRANSCRIBING, find(content, TextView.class, tryOut[state]).isEnabled());
        }
    }

    @Test
    public void buttonsAskAndOpen() throws Exception {
        click("Toestaan");
        // The permission request is recorded on the activity's shadow, not shown.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        click("Open toegankelijkheid");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click("App-info");
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The app-info intent names this package through a package: URI.
        assertEquals("package:com.torvinor.jhgvoice", info.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DictationServiceTest.placeModel(app, true);
        // A refresh is needed so the try-out button appears with its start label once permission
        // and model are in place.
        shown();
        click("Start dictaat");
        assertEquals(DictationService.ACTION_TOGGLE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadShowsProgressThenFailure() throws Exception {
        // A three-byte server makes the download fail. Closing it stops the server and clears the
        // model base address.
        try (ModelServer server = new ModelServer(new byte[]{1, 2, 3})) {
            click("Downloaden");
            // The first refresh after the click shows progress still at zero.
            assertTrue(shown().contains("Downloaden… 0 / 547 MB"));
            while (ModelDownloader.running) Thread.sleep(20);
            // Read only after the background download has stopped, so the failure text is final.
            List<String> shown = shown();
            assertTrue(shown.toString(), shown.contains("✗ Nog niet gedownload. Verbinding verbroken na 0 van 574 MB."
                    + " Klik op Opnieuw proberen om verder te gaan (het binnengehaalde stuk blijft bewaard)."));
            assertTrue(shown.contains("Opnieuw proberen"));
        }
    }
}
