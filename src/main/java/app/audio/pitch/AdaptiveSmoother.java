/*
 * Smooths a stream of values into a lower and an upper level. update computes a new target first,
 * then a new upper level. It copies the target into the lower level only while holding, capped at
 * the ceiling. TimedSmoother derives the upper level from the recent average change between
 * inputs. Its target comes from the minimum of a sliding window and the previous lower level.
 */
package app.audio.pitch;

import app.audio.Filter;

/**
 * <p>Smoothes out a stream of numbers by tracking a lower and an upper level
 * that adapt to the input.
 *
 */
abstract class AdaptiveSmoother {
  
  private double lower = 0;
  private double upper = 0;
  private double target = 1;
  
  /**
   * Caps the lower level while holding.
   */
  private double ceiling = 0.5;
  
  /**
   * Whether the lower level follows the target.
   */
  private boolean holding = false;
  
  double getUpper() {
    return upper;
  }
  
  double getLower() {
    return lower;
  }
  
  /**
   * The target is computed before the upper level, so computeTarget sees the upper level from the
   * previous call.
   */
  void update(final double value) {
    target = computeTarget(value);
    
    if (isHolding()) {
      // For example, a target of 0.8 with the default ceiling gives a lower level of 0.5.
      lower = Math.min(target, ceiling);
    }
    
    upper = computeUpper(value);
  }
  
  boolean isHolding() {
    return holding;
  }
  
  void setHolding(final boolean v) {
    holding = v;
  }
  
  void setInitial(final double initial) {
    lower = initial;
    target = initial;
  }
  
  protected abstract double computeUpper(double value);
  protected abstract double computeTarget(double value);
  
  static class TimedSmoother extends AdaptiveSmoother {
    
    private final MinTracker window;
    private double lastValue = Double.NaN;
    private final Filter.MovingAverageFilter averageChange;
    private final double rate;
    
    TimedSmoother(final double rate, final double period) {
      this.rate = rate;
      // The window keeps rate * 5 values, truncated; rate 100 keeps 500.
      window = new MinTracker((int) (rate * 5));
      
      averageChange = new Filter.MovingAverageFilter((int) Math.ceil(rate * period));
    }
    
    @Override
    void update(final double value) {
      super.update(value);
      
      // lastValue changes only after super.update, so both compute methods compare against the
      // previous input.
      lastValue = value;
    }
    
    /**
     * Returns a level derived from the average change between values.
     */
    @Override
    protected double computeUpper(final double value) {
      if (Double.isNaN(lastValue)) {
        // The first input has no predecessor, so the filter receives a zero change.
        averageChange.applyFloat(0.0f);
      } else {
        // Exaggerate differences
        final double diff = Math.pow(Math.abs(value - lastValue), 0.1);
        averageChange.apply(diff);
      }
      // The tenth power undoes the tenth root; an average of 0.5 gives about 0.001, so the result
      // is about 0.013.
      final double resp = Math.pow(averageChange.average(), 10);
      return 3 * resp + 0.01;
    }
    
    @Override
    protected double computeTarget(final double value) {
      double trough = window.push(value);
      
      final double rise = 2.0 * getUpper() + trough + 0.01;
      final double last = getLower();
      
      final double fall = trough + 3.0 * getUpper() + 0.01;
      
      final double level;
      if (last < rise) {
        // On the first call lastValue is NaN, so this is false and the level recovers.
        final boolean isPeak = value < lastValue;
        
        if (isPeak) {
          level = last;
        } else {
          // Recover slowly
          level = Math.min(rise, last + 0.02 / rate);
        }
      } else {
        // Above rise, the level falls to at most trough + 3 * upper + 0.01.
        level = Math.min(fall, last);
      }
      
      return level;
    }
    
    
    private static class MinTracker {
      private final double[] window;
      private final int size;
      private int count = 0;
      
      public MinTracker(final int size) {
        this.size = size;
        this.window = new double[size];
      }
      
      double push(final double value) {
        // The newest value goes to index 0; the oldest is dropped.
        System.arraycopy(window, 0, window, 1, size - 1);
        window[0] = value;
        if (count < size) {
          count++;
        }
        
        double min = Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
          if (window[i] < min) {
            min = window[i];
          }
        }
        return min;
      } 
      
    }
    
  }
  
}
