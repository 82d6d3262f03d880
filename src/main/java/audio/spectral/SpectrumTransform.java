package audio.spectral;

/**
 * An in-place linear transform of a block of real samples into a spectrum.
 */
public interface SpectrumTransform
{
    /**
     * Returns the number of samples in a block.
     * @return the block size
     */
    int size();

    /**
     * Transforms a block of {@link #size()} real samples in place.
     * @param buffer the samples, replaced by the packed spectrum
     */
    void forward(float[] buffer);

    /**
     * Computes the squared magnitudes of the {@code size() / 2 + 1} bins, DC to Nyquist, of a
     * spectrum made by {@link #forward(float[])}.
     * @param spectrum the packed spectrum
     * @param power receives the power of each bin
     */
    void powerSpectrum(float[] spectrum, float[] power);
}
