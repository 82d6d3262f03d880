/*
 * Boolean setting stored with SharedPreferences' own boolean type; a missing key keeps the current
 * value on load, and parseValue gives false for any text other than true, ignoring case.
 */
package app.mathutil;

import android.content.SharedPreferences;

class BooleanSetting extends Setting<Boolean> {
    BooleanSetting(SettingsGroup owner, String name, boolean defaultValue) {
        super(owner, name, defaultValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getBoolean(this.getKey(), this.getValue()));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putBoolean(this.getKey(), this.getValue());
    }

    @Override
    public void parseValue(String value) {
        setValue(Boolean.parseBoolean(value));
    }

    @Override
    public String formatValue() {
        return String.valueOf(getValue());
    }
}
