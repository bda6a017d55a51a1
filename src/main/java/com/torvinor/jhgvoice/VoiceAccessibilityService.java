/*
 * Accessibility service that registers an accessibility-button callback sending a toggle intent to
 * DictationService, shows a non-touchable waveform panel plus a tappable settings button as
 * accessibility overlays, and inserts text into the input-focused editable field. The static
 * instance is set on connect and cleared on destroy so other code can reach the live service.
 * Overlay views are added, updated and removed inside tasks posted to the main-thread handler, and
 * setLevels and setNote do nothing until showOverlay has attached the panel. Insertion rebuilds
 * the field's text with ACTION_SET_TEXT and falls back to clipboard plus paste.
 */
package com.torvinor.jhgvoice;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

/**
 * JHG Voice – toegankelijkheidsservice.
 *
 * Twee taken:
 *  1) Het waveform-overlay bovenin het scherm tekenen (opname + verwerking).
 *  2) De transcriptie invoegen in het actieve tekstveld.
 */
public final class VoiceAccessibilityService extends AccessibilityService {

    /** Voor de dictatie-service: de actieve instantie zolang de service verbonden is. */
    static volatile VoiceAccessibilityService instance;

    /**
     * Window manager work is posted here, which lets showOverlay, setNote and hideOverlay be
     * called from any thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * viz and settingsBtn are written only inside posted main-thread tasks and are non-null only
     * while attached to the window manager.
     */
    private VizView viz;
    private TextView settingsBtn;

