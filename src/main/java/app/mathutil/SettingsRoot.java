package app.mathutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link SettingsGroup} subtype intended to be the tree root node.
 *
 * A tree root node is responsible of:
 * <ol>
 *     <li>loading/saving its descendants from/to the storage area</li>
 *     <li>watching its descendants editing and schedule batching</li>
 *     <li>providing an access to its {@linkplain #getPreferences() preferences}</li>
 * </ol>
 *
 */
public abstract class SettingsRoot extends SettingsGroup implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences preferences;

    /**
     * Keys collected between dispatches. Guarded by locking on handler.
     */
    private List<String> pendingKeys = new ArrayList<>();
    /**
     * Change batches are dispatched on the constructing thread's looper.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    public final int versionCode;
    public final int storedVersion;

    //region VERSION MANAGING
    /**
     * Read the version code from the preferences
     * @see #storedVersion
     */
    protected final int readStoredVersion(SharedPreferences prefs) {
        // 0 when no version has been stored yet.
        return prefs.getInt("APP_VERSION", 0);
    }

    @Override
    public synchronized void writeTo(SharedPreferences.Editor editor) {
        // Stamps the running version on every full write.
        editor.putInt("APP_VERSION", versionCode);
        super.writeTo(editor);
    }
    //endregion

    public SettingsRoot(Context context) {
        // The root has no owner and no name, so its children's keys are bare names.
        super(null, null);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionCode = packageInfo != null ? packageInfo.versionCode : 0;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Invalid version code");
        }

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences holds listeners weakly, so the root must stay referenced to keep
        // receiving changes.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        // Read before any write, so it holds the previously stored version.
        this.storedVersion = this.readStoredVersion(this.preferences);
        this.load(this.preferences);
    }

    //region CHANGE OBSERVING
    private void dispatchPendingChanges() {
        if (!pendingKeys.isEmpty()) {
            List<String> changedKeys;
            // Swaps in a fresh list, so keys arriving during loadChanged go into the next batch.
            synchronized (handler) {
                // Write-lock the pendingKeys array
                // Start a new batch immediately
                changedKeys = pendingKeys;
                pendingKeys = new ArrayList<>();
            }
            loadChanged(preferences, changedKeys);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        synchronized (handler) {
            pendingKeys.add(key);
        }
        // Schedule the batch change dispatch
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchPendingChanges();
            }
        });
    }
    //endregion

    final SharedPreferences getPreferences() {
        return this.preferences;
    }
}
