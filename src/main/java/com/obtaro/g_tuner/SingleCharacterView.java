/*
 * Draws a single character centred in the view, sized so that the tallest and deepest glyphs of an
 * allowed character set exactly fill the height inside the padding. fitTextSize measures every
 * allowed character at a reference size and derives the text scale, a shared baseline ratio and
 * the width needed. onMeasure uses fitTextSize for the width, onLayout refits it on the final
 * height, and onDraw paints with the stored values. Because the scale comes from the whole set,
 * switching between characters keeps the same size and baseline. The text is validated on every
 * change: more than one character, or a character outside the set, throws.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public final class SingleCharacterView extends AppCompatTextView {
	private float baselineRatio;
	private float textScale;
	/**
	 * Copied from the TextView's paint on each draw, so typeface and other paint settings follow
	 * the view while size, alignment, colour and alpha are overridden.
	 */
	private TextPaint drawPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint measurePaint = new TextPaint();
	private final Rect bounds = new Rect();
	/**
	 * The default set, used when no letters attribute is given; a letters attribute replaces it.
	 */
	private String[] allowedChars = "0123456789ABCDEFG♯♭".split("");

	public SingleCharacterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SingleCharacterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(attrs);
	}

	/**
	 * Compares against the first character of each entry. With no set, every character passes.
	 */
	private void checkAllowed(char c) {
		if (allowedChars == null) {
			return;
		}
		for (String ch : allowedChars) {
			if (ch.charAt(0) == c) {
				return;
			}
		}
		throw new RuntimeException(String.format("%c is not allowed", c));
	}

	/**
	 * Empty text is accepted, and text longer than one character throws.
	 */
	private void validateText() {
		CharSequence text = this.getText();
		final int len = text.length();
		if (len > 1) {
			throw new RuntimeException("Long text not allowed here: " + text.toString());
		}
		if (len == 1) {
			checkAllowed(text.charAt(0));
		}
	}

	/**
	 * The fraction of content height from the top of the content area down to the baseline.
	 */
	private float getAccurateBaseline() {
		return (this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom()) * baselineRatio;
	}

	private int fitTextSize(int availableHeight) {
		measurePaint.set(getPaint());
		// Glyph bounds are measured at a fixed reference size of 100 and scaled afterwards, since
		// bounds grow in proportion to text size.
		final float TEXT_SIZE = 100.0f;
		measurePaint.setTextSize(TEXT_SIZE);
		int minTop = 0;
		int maxBottom = 0;
		int maxWidth = 0;
		for (final String text : allowedChars) {
			measurePaint.getTextBounds(text, 0, 1, bounds);
			minTop = Math.min(minTop, bounds.top);
			maxBottom = Math.max(maxBottom, bounds.bottom);
			maxWidth = Math.max(maxWidth, bounds.width());
		}

		final float physicalHeight = maxBottom - minTop;
		// top - topOffset = baseline
		baselineRatio = -(float)minTop / physicalHeight;

		// Suppose the allowed glyphs reach from -72 to 20 at size 100. Then physicalHeight is 92
		// and baselineRatio is 72/92. With availableHeight 184, the text size becomes 200 and the
		// baseline sits 144 below the content top.
		textScale = availableHeight * TEXT_SIZE / physicalHeight;
		invalidate();

		// The width uses the same proportion: a widest glyph of 60 at size 100 gives ceil(184 × 60
		// / 92) = 120 in the example above.
		return (int)Math.ceil((float)availableHeight * (float)maxWidth / physicalHeight);
	}

	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.SingleCharacterView);
			// The first attribute of the SingleCharacterView styleable holds the allowed letters.
			String letters = attr.getString(0);
			if (letters != null) {
				allowedChars = letters.split("");
			}
			attr.recycle();
		}
		// If split returned an empty first entry, the entries after it are shifted down over it.
		if (allowedChars.length > 0 && allowedChars[0].isEmpty()) {
			System.arraycopy(allowedChars, 1, allowedChars, 0, allowedChars.length - 1);
		}

		// Checks any text that was already set from XML during construction.
		validateText();
	}

	@Override
	public int getBaseline() {
		// Reports the same baseline that onDraw uses, so parents that align children by baseline
		// line this view up with its drawn glyph.
		return Math.round(this.getPaddingTop() + getAccurateBaseline());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		CharSequence text = this.getText();
		final int width = this.getWidth();
		final int height = this.getHeight();

		// Nothing is drawn for empty text or a zero-size view.
		if (text.length() == 0 || width * height == 0) {
			return;
		}

		final float baseline = getAccurateBaseline();
		drawPaint.set(getPaint());
		drawPaint.setTextAlign(Paint.Align.CENTER);
		drawPaint.setTextSize(textScale);
		drawPaint.setColor(this.getCurrentTextColor());
		// The view's alpha goes straight into the paint, so setAlpha on this view fades the drawn
		// glyph.
		drawPaint.setAlpha((int)(this.getAlpha() * 255.0f));
		// Align.CENTER draws around the x coordinate, which is the horizontal middle of the
		// content area. Only the first character is drawn.
		canvas.drawText(text, 0, 1, this.getPaddingLeft() + (width - this.getPaddingLeft() - this.getPaddingRight()) / 2.0f, this.getPaddingTop() + baseline, drawPaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		final int height = b - t - (this.getPaddingTop() + this.getPaddingBottom());
		// Refits on every bounds change so baseline and text size match the final height inside the
		// padding.
		if (changed & height > 0) {
			this.fitTextSize(height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);

		// The height is taken from the spec size in every mode; only the width is negotiated.
		final int height = heightSize - (this.getPaddingTop() + this.getPaddingBottom());
		final int width = fitTextSize(height) + (this.getPaddingLeft() + this.getPaddingRight());

		// EXACTLY keeps the parent's width, AT_MOST takes the fitted width capped by the limit,
		// and UNSPECIFIED uses the fitted width.
		switch (widthSpecMode) {
			case View.MeasureSpec.EXACTLY:
				break;
			case View.MeasureSpec.AT_MOST:
				widthSize = Math.min(widthSize, width);
				break;
			default:
			case View.MeasureSpec.UNSPECIFIED:
				widthSize = width;
				break;
		}

		this.setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {
		// Every text change is checked, so setting two characters or a disallowed one throws at
		// once.
		validateText();
		invalidate();
	}
}
