/*
 * Keeps one current state and moves it through a table of (state, event) to (target, delay)
 * entries built with the addTransition calls. dispatchEvent applies an event at once, or for a
 * delayed entry on a new thread after sleeping, and a later event cancels a pending delayed one.
 * On each change, the old state's listener gets onExit, the state is assigned, the observer is
 * told, and then the new state's listener gets onEnter, all while holding the machine's lock.
 */
package com.obtaro.g_tuner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * 状態遷移表に従って状態を管理する。遷移には遅延を指定できる。
 */

public class StateMachine<S extends StateMachine.State, T extends StateMachine.Event> {
    interface State {}
    interface Event {}

    interface TransitionObserver<S extends State, T extends Event> {
        void onTransition(S before, S after, T event);
    }
    interface TransitionListener<S extends State, T extends Event> {
        void onEnter(S before, T event);
        void onExit(T event, S after);
    }
    private S state;
    private TransitionTable<S, T> table = new TransitionTable<>();
    /**
     * One listener per state, kept in a HashMap; setListener replaces an earlier one for the same
     * state.
     */
    private Map<S, TransitionListener<S, T>> listeners = new HashMap<>();
    private TransitionObserver<S, T> transitionObserver = null;
    private Thread worker = null;
    private int counter = 0;
    private final DateFormat timeFormat = new SimpleDateFormat("kk:mm:ss.S", Locale.US);

	public StateMachine(S initial) {
        state = initial;
    }
	
    /**
     * Called after the state is assigned, so the listener found is the entered state's.
     */
    private synchronized void notifyEnter(S before, T event) {
		// 状態変化完了時の処理を呼び出す
        TransitionListener<S, T> listener = listeners.get(this.state);
        if (listener != null) {
            listener.onEnter(before, event);
        }
    }
    /**
     * Called before the state field changes, so the listener found is the state being left.
     */
    private synchronized void notifyExit(T event, S after) {
        TransitionListener<S, T> listener = listeners.get(this.state);
        if (listener != null) {
            listener.onExit(event, after);
        }
    }
    private synchronized void notifyObserver(S before, T event) {
        if (transitionObserver != null) {
            transitionObserver.onTransition(before, this.state, event);
        }
    }
    private S resolveNext(T event) {
        Transition<S> trans = this.table.find(this.state, event);

        // 対応する遷移がなければ現状維持
        if (trans == null) return state;

        return trans.target;
    }
    /**
     * The thread fires only if it is still the current worker when it wakes. A newer schedule, or
     * an event that cleared worker, turns it into a no-op, and an interrupt during the sleep ends
     * it. The event is then resolved against the state at firing time, on this thread.
     */
    private synchronized void scheduleEvent(final T event, final long delay) {
		// 新規に非同期実行をキックする
        this.worker = new Thread() {
            @Override
            public void run() {
                if (delay > 0) {
                    try {
                        sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Holds the lock while checking identity and applying the event, so no other event
                // can slip in between.
                synchronized (StateMachine.this) {
                    if (worker == currentThread()) {
                        onEvent(event);
                    }
                }
            }
        };
        this.worker.start();
    }

	// 即時遷移のトランジションを追加する。
    public StateMachine<S, T> addTransition(S start, T event, S target) {
        return addTransitionWithDelay(start, event, target, 0L);
    }

	// 遅延遷移付きのトランジションを追加する
    public StateMachine<S, T> addTransitionWithDelay(S start, T event, S target, long delay) {
        this.table.add(start, event, target, delay);
        return this;
    }

	// イベントを状態機械へ送る
    public synchronized void onEvent(final T event) {
		// 別スレッドからの呼び出しでは、待機中の非同期タスクをキャンセルして終了する
        if (this.worker != null) {
            if (this.worker != Thread.currentThread()) {
                this.worker.interrupt();
                this.worker = null;
                return;
            }
			// 非同期タスク自身からの呼び出し
            this.worker = null;
        }

        // States are compared by reference; an event that resolves to the current state calls no
        // listener.
        S before = state;
        S after = resolveNext(event);
        // The listeners and observer run inside this synchronized method, so other threads block
        // until they return.
        if (after != state) {
            notifyExit(event, after);
            this.state = after;
            notifyObserver(before, event);
            notifyEnter(before, event);
        }
    }
    public synchronized S getState() {
        return this.state;
    }
    /**
     * A delayed transition is delivered on a new thread; any other event is applied at once, in
     * order, and cancels a pending delayed one. The delay comes from the transition for the state
     * at dispatch time, and unmatched events are then ignored by resolveNext.
     */
    public synchronized void dispatchEvent(T event) {
        Transition<S> trans = table.find(this.state, event);
        if (trans != null && trans.delay > 0) {
            scheduleEvent(event, trans.delay);
        } else {
            // Marks the caller as worker so onEvent takes the self-call path. That path clears
            // worker, which makes any pending delayed thread skip its event.
            this.worker = Thread.currentThread();
            onEvent(event);
        }
    }
    public synchronized StateMachine<S, T> setListener(S state, TransitionListener<S, T> listener) {
        listeners.put(state, listener);
        return this;
    }

    private static final class Transition<S extends State> {
        final S target;
        final long delay;
        public Transition(S target, long delay) {
            this.target = target;
            this.delay = delay;
        }
    }

	// 遷移表
    private static final class TransitionTable<S extends State, T extends Event> {
        private final Map<S, Map<T, Transition<S>>> transitions = new HashMap<>();
        /**
         * Adding the same (state, event) pair twice throws AssertionError, even with a different
         * target.
         */
        void add(S current, T event, S target, long delay) {
            Map<T, Transition<S>> table = transitions.get(current);
            if (table == null) {
                table = new HashMap<>();
                transitions.put(current, table);
            }
            if (table.containsKey(event)) {
                throw new AssertionError("duplicate transition");
            }
            table.put(event, new Transition<>(target, delay));
        }
        Transition<S> find(S current, T event) {
            Map<T, Transition<S>> table = transitions.get(current);
            if (table == null) return null;
            return table.get(event);
        }
    }
}
