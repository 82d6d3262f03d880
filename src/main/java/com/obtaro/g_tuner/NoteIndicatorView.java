/*
 * Displays a tuner note as letter, accidental and octave plus a string number, duplicated on two
 * pages held by four ViewSwitchers that flip together. Construction inflates the layout, binds the
 * child views once into IndicatorViews and snaps every switcher to page 0. setNote stores both
 * numbers and rewrites every text in one pass, so both pages always carry the same note.
 * setFlipped moves all switchers to the page matching the flag. onLayout derives the padding of
 * the two indicator switchers from the view height and applies it after the layout pass.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

/**
 * Shows a note as note name, accidental and octave, plus stringNumber in stringNumberIndicator, on
 * two pages that slide together when flipped.
 */
public final class NoteIndicatorView extends FrameLayout {
	/**
	 * Looks up the child views once from the inflated layout so later updates need no view
	 * lookups.
	 */
	private static final class IndicatorViews {
		private final SingleCharacterView
				accidental1Indicator,
				accidental2Indicator,
				noteName1Indicator,
				noteName2Indicator,
				octaveIndicator,
				stringNumberIndicator;

		private final ViewSwitcher
				indicatorSwitcher1,
				indicatorSwitcher2;

		/**
		 * Holds both indicator switchers and both accidental switchers so switchViews can move all
		 * four as one group.
		 */
		private final ViewSwitcher[] switchers;

		IndicatorViews(View parent) {
			stringNumberIndicator = parent.findViewById(R.id.stringNumberIndicator);
			noteName1Indicator = parent.findViewById(R.id.noteNameIndicator1);
			noteName2Indicator = parent.findViewById(R.id.noteNameIndicator2);
			octaveIndicator = parent.findViewById(R.id.octaveIndicator);
			accidental1Indicator = parent.findViewById(R.id.accidentalIndicator1);
			accidental2Indicator = parent.findViewById(R.id.accidentalIndicator2);

			indicatorSwitcher1 = parent.findViewById(R.id.indicatorSwitcher1);
			indicatorSwitcher2 = parent.findViewById(R.id.indicatorSwitcher2);
			final ViewSwitcher
					accidentalSwitcher1 = parent.findViewById(R.id.accidentalSwitcher1),
					accidentalSwitcher2 = parent.findViewById(R.id.accidentalSwitcher2);
			switchers = new ViewSwitcher[] {
					indicatorSwitcher1, indicatorSwitcher2,
					accidentalSwitcher1, accidentalSwitcher2
			};
		}
	}

	/**
	 * false selects page 0 and true selects page 1 in switchViews.
	 */
	private boolean flipped = false;
	private int noteNumber = 0;
	private int stringNumber = 0;
	private IndicatorViews views;
	/**
	 * Created on the constructing thread's looper and used to defer padding changes out of
	 * onLayout.
	 */
	private final Handler handler = new Handler();

	public NoteIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NoteIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.view_note_indicator, this);
		views = new IndicatorViews(this);
		// A zero duration jumps every switcher straight to page 0 with no animation, since flipped
		// starts false.
		switchViews(0L);
	}

	private void updateDisplay() {
		final int number = Math.round(noteNumber);
		final String noteName = TuningRegistry.getNoteName(number);
		// Splits into twelve-semitone octaves with floor, so negative numbers round down: 45 gives
		// 3.75 and octave 3, while -1 gives about -0.08 and octave -1.
		final int octave = (int)Math.floor(number / 12.0f);

		// The value shown here is stringNumber, not noteNumber.
		views.stringNumberIndicator.setText(String.valueOf(stringNumber));
		// SingleCharacterView accepts only one character, so a longer name such as a letter plus
		// an accidental shows just its first character. The accidental views are then revealed
		// through alpha rather than visibility, so they keep their space and the letters don't
		// shift.
		if (noteName.length() > 1) {
			String shortName = noteName.substring(0, 1);
			views.noteName1Indicator.setText(shortName);
			views.noteName2Indicator.setText(shortName);
			views.accidental1Indicator.setAlpha(1.0f);
			views.accidental2Indicator.setAlpha(1.0f);
		}
		else {
			views.noteName1Indicator.setText(noteName);
			views.noteName2Indicator.setText(noteName);
			views.accidental1Indicator.setAlpha(0.0f);
			views.accidental2Indicator.setAlpha(0.0f);
		}
		String octaveText;
		// Octaves outside 0..9 collapse to one character: below 0 shows L and above 9 shows H, so
		// 120 gives octave 10 and H.
		if (octave < 0) {
			octaveText = "L";
		}
		else if (9 < octave) {
			octaveText = "H";
		}
		else {
			octaveText = String.valueOf(octave);
		}
		views.octaveIndicator.setText(octaveText);
	}

	private void switchViews(long duration) {
		final boolean flip = flipped;
		final int page = flip ? 1 : 0;
		// Only the sign of duration matters here, and the timing comes from the slide animation
		// resources. Only switchers not already on the target page animate, and because a switcher
		// has two children, showNext lands on the other one.
		if (0 < duration) {
			final int
					inAnim = flip ? R.anim.slide_in_from_left : R.anim.slide_in_from_right,
					outAnim = flip ? R.anim.slide_out_to_right : R.anim.slide_out_to_left;
			for (final ViewSwitcher switcher : views.switchers) {
				final int currentPage = switcher.getDisplayedChild();
				if (currentPage != page) {
					// Moving to page 1 slides in from the left and out to the right, and returning
					// to page 0 does the reverse.
					switcher.setInAnimation(getContext(), inAnim);
					switcher.setOutAnimation(getContext(), outAnim);
					switcher.showNext();
				}
			}
		}
		else {
			// A zero or negative duration sets the page directly with no animation.
			for (final ViewSwitcher switcher : views.switchers) {
				switcher.setDisplayedChild(page);
			}
		}
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean flipped, long animDuration) {
		// An unchanged flag does nothing, so repeated calls don't restart the animations.
		if (this.flipped != flipped) {
			this.flipped = flipped;
			switchViews(animDuration);
		}
	}

	/**
	 * Note the argument order: string number first, then note number.
	 */
	public void setNote(int stringNumber, int noteNumber) {
		this.noteNumber = noteNumber;
		this.stringNumber = stringNumber;
		updateDisplay();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			final int size = bottom - top;
			if (size > 0) {
				// The padding is 2.5% of the height on all four sides, so a 400-pixel-high view
				// gets 10 pixels. It is posted to the handler so the padding change, and the
				// layout it requests, happen after this layout pass rather than inside it.
				final int padding = Math.round(size * 0.025f);
				handler.post(new Runnable() {
					@Override
					public void run() {
						views.indicatorSwitcher1.setPadding(padding, padding, padding, padding);
						views.indicatorSwitcher2.setPadding(padding, padding, padding, padding);
					}
				});
			}
		}
	}

	/**
	 * Layout params must already be set, as they are once the view is inside a parent. The new
	 * height takes effect on the next layout.
	 */
	public void setHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = height;
		setLayoutParams(params);
	}
}
