package audio.spectral;

/**
 * Subtracts a moving average of the magnitudes from each magnitude and
 * outputs the square of the positive remainder.
 */
public class AdaptiveThresholdFilter extends InPlaceFilter
{
    /**
     * Every read below goes through this copy, so out may be the same array as in.
     */
    public double[] sqrtBuffer;
    public final int windowSize;

    public AdaptiveThresholdFilter(int windowSize)
    {
        this.windowSize = windowSize;
    }

    @Override
    public void process(float[] in, float[] out)
    {
        int length = in.length;
        if (sqrtBuffer == null || sqrtBuffer.length != length)
            sqrtBuffer = new double[length];
        for (int i = 0; i < length; i++)
            sqrtBuffer[i] = Math.sqrt(in[i]);
        int leadIn = windowSize / 2;
        double runningSum = 0;
        // The sum starts over the window ending just before index leadIn, with negative indices
        // reflected by their absolute value; e.g. windowSize 4 sums indices 2, 1, 0 and 1.
        for (int i = leadIn - windowSize; i < leadIn; i++)
            runningSum += sqrtBuffer[Math.abs(i)];
        for (int i = 0; i < length; i++)
        {
            int ahead = i + leadIn;
            int behind = ahead - windowSize;
            // indices past either end are mirrored back into the array
            if (ahead >= length)
                ahead = length * 2 - 1 - ahead;
            runningSum += sqrtBuffer[ahead] - sqrtBuffer[Math.abs(behind)];
            double magnitude = sqrtBuffer[i];
            double mean = (float) (runningSum / windowSize);
            out[i] = (float) (Math.max(0, magnitude - mean) * Math.max(0, magnitude - mean));
        }
    }

}
