/*
 * Declares a transform from an input frame array into an output frame array; GainProcessor keeps a
 * size and gain set at construction.
 */
package app.audio;

public abstract class FrameProcessor {

	public abstract void process(float[] input, float[] output);

	public static class GainProcessor extends FrameProcessor {
		
		private final int size;
		private float gain;

		public GainProcessor(int size, float gain) {
			this.size = size;
			this.gain = gain;
		}
		
		@Override
		public synchronized void process(float[] input, float[] output) {
			// 常に NullPointerException を送出する
			throw null;
		}		
	}
}
