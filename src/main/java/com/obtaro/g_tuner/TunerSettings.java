/*
 * Builds the tuner's persisted settings tree: the root creates six groups, and each group
 * registers typed settings under string keys. Tunings live in an immutable TuningList value that
 * TuningsPreference rewrites on every edit by building a new array and calling setValue.
 * TuningSettings wraps those edits in batches and repairs the default tuning, the selected id and
 * the recently used list whenever the tunings change. A listener on the view group resets
 * precision mode and view mode when expert mode is switched off. TuningList converts to and from
 * JSON for SharedPreferences, and nested helpers handle trimming of the recently used list,
 * filtering and array conversion.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.SharedPreferences;

import app.mathutil.MathUtils;
import app.mathutil.Setting;
import app.mathutil.SettingsGroup;
import app.mathutil.SettingsListener;
import app.mathutil.SettingsRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SettingsRoot} wrapper. Owns its {@link SettingsGroup groups} and strongly typed
 * wrappers to access the settings.
 */
final class TunerSettings extends SettingsRoot {
    private ViewSettings viewSettings;
    private IndicationSettings indicationSettings;
    private PitchSettings pitchSettings;
    private TuningSettings tuningSettings;
    private HintSettings hintSettings;
    private PerformanceSettings performanceSettings;

    /**
     * The superclass constructor is given the context; initSettings is an override the superclass
     * is expected to call, and it fills the group fields that the getters below return.
     */
    TunerSettings(Context context) {
        super(context);
    }

    @Override
    protected void initSettings() {
        // Each group field is assigned inside its addGroup call, so all six are set before the
        // listener below reads viewSettings, pitchSettings and indicationSettings.
        addGroup(viewSettings = new ViewSettings(this, "view"));
        addGroup(indicationSettings = new IndicationSettings(this, "indication"));
        addGroup(pitchSettings = new PitchSettings(this, "pitch"));
        addGroup(tuningSettings = new TuningSettings(this, "tuning"));
        addGroup(hintSettings = new HintSettings(this, "hints"));
        addGroup(performanceSettings = new PerformanceSettings(this, "performance"));

        // reset expert-only settings when expert mode is turned off
        viewSettings.addListener(new SettingsListener() {
            @Override
            public void onSettingsChanged(Set<Setting<?>> settings) {
                // Runs only when expertMode is in the changed set and its new value is false.
                // Turning expert mode on, or changing other view settings, leaves precision mode
                // and view mode untouched.
                final Setting<Boolean> expertModeSetting = viewSettings.getExpertMode();
                if (settings.contains(expertModeSetting)) {
                    final boolean expertMode = expertModeSetting.getValue();
                    if (!expertMode) {
                        pitchSettings.getPrecisionMode().resetToDefault();
                        indicationSettings.getViewMode().resetToDefault();
                    }
                }
            }
        });
    }

    HintSettings getHintSettings() {
        return hintSettings;
    }

    IndicationSettings getIndicationSettings() {
        return indicationSettings;
    }

    PerformanceSettings getPerformanceSettings() {
        return performanceSettings;
    }

    PitchSettings getPitchSettings() {
        return pitchSettings;
    }

    TuningSettings getTuningSettings() {
        return tuningSettings;
    }

    ViewSettings getViewSettings() {
        return viewSettings;
    }

    // region Preference types

    static final class TuningsPreference extends Setting<TuningList> {
        /**
         * Shared default built once from every registered tuning with no removed ids;
         * resetToDefault in TuningSettings.resetTunings returns the preference to this value.
         */
        private static final TuningList defaultTunings = new TuningList(TuningRegistry.getAllTunings(), CollectionUtils.emptyStrings);

        TuningsPreference(SettingsGroup parent, String key) {
            super(parent, key, defaultTunings);
        }

        /**
         * Appends {@code tuning}.
         *
         * @param tuning the {@link TuningRegistry.Tuning} to append.
         */
        private void appendTuning(TuningRegistry.Tuning tuning) {
            // Appending is inserting at position count, so an append carries the same duplicate
            // check and removed-id clearing as insertTuning.
            insertTuning(tuning, getValue().count);
        }

        /**
         * Inserts {@code tuning} at {@code position}.
         *
         * @param tuning   the {@link TuningRegistry.Tuning} to insert.
         * @param position the position to insert the {@link TuningRegistry.Tuning} at.
         */
        private void insertTuning(TuningRegistry.Tuning tuning, int position) {
            // Valid positions are 0 to count; a larger position makes the array store below fail,
            // and a negative one makes arraycopy throw. A name already in the list throws
            // AssertionError before anything is changed.
            if (containsTuning(tuning.name)) {
                throw new AssertionError("Tuning already exists: " + tuning.name);
            }

            final TuningList list = getValue();

            // Example: with [A, B, C] and position 1, copyOf gives [A, B, C, null], arraycopy
            // shifts B and C to make [A, B, B, C], and the store gives [A, new, B, C].
            final TuningRegistry.Tuning[] tunings = Arrays.copyOf(list.tunings, list.count + 1);
            if (position < list.count) {
                System.arraycopy(list.tunings, position, tunings, position + 1, list.count - position);
            }
            tunings[position] = tuning.copy();

            // Inserting a name clears it from removedIds, so re-adding a registered tuning that
            // was deleted earlier makes it count as present again on the next load.
            final String[] removedIds = MathUtils.remove(list.removedIds, tuning.name);
            setValue(new TuningList(tunings, removedIds));
        }

        /**
         * Adds {@code tuning} using a position that groups it with tunings sharing its base tuning.
         *
         * @param tuning   the {@link TuningRegistry.Tuning} to add.
         * @param position the position of the {@link TuningRegistry.Tuning} inside its group.
         */
        private void insertTuningInGroup(TuningRegistry.Tuning tuning, int position) {
            // Unlike insertTuning, this places the tuning by its base group and then rebuilds the
            // whole array in base order, so the final array index differs from position.
            if (containsTuning(tuning.name)) {
                throw new AssertionError("Tuning already exists: " + tuning.name);
            }

            final List<TuningRegistry.Tuning> group = new ArrayList<>();
            final List<TuningRegistry.Tuning> others = new ArrayList<>();
            // Fills group with the tunings of the new tuning's group and others with all the
            // others. position indexes into that group, from 0 to its size, and ArrayList.add
            // throws IndexOutOfBoundsException outside that range.
            splitByBase(tuning.getBaseTuningName(), group, others);

            // insert tuning into its group, followed by all other tunings
            group.add(position, tuning);
            // group now holds the target group with the new tuning at position, followed by every
            // other tuning; orderTunings below regroups them, so the order of others only matters
            // within each of their own groups.
            group.addAll(others);

            // order the tunings by their base tunings
            List<TuningRegistry.Tuning> bases = filterTunings(new Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning item) {
                    return item.isBase();
                }
            });
            // The duplicate check above has already passed, so a base tuning is always added here;
            // its group is placed after all existing base groups, because bases lists the current
            // ones in array order.
            if (tuning.isBase() && !containsTuning(tuning.name)) {
                bases.add(tuning);
            }
            // orderTunings throws AssertionError if any tuning in group matches none of the bases,
            // so every tuning needs a base present in the list or added on the line above.
            final TuningRegistry.Tuning[] tunings = orderTunings(group, bases);

