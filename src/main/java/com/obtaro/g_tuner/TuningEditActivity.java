/*
 * Lets the user edit an existing tuning, create one from a label and pitch list, or create one as
 * a copy of another tuning, and then save, discard, delete or duplicate it. The static factories
 * fill a LaunchRequest intent with an action code plus a tuning id, label or pitches. onCreate
 * reads these, finds or creates the tuning in the TunerSettings store, and keeps its id in
 * currentTuningId. setupViews wires the widgets once, so that name and note edits are written
 * straight into the store. The settings listener then calls updateViews, which pulls the stored
 * tuning back into the widgets and decides whether saving is allowed. Every exit goes through
 * finishWithResult, which attaches the tuning id and action only when a caller is waiting for a
 * result; the dialog field holds whichever alert is showing at the moment.
 */
package com.obtaro.g_tuner;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.mathutil.Setting;
import app.mathutil.SettingsListener;

import java.util.List;
import java.util.Set;

/**
 * Activity for editing, creating and duplicating tunings.
 */

public class TuningEditActivity extends AppCompatActivity {
    /** Contains view instances displayed in UI */
    private static class TuningEditViews {
        // Root view group
        final ViewGroup rootView;

        // Instrument label and tuning editors
        final TextView instrumentName;
        final NoteArrangementEditView noteEditor;
        final EditText nameEdit;
        final TuningIconView iconView;
        final View editNameButton;

        final Button saveButton;
        final Button cancelButton;


        /**
         * Looks up each widget by id in the activity's current content view, so it must be
         * constructed after setContentView; setupViews does this, and onCreate calls setupViews
         * only once the tuning is resolved.
         */
        TuningEditViews(Activity activity) {
            rootView = activity.findViewById(R.id.rootContentView);

            instrumentName = activity.findViewById(R.id.textInstrument);
            noteEditor = activity.findViewById(R.id.noteArrangementEditor);
            nameEdit = activity.findViewById(R.id.editTuningName);
            iconView = activity.findViewById(R.id.tuningIconView);
            editNameButton = activity.findViewById(R.id.buttonEditName);

            saveButton = activity.findViewById(R.id.buttonSave);
            cancelButton = activity.findViewById(R.id.buttonCancel);
        }
    }

    /**
     * Wrapper class containing an Intent which can be started to create an instance of TuningEditActivity with necessary data.
     */
    static class LaunchRequest {
        /**
         * Set to null once started, so each LaunchRequest can be launched only once; a second
         * start call would dereference null.
         */
        private Intent intent = new Intent();

        /**
         * Starts an intent to request a tuning editor activity.
         * @param parent Parent activity.
         * @param requestCode Request code as in @see startActivityForResult.
         */
        void startForResult(Activity parent, int requestCode) {
            intent.setClass(parent, TuningEditActivity.class);
            parent.startActivityForResult(intent, requestCode);
            intent = null;
        }

        /**
         * Same as startForResult, but the result is delivered to the fragment; a fragment that is
         * not attached to a context makes this throw AssertionError.
         */
        void startForResultFromFragment(Fragment parent, int requestCode) {
            Context context = parent.getContext();
            if (context == null) {
                throw new AssertionError("Context not found");
            }
            intent.setClass(context, TuningEditActivity.class);
            parent.startActivityForResult(intent, requestCode);
            intent = null;
        }
    }

    /** Creates launch parameters for creating a new tuning */
    static LaunchRequest newCreateRequest(@NonNull String name, @NonNull int[] pitches) {
        // onCreate reads back the "action", "label" and "pitches" extras put here and builds a
        // tuning with no base from them.
        LaunchRequest ret = new LaunchRequest();
        ret.intent.putExtra("action", CreateAction);
        ret.intent.putExtra("label", name);
        ret.intent.putExtra("pitches", pitches);
        return ret;
    }

    /** Creates launch parameters for duplicating a tuning as a new tuning */
    static LaunchRequest newDuplicateRequest(@NonNull String tuningName) {
        // Carries only the source id; onCreate derives the new label and pitches from the source
        // tuning.
        LaunchRequest ret = new LaunchRequest();
        ret.intent.putExtra("action", DuplicateAction);
        ret.intent.putExtra("tuningId", tuningName);
        return ret;
    }

