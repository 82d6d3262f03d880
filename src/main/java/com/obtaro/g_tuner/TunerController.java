package com.obtaro.g_tuner;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import app.audio.pitch.OnsetDetector;

import java.lang.ref.WeakReference;

/**
 * Controls the basic operation of the tuner.
 */
class TunerController {
    
    // Default tolerance, in percent.
    private static final float TUNING_TOLERANCE = 2.5f;
    /**
     * Converts natural logarithms to base 2: log(x) / LN_2 = log2(x).
     */
    private static final double LN_2 = Math.log(2.0);
    
    /**
     * Specifies the amount of filtering.
     */
    enum Sensitivity {
        HIGH(0),
        MED(1);
        
        final int level;
        
        Sensitivity(int index){
            this.level = index;
        }
    }
    
    /**
     * Specifies a view mode. Its enum index can be used to specify an index.
     */
    enum ViewMode {
        StringsMode(0, "strings" , R.string.label_viewMode_strings),
        ChromaticMode(1, "chromatic" , R.string.label_viewMode_chromatic);
        
        final int modeId;
        final String modeName;
        private final int labelResId;
        
        ViewMode(int id, String name, int labelId){
            this.modeId = id;
            this.modeName = name;
            this.labelResId = labelId;
        }
    }
    
    /**
     * Caches views.
     */
    private static final class Views {
        
        private final FragmentedPitchIndicator pitchIndicator;
        private final NoteIndicatorView noteIndicator;
        private final ImageView sharpImage;
        private final ImageView flatImage;
        private final SmallLabelSwitcher flatLabel;
        private final SmallLabelSwitcher sharpLabel;
        private final StringStateIndicator stringIndicator;
        private final SpectrumView spectrumView;
        private final WaveformView waveformView;
        
        /**
         * findViewById() returns null for an id missing from the activity's layout, and later
         * calls on that field then fail.
         */
        Views(Activity activity){
            
            this.noteIndicator = activity.findViewById(R.id.noteIndicator);
            this.pitchIndicator = activity.findViewById(R.id.fragmentedPointerView);
            this.flatLabel = activity.findViewById(R.id.textViewSmallFlat);
            this.sharpLabel = activity.findViewById(R.id.textViewSmallSharp);
            this.flatImage = activity.findViewById(R.id.imageViewLargeFlat);
            this.sharpImage = activity.findViewById(R.id.imageViewLargeSharp);
            this.stringIndicator = activity.findViewById(R.id.stringStateIndicator);
            this.spectrumView = activity.findViewById(R.id.spectrumView);
            this.waveformView = activity.findViewById(R.id.waveformView);
            
        }
        
    }
    
    /**
     * Internal pitch filter using pitch bands.
     */
    private static final class PitchBand extends SampleHistory {
        
        /**
         * Maximum spread of the samples for the filter to be usable.
         * Must be non-negative.
         */
        private final float bandWidth;
        /**
         * Must be positive.
         */
        private final float requiredFillingRate;
        
        private PitchBand(int windowSize, float bandWidth, float requiredFillingRate){
            
            super(windowSize);
            
            // Written as negated comparisons so that NaN fails as well as out-of-range values.
            if(!(requiredFillingRate > 0.0f)){
                throw new AssertionError("Non-positive requiredFillingRate");
            }
            if(!(bandWidth >= 0.0f)){
                throw new AssertionError("Invalid(Negative or NaN) bandWidth");
            }
            
            this.bandWidth = bandWidth;
            this.requiredFillingRate = requiredFillingRate;
            
        }
        
