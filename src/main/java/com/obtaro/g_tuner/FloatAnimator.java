package com.obtaro.g_tuner;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

/**
 * Helper. Recommended usage is as follows:
 *
 * 1. Instantiate with initial value and callback interface for notifying when value changes.
 * 2. Change the target value using animateTo() whenever we want to change the view.
 * 3. Optionally use cancelAndJumpToTarget() to jump to the latest target value.
 */
class FloatAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    
    /**
     * For listening to float values when they are updated.
     */
    interface ValueListener {
        void onValue(float value);
    }
    
    /**
     * For notifying when the animator finishes.
     */
    interface FinishListener {
        void onFinished();
    }
    
    /**
     * Holds the listener for float values.
     */
    private final ValueListener valueListener;
    
    /**
     * Holds the listener for notifying when the animator finishes.
     */
    private final FinishListener finishListener;
    
    /**
     * The animator that performs the animation.
     * If null, the animation has stopped or not started.
     */
    private ValueAnimator animator = null;
    
    /**
     * The float value that is updated through the listener.
     */
    private float value = 0.0f;
    
    /**
     * The target value.
     */
    private float target = 0.0f;
    
    
    /**
     * Constructor without the finish listener.
     * @param initialValue initial float value.
     * @param listener the listener that is called back when the float values are updated.
     */
    FloatAnimator(float initialValue, ValueListener listener){
        this(initialValue, listener, null);
    }
    
    /**
     * Constructor with the finish listener.
     * This can be more convenient, when changing the view visibility depending on the state of the animator,
     * as the listener is also notified when the values are immediately set.
     * @param initialValue initial float value.
     * @param valueListener the listener that is called back when the float values are updated.
     * @param finishListener the listener that is called back when the animator finishes.
     */
    FloatAnimator(float initialValue, ValueListener valueListener, FinishListener finishListener){
        this.value = initialValue;
        this.valueListener = valueListener;
        this.finishListener = finishListener;
        
    }
    
    /**
     * Notifying the listener when the view is updated.
     */
    private void notifyValue(){
        // valueListener must be non-null; only finishListener is optional.
        this.valueListener.onValue(this.value);
    }
    
    /**
     * Notifying the finish listener when the animation finishes.
     */
    private void notifyFinished(){
        if(finishListener != null){
            finishListener.onFinished();
        }
    }
    
    
    /**
     * Starts or restarts the animator to the target.
     * The value can be updated immediately.
     * @param target the target value for the animation to move towards.
     * @param duration the duration of the animation, in milliseconds.
     */
    void animateTo(float target, long duration){
        animateToWithInterpolator(target, duration, null);
    }
    
    /**
     * Starts or restarts the animator to the target using the specified interpolator.
     * The value can be updated immediately.
     * @param target the target value for the animation to move towards.
     * @param duration the duration of the animation, in milliseconds.
     * @param interpolator the time interpolator that will be used in the animation.
     * No interpolator can be specified by setting null.
     */
    void animateToWithInterpolator(float target, long duration, TimeInterpolator interpolator){
        // Cancel the currently running animation.
        ValueAnimator animator = this.animator;
        // Listeners are detached before cancel(), so the old animator's end callback neither
        // clears the new animator nor reports a finish.
        if(animator != null){
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            this.animator = null;
        }
        
        this.target = target;
        
        // Only exactly zero skips the animator; a negative duration reaches setDuration(), which
        // throws IllegalArgumentException.
        if(duration == 0){
            // Sets the value without starting the animation.
            this.value = target;
            // Both listeners run synchronously, value first, as if an animation had ended at once.
            notifyValue();
            notifyFinished();
        } else {
            // Creates a new animator.
            animator = ValueAnimator.ofFloat(this.value, target);
            if(interpolator != null){ animator.setInterpolator(interpolator); }
            animator.setDuration(duration);
            animator.addUpdateListener(this);
            animator.addListener(this);
            // Assigned before start(), so frames delivered from within start() already pass the
            // isAnimating() check.
            this.animator = animator;
            animator.start();
        }
    }
    
    /**
     * Jumps to the target value, or stops the animation, if there is an animation currently running.
     * This has no effect, if no animation is running.
     */
    void cancelAndJumpToTarget(){
        if(this.animator != null){
            // Set before cancel(): cancel() ends the animator, and onAnimationEnd() reports the
            // finish with the value already at target. valueListener hears of the jump first.
            this.value = this.target;
            notifyValue();
            this.animator.cancel();
        }
    }
    
    /**
     * @return the current float value.
     */
    float getValue(){
        return this.value;
    }
    
    /**
     * @return true, if an animation is running.
     */
    boolean isAnimating(){ return this.animator != null; }
    
    
    void setValueImmediately(float value){
        this.target = value;
        // valueListener fires only when the value actually changes; finishListener fires only if
        // an animation was running and cancel() ends it.
        if(this.value != value){
            this.value = value;
            notifyValue();
        }
        if(this.animator != null) {
            this.animator.cancel();
        }
    }
    
    
    // AnimatorListener callbacks
    
    public void onAnimationCancel(Animator animator){ }
    
    public void onAnimationEnd(Animator animator){
        // Only reacts to the animator currently in use.
        if(animator == this.animator){
            this.animator.removeAllUpdateListeners();
            this.animator.removeAllListeners();
            this.animator = null;
            
            notifyFinished();
        }
        
    }
    
    public void onAnimationRepeat(Animator animator){ }
    
    public void onAnimationStart(Animator animator){ }
    
    
    // ValueAnimator callback
    
    public void onAnimationUpdate(ValueAnimator animator){
        // Frames arriving after animator was cleared are dropped; ofFloat() delivers a boxed
        // Float, unboxed here.
        if(isAnimating()) {
            this.value = (float) animator.getAnimatedValue();
            notifyValue();
        }
    }
    
}
