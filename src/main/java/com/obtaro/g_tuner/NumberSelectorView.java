/*
 * Lets the user pick one integer from min to max through a grid of numbered buttons in a
 * ConstraintLayout, with a marker view pinned over the selected button. init reads the range, row
 * size and default value from XML attributes. onAttachedToWindow rebuilds the buttons and their
 * constraints on each attach and places the marker on the current value. A click parses the
 * button's own text back to its number and calls selectValue, which moves the marker with a
 * transition and notifies the listener only when the value actually changes. The view's enabled
 * state is mirrored onto every button.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NumberSelectorView extends FrameLayout {
	private static final class SelectorViews {
		final ConstraintLayout container;
		final ImageView marker;
		/**
		 * At construction this holds every TextView found anywhere under the inflated layout;
		 * layoutButtons replaces them with generated buttons. findButton and the click listener
		 * rely on each button's text being its number.
		 */
		final List<TextView> buttons = new ArrayList<>();

		SelectorViews(ViewGroup parent) {
			container = parent.findViewById(R.id.constraintLayout);
			marker = parent.findViewById(R.id.selection_marker);

			collectTextViews(parent, buttons);
		}

		private static void collectTextViews(ViewGroup container, List<TextView> views) {
			int childrenCount = container.getChildCount();
			for (int i = 0; i < childrenCount; i++) {
				View child = container.getChildAt(i);
				if (child instanceof TextView) {
					views.add((TextView)child);
				}
				else if (child instanceof ViewGroup) {
					collectTextViews((ViewGroup)child, views);
				}
			}
		}
	}
	public interface OnChangeListener {
		void onValueChanged(int value);
	}

	/**
	 * Defaults apply when XML leaves the attributes unset or gives no attributes at all: six
	 * values, 4 to 9, which fill one row of six.
	 */
	private int min = 4;
	private int max = 9;
	private int value;
	private int rowSize = 6;
	@Nullable
	private OnChangeListener onChangeListener = null;
	private final OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The button text is the value itself, so no separate mapping from view to value is
			// kept.
			int value = parseValue((TextView)view);
			selectValue(value, true);
		}
	};
	private SelectorViews views;

	/**
	 * Integer.parseInt throws NumberFormatException if the text is not a plain integer.
	 */
	private static int parseValue(TextView textView) {
		return Integer.parseInt(textView.getText().toString());
	}

	public NumberSelectorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(attrs);
	}

	/**
	 * A linear search by text. A value with no button, such as one outside min..max, ends in an
	 * AssertionError.
	 */
	private View findButton(int value) {
		for (TextView btn : views.buttons) {
			if (parseValue(btn) == value) {
				return btn;
			}
		}
		throw new AssertionError("invalid value: " + String.valueOf(value));
	}

	private void init(@Nullable AttributeSet attrs) {
		inflate(getContext(), R.layout.view_number_selector, this);

		views = new SelectorViews(this);

		if (attrs != null) {
			TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.NumberSelectorView);
			min = attr.getInteger(R.styleable.NumberSelectorView_minNumber, min);
			max = attr.getInteger(R.styleable.NumberSelectorView_maxNumber, max);
			// Both range checks fail fast while inflating, so a bad XML configuration throws
			// instead of building an empty or misplaced grid.
			if (max < min) {
				throw new AssertionError("max < min");
			}
			rowSize = attr.getInteger(R.styleable.NumberSelectorView_itemsPerRow, rowSize);
			// Without defaultNumber, the selection starts at min.
			value = attr.getInteger(R.styleable.NumberSelectorView_defaultNumber, min);
			if (value < min || max < value) {
				throw new AssertionError("defaultNumber out of limit");
			}

			attr.recycle();
		}
		else {
			value = min;
		}
	}

	private void layoutButtons() {
		final ConstraintLayout layout = views.container;

		// 前に追加したものを削除
		for (View child : views.buttons) {
			// This runs on every attach, so without the removal the old buttons would stay in the
			// container beside the new ones.
			layout.removeView(child);
		}
		views.buttons.clear();

		// 新しく配置
		final int itemCount = max - min + 1;
		// With min 1, max 12 and rowSize 5, there are 12 items and ceil(2.4) = 3 rows of 5, 5 and
		// 2 buttons.
		final int rowCount = (int)Math.ceil((float) itemCount / (float) rowSize);
		final int buttonIds[][] = new int[rowCount][];
		// 各行の先頭ボタンのid
		final int rowFirstIds[] = new int[rowCount];

		for (int row = 0; row < rowCount; row++) {
			// 各行のボタン数を決定
			final int buttonCount = Math.min(itemCount - rowSize * row, rowSize);
			buttonIds[row] = new int[buttonCount];
			for (int col = 0; col < buttonCount; col++) {
				// value here is the zero-based index, and the displayed number is min plus it.
				final int value = rowSize * row + col;
				TextView button = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.parts_number_selector_view, this, false);
				// Ids start at 1 so that no button takes id 0, which ConstraintSet uses as
				// PARENT_ID. With min 4, index 0 gets id 1 and text 4.
				final int id = value + 1;
				button.setId(id);
				buttonIds[row][col] = id;
				if (col == 0) {
					rowFirstIds[row] = id;
				}
				button.setText(String.valueOf(min + value));
				button.setOnClickListener(clickListener);
				views.buttons.add(button);
				layout.addView(button);
			}
		}

		// The copy lets the RTL reversal leave buttonIds in reading order for the row and column
		// constraints below.
		final int firstRowButtonIds[] = Arrays.copyOf(buttonIds[0], buttonIds[0].length);
		// The chain below is anchored to absolute LEFT and RIGHT, so right-to-left layouts reverse
		// the order to put the first number on the right.
		if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
			// RTLの場合は、先頭ボタンの横並びの順番を逆にする
			for (int i = 0, j = firstRowButtonIds.length - 1 ; i < j ; i++, j--) {
				int tmp = firstRowButtonIds[i];
				firstRowButtonIds[i] = firstRowButtonIds[j];
				firstRowButtonIds[j] = tmp;
			}
		}

		// レイアウトを修正
		ConstraintSet cs = new ConstraintSet();
		cs.clone(layout);

		// 先頭行の横並び
		if (itemCount > 1) {
			// A ConstraintSet chain needs at least two widgets, so a single button is centred with
			// start and end connections instead.
			cs.createHorizontalChain(
					ConstraintSet.PARENT_ID,
					ConstraintSet.LEFT,
					ConstraintSet.PARENT_ID,
					ConstraintSet.RIGHT,
					firstRowButtonIds,
					null,
					ConstraintSet.CHAIN_PACKED);
		}
		else if (itemCount > 0) {
			cs.connect(buttonIds[0][0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
			cs.connect(buttonIds[0][0], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
		}

		// 行の縦並び
		if (rowCount > 1) {
			// Rows are stacked as a packed vertical chain of their first buttons, centred in the
			// parent. Only those first buttons carry the vertical placement.
			cs.createVerticalChain(
					ConstraintSet.PARENT_ID,
					ConstraintSet.TOP,
					ConstraintSet.PARENT_ID,
					ConstraintSet.BOTTOM,
					rowFirstIds,
					null,
					ConstraintSet.CHAIN_PACKED);
		}
		else if (rowCount > 0) {
			cs.connect(rowFirstIds[0], ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
			cs.connect(rowFirstIds[0], ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		}
		// 各行の横並び
		for (int row = 0; row < rowCount; row++) {
			int rowSize = buttonIds[row].length;
			for (int i = 0; i < rowSize; i++) {
				if (i > 0) {
					// Each later button in a row copies the top and bottom of its neighbour, which
					// keeps the row on one line.
					cs.connect(buttonIds[row][i], ConstraintSet.TOP, buttonIds[row][i - 1], ConstraintSet.TOP);
					cs.connect(buttonIds[row][i], ConstraintSet.BOTTOM, buttonIds[row][i - 1], ConstraintSet.BOTTOM);
				}
				if (row > 0) {
					// Buttons in later rows align with the button in the same column of the row
					// above, so every column follows the first row's chain. A short last row fills
					// only the first columns.
					cs.connect(buttonIds[row][i], ConstraintSet.START, buttonIds[row - 1][i], ConstraintSet.START);
					cs.connect(buttonIds[row][i], ConstraintSet.END, buttonIds[row - 1][i], ConstraintSet.END);
				}
			}
		}

		cs.applyTo(layout);

		// 現在の設定値の表示を修正
		moveMarkerTo(findButton(value), false);
	}

	private boolean isControlEnabled() {
		// All buttons are enabled and disabled together, so the first one stands for the whole
		// grid. This needs at least one button.
		return views.buttons.get(0).isEnabled();
	}

	private void moveMarkerTo(View button, boolean animate) {
		// Calling beginDelayedTransition before the constraints change animates the marker from
		// its old bounds to its new ones on the next layout.
		if (animate) {
			TransitionManager.beginDelayedTransition(views.container);
		}

		final int markerId = views.marker.getId();
		final int buttonId = button.getId();

		ConstraintSet cs = new ConstraintSet();
		cs.clone(views.container);
		// Connecting all four sides of the marker to the button places the marker over the button,
		// centred on it.
		cs.connect(markerId, ConstraintSet.TOP, buttonId, ConstraintSet.TOP);
		cs.connect(markerId, ConstraintSet.BOTTOM, buttonId, ConstraintSet.BOTTOM);
		cs.connect(markerId, ConstraintSet.START, buttonId, ConstraintSet.START);
		cs.connect(markerId, ConstraintSet.END, buttonId, ConstraintSet.END);
		cs.applyTo(views.container);
	}

	private void setControlEnabled(boolean enabled) {
		// Returning early when the state already matches avoids resetting listeners on every call.
		if (enabled == isControlEnabled()) {
			return;
		}
		for (final View button : views.buttons) {
			button.setEnabled(enabled);
			// Disabled buttons also lose their click listener, and enabling reattaches the shared
			// one.
			button.setOnClickListener(enabled ? clickListener : null);
		}
	}

	public int getValue() {
		return this.value;
	}

	public void setValue(int value) {
		// Programmatic changes move the marker without animation but still notify the listener.
		selectValue(value, false);
	}

	public void selectValue(int value, boolean animate) {
		// Selecting the current value again returns here, so the listener is not called for it.
		if (this.value == value) {
			return;
		}

		this.value = value;
		moveMarkerTo(findButton(value), animate);
		if (onChangeListener != null) {
			onChangeListener.onValueChanged(this.value);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Buttons are rebuilt on every attach, replacing the previous ones and placing the marker
		// on the current value. They take the view's enabled state.
		layoutButtons();
		setControlEnabled(isEnabled());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// super stores the view's own state, which onAttachedToWindow reads back when it rebuilds
		// the buttons.
		setControlEnabled(enabled);
	}

	/**
	 * Passing null removes the listener.
	 */
	public void setOnChangeListener(@Nullable OnChangeListener listener) {
		this.onChangeListener = listener;
	}
}
