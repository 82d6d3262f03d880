package audio.spectral;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpectrumAnalyzerTest
{
    @Test
    public void pureToneHasItsPeakAtItsBin()
    {
        final int n = 512;
        final int bin = 37;
        SpectrumAnalyzer analyzer = new SpectrumAnalyzer(new Window.HammingWindow(n));
        float[] signal = new float[n];
        for (int i = 0; i < n; i++)
            signal[i] = (float) Math.cos(2 * Math.PI * bin * i / n);
        analyzer.analyze(signal);
        float[] magnitudes = analyzer.getMagnitudes();
        assertEquals(n / 2 + 1, magnitudes.length);
        int peak = 0;
        for (int i = 1; i < magnitudes.length; i++)
            if (magnitudes[i] > magnitudes[peak])
                peak = i;
        assertEquals(bin, peak);
    }

    @Test
    public void fftPowerMatchesDirectDft()
    {
        final int n = 64;
        double[] signal = new double[n];
        float[] buffer = new float[n];
        java.util.Random random = new java.util.Random(3);
        for (int i = 0; i < n; i++)
            buffer[i] = (float) (signal[i] = random.nextGaussian());
        RealFftTransform fft = new RealFftTransform(n);
        fft.forward(buffer);
        float[] power = new float[n / 2 + 1];
        fft.powerSpectrum(buffer, power);
        SingleBinDft dft = new SingleBinDft(n);
        for (int k = 0; k <= n / 2; k++)
            assertEquals("bin " + k, dft.power(signal, k), power[k], 1e-3 * (1 + power[k]));
    }
}
