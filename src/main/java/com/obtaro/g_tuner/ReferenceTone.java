/*
 * Synthesises a reference sound and plays it from a static AudioTrack. SequenceBuilder collects
 * Tones, each a duration and a set of pitches. ToneSequence turns each Tone into a PluckedEnsemble
 * of one PluckedString per pitch, placed end to end in sample time. The constructor renders the
 * whole sequence once to 16-bit mono PCM and loads it into the track; replay restarts it from the
 * first sample, and release frees the track.
 */
package com.obtaro.g_tuner;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.audio.GainFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "Ooohm" sound for reference tone
 */
class ReferenceTone {
	private final AudioTrack track;

	static class ToneSequence extends GainFilter {
		private static final int[] SAMPLE_RATES = { 44100, 22050, 16000, 11025, 8000 };
		private final List<PluckedEnsemble> synths = new ArrayList<>();
		/**
		 * Cumulative end sample of each synth, parallel to synths; the last entry equals
		 * totalSamples.
		 */
		private final List<Integer> endPositions = new ArrayList<>();
		private int totalSamples = 0;
		private int position = 0;
		final int sampleRate;

		ToneSequence(Tone[] tones, float gain) {
			super(gain);
			sampleRate = chooseSampleRate();
			if (tones != null)
				for (Tone t : tones) addTone(t);
		}

		/**
		 * Tries the rates highest first and takes the first one for which AudioTrack reports a
		 * positive minimum buffer size for mono 16-bit output.
		 */
		private static int chooseSampleRate() {
			for (int sr : SAMPLE_RATES)
				if (android.media.AudioTrack.getMinBufferSize(sr,
						android.media.AudioFormat.CHANNEL_OUT_MONO,
						android.media.AudioFormat.ENCODING_PCM_16BIT) > 0)
					return sr;
			throw new RuntimeException("No valid sampling rate found in "
					+ Arrays.toString(SAMPLE_RATES));
		}

		@Override
		protected int process(float[] outBuff, int startIndex, int stopIndex) {
			int filledSamples = 0;
			if (position < totalSamples) {
				PluckedEnsemble synth;
				// Each unfinished synth fills up to its end position, then the next one continues
				// in the same buffer: with endPositions [100, 250], position 90 and a 50-sample
				// request, synth 0 fills 10, synth 1 fills 40, and position ends at 140.
				for (int i = 0, count = getSynthCount(); i < count; i++) {
					final int synthEndPos = endPositions.get(i);
					if (position < synthEndPos) {
						final int len = Math.min(stopIndex-startIndex, synthEndPos-position);
						synth = synths.get(i);
						final int filled = synth.applyRange(outBuff, startIndex, startIndex+len);
						filledSamples += filled;
						position += len;
						if ((startIndex += len) >= stopIndex) break;
					}
				}
			}
			return filledSamples;
		}

		void addTone(Tone tone) {
			int count = getSynthCount();
			PluckedEnsemble s = new PluckedEnsemble(sampleRate, tone);
			synths.add(s);
			// A new synth starts where the previous one ends, so tones of 4410 and 2205 samples
			// give endPositions [4410, 6615].
			endPositions.add((count > 0 ? endPositions.get(count-1) : 0) + s.totalSamples);
			totalSamples += s.totalSamples;
		}

		/**
		 * Get total number of samples
		 * @return total number of samples
		 */
		public int getTotalSamples() {
			return totalSamples;
		}

		int getSynthCount() {
			return synths.size();
		}

		/**
		 * Calls build tones in order: startTone or rest flushes the pending tone into the
		 * sequence, addPitch and addNote add to the pending tone, and build flushes the last one.
		 * Adding a pitch before any tone, or to a rest, throws.
		 */
		static class SequenceBuilder {
			private final ToneSequence sequence;
			private final double baseFrequency;
			private Tone pending = null;

			SequenceBuilder(float gain, double baseFrequency) {
				sequence = new ToneSequence(null, gain);
				this.baseFrequency = baseFrequency;
			}

			private static float noteFrequency(float note, double baseFreq) {
				// Note 57 yields baseFreq exactly and every 12 notes double or halve it, so with
				// baseFreq 440 note 69 gives 880 Hz.
				return (float)(baseFreq * Math.pow(2.0, (note - 57) / 12.0));
			}

