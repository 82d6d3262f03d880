package app.audio.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class TunerTest {
    private static final double RATE = 8000;
    private static final double FRAMES_PER_SECOND = 30;

    /** Feeds one second of a plucked-string-like tone and returns the last tracked pitch. */
    private static double track(double frequency) {
        Tuner tuner = Tuner.create(RATE, 58.27, 1318.5, (float) FRAMES_PER_SECOND, 0.27f, 500f);
        tuner.getDetector().setEnabled(false);
        tuner.getDetector().setInitialLevel(0.0);
        int hop = (int) Math.round(RATE / FRAMES_PER_SECOND);
        OnsetDetector.OnsetFrame frame = null;
        long n = 0;
        for (int i = 0; i < FRAMES_PER_SECOND; i++) {
            float[] block = new float[hop];
            for (int j = 0; j < hop; j++, n++) {
                double t = n / RATE;
                block[j] = (float) (0.5 * Math.sin(2 * Math.PI * frequency * t)
                        + 0.3 * Math.sin(2 * Math.PI * 2 * frequency * t)
                        + 0.1 * Math.sin(2 * Math.PI * 3 * frequency * t));
            }
            frame = tuner.process(block);
        }
        assertNotNull("no confident pitch for " + frequency + " Hz", frame.box);
        return frame.box.left;
    }

    @Test
    public void detectsGuitarStringPitches() {
        // Low E (E2) and G (G3) strings.
        assertEquals(82.41, track(82.41), 0.5);
        assertEquals(196.0, track(196.0), 0.5);
    }
}