        /**
         * Fit a frequency value according to weighted means.
         */
        final float fitFrequency(float ratio, float steps){
            
            final float[] values = getSamples();
            final float avg = weightedAverage(ratio);
            
            if(Float.isNaN(avg)){
                return Float.NaN;
            }// Returns NaN when the average is invalid.
            
            final int length = values.length;
            // Equals the sum of i * ratio^i for i in 0..length-1, divided by length; see
            // harmonicWeight().
            final float weightedAverageOfDifference =
                (float)harmonicWeight(ratio, length);
            float sumTD = 0.0f;
            float sumD2 = 0.0f;
            // Least-squares slope of the samples against their index, taken about that centre. NaN
            // samples add nothing to either sum.
            for(int i = 0; i < length; ++i){
                final float difference = i - weightedAverageOfDifference;
                
                if(!Float.isNaN(values[i])){
                    sumTD += (values[i] - avg) * difference;
                    sumD2 += difference * difference;
                }// Adds only non-NaN values.
                // Divides by the sum of the squared differences,
                // so if there are no valid values, the result can be NaN.
            }
            // 0/0 gives NaN when every valid sample sits exactly at the centre index. The result
            // is the fitted line avg + slope * (t - centre) evaluated at t = -steps, before
            // index 0.
            final float slope = sumTD / sumD2;
            // Evaluates the fitted line, shifted by the given amount.
            return avg - weightedAverageOfDifference * slope + slope * -steps;
        }
        
        /**
         * Obtains the filtered pitch value,
         * using a geometric weight according to the specified ratio.
         * @return the filtered average.
         */
        final float weightedAverage(float ratio){
            if(!isUsable()){ return Float.NaN; }// If passed, the average is calculated.
            
            // The first valid sample weighs 1 and each later valid one ratio times the previous;
            // NaN samples do not advance the weight. For [10, NaN, 12] with ratio 0.5: (10 + 6) /
            // 1.5 is about 10.67.
            float weight = 1.0f;
            float sum = 0.0f;
            float wSum = 0.0f;
            final float[] values = getSamples();
            // Averages all values. Missing values are ignored.
            for(final float value : values){
                if( !Float.isNaN(value) ){
                    sum += weight * value;
                    wSum += weight;
                    weight *= ratio;
                }
            }
            
            return sum / wSum;
        }
        
        /**
         * Checks whether the average is usable.
         * @return true if the average is usable value, and false if not.
         */
        final boolean isUsable(){
            // A NaN fill ratio, minimum or maximum makes a comparison false, so the band is then
            // unusable.
            return getFillRatio() >= requiredFillingRate
                && getMax() - getMin() <= this.bandWidth;
        }
        
    }// PitchBand ends
    
    
    /**
     * Weakly references an activity to avoid memory leaks.
     */
    private final WeakReference<Activity> activityRef;
    
    /**
     * Handles playback of reference tones.
     */
    private ReferenceTone tonePlayer = null;
    
    /**
     * Manages the pitch filter.
     */
    private PitchBand pitchFilter;
    private final PitchDetector pitchDetector;
    private final PitchDisplay pitchInfo;
    
    /**
     * View cache.
     */
    private Views views;
    
    /**
     * Determines the amount of filtering applied to the frequencies.
     */
    private float filterFactor;
    private ViewMode viewMode;
    private Sensitivity sensitivity;
    private float frameRate;
    private float tolerancePercent;
    private double baseFrequency;
    private int offset;
    private TuningRegistry.Tuning instrument;
    private float toleranceFactor = 0.3f;
    private float threshold = 0.2f;
    private boolean animateOnChange = true;
    private float detectedCents = Float.NaN;
    private float lastDetectedCents = Float.NaN;
    private int lastStringIndex = -1;
    private boolean feedbackEnabled = true;
    
    
    /**
     * Coefficient total with geometric series whose common ratio is a, and the number of elements is index.
     */
    private static double harmonicWeight(double a, int index){
        
        // Closed form of the sum of i * a^i for i in 0..index-1, divided by index. For a = 0.5,
        // index = 2: (0.5 - 0.25 - 0.125) / 0.5 = 0.25, matching (0 + 0.5) / 2. a = 1 or index = 0
        // divides zero by zero and gives NaN.
        return ( a - Math.pow(a, index) - (index - 1)
            * (1.0 - a) * Math.pow(a, index) ) / ( index
            * Math.pow(1.0 - a, 2.0) );
        
    }
    
    private static PitchBand createPitchFilter(float frameRate){
        // Window length scales with the frame rate: 30 gives Math.round(9.0) = 9
        // samples. Samples must stay within a 0.5 band and the window be at least 90% filled.
        return new PitchBand(Math.round(0.3f * frameRate), 0.5f, 0.9f);
    }
    
