/*
 * Draws a dark rounded panel that shows either a centred status note or a row of vertical
 * amplitude bars around the panel's horizontal middle line. Callers on any thread swap in a new
 * level array or note through the setters, which replace volatile references and request a redraw.
 * onDraw reads each reference once into a local, so one frame works on a single consistent array.
 * A non-null note takes precedence over the bars.
 */
package com.torvinor.jhgvoice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Tijdens opname: waveform-balken in de bitcoin-oranjes. Tijdens transcriberen/
 *  redigeren: een korte statusnotitie. */
final class VizView extends View {

    /** Maximale balkhoogte als fractie van de hoogte van het paneel. */
    private static final float BAR_HEIGHT_SCALE = 0.72f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    /**
     * Starts as 64 zeros, so until the first setLevels only the background is drawn, because every
     * value below 0.005 is skipped.
     */
    private volatile float[] levels = new float[64];
    private volatile String note;

    VizView(Context context) {
        super(context);
        text.setColor(Color.rgb(0xF7, 0x93, 0x1A));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
    }

    void setLevels(float[] l) {
        // A null array is ignored and the previous levels are kept, but a redraw is still
        // requested; the given array is stored as is, not copied.
        if (l != null) levels = l;
        postInvalidate();
    }

    /** Toon een statusnotitie in plaats van de balken (null = balken tonen). */
    void setNote(String s) {
        note = s;
        postInvalidate();
    }

    /** Balkkleur op basis van amplitudeniveau (0..1): de oranje-verloop. */
    private static int barColor(float v) {
        // Bands are tested from low to high, so each colour covers the range from the previous
        // threshold up to, but not including, its own.
        if (v < 0.15f) return Color.rgb(0x8A, 0x4A, 0x00);
        if (v < 0.35f) return Color.rgb(0xE8, 0x6A, 0x00);
        if (v < 0.55f) return Color.rgb(0xFF, 0x9E, 0x20);
        return Color.rgb(0xFF, 0xD0, 0x56);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float radius = 8 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.argb(210, 0x08, 0x0A, 0x0B));
        r.set(0, 0, w, h);
        canvas.drawRoundRect(r, radius, radius, paint);

        String note = this.note;
        if (note != null) {
            // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // to centre the glyphs; with ascent -14 and descent 4 the baseline sits 5 px below the
            // middle.
            canvas.drawText(note, w / 2f, h / 2f - (text.descent() + text.ascent()) / 2f, text);
            return;
        }

        float[] levels = this.levels;
        int n = levels.length;
        // Every level gets an equal horizontal slice; a 320 px panel with 64 levels gives 5 px per
        // bar.
        float barW = w / n;
        float mid = h / 2f;

        for (int i = 0; i < n; i++) {
            float v = Math.max(0f, levels[i]);
            if (v < 0.005f) continue; // stilte: geen balk
            // The square root lifts quiet levels: 0.25 gives 0.5 × 0.72 = 0.36 of the height, and
            // 1.0 gives 0.72.
            float bar = (float) Math.sqrt(v) * h * BAR_HEIGHT_SCALE;
            bar = Math.min(bar, h);
            if (bar < 0.6f) continue;
            float x = i * barW;
            // Colour uses the same scaled value, so level 0.25 maps to 0.36 and the third band,
            // and level 1.0 maps to 0.72 and the brightest band.
            int c = barColor(Math.min(1f, (float) Math.sqrt(v) * BAR_HEIGHT_SCALE));
            paint.setColor(Color.argb(180, Color.red(c), Color.green(c), Color.blue(c)));
            // The glow rectangle reaches 1 px to the left and 4 px above and below the bar,
            // clamped to the panel, and is drawn semi-transparent behind it.
            r.set(x - 1, Math.max(0f, mid - bar / 2f - 4), x + barW, Math.min(h, mid + bar / 2f + 4));
            canvas.drawRoundRect(r, 3, 3, paint);   // lichte gloed
            paint.setColor(c);
            // Leaves a 1 px gap to the next slice but keeps the bar at least 0.5 px wide when
            // slices are very narrow.
            r.set(x, mid - bar / 2f, Math.max(x + barW - 1, x + 0.5f), mid + bar / 2f);
            canvas.drawRect(r, paint);
        }
    }
}
