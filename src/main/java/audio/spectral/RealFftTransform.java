package audio.spectral;

/**
 * Radix-2 FFT of a real signal.
 * <p>
 * The packed spectrum holds the real part of bin {@code k} at {@code 2k} and its imaginary part
 * at {@code 2k + 1} for {@code 0 < k < size / 2}; index 0 holds the DC bin and index 1 the Nyquist
 * bin, both real.
 */
public class RealFftTransform implements SpectrumTransform
{
    private final int size;
    private final int half;
    private final double[] cosTable;
    private final double[] sinTable;

    /**
     * Creates a transform of {@code size} samples.
     * @param size a power of two, at least 4
     */
    public RealFftTransform(int size)
    {
        if (size < 4 || Integer.bitCount(size) != 1)
            throw new IllegalArgumentException("Size must be a power of two: " + size);
        this.size = size;
        this.half = size / 2;
        cosTable = new double[half];
        sinTable = new double[half];
        for (int i = 0; i < half; i++)
        {
            double angle = 2 * Math.PI * i / size;
            cosTable[i] = Math.cos(angle);
            sinTable[i] = Math.sin(angle);
        }
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public void forward(float[] buffer)
    {
        // The even and odd samples form one complex signal of half the size.
        complexFft(buffer);
        final float dcRe = buffer[0];
        final float dcIm = buffer[1];
        buffer[0] = dcRe + dcIm;
        buffer[1] = dcRe - dcIm;
        // Split the half-size spectrum into the spectrum of the real signal.
        for (int k = 1; k <= half / 2; k++)
        {
            final int j = half - k;
            final double aRe = buffer[2 * k], aIm = buffer[2 * k + 1];
            final double bRe = buffer[2 * j], bIm = buffer[2 * j + 1];
            final double evenRe = (aRe + bRe) / 2, evenIm = (aIm - bIm) / 2;
            final double oddRe = (aIm + bIm) / 2, oddIm = (bRe - aRe) / 2;
            // Twiddle factor e^(-2 pi i k / size).
            final double c = cosTable[k], s = -sinTable[k];
            final double tRe = oddRe * c - oddIm * s;
            final double tIm = oddRe * s + oddIm * c;
            buffer[2 * k] = (float) (evenRe + tRe);
            buffer[2 * k + 1] = (float) (evenIm + tIm);
            buffer[2 * j] = (float) (evenRe - tRe);
            buffer[2 * j + 1] = (float) (tIm - evenIm);
        }
    }

    @Override
    public void powerSpectrum(float[] spectrum, float[] power)
    {
        power[0] = spectrum[0] * spectrum[0];
        power[half] = spectrum[1] * spectrum[1];
        for (int k = 1; k < half; k++)
            power[k] = spectrum[2 * k] * spectrum[2 * k] + spectrum[2 * k + 1] * spectrum[2 * k + 1];
    }

    /**
     * In-place iterative FFT of {@code size / 2} complex values stored as re, im pairs.
     */
    private void complexFft(float[] data)
    {
        final int n = half;
        for (int i = 1, j = 0; i < n; i++)
        {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j |= bit;
            if (i < j)
            {
                float t = data[2 * i]; data[2 * i] = data[2 * j]; data[2 * j] = t;
                t = data[2 * i + 1]; data[2 * i + 1] = data[2 * j + 1]; data[2 * j + 1] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1)
        {
            // Steps through the tables of the full size: the angle of index i is 2 pi i / size.
            final int step = size / len;
            for (int start = 0; start < n; start += len)
            {
                for (int k = 0; k < len / 2; k++)
                {
                    final double c = cosTable[k * step], s = -sinTable[k * step];
                    final int a = 2 * (start + k), b = 2 * (start + k + len / 2);
                    final double re = data[b] * c - data[b + 1] * s;
                    final double im = data[b] * s + data[b + 1] * c;
                    data[b] = (float) (data[a] - re);
                    data[b + 1] = (float) (data[a + 1] - im);
                    data[a] += (float) re;
                    data[a + 1] += (float) im;
                }
            }
        }
    }
}
