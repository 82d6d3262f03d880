package com.obtaro.g_tuner;

import androidx.core.graphics.ColorUtils;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;

/**
 * Helper. Animates a colour value between one colour and another.
 */
class ColorAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    
    /**
     * For listening to colour values when they are updated.
     */
    interface ColorListener {
        void onColor(int color);
    }
    
    /**
     * Helper. Container for colour values, directly convertible to int.
     */
    private static final class ColorState {
        // Field
        float alpha = 1.0f;
        double c1 = 0.0d;
        double c2 = 0.0d;
        double c3 = 0.0d;
        
        // Func
        int toColor(){
            // Alpha is scaled from 0..1 to 0..255 and rounded; for example 0.5 gives
            // Math.round(127.5) = 128.
            return ColorUtils.setAlphaComponent(ColorUtils.LABToColor(c1, c2, c3), Math.round(alpha * 0xff));
        }
        
        /**
         * Copies the contained colour in a-r-g-b format.
         * @param argb array of at least 4 elements.
         */
        void writeTo(float[] argb){
            // Goes through toColor(), so each channel is rounded to 8 bits before being spread
            // back to 0..1.
            colorToFloats( toColor(), argb);
        }
    }
    
    /**
     * The animator currently running.
     * Can be null.
     */
    private ValueAnimator animator;
    
    /**
     * The listener when colour values are updated.
     */
    private final ColorListener listener;
    
    /**
     * Buffers for current and target colours, in a-r-g-b format.
     * Each value ranges within 0..1.
     */
    private final float[] currentArgb = new float[4];
    private final float[] targetArgb = new float[4];
    
    // Evaluators for animating a colour.
    private final TypeEvaluator<float[]> argbEvaluator =
        new TypeEvaluator<float[]>() {
            // This evaluator maintains and reuses just one instance,
            // assuming the evaluation won't be done concurrently.
            private final float[] result = new float[4];
            
            // Returns the shared result array on every frame, so a caller must copy it before the
            // next frame; onAnimationUpdate() does.
            @Override
            public float[] evaluate(float fraction, float[] start, float[] end){
                for(int i = 0; i < 4; ++i){
                    result[i] = start[i]
                        + (end[i] - start[i]) * fraction;
                }
                return result;
            }
        };
    
    private final TypeEvaluator<ColorState> stateEvaluator =
        new TypeEvaluator<ColorState>() {
            // This evaluator maintains and reuses just one instance,
            // assuming the evaluation won't be done concurrently.
            private final ColorState result = new ColorState();
            
            // Fraction 0 yields from and fraction 1 yields to; the shared result is overwritten by
            // the next call.
            @Override
            public ColorState evaluate(float fraction, ColorState from, ColorState to){
                // Interpolates linearly between two states.
                result.alpha = from.alpha * (1.0f - fraction) + to.alpha * fraction;
                result.c1 = from.c1 + (to.c1 - from.c1) * fraction;
                result.c2 = from.c2 + (to.c2 - from.c2) * fraction;
                result.c3 = from.c3 + (to.c3 - from.c3) * fraction;
                return result;
            }
        };
    
    
    /**
     * Converts an int colour (ARGB, 8 bits each) to float colour values (ARGB, ranging within 0..1).
     * @param color int colour to be converted.
     * @param argb the result is filled. Must contain at least 4 elements.
     */
    private static void colorToFloats(int color, float[] argb){
        // Each channel maps 0..255 onto 0..1; for example 128 becomes about 0.502.
        argb[0] = Color.alpha(color) / 255.0f;
        argb[1] = Color.red(color) / 255.0f;
        argb[2] = Color.green(color) / 255.0f;
        argb[3] = Color.blue(color) / 255.0f;
    }
    
    /**
     * Converts float colour values (ARGB, ranging within 0..1) to int colour (ARGB, 8 bits each).
     * @param argb array of at least 4 elements.
     * @return int colour value with ARGB, 8 bits each.
     */
    private static int toArgb(float[] argb){
        // Inverse of colorToFloats(): 0.502 * 255 rounds back to 128, so 8-bit colours survive the
        // round trip unchanged.
        final int rate = 0xff;
        return Color.argb(Math.round(rate * argb[0]), Math.round(rate * argb[1]),
               Math.round(rate * argb[2]), Math.round(rate * argb[3]));
    }
    
    private void notifyListener(int color){
        this.listener.onColor(color);
    }
    
    /**
     * Constructor.
     * @param initialColor the initial colour.
     * @param listener the listener that is called back when the colour values are updated.
     */
    ColorAnimator(int initialColor, ColorListener listener){
        this.listener = listener;
        colorToFloats(initialColor, this.currentArgb);
        // Target starts equal to current, so syncTarget() or jumpToTarget() before any animation
        // leave the colour as it is.
        System.arraycopy(this.currentArgb, 0, this.targetArgb, 0,
                         this.currentArgb.length);
    }
    
    /**
     * Starts animating the colour from the current to a target value.
     * If the colour is already in the target value, the listener is called back immediately.
     *
     * Use syncTarget() to update the target colour with the previous target colour still animating.
     * @param targetColor the colour to animate to.
     * @param duration specifies the colour animation duration, in milliseconds.
     */
    void animateTo(int targetColor, long duration){
        // Stops any running animation where it is, so the new one starts from the colour already
        // shown rather than jumping.
        syncTarget();
        // Compared as rounded 8-bit ARGB; a target equal to the current colour starts no animator
        // and calls the listener synchronously.
        if(targetColor != getCurrentColor()){
            colorToFloats(targetColor, this.targetArgb);
            this.animator = ValueAnimator.ofObject(this.argbEvaluator, this.currentArgb.clone(), this.targetArgb);
            this.animator.setDuration(duration);
            // This object receives each frame and the end callback, which clears animator again.
            this.animator.addUpdateListener(this);
            this.animator.addListener(this);
            this.animator.start();
        } else {
            // Just call the listener.
            notifyListener(targetColor);
        }
    }
    
    /**
     * Jumps to the target colour, or stops the animation,
     * if the colour is being animated.
     */
    void jumpToTarget(){
        if(this.animator != null){
            // Cancelling fires onAnimationEnd(), which clears animator; copying afterwards means
            // no later frame overwrites the jump. The listener is not told of the new colour.
            this.animator.cancel();
            System.arraycopy(this.targetArgb, 0, this.currentArgb, 0,
                             this.targetArgb.length);
        }
    }
    
    /**
     * @return the current int colour value.
     */
    int getCurrentColor(){
        return toArgb(this.currentArgb);
    }
    
    /**
     * If the animator is animating the colour, stops the animation
     * and synchronises the target colour with the current colour being animated.
     * This does not trigger calling the listener.
     * This method does nothing, if no animation is running.
     */
    void syncTarget(){
        if(this.animator != null){
            this.animator.cancel();
            // The target becomes the colour reached so far, so current and target agree once
            // nothing runs.
            System.arraycopy(this.currentArgb, 0, this.targetArgb, 0,
                             this.currentArgb.length);
        }
    }
    
    
    // AnimatorListener callbacks
    
    public void onAnimationCancel(Animator animator){}
    
    public void onAnimationEnd(Animator animator){
        // Also reached after cancel(). Detaching both listeners and clearing animator lets the
        // next animateTo() or syncTarget() treat the colour as idle.
        this.animator.removeAllListeners();
        this.animator.removeAllUpdateListeners();
        this.animator = null;
    }
    
    public void onAnimationRepeat(Animator animator){}
    
    public void onAnimationStart(Animator animator){}
    
    
    // UpdateListener callback
    
    @Override
    public void onAnimationUpdate(ValueAnimator animator){
        final Object animatedValue = animator.getAnimatedValue();
        if(animatedValue instanceof ColorState){
            ((ColorState)animatedValue).writeTo(this.currentArgb);
        } else
        if(animatedValue instanceof float[]){
            // Copied because the evaluator hands back the same array on every frame.
            System.arraycopy(animator.getAnimatedValue(), 0, this.currentArgb, 0,
                             this.currentArgb.length);
        } else {
            // Only float[] and ColorState values are expected; anything else is a programming
            // error.
            throw new AssertionError();
        }
        // The listener gets the colour rounded to 8 bits per channel.
        notifyListener(toArgb(this.currentArgb));
    }
    
}
