package audio.spectral;

/**
 * A filter operation, equivalent to a map operation, but which may be done
 * in place if the indices match.
 */
public abstract class InPlaceFilter
{

    public abstract void process(float[] in, float[] out);

    /**
     * This relies on process tolerating identical input and output arrays.
     */
    public final void filterInPlace(float[] source)
    {
        process(source, source);
    }

}
