package app.audio.pitch;

import app.audio.SampleBuffer;
import app.mathutil.MathUtils;
import audio.spectral.AdaptiveThresholdFilter;
import audio.spectral.InPlaceFilter;
import audio.spectral.OnsetState;
import audio.spectral.SpectrumAnalyzer;
import audio.spectral.Window;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Detects pitched onsets from a magnitude spectrum and estimates their
 * frequency from the harmonic peaks.
 */
class PitchDetector extends OnsetDetector {
  
  public PitchDetector(double sampleRate, double minPitch, double maxPitch, double rate, double smoothness) {
    // The frame length comes from three periods of minPitch, measured in samples.
    this(sampleRate, toFrameSize(sampleRate, minPitch), minPitch, maxPitch, rate, smoothness);
  }
  
  static private final double maxRatio = Math.pow(10, 4.5);
  static private final double logMaxRatio = Math.log(maxRatio);
  static private final int normNumBins = 13;
  static private final int normNumHarmonics = 30;
  
  static private int toFrameSize(final double sampleRate, final double minPitch) {
    return MathUtils.ceilPowerOfTwo(sampleRate / minPitch * 3.0);
  }
  
  private final float[] peakBuffer = new float[2];
  
  private OnsetState state = OnsetState.IDLING;
  
  private double confidence = 0;
  private NoOpCallback callback;
  private final double[] normNotes = new double[normNumHarmonics];
  private final SpectrumBin[][] normBins = new SpectrumBin[normNumHarmonics][normNumBins];
  private final SpectrumBin[] binsScratch = new SpectrumBin[normNumBins];
  
  private final float[] scratchEdge = new float[2];
  private final SampleBuffer frameBuffer;
  private final Window window;
  private final SpectrumAnalyzer analyzer_;
  private final InPlaceFilter edgeDetector_;
  private final int spectrumSize;
  private final float[] spectrum;
  private final float[] lastMagnitudes;
  private final float[] smoothedMagnitudes;
  private final float[] lastSmoothMagnitudes;
  private final double smoothness;
  private final AdaptiveSmoother confidenceSmoother;
  private final DecayingHistogram notes;
  
  private PitchDetector(final double sampleRate, final int frameSize, final double minPitch, final double maxPitch, final double rate, final double smoothness) {
    super(sampleRate, (float) minPitch, (float) maxPitch);
    
    // Grid cells whose hi/ni reduce to the same fraction share one SpectrumBin object. For
    // example, (1,2), (2,4) and (3,6) are one bin, so a harmonic found for one candidate note is
    // reused by every other note that predicts the same frequency.
    for (int ni = 1; ni <= normNumHarmonics; ni++) {
      for (int hi = 1; hi <= normNumBins; hi++) {
        if (normBins[ni - 1][hi - 1] != null) {
          continue;
        }
        final SpectrumBin bin = new SpectrumBin();
        // This limit keeps both scaled indices in range. For example, ni=3 and hi=5 give min(10,
        // 2) = 2 multiples.
        final int max = Math.min(normNumHarmonics / ni, normNumBins / hi);
        for (int mult = 1; mult <= max; mult++) {
          normBins[ni * mult - 1][hi * mult - 1] = bin;
        }
      }
    }
    
    for (int hi = 1; hi <= normNumBins; hi++) {
      binsScratch[hi - 1] = new SpectrumBin();
    }
    
    final double minSampleRate = OnsetDetector.triple(maxPitch);
    // Construction fails unless sampleRate reaches OnsetDetector.triple(maxPitch).
    if (sampleRate < minSampleRate) {
      throw new RuntimeException("For " + maxPitch + " Hz maxPitch, " +
          minSampleRate + " Hz sampleRate is required at least");
    }
    
    // The second argument is 1 - hop / frameSize, where hop = sampleRate / rate samples. For
    // example, 44100 Hz, rate 100 and frameSize 2048 give about 0.785.
    frameBuffer = new SampleBuffer(frameSize, 1 - (sampleRate / rate) / frameSize);
    window = new Window.HammingWindow(frameSize);
    analyzer_ = new SpectrumAnalyzer(window);
    edgeDetector_ = new AdaptiveThresholdFilter(7);
    // A real spectrum of frameSize samples has frameSize/2 + 1 bins, from 0 to Nyquist. For
    // example, 2048 gives 1025.
    spectrumSize = frameSize / 2 + 1;
    spectrum = new float[spectrumSize];
    smoothedMagnitudes = new float[spectrumSize];
    lastMagnitudes = new float[spectrumSize];
    lastSmoothMagnitudes = new float[spectrumSize];
    this.smoothness = smoothness;
    
    confidenceSmoother = new AdaptiveSmoother.TimedSmoother(rate, 1);
    
    // At rate 100 this keeps 70 frames with 10 candidates each.
    notes = new DecayingHistogram(
        (int) Math.round(0.70 * rate),
        10, 0.8);
    
  }
  
