/*
 * Lets the user step an integer note (pitch) up or down within an inclusive range and shows it
 * both as a note name and as a signed offset from centerPitch. readAttributes, run from the
 * constructor, reads the limits, clamps the starting pitch, inflates the child views, stacks them
 * in a vertical chain and draws them. Button clicks go through setPitch, which redraws and
 * notifies the single listener only when the pitch value itself changes. setRange clamps without
 * notifying. The offset mode picks which of the two text views gets the note name and which gets
 * the offset.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Locale;

/**
 * View to display/modify pitch offset
 */
final class PitchOffsetControl extends ConstraintLayout implements View.OnClickListener {
    /**
     * Absolute puts the note name in noteText and the offset in offsetText; Relative swaps them.
     */
    enum PitchOffsetMode {
        Absolute,
        Relative
    }

    interface OnPitchChangeListener {
        void onPitchChanged(PitchOffsetControl which, int newPitch);
    }

    /**
     * Defaults used when the styled attributes supply no value.
     */
    private static final int DEFAULT_PITCH = MidiNotes.DEFAULT_OFFSET_NOTE;
    private static final int DEFAULT_MIN_PITCH = MidiNotes.LOWEST_OFFSET_NOTE;
    private static final int DEFAULT_MAX_PITCH = MidiNotes.HIGHEST_OFFSET_NOTE;

    private int pitch;
    /**
     * Pitch at which the offset reads zero.
     */
    private int centerPitch;
    /**
     * Inclusive bounds; the buttons are disabled at these limits.
     */
    private int minPitch;
    private int maxPitch;
    private TextView noteText;
    private TextView offsetText;
    private View downButton;
    private View upButton;
    private OnPitchChangeListener listener = null;
    private PitchOffsetMode offsetMode = PitchOffsetMode.Absolute;
    /**
     * Reused for every redraw and cleared first in updateText.
     */
    private NoteNameBuilder noteBuilder = NoteNameBuilder.withOctave(0, 0.7f, 0.7f);

