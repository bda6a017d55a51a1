/*
 * Checks where the launcher entry routes. If the microphone permission or the model file is
 * missing, it opens the settings screen and starts no service. If both are present, it sends the
 * toggle intent to the dictation service and opens no activity.
 */
package com.torvinor.jhgvoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each launch records one started activity or service. The next-started getters consume what
     * they return, so each check sees only this launch and a null service means none was started.
     */
    private void assertOpensSettings() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutPermissionOrModelOpensSettings() throws Exception {
        DictationServiceTest.placeModel(app, true);                          // no permission
        assertOpensSettings();
        // Removing the TURBO file undoes placeModel above, so in the next check permission is the
        // only condition met.
        Prefs.modelFile(app, Prefs.TURBO).delete();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);   // no model
        assertOpensSettings();
    }

    @Test
    public void withPermissionAndModelTogglesDictation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DictationServiceTest.placeModel(app, true);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DictationService.class.getName(), started.getComponent().getClassName());
        assertEquals(DictationService.ACTION_TOGGLE, started.getAction());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
