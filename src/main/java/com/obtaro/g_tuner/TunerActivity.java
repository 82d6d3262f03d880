/*
 * Runs the tuner screen. It reads settings from TunerSettings and option flags from the
 * PurchaseOptionsView held in audioSession, pushes them into the TunerController and TunerEngine,
 * and keeps the on-screen controls and labels in step with them. Each option-gated getter returns
 * the stored setting only when its option is available, and the setting's default otherwise, so
 * refreshDisplay can rebuild the whole state from those getters on every settings or purchase
 * event. Dialogs are tracked by id: opening one stops the engine, and closing the last one asks
 * for the microphone permission again, whose grant restarts detection. Lifecycle callbacks start
 * and stop the engine, the controller and the purchase connection in matching pairs.
 */
package com.obtaro.g_tuner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.audio.Source;
import app.audio.pitch.OnsetDetector;
import app.mathutil.Setting;
import app.mathutil.SettingNode;
import app.mathutil.SettingsListener;

import com.obtaro.g_tuner.TuningRegistry.Tuning;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The tuner page.
 */
@SuppressLint("Registered")
class TunerActivity extends AppCompatActivity
        implements AlertDialogFragment.Callback {
    /**
     * Created in onCreate before anything reads a setting. Its listener passes the set of changed
     * settings to refreshDisplay.
     */
    private TunerSettings preferences;
    /**
     * Every option check goes through isItemAvailable on this object. Its ready and update events
     * call refreshDisplay with null, so those events never raise hint dialogs.
     */
    private PurchaseOptionsView audioSession;
    /**
     * Audio pitch detector. pauseTuner stops it, and it is started only from the permission grant,
     * with its detection range rebuilt from createPitchRange each time.
     */
    private final TunerEngine tunerEngine = new TunerEngine();
    /**
     * Gets permission results through onRequestPermissionsResult and reports back through the
     * callback given in requestMicPermission.
     */
    private final PermissionRequester permissionHelper = new PermissionRequester(this);
    /**
     * Ids of dialogs currently shown. An id is added on a successful show or on creation, removed
     * on dismissal, and never added twice. While the list is non-empty the engine stays stopped.
     */
    private final List<String> openDialogTags = new ArrayList<>();
    /**
     * Built right after setContentView, so nothing may read it earlier in onCreate.
     */
    private Views views; //capture the views once everything is created to speed things up
    /**
     * Wraps the three pitch info text views. Its visibility follows isFullscreenMode, and
     * layoutViews sets its text size.
     */
    private PitchDisplay pitchInfoView;
    /**
     * Display side of the tuner. It takes settings through its setters in refreshDisplay and
     * detected frames from the engine listener.
     */
    private TunerController tuner;

    private boolean isAutoTuningEnabled() {
        return this.audioSession.isItemAvailable(PurchaseOptions.quickTuneOption);
    }

    /**
     * Stored quick tune value when the option is available, its default otherwise. The result
     * feeds setHoldInTune and the controller constructor.
     */
    private boolean isTuningModeOn() {
        return this.isAutoTuningEnabled() ?
                this.preferences.getIndicationSettings().getQuickTune().getValue() :
                this.preferences.getIndicationSettings().getQuickTune().getDefault();
    }

    private boolean isPowerSavingOn() {
        return this.preferences.getPerformanceSettings().getPowerSavingMode().getValue();
    }
    
    /**
     * Analysis rate in frames per second: 10 with power saving, 30 without. It reaches both the
     * controller and the detector parameters, so a change needs a refreshDisplay to update both.
     */
    private float getFrameRate() {
        return this.isPowerSavingOn() ? 10.0f : 30.0f;
    }

    /**
     * Used as the reference frequency in midiToFrequency. The calibration stepper limits it to 400
     * to 480.
     */
    private int getConcertPitch() {
        return this.preferences.getPitchSettings().getCalibration().getValue();
    }

    /**
     * Tolerance passed to setTolerancePercent; the default applies when the precision option is
     * missing. updatePrecisionLabel reads the stored value directly instead.
     */
    private float getPrecisionValue() {
        return this.isAdvancedPrecision() ?
                this.preferences.getPitchSettings().getHighPrecisionFactor().getValue() :
                this.preferences.getPitchSettings().getHighPrecisionFactor().getDefault();
    }

    /**
     * Smoothing level. refreshDisplay maps it to a filter factor: 2 gives 0.5, 1 gives 0.25,
     * anything else 0.
     */
    private int getSensitivity() {
        return this.isAdvancedPrecision() ?
                this.preferences.getIndicationSettings().getPitchPrediction().getValue() :
                this.preferences.getIndicationSettings().getPitchPrediction().getDefault();
    }

    /**
     * Semitone shift added to every string note. It is not gated by any option.
     */
    private int getPitchOffset() {
        return this.preferences.getPitchSettings().getShift().getValue();
    }

    private TunerController.Sensitivity getPrecisionMode() {
        return this.isAdvancedPrecision() ?
                this.preferences.getPitchSettings().getPrecisionMode().getValue() :
                this.preferences.getPitchSettings().getPrecisionMode().getDefault();
    }

    /**
     * Without the tunings option, DEFAULT_TUNING is used whatever the stored selection is. Labels,
     * the icon and the detection range all follow it.
     */
    private Tuning getCurrentTuning() {
        return this.isPurchased() ?
                this.preferences.getTuningSettings().getCurrentTuning() : TuningRegistry.DEFAULT_TUNING;
    }

    /**
     * Without the chromatic option the view mode is always the setting's default.
     */
    private TunerController.ViewMode getSelectedMode() {
        return this.isStringModeActive() ?
                this.preferences.getIndicationSettings().getViewMode().getValue() :
                this.preferences.getIndicationSettings().getViewMode().getDefault();
    }

    /**
     * Detector parameters for the current concert pitch, tuning and shift. They are built both on
     * refresh and on permission grant, so the engine always starts with current values.
     */
    private TunerEngine.DetectorParams createPitchRange() {
        return buildPitchRange(getConcertPitch(), getCurrentTuning(), getPitchOffset());
    }

    //frequency of a note given in semitones, relative to the concert pitch at 57
    private static double midiToFrequency(double pitch, float midi) {
        // Every 12 units double or halve the result. With pitch 440, midi 57 gives 440 Hz, 69
        // gives 880 Hz and 45 gives 220 Hz.
        return pitch * Math.pow(2, (midi - 57) / 12.0);
    }

    /**
     * Finds the lowest and highest string offsets, widens the span by 6 semitones below and 24
     * above, adds the shift, and converts both ends to Hz. Example with pitch 440, shift 0 and
     * offsets from 45 to 57: the ends are 39 and 81, which gives about 155.6 Hz and 1760 Hz.
     */
    private TunerEngine.DetectorParams buildPitchRange(double pitch, Tuning tuning, int pitchOffset) {
        // Starts from string 0, so the tuning needs at least one string.
        int minOffset = tuning.getOffset(0),
                maxOffset = minOffset;
        for (int k = 1, length = tuning.stringCount; k < length; k++) {
            int noteOffset = tuning.getOffset(k);
            minOffset = Math.min(minOffset, noteOffset);
            maxOffset = Math.max(maxOffset, noteOffset);
        }
        float midiMinimum = minOffset + pitchOffset - 6;
        double frequencyMin = midiToFrequency(pitch, midiMinimum);
        float midiMaximum = maxOffset + pitchOffset + 24;
        double frequencyMax = midiToFrequency(pitch, midiMaximum);
        // The frame rate is read here rather than passed in, so power saving also changes the
        // detector parameters.
        return new TunerEngine.DetectorParams(0, this.getFrameRate(), frequencyMin, frequencyMax);
    }

    /**
     * Tunings option. It controls getCurrentTuning, the tuning selector, and whether the name or
     * the shift label is shown.
     */
    private boolean isPurchased() {
        return this.audioSession.isItemAvailable(PurchaseOptions.tuningsOption);
    }

    private boolean isBeepEnabled() {
        return this.preferences.getIndicationSettings().getBeep().getValue();
    }

    private boolean isStringModeActive() {
        return this.audioSession.isItemAvailable(PurchaseOptions.chromaticOption);
    }

    private boolean isAdvancedPrecision() {
        return this.audioSession.isItemAvailable(PurchaseOptions.precisionOption);
    }

    private boolean isHoldTunedOn() {
        return this.preferences.getIndicationSettings().getHoldTuned().getValue();
    }

    /**
     * Whether the pitch info panel is shown; the stored value counts only when the pitch info
     * option is available. It also picks the note indicator height ratio.
     */
    private boolean isFullscreenMode() {
        return this.isLayoutOverride() ?
                this.preferences.getViewSettings().getPitchData().getValue() :
                this.preferences.getViewSettings().getPitchData().getDefault();
    }

    private boolean isLayoutOverride() {
        return this.audioSession.isItemAvailable(PurchaseOptions.pitchInfoOption);
    }

    //returns true if the visibility had to be changed
    private boolean applyVisibility(View view, boolean visible) {
        // False maps to GONE, not INVISIBLE, so hidden views take no layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() == visibility) return false;
        view.setVisibility(visibility);
        return true;
    }

    /**
     * Same body as applyVisibility. It serves the second pass in updatePitchIndicators, where the
     * result is ignored.
     */
    private boolean applyVisibilityChange(View view, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() == visibility) return false;
        view.setVisibility(visibility);
        return true;
    }

    /**
     * Reads every getter once and pushes the values into the controller. It then syncs the
     * switches, starts the transition, and updates visibility, labels and detector parameters.
     * Purchase events call it with null and settings events with the changed set; only the latter
     * can show hints.
     */
    private void refreshDisplay(Set<Setting<?>> updated) {
        //set tuner parameters that need to be externally set, based on
        //the values from the settings and the purchase state
        final int concertPitch = this.getConcertPitch();
        final int pitchOffset = this.getPitchOffset();
        final TunerController.ViewMode viewMode = this.getSelectedMode();
        final TunerController.Sensitivity precisionMode = this.getPrecisionMode();
        final float detectorRange = this.getPrecisionValue();
        final boolean beep = this.isBeepEnabled();
        final Tuning tuning = this.getCurrentTuning();
        final int smoothing = this.getSensitivity();
        final boolean holdTuned = this.isHoldTunedOn();
        final float frameRate = this.getFrameRate();
        final boolean quickTune = this.isTuningModeOn();

        // Example: smoothing 1 gives a filter factor of 0.25, and any value other than 1 or 2
        // gives 0.
        final float detectorFilter = smoothing == 2 ? 0.5f : smoothing == 1 ?
                0.25f : 0f;

        // All setters run on every refresh, whichever setting actually changed.
        this.tuner.setFrameRate(frameRate);
        this.tuner.setBaseFrequency(concertPitch);
        this.tuner.setOffset(pitchOffset);
        this.tuner.setFilterFactor(detectorFilter);
        this.tuner.setViewMode(viewMode);
        this.tuner.setSensitivity(precisionMode);
        this.tuner.setTolerancePercent(detectorRange);
        this.tuner.setFeedbackEnabled(beep);
        this.tuner.setInstrument(tuning);
        this.tuner.setAnimateOnChange(holdTuned);
        this.tuner.setHoldInTune(quickTune);
        // Moves the switches to the effective values. These can differ from what the user picked
        // when an option is missing or expert mode is off.
        this.views.modeSwitch.select(viewMode.modeId);
        this.views.precisionSwitch.select(precisionMode.level);

        this.updatePrecisionLabel();
        // Runs before the visibility and label changes below, because TransitionManager records
        // the state at this call and animates from it.
        this.updateTransitions();
        this.updatePitchIndicators(true); //set visibility constraint for the views, change if required
        this.updateTuningLabels();

        // The range depends on concert pitch, tuning, shift and frame rate, so it is rebuilt on
        // every refresh.
        this.tunerEngine.setParams(this.createPitchRange()); //also reset frequency detection params

        // The engine decides through needsRestart whether the new parameters call for a restart.
        if (this.tunerEngine.needsRestart()) this.tunerEngine.restart();

        // A hint needs its setting in this change set and the new value to be the one the hint
        // explains. showHintIfEnabled then checks the hint's own enable flag.
        if (updated != null) {
            //show hints during change events only
            if (updated.contains(this.preferences.getIndicationSettings().getViewMode()) &&
                    viewMode == TunerController.ViewMode.ChromaticMode)
                this.showHint(R.string.hint_title_chromaticModeSelected,
                        R.string.hint_content_chromaticModeSelected,
                        this.preferences.getHintSettings().getChromatic(),
                        R.drawable.ic_info);

            if (updated.contains(this.preferences.getPitchSettings().getPrecisionMode()) &&
                    precisionMode == TunerController.Sensitivity.HIGH)
                this.showHint(R.string.hint_title_highPrecisionSelected,
                        R.string.hint_content_highPrecisionSelected,
                        this.preferences.getHintSettings().getHighPrecision(),
                        R.drawable.ic_info);

            if (updated.contains(this.preferences.getPerformanceSettings().getPowerSavingMode()) &&
                    this.isPowerSavingOn())
                this.showHint(R.string.hint_title_powerSavingModeSelected,
                        R.string.hint_content_powerSavingModeSelected,
                        this.preferences.getHintSettings().getPowerSavingMode(),
                        R.drawable.ic_info);
        }
    }

    /**
     * Computes the wanted state of each gated control and applies it only when something differs.
     * The || check stops at the first applyVisibility that returns true, and that view is already
     * updated inside the check; the block then applies all of them. animate selects a 400 ms or
     * instant flip of the note panel.
     */
    private void updatePitchIndicators(boolean animate) {
        final boolean tuningMode = this.isPurchased();
        // The tuning icon shows only for a tuning that is not a base tuning.
        final boolean showTuningIcon = !this.getCurrentTuning().isBase();
        final boolean stringMode = this.isStringModeActive();
        final boolean showPrecisionControl = this.isAdvancedPrecision();
        // String indicator visibility comes straight from the stored setting, with no option gate.
        final boolean tuningStatus = this.preferences.getViewSettings().getTuningStatus().getValue();
        final boolean fullScreen = this.isFullscreenMode();
        final int pitchInfoVisibility = fullScreen ? View.VISIBLE : View.GONE;
        // The note panel is flipped exactly when chromatic mode is in effect.
        final boolean flipPanel = this.getSelectedMode() == TunerController.ViewMode.ChromaticMode;

        boolean changed = this.applyVisibility(this.views.tuningNameIndicator, tuningMode) ||
                this.applyVisibility(this.views.tuningShiftLabel, !tuningMode) ||
                this.applyVisibility(this.views.tuningIcon, showTuningIcon) ||
                this.applyVisibility(this.views.modeSwitch, stringMode) ||
                this.applyVisibility(this.views.precisionSwitch, showPrecisionControl) ||
                this.applyVisibility(this.views.stringIndicator, tuningStatus) ||
                this.pitchInfoView.getVisibility() != pitchInfoVisibility ||
                this.views.noteIndicator.isFlipped() != flipPanel;

        if (changed) {
            //if nothing changed, then do not proceed
            this.applyVisibilityChange(this.views.tuningNameIndicator, tuningMode);
            this.applyVisibilityChange(this.views.tuningShiftLabel, !tuningMode);
            this.applyVisibilityChange(this.views.tuningIcon, showTuningIcon);
            this.applyVisibilityChange(this.views.modeSwitch, stringMode);
            this.applyVisibilityChange(this.views.precisionSwitch, showPrecisionControl);
            this.applyVisibilityChange(this.views.stringIndicator, tuningStatus);
            // Hidden switches are also disabled so they take no input.
            this.views.modeSwitch.setEnabled(stringMode); //disable mode switch too
            this.views.precisionSwitch.setEnabled(showPrecisionControl);

            //set pitch info secondary panels
            this.pitchInfoView.setVisibility(pitchInfoVisibility);

            // The height depends on fullscreen mode, which may just have changed.
            this.updateNoteIndicatorHeight();

            this.views.noteIndicator.setFlipped(flipPanel, animate ? 400L : 0L);
        }
    }

    /**
     * Calls notifyShown on every tracked dialog that the fragment manager still finds, after each
     * refresh. Ids without a fragment are skipped but stay in the list.
     */
    private void refreshOpenDialogs() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        for (String dialogId : this.openDialogTags) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.findDialog(fragmentManager,
                    dialogId);
            if (dialogFragment != null) dialogFragment.notifyShown();
        }
    }

    /**
     * Sets the note indicator to 15% of screen height in fullscreen mode and 22% otherwise; a 2000
     * px screen gives 300 or 440 px. A non-positive height leaves it unchanged.
     */
    private void updateNoteIndicatorHeight() {
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        float screenHeight;
        if ((screenHeight = size.y) <= 0f) return;
        float heightRatio = this.isFullscreenMode() ? 0.15F : 0.22F;
        this.views.noteIndicator.setHeight(Math.round(screenHeight * heightRatio));
    }

    private void updatePrecisionLabel() {
        //show the value of the detector threshold, first, get the fractions and then set the label
        final float detectorRange = this.preferences.getPitchSettings().getHighPrecisionFactor().getValue();
        // Exact float comparison with the default: only the untouched default shows the plain
        // label. Otherwise the value is appended with one decimal, so 1.5 becomes the label plus "
        // 1.5", at 90% size in sans-serif. Locale.US keeps the decimal point fixed.
        if (detectorRange == this.preferences.getPitchSettings().getHighPrecisionFactor().getDefault())
            this.views.precisionSwitch.setItemTextResource(0,
                    R.string.label_precisionMode_high);
        else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(this.getString(R.string.label_precisionMode_high));
            builder.append(" ");
            int start = builder.length();
            builder.append(String.format(Locale.US, "%.1f", detectorRange));
            int end = builder.length();
            builder.setSpan(new RelativeSizeSpan(0.9f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new TypefaceSpan("sans-serif"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.views.precisionSwitch.setItemText(0, builder);
        }
    }

    /**
     * Fills the concert pitch number, tuning name, shift text and tuning icon from the effective
     * values. Shift 0 shows a dimmed "---". Shift -2 shows "-2" with a flat sign in the flat
     * color, and +3 shows "+3" with a sharp sign in the sharp color.
     */
    private void updateTuningLabels() {
        final Tuning tuning = this.getCurrentTuning();
        final int value = this.getConcertPitch();
        this.views.concertPitchIndicator.setText(String.valueOf(value));
        String tuningName = tuning.getDisplayName(this);
        this.views.tuningNameIndicator.setText(tuningName);
        final int pitchOffset = this.getPitchOffset();
        if (pitchOffset == 0) {
            this.views.tuningShiftIndicator.setAlpha(0.3F);
            this.views.tuningShiftIndicator.setText("---");
            this.views.tuningShiftIndicator.setTextColor(ContextCompat.getColor(this, R.color.foregroundColor));
        } else {
            this.views.tuningShiftIndicator.setAlpha(1F);
            if (pitchOffset < 0) {
                this.views.tuningShiftIndicator.setText(String.format(Locale.US, "-%d\u266D", -pitchOffset));
                this.views.tuningShiftIndicator.setTextColor(ContextCompat.getColor(this, R.color.appColorFlat));
            } else {
                this.views.tuningShiftIndicator.setText(String.format(Locale.US, "+%d\u266F", pitchOffset));
                this.views.tuningShiftIndicator.setTextColor(ContextCompat.getColor(this, R.color.appColorSharp));
            }
        }
        // The icon draws the tuning's offsets relative to the base tuning that the settings
        // resolve for it.
        final Tuning indicatorBase = this.preferences.getTuningSettings().resolveBaseTuning(tuning);
        this.views.tuningIcon.setPitchOffsets(tuning.offsetsRelativeTo(indicatorBase));
    }

    private void refreshSwitches() {
        //flush slider switch animations due to touches
        this.views.modeSwitch.setDragging(true);
        this.views.precisionSwitch.setDragging(true);
    }

    private void updateTransitions() {
        //apply target transitions for the views affected during this update events
        //just to animate base on change, visibility is already handled
        AutoTransition transition = new AutoTransition();
        // Only the listed targets animate, so other changes in the same frame happen without
        // animation.
        transition.setOrdering(AutoTransition.ORDERING_TOGETHER);
        transition.setStartDelay(100);
        transition.setDuration(400);
        transition.addTarget(this.views.tuningNameIndicator);
        transition.addTarget(this.views.tuningShiftLabel);
        transition.addTarget(this.views.tuningShiftIndicator);
        transition.addTarget(this.views.tuningDropDown);
        transition.addTarget(this.views.tuningIcon);
        transition.addTarget(this.views.noteIndicator);
        transition.addTarget(this.views.modeSwitch);
        transition.addTarget(this.views.precisionSwitch);
        transition.addTarget(this.views.stringIndicator);
        transition.addTarget(this.views.noteIndicator);
        transition.addTarget(this.views.flatImage);
        transition.addTarget(this.views.sharpImage);

        final TextView[] pitchInfoText = this.pitchInfoView.getViews();
        for (TextView view : pitchInfoText) transition.addTarget(view);

        // Starts on the root layout. Changes made afterwards in the same frame animate over 400 ms
        // after a 100 ms delay.
        TransitionManager.beginDelayedTransition(this.findViewById(R.id.rootContentView), transition);
    }

    /**
     * Binds the shift editor and tuning selector to the settings and sets the state that depends
     * on purchase. Purchase is read again here because the dialog can stay open across a purchase.
     */
    private void configureTuningDialog(Dialog dialog) {
        TuningShiftSettingView tuningShiftView = dialog.findViewById(R.id.tuningShiftEditor);
        tuningShiftView.setSettingItem(this.preferences.getPitchSettings().getShift());

        final boolean isBasic = !this.isPurchased(); //reevaluate the purchase state, can change after purchase event
        TuningSelectorView tuningSelector = dialog.findViewById(R.id.tuningSelector);
        tuningSelector.setTuningSettings(this.preferences.getTuningSettings());
        tuningSelector.setTuning(TuningRegistry.DEFAULT_TUNING);
        // Basic users see a disabled selector whose help action opens the tuning help dialog;
        // purchasers get no help listener.
        tuningSelector.setControlEnabled(!isBasic);
        if (isBasic)
            tuningSelector.setOnHelpListener(new TuningSelectorView.HelpListener() {
                @Override
                public void onHelp() {
                    TunerActivity.this.showTuningHelp();
                }
            });
        else tuningSelector.setOnHelpListener(null);

        final boolean purchased = this.isPurchased(); //reevaluate the purchase button, can change after purchase event
        View purchaseButton = dialog.findViewById(R.id.purchaseButton);
        if (purchased) {
            purchaseButton.setVisibility(View.GONE);
            purchaseButton.setOnClickListener(null);
        } else {
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TunerActivity.this.openPurchase();
                }
            });
        }

        // Widens the dialog window to full width, while the height wraps its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void openActivity(Class<? extends Activity> cls) {
        this.openActivityWithExtras(cls, null);
    }

    @SuppressWarnings("SameParameterValue")
    private void openActivityWithExtras(Class<? extends Activity> cls, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (extras != null) intent.putExtras(extras);
        this.startActivity(intent);
    }

    private void showTuningHelp() {
        AlertDialogFragment.Builder builder = AlertDialogFragment.builder(this, "tuningHelp")
                .setIcon(R.drawable.ic_tuning)
                .setTitle(R.string.help_title_alternateTuning)
                .setMessage(R.string.help_content_alternateTuning)
                .setPositiveButton(R.string.close);

        // Without the tunings option, a neutral button offers purchase options, and onDialogResult
        // handles it.
        if (!this.isPurchased()) builder.setNeutralButton(R.string.label_seePurchaseOptions);

        // Shown with allowStateLoss false, unlike the dialogs opened through showDialog.
        this.showDialogOnce(builder.build(), false);
    }

    /**
     * Content comes from getContentView, which builds a calibration stepper for this id.
     * onDialogResult saves on any button but Cancel and reverts on Cancel.
     */
    private void showCalibrationDialog() {
        this.showDialog(AlertDialogFragment.builder(this, "calibration")
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.cancel)
                .build());
    }

    /**
     * Most dialogs come through here with allowStateLoss true.
     */
    private void showDialog(AlertDialogFragment dialogFragment) {
        this.showDialogOnce(dialogFragment, true);
    }

    /**
     * Does nothing if a dialog with the same id is already open. It stops the engine before
     * showing and records the id only when showSafely reports success. onDialogDismissed restarts
     * detection once the list empties.
     */
    private void showDialogOnce(AlertDialogFragment dialogFragment,
                                boolean allowStateLoss) {
        String dialogId = dialogFragment.getDialogId();
        if (this.openDialogTags.contains(dialogId)) return;

        this.pauseTuner();

        if (dialogFragment.showSafely(this.getSupportFragmentManager(), allowStateLoss) &&
                !this.openDialogTags.contains(dialogId))
            this.openDialogTags.add(dialogId);
    }

    private void showHint(int titleId, int contentId, Setting<Boolean> settingItem,
                          int iconRes) {
        this.showHintIfEnabled(this.getString(titleId), this.getString(contentId),
                settingItem, iconRes);
    }

    /**
     * Shows the hint only while its boolean setting is true. The setting's key goes into the
     * dialog extras so the "never show again" button can find and clear it.
     */
    private void showHintIfEnabled(String title, String content, Setting<Boolean> hintSetting,
                                   int iconRes) {
        if (hintSetting.getValue())
            this.showHintDialog(hintSetting.getKey(), title, content,
                    this.getString(R.string.ok), null,
                    this.getString(R.string.label_neverShowAgain), iconRes);
    }

    /**
     * All hints share the id "hint", so only one can be open at a time and a second request while
     * one is showing is dropped.
     */
    private void showHintDialog(final String settingKey, String title, String message,
                                String positive, String negative, String neutral, int iconRes) {
        this.showDialog(AlertDialogFragment.builder(this, "hint")
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive)
                .setNegativeButton(negative)
                .setNeutralButton(neutral)
                .putExtra("hintSettingKey", settingKey)
                .build());
    }

    @Override //AlertDialogFragment.Callback
    public AlertDialogFragment.Placeholder getCustomContent(String dialogId, Bundle extras) {
        // No dialog gets placeholder content.
        return null;
    }

    @Override //AlertDialogFragment.Callback
    public View getContentView(String dialogId, Bundle extras) {
        // Only the calibration dialog gets a custom view; other ids return null and use their
        // message or layout.
        switch (dialogId) {
            case "calibration":
                return this.createCalibrationView();
        }
        return null;
    }

    /**
     * Applies a dialog's outcome by id. Settings are edited live while a dialog is open, so OK
     * persists them with saveAsync and Cancel discards them with loadFromRoot.
     */
    @Override //AlertDialogFragment.Callback
    @SuppressWarnings("unchecked")
    public void onDialogResult(String dialogId, Bundle extras, AlertDialogFragment.ButtonResult button) {
        final boolean positive = button == AlertDialogFragment.ButtonResult.Positive;
        final boolean negative = button == AlertDialogFragment.ButtonResult.Negative;
        final boolean neutral = button == AlertDialogFragment.ButtonResult.Neutral;
        switch (dialogId) {
            case "tuningSetting":
                if (positive) this.preferences.saveAsync();
                else if (negative) {
                    // Reloading discards unsaved changes. The old tuning id from the extras is
                    // then reselected if it differs from the current one and still exists.
                    this.preferences.loadFromRoot();
                    //revert to old tuning
                    String oldTuning = extras.getString("tuningOld");
                    if (oldTuning != null && !this.preferences.getTuningSettings().getSelectedId().equals(oldTuning))
                        if (this.preferences.getTuningSettings().findTuning(oldTuning) != null)
                            this.preferences.getTuningSettings().selectTuning(oldTuning);
                }
                break;
            case "tuningHelp":
                if (neutral) this.openPurchase();
                break;
            case "calibration":
                // Any button other than Cancel saves the value the stepper has already written
                // into the setting.
                if (negative) this.preferences.loadFromRoot();
                else this.preferences.saveAsync();
                break;
            case "hint":
                // A neutral press means "never show again". The setting at the stored key is set
                // to false only if it holds a Boolean, and then saved.
                String hintSetting = extras.getString("hintSettingKey");
                if (neutral && hintSetting != null) {
                    SettingNode hintProperty = this.preferences.findByPath(hintSetting);
                    if (hintProperty instanceof Setting<?>) {
                        Setting<?> setting = (Setting<?>) hintProperty;
                        if (setting.getValue() instanceof Boolean) {
                            ((Setting<Boolean>) setting).setValue(false);
                            this.preferences.saveAsync();
                        }
                    }
                }
                // Runs on every hint result, whichever button was pressed.
                this.requestMicPermission();
                break;
        }
    }

    @Override //AlertDialogFragment.Callback
    public void onDialogCreated(String dialogId, Bundle extras, final Dialog dialog) {
        // Records the id for every created dialog, whatever path created it.
        if (!this.openDialogTags.contains(dialogId)) this.openDialogTags.add(dialogId);
        switch (dialogId) {
            case "tuningSetting":
                //run this delayed to allow the dialog to be created and sized before adjusting
                if (dialog.isShowing()) this.configureTuningDialog(dialog);
                else
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            TunerActivity.this.configureTuningDialog(dialog);
                        }
                    });
                break;
        }
    }

    /**
     * Removes the id and, once no tracked dialog remains, asks for the microphone permission,
     * whose grant starts the engine. Tuning and calibration dialogs also reset the slider
     * switches.
     */
    @Override //AlertDialogFragment.Callback
    public void onDialogDismissed(String dialogId) {
        if (this.openDialogTags.contains(dialogId)) {
            this.openDialogTags.remove(dialogId); //dialog is closed anyway with shown or dismiss states
            if (this.openDialogTags.isEmpty())
                //no more dialogs active, resume detection / request permission
                this.requestMicPermission();
        }

        switch (dialogId) {
            case "tuningSetting": //fall through
            case "calibration":
                this.refreshSwitches();
                break;
        }
    }

    /**
     * The stepper is limited to 400 to 480 and preset to the stored calibration. Each change
     * writes straight into the setting, which is why the dialog result must save or reload.
     */
    private CalibrationStepper createCalibrationView() {
        final Setting<Integer> setting = this.preferences.getPitchSettings().getCalibration();
        final CalibrationStepper stepper = new CalibrationStepper(this);
        stepper.setRange(400, 480);
        stepper.setValue(setting.getValue());
        stepper.setOnChangeListener(new CalibrationStepper.OnChangeListener() {
            @Override
            public void onValueChanged(CalibrationStepper calibrationStepper) {
                setting.setValue(calibrationStepper.getValue());
            }
        });

        return stepper;
    }

    /**
     * Order matters: views are found after setContentView, and the pitch info wrapper, purchase
     * view and settings exist before layoutViews and the controller constructor, which read them
     * through the getters. The tuner must exist before the initial label and visibility updates
     * and before any listener reaches refreshDisplay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.app_logo_mark);
        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC); //set control to media stream volume
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_main);
        this.views = new Views(this); //capture the views once everything is created to speed things up
        this.pitchInfoView = new PitchDisplay(this,
                R.id.pitchInfo_error,
                R.id.pitchInfo_detected,
                R.id.pitchInfo_target);

        this.audioSession = new PurchaseOptionsView(this);
        this.audioSession.setPollInterval(10000L); //10s
        this.audioSession.addListener(new PaidItemManager.ListenerAdapter() {
            @Override
            public void onReady(PaidItemManager billingController) {
                //handle item states when ready
                TunerActivity.this.refreshDisplay(null);
                // Open dialogs are refreshed after the page so they see the same purchase state.
                TunerActivity.this.refreshOpenDialogs();
            }

            @Override
            public void onItemUpdated(PaidItemManager billingController,
                                      PaidItemManager.Entitlement productGroup,
                                      boolean purchaseItem) {
                //refresh enabled controls based on item states
                TunerActivity.this.refreshDisplay(null); //also sets control states
                TunerActivity.this.refreshOpenDialogs();
            }
        });

        this.preferences = new TunerSettings(this);
        this.preferences.addListener(new SettingsListener() {
            @Override
            public void onSettingsChanged(Set<Setting<?>> updated) {
                // Settings events are the only path that passes a change set, and so the only one
                // that can raise hints.
                TunerActivity.this.refreshDisplay(updated);
                TunerActivity.this.refreshOpenDialogs();
            }
        });

        //scale the views to the screen size
        this.layoutViews();

        // Built with the same effective values that refreshDisplay later pushes, so the first
        // display matches the settings before any event arrives.
        this.tuner = new TunerController(this, //set tuner controller for session
                this.getFrameRate(),
                this.getCurrentTuning(), this.getConcertPitch(),
                this.getPitchOffset(), this.getSelectedMode(), this.getPrecisionMode(),
                this.getSensitivity(), this.isTuningModeOn());
        this.tuner.setFeedbackEnabled(this.preferences.getIndicationSettings().getBeep().getValue());
        //bind sliders to display mode and detector modes
        this.bindSwitch(this.views.modeSwitch,
                this.preferences.getIndicationSettings().getViewMode(),
                new TunerController.ViewMode[]{
                        TunerController.ViewMode.StringsMode,
                        TunerController.ViewMode.ChromaticMode});
        // Option order gives the switch indexes. For precision, index 0 is HIGH and 1 is MED; for
        // the mode switch above, 0 is strings and 1 is chromatic.
        this.bindSwitch(this.views.precisionSwitch,
                this.preferences.getPitchSettings().getPrecisionMode(),
                new TunerController.Sensitivity[]{
                        TunerController.Sensitivity.HIGH,
                        TunerController.Sensitivity.MED});

        //show calibration dialog on click
        this.findViewById(R.id.calibrationControlContainer).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TunerActivity.this.showCalibrationDialog();
                    }
                });

        //show tuning selection dialog from views
        View.OnClickListener showTuningDialog = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TunerActivity.this.showTuningSettings();
            }
        };
        this.views.tuningNameIndicator.setOnClickListener(showTuningDialog);
        this.views.tuningShiftIndicator.setOnClickListener(showTuningDialog);
        this.views.tuningShiftLabel.setOnClickListener(showTuningDialog);
        this.views.tuningDropDown.setOnClickListener(showTuningDialog);
        this.views.tuningIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TunerActivity.this.showTuningSettings();
            }
        });

        // A long press on the string indicator stops the controller's detector; returning true
        // marks the long click as consumed.
        this.views.stringIndicator.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TunerActivity.this.tuner.stopDetector();
                return true;
            }
        });

        // Initial display state, with the note panel flip not animated.
        this.updatePrecisionLabel();
        this.updatePitchIndicators(false);
        this.updateTuningLabels();

        //set tuner begin and end state based on app state
        this.tunerEngine.setListener(new TunerEngine.Listener() {
            //save retry count
            private int retryCount = 0;

            // The first failure since the last detected pitch retries silently after 500 ms on the
            // current thread's looper. Later failures show a non-cancelable dialog whose OK
            // retries and whose other button restarts the app. Example: fail, retry, fail again
            // brings up the dialog, while any pitch frame in between resets the count.
            private void showRestartDialog(int titleId,
                                           int messageId) {
                //alert dialog to show on failures
                if (++this.retryCount == 1) //first retry, silently try again before showing dialog
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TunerActivity.this.requestMicPermission();
                        }
                    }, 500);
                else new AlertDialog.Builder(TunerActivity.this)
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_alert)
                        .setTitle(titleId)
                        .setMessage(String.format("%s\n%s",
                                TunerActivity.this.getString(messageId),
                                TunerActivity.this.getString(R.string.dialog_message_restartAppIfRepeatedlyFailed)))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TunerActivity.this.requestMicPermission();
                            }
                        })
                        .setNegativeButton(R.string.dialog_button_restart, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TunerActivity.this.restartApp();
                            }
                        })
                        .show();
            }

            // Frames are forwarded only while the engine reports Running, so frames that arrive
            // during a stop are dropped.
            @Override
            public void onPitch(OnsetDetector.OnsetFrame detectedPitch) {
                this.retryCount = 0; //reset count for next instance of retries
                //process real-time pitches
                if (TunerActivity.this.tunerEngine.getState() == TunerEngine.State.Running)
                    tuner.onPitchDetected(detectedPitch);
            }

            // The controller's active flag follows the engine's own start and stop events, not the
            // calls that requested them.
            @Override
            public void onStarted() {
                //process start transaction
                TunerActivity.this.tuner.setActive(true);
            }

            @Override
            public void onStopped() {
                //process engine.stop() transaction
                TunerActivity.this.tuner.setActive(false);
            }

            // Start failures and runtime audio errors share the retry logic in showRestartDialog.
            @Override
            public void onFailed() {
                //process engine.start() transaction failed
                this.showRestartDialog(R.string.dialog_title_initializationError,
                        R.string.dialog_message_initializationError);
            }

            @Override
            public void onError(Source.SourceException e) {
                //process an engine stop due to an audio exception, signal to the
                //user of service interruption
                this.showRestartDialog(R.string.dialog_title_tunerStopped,
                        R.string.dialog_message_tunerStopped);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the purchase listeners so no further purchase events reach this page.
        this.audioSession.clearListeners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item returns early, the other handled items fall through to the final
        // return true, and unknown ids go to the superclass.
        int id = item.getItemId();
        if (id == R.id.menu_setting) {
            this.openSettings();
            return true;
        } else if (id == R.id.menu_app_info) {
            this.openActivity(AppInfoActivity.class);
        } else if (id == R.id.menu_manage_options) {
            this.openActivity(PurchaseActivity.class);
        } else if (id == R.id.menu_manage_tuning) {
            this.openActivity(TuningManagerActivity.class);
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    private void openPurchase() {
        this.openActivity(PurchaseActivity.class);
    }

    private void openSettings() {
        this.openActivity(SettingActivity.class);
    }

    /**
     * The current tuning id goes into the extras so Cancel can reselect it.
     */
    private void showTuningSettings() {
        this.showDialog(AlertDialogFragment.builder(this, "tuningSetting")
                .setLayoutId(R.layout.dialog_tuning_setting_panel)
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.cancel)
                .putExtra("tuningOld", this.preferences.getTuningSettings().getSelectedId())
                .build());
    }

    @Override
    protected void onPause() {
        //stop all tuning operations when leaving the page
        this.pauseTuner();
        super.onPause();
    }

    /**
     * Synchronized on the activity. It stops the engine in onPause and before any tracked dialog
     * is shown.
     */
    synchronized void pauseTuner() {
        this.tunerEngine.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results so the pending callback from requestMicPermission gets called.
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called on resume, after the last dialog closes, after hints and on engine failures. A denial
     * shows an info dialog and resolves false. A rationale dialog lets the user allow (true) or
     * close (false). A grant rebuilds the detector parameters and starts the engine.
     */
    void requestMicPermission() {
        //start a session after checking permissions
        this.permissionHelper.requestPermission(Manifest.permission.RECORD_AUDIO, new PermissionRequester.PermissionCallback() {
            @Override
            public void onDenied(final PermissionRequester.RetryHandler retryHandler) {
                new AlertDialog.Builder(TunerActivity.this)
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_info)
                        .setTitle(R.string.dialog_title_permissionNotGranted)
                        .setMessage(R.string.dialog_message_permissionNotGranted)
                        .setPositiveButton(R.string.close, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                retryHandler.resolve(false);
                            }
                        })
                        .show();
            }

            @Override
            public void onShowRationale(final PermissionRequester.RetryHandler retryHandler) {
                //show details to user on the purpose of permission request.
                new AlertDialog.Builder(TunerActivity.this)
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_info)
                        .setTitle(R.string.dialog_title_permissionRejected)
                        .setMessage(R.string.dialog_message_permissionRejected)
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Close cancels the dialog, so the cancel listener is the single
                                // place that resolves false.
                                dialogInterface.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                retryHandler.resolve(false);
                            }
                        })
                        .setPositiveButton(R.string.dialog_button_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                retryHandler.resolve(true);
                            }
                        })
                        .show();
            }

            @Override
            public void onGranted() {
                //set tuner parameters
                TunerEngine.DetectorParams params = TunerActivity.this.createPitchRange();
                TunerActivity.this.tunerEngine.setParams(params);
                TunerActivity.this.tunerEngine.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission request, and with it the engine start, happens on every resume, pairing
        // with the stop in onPause.
        this.requestMicPermission();
        this.refreshSwitches();
    }

    /**
     * Schedules MainActivity to open about 2 s later through a one-shot immutable pending intent
     * with request code 0, then finishes this page. Without an alarm service it only finishes.
     */
    private void restartApp() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            Context context = this.getApplicationContext();
            int refreshIntentId = 0;
            PendingIntent intent = PendingIntent.getActivity(context, refreshIntentId,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, intent);
        }
        this.finish();
    }

    /**
     * Pairs with onStop: the purchase connection and reference tone start here, and the controller
     * is reset and released there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //connect the resources
        this.audioSession.connect();
        this.tuner.startReferenceTone();
    }

    @Override
    protected void onStop() {
        //release resources
        this.tuner.resetDisplay();
        this.tuner.release();
        this.audioSession.disconnect();
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch start on the page background resets both switches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) this.refreshSwitches();
        return super.onTouchEvent(event);
    }

    /**
     * Selects the switch item whose option equals the stored value; if none matches, nothing is
     * selected. On a user change the chosen option is stored only in expert mode, otherwise the
     * default is stored. Saving triggers refreshDisplay, which moves the switch to the effective
     * value. The cast is unchecked, so the options must share the setting's enum type.
     */
    private void bindSwitch(SliderSwitchView view, final Setting<?> value,
                            final Enum<?>[] options) {
        final Setting<Enum<?>> property = (Setting<Enum<?>>) value;
        for (int k = 0, length = options.length; k < length; k++)
            if (options[k].equals(value.getValue())) {
                view.select(k);
                break;
            }

        view.setOnSwitchListener(new SliderSwitchView.SwitchListener() {
            @Override
            public void onSwitchChanged(int selectionIndex, boolean byUser) {
                // An index outside the options array is treated as a programming error.
                if (selectionIndex < 0 || selectionIndex >= options.length)
                    throw new AssertionError("Index out of range: " + selectionIndex);

                if (byUser) {
                    boolean expertMode = TunerActivity.this.preferences.getViewSettings().getExpertMode().getValue();
                    property.setValue(expertMode ? options[selectionIndex] : property.getDefault());
                    TunerActivity.this.preferences.saveAsync();
                }
                TunerActivity.this.refreshSwitches();
            }
        });
    }

    /**
     * Sizes text and views from rootSize, the shorter screen side capped at two thirds of the
     * longer. For 1080x2160, two thirds of 2160 is 1440, so rootSize is 1080 and the concert pitch
     * text is about 102.6 px. For 1200x1600, rootSize is about 1066.7.
     */
    @SuppressWarnings("RedundantCast")
    private void layoutViews() {
        //note: as the view changes this must be determined dynamically
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        final float screenWidth = size.x,
                screenHeight = size.y,
                screenMax = Math.max(screenWidth, screenHeight),
                screenMin = Math.min(screenWidth, screenHeight),
                rootSize = Math.min(Math.min(screenWidth, screenHeight), screenMax * 2F / 3F);
        // A zero display size leaves the layout's own sizes untouched.
        if (rootSize == 0f) return;
        final ConstraintLayout layout = this.findViewById(R.id.rootContentView);

        //text scaling controls
        this.views.concertPitchIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                rootSize * 0.095F);

        this.views.concertPitchUnitLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                rootSize * 0.04F);

        // Shared base for the tuning row: the name and shift text use it fully, and the shift
        // label uses 85% of it.
        final float indicatorHeight = rootSize * 0.053F;

        this.views.tuningNameIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                indicatorHeight);

        this.views.tuningShiftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                0.85F * indicatorHeight);

        this.views.tuningShiftIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                indicatorHeight);

        final int iconHeight = Math.round(rootSize * 0.09F);

        // The icon keeps a wrap-content width and gets 9% of rootSize as its height.
        this.setViewSize(this.views.tuningIcon, //resize icon view
                ViewGroup.LayoutParams.WRAP_CONTENT, iconHeight);

        final View waveContainer = layout.findViewById(R.id.positionIndicatorContainer);
        //determine the display size constraints
        final float maxWidth = 0.7F * screenMax,
                maxHeight = 0.12F * screenHeight;
        // Width is the smaller of the container's current width and 70% of the longer side. Height
        // is 12% of screen height, but never above 1.5 times the shorter side. For 1080x2160 the
        // height is 259.2, truncated to 259.
        this.setViewSize(waveContainer,
                (int) Math.min((float) waveContainer.getWidth(), maxWidth),
                (int) Math.min(maxHeight, screenMin * 1.5F));

        this.pitchInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                rootSize * 0.05F);

        // Repeats the height and flip from updatePitchIndicators so the first layout is right
        // without animation.
        this.updateNoteIndicatorHeight();
        this.views.noteIndicator.setFlipped(this.getSelectedMode() == TunerController.ViewMode.ChromaticMode, 0L);

        //resize pitch indicators (arrows)
        final int indicatorSize = Math.round(screenHeight * 0.0713F);
        // The flat and sharp arrows are square at 7.13% of screen height; 2160 px gives 154 px.
        for (View view : new View[]{
                this.views.flatImage, this.views.sharpImage})
            this.setViewSize(view, indicatorSize, indicatorSize);

        // Both switch labels use 4% of rootSize.
        this.views.modeSwitch.setLabelTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04F * rootSize);
        this.views.precisionSwitch.setLabelTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04F * rootSize);

        // A null width keeps the current width.
        this.setViewSize(this.views.stringIndicator,
                null, Math.round(rootSize * 0.22F));

        // The bottom widgets get the same 12% height limit as the wave container, rounded: 259.2
        // becomes 259.
        this.setViewSize(layout.findViewById(R.id.bottomWidgetContainer),
                null, Math.round(maxHeight));
    }

    /**
     * Needs a ConstraintLayout parent, since the params are cast to ConstraintLayout.LayoutParams.
     * A null width or height keeps that dimension, and setting the params back requests a new
     * layout.
     */
    private void setViewSize(View view, Integer width, Integer height) {
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if (width != null) params.width = width;
        if (height != null) params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Looks up each view once. It must be built after setContentView, or the lookups return null.
     * Each field type must match the view in the layout, or the assignment throws
     * ClassCastException.
     */
    private static final class Views {
        //Hold views to a data object for fast access
        final NoteIndicatorView noteIndicator;
        final View flatImage;
        final View sharpImage;
        final StringStateIndicator stringIndicator;
        final TextView tuningNameIndicator;
        final TextView tuningShiftLabel;
        final TextView tuningShiftIndicator;
        final View tuningDropDown;
        final SliderSwitchView modeSwitch;
        final SliderSwitchView precisionSwitch;
        final TuningIconView tuningIcon;
        final TextView concertPitchIndicator;
        final TextView concertPitchUnitLabel;

        Views(Activity root) {
            this.noteIndicator = root.findViewById(R.id.noteIndicator);
            this.flatImage = root.findViewById(R.id.imageViewLargeFlat);
            this.sharpImage = root.findViewById(R.id.imageViewLargeSharp);
            this.stringIndicator = root.findViewById(R.id.stringStateIndicator);
            this.tuningNameIndicator = root.findViewById(R.id.tuningNameIndicator);
            this.tuningShiftLabel = root.findViewById(R.id.tuningShiftLabel);
            this.tuningShiftIndicator = root.findViewById(R.id.tuningShiftIndicator);
            this.tuningDropDown = root.findViewById(R.id.tuningIndicatorDropDown);
            this.modeSwitch = root.findViewById(R.id.switchViewMode);
            this.precisionSwitch = root.findViewById(R.id.switchPrecision);
            this.tuningIcon = root.findViewById(R.id.tuningIconViewMain);
            this.concertPitchIndicator = root.findViewById(R.id.concertPitchIndicator);
            this.concertPitchUnitLabel = root.findViewById(R.id.concertPitchUnitLabel);
        }
    }
}
