/*
 * A stepper widget that holds an integer between minValue and maxValue, 440 within 400 to 480 by
 * default, shown in a text view with up and down buttons that step it by one. Each change to the
 * value or the range runs updateButtonStates, which refreshes the text and dims and disables a
 * button at its limit. Only setValue notifies the change listener.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.mathutil.RepeatTouchListener;

/**
 * アプリ設定のAコール周波数をプラスマイナスするボタンがペアになった画面の部品
 */
public final class CalibrationStepper extends ConstraintLayout implements View.OnClickListener {
	public interface OnChangeListener {
		void onValueChanged(@NonNull CalibrationStepper view);
	}

	private TextView valueText;
	private View upButton;
	private View downButton;
	private int value = 440;
	private int minValue = 400;
	private int maxValue = 480;
	private OnChangeListener changeListener = null;
	public CalibrationStepper(Context context) {
		this(context, null, 0);
	}
	public CalibrationStepper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	private void notifyChangeListener() {
		if (changeListener != null) {
			changeListener.onValueChanged(this);
		}
	}
	private void initViews() {
		ViewGroup.inflate(getContext(), R.layout.view_calibration_setting, this);
		valueText = findViewById(R.id.calibrationValue);
		upButton = findViewById(R.id.buttonUp);
		downButton = findViewById(R.id.buttonDown);
		upButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		RepeatTouchListener.attach(upButton);
		RepeatTouchListener.attach(downButton);
		updateButtonStates();
	}

	private void updateButtonStates() {
		valueText.setText(String.valueOf(value));
		// At a limit the button is disabled and drawn at 0.2 alpha; for example, value 480 with a
		// maximum of 480 disables up only, while down stays enabled.
		boolean upEnabled = value < maxValue;
		upButton.setEnabled(upEnabled);
		upButton.setAlpha(upEnabled ? 1.0f : 0.2f);
		boolean downEnabled = value > minValue;
		downButton.setEnabled(downEnabled);
		downButton.setAlpha(downEnabled ? 1.0f : 0.2f);
	}
	public int getValue() {
		return value;
	}
	@Override
	public void onClick(View v) {
		int newValue;
		// Buttons receive clicks only while enabled, so value plus or minus one stays within the
		// range.
		if (v == downButton) {
			newValue = value - 1;
		} else if (v == upButton) {
			newValue = value + 1;
		} else {
			return;
		}
		setValue(newValue);
	}
	public void setOnChangeListener(@Nullable OnChangeListener listener) {
		this.changeListener = listener;
	}
	public void setValue(int value) {
		// Setting the current value does nothing and sends no notification. An out-of-range value
		// throws AssertionError before any state changes.
		if (this.value != value) {
			if (value < minValue || value > maxValue) {
				throw new AssertionError("value out of range");
			}
			this.value = value;
			updateButtonStates();
			notifyChangeListener();
		}
	}
	public void setRange(int minValue, int maxValue) {
		if (this.minValue != minValue || this.maxValue != maxValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			// Clamps value into the new range without notifying the listener; for example, value
			// 460 with a new range of 430 to 450 becomes 450.
			if (value < minValue) {
				value = minValue;
			}
			if (value > maxValue) {
				value = maxValue;
			}
			updateButtonStates();
		}
	}
}
