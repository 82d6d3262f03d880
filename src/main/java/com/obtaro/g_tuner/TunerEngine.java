/*
 * Drives an audio pitch detector through a state machine of Idle, Starting, Running, Stopping and
 * Restarting. Callers set DetectorParams and a Listener, then call start, stop or restart, which
 * only dispatch events. Entering Starting posts startDetector to the handler, and leaving Starting
 * for anything but Running, or leaving Running, posts stopDetector. The Tuner pipeline's callbacks
 * feed Started, Error and Stopped back into the state machine and forward each one to the
 * listener. Parameter changes are only flagged, and a caller checks needsRestart and calls restart
 * to apply them.
 */
package com.obtaro.g_tuner;

import android.os.Handler;
import android.os.Looper;

import app.audio.pitch.OnsetDetector;
import app.audio.pitch.Tuner;
import app.audio.AudioSource;
import app.audio.Source;

final class TunerEngine {

	interface Listener {

		void onStarted();

		void onError(final Source.SourceException exception);

		void onPitch(final OnsetDetector.OnsetFrame pitchFrame);

		void onStopped();

		void onFailed();
	}

	private enum Event implements StateMachine.Event {
		Start, Started, Stop, Restart, Error, Stopped,
	}

	enum State implements StateMachine.State {
		Idle, Starting, Running, Stopping, Restarting,
	}

	final static class DetectorParams {

		final int audioSource;
		final float frameRate;
		final double minFrequency;
		final double maxFrequency;
		final int sampleRate;
		final int bufferSize;

		/**
		 * bufferSize is sampleRate divided by frameRate, then rounded; a sample rate of 8000 with
		 * frame rate 10 gives 800.
		 */
		DetectorParams(final int audioSource, final float frameRate,
				final double minFrequency, final double maxFrequency) {
			this.audioSource = audioSource;
			this.frameRate = frameRate;
			this.minFrequency = minFrequency;
			this.maxFrequency = maxFrequency;
			sampleRate = computeSampleRate(maxFrequency);
			bufferSize = Math.round(sampleRate / frameRate);
		}

		/**
		 * Rotating the running hash before each XOR lets equal values in different fields
		 * contribute differently.
		 */
		private int combineHash(final int partial, final double value) {
			return Integer.rotateLeft(partial, 1)
					^ Double.valueOf(value).hashCode();
		}

		/**
		 * Only the four constructor inputs are compared; sampleRate and bufferSize are derived from
		 * them.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DetectorParams)) {
				return false;
			}
			final DetectorParams otherParams = (DetectorParams) obj;
			return audioSource == otherParams.audioSource
					&& frameRate == otherParams.frameRate
					&& minFrequency == otherParams.minFrequency
					&& maxFrequency == otherParams.maxFrequency;
		}

		@Override
		public int hashCode() {
			// Fields are folded in a fixed order through a rotate, so order matters. audioSource
			// and frameRate are widened to double before hashing.
			int hash = 0;
			hash = combineHash(hash, audioSource);
			hash = combineHash(hash, frameRate);
			hash = combineHash(hash, minFrequency);
			hash = combineHash(hash, maxFrequency);
			return hash;
		}

		/**
		 * The minimum rate Tuner reports is rounded up to a whole number before AudioSource picks
		 * a supported rate from its common rates.
		 */
		private static int computeSampleRate(final double maxFrequency) {
			return AudioSource.findSupportedRate((int) Math.ceil(Tuner.minSampleRate(maxFrequency)),
					AudioSource.COMMON_RATES);
		}
	}

	interface DetectorFactory {

		Source create(final DetectorParams params);
	}

	/**
	 * Used whenever factory is null, and builds the AudioSource through createDetector.
	 */
	private final static DetectorFactory defaultFactory = new DetectorFactory() {
		@Override
		public Source create(final DetectorParams params) {
			return createDetector(params);
		}
	};

	private DetectorFactory factory = null;

	private final StateMachine<State, Event> stateMachine;

	private final Handler handler;
	private Tuner pipeline;
	private Source pitchDetector;
	private DetectorParams params = null;
	private boolean paramsChanged = false;

	private Listener listener = null;