    public PitchOffsetControl(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    private void updateButtons() {
        // For example, with minPitch 40 and pitch 40, the down button is disabled and dimmed to
        // 0.2.
        final boolean down = pitch > minPitch;
        final boolean up = pitch < maxPitch;

        downButton.setEnabled(down);
        downButton.setAlpha(down ? 1.0f : 0.2f);
        upButton.setEnabled(up);
        upButton.setAlpha(up ? 1.0f : 0.2f);
    }

    private void updateText() {
        NoteNameBuilder builder = noteBuilder;
        builder.clear();
        builder.appendNote(pitch);

        final TextView big, small;
        if(offsetMode == PitchOffsetMode.Absolute) {
            big = noteText;
            small = offsetText;
        } else {
            big = offsetText;
            small = noteText;
        }

        big.setText(builder);
        big.setAlpha(1f);

        String s;

        // At the centre a dash placeholder is shown; below it, String.valueOf already includes the
        // minus; above it, an explicit plus is added, e.g. pitch 43 with centre 40 gives "+3".
        if(pitch == centerPitch) {
            s = "\uff0d";
        } else if(pitch < centerPitch) {
            s = String.valueOf(pitch - centerPitch);
        } else {
            s = String.format(Locale.US, "+%d", pitch - centerPitch);
        }
        small.setText(s);

        // The offset is dimmed at the centre only in Absolute mode, where it is the small text.
        if(pitch == centerPitch && big == noteText) {
            small.setAlpha(0.5f);
        } else {
            small.setAlpha(1);
        }
    }

    private void notifyPitchChanged() {
        // Copied to a local variable before the null check and the call.
        OnPitchChangeListener listener = this.listener;
        if(listener != null) {
            listener.onPitchChanged(this, pitch);
        }
    }

    /**
     * Attributes are read before inflation, so the pitch is settled before the first draw. inflate
     * must run before the findViewById calls.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        // Attributes are read by index into R.styleable.PITCH_OFFSET_CONTROL, so the indices must
        // match that array's order.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.PITCH_OFFSET_CONTROL,
                defStyle, 0);

        centerPitch = a.getInteger(R.styleable.PITCH_OFFSET_CONTROL_pitch, DEFAULT_PITCH);
        minPitch = a.getInteger(R.styleable.PITCH_OFFSET_CONTROL_minPitch, DEFAULT_MIN_PITCH);
        maxPitch = a.getInteger(R.styleable.PITCH_OFFSET_CONTROL_maxPitch, DEFAULT_MAX_PITCH);

        if(minPitch > maxPitch) {
            // Inverted bounds fail immediately instead of producing a range no pitch can meet.
            throw new AssertionError("Bad minPitch/maxPitch values");
        }

        pitch = centerPitch;

        // The starting pitch is the centre clamped to the range, e.g. centre 30 with min 35 starts
        // at 35.
        if(centerPitch < minPitch) {
            pitch = minPitch;
        } else if(centerPitch > maxPitch) {
            pitch = maxPitch;
        }

        a.recycle();

        float dp = getResources().getDisplayMetrics().density;
        // A width of 32 dp converted to pixels and rounded up.
        final int minWidth = (int)Math.ceil(32 * dp);

        setMinimumWidth(minWidth);

        inflate(getContext(), R.layout.view_pitch_offset_control, this);
        noteText = findViewById(R.id.textNote);
        offsetText = findViewById(R.id.textOffset);

        downButton = findViewById(R.id.buttonDown);
        upButton = findViewById(R.id.buttonUp);

        downButton.setOnClickListener(this);
        upButton.setOnClickListener(this);

        layoutButtons();

        updateText();
        updateButtons();
    }

    private void layoutButtons() {
        // Top-to-bottom order of the packed chain: up button, note, down button, offset.
        final int[] viewIds = {
                R.id.buttonUp, R.id.textNote, R.id.buttonDown, R.id.textOffset};
        ConstraintSet cs = new ConstraintSet();
        cs.clone(this);
        cs.createVerticalChain(ConstraintSet.PARENT_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, viewIds, null, ConstraintSet.CHAIN_PACKED);
        for(int id: viewIds) {
            cs.centerHorizontally(id, ConstraintSet.MATCH_CONSTRAINT);
        }
        cs.applyTo(this);
    }

    /**
     * Stores and clamps, then redraws the buttons and text. The listener is not notified.
     */
    void setRange(int minPitch, int maxPitch) {
        if(minPitch > maxPitch) {
            throw new AssertionError("min > max");
        }
        this.minPitch = minPitch;
        this.maxPitch = maxPitch;

        // Only the current pitch is clamped; centerPitch may remain outside the new range.
        if(pitch < minPitch) {
            pitch = minPitch;
        } else if(pitch > maxPitch) {
            pitch = maxPitch;
        }
        updateButtons();
        updateText();
    }

    @Override
    public void onClick(View view) {
        final int diff;
        if(view == downButton) {
            diff = -1;
        } else if(view == upButton) {
            diff = +1;
        } else {
            // Clicks from any other view are ignored.
            return;
        }
        // Stepping relies on the buttons being disabled at the limits; setPitch itself does not
        // clamp.
        setPitch(pitch + diff, centerPitch, offsetMode);
    }

    void setPitch(int pitch, int centerPitch, PitchOffsetMode offsetMode) {
        // A call with no differences does nothing.
        if(this.offsetMode == offsetMode
                && this.pitch == pitch && this.centerPitch == centerPitch) {
            return;
        }
        // A change of only the mode or the centre redraws without calling the listener.
        boolean changed = this.pitch != pitch;
        this.pitch = pitch;
        this.offsetMode = offsetMode;
        this.centerPitch = centerPitch;

        updateButtons();
        updateText();

        if(changed) {
            notifyPitchChanged();
        }
    }

    void setListener(OnPitchChangeListener listener) {
        // Replaces the single listener; null turns notifications off.
        this.listener = listener;
    }
}
