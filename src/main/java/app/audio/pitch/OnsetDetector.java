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
    private float threshold;
    private float floor;

    /**
     * Create a new musical onset detector for a given sampling rate.
     * @param sampleRate the sampling rate
     * @param peakThreshold the peak threshold
     * @param fluxFloor the flux floor
     */
    public OnsetDetector(double sampleRate, float peakThreshold, float fluxFloor)
    {
        this.sampleRate = sampleRate;
        this.threshold = peakThreshold;
        this.floor = fluxFloor;
    }

    /**
     * Gets the threshold for peak-picking.
     * @return the threshold for peak-picking
     */
    public float getThreshold()
    {
        return threshold;
    }

    /**
     * Gets the flux floor.
     * @return the flux floor
     */
    public float getFloor()
    {
        return floor;
    }

    protected abstract boolean detect(float[] spectrum, OnsetFrame frame);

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
        public float threshold;
        public float floor;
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

        public OnsetFrame(float[] powerSpectrum, double sampleRate, int size)
        {
            onset = false;
            frameId = nextId++;
            this.spectrum = powerSpectrum;
            this.sampleRate = sampleRate;
            this.size = size;
        }

        /**
         * Creates frame objects one at a time.
         */
        static final class FrameFactory
        {
            static synchronized OnsetFrame create(float[] powerSpectrum, double sampleRate, int size)
            {
                return new OnsetFrame(powerSpectrum, sampleRate, size);
            }
        }

    }

    /**
     * Creates an onset frame for the given spectrum and fills it with the
     * detector's settings, detection result and current values.
     * @param spectrum the spectrum of the frame
     * @return the new onset frame
     */
    public synchronized OnsetFrame createFrame(float[] spectrum)
    {
        OnsetFrame frame = OnsetFrame.FrameFactory.create(spectrum, sampleRate, spectrum.length);
        // The settings go into the frame before detect runs, so detect can read them from the
        // frame.
        frame.threshold = threshold;
        frame.floor = floor;
        frame.onset = detect(spectrum, frame);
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
     * Sets the sampling rate.
     * @param sampleRate the sampling rate
     */
    public abstract void setRate(double sampleRate);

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