	/**
	 * The handler posts to the looper of the thread that constructs the engine, so detector start
	 * and stop run there. The Start transition out of Idle carries a delay value of 500.
	 */
	TunerEngine() {
		this.handler = new Handler(Looper.myLooper());
		this.pitchDetector = null;
		this.pipeline = null;
		stateMachine = new StateMachine<State, Event>(State.Idle)
				.addTransitionWithDelay(State.Idle, Event.Start,
						State.Starting, 500)
				.addTransition(State.Starting, Event.Started, State.Running)
				.addTransition(State.Starting, Event.Stop, State.Stopping)
				.addTransition(State.Starting, Event.Error, State.Stopping)
				.addTransition(State.Starting, Event.Restart,
						State.Restarting)
				.addTransition(State.Running, Event.Stop, State.Stopping)
				.addTransition(State.Running, Event.Error, State.Stopping)
				.addTransition(State.Running, Event.Restart, State.Restarting)
				.addTransition(State.Stopping, Event.Start, State.Restarting)
				.addTransition(State.Stopping, Event.Restart, State.Restarting)
				.addTransition(State.Stopping, Event.Stopped, State.Idle)
				.addTransition(State.Restarting, Event.Stop, State.Stopping)
				.addTransition(State.Restarting, Event.Stopped, State.Starting)
				.addTransition(State.Restarting, Event.Error, State.Stopping)
				.setListener(State.Starting,
						new StateMachine.TransitionListener<State, Event>() {

							@Override
							public void onEnter(final State state,
									final Event event) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										startDetector();
									}
								});
							}

							@Override
							public void onExit(final Event event,
									final State state) {
								// The detector keeps running when moving on to State.Running.
								if (state != State.Running) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											stopDetector();
										}
									});
								}
							}
						}).setListener(State.Running,
				new StateMachine.TransitionListener<State, Event>() {

					@Override
					public void onEnter(final State state, final Event event) {
						// Nothing to be done.
					}

					@Override
					public void onExit(final Event event, final State state) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								stopDetector();
							}
						});
					}
				});
	}

	/**
	 * Each notifier is synchronized with setListener and reads the field once, so a listener
	 * swapped mid-call is not half-used.
	 */
	private synchronized void notifyFailed() {
		final Listener listener = this.listener;
		if (listener != null) {
			listener.onFailed();
		}
	}

	private synchronized void notifyPitch(final OnsetDetector.OnsetFrame pitchFrame) {
		final Listener listener = this.listener;
		if (listener != null) {
			listener.onPitch(pitchFrame);
		}
	}

	private synchronized void notifyError(final Source.SourceException exception) {
		final Listener listener = this.listener;
		if (listener != null) {
			listener.onError(exception);
		}
	}

	private synchronized void notifyStarted() {
		final Listener listener = this.listener;
		if (listener != null) {
			listener.onStarted();
		}
	}

	private synchronized void notifyStopped() {
		final Listener listener = this.listener;
		if (listener != null) {
			listener.onStopped();
		}
	}

	private static Source createDetector(final DetectorParams params) {
		return new AudioSource(params.sampleRate, params.bufferSize,
				params.audioSource);
	}

	/**
	 * A null params dispatches Stop, and that Stopping transition posts stopDetector, which finds
	 * no pipeline and dispatches Stopped to reach Idle.
	 */
	private void startDetector() {
		// Cleared on every start attempt, so needsRestart reports only changes made after this point.
		paramsChanged = false;
		if (params == null) {
			stateMachine.dispatchEvent(Event.Stop);
			return;
		}
		// A factory that returns null falls back to the default AudioSource.
		pitchDetector = resolveFactory().create(params);
		if (pitchDetector == null) {
			pitchDetector = createDetector(params);
		}
		// On a failed start, Error moves Starting to Stopping, which posts stopDetector and, with
		// no pipeline, ends in Idle. Only after that is the listener told onFailed.
		try {
			pitchDetector.start();
		} catch (final Source.SourceException e) {
			pitchDetector.stop();
			pitchDetector = null;
			stateMachine.dispatchEvent(Event.Error);
			notifyFailed();
			return;
		}
		// The pipeline is sized from the rate the started source reports, not from
		// params.sampleRate.
		pipeline = Tuner.create(pitchDetector.getSampleRate(),
				params.minFrequency, params.maxFrequency, params.frameRate, 0.27f,
				500f);
		// The onset detector starts disabled, with an initial level of 0.
		pipeline.getDetector().setEnabled(false);
		pipeline.getDetector().setInitialLevel(0.0);
		pipeline.start(pitchDetector, new Tuner.Listener() {
			@Override
			public void onStart() {
				// Moves Starting to Running, which keeps the detector running.
				stateMachine.dispatchEvent(Event.Started);
				notifyStarted();
			}

			@Override
			public void onError(Source.SourceException exception) {
				stateMachine.dispatchEvent(Event.Error);
				notifyError(exception);
			}

			@Override
			public void onResult(final OnsetDetector.OnsetFrame pitchFrame) {
				// Frames that arrive after stopDetector has cleared the pipeline are dropped.
				if (pipeline != null) {
					notifyPitch(pitchFrame);
				}
			}

			@Override
			public void onStop() {
				// Moves Stopping to Idle, or Restarting to Starting, which runs startDetector
				// again with the current params.
				stateMachine.dispatchEvent(Event.Stopped);
				notifyStopped();
			}
		});
	}

	private void stopDetector() {
		paramsChanged = false;
		// When a pipeline exists, Stopped is not dispatched here and is left to the pipeline's
		// onStop callback.
		if (pipeline != null) {
			pipeline.stop();
			pipeline = null;
			if (pitchDetector != null) {
				pitchDetector.stop();
				pitchDetector = null;
			}
		} else {
			// Nothing was started (a failed or aborted start), so it has stopped already.
			stateMachine.dispatchEvent(Event.Stopped);
		}
	}

	private DetectorFactory resolveFactory() {
		return factory == null
				? TunerEngine.defaultFactory
				: factory;
	}

	State getState() {
		return stateMachine.getState();
	}

	/**
	 * True only if params changed since the last start or stop attempt and the engine is Starting
	 * or Running.
	 */
	synchronized boolean needsRestart() {
		return paramsChanged && (getState() == State.Running
				|| getState() == State.Starting);
	}

	/**
	 * From Running this exits Running, so stopDetector runs, and the pipeline's onStop then moves
	 * Restarting to Starting so the new params are picked up.
	 */
	void restart() {
		stateMachine.dispatchEvent(Event.Restart);
	}

	synchronized void setParams(final DetectorParams params) {
		// The first call always stores, because equals rejects a null current value. params must
		// be non-null since equals is called on it.
		if (!params.equals(this.params)) {
			this.params = params;
			this.paramsChanged = true;
		}
	}

	synchronized void setListener(final Listener listener) {
		this.listener = listener;
	}

	void start() {
		// From Stopping, a start becomes a restart, so the engine starts again once the stop
		// completes.
		stateMachine.dispatchEvent(Event.Start);
	}

	void stop() {
		stateMachine.dispatchEvent(Event.Stop);
	}
}
