/*
 * Lets a subclass process a slice in place, then multiplies only the samples it reports as stored
 * by the gain.
 */
package app.audio;

public abstract class GainFilter {
	protected abstract int process(float[] input, int offset, int length);

	private float gain;

	public GainFilter(float gain) {
		this.gain = gain;
	}

	public float getGain() { return gain; }

	public final synchronized int apply(float[] input) {
		return applyRange(input, 0, input.length);
	}

	public final synchronized int applyRange(float[] input, int offset, int length) {
		int stored = process(input, offset, length);
		// Offset 4 with 3 stored scales indices 4 to 6.
		for(int i = offset, n = offset + stored; i < n; i++) {
			input[i] *= gain;
		}
		return stored;
	}
}