			SequenceBuilder startTone(int durationMs) {
				flushPending();
				pending = new Tone(durationMs, null);
				return this;
			}

			ToneSequence build() {
				flushPending();
				return sequence;
			}

			void flushPending() {
				if (pending != null) {
					sequence.addTone(pending);
					pending = null;
				}
			}

			SequenceBuilder rest(int durationMs) {
				flushPending();
				pending = new Tone.Rest(durationMs);
				return this;
			}

			SequenceBuilder addPitch(float pitch, float gain) {
				if (pending == null)
					throw new RuntimeException("No Tone exists");
				if (pending instanceof Tone.Rest)
					throw new RuntimeException("Tone.Rest can't have any pitch");
				pending.addPitch(pitch, gain);
				return this;
			}

			SequenceBuilder addNote(float note, float gain) {
				return addPitch(noteFrequency(note, baseFrequency), gain);
			}
		}
	}

	static class PluckedEnsemble extends GainFilter {
		final int totalSamples;
		private final PluckedString[] strings;
		private int playedSamples = 0;

		PluckedEnsemble(int sampleRate, Tone tone) {
			super(1);

			final int pitchCount = tone.pitches.length;
			strings = new PluckedString[pitchCount];
			for (int i = 0; i < pitchCount; i++) {
				Tone.Pitch pitch = tone.pitches[i];
				strings[i] = new PluckedString(sampleRate, pitch.frequency, pitch.volume, tone.durationMs);
			}
			// Rounded to whole samples, e.g. 500 ms at 44100 Hz gives 22050.
			totalSamples = Math.round(sampleRate * (tone.durationMs / 1000f));
			rewind();
		}

		@Override
		protected int process(float[] outBuff, int startIndex, int stopIndex) {
			final int len = Math.min(stopIndex-startIndex, totalSamples - playedSamples);
			if (len > 0) {
				stopIndex = startIndex + len;
				// Strings add into the buffer, so the range is cleared first; a Rest has no
				// strings and yields len samples of silence.
				Arrays.fill(outBuff, startIndex, stopIndex, 0);

				if (hasRemaining()) {
					for (PluckedString string : strings)
						string.mixInto(outBuff, startIndex, stopIndex);
					playedSamples += len;
				}
			}
			return len;
		}

		boolean hasRemaining() {
			return playedSamples < totalSamples;
		}

		void rewind() {
			for (PluckedString string : strings)
				string.reset();
			playedSamples = 0;
		}
	}

	static class Tone {
		final int durationMs;
		Pitch[] pitches;

		static class Pitch {
			float frequency;
			float volume;

			Pitch(float frequency, float volume) {
				this.frequency = frequency;
				this.volume = volume;
			}
		}

		Tone(int durationMs, Pitch[] pitches) {
			this.pitches = pitches != null ? Arrays.copyOf(pitches, pitches.length) : new Pitch[0];
			this.durationMs = durationMs;
		}

		void addPitch(float frequency, float gain) {
			final int oldCount = pitches.length;
			final Pitch[] newPitches = Arrays.copyOf(pitches, oldCount + 1);
			newPitches[oldCount] = new Pitch(frequency, gain);
			pitches = newPitches;
		}

		//	This class is created as a special Tone that has no pitch
		static class Rest extends Tone {
			Rest(int durationMs) {
				super(durationMs, null);
			}
		}
	}

	/**
	 * Create a tone from wave table
	 */
	static class PluckedString extends GainFilter {
		private final int durationSamples;
		private final float[] buffer;
		private final float idealPeriodicSamples;
		private int writtenSamples;
		private double phase;

