/*
 * Feeds pitch offsets in semitones into a PitchDetector on the default six-string tuning and
 * checks which string it picks and when it calls a note in tune. The listener only records
 * onCentsChanged pairs, so the first test can see what the detector moves from and to. One
 * detector picks strings and the other, in chromatic mode, snaps to the nearest semitone.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** String choice and in-tune hysteresis of the tuner page's PitchDetector (standard guitar). */
@RunWith(RobolectricTestRunner.class)
public class TuningRulesTest {
    private static final int A = 33, D = 38; // offsets of the 5th and 4th strings (indices 1 and 2)
    /**
     * Each entry is the old and new value from one onCentsChanged call, in call order.
     */
    private final List<float[]> centsChanges = new ArrayList<>();

    private PitchDetector detector(boolean chromatic) {
        // The tests treat 0.01 as one cent: 0.025 is the 2.5 cent full tolerance, and 1.75 cents
        // equals 0.025 × (1 − 0.3).
        return new PitchDetector(TuningRegistry.DEFAULT_TUNING, false, 440, 0.025f, 0.3f, chromatic,
                new PitchDetector.TunerListener() {
                    public void onStringChanged(int oldStringIndex, int newStringIndex) {}
                    public void onCentsChanged(float oldFrequency, float newFrequency) {
                        centsChanges.add(new float[]{oldFrequency, newFrequency});
                    }
                    public void onTuningProgress(int stringIndex, float frequency, float progress) {}
                    public void onStateChanged(int stringIndex, float frequency, PitchDetector.TuningState state, boolean committed) {}
                    public void onSettled() {}
                });
    }

    @Test
    public void nearestStringIsChosenAndKeptUntilTheReadingClearlyLeavesIt() {
        PitchDetector strings = detector(false);
        // 35.4 is 2.4 above A and 2.6 below D, so A, index 1, is chosen.
        strings.setFrequency(A + 2.4f);
        assertEquals(1, strings.getStringIndex());
        assertTrue(Float.isNaN(centsChanges.get(0)[0])); // the first reading comes from no pitch
        // The value passed is the string's target pitch, 33, not the reading.
        assertEquals(A, centsChanges.get(0)[1], 0f);
        // 37.5 is half a semitone below D, well past the boundary, so the string switches.
        strings.setFrequency(D - 0.5f);
        assertEquals(2, strings.getStringIndex());
        assertEquals(A, centsChanges.get(1)[0], 0f);
        strings.setFrequency(A + 2.4f); // nearer the A string, but the D string is kept
        assertEquals(2, strings.getStringIndex());
        strings.setFrequency(Float.NaN);
        // No pitch clears the string to -1.
        assertEquals(-1, strings.getStringIndex());

        PitchDetector chromatic = detector(true); // snaps to the nearest note; not a string
        chromatic.setFrequency(A + 2.4f);
        // 35.4 rounds to the nearest whole semitone, 35.
        assertEquals(A + 2, chromatic.getFrequency(), 0f);
        assertEquals(-1, chromatic.getStringIndex());
    }

    @Test
    public void inTuneNeedsTheNarrowTolerancePlainAndIsLeftOnlyPastTheFullOne() {
        PitchDetector detector = detector(false);
        detector.setFrequency(A + 0.02f); // within 2.5 cents but not within 1.75
        // Two cents sharp is inside the full tolerance but outside the narrow one, so coming from
        // no state it is SHARP.
        assertSame(PitchDetector.TuningState.SHARP, detector.getLastState());
        detector.setFrequency(A - 0.01f);
        assertSame(PitchDetector.TuningState.IN_TUNE, detector.getLastState());
        detector.setFrequency(A + 0.02f);
        // Once in tune, the same two cents sharp keeps IN_TUNE, since only the full tolerance is
        // checked now.
        assertSame(PitchDetector.TuningState.IN_TUNE, detector.getLastState());
        detector.setFrequency(A - 0.03f);
        // Three cents flat is past the full 2.5, so in tune is left.
        assertSame(PitchDetector.TuningState.FLAT, detector.getLastState());
    }
}
