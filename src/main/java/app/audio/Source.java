/*
 * Base for sample sources: start and stop toggle a started flag, which AudioSource sets only after
 * opening its recorder, and readScaled refuses to read until it is set.
 */
package app.audio;

public abstract class Source {

	private boolean started = false;
	private float gain = 1f;

	@SuppressWarnings("serial")
	public static class SourceException extends Exception {
		public SourceException(String message) { super(message); }
	}

	/**
	 * このオブジェクトでソースを開始する際に呼ぶ。
	 * 必要ならサブクラスでリソースの初期化などの処理を追記。
	 * @throws AudioSource.InitException 初期化に失敗した場合
	 */
	public void start() throws AudioSource.InitException {
		this.started = true;
	}

	public boolean isStarted() { return this.started; }
	
	/**
	 * Locks this, so a synchronized subclass read cannot interleave with another readScaled.
	 */
	public final synchronized int readScaled(float[] dst, int size) throws AudioSource.ReadSizeException {
		if(!isStarted()) { throw new RuntimeException("Wave.Source.read() cannot be called before initialized"); }

		final int amount = this.read(dst, size);
		if(this.gain != 1f) {
			// Scales all of dst, not only the size samples just read.
			for(int i = 0, n = dst.length; i < n; i++) { dst[i] *= this.gain; }
		}
		return amount;
	}

	public abstract int read(float[] dst, int size) throws AudioSource.ReadSizeException;

	public void stop() { this.started = false; }

	public abstract int getSampleRate();

	public abstract int getBufferSize();

}
