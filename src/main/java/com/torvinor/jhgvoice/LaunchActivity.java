/*
 * Launcher entry with no screen of its own: it sends one toggle to the dictation service, or opens
 * settings when setup is incomplete, and closes within onCreate.
 */
package com.torvinor.jhgvoice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Launching this app toggles dictation.
 *
 * Returns to the previous app because this Activity starts, toggles, and immediately
 * finishes; the foreground service carries the session and its notification is the
 * only indicator afterwards.
 */
public final class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same checks startDictation repeats; passing them here avoids starting a foreground
        // service that would stop at once.
        boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        boolean modelPresent = Prefs.modelPresent(this, Prefs.model(this));

        if (granted && modelPresent) {
            // Whether this starts or stops a recording depends only on DictationService.state.
            startForegroundService(new Intent(this, DictationService.class)
                    .setAction(DictationService.ACTION_TOGGLE));
        } else {
            // Without permission or model there is nothing to toggle: open the settings so
            // the user can finish setup.
            startActivity(new Intent(this, SettingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Finishes on every path, so the activity never stays on screen.
        finish();
        // No exit animation.
        overridePendingTransition(0, 0);
    }
}
