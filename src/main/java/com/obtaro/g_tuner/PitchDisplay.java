/*
 * Shows a tuner reading in three text views: the measured frequency in Hz, the deviation in cents
 * from a target note, and the target note name with its own frequency. updatePitch is the main
 * entry point. It stores the string number, the target note and a fractional note reading, derives
 * the detected frequency from the reading, and redraws only the views whose inputs changed. Note
 * numbers and frequencies are converted through referenceFrequency and transposition, so changing
 * either one recomputes detectedNote from the stored frequency and redraws all three views. The
 * cents view also moves an error bar by setting a horizontal bias on a sibling view in the parent
 * ConstraintLayout.
 */
package com.obtaro.g_tuner;

import android.app.Activity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Locale;

/**
 * Displays measured pitch
 */
public class PitchDisplay {
    /**
     * Natural log of 2, used to turn a natural logarithm into a base-2 logarithm in
     * frequencyToNote.
     */
    private static final double LOG_2 = Math.log(2.0);
    /**
     * Measured frequency in Hz, NaN until a reading arrives. It is the value kept fixed when the
     * reference or transposition changes, and detectedNote is recomputed from it.
     */
    private double detectedFrequency = Double.NaN;
    /**
     * An absolute fractional note number, the same unit as midiNote, not a cents difference.
     */
    private float detectedNote = Float.NaN;
    /**
     * -1 until the first updatePitch call; it is shown before the note name when not in detailed
     * mode.
     */
    private int stringNumber = -1;
    /**
     * Target note for the current string; NaN means there is no target, and the note view then
     * shows dashes.
     */
    private float midiNote = Float.NaN;
    private boolean detailed = false;
    /**
     * Reused for the transposition suffix in updateNote and cleared before each use.
     */
    private final SpannableStringBuilder textBuilder;
    /**
     * Frequency in Hz assigned to MidiNotes.REFERENCE_NOTE.
     */
    private double referenceFrequency = 440.0;
    /**
     * Semitones subtracted from the sounding note to get the displayed note number.
     */
    private int transposition = 0;
    private boolean active = false;

    /**
     * Unit suffixes built once with smaller relative sizes and appended each time the texts are
     * rebuilt.
     */
    private final Spanned hzSuffix;
    private final Spanned centSuffix;
    private final TextView centsView, detectedView, noteView;
    private final TextView[] views;

    /**
     * Looks up the three text views by id in the activity and delegates to the private
     * constructor.
     */
    PitchDisplay(Activity parent, int centsTextId, int detectedTextId, int noteTextId) {
        this((TextView) parent.findViewById(centsTextId),
                (TextView) parent.findViewById(detectedTextId), (TextView) parent.findViewById(noteTextId));
    }

