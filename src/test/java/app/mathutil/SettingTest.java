package app.mathutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    static final class Group extends SettingsGroup {
        Group(SettingsGroup owner) {
            super(owner, "g");
        }

        @Override
        protected void initSettings() {
            addBoolean("flag", true);
            addFloat("level", 2.5f);
            addInt("count", 3);
            addString("name", "a");
        }
    }

    static final class Root extends SettingsRoot {
        Root() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void initSettings() {
            addGroup(new Group(this));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Setting<T> at(SettingsGroup root, String path) {
        return (Setting<T>) root.findByPath(path);
    }

    private static List<Set<Setting<?>>> record(SettingsGroup group) {
        final List<Set<Setting<?>>> calls = new ArrayList<>();
        group.addListener(changed -> calls.add(new HashSet<>(changed)));
        return calls;
    }

    @Test
    public void savedValuesLoadBackAndResetRestoresDefaults() {
        Root root = new Root();
        at(root, "g.flag").setValue(false);
        at(root, "g.level").setValue(1.5f);
        assertTrue(root.isDirty());
        root.saveNow();
        assertFalse(root.isDirty());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getBoolean("g.flag", true));
        assertEquals(1.5f, prefs.getFloat("g.level", 0f), 0f);
        assertTrue(prefs.contains("APP_VERSION"));

        Root loaded = new Root();
        assertEquals(Arrays.asList(false, 1.5f, 3, "a"), Arrays.asList(at(loaded, "g.flag").getValue(),
                at(loaded, "g.level").getValue(), at(loaded, "g.count").getValue(), at(loaded, "g.name").getValue()));
        assertFalse(loaded.isDirty());
        loaded.resetToDefault();
        assertEquals(Arrays.asList(true, 2.5f), Arrays.asList(at(loaded, "g.flag").getValue(), at(loaded, "g.level").getValue()));
        assertTrue(loaded.isDirty());
    }

    @Test
    public void changesReachListenersInBatches() {
        Root root = new Root();
        SettingsGroup group = (SettingsGroup) root.findByPath("g");
        final Setting<Boolean> flag = at(root, "g.flag");
        final Setting<Float> level = at(root, "g.level");
        List<Set<Setting<?>>> groupCalls = record(group), rootCalls = record(root);
        group.batch(() -> {
            flag.setValue(false);
            level.setValue(1.5f);
        });
        flag.setValue(false);
        Set<Setting<?>> both = new HashSet<>(Arrays.asList(flag, level));
        assertEquals(Arrays.asList(both), groupCalls);
        assertEquals(Arrays.asList(both), rootCalls);

        // Another root over the same storage picks a save up as one batch on the looper.
        Root other = new Root();
        List<Set<Setting<?>>> otherCalls = record(other);
        root.saveAsync();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(at(other, "g.flag"), at(other, "g.level")))), otherCalls);
        assertEquals(false, at(other, "g.flag").getValue());
    }

    @Test
    public void editsAreStillNoticedAfterAFailedBatchOrLoad() {
        Root root = new Root();
        final Setting<Boolean> flag = at(root, "g.flag");
        List<Set<Setting<?>>> calls = record(root);
        try {
            root.batch(() -> {
                throw new IllegalStateException();
            });
        } catch (IllegalStateException expected) {
        }
        flag.setValue(false);
        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(flag))), calls);

        // A stored value of the wrong type loads as the default, and later edits stay unsaved.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("g.level", "loud").commit();
        Root loaded = new Root();
        at(loaded, "g.level").setValue(1.5f);
        assertTrue(loaded.isDirty());
    }
}
