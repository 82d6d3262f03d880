/*
 * Drives SettingActivity under Robolectric and checks what a fresh TunerSettings reads back
 * afterwards. Rows are reached by index. The free rows toggle and persist, while the paid rows
 * stay disabled and lead to a purchase help dialog, unless a subclass answers that the expert
 * options are owned. Dialogs are fragments found by tag, so every lookup idles the main looper
 * first, and texts are located by a depth-first search of the dialog's views.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** Rows in SettingActivity's order: beep, quick tune, pitch data, high precision, power saving. */
    private static List<SettingsActivity.SettingView<?>> rows(SettingsActivity activity) {
        return activity.getSettingViews();
    }

    private static AlertDialog shownDialog(SettingsActivity activity, String id) {
        // Dialog fragments appear on a later looper pass, so without this idle the lookup would
        // find nothing.
        ShadowLooper.idleMainLooper();
        AlertDialogFragment fragment = AlertDialogFragment.findDialog(activity.getSupportFragmentManager(), id);
        assertNotNull(id, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the dialog's click handling and dismissal finish before the test checks their
        // effects.
        ShadowLooper.idleMainLooper();
    }

    private static TunerSettings tunerPageSettings() {
        // Builds settings from the application context, the way the tuner page reads them, so the
        // checks see what was stored.
        return new TunerSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void switchRowsPersistForTheTunerPageWhilePaidRowsStayLocked() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        List<SettingsActivity.SettingView<?>> rows = rows(controller.get());
        // One click on row 0 and one on row 4 toggle beep and power saving, and the reads below
        // expect beep off and power saving on.
        rows.get(0).performClick();
        rows.get(4).performClick();
        // Without a purchase, rows 1 to 3 are locked both as rows and as their control views.
        for (int n = 1; n <= 3; n++) {
            assertFalse(rows.get(n).isControlEnabled());
            assertFalse(rows.get(n).getControlView().isEnabled());
        }
        // The values are read only after pause and stop, so they must be stored by then.
        controller.pause().stop();

        TunerSettings read = tunerPageSettings();
        assertFalse(read.getIndicationSettings().getBeep().getValue());
        assertTrue(read.getPerformanceSettings().getPowerSavingMode().getValue());
        // Quick tune was never clicked and stays off.
        assertFalse(read.getIndicationSettings().getQuickTune().getValue());
    }

    @Test
    public void helpExplainsARowAndALockedRowLeadsToPurchaseOptions() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        rows(activity).get(0).getHelpButton().performClick();
        // The help button opens the dialog tagged helpDialog, which carries the row's help text.
        AlertDialog help = shownDialog(activity, "helpDialog");
        assertNotNull(findText(help, activity.getString(R.string.help_content_beepSound)));
        press(help, DialogInterface.BUTTON_POSITIVE);

        rows(activity).get(1).performClick();
        // A click on a locked row opens a different tag. Its message is the charged-option notice
        // naming the expert options, a blank line, then the row's own help.
        AlertDialog locked = shownDialog(activity, "helpDialog_purchaseExpertMode");
        assertNotNull(findText(locked, activity.getString(R.string.help_format_chargedOption,
                activity.getString(R.string.option_label_expertOptions)) + "\n\n"
                + activity.getString(R.string.help_content_quickTune)));
        // The neutral button starts PurchaseActivity and leaves the locked setting off.
        press(locked, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.getTunerSettings().getIndicationSettings().getQuickTune().getValue());
    }

    @Test
    public void restoreDefaultsResetsSettingsButKeepsTheTunings() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity built next already sees beep off and a
        // chosen tuning.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("indication.beep", false).putString("tuning.id", "Bass4").commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((android.widget.CompoundButton) rows(activity).get(0).getControlView()).isChecked());

        shadowOf(activity).clickMenuItem(R.id.menu_restore_default_settings);
        // The restore menu item asks for confirmation first, and only the positive button carries
        // it out.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(((android.widget.CompoundButton) rows(activity).get(0).getControlView()).isChecked());
        TunerSettings read = tunerPageSettings();
        assertTrue(read.getIndicationSettings().getBeep().getValue());
        // Restoring resets settings only, so the stored tuning id survives.
        assertEquals("Bass4", read.getTuningSettings().getSelectedId());
    }

    /** A test subclass whose purchases answer that the expert options are owned. */
    public static class PaidSettingActivity extends SettingActivity {
        @Override
        protected PaidItemManager createPurchases() {
            // Answers with one owned purchase of the expert options product, which unlocks the
            // paid rows.
            return PaidItemManagerTest.withPurchases(this, PaidItemManagerTest.purchase("expert_options_350", false));
        }
    }

    @Test
    public void ownedExpertOptionsUnlockThePaidRows() {
        ActivityController<PaidSettingActivity> controller = Robolectric.buildActivity(PaidSettingActivity.class).setup();
        PaidSettingActivity activity = controller.get();
        List<SettingsActivity.SettingView<?>> rows = rows(activity);
        for (int n = 1; n <= 3; n++) assertTrue(rows.get(n).isControlEnabled());
        // Rows 1 and 2 toggle on directly, while row 3 opens a list dialog keyed by its setting
        // name.
        rows.get(1).performClick();
        rows.get(2).performClick();
        rows.get(3).performClick();
        AlertDialog levels = shownDialog(activity, "listSetting:pitch.highPrecision");
        View option = findText(levels, activity.getString(R.string.setting_summary_format_highPrecisionLevel, "1.5"));
        ((View) option.getParent()).performClick();
        press(levels, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.setting_summary_format_highPrecisionLevel, "1.5"),
                rows.get(3).getSummaryView().getText().toString());
        controller.pause().stop();

        TunerSettings read = tunerPageSettings();
        assertTrue(read.getIndicationSettings().getQuickTune().getValue());
        assertTrue(read.getViewSettings().getPitchData().getValue());
        assertEquals(1.5f, read.getPitchSettings().getHighPrecisionFactor().getValue(), 0f);
    }

    /**
     * Searches the dialog's whole window, so title, message and custom views are all covered.
     */
    private static TextView findText(AlertDialog dialog, String text) {
        return findText(dialog.getWindow().getDecorView(), text);
    }

    private static TextView findText(View view, String text) {
        // Depth-first: a view matches only on exact text equality, and the first match in child
        // order wins; null means nothing matched.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                TextView found = findText(((ViewGroup) view).getChildAt(n), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
