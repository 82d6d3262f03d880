/*
 * Integer setting stored with the native int type; a missing key keeps the current value on load,
 * and parseValue accepts decimal integers only, so text such as 1.5 throws NumberFormatException.
 */
package app.mathutil;

import android.content.SharedPreferences;

class IntSetting extends Setting<Integer> {
    IntSetting(SettingsGroup owner, String name, int defaultValue) {
        super(owner, name, defaultValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getInt(this.getKey(), this.getValue()));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putInt(this.getKey(), this.getValue());
    }

    @Override
    public void parseValue(String value) {
        setValue(Integer.parseInt(value));
    }

    @Override
    public String formatValue() {
        return String.valueOf(getValue());
    }
}