    private float frequencyToCents(float frequency){
        // Maps baseFrequency to 57 and adds 12 per octave: twice baseFrequency gives 69, half
        // gives 45.
        return 12f * (float)(Math.log(frequency / this.baseFrequency) / LN_2) + 57f;
    }
    
    
    private int findSelectedString(){
        return this.pitchDetector.getStringIndex();
    }
    
    private float getTolerance(){
        // MED ignores tolerancePercent and uses 0.05; HIGH uses the percent as a fraction, so the
        // default 2.5 gives 0.025.
        return this.sensitivity == Sensitivity.MED ? 0.05f :
            this.tolerancePercent / 100.0f;
    }
    
    
    private double centsToFrequency(float cents){
        // Inverse of frequencyToCents(): 57 gives baseFrequency, 69 gives twice it.
        return this.baseFrequency * Math.pow(2.0, (cents - 57f) / 12.0);
    }
    
    private void updateNoteIndicator(boolean forceUpdate){
        int stringIndex = 0;
        int note = 0;
        int string;
        if(this.viewMode == ViewMode.StringsMode){
            string = findSelectedString();
            // Without a current string, the last detected one is used if it fits this instrument;
            // a forced update falls back to index 0, otherwise nothing changes.
            if(string >= 0){ stringIndex = string; }
            else {
                // Falls back to the last detected string.
                string = this.lastStringIndex;
                if(0 <= string && string < this.instrument.stringCount){
                    stringIndex = string;
                } else if(!forceUpdate){
                    return;
                }
            }
            note = this.instrument.getOffset(stringIndex);
        } else {
            // In chromatic mode the note comes from the last valid reading minus the
            // transposition; with none yet, only a forced update shows the first string's note.
            if( !Float.isNaN(this.lastDetectedCents) ){
                note = Math.round(this.lastDetectedCents - this.offset);
            } else if(forceUpdate){
                note = this.instrument.getOffset(0);
            } else {
                return;
            }
            stringIndex = this.instrument.nearestString(note);
        }
        
        // Display numbering is reversed: index 0 is shown as string stringCount.
        this.views.noteIndicator.setNote(this.instrument.stringCount - stringIndex, note);
    }
    
    private void updatePitchInfo(boolean forceUpdate){
        int stringIndex = 0;
        int note = 0;
        float frequency = Float.NaN;
        int string;
        if(this.viewMode == ViewMode.StringsMode){
            string = findSelectedString();
            if(string >= 0){ stringIndex = string; }
            else {
                // Falls back to the last detected string.
                string = this.lastStringIndex;
                if(0 <= string && string < this.instrument.stringCount){
                    stringIndex = string;
                } else if(!forceUpdate){
                    return;
                }
            }
            note = this.instrument.getOffset(stringIndex);
        } else {
            if( !Float.isNaN(this.lastDetectedCents) ){
                note = Math.round(this.lastDetectedCents) - this.offset;
            } else if(forceUpdate){
                note = this.instrument.getOffset(0);
            } else {
                return;
            }
            stringIndex = this.instrument.nearestString(note);
        }
        if( !Float.isNaN(this.detectedCents) ){
            // Same units as note: the current reading with the transposition taken out, or NaN
            // when nothing is detected.
            frequency = this.detectedCents - this.offset;
        }
    
        this.pitchInfo.updatePitch(this.instrument.stringCount - stringIndex, note, frequency);
    }
    
    /**
     * Updates offset-related values, so that the range and labels on the pointer indicator are properly set up.
     * Called when changing sensitivity.
     */
    private void updateOffsetLabels(){
        // HIGH shows a range of plus or minus 0.25 with labels -25/+25 in slot 1; MED shows plus
        // or minus 0.5 with -50/+50 in slot 0.
        final float range =
            this.sensitivity == Sensitivity.HIGH ? 0.25f : 0.5f;
        this.views.pitchIndicator.setRange(-range, range);
        
        final int labelIndex = this.sensitivity == Sensitivity.HIGH ? 1 : 0;
        final String valueString = String.valueOf( Math.round(range * 100.0f) );
        this.views.flatLabel.setLabelText(labelIndex, "-" + valueString);
        this.views.sharpLabel.setLabelText(labelIndex, "+" + valueString);
        
        // Shows the label for the current sensitivity.
        this.views.flatLabel.showLabel(labelIndex);
        this.views.sharpLabel.showLabel(labelIndex);
    }
    
