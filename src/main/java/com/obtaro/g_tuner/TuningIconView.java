/*
 * Draws a tuning compactly as a row of small circles, one per string, each moved up or down by its
 * pitch offset and coloured white, sharp or flat. setPitchOffsets stores a private copy of the
 * offsets and triggers a redraw. onMeasure derives the width from the fixed height and the string
 * count, and onDraw centres the row using the same radius and gap ratios. The style selects plain
 * dots (0) or dots joined to the centre line by a bar (1); both the style and a reserved string
 * count can come from XML attributes or the package-level setters.
 */
package com.obtaro.g_tuner;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import java.util.Arrays;

/**
 * Compact representation of the tuning. Tuning pitches are defined as dots or bars with different colors.
 */
public final class TuningIconView extends View {
    /** Holds a view of 6 white dots for default tuning */
    private final static int[] defaultPitchOffsets = {0, 0, 0, 0, 0, 0};

    /**
     * The radius is one ninth of the inner height, and neighbouring centres are 1.5 radii apart.
     * For example, an inner height of 90 gives a radius of 10, circles 10 across and centres 15
     * apart; an offset of 4 places a circle's edge exactly at the top of the inner area.
     */
    private final float dotRatio = 1f / 9f;
    private final float gapRatio = 1f / 2f;

    /**
     * Cloned so that setPitchOffsets(int), which writes into this array in place, never changes
     * the shared default.
     */
    private int[] pitchOffsets = defaultPitchOffsets.clone();

    /** Colors used for drawing "sharp" tones */
    @ColorInt
    private final int sharpColor;
    /** Colors used for drawing "flat" tones */
    @ColorInt private final int flatColor;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** @see #setFragmentStyle(int)  */
    private int style = 0;
    /** @see #setMaxStringsForWidth(int)  */
    private int maxStrings = 0;

    public TuningIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TuningIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sharpColor = getColor(R.color.appColorSharp);
        flatColor = getColor(R.color.appColorFlat);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TuningIconView);
            // When inflated from XML, a missing style attribute means bars (1); a view built
            // without attributes keeps the field default of dots (0).
            style = array.getInteger(R.styleable.TuningIconView_fragmentStyle, 1);
            maxStrings = array.getInteger(R.styleable.TuningIconView_maxStrings, maxStrings);
            array.recycle();
        }
    }

    /** Returns view's width for the specified height.
     * @param height Available height.
     * @return Width in pixels.
     */
    private float widthForHeight(int height) {
        // For example, a height of 90 with no padding and 6 strings gives a radius of 10 and a
        // width of 10 × (6 + 0.5 × 5) = 85. maxStrings only ever widens this.
        int paddingV = getPaddingTop() + getPaddingBottom();
        int paddingH = getPaddingLeft() + getPaddingRight();
        int strings = Math.max(pitchOffsets.length, maxStrings);
        float radius = (height - paddingV) * dotRatio;
        float width = radius * (strings + gapRatio * (strings - 1));
        return paddingH + width;
    }

    private void drawBar(Canvas canvas, float offsetY, float offsetX, float radius, int number) {
        float bx = offsetX + (1f + gapRatio) * radius * number;
        int pitchOffset = pitchOffsets[number];
        paint.setColor(colorFor(pitchOffset));

        // Draw first dot with any offset
        paint.setStyle(Paint.Style.FILL);
        // Positive (sharp) offsets move up, because canvas y grows downward.
        float pos = offsetY - pitchOffset * radius;
        canvas.drawCircle(bx, pos, radius / 2, paint);
        // A zero offset is drawn as a single white dot; any other offset adds a centre dot and a
        // connecting bar.
        if (pitchOffset != 0) {
            // Draw second dot at the center if any offset was drawn above
            canvas.drawCircle(bx, offsetY, radius / 2, paint);

            // Draw center line from the zero position
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            // A stroke as wide as the radius matches the circles' diameter, so the bar and its end
            // dots form one shape.
            paint.setStrokeWidth(radius);
            canvas.drawLine(bx, offsetY, bx, pos, paint);
        }
    }

    private void drawDot(Canvas canvas, float offsetY, float offsetX, float radius, int number) {
        int pitchOffset = pitchOffsets[number];
        paint.setColor(colorFor(pitchOffset));
        paint.setStyle(Paint.Style.FILL);
        float bx = offsetX + (1f + gapRatio) * radius * number;
        float pos = offsetY - pitchOffset * radius;
        canvas.drawCircle(bx, pos, radius/2, paint);
    }

    private int colorFor(int pitchOffset) {
        // Each pitch offset is mapped to color
        final int color;
        if (pitchOffset == 0)
            color = Color.WHITE;
        else if (pitchOffset > 0)
            color = sharpColor;
        else
            color = flatColor;

        return color;
    }

    @ColorInt
    private int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        float radius = dotRatio * (h - paddingV);
        float offsetY = getPaddingTop() + (h - paddingV) / 2f;
        // Centres the row horizontally. For example, a width of 100, a radius of 10 and 6 strings
        // give 50 − 10 × 1.5 × 5 / 2 = 12.5 for the first centre.
        float offsetX = w / 2f - radius * (1f + gapRatio) * (pitchOffsets.length - 1) / 2;

        for (int i = 0; i < pitchOffsets.length; ++i) {
            // Style values other than 0 and 1 draw nothing.
            switch (style) {
                case 0:
                    drawDot(canvas, offsetY, offsetX, radius, i);
                    break;
                case 1:
                    drawBar(canvas, offsetY, offsetX, radius, i);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int mw = MeasureSpec.getMode(widthMeasureSpec);
        int mh = MeasureSpec.getMode(heightMeasureSpec);
        // Height must be exact because every size derives from it; any other mode throws
        // AssertionError.
        if (mh != MeasureSpec.EXACTLY)
            throw new AssertionError("modeH must be EXACTLY");

        // Width is computed from the height, capped by the parent under AT_MOST, and used as is
        // when unspecified.
        if (mw != MeasureSpec.EXACTLY) {
            int measuredWidth = (int) Math.ceil(widthForHeight(h));
            if (mw == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(w, measuredWidth);
            }
            w = measuredWidth;
        }

        setMeasuredDimension(w, h);
    }

    void setFragmentStyle(int style) {
        if (this.style != style) {
            this.style = style;
            invalidate();
        }
    }

    /**
     * Sets the minimum number of strings the measured width is computed for.
     * @param maxDots Number of strings to reserve width for.
     */
    void setMaxStringsForWidth(int maxDots) {
        if (this.maxStrings != maxDots) {
            maxStrings = maxDots;
            // The measured width depends on maxStrings, so the view asks for a new layout as well
            // as a redraw.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Overwrites every existing entry in place; the length stays the same, so no relayout is
     * needed.
     */
    void setPitchOffsets(int offset) {
        for (int i = 0; i < pitchOffsets.length; ++i) {
            pitchOffsets[i] = offset;
        }
        invalidate();
    }

    void setPitchOffsets(int[] offsets) {
        // Keeps a copy so that later changes to the caller's array do not alter the view; a new
        // length can change the width, hence the relayout.
        pitchOffsets = Arrays.copyOf(offsets, offsets.length);
        requestLayout();
        invalidate();
    }
}