    /**
     * Starts dimmed, with the detected and cents views showing placeholders because every value is
     * NaN. updateNote is not called here, so the note view stays empty until a target note, the
     * detail mode, the reference or the transposition changes.
     */
    private PitchDisplay(TextView centsView, TextView detectedView, TextView noteView) {
        SpannableString s = new SpannableString("Hz");
        s.setSpan(new RelativeSizeSpan(0.5f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hzSuffix = s;

        s = new SpannableString("c");
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        centSuffix = s;

        textBuilder = new SpannableStringBuilder();

        centsView.setText(null);
        detectedView.setText(null);
        noteView.setText(null);

        this.centsView = centsView;
        this.detectedView = detectedView;
        this.noteView = noteView;
        views = new TextView[] {centsView, detectedView, noteView};

        setActive(false);
        updateDetected();
        updateCents();
    }

    /**
     * NaN-aware inequality; plain != is true for two NaNs, which would treat two unset values as a
     * change. For example, differs(NaN, NaN) is false and differs(NaN, 69) is true.
     */
    private boolean differs(double v1, double v2) {
        return Double.isNaN(v1) ? !Double.isNaN(v2) : v1 != v2;
    }

    private float frequencyToNote(double f) {
        if(Double.isNaN(f)) {
            return Float.NaN;
        }
        // 12 * log2(f / reference) is the distance in semitones from the reference note. For
        // example, with 440 Hz as reference, 880 Hz and no transposition gives REFERENCE_NOTE +
        // 12.
        return MidiNotes.REFERENCE_NOTE + (float)(12 * Math.log(f / referenceFrequency) / LOG_2) - transposition;
    }

    /**
     * Inverse of frequencyToNote. Transposition is added back before scaling, so the two
     * functions round-trip.
     */
    private double noteToFrequency(float note) {
        if(Float.isNaN(note)) {
            return Double.NaN;
        }
        // Example: with transposition 2 and note REFERENCE_NOTE - 2, the exponent is 0, so the
        // result is exactly referenceFrequency.
        note = note + transposition - MidiNotes.REFERENCE_NOTE;
        return referenceFrequency * Math.pow(2, (double)note / 12);
    }

    private void setTextAlpha(float alpha) {
        for(TextView t: views) {
            t.setAlpha(alpha);
        }
    }

    private void updateDetected() {
        SpannableStringBuilder text = new SpannableStringBuilder();

        text.append("Detected ");

        String s;
        if(!Double.isNaN(detectedFrequency)) {
            Locale l = Locale.US;
            // Below 1000 Hz one decimal is shown, e.g. 82.41 becomes " 82.4"; from 1000 Hz up,
            // none is shown. The width of 5 keeps the text aligned, and Locale.US fixes the
            // decimal separator to a dot.
            s = String.format(l, detectedFrequency < 1000 ? "%5.1f" : "%5.0f", detectedFrequency);
        } else {
            // The placeholder is five characters wide to match the formatted number.
            s = " ----";
        }
        text.append(s);
        text.append(hzSuffix);

        detectedView.setText(text);
    }

    private void updateCents() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // Deviation from the nearest note in cents. If detectedNote is 69.23 and midiNote is 69,
        // the result is +23. It is NaN if either value is unset.
        float cents = 100 * (detectedNote - midiNote);

        String s;
        if(!Float.isNaN(cents)) {
            // Under 9.95 cents in magnitude one decimal is shown, otherwise none; the 9.95 cut
            // keeps values that would round to "10.0" in the whole-number form. Positive values
            // get an explicit plus, e.g. 3.27 gives "+3.3" and -12.6 gives "-13"; zero gives
            // "+0.0".
            s = Math.abs(cents) < 9.95 ?
                    String.format(Locale.US, cents < 0 ? "%.1f" : "%+.1f", cents) :
                    String.format(Locale.US, cents < 0 ? "%.0f" : "%+.0f", cents);
        } else {
            s = "---";
        }

        text.append(s);
        text.append(centSuffix);

        centsView.setText(text);
        updateErrorBar(cents);
    }

    private void updateErrorBar(float cents) {
        float bias = 0.5f;
        if(!Float.isNaN(cents)) {
            float range = 0.5f;
            float max = 0.5f;
            // Since range and max are both 0.5, this reduces to 0.5 + cents / 100, clamped to
            // 0..1. For example, +25 cents gives 0.75, ±50 cents reaches an end, and a NaN reading
            // leaves the bar centred.
            bias = Math.max(0f, Math.min(1f, 0.5f + cents * range / (100 * max)));
        }

        ConstraintSet cs = new ConstraintSet();
        // The cents view's parent must be a ConstraintLayout that contains R.id.pitchInfo_error,
        // otherwise the cast or the bias update fails.
        ConstraintLayout layout = (ConstraintLayout)centsView.getParent();
        cs.clone(layout);
        cs.setHorizontalBias(R.id.pitchInfo_error, bias);
        cs.applyTo(layout);
    }

    private void updateNote() {
        NoteNameBuilder builder;
        // Detailed mode shows the note with its octave; otherwise the string number comes first,
        // then the note without octave.
        if(detailed) {
            builder = NoteNameBuilder.withOctave(0, 0.7f, 0.7f);
        } else {
            builder = NoteNameBuilder.withoutOctave(0, 0.7f);
            builder.append(String.valueOf(stringNumber));
        }
        if(!Float.isNaN(midiNote)) {
            // The target is rounded to the nearest whole note for its name.
            builder.appendNote(Math.round(midiNote));
        } else {
            builder.append("--");
        }

        // Adds a smaller suffix such as "(+2)" or "(-3)"; positive values get an explicit plus.
        if(transposition != 0) {
            String s;
            if(transposition > 0) {
                s = String.format(Locale.US, "(%+d)", transposition);
            } else {
                s = String.format(Locale.US, "(%d)", transposition);
            }
            textBuilder.clear();
            textBuilder.append(s);
            textBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(textBuilder);
        }

        String s;
        if(!Float.isNaN(midiNote)) {
            // Converts back including transposition, so the frequency shown is the one that would
            // be measured for the displayed note.
            double f = noteToFrequency(midiNote);
            s = String.format(Locale.US, f < 1000 ? " %5.1f" : " %5.0f", f);
        } else {
            s = " ----";
        }
        builder.append(s);
        builder.append(hzSuffix);

        noteView.setText(builder);
    }

    @SuppressWarnings("unused")
    public TextView[] getViews() {
        // Returns the internal array itself, so callers see the same three views in the order
        // cents, detected, note.
        return views;
    }

    @SuppressWarnings("SameParameterValue")
    public void setTextSize(int unit, float size) {
        for(TextView t: views) {
            t.setTextSize(unit, size);
        }
    }

    public void setVisibility(int visibility) {
        for(TextView t: views) {
            t.setVisibility(visibility);
        }
    }

    public int getVisibility() {
        // Only the cents view is checked; setVisibility keeps all three views in the same state.
        return centsView.getVisibility();
    }

    public void updatePitch(int stringNumber, int midiNote, float reading) {
        // A NaN reading is ignored once a note exists, so the last measurement stays on screen.
        // It is accepted only while nothing has been measured yet.
        if(!Float.isNaN(reading) || Float.isNaN(detectedNote)) {
            // A new string or target note also redraws the note view. The int midiNote is compared
            // through the NaN-aware differs.
            if(this.stringNumber != stringNumber || differs(this.midiNote, midiNote)) {
                this.stringNumber = stringNumber;
                this.midiNote = midiNote;
                if(!Float.isNaN(reading)) {
                    detectedNote = reading;
                }
                // On a note change, a NaN reading keeps the previous note, and the frequency is
                // derived from that.
                detectedFrequency = noteToFrequency(detectedNote);
                updateNote();
            } else if(differs(detectedNote, reading)) {
                detectedNote = reading;
                detectedFrequency = noteToFrequency(reading);
            } else {
                // Nothing changed, so the redraw is skipped.
                return;
            }
            updateDetected();
            updateCents();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        // Inactive text is dimmed to 15% opacity rather than hidden.
        setTextAlpha(active ? 1f : 0.15f);
    }

    public void setDetailed(boolean detailed) {
        if(this.detailed != detailed) {
            this.detailed = detailed;
            updateNote();
        }
    }

    public void setReferenceFrequency(double frequency) {
        if(referenceFrequency != frequency) {
            referenceFrequency = frequency;
            // The same measured frequency maps to a new note number. For example, a reference
            // change from 440 to 442 Hz lowers detectedNote by about 0.0785, which is about 7.8
            // cents.
            detectedNote = frequencyToNote(detectedFrequency);
            updateNote();
            updateDetected();
            updateCents();
        }
    }

    public void setTransposition(int transposition) {
        if(this.transposition != transposition) {
            this.transposition = transposition;
            // For example, a transposition raised by 2 lowers detectedNote by 2 for the same
            // measured frequency.
            detectedNote = frequencyToNote(detectedFrequency);
            updateNote();
            updateDetected();
            updateCents();
        }
    }
}