    private synchronized void pushConfigToDetector(){
        this.pitchDetector.setTemperament(this.instrument);
        this.pitchDetector.setReferenceFrequency(this.baseFrequency);
        this.pitchDetector.setTransposition(this.offset);
        // The detector snaps to the nearest note only in chromatic mode.
        this.pitchDetector.setSnapToNearest(this.viewMode == ViewMode.ChromaticMode);
        this.pitchDetector.setTolerance(getTolerance());
    }
    
    private synchronized void refreshDisplay(){
        final PitchDetector.TuningState state = this.pitchDetector.getLastState();
        final float frequency = this.pitchDetector.getFrequency();
        
        // Icons and note alpha are left alone while the needle animates; pitchInfo below is
        // updated either way.
        if( !this.views.pitchIndicator.isNeedleAnimating() ){
            this.views.noteIndicator.setAlpha(state.noPitch ? 0.1f : 1f);
            if( !Float.isNaN(frequency) ){
                updateNoteIndicator(false);
            }
            this.views.flatImage.setAlpha(state.flat || state.inTune ? 1f : 0.1f);
            this.views.sharpImage.setAlpha(state.sharp || state.inTune ? 1f : 0.1f);
            if(state.inTune){
                final int colorIcons = PitchDetector.TuningState.IN_TUNE.resolveColor( this.activityRef.get() );
                this.views.flatImage.setColorFilter(colorIcons);
                this.views.sharpImage.setColorFilter(colorIcons);
            } else {
                // Only the side being reported takes the state colour; the other gets the NONE
                // colour.
                final PitchDetector.TuningState colorState =
                    state.flat ? state : PitchDetector.TuningState.NONE;
                final int colorIcons = colorState.resolveColor( this.activityRef.get() );
                this.views.flatImage.setColorFilter(colorIcons);
                final PitchDetector.TuningState colorStateSharp =
                    state.sharp ? state : PitchDetector.TuningState.NONE;
                final int colorSharpIcons = colorStateSharp.resolveColor( this.activityRef.get() );
                this.views.sharpImage.setColorFilter(colorSharpIcons);
            }
        }
    
        this.pitchInfo.setActive(!state.noPitch);
        if( !Float.isNaN(frequency) ){
            updatePitchInfo(false);
        }
    }
    
    private synchronized void applyConfig(Sensitivity sensitivity, float tolerance){
        if(this.sensitivity != sensitivity || this.tolerancePercent != tolerance){
            // The effective tolerances are compared, so under MED a change of tolerancePercent
            // alone refreshes nothing, as MED fixes the tolerance at 0.05.
            final float oldTolerance = getTolerance();
            final Sensitivity oldSensitivity = this.sensitivity;
            // Updates tolerance.
            this.sensitivity = sensitivity;
            this.tolerancePercent = tolerance;
    
            final float newTolerance = getTolerance();
            if(oldTolerance != newTolerance || oldSensitivity != sensitivity){
                updateOffsetLabels();
                pushConfigToDetector();
            }
        }
    }
    
