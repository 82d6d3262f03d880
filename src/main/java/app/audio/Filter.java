/*
 * Maps single sample values; MovingAverageFilter returns the mean of its last count inputs.
 */
package app.audio;

/**
 * 音声のサンプル値に適用するフィルターを抽象化。
 */
public abstract class Filter {

	public abstract double apply(double value);
	
	public final float applyFloat(float value) {
		return (float)apply(value);
	}

	public static class MovingAverageFilter extends Filter {
	
		public final int count;
		private double[] store;
		protected int nStored = 0;
		protected float s = 0;
	
		public MovingAverageFilter(int count) {
			this.count = count;
			this.store = new double[count];
		}
	
		@Override
		public double apply(double value) {
			// oldest is zero until the window fills, so s stays a running sum; count 3 fed 3, 6, 9
			// gives 18/3 = 6, then 12 gives 27/3 = 9.
			s += value - oldest();
	
			System.arraycopy(store, 0, store, 1, count - 1);
			store[0] = value;
			if(nStored < count) { nStored++; }
	
			return average();
		}
	
		protected double oldest() { return this.store[this.count - 1]; }
	
		public double average() { return s / nStored; }
	
	}
}
