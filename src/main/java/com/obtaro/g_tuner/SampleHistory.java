/*
 * Keeps a fixed-size window of float samples with the newest at index 0 and NaN marking empty
 * slots, and tracks the minimum, maximum and count of the non-NaN values.
 */
package com.obtaro.g_tuner;

import java.util.Arrays;

class SampleHistory {

	private float[] samples;

	private float min;
	private float max;
	private float sum;
	private int count;

	SampleHistory(final int size) {
		this(size, null);
	}

	/**
	 * Copies the first min(size, old capacity) slots, so the newest samples survive a resize and
	 * the oldest ones past the new size are dropped.
	 */
	SampleHistory(final int size, final SampleHistory previous) {
		this.allocate(size);
		if (previous != null) {
			System.arraycopy(previous.samples, 0, samples, 0,
					Math.min(size, previous.getCapacity()));
		}
	}

	void clear() {
		min = Float.NaN;
		max = Float.NaN;
		sum = count = 0;
		Arrays.fill(samples, Float.NaN);
	}

	private void allocate(final int size) {
		samples = new float[size];
		clear();
	}

	/**
	 * Rescans the whole array on each call, so when every slot is NaN, min and max stay NaN and
	 * count stays 0.
	 */
	private void recompute() {
		min = Float.NaN;
		max = Float.NaN;
		sum = count = 0;
		for (final float sample : samples) {
			if (!Float.isNaN(sample)) {
				++count;
				sum += sample;
				if (Float.isNaN(min) || sample < min) {
					min = sample;
				}
				if (Float.isNaN(max) || sample > max) {
					max = sample;
				}
			}
		}
	}

	/**
	 * Shifts every sample one slot toward the end and drops the last one, e.g. with capacity 3,
	 * pushing 5 onto [1, NaN, NaN] gives [5, 1, NaN], returns NaN, and sets min 1 and max 5.
	 */
	float push(float value) {
		final float dropped = samples[samples.length - 1];
		System.arraycopy(samples, 0, samples, 1, samples.length - 1);
		samples[0] = value;
		recompute();
		return dropped;
	}

	float getMin() {
		return min;
	}

	float getMax() {
		return max;
	}

	int getCapacity() {
		return samples.length;
	}

	/**
	 * For 2 real samples in 3 slots this gives about 0.67.
	 */
	float getFillRatio() {
		return (float)count / samples.length;
	}

	/**
	 * Returns the live array rather than a copy, so later pushes change what the caller holds.
	 */
	float[] getSamples() {
		return samples;
	}

}