    /**
     * Constructor.
     */
    TunerController(Activity activity, float frameRate, TuningRegistry.Tuning instrument, double baseFrequency, int transposition,
                    ViewMode viewMode, Sensitivity sensitivity, float filterFactor, boolean inTuneHold){
        
        // Views are looked up first; updateOffsetLabels() at the end relies on them.
        this.views = new Views(activity);
        activityRef = new WeakReference<>(activity);
        
        // Initialises the properties.
        this.frameRate = frameRate;
        this.instrument = instrument;
        this.baseFrequency = baseFrequency;
        this.offset = transposition;
        this.viewMode = viewMode;
        this.sensitivity = sensitivity;
        // Sensitivity and tolerance must be set before getTolerance() is handed to the detector
        // below.
        this.tolerancePercent = TUNING_TOLERANCE;
        this.filterFactor = filterFactor;
        
        this.pitchFilter = createPitchFilter(frameRate);
        
        // Initialises views.
        this.pitchInfo = new PitchDisplay(activity,
            R.id.pitchInfo_error, R.id.pitchInfo_detected, R.id.pitchInfo_target);
        this.pitchInfo.setDetailed(viewMode == ViewMode.ChromaticMode);
        this.pitchInfo.setReferenceFrequency(this.baseFrequency);
        this.pitchInfo.setTransposition(this.offset);
        this.pitchInfo.setActive(false);
        
        // Initialises the pitch meter.
        this.pitchDetector = new PitchDetector(
            instrument, inTuneHold,
            this.baseFrequency,
            getTolerance(),
            this.toleranceFactor,
            this.viewMode == ViewMode.ChromaticMode,
            new PitchDetector.TunerListener() {
                
                public void onStringChanged(int oldIndex, int newIndex){// Updates the notes indicator (dots).
                    // A negative index means no string, so no dot is touched for it.
                    if(oldIndex >= 0){
                        TunerController.this.views.stringIndicator.setDotActive(oldIndex, false);
                    }
                    if(newIndex >= 0){
                        TunerController.this.views.stringIndicator.setDotActive(newIndex, true);
                    }
                }
                
                public void onStateChanged(int stringIndex, float frequency,
                                           PitchDetector.TuningState state,
                                           boolean immediate){
                    // In chromatic mode, the index is derived from the frequency.
                    int index = TunerController.this.viewMode == ViewMode.ChromaticMode
                        ? TunerController.this.instrument.indexOfOffset(frequency)
                        : stringIndex;
                    // Updates the string indicator.
                    if(index >= 0){
                        // A negative index, meaning no matching string, leaves the dots untouched.
                        TunerController.this.views.stringIndicator.setDotState(index, state);
                    }
                    
                    // Immediate states neither move the needle nor replay the tone; only a fresh
                    // in-tune state does.
                    if(state.inTune && !immediate){
                        if(TunerController.this.views.pitchIndicator.getVisibility() == View.VISIBLE){
                            // The needle returns to 0 over 1000 ms, or at once when
                            // animateOnChange is off.
                            TunerController.this.views.pitchIndicator.animateNeedle(0,
                                TunerController.this.animateOnChange ? 1000 : 0);
                            TunerController.this.views.pitchIndicator.setTuningProgress(0f);
                        }// Updates the pitch indicator.
                        if(TunerController.this.feedbackEnabled){
                            if(TunerController.this.tonePlayer != null){
                                TunerController.this.tonePlayer.replay();
                            }// Plays the tone if feedback is enabled.
                        }
                    }
                }
                
                public void onSettled(){}
                
                public void onCentsChanged(float oldFrequency, float newFrequency){
                    TunerController.this.views.pitchIndicator.setTuningProgress(0f);
                    // When both the old and the new target are valid,
                    // immediately jumps to the end.
                    if( !Float.isNaN(oldFrequency) && !Float.isNaN(newFrequency) ){
                        TunerController.this.views.pitchIndicator.snapToTarget();
                    }
                }
                
                public void onTuningProgress(int stringIndex, float frequency, float position){
                    // Updates the fragmented pitch indicator.
                    TunerController.this.views.pitchIndicator.setTuningProgress(position);
                }
            }
        );
    
        this.views.pitchIndicator.setActive(false);
        this.views.stringIndicator.setDotCount(instrument.stringCount);
        
        updateOffsetLabels();
        
    }
    
    
    /**
     * Passes the flag on to the pitch detector.
     */
    void setHoldInTune(boolean enabled){
        this.pitchDetector.setHoldInTune(enabled);
    }
    
    /**
     * Sets the instrument.
     */
    void setInstrument(TuningRegistry.Tuning instrument){
        this.instrument = instrument;
        // String indices of the previous instrument may be out of range for this one, so the
        // fallback is cleared and forced updates show index 0.
        this.lastStringIndex = -1;
        this.views.stringIndicator.setDotCount(instrument.stringCount);
        this.views.spectrumView.setScale(instrument);
        this.views.waveformView.setTuning(instrument);
        
        pushConfigToDetector();
        updateNoteIndicator(true);
        updatePitchInfo(true);
        refreshDisplay();
    }
    
