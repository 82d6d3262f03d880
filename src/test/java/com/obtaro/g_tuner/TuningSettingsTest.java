/*
 * Checks the tuning rules of TunerSettings.TuningSettings: persisting to preferences, removal
 * limits, id reuse, moves within groups and the nearest-string boundaries. Settings are changed in
 * memory, written with saveNow, then re-read by load(), which builds fresh settings from the
 * default shared preferences. The JSON stored under "tuning.tunings" and the list under
 * "tuning.recentlyUsed" are inspected raw, and one test edits the JSON before reloading.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtaro.g_tuner.TunerSettings.TuningSettings.TuningKind;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** U5 and the tuning rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TuningSettingsTest {
    /**
     * The same default preferences TunerSettings writes, used to read and edit its raw strings.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static TunerSettings.TuningSettings load() {
        return TuningManagerTest.stored();
    }

    private static List<String> ids(List<TuningRegistry.Tuning> tunings) {
        String[] ids = new String[tunings.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = tunings.get(i).name;
        return Arrays.asList(ids);
    }

    @Test
    public void userTuningsSurviveAsJsonWithDefaultsForTheRest() throws Exception {
        TunerSettings settings = new TunerSettings(RuntimeEnvironment.getApplication());
        TunerSettings.TuningSettings tunings = settings.getTuningSettings();
        assertEquals("Guitar6", tunings.getSelectedId());
        // Untouched settings hold every registered tuning and select Guitar6.
        assertEquals(TuningRegistry.getAllTunings().length, tunings.getAllTunings().length);

        tunings.createTuning(TuningRegistry.DEFAULT_TUNING, "Mine", new int[] {1, 2, 3, 4, 5, 6});
        // A null base creates an instrument, USER:01, right after USER:00.
        tunings.createTuning(null, "Harp", new int[] {30, 40});
        tunings.updateTuningName("USER:00", "Ours");
        tunings.removeInstrument("Bass4");
        tunings.selectTuning("DropD");
        // Recently used ids run newest first, so USER:01 precedes DropD.
        tunings.selectTuning("USER:01");
        settings.saveNow();

        assertEquals("[\"USER:01\",\"DropD\"]", prefs.getString("tuning.recentlyUsed", null));
        JSONObject json = new JSONObject(prefs.getString("tuning.tunings", null));
        assertEquals("[\"Bass4\"]", json.getJSONArray("removed").toString());
        String items = json.getJSONArray("items").toString();
        // User items keep their id, label, base and pitches.
        assertTrue(items, items.contains("{\"id\":\"USER:00\",\"label\":\"Ours\",\"base\":\"Guitar6\",\"pitches\":[1,2,3,4,5,6]}"));
        assertTrue(items, items.contains("{\"id\":\"USER:01\",\"label\":\"Harp\",\"pitches\":[30,40]}"));
        // An instrument with no base is written without a "base" key.
        assertFalse(items, items.contains("\"base\":null"));
        // A registered tuning missing from the stored items (and not removed) comes back at the end
        json.getJSONArray("items").remove(ids(Arrays.asList(tunings.getAllTunings())).indexOf("Mandolin"));
        // commit writes synchronously, so the load below sees the edit.
        prefs.edit().putString("tuning.tunings", json.toString()).commit();

        TunerSettings.TuningSettings loaded = load();
        assertEquals("USER:01", loaded.getSelectedId());
        assertEquals("Ours", loaded.getTuning("USER:00").getStaticLabel());
        assertTrue(loaded.getTuning("USER:01").isBase());
        assertNull(loaded.findTuning("Bass4"));
        TuningRegistry.Tuning[] all = loaded.getAllTunings();
        // A registered tuning missing from the items, and not listed as removed, is appended at
        // the end, so the count is unchanged.
        assertEquals("Mandolin", all[all.length - 1].name);
        assertEquals(tunings.getAllTunings().length, all.length);
    }

    @Test
    public void removalProtectsDefaultAndStandardTuningsAndFreesIds() {
        TunerSettings.TuningSettings tunings = load();
        // The default and standard tunings are refused, and the kind returned tells why.
        assertEquals(TuningKind.IsDefault, tunings.removeTuning("Guitar6"));
        assertEquals(TuningKind.IsStandard, tunings.removeTuning("Bass4"));
        assertEquals(TuningKind.IsDefault, tunings.removeInstrument("Guitar6"));

        tunings.createTuning(TuningRegistry.DEFAULT_TUNING, "A", new int[6]);
        tunings.createTuning(TuningRegistry.DEFAULT_TUNING, "B", new int[6]);
        tunings.selectTuning("USER:00");
        assertEquals(TuningKind.Removed, tunings.removeTuning("USER:00"));
        // Removing the selected tuning falls back to the default Guitar6.
        assertEquals("Guitar6", tunings.getSelectedId());
        // The freed id USER:00 is handed out again by the next create.
        assertEquals("USER:00", tunings.createTuning(null, "C", new int[4]).name);

        tunings.selectTuning("OpenA");
        assertEquals(TuningKind.Removed, tunings.removeInstrument("Guitar7"));
        assertNull(tunings.findTuning("Guitar7"));
        // After removing Guitar7 the selection is still OpenA.
        assertEquals("OpenA", tunings.getSelectedId());
        tunings.createTuning(tunings.getTuning("Bass5"), "D", new int[5]);
        assertEquals(TuningKind.Removed, tunings.removeInstrument("Bass5"));
        // Removing an instrument also removes user tunings based on it; afterwards the selection
        // is Guitar6, not OpenA.
        assertTrue(tunings.getTuningsByBase("Bass5").isEmpty());
        assertEquals("Guitar6", tunings.getSelectedId());
    }

    @Test
    public void movesKeepTuningsGroupedByInstrument() {
        TunerSettings.TuningSettings tunings = load();
        tunings.createTuning(TuningRegistry.DEFAULT_TUNING, "Mine", new int[6]);
        // Position 1 within the group is right after the base, so the user tuning moves ahead of
        // DropD.
        tunings.moveTuningInGroup(tunings.getTuning("USER:00"), 1);
        // Bass4 becomes the first standard tuning.
        tunings.moveStandardTuning(tunings.getTuning("Bass4"), 0);

        assertEquals(Arrays.asList("Bass4", "Guitar6", "Guitar7"), ids(tunings.getStandardTunings()).subList(0, 3));
        assertEquals(Arrays.asList("Guitar6", "USER:00", "DropD"), ids(tunings.getTuningsByBase("Guitar6")).subList(0, 3));
        // The full list keeps each instrument's group together in the new instrument order.
        assertEquals(Arrays.asList("Bass4", "Guitar6", "USER:00", "DropD"),
                ids(Arrays.asList(tunings.getAllTunings())).subList(0, 4));
    }

    @Test
    public void nearestStringEndsHalfwayOrTwoAndAHalfAbove() {
        // strings out of pitch order: 7, 0, 2, 20
        TuningRegistry.Tuning tuning = new TuningRegistry.Tuning("t", "t", null, new int[] {7, 0, 2, 20});
        int[] strings = new int[8];
        // Pairs around each boundary: 0 and 2 split at 1, halfway; 2 and 7 split at 4.5, both
        // halfway and 2.5 above; 7 and 20 split at 9.5, 2.5 above 7 and before the halfway 13.5.
        float[] offsets = {-30f, 1f, 1.1f, 4.5f, 4.6f, 9.5f, 9.6f, 99f};
        for (int i = 0; i < offsets.length; i++)
            strings[i] = tuning.nearestString(offsets[i]);
        // A reading exactly on a boundary stays with the lower string, and readings past either
        // end go to the nearest outer string.
        assertEquals("[1, 1, 2, 2, 0, 0, 3, 3]", Arrays.toString(strings));
        // A tuning with no strings gives -1.
        assertEquals(-1, new TuningRegistry.Tuning("e", "e", null, new int[0]).nearestString(0f));
    }
}