		/**
		 * Create a tone with regular waveform
		 *
		 * @param sampleRate sampling rate
		 * @param frequency  pitch frequency (Hz) of the desired tone
		 * @param gain      gain
		 * @param durationMs duration of the tone (milliseconds)
		 */
		PluckedString(int sampleRate, float frequency, float gain, int durationMs) {
			super(gain);
			idealPeriodicSamples = sampleRate / frequency;
			phase = 0;
			// Truncated to whole periods so each voice ends on a complete cycle: 20 ms at 44100 Hz
			// and 440 Hz is 882 samples, or 8.8 periods of about 100.23; this is cut to 8 periods,
			// about 801 samples.
			durationSamples = (int)(idealPeriodicSamples *
					(int)((sampleRate * (durationMs / 1000f)) / idealPeriodicSamples));
			// Stores one waveform cycle at five times the period length, giving finer
			// interpolation steps.
			buffer = new float[Math.round(idealPeriodicSamples * 5)];
			fillBuffer();
		}

		/**
		 * Create waveform by max 10 odd harmonics.
		 */
		private void fillBuffer() {
			final int len = buffer.length;
			// Harmonic h stays at or below half the sample rate only when h <= period / 2; at 8000
			// Hz and 1000 Hz the period is 8, so only harmonics 1 and 3 are summed.
			final int count = Math.min(20, (int)(idealPeriodicSamples / 2f));
			for (int harmonic = 1; harmonic <= count; harmonic += 2) {
				final double multiplier = 1 / (double) harmonic;
				for (int i = 0; i < len; i++)
					buffer[i] += multiplier * Math.sin(((double) i / len) * 2 * Math.PI * harmonic);
			}
		}

		/**
		 * Get value for (fractional) position in the wave table. The
		 * position can have a fraction.
		 *
		 * @param position position in time
		 * @return value at the position.
		 */
		private float readInterpolated(float position) {
			// position is a fraction of one cycle in [0, 1); mixInto keeps it there with % 1.
			final int i0 = (int)(position * buffer.length);
			final int i1 = i0 < buffer.length-1 ? i0+1 : 0;
			final float f0 = buffer[i0];
			return f0 + (buffer[i1]-f0) * (buffer.length * position - i0);
		}

		@Override
		protected final synchronized int process(float[] outBuff, int startIndex, int stopIndex) {
			throw new AssertionError("Don't call this method");
		}

		void mixInto(float[] outBuff, int startIndex, int stopIndex) {
			synchronized (this) {
				final int len = Math.min(stopIndex-startIndex, durationSamples-writtenSamples);

				if (len > 0) {
					float gain = getGain();
					int i = startIndex;
					while (i < startIndex+len) {
						// phase is where the previous call left off, so consecutive buffers
						// continue the waveform.
						float pos = (float)phase + ((i-startIndex) / idealPeriodicSamples);
						outBuff[i++] += gain * readInterpolated(pos % 1);
					}

					// Keeps only the cycle fraction, e.g. 150 samples at a period of 100 from
					// phase 0.2 leave phase 0.7.
					phase = (phase + len / idealPeriodicSamples) % 1;
					writtenSamples += len;
				}
			}
		}

		void reset() {
			phase = 0;
			writtenSamples = 0;
		}
	}

	public ReferenceTone(ToneSequence sequence) {
		int length = sequence.getTotalSamples();
		float[] valueArray = new float[length];
		short[] shortArray = new short[length];
		// len is the sample count the sequence reports as filled; anything beyond it is set to
		// zero below.
		int len = sequence.apply(valueArray);
		for (int i = 0; i < len; i++)
			shortArray[i] = (short)(
					Math.max(-1f, Math.min(1f, valueArray[i])) * 0.99f * Short.MAX_VALUE);
		for (; len < length; len++)
			shortArray[len] = 0;
		// Two bytes per sample, never below the platform minimum, since a static track holds the
		// whole sound.
		int bufferSize = Math.max(length * 2, AudioTrack.getMinBufferSize(sequence.sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sequence.sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STATIC);
		// Written as native-order bytes: the host (Robolectric) loads static data from byte writes only.
		ByteBuffer bytes = ByteBuffer.allocate(length * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(shortArray);
		track.write(bytes.array(), 0, bytes.capacity());
	}

	//	Replay the reference tone
	public void replay() {
		// reloadStaticData needs a stopped track; it rewinds to the start of the static data so
		// that play sounds the tone from its beginning.
		track.stop();
		track.reloadStaticData();
		track.play();
	}

	//	Release internal resources.
	public void release() {
		track.release();
	}
}