    /** Creates launch parameters for editing a user or standard tuning */
    static LaunchRequest newEditRequest(@NonNull String tuningName) {
        LaunchRequest ret = new LaunchRequest();
        ret.intent.putExtra("action", EditAction);
        ret.intent.putExtra("tuningId", tuningName);
        return ret;
    }

    /** For edit or duplicate action, specifies the resulted tuning ID. */
    private static final String EXTRA_TUNING_ID = "tuningId";

    /**
     * Copies the tuning specified by the id as a new tuning.
     *
     * @param context Context for starting activity.
     * @param tuningId ID of the tuning to copy.
     */
    public static void startDuplicateEditor(@NonNull Context context, @NonNull String tuningId) {
        // Started with startActivity, not for a result, so the new activity has no calling
        // package. Its results are then never delivered.
        Intent intent = new Intent();
        intent.setClass(context, TuningEditActivity.class);
        intent.putExtra("action", DuplicateAction);
        intent.putExtra("tuningId", tuningId);
        context.startActivity(intent);
    }

    /**
     * Action codes travel in the "action" extra; a missing extra reads as 0, matches no case in
     * onCreate, leaves currentTuningId null and so finishes with result -1.
     */
    private final static int EditAction = 1;
    private final static int CreateAction = 2;
    private final static int DuplicateAction = 3;

    private TunerSettings repository;

    /** ID of the current tuning. */
    private String currentTuningId;

    /** Kind of the launch action */
    private int action;
    /**
     * Stays null until setupViews runs; updateViews returns early while it is null.
     */
    private TuningEditViews views = null;
    /**
     * Chooses between "discard" and "delete" behaviour and lets save be enabled without edits;
     * onCreate sets it true for create and duplicate actions.
     */
    private boolean isCreating = false;
    private boolean isStandard = false;
    /**
     * The one alert currently shown; each show method dismisses the previous alert first, and the
     * dismiss listeners reset the field.
     */
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuning_edit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        repository = new TunerSettings(this);
        // Fires for every store change, including those this activity makes from its own name
        // field and note editor, so each edit flows back through updateViews.
        repository.addListener(new SettingsListener() {
            @Override
            public void onSettingsChanged(Set<Setting<?>> modifications) {
                updateViews();
            }
        });

