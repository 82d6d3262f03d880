/*
 * Exercises the tuning manager list through Robolectric by sending real clicks, popup menu picks
 * and synthetic touch streams. Rows are read by the labels of the RecyclerView's laid-out
 * children, so the tall screen qualifier keeps every row on screen as a child. After each gesture
 * the main looper is idled so animations and posted saves finish. The activity is then rebuilt
 * with open(), and stored() re-reads preferences to prove changes persisted. The editor helpers of
 * TuningEditTest complete the instrument-add flow.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** U1 and U3: the tuning manager's list, its gestures and menus, and the instrument dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TuningManagerTest {
    private TuningManagerActivity manager;
    private RecyclerView list;

    private void open() {
        manager = Robolectric.buildActivity(TuningManagerActivity.class).setup().get();
        // Re-assigned on every open(), so helpers always act on the newest activity's list.
        list = manager.findViewById(R.id.tuningListView);
    }

    /** The settings the tuner page reads when it starts again. */
    static TunerSettings.TuningSettings stored() {
        return new TunerSettings(RuntimeEnvironment.getApplication()).getTuningSettings();
    }

    static void idle() {
        // Runs main-looper tasks due within two seconds, enough for item animations and posted
        // work to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private List<String> rows() {
        idle();
        List<String> texts = new ArrayList<>();
        // Only children currently laid out are seen; a row scrolled off screen would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.textLabel);
            // Rows without a textLabel view fall back to the platform text1 view.
            if (label == null)
                label = list.getChildAt(i).findViewById(android.R.id.text1);
            texts.add(label.getText().toString());
        }
        return texts;
    }

    private View row(String text) {
        // Precondition: the text is on screen; otherwise indexOf gives -1 and getChildAt(-1) gives
        // null, failing the caller's next call.
        return list.getChildAt(rows().indexOf(text));
    }

    /** Picks an item of the row's popup menu. */
    private void menu(String text, int item) {
        row(text).findViewById(R.id.buttonMenu).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        // Item positions as the tests use them: 0 edits a tuning or renames an instrument, 1
        // duplicates or adds a tuning, and 2 deletes.
        menu.performItemClick(null, item, 0);
        idle();
    }

    private void touch(int action, long downTime, float x, float y) {
        // Every event shares the gesture's down time, with the current time as its event time and
        // no meta state.
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void swipe(View row) {
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // A swipe starts at x = 1 at mid-row and moves right in ten equal steps to the list's full
        // width.
        touch(MotionEvent.ACTION_DOWN, down, 1, y);
        for (int i = 1; i <= 10; ++i)
            touch(MotionEvent.ACTION_MOVE, down, 1 + i * list.getWidth() / 10f, y);
        touch(MotionEvent.ACTION_UP, down, list.getWidth(), y);
        idle();
    }

    /** Long-presses a row and drags it down by one row. */
    private void dragDown(View row) {
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, down, 10, y);
        // Holding still for a second outlasts the long-press timeout, so the row is picked up for
        // dragging.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 4; ++i) {
            // Four moves of 0.3 row each, with the looper idled between them so every step is
            // handled, then release at 1.2 rows down.
            touch(MotionEvent.ACTION_MOVE, down, 10, y + i * row.getHeight() * 0.3f);
            shadowOf(Looper.getMainLooper()).idle();
        }
        touch(MotionEvent.ACTION_UP, down, 10, y + row.getHeight() * 1.2f);
        idle();
    }

    @Test
    public void instrumentsExpandAndDragAndSwipePersist() {
        open();
        // All sixteen instruments, collapsed.
        assertEquals(16, rows().size());
        // Clicking an instrument expands its tunings directly beneath it.
        row("Guitar (6 strings)").performClick();
        assertEquals(Arrays.asList("Guitar (6 strings)", "Standard", "Drop D", "Double drop D"),
                rows().subList(0, 4));

        // Drop D drops one place below Double drop D; after reopening, index 0 of the Guitar6
        // group is the base, so they are at 2 and 1.
        dragDown(row("Drop D"));
        swipe(row("Bass (4 strings)"));
        assertFalse(rows().contains("Bass (4 strings)"));

        // A fresh activity shows only what was stored.
        open();
        assertFalse(rows().contains("Bass (4 strings)"));
        assertNull(stored().findTuning("Bass4"));
        List<TuningRegistry.Tuning> guitar = stored().getTuningsByBase("Guitar6");
        assertEquals("DoubleDropD", guitar.get(1).name);
        assertEquals("DropD", guitar.get(2).name);
    }

    @Test
    public void swipedRowsThatMayNotGoComeBack() {
        open();
        // The default instrument and its Standard tuning spring back after a swipe, and the
        // standard count stays at sixteen.
        swipe(row("Guitar (6 strings)"));
        row("Guitar (6 strings)").performClick();
        swipe(row("Standard"));
        assertEquals(Arrays.asList("Guitar (6 strings)", "Standard", "Drop D"), rows().subList(0, 3));
        assertEquals(16, stored().getStandardTunings().size());
    }

    @Test
    public void popupMenusDeleteAndRename() {
        TunerSettings settings = new TunerSettings(RuntimeEnvironment.getApplication());
        settings.getTuningSettings().createTuning(TuningRegistry.DEFAULT_TUNING, "Mine",
                TuningRegistry.DEFAULT_TUNING.getOffsets());
        settings.saveNow();
        open();
        row("Guitar (6 strings)").performClick();
        // Deletes the user tuning "Mine" (USER:00), then the whole Bass4 instrument.
        menu("Mine", 2);
        assertFalse(rows().contains("Mine"));
        menu("Bass (4 strings)", 2);
        assertFalse(rows().contains("Bass (4 strings)"));

        // Remembered so the rename can be shown to replace a row, not add one.
        int count = list.getAdapter().getItemCount();
        menu("Bass (5 strings)", 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // an existing instrument keeps its string count, also once its selector is laid out again
        NumberSelectorView strings = dialog.findViewById(R.id.numberSelector);
        ViewGroup parent = (ViewGroup) strings.getParent();
        // Detaching and re-adding forces the selector through layout again.
        parent.removeView(strings);
        parent.addView(strings);
        // Child 2 is the choice that reads "5" in the add dialog; here it must stay disabled.
        assertFalse(((ViewGroup) strings.findViewById(R.id.constraintLayout)).getChildAt(2).isEnabled());
        ((EditText) dialog.findViewById(R.id.editLabel)).setText("My bass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(rows().contains("My bass"));
        // The rename keeps the same item count: the row is relabelled in place.
        assertEquals(count, list.getAdapter().getItemCount());

        open();
        assertTrue(rows().contains("My bass"));
        assertNull(stored().findTuning("USER:00"));
        assertNull(stored().findTuning("Bass4"));
    }

    @Test
    public void popupMenusOpenTheEditor() {
        open();
        row("Guitar (6 strings)").performClick();
        int[] actions = new int[3];
        // Position 1 on the instrument row adds a tuning, which is sent as a copy request.
        menu("Guitar (6 strings)", 1);
        actions[0] = shadowOf(manager).getNextStartedActivity().getIntExtra("action", 0);
        menu("Drop D", 0);
        actions[1] = shadowOf(manager).getNextStartedActivity().getIntExtra("action", 0);
        menu("Drop D", 1);
        Intent duplicate = shadowOf(manager).getNextStartedActivity();
        actions[2] = duplicate.getIntExtra("action", 0);
        // duplicate and add ask for a copy (3), edit for an edit (1)
        assertEquals("[3, 1, 3]", Arrays.toString(actions));
        // The duplicate names its source by id.
        assertEquals("DropD", duplicate.getStringExtra("tuningId"));
    }

    /** U3: a new instrument is named and given a string count, and gets its Standard tuning. */
    @Test
    public void addedInstrumentGetsItsStandardTuning() {
        open();
        // The activity's options menu opens the instrument dialog.
        shadowOf(manager).clickMenuItem(R.id.menu_add_instrument);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editLabel)).setText("Cello");
        NumberSelectorView strings = dialog.findViewById(R.id.numberSelector);
        // The selector's child 2 is the "5" string choice, as asserted next.
        TextView five = (TextView) ((ViewGroup) strings.findViewById(R.id.constraintLayout)).getChildAt(2);
        assertEquals("5", five.getText().toString());
        five.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming the dialog makes the manager start the editor for the instrument's Standard
        // tuning.
        TuningEditActivity editor = TuningEditTest.openEditor(manager);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_createStandardTuning),
                editor.getTitle().toString());
        editor.findViewById(R.id.buttonSave).performClick();
        TuningEditTest.returnResult(manager, editor);

        assertTrue(rows().contains("Cello"));
        row("Cello").performClick();
        // With Cello expanded, its Standard tuning sits right after it.
        assertEquals("Standard", rows().get(rows().indexOf("Cello") + 1));
        TuningRegistry.Tuning cello = stored().findTuningsByName(manager, "Cello").get(0);
        assertTrue(cello.isBase());
        // The new instrument is stored as a base with the five strings chosen.
        assertEquals(5, cello.stringCount);
    }
}
