/*
 * Keeps a sliding window of the newest samples and hands it back once enough new samples have
 * arrived since the last hand-off, so successive windows overlap.
 */
package app.audio;

/**
 * 音声の新しいサンプル群を添加していきながら、閾値以上の添加量があるとバッファを吐き出す。
 * その瞬間にカウンタは初期化される。
 */
public class SampleBuffer {

	private final float[] buffer;
	
	private int count = 0;
	private final int threshold;

	public SampleBuffer(int size, double overlapRatio) {
		buffer = new float[size];
		// With size 1024 and overlapRatio 0.5 the threshold is 512 new samples.
		threshold = (int)Math.ceil(size * (1.0f - overlapRatio));
	}

	private void copyIntoBuffer(float[] src) {
		if(src.length >= buffer.length) {
			System.arraycopy(
					src, src.length - buffer.length,
					buffer, 0, buffer.length);			
		}
		else {
			final int srcLen = src.length;
			final int offset = buffer.length - srcLen;
			// Shifts the older samples left, dropping the oldest srcLen, so the new ones land at
			// the end.
			System.arraycopy(buffer, srcLen, buffer, 0, offset);
			System.arraycopy(src, 0, buffer, offset, srcLen);
		}
	}

	/**
	 * 新しいサンプル群を追加する。返される配列は内部バッファそのもの。
	 * @param sample 追加する音声のサンプル群
	 * @return 溜められたすべてのサンプル。閾値に達していなければ {@code null}
	 */
	public float[] add(float[] sample) {
		copyIntoBuffer(sample);

		count += sample.length;
		if(count >= threshold) {
			count = 0;
			return buffer;
		}
		return null;
	}

	/**
	 * 追加したサンプルのカウンタをリセットするだけ（バッファの内容はリセットしない）。
	 */
	public void reset() {
		count = 0;
	}
}
