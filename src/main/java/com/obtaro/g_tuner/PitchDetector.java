/*
 * Turns a stream of measured frequencies into a tuning display. Each reading is matched to a
 * string of the current Tuning, classified as flat, sharp or in tune, and reported through
 * TunerListener. setFrequency is the main entry: it updates the selected string index and target
 * value, then drives an AnimatedIndicator whose progress a FloatAnimator pushes toward 1. Only
 * when that animation finishes does the classified state become the committed state and get stored
 * on the string's StringState, so a reading must persist before it counts. Setting changes
 * (tuning, tolerance, reference, transposition) shift or reclassify the stored per-string values
 * and report the changes as immediate.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.util.TypedValue;

import com.obtaro.g_tuner.TuningRegistry.Tuning;

final class PitchDetector {
    /**
     * Converts a natural log into a base-2 log in setReferenceFrequency.
     */
    private static final double LN2 = Math.log(2.0);

    private Tuning temperament;
    private final float toleranceFactor; //narrows the tolerance while not in tune
    private boolean snapToNearest;
    /**
     * Used only as the base of the ratio when the reference changes; setReferenceFrequency turns
     * the old-to-new ratio into a shift of each string's stored cents.
     */
    private double referenceFrequency;
    /**
     * Last applied transposition; setTransposition shifts the stored cents by the old value minus
     * the new one.
     */
    private int transposition;
    private float tolerance;

    private final TunerListener listener;

    private StringState[] strings;
    private AnimatedIndicator indicator;

    /**
     * -1 means no string is selected; every array access below checks stringIndex >= 0 first.
     */
    private int stringIndex = -1;
    /**
     * Target value of the selected string (its tuning offset), or the rounded reading when
     * snapping; NaN while no pitch is present.
     */
    private float frequency = Float.NaN;
    /**
     * Committed state, set from the indicator's target state when an animation finishes, or taken
     * from the string's stored state when the target changes.
     */
    private TuningState state = TuningState.NONE;
    /**
     * State classified from the latest reading; it differs from state until the indicator
     * animation between the two finishes.
     */
    private TuningState lastState = TuningState.NONE;
    private boolean settled = false; //Settled only when displays IN_TUNE

    PitchDetector(Tuning t, boolean inTuneHold, double ref, float tol, float tolFactor,
                  boolean snap, TunerListener l) {

        temperament = t;
        snapToNearest = snap;
        referenceFrequency = ref;
        transposition = 0;
        this.tolerance = tol;
        this.toleranceFactor = tolFactor;
        listener = l;
        // Must follow the tolerance assignment, because createStrings passes the tolerance field
        // to each StringState.
        strings = createStrings(t.stringCount);

        indicator = new AnimatedIndicator(inTuneHold, new IndicatorListener() {
            @Override
            public void onReset(PitchIndicator i) {
            }

            @Override
            public void onUpdate(PitchIndicator i) {
            }

            @Override
            public void onProgress(PitchIndicator i) {
                // Progress is reported only for animations toward an in-tune state, that is, the
                // in-tune hold.
                if (i.getToState().inTune) {
                    notifyTuningProgress(i.getProgress());
                }
            }

            @Override
            public void onFinished(PitchIndicator i) {
                // Commits the animation's target as the state and stores it on the selected
                // string, so later updateCents calls for that string take effect while readings
                // keep matching it.
                state = i.getToState();
                settled = state.inTune;
                if (stringIndex >= 0) {
                    strings[stringIndex].setState(state);
                }
                // A changed state is always reported, and an in-tune target is reported even if
                // unchanged, so a finished IN_TUNE to IN_TUNE hold can trigger onSettled.
                if (state != i.getFromState() || state.inTune) {
                    notifyState(stringIndex, frequency, state, false);
                }
            }
        });
    }

    private void updateIndicator() {
        AnimatedIndicator i = indicator;
        final TuningState s = state;
        final TuningState last = lastState;
        // There are three cases. If the reading's state differs from the committed one, animate
        // toward it. If it stays in tune but the hold has not completed, run an IN_TUNE to IN_TUNE
        // animation. Otherwise let any running animation spring back without committing.
        if (s != last) {
            //Restart unless already animating between these states
            if (!i.isActive() || i.getFromState() != state || i.getToState() != lastState ||
                    indicator.isSettled()) {
                // fromState is the committed state and toState is the new reading's state; start
                // itself ignores a repeat call with the same value and states while active.
                indicator.start(frequency, state, lastState);
            }
        } else if (last.inTune && !settled) {
            if (!i.isActive() || !i.getFromState().inTune || !i.getToState().inTune ||
                    indicator.isSettled()) {
                indicator.start(frequency, TuningState.IN_TUNE, TuningState.IN_TUNE);
            }
        } else {
            // commit marks the animation settled and returns its progress to 0; finish then
            // reports a reset rather than onFinished, so no state is committed.
            if (i.isActive() && indicator.isAnimating()) {
                indicator.commit();
            }
        }
    }

    /**
     * Returns true for an empty string array.
     */
    private boolean allStringsInTune() {
        for (StringState s : strings) {
            if (!s.isInTune()) {
                return false;
            }
        }
        return true;
    }

    private void notifyStringChanged(int oldStringIndex) {
        listener.onStringChanged(oldStringIndex, stringIndex);
    }

    private void notifyTuningProgress(float progress) {
        listener.onTuningProgress(stringIndex, frequency, progress);
    }

    private void notifyCentsChanged(float oldFrequency) {
        listener.onCentsChanged(oldFrequency, frequency);
    }

    private void notifyState(int index, float stringFrequency, TuningState stringState, boolean immediate) {
        listener.onStateChanged(index, stringFrequency, stringState, immediate);
        // Immediate notifications come from setting changes and never fire onSettled; only the
        // non-immediate call from a finished animation can.
        if (stringState.inTune && !immediate && allStringsInTune()) {
            listener.onSettled();
        }
    }

    /**
     * Each new string starts with NaN cents and state NONE, using the current tolerance.
     */
    private StringState[] createStrings(int n) {
        StringState[] strings = new StringState[n];
        for (int i = 0; i < n; i++) {
            strings[i] = new StringState(tolerance);
        }
        return strings;
    }

    /**
     * NaN-aware equality: NaN never equals itself, so without this a run of no-pitch readings
     * would count as a change every time and reset the indicator.
     */
    private static boolean floatsEqual(float a, float b) {
        return Float.isNaN(a) && Float.isNaN(b) || a == b;
    }

    /**
     * Compares the reading against the frequency field (the current target), not the argument. It
     * uses lastState as it was before setFrequency assigns it, which gives the bands hysteresis.
     */
    private TuningState stateFor(float frequency) {
        if (Float.isNaN(frequency)) {
            return TuningState.NONE;
        }

        //While in tune the full tolerance applies; otherwise a narrower one must be reached.
        float diff = lastState.inTune ? tolerance : tolerance * (1.0F - toleranceFactor);
        if (frequency < this.frequency - diff) {
            return TuningState.FLAT;
        } else if (frequency > this.frequency + diff) {
            return TuningState.SHARP;
        } else {
            return TuningState.IN_TUNE;
        }
    }

    void setHoldInTune(boolean on) {
        indicator.setInTuneHold(on);
    }

    void setTemperament(Tuning t) {
        // An equal tuning changes nothing; otherwise both display states are cleared, so the next
        // reading starts a fresh animation.
        if (!temperament.equals(t)) {
            Tuning last = temperament;
            temperament = t;

            //Reset the display states.
            state = lastState = TuningState.NONE;
            settled = false;

            if (t.getBaseTuningName().equals(last.getBaseTuningName())) {
                //Same base tuning; shift each string by the change of its offset

                if (stringIndex >= 0) {
                    // Keeps the same string index but takes that string's offset in the new
                    // tuning.
                    frequency = temperament.getOffset(stringIndex);
                }

                for (int i = 0; i < strings.length; i++) {
                    StringState s = strings[i];
                    float frequency = temperament.getOffset(i);
                    // A string whose offset rises by d has its stored cents lowered by d. For
                    // example, an offset moving from 0 to 2 turns cents 0 into -2, which is FLAT
                    // when the tolerance is below 2.
                    double diff = frequency - last.getOffset(i);
                    boolean stateChanged = s.shiftCents(-diff);
                    if (stateChanged) {
                        notifyState(i, frequency, s.getState(), true);
                    }
                }
            } else {
                //Different base tuning; reset everything
                stringIndex = -1;
                frequency = Float.NaN;
                // New StringState objects drop all stored cents and states.
                strings = createStrings(temperament.stringCount);
            }
        }
    }

    void setFrequency(float newFrequency) {
        float old = frequency;
        int oldString = stringIndex;

        if (Float.isNaN(newFrequency)) {
            stringIndex = -1;
            frequency = Float.NaN;
        } else {
            // Snapping rounds the reading and looks up the string index for that offset. Otherwise
            // preferredString picks a string given the reading and the current index, and the
            // target moves to that string's offset.
            if (snapToNearest) {
                //Snap to the nearest whole value
                frequency = Math.round(newFrequency);
                stringIndex = temperament.indexOfOffset(frequency);
            } else {
                stringIndex = temperament.preferredString(newFrequency, stringIndex);
                frequency = temperament.getOffset(stringIndex);
            }
        }
        boolean stringChanged = stringIndex != oldString;
        boolean frequencyChanged = !floatsEqual(frequency, old);

        if (frequencyChanged) {
            //Cancel any current animation and take the state stored for the string
            indicator.reset();
            state = stringIndex >= 0 ? strings[stringIndex].getState() : TuningState.NONE;
            settled = false;

            //Release the previous string.
            if (oldString >= 0) {
                // The previous string is released only when the target moved.
                strings[oldString].setHeld(false);
            }
        }

        TuningState oldState = lastState;
        // stateFor runs before lastState is assigned, so it sees the previous display state when
        // choosing its tolerance.
        final TuningState displayState = lastState = stateFor(newFrequency);
        boolean stateChanged = displayState != oldState;

        if (frequencyChanged || stateChanged) {
            if (stringIndex >= 0) {
                // held is true whenever the display state has a pitch, i.e. is not NONE.
                strings[stringIndex].setHeld(!displayState.noPitch);
            }
        }

        if (stringIndex >= 0) {
            // Passes the distance from the target. It is stored only when the string's committed
            // state matches the current display state, so cents track readings only after the
            // animation has committed.
            strings[stringIndex].updateCents(newFrequency - frequency, lastState);
        }

        updateIndicator();

        // Listeners hear about the string change before the target change.
        if (stringChanged) {
            notifyStringChanged(oldString);
        }
        if (frequencyChanged) {
            notifyCentsChanged(old);
        }
    }

    void stopAnimation() {
        indicator.stop();
    }

    int getStringIndex() {
        return stringIndex;
    }

    TuningState getLastState() {
        return lastState;
    }

    float getFrequency() {
        return frequency;
    }

    TuningState getState() {
        return state;
    }

    void reset() {
        stopAnimation();
        stringIndex = -1;
        frequency = Float.NaN;
        state = TuningState.NONE;
        lastState = TuningState.NONE;
        settled = false;
        for (StringState s : strings) {
            s.reset();
        }
    }

    void setTolerance(float t) {
        if (tolerance != t) {
            tolerance = t;
            // Reclassifies each string's stored cents under the new tolerance; strings that were
            // never measured stay NONE.
            for (int i = 0; i < strings.length; i++) {
                StringState s = strings[i];
                if (s.applyTolerance(tolerance)) {
                    notifyState(i, temperament.getOffset(i), s.getState(), true);
                }
            }
        }
    }

    void setSnapToNearest(boolean on) {
        if (snapToNearest != on) {
            snapToNearest = on;
            if (on) {
                // Turning snapping on deselects a string whose offset differs from the current
                // value and leaves frequency unchanged. Turning it off picks the nearest string
                // for a value with no string and moves the target onto that string's offset.
                if (stringIndex >= 0 && temperament.getOffset(stringIndex) != frequency) {
                    int old = stringIndex;
                    stringIndex = -1;
                    notifyStringChanged(old);
                }
            } else if (!Float.isNaN(frequency)) {
                int old = stringIndex;
                if (old < 0) {
                    final float frequency = this.frequency;
                    stringIndex = temperament.nearestString(frequency);
                    this.frequency = temperament.getOffset(stringIndex);
                    notifyStringChanged(old);
                    notifyCentsChanged(frequency);
                }
            }
        }
    }

    void setReferenceFrequency(double ref) {
        if (referenceFrequency != ref) {
            // k = -12·log2(new/old). Raising the reference from 440 to 880 gives k = -12, which
            // lowers every stored cents value by 12.
            double k = -Math.log(ref / referenceFrequency) / LN2 * 12;
            referenceFrequency = ref;
            for (int i = 0; i < strings.length; i++) {
                StringState s = strings[i];
                if (s.shiftCents(k)) {
                    notifyState(i, temperament.getOffset(i), s.getState(), true);
                }
            }
        }
    }

    void setTransposition(int transposition) {
        if (this.transposition != transposition) {
            // The shift is the old value minus the new one: moving from 0 to 3 subtracts 3 from
            // each stored cents value.
            double diff = this.transposition - transposition;
            this.transposition = transposition;
            for (int i = 0; i < strings.length; i++) {
                StringState s = strings[i];
                if (s.shiftCents(diff)) {
                    notifyState(i, temperament.getOffset(i), s.getState(), true);
                }
            }
        }
    }

    interface TunerListener {
        void onStringChanged(int oldStringIndex, int newStringIndex);
        void onCentsChanged(float oldFrequency, float newFrequency);
        /**
         * Fired only while an indicator animation heads toward an in-tune state.
         */
        void onTuningProgress(int newStringIndex, float newFrequency, float progress);
        /**
         * immediate is true for changes caused by settings rather than by a finished animation.
         */
        void onStateChanged(int newStringIndex, float newFrequency, TuningState newState, boolean immediate);
        void onSettled(); //All strings in tune
    }

    /**
     * Per-string memory of the last committed state and of the offset recorded while that state
     * matched the display; setting changes adjust it without a new reading.
     */
    static final class StringState {
        private static final Double LN2 = Math.log(2.0);

        private boolean held = false;
        private TuningState state = TuningState.NONE;
        private float cents = Float.NaN;
        private float tolerance;

        StringState(float t) {
            tolerance = t;
        }

        /**
         * Classifies cents against ±tolerance, with the edges counting as IN_TUNE: at tolerance 5,
         * -5 is IN_TUNE and -5.1 is FLAT. It returns whether the state changed so callers can
         * notify.
         */
        private boolean updateState() {
            final TuningState oldState = state;
            final TuningState newState;
            if (Float.isNaN(cents)) {
                newState = TuningState.NONE;
            }  else if (cents < -tolerance) {
                newState = TuningState.FLAT;
            } else if (cents > tolerance) {
                newState = TuningState.SHARP;
            } else {
                newState = TuningState.IN_TUNE;
            }
            state = newState;
            return newState != oldState;
        }

        TuningState getState() {
            return state;
        }

        boolean isInTune() {
            return state.inTune;
        }

        //Only updates the cents if the state matches the given state.
        void updateCents(float c, TuningState matchingState) {
            if (state.equals(matchingState)) {
                cents = c;
            }
        }

        void reset() {
            held = false;
            state = TuningState.NONE;
            cents = Float.NaN;
        }

        void setHeld(boolean held) {
            this.held = held;
        }

        void setState(TuningState s) {
            state = s;
        }

        boolean applyTolerance(float t) {
            tolerance = t;
            return updateState();
        }

        boolean shiftCents(double k) {
            // A string with no recorded cents is left untouched and reports no change.
            if (Float.isNaN(cents)) {
                return false;
            } else {
                cents += k;
                return updateState();
            }
        }
    }

    /**
     * Drives the indicator's progress with a FloatAnimator. Starting an animation springs progress
     * toward 1, committing springs it back to 0, and the animator's finish callback calls finish.
     */
    private static final class AnimatedIndicator extends PitchIndicator {
        private boolean inTuneHold;
        private final FloatAnimator spring;

        AnimatedIndicator(boolean inTuneHold, IndicatorListener l) {
            super(l);
            this.inTuneHold = inTuneHold;
            spring = new FloatAnimator(0, new FloatAnimator.ValueListener() {
                @Override
                public void onValue(float f) {
                    // Values that arrive after the indicator has gone idle are ignored.
                    if (isActive()) {
                        setProgress(f);
                    }
                }
            }, new FloatAnimator.FinishListener() {
                @Override
                public void onFinished() {
                    if (isActive()) {
                        finish();
                    }
                }
            });
        }

        //Marks the indicator settled and animates the progress back to 0.
        @Override
        void commit() {
            if (isActive()) {
                super.commit();
                // The return time scales with progress: at 0.6 it takes 300 ms.
                spring.animateTo(0, Math.round(500 * getProgress()));
            }
        }

        @Override
        void notifyReset() {
            super.notifyReset();
            // Zeroes the spring so the next animation starts from 0.
            spring.setValueImmediately(0);
        }

        @Override
        void notifyFinished() {
            super.notifyFinished();
            spring.setValueImmediately(0);
        }

        @Override
        void notifyUpdate() {
            // A hold toward IN_TUNE takes 350 ms and every other animation 1000 ms, scaled by the
            // remaining progress; start sets progress to 0 first, so a new animation runs the full
            // time.
            final long duration = getToState() == TuningState.IN_TUNE && inTuneHold ? 350 : 1000;
            spring.animateTo(1, Math.round(duration * (1 - getProgress())));

            super.notifyUpdate();
        }

        void stop() {
            if (isActive()) {
                spring.cancelAndJumpToTarget();
            }
        }

        void setInTuneHold(boolean inTuneHold) {
            this.inTuneHold = inTuneHold;
        }
    }

    /**
     * Holds one animation between two states. A NaN value marks it idle, and pending stays true
     * until commit.
     */
    static class PitchIndicator {
        private final IndicatorListener listener;

        private float value;
        private TuningState fromState;
        private TuningState toState;
        private float progress;
        private boolean pending;

        private PitchIndicator(IndicatorListener listener) {
            this.listener = listener;
            init();
        }

        synchronized void reset() {
            progress = 0f;
            notifyReset();
            init();
        }

        synchronized void finish() {
            final float p = progress;
            // Only the exact ends are reported, 1 as finished and 0 as reset; at any other
            // progress finish just goes idle silently.
            if (p == 1f) {
                notifyFinished();
            } else if (p == 0f) {
                notifyReset();
            }
            init();
        }

        float getProgress() {
            return progress;
        }

        TuningState getFromState() {
            return fromState;
        }

        TuningState getToState() {
            return toState;
        }

        //Marks the indicator settled.
        synchronized void commit() {
            if (isActive()) {
                pending = false;
            }
        }

        boolean isSettled() {
            return isActive() && !pending;
        }

        boolean isAnimating() {
            return isActive() && pending;
        }

        boolean isActive() {
            return !Float.isNaN(value);
        }

        void notifyReset() {
            listener.onReset(this);
        }

        void notifyFinished() {
            listener.onFinished(this);
        }

        void notifyUpdate() {
            listener.onUpdate(this);
        }

        void notifyProgress() {
            listener.onProgress(this);
        }

        synchronized void init() {
            value = Float.NaN;
            fromState = null;
            toState = null;
            progress = 0f;
            pending = true;
        }

        synchronized void start(float value, TuningState fromState, TuningState toState) {
            // A NaN value could not be told apart from the idle marker, so it is rejected.
            if (Float.isNaN(value)) {
                throw new AssertionError();
            }
            // Restarting with the same value and states keeps the running progress; anything else
            // resets first, which fires onReset.
            if (isActive()) {
                if (this.value == value && this.fromState == fromState && this.toState == toState) {
                    return;
                } else {
                    reset();
                }
            }
            this.value = value;
            this.fromState = fromState;
            this.toState = toState;
            pending = true;
            progress = 0f;
            notifyUpdate();
        }

        synchronized void setProgress(float progress) {
            if (Float.isNaN(progress)) {
                throw new AssertionError();
            }
            this.progress = progress;
            notifyProgress();
        }
    }

    private interface IndicatorListener {
        void onReset(PitchIndicator indicator);
        void onUpdate(PitchIndicator indicator);
        void onProgress(PitchIndicator indicator);
        void onFinished(PitchIndicator indicator);
    }

    /**
     * noPitch is derived and true only for NONE; each constant carries a theme attribute for its
     * color.
     */
    enum TuningState {
        NONE(false, false, false, R.attr.appColorNoPitch),
        FLAT(false, true, false, R.attr.appColorFlat),
        SHARP(false, false, true, R.attr.appColorSharp),
        IN_TUNE(true, false, false, R.attr.appColorInTune);

        final boolean inTune;
        final boolean flat;
        final boolean sharp;
        final boolean noPitch; // neither in tune, flat nor sharp

        private final TypedValue typedValue = new TypedValue();
        private final int colorAttr;

        TuningState(boolean inTune, boolean flat, boolean sharp, int colorAttr) {
            this.inTune = inTune;
            this.flat = flat;
            this.sharp = sharp;
            this.noPitch = !inTune && !flat && !sharp;
            this.colorAttr = colorAttr;
        }

        int resolveColor(Context context) {
            // Reuses one TypedValue per constant. Passing true resolves references, so data holds
            // the final value, and an attribute missing from the theme throws.
            if (!context.getTheme().resolveAttribute(colorAttr, typedValue, true)) {
                throw new AssertionError("color isn't defined");
            }
            return typedValue.data;
        }
    }
}