    /**
     * Sets the view mode.
     */
    synchronized void setViewMode(ViewMode mode){
        if(this.viewMode != mode){
            this.viewMode = mode;
        
            // Informs the child view.
            this.pitchInfo.setDetailed(mode == ViewMode.ChromaticMode);
        
            pushConfigToDetector();
            // Updates the displayed strings.
            updateNoteIndicator(true);
            updatePitchInfo(true);
        }
    }
    
    /**
     * Initialises a new reference tone player.
     */
    synchronized void startReferenceTone(){
        
        // Only one player is held; the previous one is released before being replaced.
        if(this.tonePlayer != null){
            this.tonePlayer.release();
            this.tonePlayer = null;
        }// Releases the previous player.
        final ReferenceTone.ToneSequence sequence = new ReferenceTone.ToneSequence.SequenceBuilder(
            0.2f, 440.0)
            // Starts tone
            .startTone(15)
            // The tone consists of notes.
            .addNote(76, 1f)
            .addNote(80, 0.7f)
            .rest(30)
            .startTone(15)
            .addNote(76, 1f)
            .addNote(83, 0.7f)
            
            .build();
    
        this.tonePlayer = new ReferenceTone(sequence);
        
        updateNoteIndicator(true);
        updatePitchInfo(true);
        refreshDisplay();
        
    }
    
    
    /**
     * Releases resources.
     */
    synchronized void release(){
        
        this.views.pitchIndicator.reset();
        this.views.stringIndicator.cancelAnimations();
        this.pitchDetector.stopAnimation();
        if(this.tonePlayer != null){
            this.tonePlayer.release();
            // Cleared so onStateChanged() no longer replays a released player.
            this.tonePlayer = null;
        }
        
    }
    
    /**
     * Processes a preprocessed pitch.
     * @param frame Non-null frame holding the data for the pitch analysis.
     */
    synchronized void onPitchDetected(OnsetDetector.OnsetFrame frame){
        if(frame.onset){
            
            float tunerFrequency = Float.NaN;
            if(frame.box != null){
                tunerFrequency = frequencyToCents(frame.box.left);
                // The raw value enters the filter; what is used afterwards is the filtered result,
                // NaN while the band is unusable.
                this.pitchFilter.push(tunerFrequency);
                // Updates the pitch filter.
                if(this.filterFactor == 0f){
                    // filterFactor 0 uses a plain weighted average; otherwise the fitted line is
                    // evaluated Math.round(frameRate * filterFactor) steps before index 0,
                    // e.g. 30 * 0.5 gives 15.
                    tunerFrequency = this.pitchFilter.weightedAverage(0.7f);
                } else {
                    tunerFrequency = this.pitchFilter.fitFrequency(0.9f,
                        Math.round(this.frameRate * this.filterFactor));
                }
            }
            
            // detectedCents is NaN with no box or an unusable filter; lastDetectedCents keeps the last
            // valid reading for the indicators.
            this.detectedCents = tunerFrequency;
            if( !Float.isNaN(this.detectedCents) ){
                this.lastDetectedCents = this.detectedCents;
            }
            // NaN minus the offset stays NaN and is passed on as is.
            this.pitchDetector.setFrequency(this.detectedCents - this.offset);
            final int stringIndex = this.pitchDetector.getStringIndex();
            // Keeps the last real string for the fallback display when detection is lost.
            if(stringIndex >= 0){ this.lastStringIndex = stringIndex; }
            
            if(this.views.spectrumView.isShown()){
                this.views.spectrumView.setSpectrum(frame);
            }
            
            if(this.views.pitchIndicator.getVisibility() == View.VISIBLE){
                // Updates the pitch indicator.
                this.views.pitchIndicator.setReading(this.detectedCents
                    - this.offset - this.pitchDetector.getFrequency(),
                    this.pitchDetector.getLastState(),
                    this.pitchDetector.getState().inTune);
            }
        }
        
        // The waveform updates on every frame, not only on onsets.
        if(this.views.waveformView.isShown()){
            final int stringIndex = this.pitchDetector.getStringIndex();
            if(stringIndex >= 0){
                // Reference frequency of the current string, transposed: getOffset() + offset = 57
                // gives baseFrequency.
                final double referenceFrequency = centsToFrequency(this.instrument.getOffset(stringIndex)
                    + (float)this.offset);
                this.views.waveformView.setSamples(frame, referenceFrequency);
            } else {
                this.views.waveformView.setSamples(frame, Double.NaN);
            }
        }
        
        // Refreshes on every frame, onset or not.
        refreshDisplay();
        
    }
    
