package com.obtaro.g_tuner;

import android.content.Context;

import app.mathutil.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registry of named tunings. Each tuning holds one integer pitch value per string. Tunings are
 * added only by register() while StandardTunings is being initialised.
 */
class TuningRegistry {
	private static final String[] NOTE_NAMES = {
			"C", "C\u266f", "D", "D\u266f", "E", "F", "F\u266f", "G", "G\u266f", "A", "A\u266f", "B" };

	//	Storage for registered Tunings
	private static final List<Tuning> TUNINGS = new ArrayList<>();
	/**
	 * TUNINGS must be declared above this line. Reading GUITAR_6 initialises StandardTunings,
	 * whose register() calls add to TUNINGS, and Java runs static initialisers in textual order,
	 * so the list has to exist first.
	 */
	static final Tuning DEFAULT_TUNING = StandardTunings.GUITAR_6;

	static class PitchEntry implements Comparable<PitchEntry> {
		final int stringIndex;
		final int pitch;

		PitchEntry(int index, int pitch) {
			this.stringIndex = index;
			this.pitch = pitch;
		}

		/**
		 * Orders by pitch only. Arrays.sort on objects is stable, so strings with equal pitch stay
		 * in ascending string index order.
		 */
		@Override
		public int compareTo(PitchEntry another) {
			return (pitch < another.pitch ? -1 : (pitch > another.pitch ? 1 : 0));
		}
	}

	static class Tuning {
		final String name;
		final int stringCount;
		private final int labelId;
		private final int shortLabelId;
		private final int[] offsets;
		private final String staticLabel;	//	Label text for non-registered Tuning instances
		private final String baseName;
		private PitchEntry[] sortedStrings;

		/**
		 * Must be static because the chaining constructor calls it before the instance exists. A
		 * name that matches a registered tuning reuses that tuning's label; any other name falls
		 * back to the Custom label.
		 */
		private static int labelIdOf(String name) {
			final Tuning tuning = findByName(name);
			return tuning != null ? tuning.getLabelId() : R.string.tuning_Custom;
		}

		private static int shortLabelIdOf(String name) {
			final Tuning tuning = findByName(name);
			return tuning != null ? tuning.getShortLabelId() : R.string.tuning_Custom_short;
		}

		private Tuning(String name, int labelId, int shortLabelId,
					   String staticLabel, String baseName, int[] offsets) {
			// Every tuning needs a resource label or a static label, so getLabelText() always has
			// text to return.
			if (labelId == 0 && staticLabel == null)
				throw new AssertionError("Tuning must have a valid labelId or a valid staticLabel");
			this.name = name;
			this.labelId = labelId;
			this.shortLabelId = shortLabelId;
			this.baseName = baseName;
			this.staticLabel = staticLabel;
			// The array is kept without copying. It must not change afterwards, or equals,
			// hashCode and the cached sortedStrings go stale.
			this.offsets = offsets;
			stringCount = offsets.length;
		}

		//	Special constructor for unregistered Tuning instances
		Tuning(String name, String staticLabel, String baseName, int[] offsets) {
			this(name, labelIdOf(name), shortLabelIdOf(name), staticLabel, baseName, offsets);
		}

		//	Create a new instance identical to this one
		public Tuning copy() {
			return new Tuning(name, labelId, shortLabelId,
								staticLabel, baseName, Arrays.copyOf(offsets, offsets.length));
		}

