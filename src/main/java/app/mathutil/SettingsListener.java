package app.mathutil;

import java.util.Set;

/**
 * Receives, once per flush, the settings changed since the last notification.
 */
public interface SettingsListener {
    void onSettingsChanged(Set<Setting<?>> changed);
}