  @Override
  public int getFrameSize() {
    return window.size;
  }
  
  /**
   * Maps a value onto a log scale and then through a raised-cosine curve.
   */
  private double normalizeLog(final double value) {
    // This maps 0 to 0, 1 to 1 and 0.5 to 0.5 on a base-10000 log, then through a raised cosine.
    // An input of 0.01 gives about 0.502.
    double resultLog = Math.log(value * 9999 + 1) / Math.log(10000);
    return 0.5 - Math.cos(resultLog * Math.PI) * 0.5;
  }
  
  private double computeMagnitudeScore() {
    double amp = 0;
    for (float x : spectrum) { amp += x; }
    // The mean magnitude goes on a base-10^6 log, so 0 maps to 0 and a mean of 1 maps to 1.
    return Math.log(amp / spectrumSize * 999999 + 1) / Math.log(1E06);
  }
  
  private double computeRatio() {
    double last = 0;
    for (float x : lastMagnitudes) { last += x; }
    double change = 0;
    for (float x : spectrum) { change += x; }
    change -= last;
    // No positive change gives 0, which avoids a zero or negative divisor. At this point
    // lastMagnitudes holds the current frame after weighting and filtering.
    return change <= 0 ? 0 : last / change;
  }
  
  private double scoreBin(final SpectrumBin[][] normBins, final int ni) {
    final SpectrumBin[] bins = normBins[ni - 1];
    double score = 0;
    for (int hi = 1; hi <= normNumBins; hi++) {
      final SpectrumBin bin = bins[hi - 1];
      if (bin.isEmpty()) {
        continue;
      } else {
        // This maps amplitude 0 to 0 and 1 to 1 on a base-10^4.5 log. Higher harmonics are
        // discounted by hi^-0.18, so 13 gets about 0.63.
        final double weight = Math.log(bin.amplitude * (maxRatio - 1) + 1) / logMaxRatio;
        score += weight * Math.pow(1.0 / hi, 0.18);
      }
    }
    return score;
  }
  
  private double[] computeScores(final SpectrumBin[][] normBins, final int lowest, final int highest) {
    // Entries outside lowest..highest stay 0 for argMax and the histogram.
    Arrays.fill(normNotes, 0);
    
    for (int ni = lowest; ni <= highest; ni++) {
      normNotes[ni - 1] = scoreBin(normBins, ni);
    }
    
    return normNotes;
  }
  
  private double computeConfidence() {
    final double magnitudeConfidence = computeMagnitudeScore();
    final double ratio = normalizeLog(computeRatio());
    return magnitudeConfidence * ratio;
  }
  
