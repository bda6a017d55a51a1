/*
 * Prints the texts of whatever screen the launcher entry opens on a fresh install, and supplies
 * the view-text walker that other tests use. The launch test reads the activity that the launcher
 * entry started and builds that class from the same intent. It then idles the main looper so
 * posted updates land, and prints each visible text in tree order.
 */
package com.torvinor.jhgvoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): Robolectric hosts the app. LaunchActivity is launched as the launcher does
 * on a fresh install, the activity it opens is created, and the texts its screen shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The texts of the visible views under v, top to bottom; an empty field shows its hint. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so nothing below it is collected.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A view with empty text falls back to its hint. If the hint is null or also empty,
            // nothing is added.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        // The class comes by name from the started intent, which is why the cast is unchecked.
        Class<? extends Activity> opened =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(opened, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (String s : texts(screen.findViewById(android.R.id.content))) System.out.println(s);
    }
}
