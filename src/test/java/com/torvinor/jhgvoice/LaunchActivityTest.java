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

import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutPermissionOrModelOpensSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);   // model still missing
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void withPermissionAndModelTogglesDictation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (RandomAccessFile f = new RandomAccessFile(Prefs.modelFile(app, Prefs.TURBO), "rw")) {
            f.setLength(Prefs.TURBO.size);
        }
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DictationService.class.getName(), started.getComponent().getClassName());
        assertEquals(DictationService.ACTION_TOGGLE, started.getAction());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