  private void processFrame(final float[] samples, final OnsetFrame frame) {
    synchronized(this) {
      analyzer_.analyze(samples);
      final float[] mags = analyzer_.getMagnitudes();
      System.arraycopy(mags, 0, this.spectrum, 0, spectrumSize);
      
      if (callback != null) {
        throw new NullPointerException();
      }
      
      // This is exponential smoothing: 0 copies the frame, and 0.9 keeps 90% of the previous
      // value.
      if (smoothness > 0) {
        for (int i = 0; i < spectrumSize; i++) {
          double lastAmp = smoothedMagnitudes[i];
          // New apprx = old apprx + (new sample - old apprx) * (1 - smoothness)
          final double incr = (this.spectrum[i] - smoothedMagnitudes[i]) * (1 - smoothness);
          final double totIncr = lastAmp + incr;
          smoothedMagnitudes[i] = (float) totIncr;
        }
      } else {
        System.arraycopy(this.spectrum, 0, smoothedMagnitudes, 0, spectrumSize);
      }
      
      // These three lines give weight = 1 - 2^(-f / 160) for a bin at f Hz, since bin i sits at i
      // * sampleRate / frameSize Hz. A bin at 160 Hz gets weight 0.5 and one at 320 Hz gets 0.75.
      // Bin 0 is never written and keeps its initial 0.
      final double spl = 160d / sampleRate;
      final double lmdHalf = Math.log(0.5);
      final double decayRate = Math.exp(-lmdHalf / spl);
      final int frameSize = getFrameSize();
      
      // Weight each bin by 1 - decayRate^(-bin / frameSize); bin 0 is skipped
      for (int i = 1; i < spectrumSize; i++) {
        final double pw = -i / (double) frameSize;
        final float weight = 1 - (float) Math.pow(decayRate, pw);
        lastMagnitudes[i] = this.spectrum[i] * weight;
        lastSmoothMagnitudes[i] = smoothedMagnitudes[i] * weight;
      }
      
      if (edgeDetector_ != null) {
        edgeDetector_.filterInPlace(lastMagnitudes);
        
        edgeDetector_.filterInPlace(lastSmoothMagnitudes);
      }
      
      final double rawConfidence = computeConfidence();
      confidence = rawConfidence;
      confidenceSmoother.update(rawConfidence);
      
      // Hysteresis is used here. An inactive state rises above peakLevel, and an active one drops
      // only below peakLevel - energy.
      state = state.isActive() ?
          (confidence < getPeakLevel() - getEnergy() ? OnsetState.DROPPING : OnsetState.KEEPING) :
            (confidence > getPeakLevel() ? OnsetState.RISING : OnsetState.IDLING);
      
      boolean found = false;
      // Only evaluate whether peak is significant if its a new
      // or a continuing note
      if (state.isActive()) {
        // Bins below 3 are excluded. f_1 is the largest upper bound refineLocation accepts (length
        // - 1.5). A NaN result fails both comparisons below, so it is rejected too.
        final float f_0  = 3; // to exclude the DC
        final float f_1  = spectrumSize - 1.5f;
        final float fmp = refineLocation(lastSmoothMagnitudes, f_0, f_1);
        if (f_0 <= fmp && fmp < f_1) {
          final double deltaOmega = sampleRate / getFrameSize();
          
          // Range of harmonic numbers to evaluate
          final int lowest, highest;
          
          {
            final int multiple;
            final float maxPitch = getMaxPitch();
            // Here fmp * deltaOmega is the peak in Hz. lowest is the smallest n with peakHz / n <=
            // maxPitch, and highest is the largest n with peakHz / n >= minPitch, capped at 30. For
            // an 880 Hz peak, maxPitch 500 and minPitch 50 give 2..17. If lowest > highest, no
            // scores are set.
            multiple = (int) Math.ceil(fmp / maxPitch * deltaOmega);
            
            final float minPitch = getMinPitch();
            lowest = multiple;
            highest = Math.min(normNumHarmonics, (int) Math.floor(fmp / minPitch * deltaOmega));
          }
          
          final SpectrumBin[][] normBins = buildBins(lastSmoothMagnitudes, fmp, lowest, highest);
          final double[] scores = computeScores(normBins, lowest, highest);
          final int noteMax;
          if (notes != null) {
            noteMax = notes.update(fmp, scores);
          } else {
            noteMax = argMax(scores);
          }
          // Note indices are one-based
          final int maxNoteIndex = noteMax + 1;
          // The result is in bins, and deltaOmega converts it to Hz. noteMax is zero-based, so
          // maxNoteIndex is the harmonic number assumed for fmp.
          final double tune = estimateFrequency(smoothedMagnitudes, fmp, maxNoteIndex);
          final double maxNoteFrequency = tune * deltaOmega;
          
          // The value is NaN when the peak could not be refined, or when no harmonic had a
          // positive amplitude (0 / 0 in weightedPitch).
          if (!Double.isNaN(maxNoteFrequency)) {
            final float flux = (float) scores[maxNoteIndex - 1];
            frame.peakBox = new Box(frame.frameId, (float) maxNoteFrequency, 0, 0, flux);
            found = true;
          }
        }
      }
      
    
      // The histogram still advances by an empty row, so older frames keep ageing even when no
      // note is found.
      if (!found) {
        if (notes != null) {
          notes.update(0, null);
        }
      }
      
      // The same array object is handed out on every frame and overwritten by the next call.
      frame.magnitudes = smoothedMagnitudes;
      frame.flux = (float) confidence;
      frame.peakLevel = (float) confidenceSmoother.getLower();
      frame.energy = (float) confidenceSmoother.getUpper();
      frame.window = window;
    }
  }
  
