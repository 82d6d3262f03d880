/*
 * Repeats a view's click while it is held. A touch down clicks at once and schedules further
 * clicks on the Handler of the attaching thread, each gap divided by the acceleration factor down
 * to a floor, until the touch is released or cancelled or the view becomes disabled.
 */
package app.mathutil;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * When pressing a button (view) a repeated action is continuously executed.
 *
 * @see View.OnTouchListener
 * @see View#setOnTouchListener(View.OnTouchListener)
 */
public final class RepeatTouchListener implements View.OnTouchListener {
    /**
     * Defaults: the first repeat comes 500 ms after the press, and the gaps shrink by a factor of
     * 1.3 to no less than 100 ms.
     */
    public static void attach(View view) {
        attachWithParams(
                view,
                500,
                1.3f,
                100
        );
    }

    public static void attachWithParams(View view, long initialDelay, float acceleration, long minDelay) {
        view.setOnTouchListener(
                new RepeatTouchListener(
                        initialDelay,
                        acceleration,
                        minDelay
                )
        );
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private View view;

    private final long initialDelay;
    private final float acceleration;
    private final long minDelay;

    private RepeatTouchListener(long initialDelay, float acceleration, long minDelay) {
        this.initialDelay = initialDelay;
        this.acceleration = acceleration;
        this.minDelay = minDelay;
    }

    private boolean pressed = false;

    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            repeatClick();
        }
    };

    private long currentDelay;

    private synchronized void repeatClick() {
        if (pressed) {
            if (view.isEnabled()) {
                view.performClick();
                handler.postDelayed(repeatTask, currentDelay);
                // The gap just scheduled is the old one. With the defaults the gaps run 500, 385,
                // 296, 228, 175, 135, 104, then 100 ms.
                currentDelay = Math.max(minDelay, Math.round(currentDelay / acceleration));
		} else {
        	// A disabled view ends the repeat at the next tick instead of clicking.
        	stopRepeat();
		}
        }
    }

    private synchronized void startRepeat(View view) {
        // A second down while pressed is ignored, so only one repeat chain runs.
        if (!pressed) {
            pressed = true;
            this.view = view;
            currentDelay = initialDelay;
            repeatClick();
        }
    }

    private synchronized void stopRepeat() {
        if (pressed) {
            // Removing the pending task stops the chain; pressed must be cleared too, because
            // repeatClick checks it.
            handler.removeCallbacks(repeatTask);
            this.view = null;
            pressed = false;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes down, up and cancel, so the view's own touch handling never sees
        // them and no extra click fires on release; other actions go to the view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRepeat(v);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRepeat();
                return true;

            default:
                return false;
        }
    }
}
