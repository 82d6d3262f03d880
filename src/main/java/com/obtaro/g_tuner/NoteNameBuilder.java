/*
 * Builds styled note names such as "A4" into a spannable string, using sharp or flat spellings
 * picked by table index. A note number maps to a name by its remainder mod 12 and to an octave by
 * floor division by 12, so 57 becomes "A" in octave 4. Accidental signs are shrunk and raised, and
 * octave digits are optionally shrunk. Builders come from withOctave or withoutOctave and can be
 * reused after clear.
 */
package com.obtaro.g_tuner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

import app.mathutil.MathUtils;

final class NoteNameBuilder extends SpannableStringBuilder {

    private static final String[] sharpNames = {
            "C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B"
    };

    private static final String[] flatNames = {
            "C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B"
    };

    /**
     * Index 0 selects sharp spellings and 1 flat; the constructor indexes this array directly, so
     * any other index throws.
     */
    private static final String[][] nameTables = {
            sharpNames,
            flatNames
    };

    private final String[] names;
    private final boolean showOctave;
    private final float noteScale;
    private final float octaveScale;

    private NoteNameBuilder(int tableIdx, boolean showOctave, float noteScale, float octaveScale) {
        names = nameTables[tableIdx];
        this.showOctave = showOctave;
        this.noteScale = noteScale;
        this.octaveScale = octaveScale;
    }

    private void appendOctave(int octave) {
        if (showOctave) {
            String octaveNum = String.valueOf(octave);
            append(octaveNum);
            int end = length();
            int start = end - octaveNum.length();
            setSpan(new RelativeSizeSpan(octaveScale), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private String noteName(int midiNoteNumber) {
        // floorMod keeps negative numbers in 0..11, e.g. -1 gives 11, which is "B".
        int noteVal = MathUtils.floorMod(midiNoteNumber, 12);
        return names[noteVal];
    }

    public static NoteNameBuilder withOctave(int tableIdx, float noteScale, float octaveScale) {
        return new NoteNameBuilder(tableIdx, true, noteScale, octaveScale);
    }

    public static NoteNameBuilder withoutOctave(int tableIdx, float noteScale) {
        return new NoteNameBuilder(tableIdx, false, noteScale, 0.f);
    }

    void appendNote(int midiNoteNumber) {
        String noteName = noteName(midiNoteNumber);
        append(noteName);
        // Only accidental names have two characters, and the sign is the last one, so the span
        // covers just that character.
        if (noteName.length() > 1) {
            // accidental sign is shown smaller and raised
            int end = length();
            int start = end - 1;
            setSpan(new RelativeSizeSpan(noteScale), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(new SuperscriptSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Floor division keeps negatives consistent with floorMod: -1 gives octave -1, and then
        // both characters of "-1" get the octave size span.
        appendOctave((int)Math.floor((float)midiNoteNumber/12));
    }

    public void appendNotes(int[] midiNoteNumbers, String separator) {
        for (int i=0; i < midiNoteNumbers.length; i++) {
            // No separator goes before the first note; a null separator joins the names directly.
            if (i > 0 && separator != null) {
                append(separator);
            }
            appendNote(midiNoteNumbers[i]);
        }
    }

    @Override
    public void clear() {
        // Spans are removed explicitly as well, so a reused builder starts with no styling left
        // over.
        super.clear();
        clearSpans();
    }
}
