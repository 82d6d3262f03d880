package audio.spectral;

import java.util.Arrays;

/**
 * Provides a window function generator with cached coefficients.
 */
public abstract class Window
{

    private final double[] coefficients;
    private final boolean periodic;
    private final double normalization;
    private final PeakRefiner refiner;
    public final int size;

    /**
     * Creates a new window function with coefficients for arrays of size
     * {@code size}. The coefficients are not scaled by the normalization
     * factor.
     * @param size the grid size
     */
    public Window(int size)
    {
        this(size, false);
    }

    /**
     * Creates a new window function with coefficients for arrays of size
     * {@code size}.
     * @param size the grid size
     * @param periodic {@code true} to scale the coefficients by the
     *                 normalization factor
     */
    public Window(int size, boolean periodic)
    {
        this.size = size;
        this.coefficients = new double[size];
        for (int i = 0; i < size; i++)
        {
            // Dividing by size, not size - 1, samples one full period without repeating the first
            // point.
            double fraction = (double) i / size;
            coefficients[i] = shape(fraction);
        }
        this.periodic = periodic;
        double sum = 0;
        for (double c : coefficients)
            sum += c;
        // Rescales the mean coefficient to 1; for the Hamming window the sum is 0.54 * size,
        // giving about 1.852.
        normalization = size / sum;
        if (this.periodic)
            for (int i = 0; i < size; i++)
                coefficients[i] *= normalization;
        refiner = new PeakRefiner(this);
    }


    /**
     * Returns the unprocessed shape of the window function at the relative
     * position {@code r} within the window. The relative position is a ratio
     * between 0 and 1.
     * <p>
     * The raw shape is used directly as coefficients, which may be scaled
     * by the normalization factor after computing all coefficients.
     *
     * @param r relative position within the window, a value between 0 and 1.
     * @return the raw shape of the window function at the relative position
     */
    protected abstract double shape(double r);

    /**
     * Computes the element-wise product of an infinite signal and the window
     * function starting at an offset within the signal. The signal starts at
     * the beginning of the function.
     *
     * @param source the source signal
     * @param srcOffset offset within the source signal
     * @param target target array for the result
     * @param tgtOffset target array offset for writing the result
     */
    public void apply(float[] source, int srcOffset, float[] target, int tgtOffset)
    {
        // source needs srcOffset + size samples and target needs tgtOffset + size slots.
        for (int i = 0; i < size; i++)
            target[tgtOffset + i] = (float) (source[srcOffset + i] * coefficients[i]);
    }