        // Stays true unless a tuning is resolved below, in which case the activity finishes with
        // result -1 right away.
        boolean shouldExit = true;
        Intent intent = getIntent();
        action = intent.getIntExtra("action", 0);
        String tuningId = intent.getStringExtra("tuningId");
        String newLabel = intent.getStringExtra("label");
        int[] pitches = intent.getIntArrayExtra("pitches");
        TuningRegistry.Tuning tuning;
        switch (action) {
            case EditAction:
                // An edit request is accepted only for an id the store can find; otherwise
                // currentTuningId stays null.
                if (tuningId != null && null != repository.getTuningSettings().findTuning(tuningId)) {
                    currentTuningId = tuningId;
                }
                break;
            case CreateAction:
                isCreating = true;
                if (newLabel != null && pitches != null) {
                    // Passing null as the base creates a tuning that derives from no other tuning.
                    tuning = repository.getTuningSettings().createTuning(null,
                            newLabel, pitches);
                    currentTuningId = tuning.name;
                }
                break;
            case DuplicateAction:
                isCreating = true;
                if (tuningId != null) {
                    TuningRegistry.Tuning src = repository.getTuningSettings().findTuning(tuningId);
                    if (src != null) {
                        // The duplicate requests built in this class carry no label or pitches. In
                        // that case the label comes from createUniqueLabel and the pitches are the
                        // source's offsets.
                        if (newLabel == null)
                            newLabel = createUniqueLabel(src);
                        if (pitches == null) {
                            pitches = src.getOffsets();
                        }
                        // The copy derives from the source's base tuning rather than from the
                        // source itself, so copying a copy does not chain bases.
                        TuningRegistry.Tuning baseTuning = getRepository().resolveBaseTuning(src);
                        tuning = repository.getTuningSettings().createTuning(baseTuning, newLabel, pitches);
                        currentTuningId = tuning.name;
                    }
                }
                break;
        }
        if (currentTuningId != null && findCurrentTuning() != null) {
            shouldExit = false;
            // Recomputed from the action: true for create and duplicate, false for edit.
            isCreating = action != EditAction;
            isStandard = getCurrentTuning().isBase();
            // Picks one of four titles from two flags, for example create plus standard gives
            // title_createStandardTuning.
            setTitle(isCreating ?
                (isStandard ? R.string.title_createStandardTuning : R.string.title_createNewTuning) :
                    (isStandard ? R.string.title_editStandardTuning : R.string.title_tuningEditor));

            setupViews();
            updateViews();
        }
        if (shouldExit)
            finishWithResult(-1);

    }

    /**
     * Tries the label template with the source's display name and the numbers 2 to 99 and takes
     * the first result that no tuning already uses. For example, if the names formatted with 2 and
     * 3 exist, the one with 4 is returned; if all are taken, the bare display name is returned.
     */
    private String createUniqueLabel(TuningRegistry.Tuning tuning) {
        String label = tuning.getDisplayName(this);
        String template = getString(R.string.tuning_format_newLabel);

        final int limit = 100;
        for (int number = 2; number < limit; ++number) {
            // Limit the number of iterations (check for uniqueness)
            String name = String.format(template, label, number);
            if (repository.getTuningSettings().findTuningsByName(this, name).isEmpty()) {
                label = name;
                break;
            }
        }
        return label;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tuning_edit_activity, menu);
        return true;
    }

    /**
     * Dismisses any open alert so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        // Cleanup
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same route as the action bar's up button, so unsaved
        // changes prompt the user instead of being dropped silently.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            handleBack();
            return true;
        }
        else if (id == R.id.menu_discard) {
            onDiscardClicked();
            return true;
        } else if (id == R.id.menu_create) {
            onDuplicateClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The titles follow the flags: "discard" while creating and "delete" while editing, and
        // "create derived tuning" for standard tunings instead of "duplicate".
        super.onPrepareOptionsMenu(menu);
        MenuItem menuDiscard = menu.findItem(R.id.menu_discard);
        MenuItem menuCreate = menu.findItem(R.id.menu_create);
        menuDiscard.setTitle(isCreating ? R.string.menu_label_discard : R.string.menu_label_delete);
        menuCreate.setTitle(isStandard ? R.string.menu_label_createDerivedTuning : R.string.menu_label_duplicate);
        return true;
    }

    private void clearNameFocus() {
        views.nameEdit.clearFocus();
    }

    private void saveAndExit() {
        // Result 1 is returned only if validateName passes and the changes are saved; on a name
        // conflict a dialog is shown and the activity stays open.
        validateAndRun(new Runnable() {
            @Override
            public void run() {
                finishWithResult(1);
            }
        });
    }

    /**
     * The click listener lives in the button's tag (set by setupViews), so it is attached only
     * while the button is enabled; a disabled button is also recoloured and dimmed to 25% alpha.
     */
    private void setButtonEnabled(Button button, boolean enable) {
        button.setEnabled(enable);
        button.setOnClickListener(enable ? (View.OnClickListener)button.getTag() : null);
        button.setTextColor(ContextCompat.getColor(this, enable ? R.color.colorAccent : R.color.foregroundColor));
        button.setAlpha(enable ? 1.0f : 0.25f);
    }

    /**
     * Supports zero to three format arguments for the message string; passing four or more throws
     * AssertionError.
     */
    private void showFormattedDialog(int titleResourceId, int messageResourceId, String ... args) {
        String message;
        switch (args.length) {
            case 0:
                message = getString(messageResourceId);
                break;
            case 1:
                message = getString(messageResourceId, args[0]);
                break;
            case 2:
                message = getString(messageResourceId, args[0], args[1]);
                break;
            case 3:
                message = getString(messageResourceId, args[0], args[1], args[2]);
                break;
            default:
                throw new AssertionError("Too many arguments");
        }
        showDialog(titleResourceId, message);
    }

    private void showDialog(int titleResourceId, @Size(min = 1) String message) {
        // Dismiss old dialog
        if (dialog != null)
            dialog.dismiss();

        dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert)
                .setTitle(titleResourceId)
                .setMessage(message)
                .setPositiveButton(R.string.label_backToEdit, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The identity check keeps a late dismiss callback from an earlier dialog
                        // from clearing a newer dialog that has already replaced it.
                        if (dialog == dialogInterface)
                            dialog = null;
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Chooses the toast text from the kind: the default tuning and standard tunings have fixed
     * messages, while any other kind names the current tuning in the message.
     */
    private void showNotDeletableMessage(TunerSettings.TuningSettings.TuningKind tuningKind) {
        String message;
        switch (tuningKind) {
            case IsDefault:
                message = getString(R.string.message_defaultTuningIsNotDeletable);
                break;
            case IsStandard:
                message = getString(R.string.message_standardTuningsAreNotDeletable);
                break;
            default:
                message = getString(R.string.message_format_itemIsNotDeletable,
                        getCurrentTuning().getLabelText(this));
                break;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showKeyboard(View targetView) {
        InputMethodManager imm = (InputMethodManager) requireNonNull(getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Used for the system input-method service; a null reference fails fast with AssertionError
     * instead of a later NullPointerException.
     */
    private static<T> T requireNonNull(T ref) {
        if (ref == null) {
            throw new AssertionError("Null check error");
        }
        return ref;
    }

    /**
     * Refreshes the widgets from the stored tuning. It runs at setup and after every store change,
     * and it silently does nothing before setupViews or once the tuning can no longer be found,
     * for example after it is deleted.
     */
    private void updateViews() {
        if (views == null)
            return;
        TuningRegistry.Tuning tuning = findCurrentTuning();
        if (tuning == null)
            return;
        TuningRegistry.Tuning base = getRepository().resolveBaseTuning(tuning);
        int[] basePitches = base.getOffsets();

        if (isStandard) {
            views.nameEdit.setHint(R.string.tuning_Standard);
        }
        else {
            views.nameEdit.setHint(tuning.getLabelText(this));
            // The text is rewritten only when the trimmed field differs from the stored label. For
            // example, while the user types "Open G " the store holds "Open G", so the field and
            // its cursor are left alone; rewriting on every change would also re-trigger the text
            // watcher.
            if (!views.nameEdit.getText().toString().trim().equals(tuning.getStaticLabel()))
                views.nameEdit.setText(tuning.getStaticLabel());
        }
        // The icon shows each string's offset relative to the base tuning, not absolute pitches.
        int[] pitches = tuning.differenceFrom(basePitches);
        views.iconView.setPitchOffsets(pitches);

        // Saving needs unsaved changes or a tuning still being created. For example, an existing
        // tuning opened for edit with no changes gets a disabled save button.
        boolean canDiscard = isCreating || getRepository().isDirty();
        boolean canSave = canDiscard;
        String tuningName = getCurrentTuning().getStaticLabel();
        // A standard tuning can be saved only if it is already registered or has a non-empty
        // static label.
        if (isStandard)
            canSave = canDiscard && (tuning.isRegistered() || tuningName != null && !tuningName.isEmpty());
        setButtonEnabled(views.saveButton, canSave);
        views.noteEditor.setPitches(tuning.getOffsets(), basePitches);
        views.noteEditor.setPitchType(PitchOffsetControl.PitchOffsetMode.Absolute);
    }

    /**
     * Throws if the tuning has neither a static label nor a label resource. Only static
     * (user-typed) labels are checked for duplicates; the tuning itself is removed from the
     * matches, so keeping its own name is not a conflict.
     */
    private boolean validateName() {
        TuningRegistry.Tuning tuning = getCurrentTuning();
        if (tuning.getStaticLabel() == null && tuning.getLabelId() == 0)
            throw new AssertionError("No name defined: " + tuning.name);
        String name = tuning.getLabelText(this);
        if (tuning.getStaticLabel() != null) {
            // Duplicates
            List<TuningRegistry.Tuning> conflictingTunings = getRepository().findTuningsByName(this, name);
            conflictingTunings.remove(tuning);
            if (!conflictingTunings.isEmpty()) {
                showFormattedDialog(R.string.title_duplicateTuningNames, R.string.dialog_message_format_tuningNameAlreadyInUse, name);
                return false;
            }
        }
        return true;
    }

    private void validateAndRun(Runnable andThen) {
        if (validateName()) {
            // OK to save
            saveChanges();
            // The continuation runs only after a successful validation and save.
            andThen.run();
        }
    }

    /**
     * With unsaved changes, the dialog offers to save (result 1) or to return to editing, which
     * keeps the activity open; without changes the activity finishes with result 0.
     */
    private void handleBack() {
        if (getRepository().isDirty()) {
            showSaveChangesDialog(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(1);
                }
            });
        } else {
            finishWithResult(0);
        }
    }

    private void onDuplicateClicked() {
        duplicateTuning();
    }

    private void onDiscardClicked() {
        // A tuning still being created is just abandoned with result 0; an existing tuning is
        // checked for deletability before confirmation is asked.
        if (isCreating) {
            finishWithResult(0);
        } else {
            TunerSettings.TuningSettings.TuningKind tuningKind = getRepository().classifyTuning(currentTuningId);
            if (tuningKind.removable)
                showDeleteConfirmation();
            else
                showNotDeletableMessage(tuningKind);
        }
    }

    private void showDeleteConfirmation() {
        // Dismiss old dialog
        if (dialog != null)
            dialog.dismiss();

        final String tuningName = getCurrentTuning().getLabelText(this);
        dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert)
                .setTitle(R.string.label_deleteTuning)
                .setMessage(getString(R.string.dialog_message_format_confirmToDeleteTuning, tuningName))
                .setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletability is checked again at confirmation time; only a successful
                        // removal is saved at once and reported with result 2.
                        TunerSettings.TuningSettings.TuningKind tuningKind = getRepository().removeTuning(currentTuningId);
                        if (tuningKind.removable) {
                            getRepository().saveNow();
                            Toast.makeText(TuningEditActivity.this, getString(R.string.message_format_itemWasDeleted,
                                    tuningName), Toast.LENGTH_SHORT).show();
                            finishWithResult(2);
                        } else {
                            showNotDeletableMessage(tuningKind);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog == dialogInterface)
                            dialog = null;
                    }
                })
                .create();
        dialog.show();
    }

    private void showSaveChangesDialog(final Runnable onSave) {
        // Dismiss old dialog
        if (dialog != null)
            dialog.dismiss();

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_saveChanges)
                .setIcon(R.drawable.ic_info)
                .setMessage(R.string.dialog_message_changesNotSaved)
                .setNegativeButton(R.string.label_backToEdit, null)
                .setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveChanges();
                        // Result 1 is set without data first; finishWithResult can then replace it
                        // with data when the onSave action finishes the activity.
                        setResult(1);
                        onSave.run();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialogInterface == dialog)
                            dialog = null;
                    }
                })
                .create();
        dialog.show();
    }

    private void setupViews() {
        views = new TuningEditViews(this);
        // The instrument label shows the base tuning's name, not the edited tuning's own label.
        TuningRegistry.Tuning tuning = getRepository().resolveBaseTuning(getCurrentTuning());
        String instrumentName = tuning.getLabelText(this);

        views.instrumentName.setText(instrumentName);
        views.instrumentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear focus of the name edit
                clearNameFocus();
            }
        });
        // Standard tunings cannot be renamed: the name field, the edit-name button and the icon
        // are all hidden.
        if (isStandard)
            views.nameEdit.setVisibility(View.GONE);
        else {
            views.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Set click listener to the root view to clear focus of edit
                        views.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clearNameFocus();
                            }
                        });
                    }
                    else {
                        // Clear click listener for the root view
                        views.rootView.setOnClickListener(null);
                        hideKeyboard(view);
                    }
                }
            });
            views.nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Use null for an empty name label.
                    String trimmed = editable.toString().trim();
                    // An empty or all-space entry is stored as null, so updateViews then shows the
                    // tuning's generated label as the hint.
                    String staticName = trimmed.length() == 0 ? null : trimmed;
                    // Writing to the store triggers the settings listener, which re-runs
                    // updateViews and re-evaluates the save button.
                    getRepository().updateTuningName(currentTuningId, staticName);
                }
            });
        }

        if (isStandard)
            views.editNameButton.setVisibility(View.GONE);
        else
            views.editNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText editText = views.nameEdit;
                    editText.requestFocus();
                    // Places the cursor after the existing text before showing the keyboard.
                    editText.setSelection(editText.length());
                    showKeyboard(editText);
                }
            });

        views.iconView.setVisibility(isStandard ? View.GONE : View.VISIBLE);

        views.noteEditor.setOnChangeListener(new NoteArrangementEditView.OnChangeListener() {
            @Override
            public void onChanged(NoteArrangementEditView editor) {
                clearNameFocus();
                // Each note change clears name focus and pushes the editor's pitches to the store,
                // which in turn refreshes the views.
                getRepository().updateTuningPitches(currentTuningId, editor.getPitches());
            }
        });

        views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(0);
            }
        });

        View.OnClickListener saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndExit();
            }
        };
        // Parked in the tag rather than attached; setButtonEnabled attaches it only while saving
        // is allowed, so this must run before the first updateViews.
        views.saveButton.setTag(saveListener);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireNonNull(getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private TunerSettings.TuningSettings getRepository() {
        return repository.getTuningSettings();
    }

    /**
     * Returns the mandatory tuning defined by {@link #currentTuningId}. The current tuning must be set.
     */
    private TuningRegistry.Tuning getCurrentTuning() {
        // Unlike findCurrentTuning, this has no null guard on the id, so callers rely on onCreate
        // having resolved it.
        return getRepository().getTuning(currentTuningId);
    }

    /**
     * @return The currently managed tuning or null if the current tuning cannot be resolved.
     */
    private TuningRegistry.Tuning findCurrentTuning() {
        if (currentTuningId == null)
            return null;
        return getRepository().findTuning(currentTuningId);
    }

    /**
     * Finishes the activity and notifies the launching activity about results.
     * @param result Result code passed to the launching activity. */
    private void finishWithResult(int result) {
        // The id and action are attached only when a caller is waiting; a finish with -1 from
        // onCreate can carry a null id.
        if (isCalledForResult()) {
            Intent data = new Intent();
            data.putExtra(EXTRA_TUNING_ID, currentTuningId);
            data.putExtra("action", action);
            setResult(result, data);
        }
        finish();
    }

    private boolean isCalledForResult() {
        // getCallingPackage is non-null only when the activity was started for a result, which
        // makes this the test for whether a result is delivered.
        return getCallingPackage() != null;
    }

    /**
     * A caller waiting for a result gets result 3 and handles the duplication itself. Otherwise a
     * new editor is opened directly for the standard tuning itself or for a user tuning's base
     * name, and this activity stays open underneath it.
     */
    private void duplicateTuning() {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                if (isCalledForResult())
                    finishWithResult(3);
                else {
                    String tuningId;
                    if (isStandard)
                        tuningId = currentTuningId;
                    else {
                        tuningId = getCurrentTuning().getBaseName();
                        if (tuningId == null)
                            throw new AssertionError();
                    }
                    startDuplicateEditor(TuningEditActivity.this, tuningId);
                }
            }
        };
        // Unsaved changes must be saved through the dialog first; choosing to return to editing
        // cancels the duplication.
        if (getRepository().isDirty()) {
            showSaveChangesDialog(run);
        } else
            run.run();
    }

    private void saveChanges() {
        // Saving commits the changes, whether or not a caller waits for a result.
        if (isCalledForResult()) {
            getRepository().saveNow();
        } else {
            getRepository().saveNow();
        }
    }
}