  private int argMax(final double[] scores) {
    // Ties with the last element keep the last index, while other ties keep the first index.
    int maxIndex = scores.length - 1;
    for (int j = 0; j < scores.length; j++) {
      if (scores[j] > scores[maxIndex]) {
        maxIndex = j;
      }
    }
    return maxIndex;
  }
  
  private SpectrumBin[][] buildBins(final float[] m, final float fmp, final int lowest, final int highest) {
    // Every bin is reset to NaN first so that isEmpty holds at the start of each frame. Shared
    // bins are then filled at most once.
    for (final SpectrumBin[] vec : normBins) {
      for (final SpectrumBin bin : vec) {
        bin.clear();
      }
    }
    
    for (int ni = lowest; ni <= highest; ni++) {
      final SpectrumBin[] noteBins = normBins[ni - 1];
      
      {
        final float nyq = window.size / 2;
        final float mult = (ni);
        final int belowNyquist = (int) (nyq / fmp * mult);
        final int harmonicCount = Math.min(normNumBins, belowNyquist);
        for (int hi = 1; hi <= harmonicCount; hi++) {
          final SpectrumBin bin = noteBins[hi - 1];
          
          // Search for the nearest peak of this harmonic; fall back to the
          // expected frequency if none fits.
          if (bin.isEmpty()) {
            final float[] out = refinePeak(m, fmp, ni, hi);
            if (out != null) {
              bin.frequency = out[0];
              bin.amplitude = out[1];
            } else {
              bin.frequency = hi  * fmp / mult;
            }
            
          }
          
        } // highest bin harmonic
      } // harmonic
      
    }
    
    return normBins;
  }
  
  private float[] refinePeak(final float[] m, final float fmp, final int ni, final int hi) {
    // The expected bin of harmonic hi is hi * fmp / ni. Edge results and -1 from findLocalMax are
    // rejected. The shared peakBuffer is returned, so callers copy out both values before the next
    // call.
    final int startIdx = Math.round(hi * fmp / ni);
    final int peakIdx = findLocalMax(m, startIdx);
    if (peakIdx > 0 && peakIdx < m.length - 1) {
      if (window.refinePeak(m, peakIdx, peakBuffer)) {
        final float refinedFrequency = peakBuffer[0];
        final float[] range = peakRange(fmp, ni, hi);
        if (range[0] <= refinedFrequency && refinedFrequency <= range[1]) {
          return peakBuffer;
        }
      }
    }
    return null;
  }
  