    /**
     * peak needs at least two elements: the absolute bin position goes in peak[0] and the
     * estimated magnitude in peak[1].
     */
    public boolean refinePeak(float[] magnitudes, int centerBin, float[] peak)
    {
        // Both neighbours must exist, so the first and last bins are never refined.
        if (centerBin <= 0 || centerBin >= magnitudes.length - 1)
            return false;
        double left = magnitudes[centerBin - 1];
        double middle = magnitudes[centerBin];
        double right = magnitudes[centerBin + 1];
        boolean result = refiner.correct(left, middle, right, peak);
        if (result)
            peak[0] += centerBin;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Window))
            return false;
        Window window = (Window) obj;
        return getClass() == obj.getClass()
            && Arrays.equals(coefficients, window.coefficients)
            && periodic == window.periodic
            && normalization == window.normalization;
    }

    @Override
    public int hashCode()
    {
        // Only the first coefficient is hashed; equal windows still hash equally because equal
        // arrays share it.
        return getClass().hashCode()
            ^ Integer.valueOf(size).hashCode()
            ^ Double.valueOf(coefficients[0]).hashCode()
            ^ Boolean.valueOf(periodic).hashCode()
            ^ Double.valueOf(normalization).hashCode();
    }

    /**
     * Shape of a Hamming window.
     */
    public static class HammingWindow extends Window
    {

        public HammingWindow(int size)
        {
            super(size);
        }

        @Override
        protected double shape(double r)
        {
            return 0.54 - 0.46 * Math.cos(2 * Math.PI * r);
        }

    }

    /**
     * Builds a lookup from the ratio of the two neighbour drops to the fractional offset of a
     * tone, measured on a 256-point test at bin 5.
     */
    private static class PeakRefiner
    {
        private final double[] ratios = new double[101];
        private final double[] offsets = new double[101];
        final double[] result = new double[2];

        PeakRefiner(Window window)
        {
            int windowSize = 256;
            double[] windowShape = new double[windowSize];
            for (int i = 0; i < windowSize; i++)
                windowShape[i] = window.shape((double) i / windowSize);
            double[] test = new double[windowSize];
            SingleBinDft dft = new SingleBinDft(windowSize);
            double[] values = new double[301];
            for (int i = 0; i < values.length; i++)
            {
                // Tones run from bin 5.0 down to 3.5 in steps of 1/200 bin, so values[i] is the
                // bin 5 magnitude for an offset of i / 200.
                modulate(test, 5.0 - (i / 200.0), windowShape);
                values[i] = Math.sqrt(dft.power(test, 5));
            }
            for (int i = 0; i <= 100; i++)
            {
                double center = values[i];
                // For an offset of i / 200, the near neighbour is at distance 1 - i / 200
                // (values[200 - i]) and the far one at 1 + i / 200 (values[200 + i]).
                double left = values[200 - i];
                double right = values[200 + i];
                double mirror = center - right;
                double valley = center - left;
                // The ratio is 1 at zero offset and grows as the offset nears half a bin, where
                // the near drop vanishes.
                ratios[i] = mirror / valley;
                // This is the magnitude lost at this offset per unit of the far-side drop.
                offsets[i] = (values[0] - center) / mirror;
            }
        }

        private void modulate(double[] target, double bin, double[] window)
        {
            for (int i = 0; i < target.length; i++)
                target[i] = Math.sin(2 * Math.PI * bin * i / target.length) * window[i];
        }

        boolean computeCorrection(double left, double center, double right, double[] result)
        {
            // Only a local maximum can be refined.
            if (!(left <= center && center >= right))
                return false;
            double drop_l = center - left;
            double drop_r = center - right;
            // The ratio is at least 1; one zero drop makes it infinite, so the search ends at 100
            // and a half-bin shift results.
            double ratio = drop_l > drop_r ? drop_l / drop_r : drop_r / drop_l;
            int index = 0;
            // Finds the first tabulated ratio not below the measured one; index 100 is never
            // compared.
            while (index < 100 && ratios[index] < ratio)
                index++;
            if (index == 0)
            {
                result[0] = 0.0;
                result[1] = center;
            }
            else if (index == 100)
            {
                result[0] = left < right ? 0.5 : -0.5;
                result[1] = center + offsets[99] * Math.abs(drop_l - drop_r);
            }
            else
            {
                double bias = (ratio - ratios[index - 1]) / (ratios[index] - ratios[index - 1]);
                // The peak moves toward the larger neighbour, which gives a positive offset when
                // the right one is larger.
                if (left < right)
                    result[0] = ((index - 1) + bias) / 200.0;
                else
                    result[0] = -((index - 1) + bias) / 200.0;
                result[1] = center
                    + ((1.0 - bias) * offsets[index - 1] + bias * offsets[index])
                    * Math.max(drop_l, drop_r);
            }
            return true;
        }

        /**
         * The shared scratch result makes concurrent calls interfere, so they are serialised
         * before copying out.
         */
        synchronized boolean correct(double left, double center, double right, float[] result)
        {
            boolean correct = computeCorrection(left, center, right, this.result);
            if (correct)
            {
                result[0] = (float) this.result[0];
                result[1] = (float) this.result[1];
            }
            return correct;
        }

    }
}
