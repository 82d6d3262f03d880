/*
 * Names note numbers as NOTE_<octave>_<semitone>, each computed as octave*12 + semitone, which
 * gives one continuous numbering from 0 for octave 0, semitone 0 up to 83 for octave 6, semitone
 * 11. Also fixes the concert-pitch reference note and the bounds and starting note of a string's
 * note editor in those terms. The values are static final ints computed during class
 * initialisation, the NOTE constants through noteIndex and the rest as aliases of them.
 */
package com.obtaro.g_tuner;

/**
 * Note indices by octave and semitone.
 */
final class MidiNotes {

    /**
     * Semitones are expected in 0..11; outside that range indices overlap neighbouring octaves,
     * e.g. noteIndex(0, 12) = 12 = noteIndex(1, 0).
     */
    private static int noteIndex(int octave, int semitone) {
        return octave*12 + semitone;
    }

    /**
     * Octave 0 covers indices 0..11.
     */
    static final int NOTE_0_0 = noteIndex(0, 0);
    static final int NOTE_0_1 = noteIndex(0, 1);
    static final int NOTE_0_2 = noteIndex(0, 2);
    static final int NOTE_0_3 = noteIndex(0, 3);
    static final int NOTE_0_4 = noteIndex(0, 4);
    static final int NOTE_0_5 = noteIndex(0, 5);
    static final int NOTE_0_6 = noteIndex(0, 6);
    static final int NOTE_0_7 = noteIndex(0, 7);
    static final int NOTE_0_8 = noteIndex(0, 8);
    static final int NOTE_0_9 = noteIndex(0, 9);
    static final int NOTE_0_10 = noteIndex(0, 10);
    static final int NOTE_0_11 = noteIndex(0, 11);

    /**
     * Each octave adds 12: this block runs from NOTE_1_0 = 12 to NOTE_1_11 = 23.
     */
    static final int NOTE_1_0 = noteIndex(1, 0);
    static final int NOTE_1_1 = noteIndex(1, 1);
    static final int NOTE_1_2 = noteIndex(1, 2);
    static final int NOTE_1_3 = noteIndex(1, 3);
    static final int NOTE_1_4 = noteIndex(1, 4);
    static final int NOTE_1_5 = noteIndex(1, 5);
    static final int NOTE_1_6 = noteIndex(1, 6);
    static final int NOTE_1_7 = noteIndex(1, 7);
    static final int NOTE_1_8 = noteIndex(1, 8);
    static final int NOTE_1_9 = noteIndex(1, 9);
    static final int NOTE_1_10 = noteIndex(1, 10);
    static final int NOTE_1_11 = noteIndex(1, 11);

    /**
     * Indices 24..35.
     */
    static final int NOTE_2_0 = noteIndex(2, 0);
    static final int NOTE_2_1 = noteIndex(2, 1);
    static final int NOTE_2_2 = noteIndex(2, 2);
    static final int NOTE_2_3 = noteIndex(2, 3);
    static final int NOTE_2_4 = noteIndex(2, 4);
    static final int NOTE_2_5 = noteIndex(2, 5);
    static final int NOTE_2_6 = noteIndex(2, 6);
    static final int NOTE_2_7 = noteIndex(2, 7);
    static final int NOTE_2_8 = noteIndex(2, 8);
    static final int NOTE_2_9 = noteIndex(2, 9);
    static final int NOTE_2_10 = noteIndex(2, 10);
    static final int NOTE_2_11 = noteIndex(2, 11);

    /**
     * Indices 36..47.
     */
    static final int NOTE_3_0 = noteIndex(3, 0);
    static final int NOTE_3_1 = noteIndex(3, 1);
    static final int NOTE_3_2 = noteIndex(3, 2);
    static final int NOTE_3_3 = noteIndex(3, 3);
    static final int NOTE_3_4 = noteIndex(3, 4);
    static final int NOTE_3_5 = noteIndex(3, 5);
    static final int NOTE_3_6 = noteIndex(3, 6);
    static final int NOTE_3_7 = noteIndex(3, 7);
    static final int NOTE_3_8 = noteIndex(3, 8);
    static final int NOTE_3_9 = noteIndex(3, 9);
    static final int NOTE_3_10 = noteIndex(3, 10);
    static final int NOTE_3_11 = noteIndex(3, 11);

    /**
     * Indices 48..59; NOTE_4_9, used as the reference note, is 4*12 + 9 = 57.
     */
    static final int NOTE_4_0 = noteIndex(4, 0);
    static final int NOTE_4_1 = noteIndex(4, 1);
    static final int NOTE_4_2 = noteIndex(4, 2);
    static final int NOTE_4_3 = noteIndex(4, 3);
    static final int NOTE_4_4 = noteIndex(4, 4);
    static final int NOTE_4_5 = noteIndex(4, 5);
    static final int NOTE_4_6 = noteIndex(4, 6);
    static final int NOTE_4_7 = noteIndex(4, 7);
    static final int NOTE_4_8 = noteIndex(4, 8);
    static final int NOTE_4_9 = noteIndex(4, 9);
    static final int NOTE_4_10 = noteIndex(4, 10);
    static final int NOTE_4_11 = noteIndex(4, 11);

    /**
     * Indices 60..71.
     */
    static final int NOTE_5_0 = noteIndex(5, 0);
    static final int NOTE_5_1 = noteIndex(5, 1);
    static final int NOTE_5_2 = noteIndex(5, 2);
    static final int NOTE_5_3 = noteIndex(5, 3);
    static final int NOTE_5_4 = noteIndex(5, 4);
    static final int NOTE_5_5 = noteIndex(5, 5);
    static final int NOTE_5_6 = noteIndex(5, 6);
    static final int NOTE_5_7 = noteIndex(5, 7);
    static final int NOTE_5_8 = noteIndex(5, 8);
    static final int NOTE_5_9 = noteIndex(5, 9);
    static final int NOTE_5_10 = noteIndex(5, 10);
    static final int NOTE_5_11 = noteIndex(5, 11);

    /**
     * Indices 72..83, the highest named note.
     */
    static final int NOTE_6_0 = noteIndex(6, 0);
    static final int NOTE_6_1 = noteIndex(6, 1);
    static final int NOTE_6_2 = noteIndex(6, 2);
    static final int NOTE_6_3 = noteIndex(6, 3);
    static final int NOTE_6_4 = noteIndex(6, 4);
    static final int NOTE_6_5 = noteIndex(6, 5);
    static final int NOTE_6_6 = noteIndex(6, 6);
    static final int NOTE_6_7 = noteIndex(6, 7);
    static final int NOTE_6_8 = noteIndex(6, 8);
    static final int NOTE_6_9 = noteIndex(6, 9);
    static final int NOTE_6_10 = noteIndex(6, 10);
    static final int NOTE_6_11 = noteIndex(6, 11);

    /**
     * The note of the concert pitch, A4.
     */
    static final int REFERENCE_NOTE = NOTE_4_9;

    /**
     * The range and starting note of a string's note editor.
     */
    static final int LOWEST_OFFSET_NOTE = NOTE_0_4;
    /**
     * The editor range runs from NOTE_0_4 = 4 to NOTE_5_4 = 64, a span of 60 semitones or exactly
     * five octaves.
     */
    static final int HIGHEST_OFFSET_NOTE = NOTE_5_4;
    /**
     * The editor starts at the reference note, index 57.
     */
    static final int DEFAULT_OFFSET_NOTE = REFERENCE_NOTE;
}
