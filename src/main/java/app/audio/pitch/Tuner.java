/*
 * Turns blocks of audio samples into pitch readings. process runs the configured FrameProcessors
 * over the buffer in place, asks the OnsetDetector for a frame, and, when the frame's state is
 * active and its onset flag is set, passes it to the stages, where PitchTracker votes over recent
 * peaks and overwrites frame.box with a pitch or null. configure rebuilds the detector, processors
 * and stages only when a parameter changes, and it must have run with a nonzero sample rate before
 * process or reset work. start runs process on a worker thread that reads a Source, and hands each
 * frame to a Listener through a Handler on the starting thread's Looper; stop ends that thread and
 * joins it.
 */
package app.audio.pitch;

import android.os.Handler;
import android.os.Looper;

import app.audio.FrameProcessor;
import app.audio.Source;
import audio.spectral.OnsetState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Tuner {
    /**
     * Built by rebuildStages through createDetector; it stays null until a nonzero sample rate has
     * been configured, and both process and reset depend on it.
     */
    private OnsetDetector detector;

    /**
     * When true, rebuildStages puts a gain processor ahead of the detector.
     */
    private boolean gated = false;

    /**
     * Stage that keeps the peaks of recent frames, newest at index 0, as base-2 log pitch plus
     * amplitude, and calls estimate after each push; subclasses supply estimate.
     */
    private static class HistoryBuffer implements Stage {
        /**
         * Divisor that turns a natural log into log base 2, so one unit of logPitch is one octave.
         */
        private static final double LN2 = Math.log(2);

        static class HistoryEntry {
            final double logPitch;
            final double amplitude;

            HistoryEntry(double logPitch, double amplitude) {
                this.logPitch = logPitch;
                this.amplitude = amplitude;
            }
        }

        final int capacity;
        final double decay;
        final float minConfidence;
        final double tolerance;

        /**
         * Number of live slots counted from index 0; it grows by one per push up to capacity, and
         * reset sets it to 0, which hides older entries without clearing them.
         */
        int count;
        final HistoryEntry[] history;

        HistoryBuffer(int capacity, double decay, double tolerance, float minConfidence) {
            this.capacity = capacity;
            this.decay = decay;
            this.minConfidence = minConfidence;
            // Stored in octaves as a half-width: a 10-cent setting gives 10/1200/2 ≈ 0.00417
            // octaves, so candidates within ±5 cents of a whole-octave gap agree.
            this.tolerance = tolerance/1200/2;
            count = 0;
            history = new HistoryEntry[capacity];
        }

        private void pushHistory(OnsetDetector.OnsetFrame frame) {
            // push one record on the array
            System.arraycopy(history, 0, history, 1, capacity - 1);

            // A frame without a peak still takes a slot as null, so silence ages out earlier peaks
            // and lowers the later confidence.
            if (frame.peakBox != null) {
                double logPitch = Math.log(frame.peakBox.left) / LN2;
                // peakBox.left is turned into octaves and peakBox.bottom becomes the entry's vote
                // weight.
                history[0] = new HistoryEntry(logPitch, frame.peakBox.bottom);
            } else {
                history[0] = null;
            }

            if (count < capacity) {
                ++count;
            }
        }

        @Override
        synchronized public void accept(OnsetDetector.OnsetFrame frame) {
            pushHistory(frame);
            estimate(frame);
        }

        @Override
        synchronized public void reset() {
            count = 0;
        }

        void estimate(OnsetDetector.OnsetFrame frame) {
            throw new NullPointerException();
        }
    }

    /**
     * Picks the pitch that most of the weighted history agrees with, ignoring octave jumps, and
     * accepts it when the vote is strong enough or, failing that, when it moved slowly from the
     * last accepted pitch.
     */
    private static class PitchTracker extends HistoryBuffer {
        /**
         * Log pitch of the last accepted result, and time in seconds of the last estimate; NaN
         * means there is no accepted pitch to measure drift against. reset leaves both unchanged.
         */
        private double lastPitch = Double.NaN;
        private double lastTime = Double.NaN;

        private final double maxDrift;

        PitchTracker(int capacity, double decay, double tolerance, float minConfidence, float maxDrift) {
            super(capacity, decay, tolerance, minConfidence);
            // Converts cents per second to octaves per second: 100 becomes about 0.0833.
            this.maxDrift = maxDrift/1200.0;
        }

        @Override
        void estimate(OnsetDetector.OnsetFrame frame) {
            double bestLogPitch = 0;
            double bestVote = 0;
            double totalArea = 0;

            // Weight kept per frame of age: with decay 0.10 an entry i frames old counts 0.9^i, so
            // 1, 0.9 and 0.81 for three entries.
            final double d = 1 - decay;

            for (int i = 0; i < count; ++i) {
                // totalArea sums the age weights of every slot, empty ones included, and is the
                // denominator of confidence; with count 3 it is 2.71.
                totalArea += Math.pow(d, i);
                HistoryEntry entry = history[i];
                // !(x > 0) also rejects NaN; peaks at or below 1 have no positive log and are
                // skipped.
                if (entry == null || !(entry.logPitch > 0)) {
                    continue;
                }
                double logPitch_i = entry.logPitch;
                double correction = 0;
                double weight = 0;
                for (int j = 0; j < count; ++j) {
                    HistoryEntry candidate = history[j];
                    if (candidate == null || !(candidate.logPitch > 0)) {
                        continue;
                    }
                    double delta = candidate.logPitch - logPitch_i;
                    // Distance of the gap from the nearest whole number of octaves: 440 and 880
                    // give delta 1 and offset 0, so an octave error still counts as agreement.
                    double offset = delta - Math.round(delta);
                    if (!(Math.abs(offset) <= tolerance)) {
                        continue;
                    }
                    // Each agreeing entry votes with its amplitude times its age weight; entry i
                    // always agrees with itself, at offset 0.
                    double coefficient = candidate.amplitude * Math.pow(d, j);
                    weight += coefficient;
                    correction += offset * coefficient;
                }
                // The strict comparison keeps the newest candidate on ties; the result is
                // candidate i shifted by the weighted mean offset, so it stays in i's octave.
                if (weight > bestVote) {
                    bestVote = weight;
                    bestLogPitch = logPitch_i + correction/weight;
                }
            }

            // Example: if only the newest of three slots holds a peak, with amplitude 1,
            // confidence is 1/2.71 ≈ 0.37. With no valid entry, bestVote stays 0, so confidence is
            // 0 and bestLogPitch is 0.
            float confidence = (float) (bestVote / totalArea);

            double currentTime = System.nanoTime()/1e9;

            // If it reaches the confidence level, display it directly.
            boolean validate = confidence >= minConfidence;

            // The drift rule needs a previous accepted pitch. Example: a 5-cent change 0.1 s later
            // is 0.00417/0.1 ≈ 0.042 octaves per second, under the 0.0833 limit, so the pitch is
            // shown.
            if (!validate && !Double.isNaN(lastPitch)) {
                double rising = Math.abs(bestLogPitch - lastPitch) / (currentTime - lastTime);
                // Drift rate in octaves per second
                validate = rising <= maxDrift;
            }

            if (validate) {
                // Converts back from octaves to the unit of peakBox.left.
                float pitch = (float) Math.pow(2, bestLogPitch);

                frame.box = new OnsetDetector.Box(
                        frame.frameId,
                        pitch,
                        0, 0,
                        confidence
                );
                lastPitch = bestLogPitch;
            } else {
                frame.box = null;
                // Clearing lastPitch stops the drift rule until a frame passes on confidence alone
                // again.
                lastPitch = Double.NaN;
            }

            // Updated on every estimate, accepted or not, so the drift rate is measured over the
            // gap since the previous estimate.
            lastTime = currentTime;
        }
    }

    /**
     * Per-frame consumer fed by notifyStages; reset is called on each rising onset.
     */
    private interface Stage {
        void accept(OnsetDetector.OnsetFrame frame);
        void reset();
    }

    /**
     * Run in list order on the raw buffer, in place, before detection; rebuildStages refills both
     * lists.
     */
    private final List<FrameProcessor> processors = new ArrayList<>();
    private final List<Stage> stages = new ArrayList<>();

    /**
     * All start at 0, so a configure call with all-zero values changes nothing and builds nothing.
     */
    private double sampleRate;
    private double minPitch;
    private double maxPitch;
    private float frameRate;
    private float minConfidence;
    private float tolerance;

    /**
     * Builds the detector through configure, so a subclass's createDetector runs before the
     * subclass constructor body and must not rely on the subclass's own fields.
     */
    Tuner(double sampleRate,
          double minPitch, double maxPitch,
          float frameRate, float minConfidence, float tolerance) {
        configure(sampleRate, minPitch, maxPitch, frameRate, minConfidence, tolerance);
    }

    public static Tuner create(double sampleRate, double minPitch, double maxPitch,
                               float frameRate, float minConfidence, float tolerance) {
        // The default tuner's detector is a PitchDetector.
        return new DefaultTuner(sampleRate, minPitch, maxPitch, frameRate, minConfidence, tolerance);
    }

    protected abstract OnsetDetector createDetector(double sampleRate,
                                                    double minPitch, double maxPitch,
                                                    double frameRate, double smoothness);

    private void notifyStages(OnsetDetector.OnsetFrame frame) {
        for (Stage stage : stages) {
            stage.accept(frame);
        }
    }

    public OnsetDetector.OnsetFrame process(float[] inputBuffer) {
        if (!(this.sampleRate > 0)) {
            throw new RuntimeException("Calling Tuner.input before initializing");
        }

        if (detector == null) {
            throw new AssertionError("Tuner.input() cannot be called before initialization");
        }

        for (FrameProcessor processor : processors) {
            // Each processor reads and writes the same array, so the caller's buffer is changed.
            processor.process(inputBuffer, inputBuffer);
        }

        OnsetDetector.OnsetFrame onsetFrame = detector.createFrame(inputBuffer);

        // Frames that reach no stage keep the detector's peak as their box; the stages overwrite
        // it.
        onsetFrame.box = onsetFrame.peakBox;

        // Resetting before notifying means a new note votes without the previous note's history.
        if (onsetFrame.state == OnsetState.RISING) {
            // Reset the stages on each onset
            resetStages();
        }

        if (onsetFrame.state.active && onsetFrame.onset) {
            notifyStages(onsetFrame);
        }

        return onsetFrame;
    }

    public static double minSampleRate(double maxPitch) {
        return OnsetDetector.triple(maxPitch);
    }

    public OnsetDetector getDetector() {
        return detector;
    }

    public void reset() {
        // Only the detector is reset; the stages are reset on rising onsets in process.
        detector.reset();
    }

    public void configure(double sampleRate,
                          double minPitch, double maxPitch,
                          float frameRate, float minConfidence, float tolerance) {
        // Only a changed value triggers a rebuild, so repeated calls with the same values keep the
        // detector and the tracker's history. The comparison is exact, so a NaN value counts as
        // changed every time.
        if (sampleRate != this.sampleRate
         || minPitch != this.minPitch
         || maxPitch != this.maxPitch
         || frameRate != this.frameRate
         || minConfidence != this.minConfidence
         || tolerance != this.tolerance
        ) {
            this.sampleRate = sampleRate;
            this.minPitch = minPitch;
            this.maxPitch = maxPitch;
            this.frameRate = frameRate;
            this.minConfidence = minConfidence;
            this.tolerance = tolerance;
            rebuildStages();
        }
    }

    public void setSampleRate(double sampleRate) {
        configure(sampleRate, minPitch, maxPitch, frameRate, minConfidence, tolerance);
    }

    /**
     * Moves results from the worker thread to the Looper of the thread that created it, the caller
     * of start. Each enqueue posts one deliverNext and each run removes the head of pending, so
     * frames arrive in order, one per post.
     */
    private static class AnalysisDispatcher {
        final List<OnsetDetector.OnsetFrame> pending;
        private final Listener listener;

        private final Handler handler;
        private final Runnable deliverNext;

        AnalysisDispatcher(Listener listener) {
            pending = new LinkedList<>();
            this.listener = listener;

            handler = new Handler(Looper.myLooper());

            deliverNext = new Runnable() {
                @Override
                public void run() {
                    // Holds the same monitor as enqueue, because the worker adds to pending while
                    // the Looper thread removes from it.
                    synchronized (AnalysisDispatcher.this) {
                        AnalysisDispatcher.this.listener.onResult(pending.remove(0));
                    }
                }
            };
        }

        synchronized void enqueue(OnsetDetector.OnsetFrame frame) {
            pending.add(frame);
            handler.post(deliverNext);
        }

        synchronized void reportError(Source.SourceException exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AnalysisDispatcher.this.listener.onError(exception);
                }
            });
        }

        /**
         * Posted on the same Handler as the results, so onStart comes before the first onResult,
         * and onStop comes after the last.
         */
        synchronized void dispatchStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AnalysisDispatcher.this.listener.onStart();
                }
            });
        }

        synchronized void dispatchStop() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AnalysisDispatcher.this.listener.onStop();
                }
            });
        }

    }

    /**
     * Volatile so the worker sees stop's request; it is set back to false once the worker has
     * ended.
     */
    private volatile boolean stopRequested;
    private Thread worker = null;

    /**
     * Stops and joins any earlier worker first, so one worker reads at a time; the buffer is sized
     * to the source's buffer size and reused for every read.
     */
    public synchronized void start(final Source source, final Listener listener) {
        stop();

        if (!source.isStarted()) {
            throw new RuntimeException("Audio source not ready");
        }

        // May rebuild the detector and tracker if the source's rate differs from the configured
        // one.
        setSampleRate(source.getSampleRate());

        reset();

        final float[] buffer = new float[source.getBufferSize()];

        final Tuner.AnalysisDispatcher dispatcher = new Tuner.AnalysisDispatcher(listener);

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!stopRequested) {
                        dispatcher.dispatchStart();
                        // Ends when stop is requested or readScaled returns 0; a SourceException
                        // ends it too and is reported before onStop.
                        while (
                            !stopRequested &&
                            source.readScaled(buffer, buffer.length) != 0) {
                            OnsetDetector.OnsetFrame frame = process(buffer);
                            dispatcher.enqueue(frame);
                        }
                    }
                } catch (Source.SourceException e) {
                    e.printStackTrace();
                    dispatcher.reportError(e);
                }

                worker = null;
                // Reached on every path, errors included, so the listener always gets onStop.
                dispatcher.dispatchStop();
            }
        });

        worker.start();
    }

    /**
     * Blocks until the worker has ended, and does nothing when no worker is set.
     */
    public synchronized void stop() {
        Thread worker = this.worker;
        if (worker != null) {
            stopRequested = true;

            // An interrupt does not end the wait, or a second worker could start beside this one;
            // it is kept for the caller.
            boolean interrupted = false;
            while (worker.isAlive()) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            this.worker = null;
            stopRequested = false;
        }
    }

    /**
     * All four calls arrive on the Looper thread of start's caller; onResult receives every
     * processed frame.
     */
    public interface Listener {
        void onStart();
        void onError(Source.SourceException e);
        void onResult(OnsetDetector.OnsetFrame frame);
        void onStop();
    }

    private void rebuildStages() {
        // Skipped while the sample rate is 0, which leaves detector null. Otherwise processors,
        // detector and tracker are all replaced, so tracker history is lost.
        if (sampleRate == 0) {
            return;
        }

        processors.clear();

        if (gated) {
            processors.add(new FrameProcessor.GainProcessor((int) Math.round(sampleRate), 150));
        }

        stages.clear();

        detector = createDetector(sampleRate, minPitch, maxPitch, frameRate, 0.7);

        // Capacity is 30% of frameRate, so 20 gives 6. Decay is 0.10, tolerance is 10 cents (±5),
        // and drift is 100 cents per second.
        stages.add(new PitchTracker(Math.round(frameRate*0.3f),
                0.10, 10, minConfidence,
                100));
    }

    private void resetStages() {
        for (Stage stage : stages) {
            stage.reset();
        }
    }

    private static class DefaultTuner extends Tuner {
        DefaultTuner(double sampleRate,
                     double minPitch, double maxPitch,
                     float frameRate, float minConfidence, float tolerance) {
            super(sampleRate, minPitch, maxPitch, frameRate, minConfidence, tolerance);
        }

        @Override
        protected OnsetDetector createDetector(double sampleRate, double minPitch, double maxPitch, double frameRate, double smoothness) {
            return new PitchDetector(sampleRate, minPitch, maxPitch, frameRate, smoothness);
        }
    }

}