  private float[] peakRange(final float peakFrequency, final int noteIndex, final int binIndex) {
    final float constError = 0.25f;
    
    // The tolerance is ±0.25 bins scaled by hi/ni, plus ±0.25. rv stretches the side away from the
    // fundamental by (hi² - ni²) * 0.1 cents. For hi=13 and ni=1, that is 16.8 cents, so rv ≈
    // 1.0097. The shared scratchEdge array is returned.
    float xi = (float) binIndex / noteIndex;
    final double variance = binIndex * binIndex - noteIndex * noteIndex;
    final float rv = (float) Math.pow(2d, variance * 0.1 / 1200d);
    
    if (binIndex < noteIndex) {
      scratchEdge[0] = (peakFrequency - constError) * xi * rv - constError;
      scratchEdge[1] = (peakFrequency + constError) * xi + constError;
    } else {
      scratchEdge[0] = (peakFrequency - constError) * xi - constError;
      scratchEdge[1] = (peakFrequency + constError) * xi * rv + constError;
    }
    
    return scratchEdge;
  }
  
  /**
   * Estimates the frequency of the peak as an amplitude-weighted
   * average over its harmonics.
   */
  private double estimateFrequency(final float[] m,
      final float fmp, final int noteIndex) {
    final int startIdx = Math.round(fmp);
    final int peakIdx = findLocalMax(m, startIdx);
    if (!window.refinePeak(m, peakIdx, peakBuffer)) {
      return Double.NaN;
    }
    final float refinedFrequency = peakBuffer[0];
    final SpectrumBin[] bins = computeBins(m, refinedFrequency, noteIndex);
    return weightedPitch(bins);
  }
  
  private double weightedPitch(final SpectrumBin[] bins) {
    double sum1 = 0;
    double sum2 = 0;
    for (int ni = 1; ni <= bins.length; ni++) {
      final SpectrumBin bin = bins[ni - 1];
      final float na = bin.amplitude;
      if (na > 0) {
        final double c = Math.pow(na, 2);
        // Each harmonic's frequency divided by its number estimates the fundamental. These
        // estimates are averaged with amplitude² weights, and NaN or zero amplitudes are skipped.
        final double freq = bin.frequency / ni;
        sum1 += freq * c;
        sum2 += c;
      }
    }
    return sum1 / sum2;
  }
  
  private SpectrumBin[] computeBins(final float[] m, final float fmp, final int noteIndex) {
    for (final SpectrumBin bin : binsScratch) {
      bin.clear();
    }
    
    {
      // This counts the harmonics of fundamental fmp / noteIndex that lie below Nyquist, capped at
      // 13. For example, nyq 1024, fmp 100 and noteIndex 2 give 20, which is capped to 13.
      final int harmonicCount = Math.min(normNumBins,
          (int) ((window.size / 2) / fmp * noteIndex));
      for (int hi = 1; hi <= harmonicCount; hi++) {
        final SpectrumBin bin = binsScratch[hi - 1];

        // Search for the nearest peak of this harmonic; fall back to the
        // expected frequency if none fits.
        {
          final float[] out = refinePeak(m, fmp, noteIndex, hi);
          if (out != null) {
            bin.frequency = out[0];
            bin.amplitude = out[1];
          } else {
            bin.frequency = hi * fmp / noteIndex;
          }
        }

      } // highest bin harmonic
    } // harmonic
    
    return binsScratch;
  }
  
