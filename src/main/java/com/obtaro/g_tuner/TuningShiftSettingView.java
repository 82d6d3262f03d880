/*
 * Shows and edits an integer shift stored in a Setting. The up/down control writes each change
 * into the setting, and the summary text and its colour are redrawn from the setting's value.
 * setSettingItem has to come before any use of the control, since every change reads settingItem.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.mathutil.Setting;

import java.util.Locale;

public final class TuningShiftSettingView extends RelativeLayout {

    public TuningShiftSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TuningShiftSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private TextView summaryView;
    private UpDownControlView control;

    private Setting<Integer> settingItem = null;

    private int resolveColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    private void init() {
        inflate(getContext(), R.layout.view_tuning_shift_setting, this);

        summaryView = findViewById(R.id.summary);

        control = findViewById(R.id.control);
        control.setOnChangeListener(new UpDownControlView.OnChangeListener() {
            @Override
            public void onValueChanged(UpDownControlView view, int value){
                setShift(value);
            }
        });
    }

    /**
     * Negative shifts show flats and positive ones sharps: -2 gives "-2♭" in the flat colour, 3
     * gives "+3♯" in the sharp colour, and 0 gives "±0".
     */
    private void updateDisplay() {
        final int shift = settingItem.getValue();

        if (shift < 0) {
            summaryView.setText(String.format(Locale.US,
                    "-%d♭", -shift));
            summaryView.setTextColor(resolveColor(R.color.appColorFlat));
        } else if (shift > 0) {
            summaryView.setText(String.format(Locale.US,
                    "+%d♯", shift));
            summaryView.setTextColor(resolveColor(R.color.appColorSharp));
        } else {
            summaryView.setText("±0");
            summaryView.setTextColor(resolveColor(R.color.foregroundColor));
        }

        // Pushing the value back cannot loop, because the control only notifies when its value
        // changes. It does clamp: a stored 10 on a control capped at 5, currently at 0, moves the
        // control to 5, and its listener then writes 5 back into the setting.
        control.setValue(shift);
    }

    private void setShift(int value) {
        settingItem.setValue(value);
        updateDisplay();
    }

    public void setSettingItem(Setting<Integer> settingItem) {
        this.settingItem = settingItem;
        updateDisplay();
    }
}
