/*
 * An integer stepper limited to a minimum and maximum read from XML attributes. The down and up
 * buttons and their labels each step the value by one through setValue. setValue clamps to the
 * range and, only when the value actually changes, refreshes the buttons and calls the change
 * listener.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpDownControlView extends LinearLayout
            implements View.OnClickListener {

        private int value;
        private int minValue, maxValue;

        private TextView upLabel, downLabel;

        private View upButton, downButton;

        public UpDownControlView(Context context, AttributeSet attrs) {
            super(context, attrs);

            init(attrs, 0);
        }

        interface OnChangeListener {
            void onValueChanged(UpDownControlView control, int value);
        }

        private OnChangeListener changeListener;

        private void notifyChanged() {
            if  (changeListener != null) {
                changeListener
                        .onValueChanged(this, value);
            }
        }

        private void init(AttributeSet attrs, int defStyleAttr){
            inflate(getContext(), R.layout.view_up_down_control, this);

            downLabel = findViewById(R.id.labelDown);
            upLabel = findViewById(R.id.labelUp);
            downLabel.setOnClickListener(this);
            upLabel.setOnClickListener(this);

            // Attribute indices as used below: 0 and 1 are the down and up label texts, 2 is the
            // maximum, 3 the minimum and 4 the starting value, with each integer defaulting to 0.
            TypedArray styles = getContext()
                    .obtainStyledAttributes(attrs,
                            R.styleable.upDownControlView,
                            defStyleAttr, 0);

            downLabel.setText(styles.getString(0));
            upLabel.setText(styles.getString(1));

            value = styles.getInteger(4, 0);

            // Both bounds are assigned inside the test; a minimum above the maximum fails at once,
            // while equal bounds are allowed.
            if ((minValue = styles.getInteger(3, 0)) >
                    (maxValue = styles.getInteger(2, 0))) {
                throw new AssertionError("Bad minValue/maxValue");
            }

            styles.recycle();

            downButton = findViewById(R.id.buttonDown);
            upButton = findViewById(R.id.buttonUp);
            downButton.setOnClickListener(this);
            upButton.setOnClickListener(this);
            updateButtons();
        }

        private void updateButtons() {
            // A button is disabled and faded to 10% opacity at its bound. The labels stay
            // clickable, but a step past the bound is clamped back by setValue, so it changes
            // nothing.
            final boolean enableDownButton = value > minValue;
            final boolean enableUpButton = value < maxValue;

            downButton.setEnabled(enableDownButton);
            downButton.setAlpha(enableDownButton ? 1f : 0.1f);

            upButton.setEnabled(enableUpButton);
            upButton.setAlpha(enableUpButton ? 1f : 0.1f);
        }

        int getValue() {
            return value;
        }

        @Override
        public void onClick(View view) {
            final int newValue;

            if (view == downButton || view == downLabel) {
                newValue = value - 1;
            } else if (view == upButton || view == upLabel) {
                newValue = value + 1;
            } else {
                return;
            }

            setValue(newValue);
        }

        void setOnChangeListener(OnChangeListener listener) {
            this.changeListener = listener;
        }

        /**
         * Clamping with a minimum of -3 and a maximum of 5: 7 becomes 5, -4 becomes -3, and 2
         * stays 2. A result equal to the current value returns without updating the buttons or
         * notifying, which keeps listeners that call back into setValue from looping.
         */
        void setValue(int newValue) {
            if (newValue >= minValue) {
                newValue = newValue <= maxValue
                        ? newValue : maxValue;
            } else {
                newValue = minValue;
            }

            if (value != newValue) {
                value = newValue;

                updateButtons();

                notifyChanged();
            }
        }
}