  private static int findLocalMax(final float[] m, final int startIdx) {
    final int length = m.length;
    final int left = startIdx - 1;
    final int lastIndex = length - 1;
    int right = startIdx + 1;
    // The start index needs a neighbour on each side, otherwise -1 is returned. The walk left also
    // climbs over equal values, while the walk right moves only on strict rises.
    if (left >= 0 && right <= lastIndex) {
      final float leftValue = m[left];
      final float value = m[startIdx];
      final float rightValue = m[right];
      
      if (leftValue < value && value >= rightValue) {
        // At top, stop
        return startIdx;
      } else if (leftValue >= rightValue) {
        // Walk left to the peak
        int i = startIdx;
        while (i > 0 && m[i - 1] >= m[i]) {
          i--;
        }
        return i;
      } else {
        // Walk right to the peak
        int i = startIdx;
        while (i < lastIndex && m[i + 1] > m[i]) {
          i++;
        }
        return i;
      }
      
    } else {
      return -1;
    }
  }
  
  /**
   * The arguments must satisfy 1 <= s0 < s1 <= m.length - 1, otherwise the edge helpers throw. The
   * result is the maximum between the first peak found from the left and the first found from the
   * right.
   */
  private int findBestPeak(final float[] m, final int s0, final int s1) {
    final int edge0 = findPeakStart(m, s0, s1);
    if (edge0 >= s1) {
      return -1;
    }
    final int edge1 = findPeakEnd(m, s0, s1);
    if (edge1 < s0) {
      return -1;
    }
    int e = edge0;
    float max = m[e];
    for (int i = e + 1; i <= edge1; i++) {
      if (m[i] > max) {
        max = m[i];
        e = i;
      }
    }
    return e;
  }
  
  private int findPeakStart(final float[] m, final int s0, final int s1) {
    final int length = m.length;
    final int beforeStart = s0 - 1;
    final int lastIndex = length - 1;
    if (beforeStart < 0 || lastIndex < s1 || s0 >= s1) {
      throw new IllegalArgumentException("start=" + s0 + ", end=" + s1 +
          " for vs.length=" + length);
    }
    
    int i = s0;
    if (m[beforeStart] < m[s0] && m[s0] >= m[s0 + 1]) {
      return s0;
    }
    
    while (i < s1 && m[i] >= m[i + 1]) {
      i++;
    }
    while (i < s1 && m[i] < m[i + 1]) {
      i++;
    }
    return i;
  }
  
  private int findPeakEnd(final float[] m, final int s0, final int s1) {
    final int length = m.length;
    final int beforeStart = s0 - 1;
    final int lastIndex = length - 1;
    if (beforeStart < 0 || lastIndex < s1 || s0 >= s1) {
      throw new IllegalArgumentException("start=" + s0 + ", end=" + s1 +
          " for vs.length=" + length);
    }
    
    final int end = s1 - 1;
    int i = end;
    // s1 - 1 is returned if it is already a local top. Otherwise the search skips a rising run
    // leftwards and then a falling run, and may end at s0 - 1.
    if (m[end] > m[end - 1] && end + 1 < length && m[end] >= m[end + 1]) {
      return end;
    }
    
    while (i >= s0 && m[i - 1] < m[i]) {
      i--;
    }
    while (i >= s0 && m[i - 1] >= m[i]) {
      i--;
    }
    return i;
  }
  
  /**
   * Finds the refined location of the strongest peak between the given bounds,
   * narrowing the range while the refined location falls outside of it.
   * @param m magnitude spectrum
   * @param f_0 lower bound
   * @param f_1 upper bound
   * @return refined peak location, or NaN if none was found
   */
  private float refineLocation(final float[] m, final float f_0, final float f_1) {
    final int length = m.length;
    if (f_0 < 0.5f || f_1 > length - 1.5f) {
      throw new IllegalArgumentException("start=" + f_0 + ", end=" + f_1 +
          " for spectrum.length=" + length);
    }
    
    int a  = (int) Math.floor(f_0);
    int b  = (int) Math.ceil(f_1);
    final int minIndex = 1;
    final int maxIndex = length - 2; // ignore top most index
    
    // clip, a can't be too low
    if (a < minIndex) {
      a = minIndex;
    }
    // clip, b can't be too big
    if (b > maxIndex) {
      b = maxIndex;
    }
    
    // b + 1 stays at most length - 1 because b was clipped to length - 2.
    final int startIndex = findBestPeak(m, a, b + 1);
    if (startIndex < a || b < startIndex) {
      return Float.NaN;
    }
    if (!window.refinePeak(m, startIndex, peakBuffer)) {
      return Float.NaN;
    }
    
    // When the refined location falls outside the bounds, the range shrinks by one bin on that
    // side and the search recurses. A NaN location passes through the check below unchanged.
    final float location = peakBuffer[0];
    
    if (location < f_0) {
      return refineLocation(m, f_0 + 1, f_1);
    }
    if (!(f_1 < location)) {
      return location;
    }
    
    return refineLocation(m, f_0, f_1 - 1);
  }
 
