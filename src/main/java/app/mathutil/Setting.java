package app.mathutil;

import android.content.SharedPreferences;

import java.util.List;

/**
 * Common implementation of all the various settings.
 *
 * <p>
 * A <code>setting</code> is composed of:
 * <ol>
 *     <li>name ({@linkplain #getName() this.name})</li>
 *     <li>key ({@linkplain #getKey() this.key})</li>
 *     <li>value ({@linkplain #getValue() this.value})</li>
 *     <li>commitedValue</li>
 *     <li>defaultValue ({@linkplain #getDefault() this.defaultValue})</li>
 *     <li>lock ({@linkplain #isLocked() this.locked})</li>
 *     <li>override ({@linkplain #isOverridden() this.overrideValues})</li>
 * </ol>
 * Once saved, the [key, value] pair is synced to the storage area.
 *
 * @param <T> Content value of the setting
 *
 * @see #setValue(Object)
 * @see #getValue()
 * @see #getName()
 * @see #getKey()
 * @see #getDefault()
 * @see #load(SharedPreferences)
 * @see #resetToDefault()
 * @see #getOwner()
 */
public abstract class Setting<T> extends SettingNode {
    /** Current buffered value */
    private T value;

    /** Default value */
    private final T defaultValue;

    /**
     * Commited value; I.e. what's actually saved on the storage area.
     * @see #writeTo(SharedPreferences.Editor)
     */
    private T committedValue;

    //region FLAGS
    /**
     * If <code>true</code> prevents loading, editing and writing the current value.
     */
    private boolean locked = false;

    /**
     * If non-<code>null</code>, the setting is overridden: its stored preference
     * is removed instead of being written.
     * @see #writeTo(SharedPreferences.Editor)
     */
    private Object[] overrideValues = null;

    /**
     * While set, setValue also moves committedValue, so a value read from storage does not count
     * as dirty.
     */
    private boolean loading = false;
    //endregion

    /**
     * Connector to another setting.
     * When this setting is loaded, its value is also set on the other setting.
     * @see #load(SharedPreferences)
     */
    private Setting<T> dependent = null;

    //region CONSTRUCTOR
    /**
     * Constructor used to create instances of subtypes.
     *
     * @param owner Owner {@link SettingsGroup}
     * @param name Name of this setting
     * @param defaultValue Default value
     */
    protected Setting(SettingsGroup owner, String name, T defaultValue) {
        super(owner, name);
        this.defaultValue = defaultValue;
        // Initial states:
        this.value = defaultValue;
        this.committedValue = defaultValue;
    }
    //endregion

    /**
     * Notify this object's owner the value has been set.
     */
    private void notifyOwner() {
        // The owner is null for a detached node or once the weakly held group has been collected.
        SettingsGroup owner = getOwner();
        if (owner != null) {
            // Schedule the batch job
            owner.markChanged(this);
        }
    }

    //region GETTERS
    /**
     * @return The current, possibly unsaved value of this object
     */
    public final T getValue() {
        return value;
    }

    /**
     * @return The default value
     * @see #resetToDefault()
     */
    public final T getDefault() {
        return defaultValue;
    }

    @Override
    public final boolean isDirty() {
        return !committedValue.equals(value);
    }
    //endregion

    //region PREFERENCE MANAGING
    @Override
    public final synchronized void load(SharedPreferences prefs) {
        // A locked setting ignores storage. An absent key drops unsaved edits (back to the
        // committed value).
        if (!locked) {
            if (prefs.contains(getKey())) {
                loading = true;
                try {
                    loadValue(prefs);
                } finally {
                    loading = false;
                }
                // The target node should have a value set at the moment of load.
                if (dependent != null) {
                    // The dependent is assigned only after the loading flag is cleared, so the
                    // dependent's value is not marked as committed.
                    dependent.setValue(getValue());
                }
                if (isOverridden()) { // An overridden setting drops its stored preference
                    // This removal goes through its own editor and fires the root's change
                    // listener for this key.
                    prefs.edit().remove(getKey()).apply();
                }
            } else {
                setValue(committedValue);
            }
        }
    }

    @Override
    protected void loadChanged(SharedPreferences prefs, List<String> changedKeys) {
        // Reloads only when this setting's own key is in the batch.
        if (changedKeys.contains(getKey())) {
            load(prefs);
        }
    }

    @Override
    public final void resetToDefault() {
        // Goes through setValue, so a locked setting keeps its value and the owner is notified.
        setValue(defaultValue);
    }

    @Override
    public final synchronized void writeTo(SharedPreferences.Editor editor) {
        // Override takes precedence over lock, and the committed value is left unchanged.
        if (isOverridden()) {
            // Ensure the override preference does not exist, or is
            // overriden on the nearest write.
            editor.remove(getKey());
        } else {
            if (!locked) {
                // Save the value and make current and committed the same
                saveValue(editor);
                committedValue = value;
            }
        }
    }
    //endregion

    //region VALUE MANAGING
    /**
     * Load the value from the storage area.
     *
     * @param prefs The actual {@link SharedPreferences storage interface} where the settings
     *              are stored
     *
     * @see #load(SharedPreferences)
     */
    protected synchronized void loadValue(SharedPreferences prefs) {
        // String-based defaults. The typed subclasses override both methods to use native
        // preference types.
        this.parseValue(prefs.getString(this.getKey(), null));
    }

    /**
     * Save the value to the storage area.
     *
     * @param editor The actual {@link SharedPreferences storage interface} where the settings
     *              are stored
     *
     * @see #writeTo(SharedPreferences.Editor)
     */
    protected synchronized void saveValue(SharedPreferences.Editor editor) {
        editor.putString(this.getKey(), this.formatValue());
    }

    /**
     * Parse an input value string to adjust the inner setting value.
     * @param value The input value string
     */
    public abstract void parseValue(String value);

    /**
     * Produce a string representing the current value.
     * @return The formatted value string
     */
    public abstract String formatValue();
    //endregion

    //region FLAGS
    /**
     * Check if the setting is locked
     *
     * @return <code>true</code> if the setting is locked
     *
     * @see #isOverridden()
     */
    public final boolean isLocked() {
        return locked;
    }

    /**
     * Check if the setting is overridden
     *
     * @return <code>true</code> if the setting is overridden
     *
     * @see #isLocked()
     */
    public final boolean isOverridden() {
        return overrideValues != null;
    }
    //endregion

    public final synchronized void setValue(T nvalue) {
        if (!locked) {
            // An equal value returns early, so the owner is not notified and no change is
            // recorded.
            if (value.equals(nvalue)) {
                // This avoids unnecessary re-write and skipping of updates
                return;
            } else {
                // Actually set the value
                this.value = nvalue;
                if (this.loading) {
                    // Not committed (saved) yet, so set commitedValue now
                    this.committedValue = nvalue;
                }
                // Notified after assignment, so listeners see the new value.
                this.notifyOwner();
            }
        }
    }
}
