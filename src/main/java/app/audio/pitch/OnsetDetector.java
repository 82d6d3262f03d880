package app.audio.pitch;

import audio.spectral.OnsetState;
import audio.spectral.Window;

/**
 * Musical onset detector.
 */
public abstract class OnsetDetector
{
    /**
     * The sampling rate.
     */
    public final double sampleRate;
    private float minPitch;
    private float maxPitch;

    /**
     * Create a new musical onset detector for a given sampling rate.
     * @param sampleRate the sampling rate
     * @param minPitch the lowest pitch
     * @param maxPitch the highest pitch
     */
    public OnsetDetector(double sampleRate, float minPitch, float maxPitch)
    {
        this.sampleRate = sampleRate;
        this.minPitch = minPitch;
        this.maxPitch = maxPitch;
    }

    /**
     * Gets the lowest pitch.
     * @return the lowest pitch
     */
    public float getMinPitch()
    {
        return minPitch;
    }

    /**
     * Gets the highest pitch.
     * @return the highest pitch
     */
    public float getMaxPitch()
    {
        return maxPitch;
    }

    protected abstract boolean detect(float[] samples, OnsetFrame frame);

    public static double triple(double x)
    {
        return x * 3.0;
    }

    public static final class OnsetFrame
    {

        /**
         * Ids are allocated under the factory's class-wide lock, so they stay distinct across
         * detectors only while frames are made through the factory.
         */
        private static long nextId = 0;

        public boolean onset;
        public long frameId;
        public OnsetState state;
        public float minPitch;
        public float maxPitch;
        public float flux;
        public float peakLevel;
        public float energy;
        public float[] spectrum;
        public Window window;
        public double sampleRate;
        public Box box;
        public Box peakBox;
        public int size;
        public float[] magnitudes;

        public OnsetFrame(float[] samples, double sampleRate, int size)
        {
            onset = false;
            frameId = nextId++;
            this.spectrum = samples;
            this.sampleRate = sampleRate;
            this.size = size;
        }

        /**
         * Creates frame objects one at a time.
         */
        static final class FrameFactory
        {
            static synchronized OnsetFrame create(float[] samples, double sampleRate, int size)
            {
                return new OnsetFrame(samples, sampleRate, size);
            }
        }

    }

    /**
     * Creates an onset frame for the given samples and fills it with the
     * detector's settings, detection result and current values.
     * @param samples the samples of the frame
     * @return the new onset frame
     */
    public synchronized OnsetFrame createFrame(float[] samples)
    {
        OnsetFrame frame = OnsetFrame.FrameFactory.create(samples, sampleRate, samples.length);
        // The settings go into the frame before detect runs, so detect can read them from the
        // frame.
        frame.minPitch = minPitch;
        frame.maxPitch = maxPitch;
        frame.onset = detect(samples, frame);
        // The state and levels are read after detect, so they describe this frame.
        frame.state = getState();
        frame.flux = getFlux();
        frame.peakLevel = getPeakLevel();
        frame.energy = getEnergy();
        return frame;
    }

    /**
     * Sets whether the detector should report its observations as onset events.
     */
    public abstract void setEnabled(boolean enabled);

    /**
     * Sets the initial level of the detector.
     * @param level the initial level
     */
    public abstract void setInitialLevel(double level);

    /**
     * Gets the current state of the detector
     * @return the current state of the detector
     */
    public abstract OnsetState getState();

    /**
     * Returns the most recent value of the spectral flux function.
     * @return the most recent value of the spectral flux function
     */
    public abstract float getFlux();

    /**
     * Returns the most recent peak.
     * @return the most recent peak
     */
    public abstract float getPeakLevel();

    /**
     * Returns the most recent energy estimate in the frame.
     * @return the most recent energy estimate in the frame
     */
    public abstract float getEnergy();

    /**
     * Resets the state of this detector.
     */
    public abstract void reset();

    /**
     * Returns the number of samples the detector analyses in one frame.
     * @return the frame size
     */
    public abstract int getFrameSize();

    public static final class Box
    {
        public final long id;
        public float left;
        public float top;
        public float right;
        public float bottom;

        public Box(long id, float left, float top, float right, float bottom)
        {
            this.id = id;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

}