  /**
   * Computes pitch and confidence of each.
   */
  @Override
  protected synchronized boolean detect(final float[] input, final OnsetFrame output) {
    final float[] samples = frameBuffer.add(input);
    if (samples == null) {
      return false;
    }
    
    processFrame(samples, output);
    
    return true;
  }
  
  @Override
  public float getEnergy() {
    return (float) confidenceSmoother.getUpper();
  }
  
  @Override
  public float getPeakLevel() {
    return (float) confidenceSmoother.getLower();
  }
  
  @Override
  public float getFlux() {
    return (float) confidence;
  }
  
  @Override
  public OnsetState getState() {
    return state;
  }
  
  @Override
  public synchronized void reset() {
    Arrays.fill(smoothedMagnitudes, 0.0f);
    frameBuffer.reset();
    this.state = OnsetState.IDLING;
    if (notes != null) {
      notes.reset();
    }
    if (callback != null) {
      throw new NullPointerException();
    }
  }
  
  @Override
  public synchronized void setEnabled(final boolean enabled) {
    confidenceSmoother.setHolding(enabled);
  }
  
  @Override
  public synchronized void setInitialLevel(final double level) {
    // The value becomes both the lower level and the target, and the rate fixed at construction is
    // unchanged.
    confidenceSmoother.setInitial(level);
  }
  
  /**
   * Saves top N notes per frame for last M frames. Older frames weigh less
   * in the score.
   */
  static private class DecayingHistogram {
    final int slots;
    final int historyLength;
    
    /**
     * <p>Stores the last slots * historyLength notes.
     */
    private final HistogramEntry[][] rows;
    
    
    private int updates = 0;
    
    private final double decay;
    
    /**
     * Initializes a histogram.
     * @param historyLength number of frames to remember
     * @param slots number of notes to remember in each frame
     * @param decay how quickly to forget past data
     */
    DecayingHistogram(final int historyLength, final int slots, final double decay) {
      this.slots = slots;
      this.historyLength = historyLength;
      this.decay = decay;
      rows = new HistogramEntry[historyLength][slots];
      
      for (int i = 0; i < historyLength; i++) {
        for (int j = 0; j < slots; j++) {
          rows[i][j] = new HistogramEntry();
        }
      }
    }
    
    private double score(final double position) {
      // Do not score unknown values
      final int maxIndex = Math.min(historyLength, updates);
      
      // Accept entries within half a semitone on each side
      final double pow = Math.pow(2, 1 / 24d);
      // The window is ±2^(1/24) plus ±0.5 absolute. For a value of 100, it accepts 96.65 through
      // 103.43.
      final double start = position / pow - 0.5;
      final double end = position * pow + 0.5;
      
      double sum = 0, total = 0;
      
      {
        // Row i weighs (1 - decay)^(i+1), so decay 0.8 gives 0.2, 0.04 and so on. Only the first
        // match in each row counts, and the sum is normalised by the weights of the rows read.
        double last = 1;
        double factor = 1 - decay;
        for (int i = 0; i < maxIndex; i++) {
          last *= factor;
          final HistogramEntry[] row = rows[i];
          for (final HistogramEntry entry : row) {
            final double entryPosition = entry.position;
            if (start < entryPosition && entryPosition < end) {
              sum += entry.weight * last;
              break;
            }
          }
          total += last;
        }
        
      }
      
      return sum / total;
      
    }
    
