/*
 * Runs MainActivity under Robolectric with a shadowed microphone that plays a synthetic tone in
 * real time, then checks what the page shows, draws, beeps, saves and opens. Tests set toneHz and
 * failedReads, which the reading thread picks up. They advance time with run, which sleeps and
 * idles the main looper together. Settings change by saving a separate TunerSettings, which the
 * running page picks up, and are read back the same way. Teardown pauses, idles and only then
 * destroys, so the engine's worker stops first.
 */
package com.obtaro.g_tuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The tuner page's jobs, each through MainActivity with a fed microphone. */
@RunWith(RobolectricTestRunner.class)
public class TunerPageTest {
    private static final double A2 = 110.0; // the 5th string of the standard guitar
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * NaN means silence: the generated wave stays zero until a test sets a frequency. It is
     * volatile because the reading thread reads it while tests write it.
     */
    private volatile double toneHz = Double.NaN;
    /**
     * Reads still to fail, counted down on the reading thread; Integer.MAX_VALUE keeps them
     * failing for any test's length.
     */
    private volatile int failedReads = 0;
    /**
     * Kept as a field so each read continues the sine where the last one stopped, whereas a local
     * counter would restart the phase on every read.
     */
    private long n; // samples played; the provider is asked for a source on every read
    private final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * Records every AudioTrack that writes data, so a test can pick out the beep track.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener beepCapture =
            (track, data, format) -> tracks.add(track);
    private ActivityController<MainActivity> controller;

    @Before
    public void feedMicrophone() {
        // Installed before each test, so every AudioRecord the engine opens reads from this
        // provider.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // a blocking read in real time, as the tracker limits drift per wall-clock second
                try { Thread.sleep(1000L * size / record.getSampleRate()); } catch (InterruptedException e) { return 0; }
                // The sleep above lasts as long as the buffer would play, for example 1000 * 1024
                // / 44100 = 23 ms with integer division. A failing read still waits that long
                // before returning ERROR_DEAD_OBJECT.
                if (failedReads > 0) { failedReads--; return AudioRecord.ERROR_DEAD_OBJECT; }
                // Radians per sample; when toneHz is NaN this is NaN too, and the loop writes
                // zeros.
                double w = 2 * Math.PI * toneHz / record.getSampleRate();
                // The fundamental at 8000 plus its second harmonic at 4000 peaks below 12000,
                // inside the short range, and n advances with every sample written.
                for (int i = 0; i < size; i++, n++)
                    data[offset + i] = Double.isNaN(w) ? 0 : (short) (8000 * Math.sin(w * n) + 4000 * Math.sin(2 * w * n));
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(beepCapture);
    }

    @After
    public void close() {
        ShadowAudioTrack.removeAudioDataListener(beepCapture);
        // There is nothing to tear down when no activity was built or it is already destroyed.
        if (controller == null || controller.get().isDestroyed()) return;
        controller.pause();
        // Idling between pause and stop lets that shutdown run before the activity goes away.
        shadowOf(Looper.getMainLooper()).idle(); // the engine stops its worker
        controller.stop().destroy();
    }

