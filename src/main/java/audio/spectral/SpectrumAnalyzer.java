package audio.spectral;

/**
 * Lightweight spectrum analyser.
 * <p>
 * For use with real signals only.
 * Provides the magnitudes of each frequency bin.
 * Does not provide phases.
 */
public class SpectrumAnalyzer
{
    private float[] magnitudes = null;
    private float[] phases = null;
    private float[] weights = null;
    private float[] smoothed = null;
    private double lastPeakValue = 0;
    private double lastPeakIndex = 0;

    private final SpectrumTransform transform;
    public final Window window;
    public final int length;
    private final float[] buffer;
    public final int binCount;
    private final float[] power;
    private boolean powerValid;
    private boolean magnitudesValid;
    private boolean spectrumCached;
    private boolean peakCached;
    private boolean phaseCached;

    public SpectrumAnalyzer(SpectrumTransform transform, Window window)
    {
        // A transform and window of different sizes would misalign the windowed samples with the
        // transform buffer, so construction fails unless they match; a null window skips the
        // check.
        if (window != null && transform.size() != window.size)
            throw new AssertionError();
        this.transform = transform;
        this.window = window;
        this.length = transform.size();
        this.buffer = new float[length];
        // A real signal yields length / 2 + 1 distinct bins, e.g. 1024 samples give 513 bins, with
        // index 512 the Nyquist bin.
        this.binCount = length / 2 + 1;
        this.power = new float[binCount];
        // Power starts as zeros and is marked valid, so magnitudes read before any analysis are
        // all zero and the transform is not run on an empty buffer.
        powerValid = true;
        magnitudesValid = false;
        spectrumCached = false;
        peakCached = false;
        phaseCached = false;
    }

    public SpectrumAnalyzer(Window window)
    {
        // The transform is sized from the window, so the window must not be null here.
        this(new RealFftTransform(window.size), window);
    }

    /**
     * Magnitudes are derived from power, so power has to be brought up to date first.
     */
    private void computeMagnitudes()
    {
        if (magnitudesValid) return;
        computePower();
        // The array is allocated once and reused for every later analysis.
        magnitudes = ensureArray(magnitudes);
        for (int i = 0; i < binCount; i++)
            magnitudes[i] = (float) Math.sqrt(power[i]);
        magnitudesValid = true;
    }

    private void computePower()
    {
        if (powerValid) return;
        transform.powerSpectrum(buffer, power);
        powerValid = true;
    }

    private float[] ensureArray(float[] ref)
    {
        return ref == null ? new float[binCount] : ref;
    }

    /**
     * Returns the magnitudes of the {@code length / 2 + 1} frequency bins of
     * the spectrum.
     * <p>
     * Only the first {@code length / 2 + 1} bins contain useful data from a
     * real signal. The highest magnitude {@code magnitudes[length / 2]} is the
     * Nyquist frequency bin, which is also valid.
     *
     * @return the magnitudes of the frequency bins of the spectrum
     */
    public synchronized float[] getMagnitudes()
    {
        computeMagnitudes();
        // This is the internal array, not a copy; the next analysis followed by another read
        // overwrites it.
        return magnitudes;
    }

    /**
     * Analyzes a signal (optionally windowed) and builds a spectrum in a
     * temporary internal buffer.
     * @param signal the raw input signal
     */
    public synchronized void analyze(float[] signal)
    {
        analyzeNormalized(signal, true);
    }

    /**
     * Analyzes the most recent {@code length} samples of a signal
     * (optionally windowed) and builds a spectrum in a temporary internal
     * buffer. Accepts an extra parameter to set if the spectrum needs to
     * be normalised for the size of the window.
     * @param signal a signal of at least {@code length} samples
     * @param normalize {@code true} if the spectrum must be normalised
     */
    public synchronized void analyzeNormalized(float[] signal, boolean normalize)
    {
        // Only the last length samples are used, so longer signals are accepted and shorter ones
        // fail.
        if (signal.length < length)
            throw new AssertionError("Wrong signal length");
        // The window writes into the internal buffer and leaves the caller's signal unchanged.
        if (window != null)
            window.apply(signal, signal.length - length, buffer, 0);
        else
            System.arraycopy(signal, signal.length - length, buffer, 0, length);
        transform.forward(buffer);
        // Dividing by length scales each value by 1 / length and therefore the power by 1 / length
        // squared.
        if (normalize)
            for (int i = 0; i < buffer.length; i++)
                buffer[i] /= length;
        // Every derived result now refers to the old buffer, so all cached results are marked
        // stale.
        powerValid = false;
        magnitudesValid = false;
        spectrumCached = false;
        peakCached = false;
        phaseCached = false;
    }

}
