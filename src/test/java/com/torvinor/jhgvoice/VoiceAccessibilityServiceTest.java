/*
 * Tests the accessibility service on its own: reading whether it is enabled from the system's
 * secure list, the accessibility button sending the dictation toggle, the overlay of bars plus a
 * settings button, and inserting text into the focused field. Insertion goes through ShadowFocus,
 * which stands in for the system focus lookup. The static focused node and service instance are
 * cleared after each test.
 */
package com.torvinor.jhgvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceAccessibilityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service without connecting it, so instance stays unset until a test
     * calls onServiceConnected.
     */
    private final VoiceAccessibilityService svc = Robolectric.setupService(VoiceAccessibilityService.class);

    @After
    public void tearDown() {
        ShadowFocus.focused = null;
        VoiceAccessibilityService.instance = null;
    }

    @Test
    public void isEnabledReadsTheSystemList() {
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        assertFalse(VoiceAccessibilityService.isEnabled(app));
        // An entry for another package alone does not count.
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/.Service");
        assertFalse(VoiceAccessibilityService.isEnabled(app));
        // Entries are colon-separated, and a match anywhere in the list counts.
        Settings.Secure.putString(app.getContentResolver(), key,
                "com.other/.Service:com.torvinor.jhgvoice/.VoiceAccessibilityService");
        assertTrue(VoiceAccessibilityService.isEnabled(app));
    }

    @Test
    public void accessibilityButtonSendsToggle() {
        svc.onServiceConnected();
        assertEquals(svc, VoiceAccessibilityService.instance);
        shadowOf(svc.getAccessibilityButtonController()).performAccessibilityButtonClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(DictationService.class.getName(), sent.getComponent().getClassName());
        assertEquals(DictationService.ACTION_TOGGLE, sent.getAction());
    }

    @Test
    public void overlayShowsBarsAndSettingsButtonUntilHidden() {
        svc.showOverlay();
        // A second show adds nothing: the overlay still holds exactly two views.
        svc.showOverlay();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = overlay();
        assertEquals(2, views.size());
        assertTrue(views.get(0) instanceof VizView);
        TextView button = (TextView) views.get(1);
        assertEquals("Instellingen", button.getText().toString());

        button.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        svc.hideOverlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay().isEmpty());
    }

    private List<View> overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(svc.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void insertWritesAtTheCursorWithSpacing() {
        AccessibilityNodeInfo field = ShadowFocus.focusField("hallo wereld", 6, 12);   // "wereld" selected
        // The return value veld means the text was set in the field. The selected wereld at 6 to
        // 12 is replaced by jij, and the cursor lands after it at 6 + 3 = 9.
        assertEquals("veld", svc.insert("jij"));
        assertEquals("hallo jij", field.getText().toString());
        assertEquals(9, field.getTextSelectionStart());

        field = ShadowFocus.focusField("hallo", 0, 0);
        // Inserting at position 0 adds a space after the text, giving Zeg hallo with the cursor
        // after the space at 4.
        svc.insert("Zeg");
        assertEquals("Zeg hallo", field.getText().toString());
        assertEquals(4, field.getTextSelectionEnd());

        field = ShadowFocus.focusField("hallo", -1, -1);                               // unknown: at the end
        // With the selection at -1, the text is appended after a separating space.
        svc.insert("daar");
        assertEquals("hallo daar", field.getText().toString());
    }

    @Test
    public void passwordFieldGoesThroughClipboardAndPaste() {
        AccessibilityNodeInfo field = ShadowFocus.focusField("", 0, 0);
        field.setPassword(true);
        // A password field is not written directly. The text goes to the clipboard and the result
        // is plakken, while the fake node's text stays empty because it handles only set-text and
        // set-selection.
        assertEquals("plakken", svc.insert("geheim"));
        assertEquals("", field.getText().toString());
        assertEquals("geheim", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutEditableFocusNothingIsInserted() {
        // With no focused node, the result is null.
        assertNull(svc.insert("tekst"));
        // A focused node that is not editable is refused the same way.
        ShadowFocus.focusField("label", 0, 0).setEditable(false);
        assertNull(svc.insert("tekst"));
    }
}
