/*
 * Interior node of a settings tree. It holds named children, passes load, reset, write and dirty
 * checks to each of them, and collects the settings whose values change. Changed settings go to
 * this group's listeners as one set and are then merged into the owner group, so notices climb
 * toward the root; while a batch is open they are only gathered, and they go out when the
 * outermost batch ends with commit. Builders register typed settings under their names, and each
 * name can be registered once.
 */
package app.mathutil;

import android.content.SharedPreferences;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class SettingsGroup extends SettingNode {
    /**
     * Matches text like [name:12]rest, capturing the name, the digits and the rest.
     */
    static final Pattern sectionPattern = Pattern.compile("^\\[([^:]+):(\\d+)](.*)$");

    private final Map<String, SettingNode> children = new HashMap<>();

    private final List<SettingsListener> listeners = new ArrayList<>();

    private final Set<Setting<?>> changed = new ArraySet<>();

    /**
     * Nesting count of open batches; changes are held while it is above 0.
     */
    private int batchDepth = 0;

    final void markChanged(Setting<?> setting) {
        // A setting calls this on each real value change; the change is reported at once unless a
        // batch is open.
        this.changed.add(setting);
        this.flushChanges();
    }

    private void mergeChanged(Set<Setting<?>> other) {
        if (!other.isEmpty()) {
            changed.addAll(other);
            this.flushChanges();
        }
    }

    /**
     * A second child with the same name throws instead of replacing the first.
     */
    private SettingNode putChild(String key, SettingNode node) {
        if (!this.children.containsKey(key)) {
            this.children.put(key, node);
            return node;
        } else {
            throw new RuntimeException("Tree: Key `" + key + "' is already registered");
        }
    }

    /**
     * The pending set is copied and cleared before notifying. onBeforeNotify runs inside a batch,
     * so changes it causes are only gathered, then folded into the same set; endBatch(false)
     * closes the batch without a second flush. Listeners, then the owner, get one combined set.
     */
    private void flushChanges() {
        if (!isBatching() && !changed.isEmpty()) {
            // Lock the changed set
            // Start a new batch
            Set<Setting<?>> toNotify = new ArraySet<>(changed);
            changed.clear();
            this.beginBatch();
            this.onBeforeNotify(toNotify);
            toNotify.addAll(changed);
            changed.clear();
            this.endBatch(false);

            for (SettingsListener listener : listeners) {
                listener.onSettingsChanged(toNotify);
            }

            SettingsGroup owner = this.getOwner();
            if (owner != null) {
                // The owner treats the set as its own changes, so each ancestor also notifies its
                // listeners unless it is batching.
                owner.mergeChanged(toNotify);
            }
        }
    }

    /**
     * Hook for subclasses to adjust other settings before listeners see the set; changes made here
     * join the same notification.
     */
    protected void onBeforeNotify(Set<Setting<?>> toNotify) {

    }

    //region GETTERS
    public final SettingNode getChild(String key) {
        return this.children.containsKey(key) ?
                this.children.get(key) :
                null;
    }

    public final Collection<SettingNode> getChildren() {
        return this.children.values();
    }

    /**
     * Splits at the first dot: a.b.c looks up child a, which must be a group, then resolves b.c
     * inside it; any missing or non-group step gives null.
     */
    public final SettingNode findByPath(String path) {
        int sep = path.indexOf('.');
        if (sep < 0) {
            return this.getChild(path);
        } else {
            String selfKey = path.substring(0, sep);
            if (!children.containsKey(selfKey)) {
                return null;
            } else {
                SettingNode node = children.get(selfKey);
                String childKey = path.substring(sep + 1);
                if (!(node instanceof SettingsGroup)) {
                    return null;
                } else {
                    return ((SettingsGroup)node).findByPath(childKey);
                }
            }
        }
    }
    //endregion

    //region CONSTRUCTOR
    protected SettingsGroup(SettingsGroup owner, String name) {
        super(owner, name);
        // Runs during construction, before any subclass constructor body, so subclass fields are
        // not yet set when settings are added here.
        this.initSettings();
    }

    protected abstract void initSettings();
    //endregion

    public final void beginBatch() {
        ++batchDepth;
    }

    /**
     * commit true reports what was gathered once the outermost batch closes, and false drops it.
     * Unbalanced calls push the depth below zero, which isBatching treats as not batching.
     */
    public final void endBatch(boolean commit) {
        --batchDepth;
        if (commit) {
            this.flushChanges();
        } else {
            this.changed.clear();
        }
    }

    public final void batch(Runnable action) {
        beginBatch();
        try {
            // The finally block closes the batch even if the action throws, so the depth stays
            // balanced and the gathered changes are still reported.
            action.run();
        } finally {
            endBatch(true);
        }
    }

    //region PREFERENCE MANAGING
    @Override
    public final boolean isDirty() {
        for (SettingNode node : this.children.values()) {
            if (node.isDirty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void load(SharedPreferences prefs) {
        // The batch turns all the children's changes into one notification; loadSafely resets a
        // child to its default if its load throws.
        this.beginBatch();
        for (SettingNode node : this.children.values()) {
            node.loadSafely(prefs);
        }
        this.endBatch(true);
    }

    @Override
    protected void loadChanged(SharedPreferences prefs, List<String> changedKeys) {
        this.beginBatch();
        for (SettingNode node : children.values()) {
            node.loadChanged(prefs, changedKeys);
        }
        endBatch(true);
    }

    @Override
    public synchronized void resetToDefault() {
        // No batch is opened here, so each setting that changes reports on its own.
        for (SettingNode node : this.children.values()) {
            node.resetToDefault();
        }
    }

    @Override
    public synchronized void writeTo(SharedPreferences.Editor editor) {
        for (SettingNode node : children.values()) {
            node.writeTo(editor);
        }
    }
    //endregion

    //region BUILDERS
    protected final Setting<Boolean> addBoolean(String key, boolean defaultValue) {
        BooleanSetting setting = new BooleanSetting(this, key, defaultValue);
        this.addSetting(setting);
        return setting;
    }

    protected final Setting<Float> addFloat(String key, float defaultValue) {
        FloatSetting setting = new FloatSetting(this, key, defaultValue);
        this.addSetting(setting);
        return setting;
    }

    protected final Setting<Integer> addInt(String key, int defaultValue) {
        IntSetting setting = new IntSetting(this, key, defaultValue);
        this.addSetting(setting);
        return setting;
    }

    protected final Setting<String> addString(String key, String defaultValue) {
        StringSetting setting = new StringSetting(this, key, defaultValue);
        this.addSetting(setting);
        return setting;
    }

    protected final Setting<?> addSetting(Setting<?> setting) {
        // Keyed by the setting's own name, which is also the last part of its preference key.
        return (Setting<?>)this.putChild(setting.getName(), setting);
    }

    protected final SettingsGroup addGroup(SettingsGroup group) {
        return (SettingsGroup)this.putChild(group.getName(), group);
    }
    //endregion

    public final void addListener(SettingsListener listener) {
        this.listeners.add(listener);
    }

    public final boolean removeListener(SettingsListener listener) {
        return this.listeners.remove(listener);
    }

    public final boolean isBatching() {
        return this.batchDepth > 0;
    }
}
