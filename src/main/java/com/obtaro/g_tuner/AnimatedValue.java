/*
 * Holds a value of type T and moves it toward a target over time with an Android ValueAnimator,
 * reporting each intermediate value to a callback and, if one is given, the finish to an end
 * callback. startAnimation discards any animator still running, so at most one drives the value at
 * a time; a zero duration jumps straight to the target and fires both callbacks before returning.
 * Update and end events come back through this object's own listener methods, which clear the
 * animator reference, so isRunning tells whether an animation is in flight.
 */
package com.obtaro.g_tuner;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

/**
 * Value that can be animated between values
 *
 * @param <T> type of value
 */
class AnimatedValue<T> implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    interface ValueCallback<T> {
        void onValueChanged(T value);
    }

    interface EndCallback {
        void onFinished();
    }

    /**
     * Last value handed to the listener; the next animation starts from here, so retargeting
     * mid-way continues from the current position instead of jumping back.
     */
    private T currentValue;

    private final TypeEvaluator<T> evaluator;
    private final ValueCallback<T> listener;
    private final EndCallback endCallback;
    /**
     * Most recently requested target; cancelAnimation snaps to it.
     */
    private T targetValue;
    /**
     * Null whenever no animation is in flight; isRunning and the update guard depend on this.
     */
    private ValueAnimator animator = null;

    AnimatedValue(T initialValue, TypeEvaluator<T> evaluator, ValueCallback<T> listener) {
        this(initialValue, evaluator, listener, null);
    }

    AnimatedValue(T initialValue, TypeEvaluator<T> evaluator, ValueCallback<T> listener,
                  EndCallback callback) {
        currentValue = initialValue;
        this.evaluator = evaluator;
        this.listener = listener;
        endCallback = callback;
    }

    private void notifyListener() {
        listener.onValueChanged(currentValue);
    }

    private void notifyEnd() {
        if (endCallback != null) {
            endCallback.onFinished();
        }
    }

    void animateTo(T target, long duration) {
        startAnimation(target, duration, null);
    }

    void startAnimation(T target, long duration, TimeInterpolator interpolator) {
        // Listeners are detached before cancel so the old animator's cancel and end events neither
        // clear the new animator nor fire the end callback for the replaced run.
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }

        targetValue = target;

        // No animator is created here, so isRunning stays false and both callbacks run
        // synchronously.
        if (duration == 0) {
            currentValue = target;
            notifyListener();
            notifyEnd();
        } else {
            // Starts from the present value: if the value is at 0.4 when a target of 1 arrives,
            // the new run spans 0.4 to 1.
            animator = ValueAnimator.ofObject(evaluator, currentValue, target);
            // With a null interpolator the ValueAnimator keeps its default timing curve.
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.setDuration(duration);
            animator.addUpdateListener(this);
            animator.addListener(this);
            animator.start();
        }
    }

    /**
     * Snaps to the last target; the value is switched first and the listener is told only if it
     * actually changed, so a run that had already reached its target reports nothing extra.
     */
    void cancelAnimation() {
        if (animator != null) {
            T current = currentValue;
            currentValue = targetValue;
            // Listeners are still attached here, so the cancel reaches onAnimationEnd, which
            // clears the animator and fires the end callback.
            animator.cancel();
            if (!current.equals(currentValue)) {
                notifyListener();
            }
        }
    }

    boolean isRunning() {
        return animator != null;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Runs on normal completion and after cancelAnimation; detaching first keeps a finished
     * animator from reporting again.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator = null;
        notifyEnd();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Drops updates that arrive after the animator reference has been cleared.
        if (isRunning()) {
            currentValue = (T)animation.getAnimatedValue();
            notifyListener();
        }
    }
}
