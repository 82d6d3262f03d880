package com.obtaro.g_tuner;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

// Posts the task to the creating thread's handler after a delay; scheduling again restarts the delay.
final class Debouncer {
    private int delayMs = -1;
    private Timer timer = null;
    /**
     * Bound to the constructing thread's looper, so the object must be created on a looper thread.
     */
    private final Handler handler = new Handler();
    private final Runnable task;

    Debouncer(Runnable task) {
        this.task = task;
    }
    void schedule(int delayMs) {
        if (delayMs < 0) {
            // Zero is accepted; only negative delays throw.
            throw new IllegalStateException("Positive delay must be specified");
        }
        // Restarting the delay is what debounces repeated calls.
        cancel();
        this.delayMs = delayMs;

        final Timer timer = this.timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ends this timer's thread, and clears the field only if no newer timer holds it.
                timer.cancel();
                if (Debouncer.this.timer == timer) Debouncer.this.timer = null;
                handler.post(task);
            }
        };
        timer.schedule(timerTask, this.delayMs);
    }
    void cancel() {
        // Only a pending delay is stopped. A task already posted to the handler still runs.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
