package app.mathutil;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * An entity that is registered in the tree model.
 *
 * <p>
 * Implementation hint:<br/>
 * <code>Node</code> should not be effectively subclassed directly.
 * Use {@link Setting} and {@link SettingsGroup} as proxy instead.
 * <p>
 *
 * @see SettingsRoot
 * @see SettingsGroup
 * @see Setting
 *
 */
public abstract class SettingNode {
    private final String name;
    /**
     * Held weakly so a child does not keep its group alive.
     */
    private final WeakReference<SettingsGroup> owner;

    protected SettingNode(SettingsGroup owner, String name) {
        this.owner = owner == null ? null : new WeakReference<>(owner);
        this.name = name;
    }

    private SharedPreferences getPreferences() {
        SettingsRoot root = getRoot();
        if (root == null) {
            throw new RuntimeException("Setting.Node has no Root");
        }
        return root.getPreferences();
    }

    /**
     * Save the setting descriptors to the storage area.
     * The write to disk is done asynchronously.
     */
    public final synchronized void saveAsync() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        writeTo(editor);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Save the setting descriptors to the storage area.
     * The whole process is run on the current thread.
     */
    @SuppressLint("ApplySharedPref")
    public final synchronized void saveNow() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        writeTo(editor);
        // commit blocks until the write has finished.
        editor.commit();
    }

    public abstract boolean isDirty();

    public String getName() {
        return name;
    }

    /**
     * The key is the dotted path of names below the root. The root has no name, so a top-level "a"
     * stays "a" and its child "b" becomes "a.b".
     */
    public final String getKey() {
        SettingsGroup owner = getOwner();
        String key = owner == null ? null : owner.getKey();
        return owner == null || key == null ?
                getName() :
                String.format(Locale.US, "%s.%s", key, getName());
    }

    //region PREFERENCE MANAGING
    public abstract void load(SharedPreferences prefs);

    /**
     * Any exception while loading resets this node to its defaults instead of propagating.
     */
    public final void loadSafely(SharedPreferences prefs) {
        try {
            load(prefs);
        } catch (Exception e) {
            resetToDefault();
        }
    }

    protected abstract void loadChanged(SharedPreferences prefs, List<String> changedKeys);

    public abstract void resetToDefault();

    public abstract void writeTo(SharedPreferences.Editor editor);
    //endregion

    /**
     * @return The owner {@link SettingsGroup}
     */
    public SettingsGroup getOwner() {
        return this.owner == null ? null : this.owner.get();
    }

    /**
     * Reload the current settings.
     *
     * Be careful when calling this method; it will overwrite all the settings on the tree
     * with the <code>preferences</code> ones won't skip the default values.
     *
     * @see #load(SharedPreferences)
     */
    public final synchronized void loadFromRoot() {
        load(getPreferences());
    }

    /**
     * @return Root {@link SettingsRoot} to the whole model,
     *         or <code>null</code> if the structure is not attached to the tree.
     */
    public SettingsRoot getRoot() {
        // Walks up the owners. A node with no owner, or whose owner is gone, is the root only if it
        // is a SettingsRoot, and is null otherwise.
        final SettingsGroup group = this.owner != null ? this.owner.get() : null;
        return group != null ? group.getRoot() :
                this instanceof SettingsRoot ? (SettingsRoot)this :
                null;
    }
}