    /**
     * @return whether the pitch indicator is active.
     */
    synchronized boolean isIndicatorActive(){
        return this.views.pitchIndicator.isActive();
    }
    
    
    synchronized void resetDisplay(){
        
        this.views.pitchIndicator.setTuningProgress(0f);
        
        // Resets to the first string with no frequency, then stops the detector.
        int stringIndex = 0;
        int defaultNote = this.instrument.getOffset(stringIndex);
        this.pitchInfo.updatePitch(this.instrument.stringCount - stringIndex, defaultNote, Float.NaN);
        this.views.noteIndicator.setNote(this.instrument.stringCount - stringIndex, defaultNote);
    
        stopDetector();
    }
    
    /**
     * Stops the pitch detector and clears the display.
     */
    synchronized void stopDetector(){
        
        this.pitchDetector.reset();
        this.views.stringIndicator.fadeOutAll();
    }
    
    
    /**
     * Sets the pitch indicator active,
     * and animates the needle if the indicator was not active before.
     */
    synchronized void setActive(boolean visible){
        // Read before setActive() changes the indicator state, so the needle animates only on an
        // inactive-to-active change.
        final boolean activating = visible && !isIndicatorActive();
        
        this.views.pitchIndicator.setActive(visible);
        if (activating) {
            this.views.pitchIndicator.animateNeedle(300, 300);
        }
        
    }
    
    /**
     * Whether the tone is replayed when in tune.
     */
    synchronized void setFeedbackEnabled(boolean enabled){
        this.feedbackEnabled = enabled;
    }
    
    /**
     * Sets the frame rate, which also sizes the pitch filter.
     * @param frameRate the frame rate.
     */
    synchronized void setFrameRate(float frameRate){
        if(frameRate != this.frameRate){
            this.frameRate = frameRate;
            // A new filter discards the samples gathered so far; skipped when the rate is
            // unchanged.
            this.pitchFilter = createPitchFilter(frameRate);
        }
    }
    
    /**
     * Sets the tolerance for pitch detection.
     * @param percent the tolerance to be set, in percentage.
     */
    synchronized void setTolerancePercent(float percent){
        applyConfig(this.sensitivity, percent);
    }
    
    /**
     * Whether to animate the needle on tuning.
     * @param animate if true, the needle is animated to the centre.
     */
    void setAnimateOnChange(boolean animate){
        this.animateOnChange = animate;
    }
    
    /**
     * Sets the base frequency (or reference frequency).
     */
    void setBaseFrequency(double baseFrequency){
        if(this.baseFrequency != baseFrequency){
            this.baseFrequency = baseFrequency;
    
            // All frequency-dependent views and the detector take the new base before the display
            // is refreshed.
            this.views.spectrumView.setReferenceFrequency(baseFrequency);
            this.views.waveformView.setFrequency(this.baseFrequency);
            this.pitchInfo.setReferenceFrequency(this.baseFrequency);
    
            pushConfigToDetector();
            refreshDisplay();
        }
    }
    
    /**
     * Sets the filter factor.
     */
    synchronized void setFilterFactor(float factor){
        this.filterFactor = factor;
    }
    
    /**
     * Sets the offset.
     */
    void setOffset(int offset){
        if(this.offset != offset){
            this.offset = offset;
            this.pitchInfo.setTransposition(offset);
            // The detector gets the new transposition before the indicators are redrawn with it.
            pushConfigToDetector();
            // Updates the string display.
            updateNoteIndicator(true);
            updatePitchInfo(true);
            refreshDisplay();
        }
    }
    
    /**
     * Sets the target sensitivity.
     */
    synchronized void setSensitivity(Sensitivity sensitivity){
        applyConfig(sensitivity, this.tolerancePercent);
    }
    
}