    /**
     * Records strengths of the latest frame.
     * @param position position of the detected peak
     * @param strengths stores how much each multiple was represented in the input
     * @param row row to fill, sorted by decreasing strength
     */
    private void insert(final double position, final double[] strengths, final HistogramEntry[] row) {
      // The row is kept sorted by decreasing weight, and only the first min(slots, i) filled
      // entries are compared. For example, strengths {0.5, 0.9, 0.2} give the order 0.9, 0.5, 0.2.
      for (int i = 0; i < strengths.length; i++) {
        final double note = strengths[i];
        final int size = Math.min(slots, i);
        
        int m = 0;
        for (; m < size; m++) {
          if (!(note <= row[m].weight)) {
            break;
          }
        }
        // If this note is relevant
        if (m < slots) {
          // Shift all notes below by one (i.e. discard last one)
          if (m < slots - 1) {
            // Save last entry, reuse to eliminate allocation
            final HistogramEntry tail = row[slots - 1];
            System.arraycopy(row, m, row, m + 1, slots - m - 1);
            // Put the last entry into free slot
            row[m] = tail;
          }
          
          final int multiple = (i + 1);
          // harmonic is the harmonic number, and position the fundamental candidate position /
          // multiple.
          row[m].set(multiple, position / multiple, note);
        }
      }
    }
    
    /**
     * Shifts down, copies note to active row.
     */
    private void advance(final double position, final double[] strengths) {
      // Save last row to eliminate allocation
      final HistogramEntry[] row = rows[historyLength - 1];
      // rows[i] = rows[i - 1]
      System.arraycopy(rows, 0, rows, 1, historyLength - 1);
      // rows[0] = tail
      rows[0] = row;
      // The oldest row's objects are reused as the newest row, so they are cleared first.
      for (final HistogramEntry entry : row) {
        entry.clear();
      }
      if (strengths != null) {
        insert(position, strengths, row);
      }
      updates++;
    }
    
    int update(final double position, final double[] strengths) {
      advance(position, strengths);
      // Pick the entry of the newest row with the best decayed score
      final HistogramEntry[] current = rows[0];
      // The result is a zero-based index into the scores. It stays 0 when no entry scores above 0,
      // for example for an empty row.
      int bestIndex = 0;
      double bestScore = 0;
      for (final HistogramEntry entry : current) {
        final double entryScore = score(entry.position);
        if (entryScore > bestScore) {
          bestIndex = entry.harmonic - 1;
          bestScore = entryScore;
        }
      }
      return bestIndex;
    }
    
    /**
     * Forgets the recorded history.
     */
    void reset() {
      // Only rows below min(historyLength, updates) are read, so old contents are ignored until
      // new frames overwrite them.
      updates = 0;
    }
    
    private static class HistogramEntry {
      int harmonic = 0;
      double position = Double.NaN;
      double weight = Double.NaN;
      
      void clear() {
        harmonic = 0;
        position = 0;
        weight = 0;
      }
      
      void set(final int harmonic, final double position, final double weight) {
        this.harmonic = harmonic;
        this.position = position;
        this.weight = weight;
      }
      
    }
    
  }
  
  static private class NoOpCallback {
  }
  
  static private class SpectrumBin {
    /**
     * Frequency
     */
    public float frequency = 0;
    public float amplitude = 0;
    
    SpectrumBin() {}
    
    public boolean isEmpty() {
      // NaN amplitude marks a bin as empty. A new bin starts at 0, so it only counts as empty
      // after clear().
      return Float.isNaN(amplitude);
    }
    
    public void clear() {
      frequency = Float.NaN;
      amplitude = Float.NaN;
    }
  }
  
}
