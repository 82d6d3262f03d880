/*
 * Edits a list of note pitches, with one PitchOffsetControl per note laid out as an evenly spread
 * horizontal chain. The pitches and offsets arrays are the source of truth. setPitches replaces
 * them, rebuilds the controls when the count changes, pushes the values into the controls and
 * notifies the listener. An edit made in a control comes back through onPitchChanged and takes the
 * same setPitches path, so the listener hears about changes from either side.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NoteArrangementEditView extends ConstraintLayout implements PitchOffsetControl.OnPitchChangeListener {
    /**
     * Control i shows pitches[i] with offsets[i], and controls past the array length are hidden.
     */
    private final List<PitchOffsetControl> noteViews = new ArrayList<>();
    private int[] pitches = TuningRegistry.DEFAULT_TUNING.getOffsets();
    private int[] offsets = TuningRegistry.DEFAULT_TUNING.getOffsets();
    private OnChangeListener changeListener = null;
    private int lowestNote = MidiNotes.NOTE_0_4;
    private int highestNote = MidiNotes.NOTE_5_4;
    private PitchOffsetControl.PitchOffsetMode pitchMode = PitchOffsetControl.PitchOffsetMode.Absolute;

    /**
     * Builds the controls for the default tuning right away, so the view has notes before any
     * setPitches call.
     */
    public NoteArrangementEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    interface OnChangeListener {
        void onChanged(NoteArrangementEditView noteArrangementEditView);
    }

    /**
     * Cloning first keeps the constraints of other children. Because the controls have
     * match-constraint widths, the spread chain divides the width between them in equal shares.
     */
    private void relayoutNotes() {
        final ConstraintSet constraints = new ConstraintSet();
        constraints.clone(this);
        final int count = noteViews.size();
        final int[] ids = new int[count];
        for (int i = 0; i != count; ++i) {
            ids[i] = noteViews.get(i).getId();
        }
        // Chain the note views from one side of the parent to the other.
        constraints.createHorizontalChain(
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT,
                ids,
                null,
                ConstraintSet.CHAIN_SPREAD);
        constraints.applyTo(this);
    }

    /**
     * Only non-group descendants get setEnabled; nested groups are walked through but their own
     * state is left alone.
     */
    private void setChildrenEnabled(ViewGroup parent, boolean enabled) {
        for (int i = 0, n = parent.getChildCount(); i < n; ++i) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    private void updateNoteViews() {
        final int count = noteViews.size();
        for (int i = 0; i != count; ++i) {
            final PitchOffsetControl noteView = noteViews.get(i);
            if (i < pitches.length) {
                noteView.setPitch(pitches[i], offsets[i], pitchMode);
                noteView.setVisibility(VISIBLE);
            } else {
                noteView.setVisibility(GONE);
            }
        }
    }

    private void notifyChanged() {
        if (null != changeListener) {
            changeListener.onChanged(this);
        }
    }

    /**
     * A width of 0 means match constraints, so the chain decides each control's width.
     */
    private PitchOffsetControl createNoteView(int minPitch, int maxPitch) {
        final PitchOffsetControl view = new PitchOffsetControl(getContext());
        view.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        view.setPitch(0, 0, PitchOffsetControl.PitchOffsetMode.Absolute);
        view.setRange(minPitch, maxPitch);
        view.setListener(this);
        return view;
    }

    /**
     * Compares by identity, and a sender that isn't one of these controls raises AssertionError.
     */
    private int indexOfNote(PitchOffsetControl offsetControl) {
        final int count = noteViews.size();
        for (int i = 0; i != count; ++i) {
            if (offsetControl == noteViews.get(i)) return i;
        }
        throw new AssertionError();
    }

    private void refresh() {
        setNoteCount(pitches.length);
        updateNoteViews();
    }

    /**
     * Removes every existing control and creates count new ones with ids 1..count, giving
     * ConstraintSet a distinct id for each. They start at pitch 0 until updateNoteViews sets them.
     */
    private void setNoteCount(int count) {
        for (PitchOffsetControl noteView : noteViews) {
            removeView(noteView);
        }
        noteViews.clear();
        for (int i = 0; i < count; ++i) {
            final PitchOffsetControl view = createNoteView(lowestNote, highestNote);
            noteViews.add(view);
            view.setId(i + 1);
            addView(view);
        }
        relayoutNotes();
    }

    /**
     * Both arrays must have the same length. Changed arrays are copied, so later edits by the
     * caller don't reach this view, and the listener fires only when a value differs, not for a
     * count change alone.
     */
    void setPitches(final int[] pitches, final int[] offsets) {
        if (offsets.length != pitches.length)
            throw new AssertionError("Wrong number of pitches");

        final boolean pitchChanged, offsetChanged;
        if (noteViews.size() != pitches.length) {
            setNoteCount(pitches.length);
            pitchChanged = !Arrays.equals(this.pitches, pitches);
            offsetChanged = !Arrays.equals(this.offsets, offsets);
        } else {
            pitchChanged = !Arrays.equals(this.pitches, pitches);
            offsetChanged = !Arrays.equals(this.offsets, offsets);
        }

        if (pitchChanged || offsetChanged) {
            if (pitchChanged)
                this.pitches = Arrays.copyOf(pitches, pitches.length);
            if (offsetChanged)
                this.offsets = Arrays.copyOf(offsets, offsets.length);
            updateNoteViews();
            notifyChanged();
        }
    }

    @Override
    public void onPitchChanged(PitchOffsetControl sender, int newPitch) {
        // Goes through setPitches with a copy, so the stored array is replaced and the listener
        // runs.
        final int i = indexOfNote(sender);
        if (i < pitches.length) {
            if (pitches[i] != newPitch) {
                final int[] newPitches = Arrays.copyOf(pitches, pitches.length);
                newPitches[i] = newPitch;
                setPitches(newPitches, offsets);
            }
        }
    }

    int[] getPitches() {
        return pitches;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }

    void setOnChangeListener(OnChangeListener onChangeListener) {
        changeListener = onChangeListener;
    }

    /**
     * Values are pushed back into the controls only when the mode actually changes.
     */
    void setPitchType(PitchOffsetControl.PitchOffsetMode pitchType) {
        if (pitchMode != pitchType) {
            pitchMode = pitchType;
            updateNoteViews();
        }
    }
}
