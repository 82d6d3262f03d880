/*
 * Float setting stored with the native float type instead of text; a missing key keeps the current
 * value on load, and parseValue throws NumberFormatException for text Float.parseFloat rejects.
 */
package app.mathutil;

import android.content.SharedPreferences;

class FloatSetting extends Setting<Float> {
    FloatSetting(SettingsGroup owner, String name, float defaultValue) {
        super(owner, name, defaultValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getFloat(this.getKey(), this.getValue()));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putFloat(this.getKey(), this.getValue());
    }

    @Override
    public void parseValue(String value) {
        setValue(Float.parseFloat(value));
    }

    @Override
    public String formatValue() {
        return String.valueOf(getValue());
    }
}