		//	Does this object have the same property with the tuning?
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof Tuning))
				return false;
			final Tuning tuning = (Tuning)obj;
			if (!tuning.name.equals(name))
				return false;
			if (tuning.staticLabel == null ? staticLabel != null
					: !tuning.staticLabel.equals(staticLabel))
				return false;
			if (tuning.stringCount != stringCount)
				return false;
			for (int i = 0; i < stringCount; i++) {
				if (tuning.offsets[i] != offsets[i])
					return false;
			}
			return true;
		}

		/**
		 * Return the index of the string whose pitch offsetFromStandard matches
		 * the value. If more than one string has the same value, the first one
		 * is returned.
		 * @param offsetFromStandard	target offsetFromStandard
		 * @return	String index (0-based), or -1 if no matching string found.
		 */
		int indexOfOffset(float offsetFromStandard) {
			for (int i = 0; i < stringCount; i++) {
				// Exact comparison of the int offset, widened to float, so only whole values ever
				// match.
				if (offsets[i] == offsetFromStandard) return i;
			}
			return -1;
		}

		String getBaseName() {
			return baseName;
		}

		/**
		 * Get the index of a string with the closest offset to the given value.
		 * @param offset Offset value from the standard
		 * @return index of the string
		 */
		int nearestString(float offset) {
			final PitchEntry[] se = getSortedStrings();
			float limit;
			for (int i = 0; i < stringCount - 1; i++) {
				// the region of a string ends at most 2.5 above it, or halfway to the next string
				limit = Math.min(se[i].pitch + 2.5f, (se[i].pitch + se[i+1].pitch) / 2f);
				if (offset <= limit)
					return se[i].stringIndex;
			}
			return stringCount > 0 ? se[stringCount - 1].stringIndex : -1;
		}

		@Override public int hashCode() {
			int h = name.hashCode();
			h ^= staticLabel == null ? 0 : ~staticLabel.hashCode();
			for (int p : offsets)
				h = Integer.rotateLeft(h, 1) ^ p;
			return h;
		}

		/**
		 * Return the index of the string that best matches the given offset.
		 * If the offset deviates from the nearest string and the preferredIndex
		 * is the adjacent string in that direction, the preferredIndex is
		 * returned instead.
		 * @param offset Offset value from the standard
		 * @param preferredIndex Index of the string returned by earlier calls
		 * @return index of the string
		 */
		int preferredString(float offset, int preferredIndex) {
			// NaN means there is no usable pitch and yields -1. A negative preferredIndex means
			// there is no earlier choice to keep.
			if (Float.isNaN(offset)) return -1;
			int idx = nearestString(offset);
			if (preferredIndex < 0) return idx;
			float bias = offset - getOffset(idx);
			// Inside this window around the nearest string no stickiness applies. With pitches 0
			// and 7 and offset 3.0, the nearest string is 7 and the bias is -4. Because that is
			// below -2.5, the string at 0 is kept if it was the preferred one.
			if (-2.5f < bias && bias < 1.5f)
				return idx;

			int order = sortedPositionOf(idx);
			if (bias < 0 ) {
				order--;
				if (order >= 0 && sortedPositionOf(preferredIndex) == order)
					return preferredIndex;
			} else {
				order++;
				if (order < stringCount && sortedPositionOf(preferredIndex) == order)
					return preferredIndex;
			}
			return idx;
		}

		//	Get name of the base tuning object.
		String getBaseTuningName() {
			if (isBase())
				return name;
			if (baseName != null)
				return baseName;
			throw new AssertionError("No base tuning: " + name);
		}

		//	Get a label to describe the tuning. If a static label is set, it is used.
		String getLabelText(Context context) {
			return staticLabel != null ? staticLabel : context.getString(labelId);
		}

		int getLabelId() {
			return labelId;
		}

		//	Get offset value from the standard of the string
		public int getOffset(int string) {
			return offsets[string];
		}

		//	Convert the offsets so that they are offsets from the referenceTuning
		int[] offsetsRelativeTo(Tuning referenceTuning) {
			return differenceFrom(referenceTuning.offsets);
		}

		/**
		 * Both arrays must have the same string count. The result is per-string, this minus the
		 * reference.
		 */
		int[] differenceFrom(int[] referenceOffsets) {
			if (referenceOffsets.length != stringCount)
				throw new AssertionError("Wrong number of strings");
			final int[] result = new int[stringCount];
			for (int i = 0; i < stringCount; i++)
				result[i] = offsets[i] - referenceOffsets[i];
			return result;
		}

		//	Get a copy of the offset value array.
		int[] getOffsets() {
			// Returns a copy so callers cannot alter offsets behind the sortedStrings cache.
			return Arrays.copyOf(offsets, stringCount);
		}

		//	Get a short name to describe the tuning.
		String getDisplayName(Context context) {
			return staticLabel != null ? staticLabel :
					(shortLabelId != 0 ? context.getString(shortLabelId) :
									getLabelText(context));
		}

		int getShortLabelId() {
			return shortLabelId;
		}

		/**
		 * Get the position of the string when the strings are sorted in
		 * ascending order.
		 * @param stringIndex    index of the target string
		 * @return    index of stringIndex in sorted strings.
		 */
		int sortedPositionOf(int stringIndex) {
			final PitchEntry[] se = getSortedStrings();
			for (int i = 0; i < se.length; i++)
				if (se[i].stringIndex == stringIndex) return i;
			return -1;
		}

		//	Get an array of strings sorted by offsetFromStandard.
		PitchEntry[] getSortedStrings() {
			if (sortedStrings == null) {
				sortedStrings = new PitchEntry[stringCount];
				for (int i = 0; i < stringCount; i++)
					sortedStrings[i] = new PitchEntry(i, offsets[i]);
				Arrays.sort(sortedStrings);
			}
			return sortedStrings;
		}

		String getStaticLabel() {
			return staticLabel;
		}

		//	Is this object registered in the TUNINGS list?
		boolean isRegistered() {
			// Matching is by name only. An edited copy of a registered tuning still counts as
			// registered.
			for (Tuning t : TUNINGS)
				if (t.name.equals(name)) return true;
			return false;
		}

		//	Is this object different from the corresponding object in the TUNINGS list?
		boolean isModified() {
			for (Tuning t : TUNINGS)
				if (t.name.equals(name)) return !equals(t);
			return false;
		}

		boolean isBase() {
			return baseName == null;
		}
	} // Tuning

	private static Tuning register(String name, int labelId, int shortLabelId,
								   String baseName, int[] offsets) {
		// Names must be unique. labelId and shortLabelId must each be unused as either label of
		// every tuning already registered.
		if (findByName(name) != null)
			throw new AssertionError("Already registered: " + name);
		if (findByLabelId(labelId) != null)
			throw new AssertionError("labelId already used: " + labelId);
		if (findByLabelId(shortLabelId) != null)
			throw new AssertionError("labelId already used: " + shortLabelId);
		final Tuning t = new Tuning(name, labelId, shortLabelId, null, baseName, offsets);
		TUNINGS.add(t);
		return t;
	}

	private static Tuning findByName(String name) {
		//	Find if the name is already registered
		for (Tuning t : TUNINGS)
			if (t.name.equals(name)) return t;
		return null;
	}

	private static Tuning findByLabelId(int labelId) {
		//	Find if the labelId is already registered
		for (Tuning t : TUNINGS)
			if (t.labelId == labelId || t.shortLabelId == labelId) return t;
		return null;
	}

	static Tuning[] getAllTunings() {
		return TUNINGS.toArray(new Tuning[TUNINGS.size()]);
	}

	static String getNoteName(int note) {
		return NOTE_NAMES[MathUtils.floorMod(note, NOTE_NAMES.length)];
	}

	//	Register a tuning derived from a base tuning by per-string offsets
	private static Tuning registerDerived(String name, int labelId, int shortLabelId,
										  Tuning base, int... baseOffsets) {
			// Adds baseOffsets string by string to the base pitches. For DropD, -2 on string 0
			// gives that string the base pitch minus 2, and every other string keeps its base
			// pitch. base.name is recorded as the baseName.
			final int stringCount = baseOffsets.length;
			final int[] baseStrings = base.getOffsets();
			if (baseStrings.length != baseOffsets.length)
				throw new AssertionError("Incompatible base tuning");
			final int[] pitches = new int[stringCount];
			for (int i = 0; i < stringCount; i++)
				pitches[i] = baseStrings[i] + baseOffsets[i];
			return register(name, labelId, shortLabelId, base.name, pitches);
	}

	//	Register a new base tuning
	private static Tuning registerBase(String name, int labelId, int shortLabelId, int... pitches) {
		return register(name, labelId, shortLabelId, null, pitches);
	}

	/*
	 * Internal helper class to define standard tunings
	 */
	static final class StandardTunings {
		/**
		 * Each derived tuning must follow its base, because the base must already be registered.
		 * This order is also the order getAllTunings() returns.
		 */
		static final Tuning
			GUITAR_6 = registerBase("Guitar6", R.string.tuning_Guitar6Standard,
					R.string.tuning_Guitar6Std_short,
					MidiNotes.NOTE_2_4, MidiNotes.NOTE_2_9,MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_7, MidiNotes.NOTE_3_11, MidiNotes.NOTE_4_4),
			GUITAR_7 = registerBase("Guitar7", R.string.tuning_Guitar7Standard,
					R.string.tuning_Guitar7Std_short,
					MidiNotes.NOTE_1_11, MidiNotes.NOTE_2_4, MidiNotes.NOTE_2_9, MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_7, MidiNotes.NOTE_3_11, MidiNotes.NOTE_4_4),
			GUITAR_8 = registerBase("Guitar8", R.string.tuning_Guitar8Standard,
					R.string.tuning_Guitar8Std_short,
					MidiNotes.NOTE_1_6, MidiNotes.NOTE_1_11, MidiNotes.NOTE_2_4, MidiNotes.NOTE_2_9, MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_7, MidiNotes.NOTE_3_11, MidiNotes.NOTE_4_4),
			GUITAR_9 = registerBase("Guitar9", R.string.tuning_Guitar9Standard,
					R.string.tuning_Guitar9Std_short,
					MidiNotes.NOTE_1_1, MidiNotes.NOTE_1_6, MidiNotes.NOTE_1_11, MidiNotes.NOTE_2_4, MidiNotes.NOTE_2_9, MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_7, MidiNotes.NOTE_3_11, MidiNotes.NOTE_4_4),
			DROP_D = registerDerived("DropD", R.string.tuning_Guitar6DropD,
					R.string.tuning_Guitar6DropD_short,
					GUITAR_6, -2, 0, 0, 0, 0, 0),
			DOUBLE_DROP_D = registerDerived("DoubleDropD", R.string.tuning_Guitar6DblDropD,
					R.string.tuning_Guitar6DblDropD_short,
					GUITAR_6, -2, 0, 0, 0, 0, -2),
			OPEN_G = registerDerived("OpenG", R.string.tuning_Guitar6OpenG,
					R.string.tuning_Guitar6OpenG_short,
					GUITAR_6, -2, -2, 0, 0, 0, -2),
			OPEN_A = registerDerived("OpenA", R.string.tuning_Guitar6OpenA,
					R.string.tuning_Guitar6OpenA_short,
					GUITAR_6, 0, 0, 2, 2, 2, 0),
			OPEN_D = registerDerived("OpenD", R.string.tuning_Guitar6OpenD,
					R.string.tuning_Guitar6OpenD_short,
					GUITAR_6, -2, 0, 0, -1, -2, -2),
			OPEN_E = registerDerived("OpenE", R.string.tuning_Guitar6OpenE,
					R.string.tuning_Guitar6OpenE_short,
					GUITAR_6, 0, 2, 2, 1, 0, 0),
			DADGAD = registerDerived("DADGAD", R.string.tuning_Guitar6DADGAD,
					R.string.tuning_Guitar6DADGAD_short,
					GUITAR_6, -2, 0, 0, 0, -2, -2),

			//	4-string bass
			BASS_4 = registerBase("Bass4", R.string.tuning_Bass4Standard,
					R.string.tuning_Bass4Std_short,
					MidiNotes.NOTE_1_4, MidiNotes.NOTE_1_9,MidiNotes.NOTE_2_2, MidiNotes.NOTE_2_7),
			//	5-string bass extending the E to B
			BASS_5 = registerBase("Bass5", R.string.tuning_Bass5Standard,
					R.string.tuning_Bass5Std_short,
					MidiNotes.NOTE_0_11, MidiNotes.NOTE_1_4, MidiNotes.NOTE_1_9,MidiNotes.NOTE_2_2, MidiNotes.NOTE_2_7),
			//	5-string bass with a high C string (tenor)
			BASS_5_TENOR = registerBase("Bass5Tenor", R.string.tuning_Bass5TenorStandard,
					R.string.tuning_Bass5TenorStd_short,
					MidiNotes.NOTE_1_4, MidiNotes.NOTE_1_9,MidiNotes.NOTE_2_2, MidiNotes.NOTE_2_7, MidiNotes.NOTE_3_0),
			//	6-string bass with a low B and a high C string
			BASS_6 = registerBase("Bass6", R.string.tuning_Bass6Standard,
					R.string.tuning_Bass6Std_short,
					MidiNotes.NOTE_0_11, MidiNotes.NOTE_1_4, MidiNotes.NOTE_1_9,MidiNotes.NOTE_2_2, MidiNotes.NOTE_2_7, MidiNotes.NOTE_3_0),
			//	4-string Plectrum Banjo
			BANJO_PLECTRUM = registerBase("BanjoPlectrum", R.string.tuning_BanjoPlectrum,
					R.string.tuning_BanjoPlectrum_short,
					MidiNotes.NOTE_3_0, MidiNotes.NOTE_3_7, MidiNotes.NOTE_3_11, MidiNotes.NOTE_4_2),
			//	4-string Tenor Banjo
			BANJO_TENOR = registerBase("BanjoTenor", R.string.tuning_BanjoTenor,
					R.string.tuning_BanjoTenor_short,
					MidiNotes.NOTE_3_0, MidiNotes.NOTE_3_7, MidiNotes.NOTE_4_2, MidiNotes.NOTE_4_9),
			//	5-string Bluegrass Banjo
			BANJO_5 = registerBase("Banjo5", R.string.tuning_Banjo5,
					R.string.tuning_Banjo5_short,
					MidiNotes.NOTE_4_7, MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_7, MidiNotes.NOTE_3_11, MidiNotes.NOTE_4_2),
			MANDOLIN = registerBase("Mandolin", R.string.tuning_Mandolin,
					R.string.tuning_Mandolin_short,
					MidiNotes.NOTE_3_7, MidiNotes.NOTE_4_2, MidiNotes.NOTE_4_9,MidiNotes.NOTE_5_4),
			UKULELE = registerBase("Uke", R.string.tuning_Ukulele,
					R.string.tuning_Ukulele_short,
					MidiNotes.NOTE_4_7, MidiNotes.NOTE_4_0, MidiNotes.NOTE_4_4, MidiNotes.NOTE_4_9),
			UKULELE_TENOR = registerBase("TenorUke", R.string.tuning_UkuleleTenor,
					R.string.tuning_UkuleleTenor_short,
					MidiNotes.NOTE_3_7, MidiNotes.NOTE_4_0, MidiNotes.NOTE_4_4, MidiNotes.NOTE_4_9),
			UKULELE_BARITONE = registerBase("BariUke", R.string.tuning_UkuleleBaritone,
					R.string.tuning_UkuleleBaritone_short,
					MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_7, MidiNotes.NOTE_3_11, MidiNotes.NOTE_4_4),
			UKULELE_BASS = registerBase("BassUke", R.string.tuning_UkuleleBass,
					R.string.tuning_UkuleleBass_short,
					MidiNotes.NOTE_2_4, MidiNotes.NOTE_2_9, MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_7);
	}

}
