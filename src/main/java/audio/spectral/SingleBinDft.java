package audio.spectral;

public class SingleBinDft
{

    public final int size;
    public double real;
    public double imag;
    public final double[] cosTable;
    public final double[] sinTable;

    /**
     * Creates a single bin DFT unit for a grid size of {@code size}.
     * @param size the grid size
     */
    public SingleBinDft(int size)
    {
        // Each table holds one full cycle sampled at size points, so any bin's angle is one
        // lookup.
        this.size = size;
        cosTable = new double[size];
        sinTable = new double[size];
        for (int i = 0; i < size; i++)
        {
            double angle = 2 * Math.PI * i / size;
            cosTable[i] = Math.cos(angle);
            sinTable[i] = Math.sin(angle);
        }
    }

    /**
     * Calculates the squared magnitude of the {@code k}th bin of
     * the DFT of a signal.
     * @param signal the input signal
     * @param k the frequency bin
     * @return the squared magnitude of the DFT coefficient
     */
    public synchronized double power(double[] signal, int k)
    {
        accumulate(signal, k);
        return real * real + imag * imag;
    }

    /**
     * Calculates the coefficient of the {@code k}th bin of the DFT of a
     * signal and stores it in {@link #real} and {@link #imag}.
     * @param signal the input signal
     * @param k the frequency bin
     */
    public synchronized void accumulate(double[] signal, int k)
    {
        reset();
        // The maximum index before we wrap around is size.
        for (int i = 0; i < size; i++)
        {
            // We precalculate the cosine and sine functions for an
            // entire cycle of TAU radians for the current size. The argument
            // passed to the trig functions divides TAU into size steps.
            // Wrapping around after reaching size ensures all the indices
            // remain in the right range [0..size-1].
            int index = k * i % size;
            real += signal[i] * cosTable[index];
            // Subtracting the sine gives the forward transform sign convention.
            imag -= signal[i] * sinTable[index];
        }
    }

    public void reset()
    {
        real = 0;
        imag = 0;
    }

}
