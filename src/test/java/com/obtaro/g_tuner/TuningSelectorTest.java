/*
 * Tests the tuning selector on the tuner page, opened in a dialog from the main activity. The
 * selector shows help while its control is disabled; once enabled by hand, it opens a list dialog
 * whose tapped row becomes the tuner's tuning. The main looper is idled after each tap so dialogs
 * appear and close, and ShadowDialog.getLatestDialog gives the newest one. The choice reaches
 * stored settings only once the panel's positive button is pressed.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** U4: the tuning selector on the tuner page and its list dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TuningSelectorTest {

    /**
     * Collects the label of every laid-out row into seen and returns the row with the given text,
     * or null when it is not on screen.
     */
    private static View rowOf(RecyclerView list, String text, List<String> seen) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.textLabel);
            // List rows may use textLabel or the platform text1 view.
            if (label == null)
                label = list.getChildAt(i).findViewById(android.R.id.text1);
            seen.add(label.getText().toString());
        }
        return list.getChildAt(seen.indexOf(text));
    }

    @Test
    public void listDialogSelectsATuningOnlyWhenEnabled() {
        MainActivity tuner = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the tuning name opens the panel dialog that holds the selector.
        tuner.findViewById(R.id.tuningNameIndicator).performClick();
        TuningManagerTest.idle();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        TuningSelectorView selector = panel.findViewById(R.id.tuningSelector);

        // unpaid, a tap shows the help instead of the list
        selector.performClick();
        TuningManagerTest.idle();
        // The newest dialog then has no tuning list.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tuningListView));

        // Enables the control by hand, as a paid setup would.
        selector.setControlEnabled(true);
        selector.performClick();
        TuningManagerTest.idle();
        Dialog listDialog = ShadowDialog.getLatestDialog();
        List<String> seen = new ArrayList<>();
        View dropD = rowOf((RecyclerView) listDialog.findViewById(R.id.tuningListView), "Drop D", seen);
        // seen is the failure message, so a missing instrument shows every label read.
        assertTrue(seen.toString(), seen.contains("Guitar (6 strings)") && seen.contains("Bass (4 strings)"));
        dropD.performClick();
        TuningManagerTest.idle();

        assertFalse(listDialog.isShowing());
        // the tuner page sets the selector up again after the change, enabled only when paid
        assertFalse(selector.isControlEnabled());
        selector.setControlEnabled(true);
        // The selector's saved name now shows the chosen tuning.
        assertEquals("Drop D", ((TextView) selector.findViewById(R.id.textSavedName)).getText().toString());
        panel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TuningManagerTest.idle();
        // DropD is the id behind the label "Drop D".
        assertEquals("DropD", TuningManagerTest.stored().getSelectedId());
    }

    @Test
    public void unpaidSelectorShowsTheNotesOfTheTuningItNames() {
        TunerSettings settings = new TunerSettings(RuntimeEnvironment.getApplication());
        // A null base makes Cello a new instrument with four strings.
        settings.getTuningSettings().createTuning(null, "Cello",
                new int[] {MidiNotes.NOTE_2_0, MidiNotes.NOTE_2_7, MidiNotes.NOTE_3_2, MidiNotes.NOTE_3_9});
        settings.saveNow();
        MainActivity tuner = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shift label opens the same panel with its selector.
        tuner.findViewById(R.id.tuningShiftLabel).performClick();
        TuningManagerTest.idle();
        TuningSelectorView selector = ShadowDialog.getLatestDialog().findViewById(R.id.tuningSelector);
        assertEquals("Guitar (6 strings)", ((TextView) selector.findViewById(R.id.textSavedName)).getText().toString());
        // The default guitar is named, and its own six notes are shown, not those of Cello.
        assertEquals("E - A - D - G - B - E", ((TextView) selector.findViewById(R.id.textNoteArrangement)).getText().toString());
    }
}
