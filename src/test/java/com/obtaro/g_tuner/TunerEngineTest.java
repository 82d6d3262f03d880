/*
 * Exercises the engine's failure and restart paths. A standalone StateMachine shows how delayed
 * and back-to-back events are applied. TunerEngine is started once without parameters and once
 * over a shadowed recorder. A shadow of AudioRecord whose first setup fails checks that
 * AudioSource sets up again on the next start. Tests that wait on worker threads poll in short
 * sleeps and idle the main looper, where the engine's state changes and callbacks are delivered.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Parcel;

import app.audio.AudioSource;
import app.audio.Source;
import app.audio.pitch.OnsetDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's state machine on its failure paths. */
@RunWith(RobolectricTestRunner.class)
public class TunerEngineTest {
    /**
     * Local states and events for a machine that is driven without any audio.
     */
    enum S implements StateMachine.State { Idle, Starting, Running, Stopping }
    enum E implements StateMachine.Event { Start, Started, Error, Stopped, Stop }

    private static StateMachine<S, E> machine() {
        // Only Start is delayed, by 300 ms, and Stop has no transition at all.
        return new StateMachine<S, E>(S.Idle)
                .addTransitionWithDelay(S.Idle, E.Start, S.Starting, 300)
                .addTransition(S.Starting, E.Started, S.Running)
                .addTransition(S.Running, E.Error, S.Stopping)
                .addTransition(S.Stopping, E.Stopped, S.Idle);
    }

    @Test
    public void eventsInARowAreAllAppliedAndALaterEventCancelsAPendingDelayedOne() throws Exception {
        StateMachine<S, E> machine = machine();
        machine.dispatchEvent(E.Start);
        // Stop matches no transition from Idle, yet arriving within the 300 ms it still cancels
        // the pending Start.
        machine.dispatchEvent(E.Stop); // before the delay ends: the start is dropped
        Thread.sleep(500);
        assertSame(S.Idle, machine.getState());

        machine.dispatchEvent(E.Start);
        // 500 ms is longer than the 300 ms delay, so the machine is already Starting when Started
        // arrives.
        Thread.sleep(500);
        machine.dispatchEvent(E.Started);
        machine.dispatchEvent(E.Error); // the worker reports an error, then its stop
        // Three immediate events are each applied in turn, going through Running and Stopping back
        // to Idle.
        machine.dispatchEvent(E.Stopped);
        assertSame(S.Idle, machine.getState());
    }

    @Test
    public void aFailedStartEndsIdleSoTheNextStartRunsAgain() throws Exception {
        TunerEngine engine = new TunerEngine(); // no params: the start fails at once
        for (int attempt = 0; attempt < 2; attempt++) {
            engine.start();
            // Polls in 10 ms steps, for at most 3000 ms, until the delayed start leaves Idle.
            for (int t = 0; t < 3000 && engine.getState() == TunerEngine.State.Idle; t += 10) {
                Thread.sleep(10); // the start is delayed; wait for it however busy the machine is
            }
            assertSame(TunerEngine.State.Starting, engine.getState());
            // The failure is handled on the main looper, and the state returns to Idle only after
            // this idle.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(TunerEngine.State.Idle, engine.getState());
        }
    }

    @Test
    public void aStartedEngineTellsItsListenerOnce() throws Exception {
        // Every read takes 20 ms and reports a full buffer without writing samples, so the engine
        // sees a steady stream of reads that never fail.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        final List<String> calls = new ArrayList<>();
        TunerEngine engine = new TunerEngine();
        engine.setListener(new TunerEngine.Listener() {
            @Override public void onStarted() { calls.add("started"); }
            @Override public void onError(Source.SourceException exception) { calls.add("error"); }
            @Override public void onPitch(OnsetDetector.OnsetFrame pitchFrame) { }
            @Override public void onStopped() { calls.add("stopped"); }
            @Override public void onFailed() { calls.add("failed"); }
        });
        engine.setParams(new TunerEngine.DetectorParams(0, 4f, 70, 1300));
        engine.start();
        // Idling the main looper in each 10 ms step delivers the listener callbacks posted there,
        // and the wait ends at Running or after 1000 ms.
        for (int t = 0; t < 1000 && engine.getState() != TunerEngine.State.Running; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(TunerEngine.State.Running, engine.getState());
        // Exactly one call means no error, stop or failure was reported along the way.
        assertEquals(Arrays.asList("started"), calls);
        engine.stop();
        // Stopping and idling lets the worker end before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recorder whose first setup fails, as a busy microphone's does. */
    @Implements(AudioRecord.class)
    public static class BusyOnceAudioRecord {
        /**
         * Static, so it counts across instances and each test using it must reset it.
         */
        static int setups;

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] sessionId, Parcel attribution,
                long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            // Post-increment: the first call sees 0 and fails, and every later call succeeds.
            return setups++ == 0 ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }
    }

    @Test
    @Config(shadows = BusyOnceAudioRecord.class)
    public void aMicrophoneThatFailedToStartIsSetUpAgainOnTheNextStart() throws Exception {
        BusyOnceAudioRecord.setups = 0;
        AudioSource source = new AudioSource(8000, 256, MediaRecorder.AudioSource.MIC);
        assertThrows(AudioSource.InitException.class, source::start);
        assertFalse(source.isStarted());
        // This second start succeeds only because setup runs again, and two calls show the failed
        // recorder was not reused.
        source.start();
        assertEquals(2, BusyOnceAudioRecord.setups);
    }
}
