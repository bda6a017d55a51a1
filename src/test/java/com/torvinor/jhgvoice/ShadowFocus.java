/*
 * Replaces the accessibility service's focus lookup with a static field, so tests can hand the
 * service a fake focused input node. focusField builds an editable node whose text and selection
 * change when the service performs set-text or set-selection on it, and stores it as the focused
 * node. Because the field is static, tests must clear it afterwards.
 */
package com.torvinor.jhgvoice;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/** Stands in for the system's focus lookup, which Robolectric lacks. */
@Implements(AccessibilityService.class)
public class ShadowFocus extends ShadowAccessibilityService {
    /** The field that has input focus, or null. */
    static AccessibilityNodeInfo focused;

    @Implementation
    protected AccessibilityNodeInfo findFocus(int focus) {
        // Only input focus is served; any other focus kind finds nothing.
        return focus == AccessibilityNodeInfo.FOCUS_INPUT ? focused : null;
    }

    /** Focuses a new editable field that takes SET_TEXT and SET_SELECTION as an app's field does. */
    static AccessibilityNodeInfo focusField(String text, int selStart, int selEnd) {
        AccessibilityNodeInfo n = new AccessibilityNodeInfo();
        n.setEditable(true);
        n.setText(text);
        n.setTextSelection(selStart, selEnd);
        shadowOf(n).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                n.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            } else if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION) {
                n.setTextSelection(args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                        args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
            }
            // Every action reports success, including ones the node ignores and leaves unchanged.
            return true;
        });
        return focused = n;
    }
}
