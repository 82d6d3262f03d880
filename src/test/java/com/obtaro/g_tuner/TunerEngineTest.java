package com.obtaro.g_tuner;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's state machine on its failure paths. */
@RunWith(RobolectricTestRunner.class)
public class TunerEngineTest {
    enum S implements StateMachine.State { Idle, Starting, Running, Stopping }
    enum E implements StateMachine.Event { Start, Started, Error, Stopped, Stop }

    private static StateMachine<S, E> machine() {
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
        machine.dispatchEvent(E.Stop); // before the delay ends: the start is dropped
        Thread.sleep(500);
        assertSame(S.Idle, machine.getState());

        machine.dispatchEvent(E.Start);
        Thread.sleep(500);
        machine.dispatchEvent(E.Started);
        machine.dispatchEvent(E.Error); // the worker reports an error, then its stop
        machine.dispatchEvent(E.Stopped);
        assertSame(S.Idle, machine.getState());
    }

    @Test
    public void aFailedStartEndsIdleSoTheNextStartRunsAgain() throws Exception {
        TunerEngine engine = new TunerEngine(); // no params: the start fails at once
        for (int attempt = 0; attempt < 2; attempt++) {
            engine.start();
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(TunerEngine.State.Idle, engine.getState());
        }
    }
}
