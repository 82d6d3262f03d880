/*
 * Builds and shows an AlertDialog for naming a new instrument or relabelling an existing base
 * tuning, and reports the outcome to an InstrumentEditListener. show constructs the object, which
 * looks up the tuning and records its label, then createDialog builds and shows the dialog. The
 * views are looked up only in the show listener, since the inflated layout and the dialog buttons
 * are reachable only once it is shown. A text watcher then keeps OK enabled only while the trimmed
 * label differs from the original; OK passes the id, the label (null if blank) and the string
 * count to onSave, and every cancel path ends in onCancel.
 */
package com.obtaro.g_tuner;

import androidx.core.content.ContextCompat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog for adding an instrument (null instrumentId) or relabelling an existing base one. The
 * result goes to the listener, either onSave or onCancel.
 */
final class InstrumentEditDialog {

    interface InstrumentEditListener {
        void onSave(String instrumentId, String instrumentLabel, int numberOfStrings);
        void onCancel();
    }

    private static class DialogViews {
        EditText labelInput;
        NumberSelectorView numberSelector;
        Button cancelButton;
        Button okButton;

        DialogViews(AlertDialog dialog) {
            labelInput = dialog.findViewById(R.id.editLabel);
            numberSelector = dialog.findViewById(R.id.numberSelector);
            okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    /**
     * Null when adding; otherwise the tuning being relabelled, which must be a base tuning.
     */
    private final TuningRegistry.Tuning instrument;
    private final TunerSettings.TuningSettings store;
    /**
     * Baseline for enabling OK; empty when there is no tuning or no static label, so a new
     * instrument needs a non-blank name before OK is enabled.
     */
    private final String originalLabel;
    private final String instrumentId;
    private final InstrumentEditListener listener;
    /**
     * Null until the dialog is shown; the OK handler reads the inputs through it.
     */
    private DialogViews views;

    private InstrumentEditDialog(TunerSettings.TuningSettings store, String instrumentId, InstrumentEditListener listener) {
        this.store = store;
        this.listener = listener;
        this.instrumentId = instrumentId;
        if (instrumentId != null) {
            instrument = store.getTuning(instrumentId);
            if (!instrument.isBase()) {
                // Only base tunings may be edited here; any other id stops construction.
                throw new AssertionError();
            }
        } else {
            instrument = null;
        }
        originalLabel = instrument == null || instrument.getStaticLabel() == null ? "": instrument.getStaticLabel();
    }

    private boolean isNew() {
        return instrument == null;
    }

    /**
     * Compares the trimmed text, so with an original label "Bass" an input of " Bass " keeps OK
     * disabled while "Bass 5" enables it; a disabled button is drawn in the foreground color at
     * quarter opacity.
     */
    private void updateSaveButton(Context context) {
        String currentLabel = views.labelInput.getText().toString().trim();
        boolean enabled = !currentLabel.equals(originalLabel);
        views.okButton.setEnabled(enabled);
        if (enabled) {
            views.okButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            views.okButton.setAlpha(1.f);
        } else {
            views.okButton.setTextColor(ContextCompat.getColor(context, R.color.foregroundColor));
            views.okButton.setAlpha(0.25f);
        }
    }

    private void setupViews(final Context context, AlertDialog dialog) {
        views = new DialogViews(dialog);
        // The string count can be picked only for a new instrument; for an existing one the
        // selector is disabled and half transparent, yet its value is still what onSave receives.
        views.numberSelector.setEnabled(isNew());
        views.numberSelector.setAlpha(isNew() ? 1.f : 0.5f);
        if (instrument != null) {
            // Registered tunings show their built-in label as the hint and others a generic name
            // hint; a custom static label, if any, is prefilled.
            if (instrument.isRegistered()) {
                String hint = context.getString(instrument.getLabelId());
                views.labelInput.setHint(hint);
            } else {
                views.labelInput.setHint(R.string.label_instrumentName);
            }
            String label = instrument.getStaticLabel();
            if (label != null) {
                views.labelInput.setText(label);
            }
        }
        // The watcher is added after the prefill so setting the initial text does not trigger it.
        views.labelInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButton(context);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        // Sets the button state once up front, because the watcher fires only on later edits.
        updateSaveButton(context);
    }

    static Dialog show(final Context context, TunerSettings.TuningSettings settings,
                       String instrumentId, InstrumentEditListener listener) {
        InstrumentEditDialog editDialog = new InstrumentEditDialog(settings, instrumentId, listener);
        return editDialog.createDialog(context);
    }

    Dialog createDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_instrument)
                .setTitle(isNew() ? R.string.title_addInstrument : R.string.title_editInstrument)
                .setView(R.layout.dialog_instrument_edit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String label = views.labelInput.getText().toString().trim();
                        // an empty label means no custom label
                        if (label.isEmpty()) {
                            label = null;
                        }
                        // instrumentId is null when a new instrument is being added.
                        listener.onSave(instrumentId, label, views.numberSelector.getValue());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Going through cancel() makes the button, back and outside taps all reach
                        // onCancel via the one cancel listener.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancel();
                    }
                })
                .create();
        // The views are looked up here rather than after create(), since the layout and buttons
        // are available only once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                setupViews(context, dialog);
            }
        });
        dialog.show();
        return dialog;
    }
}