    private MainActivity start() {
        // Granting first means setup does not stop at the permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Lets the engine's threads and the main looper run for the given time. */
    private static void run(long ms) throws InterruptedException {
        // Worker threads run in real time, but the main looper's clock moves only when idled, so
        // each 10 ms sleep is matched by 10 ms of looper time; run(1500) is 150 such steps.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first, so a dialog shown on a later looper pass is already the latest.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text the dialog shows. */
    private static String message(AlertDialog dialog) {
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Texts are separated by '|', so a contains check does not run across two adjacent views.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) view).getChildCount(); k++)
                collect(((android.view.ViewGroup) view).getChildAt(k), texts);
    }

    private TunerSettings savedSettings() {
        return new TunerSettings(app);
    }

    /** Texts drawn and whether a path was drawn when the view draws itself. */
    private static List<String> draw(View view) {
        final List<String> drawn = new ArrayList<>();
        // Lays the view out at the bitmap's size, so it draws with the same bounds as its canvas.
        view.layout(0, 0, 600, 200);
        // Only drawText and drawPath are overridden: each text drawn is recorded, and each path
        // adds the marker "path".
        view.draw(new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                drawn.add("path");
            }
        });
        return drawn;
    }

    /** The user's answer to the system's permission prompt. */
    private static void answer(MainActivity activity, int result) {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The prompt must ask for the microphone permission alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Feeds the answer back as the system's request-permissions result, with the names and
        // results under the same extras keys.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void startAsksForTheMicrophoneThenStartsTheEngine() throws Exception {
        // No permission is granted here, so setup opens the system prompt.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // an interrupted prompt answers with nothing, and the page asks again on return
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Pausing and resuming is that return, and its new prompt is the one answered next.
        controller.pause().resume();
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog denied = dialog();
        assertTrue(message(denied).contains(activity.getString(R.string.dialog_message_permissionNotGranted)));
        click(denied, DialogInterface.BUTTON_POSITIVE); // Close

        controller.pause().resume(); // asked again on return
        // With the rationale flag set, the next denial shows the rejection dialog instead of the
        // not-granted one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = dialog();
        assertTrue(message(rationale).contains(activity.getString(R.string.dialog_message_permissionRejected)));
        click(rationale, DialogInterface.BUTTON_POSITIVE); // Allow asks once more

        // The grant goes to the shadow application before the answer, so any permission check
        // after the result also sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        toneHz = A2;
        run(1500);
        // 1500 ms of a 110 Hz tone is enough for the page to report it with one decimal.
        assertEquals("Detected 110.0Hz", text(activity.getWindow().getDecorView(), R.id.pitchInfo_detected));
    }

    @Test
    public void liveToneShowsNoteStringNeedleSideAndInTune() throws Exception {
        MainActivity activity = start();
        View page = activity.getWindow().getDecorView();
        // 110 * 2^(20/1200) ≈ 111.28 Hz, which the page shows as A on string 5 at +20 cents.
        toneHz = A2 * Math.pow(2, 20 / 1200.0); // 20 cents sharp
        run(1500);
        assertEquals("A", text(page, R.id.noteNameIndicator1));
        assertEquals("5", text(page, R.id.stringNumberIndicator));
        assertEquals("+20c", text(page, R.id.pitchInfo_error));
        // The sharp side is lit at full alpha and the flat side is dimmed to 0.1.
        assertEquals(1f, page.findViewById(R.id.imageViewLargeSharp).getAlpha(), 0f);
        assertEquals(0.1f, page.findViewById(R.id.imageViewLargeFlat).getAlpha(), 0f);

        toneHz = A2;
        run(1500);
        assertEquals(1f, page.findViewById(R.id.imageViewLargeFlat).getAlpha(), 0f); // both lit: in tune
        assertEquals(1f, page.findViewById(R.id.imageViewLargeSharp).getAlpha(), 0f);
        List<String> spectrum = draw(page.findViewById(R.id.spectrumView));
        // Some spectrum label must fall between 108.0 and 111.9, which the regex accepts; the
        // drawn list serves as the failure message.
        assertTrue(spectrum.toString(), spectrum.stream().anyMatch(s -> s.matches("1(0[89]|1[01])\\.\\d")));
        assertTrue(draw(page.findViewById(R.id.waveformView)).contains("path"));

        TunerSettings settings = savedSettings(); // concert pitch 442 Hz: the same tone is now flat
        settings.getPitchSettings().getCalibration().setValue(442);
        // The running page takes up the saved calibration without a restart.
        settings.saveNow();
        run(1500);
        // With A4 at 442, A2 is 110.5 Hz, and 1200 * log2(110 / 110.5) ≈ -7.85 cents, so the page
        // shows -7.8c or -7.9c.
        assertTrue(text(page, R.id.pitchInfo_error).matches("-[78]\\.\\dc"));
        assertEquals(0.1f, page.findViewById(R.id.imageViewLargeSharp).getAlpha(), 0f);

        // the views draw the strings of the tuning handed to the page
        TunerController tuner = ReflectionHelpers.getField(activity, "tuner");
        // The page's controller is read from its private field, and a seven-string guitar tuning
        // makes the spectrum draw a 7.
        tuner.setInstrument(TuningRegistry.StandardTunings.GUITAR_7);
        assertTrue(draw(page.findViewById(R.id.spectrumView)).contains("7"));
    }

    @Test
    public void inTuneBeepFollowsTheBeepSetting() throws Exception {
        TunerSettings settings = savedSettings();
        settings.getIndicationSettings().getBeep().setValue(false);
        settings.saveNow();
        MainActivity activity = start();
        // The last track that wrote data while the page started is taken as the beep, so the list
        // must not be empty here.
        AudioTrack beep = tracks.get(tracks.size() - 1);
        toneHz = A2;
        run(1500);
        // With beep off, reaching the in-tune 110 Hz leaves the track stopped.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, beep.getPlayState());

        settings.getIndicationSettings().getBeep().setValue(true);
        settings.saveNow();
        toneHz = A2 * 1.05; // off the string, then back in tune
        // 110 * 1.05 = 115.5 Hz is about 84 cents sharp, far enough to leave the in-tune state so
        // the return is a new in-tune event.
        run(1000);
        toneHz = A2;
        run(1500);
        // Now that beep is on, the new in-tune event starts playback.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, beep.getPlayState());
        assertTrue(activity.findViewById(R.id.imageViewLargeFlat).getAlpha() == 1f);
    }

    @Test
    public void calibrationDialogStepsWithinRangeAndOkSavesCancelReverts() {
        MainActivity activity = start();
        activity.findViewById(R.id.calibrationControlContainer).performClick();
        AlertDialog calibration = dialog();
        View down = calibration.findViewById(R.id.buttonDown);
        // Forty steps down from 440 reach 400, where the down button disables itself. The page
        // indicator follows live while the dialog is open.
        for (int k = 0; k < 40; k++) down.performClick();
        assertEquals("400", text(activity.getWindow().getDecorView(), R.id.concertPitchIndicator));
        assertTrue(!down.isEnabled());
        // Cancel restores both the shown and the stored value.
        click(calibration, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("440", text(activity.getWindow().getDecorView(), R.id.concertPitchIndicator));
        assertEquals(440, (int) savedSettings().getPitchSettings().getCalibration().getValue());

        activity.findViewById(R.id.calibrationControlContainer).performClick();
        calibration = dialog();
        calibration.findViewById(R.id.buttonUp).performClick();
        // One step up then OK keeps 441 both on screen and in storage.
        click(calibration, DialogInterface.BUTTON_POSITIVE);
        assertEquals("441", text(activity.getWindow().getDecorView(), R.id.concertPitchIndicator));
        assertEquals(441, (int) savedSettings().getPitchSettings().getCalibration().getValue());
    }

    @Test
    public void tuningDialogShiftsOkSavesCancelRevertsAndLockedSelectorOffersPurchase() {
        MainActivity activity = start();
        View page = activity.getWindow().getDecorView();
        activity.findViewById(R.id.tuningShiftLabel).performClick();
        AlertDialog panel = dialog();
        panel.findViewById(R.id.tuningShiftEditor).findViewById(R.id.buttonUp).performClick();
        // The shift shows live as +1 with the sharp sign.
        assertEquals("+1\u266F", text(page, R.id.tuningShiftIndicator));
        click(panel, DialogInterface.BUTTON_NEGATIVE);
        // Cancel returns to no shift, shown as three dashes, and stores 0.
        assertEquals("---", text(page, R.id.tuningShiftIndicator));
        assertEquals(0, (int) savedSettings().getPitchSettings().getShift().getValue());

        activity.findViewById(R.id.tuningShiftIndicator).performClick();
        panel = dialog();
        panel.findViewById(R.id.tuningShiftEditor).findViewById(R.id.buttonUp).performClick();
        panel.findViewById(R.id.tuningSelector).performClick(); // locked: opens the help
        AlertDialog help = dialog();
        // The help opens as a second dialog over the still-open panel.
        assertNotSame(panel, help);
        click(help, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back in the panel, OK stores the shift, while the tuning stays at the default because
        // the locked selector changed nothing.
        click(panel, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, (int) savedSettings().getPitchSettings().getShift().getValue());
        assertEquals(TuningRegistry.DEFAULT_TUNING, savedSettings().getTuningSettings().getCurrentTuning());
    }

    @Test
    public void unpaidSwitchesStayHiddenAndHintsCanBeSilenced() {
        MainActivity activity = start();
        // Without the expert options, both switches are hidden and the view mode stays at strings
        // mode.
        assertEquals(View.GONE, activity.findViewById(R.id.switchViewMode).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchPrecision).getVisibility());
        assertSame(TunerController.ViewMode.StringsMode,
                savedSettings().getIndicationSettings().getViewMode().getValue());

        TunerSettings settings = savedSettings(); // the settings page turns power saving on
        settings.getPerformanceSettings().getPowerSavingMode().setValue(true);
        settings.saveNow();
        // Saving power saving on from outside the page makes the page show a hint dialog.
        AlertDialog hint = dialog();
        assertTrue(message(hint).contains(activity.getString(R.string.hint_content_powerSavingModeSelected)));
        click(hint, DialogInterface.BUTTON_NEUTRAL); // never show again
        settings.getPerformanceSettings().getPowerSavingMode().setValue(false);
        settings.saveNow();
        settings.getPerformanceSettings().getPowerSavingMode().setValue(true);
        settings.saveNow();
        // After never-show-again, turning the mode off and on shows nothing new, and the latest
        // dialog is still the dismissed hint.
        assertSame(hint, dialog());
        assertTrue(!hint.isShowing());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = start();
        // items and screens pair up by index. Reading the next started activity consumes it, so
        // each check sees only the screen its own click opened.
        int[] items = {R.id.menu_setting, R.id.menu_app_info, R.id.menu_manage_options, R.id.menu_manage_tuning};
        Class<?>[] screens = {SettingActivity.class, AppInfoActivity.class, PurchaseActivity.class,
                TuningManagerActivity.class};
        for (int k = 0; k < items.length; k++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[k]));
            assertEquals(screens[k].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void engineRestartsSilentlyAfterTheMicrophoneFails() throws Exception {
        MainActivity activity = start();
        toneHz = A2;
        run(1000);
        // One failed read while a tone plays: the engine recovers on its own and then detects 220
        // Hz, the octave above, with no dialog.
        failedReads = 1;
        toneHz = A2 * 2;
        run(2500);
        assertEquals("Detected 220.0Hz", text(activity.getWindow().getDecorView(), R.id.pitchInfo_detected));
        assertEquals(null, ShadowDialog.getLatestDialog());

        failedReads = Integer.MAX_VALUE; // reads that keep failing: one silent retry, then the dialog
        run(3000);
        assertTrue(message(dialog()).contains(activity.getString(R.string.dialog_title_tunerStopped)));
    }

    /** A microphone that never opens. */
    @Implements(AudioRecord.class)
    public static class DeadMicrophone {
        /**
         * Counts setups, so tests can see how many times the engine tried to open the microphone.
         */
        static int opened;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // Returns the rate as the minimum buffer size, a positive value, so opening gets as
            // far as setup.
            return rate;
        }

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int indexMask,
                                   int format, int buffer, int[] session, Parcel source, long record,
                                   int history, int flags) {
            // Every setup is counted and fails.
            opened++;
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = DeadMicrophone.class)
    public void restartDialogRetriesTheEngineOrRestartsTheApp() throws Exception {
        DeadMicrophone.opened = 0;
        MainActivity activity = start();
        run(2000); // first failure retried silently, the second asks
        AlertDialog restart = dialog();
        // Two setups: the silent retry, then the one that led to the dialog.
        assertEquals(2, DeadMicrophone.opened);
        click(restart, DialogInterface.BUTTON_POSITIVE); // OK
        run(1000);
        // OK tries the engine once more, which fails again and brings the dialog back.
        assertEquals(3, DeadMicrophone.opened);

        click(dialog(), DialogInterface.BUTTON_NEGATIVE); // Restart
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Restart schedules an alarm whose pending intent relaunches MainActivity, and then
        // finishes the activity.
        ShadowPendingIntent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation);
        assertEquals(MainActivity.class.getName(), relaunch.getSavedIntent().getComponent().getClassName());
        assertTrue((relaunch.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0); // required from Android 12
        assertTrue(activity.isFinishing());
    }
}
