/*
 * Shows a tuning's icon, name and notes, and lets the user pick another tuning from a dialog.
 * Tapping the view or its load button opens that dialog while control is enabled, and triggers the
 * help button otherwise. A choice made in the dialog is stored in tuningStore; refresh then
 * redraws from the store and selectionListener is told. setTuningSettings has to run before
 * setTuning or setControlEnabled, because every refresh reads tuningStore. Dialogs opened here are
 * tracked so they can be closed when the view leaves its window.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class TuningSelectorView extends ConstraintLayout {
    /**
     * Child views are looked up once after inflation. allControls leaves out the help button, so
     * it is the one control not dimmed when control is disabled.
     */
    private static final class Views {
        final TuningIconView iconView;
        final TextView savedNameView;
        final TextView noteView;
        final View loadButton;
        final View helpButton;

        final View[] allControls;

        Views(ViewGroup parent) {
            iconView = parent.findViewById(R.id.tuningIconInSelector);
            savedNameView = parent.findViewById(R.id.textSavedName);
            noteView = parent.findViewById(R.id.textNoteArrangement);
            loadButton = parent.findViewById(R.id.buttonLoad);

            helpButton = parent.findViewById(R.id.helpButton);

            allControls = new View[]{
                    iconView, savedNameView, noteView,
                    loadButton};
        }
    }

    /**
     * Package-visible because TuningListCallbacks reads and updates it; null until
     * setTuningSettings runs.
     */
    TunerSettings.TuningSettings tuningStore;

    public TuningSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TuningSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_tuning_selector, this);

        //  ビューの取得
        views = new Views(this);

        //  読み込みボタン
        views.loadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwarding to performClick gives the load button the same behaviour as tapping
                // the whole view.
                performClick();
            }
        });

        //  ヘルプボタン
        views.helpButton.setVisibility(GONE);
        // The help button stays hidden until setOnHelpListener receives a non-null listener.
        views.helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (helpListener != null) {
                    helpListener.onHelp();
                }
            }
        });

        //  選択ボタン
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With control disabled, the tap goes to the help button instead, which calls
                // helpListener if one is set.
                if (isControlEnabled()) {
                    TuningSelectorView.this.showTuningDialog();
                } else {
                    views.helpButton.performClick();
                }
            }
        });
    }

    interface SelectionListener {
        void onSelected(TuningSelectorView selector);
    }

    private SelectionListener selectionListener = null;

    final void notifySelected() {
        if (selectionListener != null) {
            selectionListener.onSelected(this);
        }
    }

    /**
     *  補助ダイアログの管理
     */

    private List<DialogInterface> dialogs
            = new ArrayList<>();

    /**
     * Runs both when the view closes a dialog and from each dialog's dismiss listener; on the
     * second pass the dialog is no longer in the list, and remove just returns false.
     */
    final void dismissDialog(DialogInterface dialog) {
        dialogs.remove(dialog);
        dialog.dismiss();
    }

    private void dismissAllDialogs() {
        //  dismissDialog() がリストを変更するためコピーを走査する
        for (DialogInterface dialog : new ArrayList<>(dialogs)) {
            dismissDialog(dialog);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dialogs are closed before the view leaves its window, so none tracked here stays open
        // after detach.
        dismissAllDialogs();

        super.onDetachedFromWindow();
    }

    /**
     * チューニング設定の変更
     */

    void onTuningChanged() {
        refresh();
    }

    //  閲覧のみの場合
    interface HelpListener {
        void onHelp();
    }

    private HelpListener helpListener = null;

    public void setOnHelpListener(HelpListener listener) {
        helpListener = listener;
        views.helpButton.setVisibility(listener == null ? GONE : VISIBLE);
    }

    /**
     * 表示の更新
     */

    final void refresh() {
        updateTuningDisplay();
        updateNoteLabel();
    }

    private final NoteNameBuilder tuningLabelBuilder
            = NoteNameBuilder.withoutOctave(0, 0.7f);

    /**
     * The note label follows the tuning whose name and icon updateTuningDisplay shows.
     */
    private void updateNoteLabel() {
        final TuningRegistry.Tuning currentTuning
                = getDisplayTuning();

        final int[] pitchOffsets = currentTuning.getOffsets();

        // The builder is reused across refreshes, so it is cleared before the new notes go in.
        tuningLabelBuilder.clear();
        tuningLabelBuilder.appendNotes(pitchOffsets, " - ");

        views.noteView.setText(tuningLabelBuilder);
    }

    /**
     * Disabled with pendingTuning set shows pendingTuning; enabled shows the store's current
     * tuning, whatever pendingTuning holds.
     */
    private TuningRegistry.Tuning getDisplayTuning() {
        return isControlEnabled() || pendingTuning == null
                    ? tuningStore.getCurrentTuning()
                    : pendingTuning;
    }

    private void updateTuningDisplay() {
        final TuningRegistry.Tuning displayTuning
                = getDisplayTuning();

        // The icon shows offsets relative to the base tuning that the store resolves, while the
        // name comes from the displayed tuning itself.
        final TuningRegistry.Tuning baseTuning
                = tuningStore.resolveBaseTuning(displayTuning);

        views.iconView.setPitchOffsets(displayTuning.offsetsRelativeTo(baseTuning));
        views.savedNameView.setText(displayTuning.getLabelText(getContext()));
    }

    private TuningRegistry.Tuning pendingTuning = null;
    /**
     * pendingTuning is kept even while control is enabled, but it is only shown once control is
     * disabled.
     */
    public void setTuning(TuningRegistry.Tuning tuning) {
        pendingTuning = tuning;
        refresh();
    }

    //  ビューの状態と動作の定義

    private boolean controlEnabled = true;

    public boolean isControlEnabled() {
        return controlEnabled;
    }

    public void setControlEnabled(boolean enabled) {
        controlEnabled = enabled;
        if (views != null) {
            for (View view : views.allControls) {
                // Disabled controls are drawn at 20% opacity; refresh then switches between the
                // store's tuning and pendingTuning.
                view.setAlpha(enabled ? 1f : 0.2f);
            }
        }
        refresh();
    }

    private final Views views;

    /**
     * Click handling is fixed by the listener the constructor installs through super; replacing it
     * fails with AssertionError.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        throw new AssertionError("TuningSelectorView#setOnClickListener not implemented");
    }

    void setTuningSettings(TunerSettings.TuningSettings settings) {
        tuningStore = settings;
        onTuningChanged();
    }

    /**
     * チューニング選択ダイアログの実装
     */
    private void showTuningDialog() {
        final Context context = getContext();
        final AlertDialog dialog
                = new AlertDialog.Builder(context)
                .setView(R.layout.dialog_tuning_selector)
                .setCancelable(true)
                .setPositiveButton(R.string.cancel, null)
                .setNeutralButton(R.string.label_manageTuningList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TuningManagerActivity.launch(context);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dismissDialog(dialogInterface);
                    }
                })
                .create();

        // The show listener is set before showing, so the list is wired as soon as the dialog
        // appears.
        dialog.setOnShowListener(new ShowListener(this, dialog));
        showDialog(dialog);
    }

    private void showDialog(AlertDialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }
}