            // The removed-id list is read again from getValue because no setValue has happened
            // since the split; the new name is cleared from it just as in insertTuning.
            final String[] removedIds = MathUtils.remove(getValue().removedIds, tuning.name);
            setValue(new TuningList(tunings, removedIds));
        }

        /**
         * Lookup is by the tuning's name field, which serves as its id throughout this class.
         */
        private boolean containsTuning(String id) {
            return findTuning(id) != null;
        }

        /**
         * Appends a new user tuning.
         *
         * @param baseTuning Base {@link TuningRegistry.Tuning} to derive from, or NULL if none.
         * @param name       The new tuning name.
         * @param offsets    The pitches of the new tuning.
         * @return The added {@link TuningRegistry.Tuning}.
         */
        private TuningRegistry.Tuning addNewTuning(TuningRegistry.Tuning baseTuning, String name, int[] offsets) {
            final TuningList list = getValue();

            // Picks the first free USER:NN id, so the check below can fail only if that lookup and
            // this check disagree.
            final String id = nextUserTuningId();
            if (containsTuning(id)) {
                throw new AssertionError("Tuning already exists: " + id);
            }

            // append new tuning
            final TuningRegistry.Tuning[] tunings = Arrays.copyOf(list.tunings, list.count + 1);
            // A null base tuning stores a null base name, making the new tuning stand alone; the
            // base tuning object itself is not kept, only its name.
            final String baseName = (baseTuning != null) ? baseTuning.name : null;
            final TuningRegistry.Tuning tuning = new TuningRegistry.Tuning(id, name, baseName, offsets);
            tunings[list.count] = tuning;
            // The new tuning is appended at the end without grouping, and removedIds is kept as
            // is. The TuningList constructor stores copies, so the returned object is not the one
            // held in the list.
            setValue(new TuningList(tunings, list.removedIds));

            return tuning;
        }

        /**
         * Walks the current array in stored order; callers rely on this order, for example to
         * derive the order of base groups.
         */
        private List<TuningRegistry.Tuning> filterTunings(Filter<TuningRegistry.Tuning> filter) {
            final List<TuningRegistry.Tuning> result = new ArrayList<>();
            for (TuningRegistry.Tuning tuning : getValue().tunings) {
                if (filter.matches(tuning)) {
                    result.add(tuning);
                }
            }
            return result;
        }

        /**
         * Tunings whose base name equals tuningId go to base in array order; all others go to
         * other, or are dropped when other is null.
         */
        private void splitByBase(String tuningId, List<TuningRegistry.Tuning> base, List<TuningRegistry.Tuning> other) {
            // Iterates over a copy, so the lists it fills hold the same Tuning objects as the
            // current value, in a separate array.
            for (TuningRegistry.Tuning tuning : copyTunings()) {
                if (tuning.getBaseTuningName().equals(tuningId)) {
                    base.add(tuning);
                } else if (other != null) {
                    other.add(tuning);
                }
            }
        }

        /**
         * Returns null for unknown ids; getTuning below is the variant that throws instead.
         */
        private TuningRegistry.Tuning findTuning(String id) {
            final int position = indexOfTuning(id);
            return (position >= 0) ? getValue().tunings[position] : null;
        }

        /**
         * Shallow copy: the array is new, but its elements are the stored Tuning objects.
         */
        private TuningRegistry.Tuning[] copyTunings() {
            return Arrays.copyOf(getValue().tunings, getValue().tunings.length);
        }

        /**
         * Throws AssertionError for an unknown id, so callers such as getCurrentTuning rely on
         * onBeforeNotify having kept selectedId valid.
         */
        private TuningRegistry.Tuning getTuning(String id) {
            final int position = indexOfTuning(id);
            if (position < 0) {
                throw new AssertionError("Tuning not found: " + id);
            }
            return getValue().tunings[position];
        }

        /**
         * Linear scan by name over count entries. Returns the first match, or -1 when none
         * matches, for example when the list is empty.
         */
        private int indexOfTuning(String id) {
            for (int index = 0; index < getValue().count; ++index) {
                if (getValue().tunings[index].name.equals(id)) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Moves the {@link TuningRegistry.Tuning} within its group at {@code position}.
         *
         * @param id       the id of the {@link TuningRegistry.Tuning} to move.
         * @param position the new position of the tuning.
         */
        private void moveTuningInGroup(String id, int position) {
            // Throws for an unknown id before anything changes. position indexes the tuning's base
            // group, not the whole array.
            final TuningRegistry.Tuning tuning = getTuning(id);
            final String baseTuningId = tuning.getBaseTuningName();

            final List<TuningRegistry.Tuning> group = new ArrayList<>();
            final List<TuningRegistry.Tuning> others = new ArrayList<>();
            splitByBase(baseTuningId, group, others);
            // indexOf uses the Tuning objects splitByBase copied from the current value, so the
            // tuning found above is found here too.
            final int source = group.indexOf(tuning);
            // Moving to the current position returns without calling setValue, so no change is
            // recorded.
            if (source == position) {
                return;
            }

            // remove the tuning at source and insert at target
            group.remove(source);
            // Valid targets are 0 to group size minus one after the removal; ArrayList.add throws
            // IndexOutOfBoundsException outside 0 to size.
            group.add(position, tuning);
            group.addAll(others);

            // order the tunings by their base tunings
            final TuningRegistry.Tuning[] newList = orderTunings(group, null);
            // Passing null bases makes orderTunings use the current base order, so only the order
            // inside this one group changes.
            setValue(new TuningList(newList, getValue().removedIds));
        }

        /**
         * Moves the standard {@link TuningRegistry.Tuning} at {@code position}.
         *
         * @param id       the id of the {@link TuningRegistry.Tuning} to move.
         * @param position the new position of the tuning.
         */
        private void moveStandardTuning(String id, int position) {
            // Only base tunings can be moved this way; any other tuning throws AssertionError.
            final TuningRegistry.Tuning tuning = getTuning(id);
            if (!tuning.isBase()) {
                throw new AssertionError();
            }

            final List<TuningRegistry.Tuning> bases = filterTunings(new Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning item) {
                    return item.isBase();
                }
            });
            // source and position both index the list of base tunings only. An unchanged position
            // returns early without setValue.
            final int source = bases.indexOf(tuning);
            if (source == position) {
                return;
            }

            // remove the tuning at source and insert at target
            bases.remove(tuning);
            // Moving a base reorders whole groups: orderTunings below emits every group in this
            // new base order and keeps the member order of each group from the current array.
            bases.add(position, tuning);

            // order the tunings by the new order of base tunings
            final TuningRegistry.Tuning[] newList = orderTunings(Arrays.asList(getValue().tunings), bases);
            // Writes the regrouped array and keeps removedIds unchanged.
            setValue(new TuningList(newList, getValue().removedIds));
        }

        /**
         * Tries USER:00, USER:01 and so on, and returns the first id not present. Past 99 the
         * format gives three digits, and Locale.US keeps the digits ASCII whatever the device
         * locale.
         */
        private String nextUserTuningId() {
            int index = 0;
            while (true) {
                final String id = String.format(Locale.US, "USER:%02d", index++);
                if (!containsTuning(id)) {
                    return id;
                }
            }
        }

        /**
         * Removes the {@link TuningRegistry.Tuning} for the given id.
         *
         * @param id the identifier of the {@link TuningRegistry.Tuning} to remove.
         */
        private void removeTuning(String id) {
            // An unknown id throws AssertionError before anything is changed.
            final TuningList list = getValue();

            final TuningRegistry.Tuning[] tunings;
            // Example: count 4 and removeAt 1 copy element 0 and then elements 2 and 3 into a
            // 3-slot array.
            final int removeAt = indexOfTuning(id);
            if (removeAt >= 0) {
                tunings = new TuningRegistry.Tuning[list.count - 1];
                System.arraycopy(list.tunings, 0, tunings, 0, removeAt);
                System.arraycopy(list.tunings, removeAt + 1, tunings, removeAt, list.count - removeAt - 1);
            } else {
                throw new AssertionError();
            }

            // if the tuning is a registered one, store the id in removed
            final String[] removedIds;
            // getTuning still finds the id because setValue has not run yet. Only registered
            // tunings are recorded as removed, so fromJson won't add them back from the registry;
            // user tunings simply disappear.
            if (getTuning(id).isRegistered()) {
                removedIds = Arrays.copyOf(list.removedIds, list.removedIds.length + 1);
                removedIds[removedIds.length - 1] = id;
            } else {
                removedIds = list.removedIds;
            }

            setValue(new TuningList(tunings, removedIds));
        }

        /**
         * Tunings are rebuilt rather than mutated: a new instance keeps the id, stored label and
         * base, swaps the pitches, and replaces the old one.
         */
        private void updateTuningPitches(String id, int[] offsets) {
            final TuningRegistry.Tuning tuning = getTuning(id);
            replaceTuning(new TuningRegistry.Tuning(id, tuning.getStaticLabel(), tuning.getBaseName(), offsets));
        }

        /**
         * Same rebuild as updateTuningPitches, keeping the pitches and base and changing the
         * label.
         */
        private void updateTuningName(String id, String name) {
            final TuningRegistry.Tuning tuning = getTuning(id);
            replaceTuning(new TuningRegistry.Tuning(id, name, tuning.getBaseName(), tuning.getOffsets()));
        }

        /**
         * Rebuilds the array group by group: for each base in order, it takes every tuning in
         * ordered whose base name matches, in the order given. Example: ordered [x, y, z] where x
         * and z report base A and y reports base B, with bases [A, B], gives [x, z, y].
         */
        private TuningRegistry.Tuning[] orderTunings(List<TuningRegistry.Tuning> ordered, List<TuningRegistry.Tuning> baseList) {
            List<TuningRegistry.Tuning> bases = (baseList != null) ?
                    baseList : filterTunings(new Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning item) {
                    return item.isBase();
                }
            });

            // The output has exactly as many slots as the input, so an unmatched tuning leaves a
            // slot empty and the check below fails.
            final int count = ordered.size();
            int index = 0;
            final TuningRegistry.Tuning[] newList = new TuningRegistry.Tuning[count];
            // A tuning matching two bases of the same name would be written twice, which can
            // overflow newList; the count check below catches only a shortfall.
            for (TuningRegistry.Tuning base : bases) {
                for (TuningRegistry.Tuning tuning : ordered) {
                    if (tuning.getBaseTuningName().equals(base.name)) {
                        newList[index++] = tuning;
                    }
                }
            }

            // Any tuning whose base name matches no base in bases leaves index below count, and
            // this throws AssertionError instead of storing a list with null slots.
            if (index != count) {
                throw new AssertionError();
            }
            return newList;
        }

        /**
         * Replaces in place at the existing index, so position and grouping are unchanged; an
         * unknown name throws RuntimeException.
         */
        private void replaceTuning(TuningRegistry.Tuning tuning) {
            final TuningList list = getValue();
            final int position = indexOfTuning(tuning.name);
            if (position < 0) {
                throw new RuntimeException("Tuning not found: " + tuning.name);
            }

            // A fresh array keeps the old TuningList value unchanged, and the TuningList
            // constructor copies each element again.
            final TuningRegistry.Tuning[] tunings = Arrays.copyOf(list.tunings, list.count);
            tunings[position] = tuning.copy();

            setValue(new TuningList(tunings, list.removedIds));
        }

        /**
         * Keeps the default when the key is absent, when the stored JSON is invalid, or when it
         * parses to an empty list, so a bad or empty value never leaves the app with no tunings.
         */
        @Override
        protected synchronized void loadValue(SharedPreferences settings) {
            String value = settings.getString(getKey(), null);
            if (value == null) {
                return;
            }

            try {
                final TuningList result = TuningList.fromJson(value);
                // An empty parsed list is ignored; otherwise the value is the stored tunings plus
                // any registered tunings fromJson added back.
                if (result.count > 0) {
                    setValue(result);
                }
            } catch (JSONException e) {
                // A parse failure is only logged, and the preference keeps whatever value it had
                // before loading.
                e.printStackTrace();
            }
        }

        /**
         * Saves the JSON form from TuningList.toString, which fromJson reads back on the next
         * load.
         */
        @Override
        protected synchronized void saveValue(SharedPreferences.Editor editor) {
            final TuningList list = getValue();
            editor.putString(getKey(), list.toString());
        }

        /**
         * This preference is stored only through loadValue and saveValue; the string parse and
         * format path throws AssertionError.
         */
        @Override
        public void parseValue(String value) {
            throw new AssertionError("Not implemented");
        }

        @Override
        public String formatValue() {
            throw new AssertionError("Not implemented");
        }
    }

    /**
     * Holds the most recent tuning ids first; RecentlyUsedLimiter below keeps the length and
     * order.
     */
    static final class RecentlyUsedPreference extends Setting<String[]> {
        RecentlyUsedPreference(SettingsGroup parent, String key) {
            super(parent, key, CollectionUtils.emptyStrings);
        }

        /**
         * Expects a JSON array of strings. Text that isn't a JSON array leaves the current value
         * unchanged, and null or non-string entries are skipped.
         */
        @Override
        public void parseValue(String value) {
            final JSONArray array;
            try {
                array = new JSONArray(value);
            } catch (JSONException ignored) {
                return;
            }

            // Example: the input ["a", null, "b"] gives the array {"a", "b"}.
            final List<String> items = new ArrayList<>();
            for (int i = 0, count = array.length(); i < count; ++i) {
                if (!array.isNull(i)) {
                    String name = array.optString(i, null);
                    if (name != null) {
                        items.add(name);
                    }
                }
            }
            // An empty result becomes the shared emptyStrings array from toStringArray.
            setValue(CollectionUtils.toStringArray(items));
        }

        /**
         * Drops null elements before writing, so parseValue reads back the same non-null ids.
         */
        @Override
        public String formatValue() {
            final List<String> items = new ArrayList<>(Arrays.asList(getValue()));
            items.removeAll(Collections.singleton(null));
            return new JSONArray(items).toString();
        }
    }

    /**
     * Stores the Sensitivity as its int level instead of its name, with MED as the default.
     */
    static final class PrecisionModePreference extends Setting<TunerController.Sensitivity> {
        PrecisionModePreference(SettingsGroup parent, String key) {
            super(parent, key, TunerController.Sensitivity.MED);
        }

        @Override
        protected synchronized void loadValue(SharedPreferences settings) {
            // The stored int is used as a position in Sensitivity.values(); the current value's
            // level is the fallback, and an out-of-range number leaves the value unchanged.
            final int index = settings.getInt(getKey(), getValue().level);
            if (index >= 0 && index < TunerController.Sensitivity.values().length) {
                setValue(TunerController.Sensitivity.values()[index]);
            }
        }

        @Override
        protected synchronized void saveValue(SharedPreferences.Editor editor) {
            // Writes the level field, which loadValue then reads back as a position in values().
            editor.putInt(getKey(), getValue().level);
        }

        @Override
        public void parseValue(String value) {
            throw new AssertionError();
        }

        @Override
        public String formatValue() {
            throw new AssertionError();
        }
    }

    /**
     * Same int storage scheme as PrecisionModePreference, keyed by modeId and defaulting to
     * StringsMode.
     */
    static final class ViewModePreference extends Setting<TunerController.ViewMode> {
        ViewModePreference(SettingsGroup parent, String key) {
            super(parent, key, TunerController.ViewMode.StringsMode);
        }

        @Override
        protected synchronized void loadValue(SharedPreferences settings) {
            // An absent key falls back to the current modeId; numbers outside the values() range
            // are ignored.
            final int index = settings.getInt(getKey(), getValue().modeId);
            if (index >= 0 && index < TunerController.ViewMode.values().length) {
                setValue(TunerController.ViewMode.values()[index]);
            }
        }

        @Override
        protected synchronized void saveValue(SharedPreferences.Editor editor) {
            editor.putInt(getKey(), getValue().modeId);
        }

        @Override
        public void parseValue(String value) {
            throw new AssertionError();
        }

        @Override
        public String formatValue() {
            throw new AssertionError();
        }
    }

    // endregion

    // region Support classes

    static final class TuningList {
        /**
         * count always equals tunings.length; it is set from the array length in the only
         * constructor.
         */
        private final int count;
        private final TuningRegistry.Tuning[] tunings;
        private final String[] removedIds;

        /**
         * Copies both inputs, each tuning through copy(), so later changes to the caller's arrays
         * can't reach a stored list.
         */
        TuningList(TuningRegistry.Tuning[] tunings, String[] removedIds) {
            this.count = tunings.length;
            this.tunings = new TuningRegistry.Tuning[this.count];
            for (int index = 0; index < this.count; ++index) {
                this.tunings[index] = tunings[index].copy();
            }
            this.removedIds = Arrays.copyOf(removedIds, removedIds.length);
        }

        /**
         * Reads the object written by toString: "items" is an array of {id, label, base, pitches}
         * objects and "removed" is an array of ids. A missing "items", "removed", "id" or
         * "pitches" throws JSONException.
         */
        static TuningList fromJson(String source) throws JSONException {
            // parse JSON stream
            final JSONObject object = new JSONObject(source);
            final JSONArray tunings = object.getJSONArray("items");

            // parse the stored tunings
            final List<TuningRegistry.Tuning> tuningsList = new ArrayList<>();
            for (int i = 0, count = tunings.length(); i < count; ++i) {
                final JSONObject item = tunings.getJSONObject(i);
                final String id = item.getString("id");
                // Android's isNull is true both for a missing key and for an explicit JSON null,
                // so an absent label or base becomes null.
                final String label = item.isNull("label") ? null : item.optString("label");
                final String base = item.isNull("base") ? null : item.optString("base");
                // Each pitch must be an int, or getInt inside toIntArray throws JSONException.
                final int[] offsets = CollectionUtils.toIntArray(item.getJSONArray("pitches"));
                tuningsList.add(new TuningRegistry.Tuning(id, label, base, offsets));
            }

            // parse the removed ids
            final JSONArray removed = object.getJSONArray("removed");
            // Removed ids keep their stored order; they are both kept in the result and used to
            // filter the registry below.
            final String[] removedIds = new String[removed.length()];
            for (int i = 0; i < removedIds.length; ++i) {
                removedIds[i] = removed.getString(i);
            }

            // add registered tunings that are neither stored nor removed
            final List<TuningRegistry.Tuning> newTunings = CollectionUtils.difference(Arrays.asList(TuningRegistry.getAllTunings()),
                    tuningsList, new Comparator<TuningRegistry.Tuning>() {
                        @Override
                        public int compare(TuningRegistry.Tuning object1, TuningRegistry.Tuning object2) {
                            return object1.name.compareTo(object2.name);
                        }
                    });
            // Registered tunings absent from the stored items, matched by name, are appended after
            // the stored ones unless they are in removedIds. Registry entries the stored data
            // doesn't know about therefore appear at the end, and deleted ones stay gone.
            for (TuningRegistry.Tuning inst : newTunings) {
                if (!MathUtils.contains(removedIds, inst.name)) {
                    tuningsList.add(inst);
                }
            }

            final TuningRegistry.Tuning[] instruments = tuningsList.toArray(new TuningRegistry.Tuning[0]);
            return new TuningList(instruments, removedIds);
        }

        /**
         * True only for registered ids deleted through removeTuning that have not been re-inserted
         * since.
         */
        boolean isRemoved(String id) {
            return MathUtils.contains(removedIds, id);
        }

        /**
         * Compares tunings element by element, in order, and the removed ids; count needs no
         * comparison because it follows from the array length.
         */
        @Override
        public boolean equals(Object object) {
            if (!(object instanceof TuningList)) {
                return false;
            }

            final TuningList other = (TuningList) object;
            return Arrays.equals(tunings, other.tunings) && Arrays.equals(removedIds, other.removedIds);
        }

        /**
         * Order sensitive: each element rotates the running hash one bit before XOR, so the same
         * tunings in another order usually hash differently.
         */
        @Override
        public int hashCode() {
            int hash = 0;

            for (TuningRegistry.Tuning tuning : tunings) {
                hash = Integer.rotateLeft(hash, 1) ^ tuning.hashCode();
            }
            for (String str : removedIds) {
                hash = Integer.rotateLeft(hash, 1) ^ str.hashCode();
            }
            return hash;
        }

        /**
         * Writes the JSON object fromJson reads. Label and base are left out when null, and
         * fromJson turns missing keys back into null.
         */
        @Override
        public String toString() {
            final JSONArray tunings = new JSONArray();
            for (TuningRegistry.Tuning item : this.tunings) {
                final JSONObject entry = new JSONObject();
                final String label = item.getStaticLabel();
                final String base = item.getBaseName();
                final JSONArray offsets = new JSONArray();
                for (int offset : item.getOffsets()) {
                    offsets.put(offset);
                }

                try {
                    entry.put("id", item.name);
                    // A JSONException here is rethrown as an unchecked RuntimeException, so
                    // saveValue gets a string or an exception, never partial JSON.
                    if (label != null) {
                        entry.put("label", label);
                    }
                    if (base != null) {
                        entry.put("base", base);
                    }
                    entry.put("pitches", offsets);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
                tunings.put(entry);
            }

            final JSONArray removed = new JSONArray();
            for (String item : removedIds) {
                removed.put(item);
            }

            // "items" keeps array order, which fromJson keeps, so the user's grouping and order
            // survive a save and load.
            final JSONObject object = new JSONObject();
            try {
                object.put("items", tunings);
                object.put("removed", removed);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            return object.toString();
        }
    }

    /**
     * Indication settings group. viewMode uses the custom int-backed preference, so the
     * expert-mode listener can reset it.
     */
    static final class IndicationSettings extends SettingsGroup {
        private ViewModePreference viewMode;
        private Setting<Integer> pitchPrediction;
        private Setting<Boolean> beep;
        private Setting<Boolean> holdTuned;
        private Setting<Boolean> quickTune;

        IndicationSettings(SettingsGroup parent, String key) {
            super(parent, key);
        }

        @Override
        protected void initSettings() {
            // viewMode is registered before the simple settings; its default is StringsMode.
            addSetting(viewMode = new ViewModePreference(this, "viewMode"));
            pitchPrediction = addInt("pitchPrediction", 0);
            beep = addBoolean("beep", true);
            holdTuned = addBoolean("holdTuned", true);
            quickTune = addBoolean("quickTune", false);
        }

        Setting<Boolean> getBeep() {
            return beep;
        }

        Setting<Boolean> getHoldTuned() {
            return holdTuned;
        }

        Setting<Integer> getPitchPrediction() {
            return pitchPrediction;
        }

        Setting<Boolean> getQuickTune() {
            return quickTune;
        }

        ViewModePreference getViewMode() {
            return viewMode;
        }
    }

    /**
     * Pitch settings group. precisionMode is the one value reset by the expert-mode listener.
     */
    static final class PitchSettings extends SettingsGroup {
        private Setting<Integer> calibration;
        private Setting<Integer> shift;
        private Setting<Float> highPrecisionFactor;
        private PrecisionModePreference precisionMode;

        PitchSettings(SettingsGroup parent, String key) {
            super(parent, key);
        }

        @Override
        protected void initSettings() {
            // Defaults are 440 for calibration, 0 for shift and 2.5 for the factor stored under
            // key "highPrecision".
            calibration = addInt("calibration", 440);
            shift = addInt("shift", 0);
            highPrecisionFactor = addFloat("highPrecision", 2.5f);
            addSetting(precisionMode = new PrecisionModePreference(this, "precisionMode"));
        }

        Setting<Integer> getCalibration() {
            return calibration;
        }

        Setting<Float> getHighPrecisionFactor() {
            return highPrecisionFactor;
        }

        PrecisionModePreference getPrecisionMode() {
            return precisionMode;
        }

        Setting<Integer> getShift() {
            return shift;
        }
    }

    /**
     * View settings group. The root listens to it for expertMode changes.
     */
    static final class ViewSettings extends SettingsGroup {
        private Setting<Boolean> expertMode;
        private Setting<Boolean> tuningStatus;
        private Setting<Boolean> pitchData;

        ViewSettings(SettingsGroup parent, String key) {
            super(parent, key);
        }

        @Override
        protected void initSettings() {
            // Expert mode defaults to true, so the reset in the root listener runs only after the
            // user turns it off.
            expertMode = addBoolean("expertMode", true);
            tuningStatus = addBoolean("tuningStatus", true);
            pitchData = addBoolean("pitchData", false);
        }

        Setting<Boolean> getExpertMode() {
            return expertMode;
        }

        Setting<Boolean> getPitchData() {
            return pitchData;
        }

        Setting<Boolean> getTuningStatus() {
            return tuningStatus;
        }
    }

    /**
     * Keeps a RecentlyUsedPreference as a unique, most-recent-first list of at most limit ids; a
     * limit of zero or less means no trimming.
     */
    static final class RecentlyUsedLimiter {
        private final RecentlyUsedPreference recentlyUsed;
        private final int limit;

        RecentlyUsedLimiter(RecentlyUsedPreference recentlyUsed, int limit) {
            this.recentlyUsed = recentlyUsed;
            this.limit = limit;
        }

        /**
         * Adds an item to the list and removes older entries if necessary.
         *
         * @param added the item to add.
         */
        void touch(String added) {
            // Example with limit 3: [b, a, c] touched with a gives [a, b, c], and then touched
            // with d gives [d, a, b, c], trimmed to [d, a, b].
            final String[] oldItems = recentlyUsed.getValue();

            // merge list uniquely
            final List<String> recentList = new ArrayList<>();
            // The added id goes first, and the contains check skips its older copy as well as any
            // duplicates already in the stored list.
            recentList.add(added);
            for (String item : oldItems) {
                if (!recentList.contains(item)) {
                    recentList.add(item);
                }
            }

            // trim list
            int size = recentList.size();
            // Only a positive limit trims; with limit 0 every unique id is kept.
            if (this.limit > 0) {
                size = Math.min(size, this.limit);
            }

            // store array
            final String[] newItems = CollectionUtils.toStringArray(recentList.subList(0, size));
            // Each touch stores a new array rather than editing the old one.
            recentlyUsed.setValue(newItems);
        }

        /**
         * Gets a copy of the recent item list.
         *
         * @return a copy of the recent items.
         */
        String[] getRecent() {
            // Returns a copy, so callers can remove entries while looping over the result, as
            // onBeforeNotify does.
            final String[] recent = recentlyUsed.getValue();
            return Arrays.copyOf(recent, recent.length);
        }

        /**
         * Removes an item from the list.
         *
         * @param removed the item to remove.
         */
        void remove(String removed) {
            final List<String> list = new ArrayList<>(Arrays.asList(recentlyUsed.getValue()));
            // List.remove(Object) drops only the first matching entry; touch keeps ids unique, so
            // one match is expected. An absent id stores an unchanged list.
            list.remove(removed);
            final String[] items = CollectionUtils.toStringArray(list);
            recentlyUsed.setValue(items);
        }
    }

    /**
     * Hint flags group; every hint defaults to true.
     */
    static final class HintSettings extends SettingsGroup {
        private Setting<Boolean> chromatic;
        private Setting<Boolean> highPrecision;
        private Setting<Boolean> gaugeWarning;
        private Setting<Boolean> expertMode;
        private Setting<Boolean> powerSavingMode;

        HintSettings(SettingsGroup parent, String key) {
            super(parent, key);
        }

        @Override
        protected void initSettings() {
            chromatic = addBoolean("chromatic", true);
            highPrecision = addBoolean("highPrecision", true);
            gaugeWarning = addBoolean("gaugeWarning", true);
            expertMode = addBoolean("expertMode", true);
            powerSavingMode = addBoolean("powerSavingMode", true);
        }

        final Setting<Boolean> getChromatic() {
            return chromatic;
        }

        final Setting<Boolean> getHighPrecision() {
            return highPrecision;
        }

        final Setting<Boolean> getPowerSavingMode() {
            return powerSavingMode;
        }
    }

    /**
     * Owns the tunings list, the selected tuning id and the recently used ids, and keeps the three
     * consistent through onBeforeNotify.
     */
    static final class TuningSettings extends SettingsGroup {
        /* These are stored:
         * - Default tunings / removed defaults.
         * - All custom tunings.
         */
        private TuningsPreference tunings;

        /**
         * Stored under key "id" and defaulting to the default tuning's name; onBeforeNotify resets
         * it to that name when the id is missing from the list.
         */
        private Setting<String> selectedId;
        /**
         * Limit of 5 set in initSettings.
         */
        private RecentlyUsedLimiter recentlyUsedLimiter;

        TuningSettings(SettingsGroup parent, String key) {
            super(parent, key);
        }

        /**
         * A null diff means "check everything", as passed by load, removeUserTunings and
         * resetTunings; otherwise the repairs run only when the tunings setting is in the changed
         * set.
         */
        @Override
        protected void onBeforeNotify(Set<Setting<?>> diff) {
            // The repairs below are wrapped in their own batch and end with endBatch(true).
            beginBatch();

            if (diff == null || diff.contains(tunings)) {
                // Re-appends the default tuning if it was deleted or missing from loaded data, so
                // there is always one tuning to fall back on.
                if (!tunings.containsTuning(TuningRegistry.DEFAULT_TUNING.name)) {
                    tunings.appendTuning(TuningRegistry.DEFAULT_TUNING);
                }
                // Runs after the default is ensured, so resetting the selection to the default
                // name always points at an existing tuning.
                if (!tunings.containsTuning(selectedId.getValue())) {
                    selectedId.setValue(TuningRegistry.DEFAULT_TUNING.name);
                }
                // check recently used
                for (String usedId : recentlyUsedLimiter.getRecent()) {
                    // Iterates over the copy from getRecent, so removing inside the loop does not
                    // disturb it.
                    if (!tunings.containsTuning(usedId)) {
                        recentlyUsedLimiter.remove(usedId);
                    }
                }
            }
            // endBatch is called unconditionally, so it also pairs with beginBatch when no repair
            // was needed.
            endBatch(true);
        }

        @Override
        protected void initSettings() {
            // selectedId is registered before tunings and the recent list; all three exist before
            // onBeforeNotify can read them.
            selectedId = addString("id", TuningRegistry.DEFAULT_TUNING.name);
            addSetting(tunings = new TuningsPreference(this, "tunings"));
            final RecentlyUsedPreference recentlyUsed = new RecentlyUsedPreference(this, "recentlyUsed");
            addSetting(recentlyUsed);
            // Keeps at most 5 recently used ids.
            recentlyUsedLimiter = new RecentlyUsedLimiter(recentlyUsed, 5);
        }

        /**
         * Inserts the tuning {@code tuning} if it is missing.
         */
        void addTuningIfMissing(TuningRegistry.Tuning tuning, int position) {
            // Inserts at an absolute array position, 0 to count, without regrouping; an id already
            // present is a silent no-op instead of the AssertionError insertTuning would throw.
            if (!tunings.containsTuning(tuning.name)) {
                tunings.insertTuning(tuning, position);
            }
        }

        /**
         * Inserts the tuning {@code tuning} into the group of its base.
         */
        void addTuning(TuningRegistry.Tuning tuning, int refPosition) {
            // refPosition indexes the base group; an id already present throws AssertionError.
            tunings.insertTuningInGroup(tuning, refPosition);
        }

        /**
         * The new tuning gets a generated USER:NN id, is appended at the end and becomes the
         * selection; the label passed in is stored as given.
         */
        TuningRegistry.Tuning createTuning(TuningRegistry.Tuning baseTuning, final String name, final int[] offsets) {
            // Returns the instance built in addNewTuning; the list itself holds a copy of it.
            final TuningRegistry.Tuning newTuning = tunings.addNewTuning(baseTuning, name, offsets);
            selectedId.setValue(newTuning.name);
            return newTuning;
        }

        /**
         * Finds the {@link TuningRegistry.Tuning} for a given id.
         *
         * @param id the identifier of the {@link TuningRegistry.Tuning} to get.
         * @return the found {@link TuningRegistry.Tuning} for the identifier or NULL if not found.
         */
        TuningRegistry.Tuning findTuning(String id) {
            // Returns null for an unknown id, unlike getTuning.
            return tunings.findTuning(id);
        }

        /**
         * Matches on the label text as resolved with context, so several tunings with the same
         * shown name can all be returned.
         */
        List<TuningRegistry.Tuning> findTuningsByName(final Context context, final String name) {
            return tunings.filterTunings(new TunerSettings.Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning tuning) {
                    return tuning.getLabelText(context).equals(name);
                }
            });
        }

        /**
         * Gets the list of all tunings.
         *
         * @return the list of all {@link TuningRegistry.Tuning}.
         */
        TuningRegistry.Tuning[] getAllTunings() {
            // A new array of the stored tunings in list order.
            return tunings.copyTunings();
        }

        /**
         * Gets the currently selected {@link TuningRegistry.Tuning}.
         *
         * @return the current {@link TuningRegistry.Tuning}.
         */
        TuningRegistry.Tuning getCurrentTuning() {
            // Throws AssertionError if the selected id is not in the list; onBeforeNotify resets
            // the selection whenever the tunings change, so after load this is expected to
            // succeed.
            return tunings.getTuning(getSelectedId());
        }

        String getSelectedId() {
            return selectedId.getValue();
        }

        /**
         * A tuning with a null base name is its own base; otherwise the base is looked up and
         * throws if it is not in the list.
         */
        TuningRegistry.Tuning resolveBaseTuning(TuningRegistry.Tuning instrument) {
            final String baseId = instrument.getBaseName();
            return baseId == null ? instrument : getTuning(baseId);
        }

        /**
         * Base tunings in their current order, which is also the group order used by orderTunings.
         */
        List<TuningRegistry.Tuning> getStandardTunings() {
            return tunings.filterTunings(new Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning item) {
                    return item.isBase();
                }
            });
        }

        /**
         * Gets the {@link TuningRegistry.Tuning} for the given id.
         *
         * @param id the identifier of the {@link TuningRegistry.Tuning} to get.
         * @return an instance of {@link TuningRegistry.Tuning}.
         */
        TuningRegistry.Tuning getTuning(String id) {
            return tunings.getTuning(id);
        }

        /**
         * Read from the current TuningList; count always equals its array length.
         */
        int getTuningCount() {
            return tunings.getValue().count;
        }

        /**
         * -1 when absent; otherwise the absolute index in the full list, not the index within a
         * group.
         */
        int getTuningIndex(String id) {
            return tunings.indexOfTuning(id);
        }

        /**
         * Members of one group in array order; a base tuning is included only if its own
         * getBaseTuningName equals baseId.
         */
        List<TuningRegistry.Tuning> getTuningsByBase(final String baseId) {
            return tunings.filterTunings(new Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning item) {
                    return item.getBaseTuningName().equals(baseId);
                }
            });
        }

        /**
         * True only for registered ids deleted and not re-inserted.
         */
        boolean isRemoved(String instrumentId) {
            return tunings.getValue().isRemoved(instrumentId);
        }

        /**
         * Moves the standard {@link TuningRegistry.Tuning} to the new position.
         *
         * @param instrument the {@link TuningRegistry.Tuning} to move.
         * @param position   the new position of the {@link TuningRegistry.Tuning}.
         */
        void moveStandardTuning(TuningRegistry.Tuning instrument, int position) {
            // position indexes the list of base tunings; a non-base tuning throws AssertionError.
            tunings.moveStandardTuning(instrument.name, position);
        }

        /**
         * refPosition indexes the tuning's base group; an unchanged position is a no-op.
         */
        void moveTuningInGroup(TuningRegistry.Tuning tuning, int refPosition) {
            tunings.moveTuningInGroup(tuning.name, refPosition);
        }

        /**
         * Collects the user tunings (not registered) first, then removes each by name; their ids
         * are not added to removedIds.
         */
        void removeUserTunings() {
            final List<TuningRegistry.Tuning> tunings = this.tunings.filterTunings(new Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning item) {
                    return !item.isRegistered();
                }
            });
            // The removals and the repair that follows share one batch.
            beginBatch();
            for (TuningRegistry.Tuning tuning : tunings) {
                this.tunings.removeTuning(tuning.name);
            }
            // Re-checks the default tuning, the selection and the recent list, because a removed
            // user tuning may have been selected or listed as recent.
            onBeforeNotify(null);
            endBatch(true);
        }

        /**
         * Removes all tunings based on the given instrument.
         *
         * @param instrumentId the id of the base {@link TuningRegistry.Tuning}.
         */
        TuningKind removeInstrument(String instrumentId) {
            // check if instrument can be removed
            final TuningKind check = classifyInstrument(instrumentId);
            // An id not in the list throws AssertionError inside classifyInstrument; the default
            // tuning's base group returns IsDefault here with nothing removed.
            if (!check.removable) {
                return check;
            }

            final List<TuningRegistry.Tuning> instruments = getTuningsByBase(instrumentId);
            // Example: for a base B with members [B, B1, B2], the selection moves back to its
            // default if it is in B's group, B2 and B1 are removed first, and B is removed last.
            beginBatch();

            // check if current selected tuning changes
            if (getCurrentTuning().getBaseTuningName().equals(instrumentId)) {
                // Resets to the default id only when the selection belongs to the group being
                // removed.
                selectedId.resetToDefault();
            }

            // remove non-base tunings
            for (int index = instruments.size() - 1; index >= 0; --index) {
                // Counts down so that instruments.remove below doesn't shift entries the loop has
                // yet to visit.
                TuningRegistry.Tuning tuning = instruments.get(index);
                if (!tuning.isBase()) {
                    tunings.removeTuning(tuning.name);
                    recentlyUsedLimiter.remove(tuning.name);
                    instruments.remove(tuning);
                }
            }

            // remove base tunings
            for (TuningRegistry.Tuning tuning : instruments) {
                // Only base tunings are left in instruments here; registered ones are recorded in
                // removedIds by the inner removeTuning.
                tunings.removeTuning(tuning.name);
                recentlyUsedLimiter.remove(tuning.name);
            }

            endBatch(true);
            return check;
        }

        /**
         * After the stored values are read, a full repair runs, so loaded data missing the default
         * tuning or holding a stale selection or recent id is corrected at once.
         */
        @Override
        public synchronized void load(SharedPreferences settings) {
            super.load(settings);
            onBeforeNotify(null);
        }

        /**
         * Removes a non-standard {@link TuningRegistry.Tuning}.
         *
         * @param id the identifier of the {@link TuningRegistry.Tuning}.
         */
        TuningKind removeTuning(String id) {
            // check if tuning can be removed
            final TuningKind check = classifyTuning(id);
            // The default tuning and base tunings are refused and return their kind; only the
            // Removed kind goes on to delete.
            if (!check.removable) {
                return check;
            }

            beginBatch();

            // remove tuning
            tunings.removeTuning(id);

            // adjust current tuning setting
            if (selectedId.getValue().equals(id)) {
                // A deleted selection falls back to the default tuning, which classifyTuning never
                // lets this method remove.
                selectedId.setValue(TuningRegistry.DEFAULT_TUNING.name);
            }
            recentlyUsedLimiter.remove(id);

            endBatch(true);
            return check;
        }

        /**
         * Keeps the user tunings across the reset: the preference returns to the registry defaults
         * with no removed ids, and the user tunings are appended after them in their former
         * relative order.
         */
        void resetTunings() {
            final List<TuningRegistry.Tuning> removed = tunings.filterTunings(new Filter<TuningRegistry.Tuning>() {
                @Override
                public boolean matches(TuningRegistry.Tuning item) {
                    return !item.isRegistered();
                }
            });

            // reset and add user tunings again
            beginBatch();
            // resetToDefault restores the shared defaultTunings value, so registered tunings
            // deleted earlier come back.
            tunings.resetToDefault();
            // appendTuning throws AssertionError for an id already in the defaults; only
            // unregistered tunings are re-appended here.
            for (TuningRegistry.Tuning inst : removed) {
                tunings.appendTuning(inst);
            }
            // Repairs the selection and the recent list against the rebuilt list before the batch
            // ends.
            onBeforeNotify(null);
            endBatch(true);
        }

        /**
         * Selects the {@link TuningRegistry.Tuning} identified by {@code id} as the selected tuning.
         *
         * @param id the id of the {@link TuningRegistry.Tuning} to select.
         */
        void selectTuning(final String id) {
            // Checks before the batch starts, so an unknown id throws AssertionError and changes
            // neither setting.
            if (!tunings.containsTuning(id)) {
                throw new AssertionError("Tuning not registered: " + id);
            }
            // The selection and the recent-list touch are applied together in one batch.
            batch(new Runnable() {
                @Override
                public void run() {
                    selectedId.setValue(id);
                    recentlyUsedLimiter.touch(id);
                }
            });
        }

        /**
         * Returns the tuning as stored after the replace, that is, the list's own copy rather than
         * the instance that was built.
         */
        TuningRegistry.Tuning updateTuningPitches(String id, int[] offsets) {
            tunings.updateTuningPitches(id, offsets);
            return tunings.getTuning(id);
        }

        /**
         * Same pattern as updateTuningPitches; an unknown id throws from getTuning before
         * replaceTuning runs.
         */
        TuningRegistry.Tuning updateTuningName(String id, String name) {
            tunings.updateTuningName(id, name);
            return tunings.getTuning(id);
        }

        /**
         * Classifies the instrument by removability status.
         *
         * @param instrumentId the id of the {@link TuningRegistry.Tuning}.
         * @return the removability of the {@link TuningRegistry.Tuning}.
         */
        TuningKind classifyInstrument(String instrumentId) {
            // An id not in the list throws AssertionError instead of returning a kind.
            final TuningRegistry.Tuning instrument = findTuning(instrumentId);
            if (instrument == null) {
                throw new AssertionError("instrument doesn't exist: " + instrumentId);
            }
            // Only the group of the default tuning's base is protected, as IsDefault; every other
            // group is classed as Removed, which means removable.
            return instrumentId.equals(TuningRegistry.DEFAULT_TUNING.getBaseTuningName()) ? TuningKind.IsDefault : TuningKind.Removed;
        }

        /**
         * The default tuning is IsDefault and any other base tuning is IsStandard, both not
         * removable; all remaining tunings are Removed and may be deleted. An unknown non-default
         * id throws from getTuning.
         */
        TuningKind classifyTuning(String id) {
            if (id.equals(TuningRegistry.DEFAULT_TUNING.name)) {
                return TuningKind.IsDefault;
            }
            return getTuning(id).isBase() ? TuningKind.IsStandard : TuningKind.Removed;
        }

        enum TuningKind {
            /**
             * Removed is the only removable kind; callers return the kind unchanged when removal
             * is refused.
             */
            Removed(true), IsDefault(false), IsStandard(false);

            final boolean removable;

            TuningKind(boolean removable) {
                this.removable = removable;
            }
        }
    }

    /**
     * Performance group with a power-saving flag defaulting to false; it is stored separately from
     * the power-saving hint flag in HintSettings.
     */
    static final class PerformanceSettings extends SettingsGroup {
        private Setting<Boolean> powerSavingMode;

        public PerformanceSettings(SettingsGroup parent, String key) {
            super(parent, key);
        }

        @Override
        protected void initSettings() {
            powerSavingMode = addBoolean("powerSavingMode", false);
        }

        Setting<Boolean> getPowerSavingMode() {
            return powerSavingMode;
        }
    }

    /**
     * Small collection and JSON helpers. The empty arrays are shared instances returned for empty
     * input, so callers must not write into them.
     */
    private static final class CollectionUtils {
        static int[] emptyInts = new int[0];
        static String[] emptyStrings = new String[0];

        /**
         * Matches by comparator result 0 instead of equals, letting difference compare tunings by
         * name alone.
         */
        static <T> boolean containsMatch(Collection<T> collection, T item, Comparator<T> comparator) {
            for (T element : collection) {
                if (comparator.compare(element, item) == 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the items of {@code source} that have no match in {@code excluded}.
         */
        static <T> List<T> difference(Collection<T> source, Collection<T> excluded, Comparator<T> comparator) {
            // Runs in source-size times excluded-size steps, and keeps source order and any
            // duplicates in source.
            final List<T> result = new ArrayList<>();
            for (T item : source) {
                if (!containsMatch(excluded, item, comparator)) {
                    result.add(item);
                }
            }
            return result;
        }

        static String[] toStringArray(Collection<String> collection) {
            // An empty collection returns the shared emptyStrings array instead of a new one.
            if (collection.isEmpty()) {
                return emptyStrings;
            }
            return collection.toArray(new String[0]);
        }

        static int[] toIntArray(JSONArray array) throws JSONException {
            // A null array gives the shared empty int array; a non-numeric element throws
            // JSONException from getInt.
            if (array == null) {
                return emptyInts;
            }
            final int length = array.length();
            final int[] result = new int[length];
            for (int i = 0; i < length; ++i) {
                result[i] = array.getInt(i);
            }
            return result;
        }
    }

    /**
     * Single-method predicate used with TuningsPreference.filterTunings to select tunings from the
     * current list.
     */
    interface Filter<T> {
        boolean matches(T item);
    }

    // endregion
}
