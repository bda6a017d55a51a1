/*
 * Checks the rendered start and stop cues: the start tone must rise in pitch and the stop tone
 * must fall, and both must begin and end on a zero sample so they play without a click.
 */
package com.torvinor.jhgvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CueTest {

    /**
     * Counts sign changes over [from, to). In a span of the same length, more crossings means a
     * higher tone.
     */
    private static int crossings(short[] pcm, int from, int to) {
        int n = 0;
        for (int i = from + 1; i < to; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) n++;
        return n;
    }

    @Test
    public void startRisesAndStopFallsWithoutClicks() {
        short[] start = Cue.render(Cue.START), stop = Cue.render(Cue.STOP);
        // 30 ms at each end: the pitch is told by how often the tone crosses zero.
        assertTrue(crossings(start, 0, 480) < crossings(start, start.length - 480, start.length));
        assertTrue(crossings(stop, 0, 480) > crossings(stop, stop.length - 480, stop.length));
        for (short[] pcm : new short[][]{start, stop}) {
            assertEquals(0, pcm[0]);
            assertEquals(0, pcm[pcm.length - 1]);
        }
    }
}
