/*
 * Drives the tuning editor as the manager launches it. A launch request is started for a result
 * from the manager, and the intent it started is built into a real editor activity. Once the
 * editor finishes, its result code and intent are handed back to the manager by hand. setUp stores
 * two user tunings before the manager opens: "Mine" gets USER:00 and "Yours" gets USER:01. Each
 * check re-reads the stored settings, and the result codes seen are 1 saved, 0 cancelled, 2
 * deleted and 3 asking for a duplicate.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** U2: the tuning editor, started by the manager for a result. */
@RunWith(RobolectricTestRunner.class)
public class TuningEditTest {
    private TuningManagerActivity manager;

    /** Opens the editor the caller has just started for a result. */
    static TuningEditActivity openEditor(Activity caller) {
        // getNextStartedActivity consumes the oldest intent the caller started, so each call here
        // must follow exactly one start.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<TuningEditActivity> controller = Robolectric.buildActivity(TuningEditActivity.class, intent);
        // Robolectric leaves the calling package unset unless told, so this gives the editor a
        // caller as a real start for a result would.
        shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
        // setup runs the activity through create, start and resume, so its views exist before the
        // test touches them.
        return controller.setup().get();
    }

    static void returnResult(Activity caller, TuningEditActivity editor) {
        // Precondition: the editor has already called finish, which is what a result is delivered
        // after.
        assertTrue(editor.isFinishing());
        // receiveResult finds the request code by matching this intent against those the caller
        // started, so it must be the very intent openEditor used.
        shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
    }

    private TuningEditActivity open(TuningEditActivity.LaunchRequest request) {
        // Request code 1; the tests only ever compare result codes, never this one.
        request.startForResult(manager, 1);
        return openEditor(manager);
    }

    @Before
    public void setUp() {
        TunerSettings settings = new TunerSettings(RuntimeEnvironment.getApplication());
        settings.getTuningSettings().createTuning(TuningRegistry.DEFAULT_TUNING, "Mine", new int[] {1, 2, 3, 4, 5, 6});
        settings.getTuningSettings().createTuning(TuningRegistry.DEFAULT_TUNING, "Yours", new int[] {6, 5, 4, 3, 2, 1});
        // Written out now so the manager built on the next line reads both tunings from
        // preferences.
        settings.saveNow();
        manager = Robolectric.buildActivity(TuningManagerActivity.class).setup().get();
    }

    @Test
    public void savedTuningGoesBackToTheCallerAndIsStored() {
        TuningEditActivity editor = open(TuningEditActivity.newDuplicateRequest("DropD"));
        // A duplicate proposes the source id with " 2" appended as its name.
        assertEquals("DropD 2", ((EditText) editor.findViewById(R.id.editTuningName)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTuningName)).setText("Lower");
        ViewGroup notes = editor.findViewById(R.id.noteArrangementEditor);
        // Child 5 is the sixth string, and one press lowers its offset by one; that is why DropD's
        // offset 5 minus 1 is expected below.
        notes.getChildAt(5).findViewById(R.id.buttonDown).performClick();
        editor.findViewById(R.id.buttonSave).performClick();

        assertEquals(1, shadowOf(editor).getResultCode());
        // The id is taken before returnResult, while the editor's result intent is at hand.
        String id = shadowOf(editor).getResultIntent().getStringExtra("tuningId");
        returnResult(manager, editor);
        // stored() builds fresh settings from preferences, so this checks what was persisted, not
        // the editor's memory.
        TuningRegistry.Tuning saved = TuningManagerTest.stored().getTuning(id);
        assertEquals("Lower", saved.getStaticLabel());
        assertEquals("Guitar6", saved.getBaseName());
        assertEquals(TuningRegistry.StandardTunings.DROP_D.getOffset(5) - 1, saved.getOffset(5));
        // Saving also makes the new tuning the selected one.
        assertEquals(id, TuningManagerTest.stored().getSelectedId());
    }

    @Test
    public void nameInUseIsRefused() {
        TuningEditActivity editor = open(TuningEditActivity.newEditRequest("USER:01"));
        ((EditText) editor.findViewById(R.id.editTuningName)).setText("Mine");
        editor.findViewById(R.id.buttonSave).performClick();

        // A clashing name keeps the editor open with a dialog, and the stored label of USER:01
        // stays "Yours".
        assertFalse(editor.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Yours", TuningManagerTest.stored().getTuning("USER:01").getStaticLabel());
    }

    @Test
    public void cancelDiscardAndDuplicateStoreNothing() {
        TuningEditActivity editor = open(TuningEditActivity.newCreateRequest("New", new int[] {1, 2, 3, 4}));
        editor.findViewById(R.id.buttonCancel).performClick();
        assertEquals(0, shadowOf(editor).getResultCode());
        editor = open(TuningEditActivity.newDuplicateRequest("Guitar6"));
        shadowOf(editor).clickMenuItem(R.id.menu_discard);
        assertEquals(0, shadowOf(editor).getResultCode());
        // Ten counts the two user tunings from setUp; a stored copy of Guitar6 would make eleven.
        assertEquals(10, TuningManagerTest.stored().getTuningsByBase("Guitar6").size());
        assertTrue(TuningManagerTest.stored().findTuningsByName(manager, "New").isEmpty());

        editor = open(TuningEditActivity.newEditRequest("USER:00"));
        shadowOf(editor).clickMenuItem(R.id.menu_create);
        // Code 3 returns to the manager, which starts a new editor itself; the next lines check
        // that it asks for a copy (action 3) of USER:00.
        assertEquals(3, shadowOf(editor).getResultCode());
        returnResult(manager, editor);
        Intent duplicate = shadowOf(manager).getNextStartedActivity();
        assertEquals(Arrays.asList(3, "USER:00"), Arrays.asList(duplicate.getIntExtra("action", 0),
                duplicate.getStringExtra("tuningId")));
    }

    @Test
    public void confirmedDeleteRemovesOnlyThatTuning() {
        TuningEditActivity editor = open(TuningEditActivity.newEditRequest("USER:00"));
        shadowOf(editor).clickMenuItem(R.id.menu_discard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result and the removal are checked only after the looper has run posted work.
        TuningManagerTest.idle();

        assertEquals(2, shadowOf(editor).getResultCode());
        assertNull(TuningManagerTest.stored().findTuning("USER:00"));
        // Only the confirmed tuning goes; its neighbour USER:01 is still stored.
        assertNotNull(TuningManagerTest.stored().findTuning("USER:01"));
    }
}
