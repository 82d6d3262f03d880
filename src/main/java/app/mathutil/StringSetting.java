/*
 * String setting stored as-is: a missing key keeps the current value on load, parseValue takes the
 * text unchanged and formatValue returns it, so text round-trips without conversion.
 */
package app.mathutil;

import android.content.SharedPreferences;

class StringSetting extends Setting<String> {
    StringSetting(SettingsGroup owner, String name, String defaultValue) {
        super(owner, name, defaultValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getString(this.getKey(), this.getValue()));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putString(this.getKey(), this.getValue());
    }

    @Override
    public void parseValue(String value) {
        setValue(value);
    }

    @Override
    public String formatValue() {
        return getValue();
    }
}