    /** Is deze service door de gebruiker in de toegankelijkheidsinstellingen aangezet? */
    static boolean isEnabled(Context ctx) {
        // The setting is a colon-separated list of flattened component names and is null when no
        // service is enabled.
        String list = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (list == null) return false;
        ComponentName mine = new ComponentName(ctx, VoiceAccessibilityService.class);
        TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(':');
        split.setString(list);
        for (String s : split) {
            // Comparing parsed ComponentName objects matches both short and full class-name forms;
            // an unparseable entry yields null and never matches.
            if (mine.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }

    /**
     * Kept in a field so onDestroy can unregister the very same callback object.
     */
    private AccessibilityButtonController.AccessibilityButtonCallback a11yButtonCb;

    @Override
    protected void onServiceConnected() {
        instance = this;
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            // Vraag de toegankelijkheidsknop aan.
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON;
            setServiceInfo(info);
        }
        // Toegankelijkheidsknop: opname starten/stoppen.
        a11yButtonCb = new AccessibilityButtonController.AccessibilityButtonCallback() {
            @Override
            public void onClicked(AccessibilityButtonController c) {
                // Every click sends the same ACTION_TOGGLE; whether recording starts or stops is
                // left to DictationService.
                startForegroundService(new Intent(VoiceAccessibilityService.this,
                        DictationService.class).setAction(DictationService.ACTION_TOGGLE));
            }
        };
        // Passing the main handler delivers clicks on the main thread.
        getAccessibilityButtonController().registerAccessibilityButtonCallback(a11yButtonCb, main);
    }

    @Override
    public void onDestroy() {
        if (a11yButtonCb != null) {
            try {
                // A runtime exception from unregistering is swallowed so the rest of the teardown
                // still runs.
                getAccessibilityButtonController().unregisterAccessibilityButtonCallback(a11yButtonCb);
            } catch (RuntimeException ignored) {}
            a11yButtonCb = null;
        }
        // Removal is only posted here and runs later on the main thread.
        hideOverlay();
        instance = null;
        super.onDestroy();
    }

    // ---------------------------------------------------------- overlay

    /** Toon het waveform-paneel. */
    void showOverlay() {
        main.post(() -> {
            // Makes repeated calls harmless: while the panel exists, nothing more is added.
            if (viz != null) return;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Caps the panel at 360 dp while keeping 16 dp margins on narrow screens; with density
            // 2 and a 600 px wide screen, min(600 − 64, 720) = 536 px.
            int w = Math.min(dm.widthPixels - (int) (32 * dm.density), (int) (360 * dm.density));
            int h = (int) (56 * dm.density);

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    w, h,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // Anchored to the top centre, placed 56 dp down.
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.y = (int) (56 * dm.density); // onder de statusbalk

            viz = new VizView(this);
            // If the panel cannot be added, viz is reset and the button is skipped, so later calls
            // treat the overlay as absent.
            try { wm.addView(viz, lp); } catch (RuntimeException e) { viz = null; return; }

            // Aanraakbare “Instellingen”-knop onder het paneel (opent de app).
            TextView btn = new TextView(this);
            btn.setText("Instellingen");
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(13);
            btn.setPadding((int) (14 * dm.density), (int) (8 * dm.density),
                    (int) (14 * dm.density), (int) (8 * dm.density));
            btn.setBackgroundColor(0xE6222222); // donkergrijs, licht transparant
            btn.setOnClickListener(v -> {
                Intent i = new Intent(this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            });
            // Unlike the panel, this window omits FLAG_NOT_TOUCHABLE so it can receive taps.
            WindowManager.LayoutParams blp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            blp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Places the button 8 dp below the panel's bottom edge; with density 2 the panel
            // starts at 112 px, is 112 px high, and the button starts at 240 px.
            blp.y = lp.y + h + (int) (8 * dm.density);
            // settingsBtn is assigned only after addView succeeds, so hideOverlay removes only an
            // attached view.
            try { wm.addView(btn, blp); settingsBtn = btn; } catch (RuntimeException ignored) {}
        });
    }

    /** Stel de nieuwe amplitude-waarden in op de overlay. */
    void setLevels(float[] lv) {
        // Not posted: viz is read once into a local, and VizView.setLevels schedules its own
        // redraw with postInvalidate.
        VizView v = viz;
        if (v != null) v.setLevels(lv);
    }

    /** Toon een korte notitie (thread-veilig). */
    void setNote(String text) {
        // Applied on the main thread; null brings the bars back, and the call does nothing when no
        // panel is shown.
        main.post(() -> { VizView v = viz; if (v != null) v.setNote(text); });
    }

    /** Verberg het waveform-paneel (thread-veilig). */
    void hideOverlay() {
        main.post(() -> {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (viz != null) {
                // Failures during removal are ignored, and the fields are cleared either way so a
                // later showOverlay can build fresh views.
                try { wm.removeView(viz); } catch (RuntimeException ignored) {}
                viz = null;
            }
            if (settingsBtn != null) {
                try { wm.removeView(settingsBtn); } catch (RuntimeException ignored) {}
                settingsBtn = null;
            }
        });
    }

    // ---------------------------------------------------------- tekstinvoer

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { /* niet nodig */ }
    @Override public void onInterrupt() {}

    /** Het aktuele focus-tekstveld met editfocus, of null. */
    private AccessibilityNodeInfo focusedEditable() {
        // Tries the service's input focus first, then the input focus within the active window's
        // root.
        AccessibilityNodeInfo node = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (node == null) {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null) node = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        }
        // A focused but non-editable node counts as no target, so insert returns null.
        return (node != null && node.isEditable()) ? node : null;
    }

    /**
     * Voeg tekst in op de plaats van de cursor. Eerst netjes via ‘tekst zetten na
     * de cursor’ (bewaart bestaande tekst), valt terug op het klembord + plakken.
     * Geeft door wat er gebeurde: "veld", "plakken", of null (niets ingevoegd).
     */
    String insert(String text) {
        AccessibilityNodeInfo node = focusedEditable();
        if (node == null) return null;

        // Wachtwoordvelden: niet via tekst zetten, alleen via klembord + plakken.
        if (!node.isPassword()) {
            CharSequence curCs = node.getText();
            // Hint-tekst (placeholder) telt niet als echte inhoud.
            if (node.isShowingHintText()) curCs = null;
            String cur = curCs == null ? "" : curCs.toString();
            int s = node.getTextSelectionStart(), e = node.getTextSelectionEnd();
            // A missing or out-of-range selection, such as -1 when unknown, puts the insertion
            // point at the end of the text.
            if (s < 0 || e < 0 || s > cur.length() || e > cur.length()) { s = cur.length(); e = cur.length(); }
            // A reversed selection is normalised, and any selected text is replaced by the
            // insertion.
            int selA = Math.min(s, e), selB = Math.max(s, e);
            String before = cur.substring(0, selA), after = cur.substring(selB);

            // Spaties: niet dubbel maken. Alleen toevoegen waar nodig, nooit binnen een woord.
            String ins = text;
            // With before "hallo", after "wereld" and text "mooie", both spaces are added, giving
            // "hallo mooie wereld"; if before ends in whitespace, no leading space is added.
            boolean needsLead = !before.isEmpty() && !Character.isWhitespace(before.charAt(before.length() - 1));
            if (needsLead) ins = " " + ins;
            if (!after.isEmpty() && !Character.isWhitespace(after.charAt(0))) ins = ins + " ";

            Bundle args = new Bundle();
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    before + ins + after);
            // ACTION_SET_TEXT replaces the whole field content; if it reports failure, the code
            // falls through to paste.
            if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
                // Zet de cursor direct na de geplakte tekst.
                int pos = before.length() + ins.length();
                Bundle sel = new Bundle();
                sel.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, pos);
                sel.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, pos);
                // The result of moving the selection is not checked, so "veld" is returned even if
                // the cursor stays put.
                node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, sel);
                return "veld";
            }
        }

        // Fallback: klembord en plak.
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("JHG Voice", text));
        // The clipboard keeps the transcription afterwards; "plakken" is returned only when the
        // paste action reports success, otherwise null.
        return node.performAction(AccessibilityNodeInfo.ACTION_PASTE) ? "plakken" : null;
    }
}
