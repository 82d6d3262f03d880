/*
 * Captures mono 16-bit PCM from the microphone through AudioRecord and returns it as floats. start
 * opens a recorder on first call, sized from the platform minimum buffer, then marks the source
 * started; read fills exactly size samples; stop releases the recorder. Static helpers probe which
 * sample rates the platform accepts.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * マイク入力（{@link AudioRecord}）から音声を読み込む {@link Source}。<br>
 * 
 * {@link #start()} で録音を開始し、{@link #stop()} でリソースを解放する。
 * <br>
 * {@link #read(float[], int)} {@link #start()} {@link #stop()} などは同期化されている。
 */

public class AudioSource extends Source {

	/** 既定の候補サンプリングレート */
	public static final int[] COMMON_RATES = new int[] {
		8000, 11025, 16000, 22050, 24000,
		44100, 48000
	};

	/** 静的初期化で昇順にソートされるサンプリングレート一覧 */
	public static final int[] ALL_RATES = new int[] {
		44100, 22050, 11025, 5512, 2756, 1378,
		192000, 96000, 48000, 
		40000,
		32000,
		24000,
		16000,
		12000, 8000, 6000,
		4000, 2000 };

	static {
		// Sorts in place at class load, so ALL_RATES is read in ascending order, from 1378 up to
		// 192000.
		Arrays.sort(ALL_RATES);
	}
	
	@SuppressWarnings("serial")
	public static class InitException extends SourceException {
		InitException() { super("Mic initialization failure"); }
	}
	
	@SuppressWarnings("serial")
	public static class ReadSizeException extends SourceException {
		ReadSizeException(int requiredSize, int actualSize) {
			super("Required size " + requiredSize + ", but actual " + actualSize);
		}
	}

	private int sampleRate, bufferSize, audioSource;
	
	private final int[] candidateRates;
	
	private AudioRecord recorder;
	private short[] pcmBuffer;
	
	public AudioSource(int sampleRate, int bufferSize, int audioSource) {
		this(sampleRate, bufferSize, audioSource, COMMON_RATES);
	}
	
	public AudioSource(int sampleRate, int bufferSize, int audioSource, int[] candidateRates) {
		this.sampleRate = sampleRate;
		this.bufferSize = bufferSize;
		this.audioSource = audioSource;
		this.candidateRates = candidateRates;
	}

	/**
	 * Returns samples, not bytes: the byte minimum is halved rounding up, raised to nSample if
	 * larger, then grown by half. A 3841-byte minimum with nSample 1024 gives (3841+1)/2 = 1921,
	 * then 2882. A negative error code yields a minimum of at most zero, so nSample decides.
	 */
	private static int computeBufferSize(int sampleRate, int nSample) {
		final int channelConf = AudioFormat.CHANNEL_IN_MONO;
		final int channelCount = 1;
		final int bytesPerSample = 2;
		final int encoding = AudioFormat.ENCODING_PCM_16BIT;
		final int minBuffSizeInBytes = AudioRecord.getMinBufferSize(
				sampleRate,
				channelConf,
				encoding);
		final int minSampleSize =
				channelCount * (minBuffSizeInBytes + bytesPerSample - 1) / bytesPerSample;
		return (int)Math.ceil(Math.max(minSampleSize, nSample) * 1.5);
	}
	
	/**
	 * Tries rates at or above min in ascending order and returns the first the platform accepts;
	 * min 16000 with COMMON_RATES tries 16000, then 22050, 24000, 44100 and 48000.
	 */
	public static int findSupportedRate(int min, int[] rates) {
		List<Integer> list = new ArrayList<Integer>();

		for(int r : rates) if(r >= min) { list.add(r); }

		Collections.sort(list);
		for(int r : list) {
			if(isRateSupported(r)) {
				return r;
			}
		}
		throw new RuntimeException("No sample rate available");
	}

	private void startRecorder() throws InitException {
		stopRecorder();

		final AudioRecord record;
		synchronized(this) {
			final int size = computeBufferSize(this.sampleRate, this.bufferSize);
			final int encoding = AudioFormat.ENCODING_PCM_16BIT;
			// The sample count is doubled because AudioRecord takes its buffer size in bytes, two
			// per 16-bit sample.
			record = recorder = new AudioRecord(
					this.audioSource,
					this.sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					encoding,
					size * 2);			
		}

		// A recorder that failed to initialize is released before InitException, leaving recorder
		// and pcmBuffer null.
		if(record.getState() != AudioRecord.STATE_INITIALIZED) {
			stopRecorder();
			throw new InitException();
		}

		recorder.startRecording();
		pcmBuffer = new short[this.bufferSize];
	}
	
	private synchronized void stopRecorder() {
		if(recorder == null) return;
		if(recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.stop();
		}
		recorder.release();
		recorder = null;
		pcmBuffer = null;
	}

	public static boolean isRateSupported(int rate) {
		return AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT
		) > 0;
	}

	@Override
	public synchronized int read(float[] dst, int size) throws ReadSizeException {
		// size must not exceed bufferSize, the length of pcmBuffer; a short read or a negative
		// error code from AudioRecord raises ReadSizeException.
		final int read = recorder.read(pcmBuffer, 0, size);
		if(read != size) { throw new ReadSizeException(size, read); }

		for(int i = 0; i < read; i++) {
			// PCM16bit の値を 2 ** -15 (=1/32768) 倍して [-1.0, 1.0) に正規化する
			final float scale = 1.0f / (1 << 15);
			dst[i] = pcmBuffer[i] * scale;
		}
		return read;
	}
	
	@Override
	public synchronized int getBufferSize() { return bufferSize; }
	
	@Override
	public synchronized int getSampleRate() { return sampleRate; }
	
	@Override
	public synchronized void start() throws InitException {
		// If startRecorder throws, super.start is skipped, so isStarted stays false and readScaled
		// keeps refusing.
		if(recorder == null) {
			startRecorder();
		}
		super.start();
	}

	@Override
	public synchronized void stop() {
		if(recorder != null) {
			stopRecorder();
		}
		super.stop();
	}
}
