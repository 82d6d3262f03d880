/*
 * Draws a centred row of circular dots, one per string, each labelled with a number and showing
 * that string's tuning state through colour, alpha and short bounce animations. Callers drive it
 * through setDotCount, setDotActive, setDotState, fadeOutAll and cancelAnimations. Each Dot owns
 * animators whose callbacks write its colour, offset and radius fields and invalidate this view,
 * and onDraw reads those fields. Every frame is drawn into an offscreen bitmap and then copied to
 * the screen, and the labels are cut out of the circles. Dot size depends on both the view size
 * and the dot count, so updateBuffer runs when either changes.
 */
package com.obtaro.g_tuner;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 검출된 음의 상태를 나타내는 인디케이터 뷰
 */
final class StringStateIndicator extends View {

    private final List<Dot> dots = new ArrayList<>();
    private int dotSize = 0;
    /**
     * Gap between neighbouring dots as a fraction of dotSize; it is used both to size the dots and
     * to space their centres.
     */
    private float gapRatio = 0.35f;

    /**
     * Offscreen target that holds the cleared-out labels so they cut through only the dots, never
     * through what lies behind the view.
     */
    private Bitmap buffer = null;
    private final Canvas bufferCanvas = new Canvas();
    private final Rect textBounds = new Rect();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @SuppressWarnings("unused")
    public StringStateIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringStateIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Together with CLEAR below, glyphs erase the pixels they cover, so the text colour itself
        // never shows.
        textPaint.setColor(Color.TRANSPARENT);
        // 글자 모양대로 원을 지워서 뚫린 글자로 표시
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        circlePaint.setStyle(Paint.Style.FILL);
        initDefaults();
    }

    private void initDefaults() {
        setDotCount(TuningRegistry.DEFAULT_TUNING.stringCount);
    }

    private void updateBuffer(int viewWidth, int viewHeight) {
        // A zero-sized view (for example, before layout) keeps the old buffer; onSizeChanged calls
        // this again once a real size is known.
        if ((viewWidth * viewHeight) == 0)
            return;

        // 원 크기 계산
        int n = dots.size();
        float factor = gapRatio;
        // The row width is n dots plus n gaps plus three more gaps of margin; e.g. width 1000, n
        // 6, gap 0.35 gives 1000 / 9.15 ≈ 109, which is then capped at half the height.
        dotSize = Math.min(viewHeight / 2,
                Math.round(viewWidth / (n * factor + n + factor * 3.0f)));

        // 비트맵 버퍼 초기화
        if (buffer != null)
            buffer.recycle();
        buffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bufferCanvas.setBitmap(buffer);

        invalidate();
    }

    private void fitText(Paint paint, String text) {
        // Measures at a fixed 100 px and scales linearly, assuming bounds grow in proportion to
        // text size.
        paint.setTextSize(100.0f);
        // 텍스트 옵셋 계산용: 동적으로 생성하는 대신 멤버를 재사용
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // 텍스트 사각형 대각선의 길이를 동그라미의 반지름으로 근사
        final int tw = textBounds.width();
        final int th = textBounds.height();
        float textDiagonal = (float) Math.sqrt(tw * tw + th * th);
        // Makes the glyph box diagonal equal to the radius; e.g. bounds 60 by 80 give diagonal
        // 100, so with dotSize 109 the size becomes 100 × 0.545 = 54.5.
        float ratio = (dotSize / 2.0f) / textDiagonal;
        paint.setTextSize(paint.getTextSize() * ratio);
    }

    void drawDot(StringStateIndicator.Dot dot, Canvas canvas, final float cx, final float cy) {
        String label = dot.getLabel();
        canvas.save();
        // A negative offset squashes the dot vertically about its centre (offset -0.2 gives 80%
        // height); a positive one lifts it by that many dot sizes.
        if (dot.offset < 0.0f)
            canvas.scale(1.0f, dot.offset + 1.0f, cx, cy);
        else
            canvas.translate(0.0f, -dotSize * dot.offset);

        // 원
        circlePaint.setColor(dot.color);
        canvas.drawCircle(cx, cy, dotSize / 2.0f * dot.radiusScale, circlePaint);

        // 글자
        fitText(textPaint, label);
        // Measured again because fitText changed the text size; centring on (top + bottom) / 2
        // puts the middle of the glyph box at cy.
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        canvas.drawText(label, cx, cy - (textBounds.top + textBounds.bottom) / 2.0f, textPaint);
        // Restoring per dot keeps one dot's scale or lift from carrying over to the next.
        canvas.restore();
    }

    /**
     * 모든 애니메이션을 중지함
     */
    void cancelAnimations() {
        for (Dot dot : dots) {
            dot.stopAnimations();
        }
    }

    /**
     * 모든 상태 페이드아웃
     */
    void fadeOutAll() {
        for (Dot dot : dots) {
            dot.fadeOut();
        }
        invalidate();
    }

    /**
     * 해당 dot의 선택여부 설정
     *
     * @param value 선택여부
     * @param index dot index
     */
    void setDotActive(int index, boolean value) {
        if ((index >= 0) && (index < dots.size()))
            dots.get(index).setActive(value, false);
    }

    void setDotCount(int value) {
        // Dots are rebuilt only when the count changes, and rebuilding drops every dot's
        // selection, state and running animation.
        if (dots.size() != value) {
            dots.clear();
            for (int i = 0; i < value; i++) {
                // Labels count down, so with 6 dots index 0 reads "6" and index 5 reads "1".
                Dot dot = new Dot(this, String.valueOf(value - i));
                dots.add(dot);
            }
            updateBuffer(getWidth(), getHeight());
        }
    }

    void setDotState(int index, PitchDetector.TuningState detectState) {
        if ((index >= 0) && (index < dots.size()))
            dots.get(index).setState(detectState, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int n = dots.size();
        final float width = getWidth();
        final float cy = getHeight() / 2.0f;

        // 첫 번째 원의 x 좌표
        final float cx0 = (width - dotSize * (1 + gapRatio) * (n - 1)) / 2.0f;

        // The buffer is wiped every frame so holes and old positions from the previous frame don't
        // remain.
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (int i = 0; i < n; i++) {
            final Dot dot = dots.get(i);
            final float cx = cx0 + dotSize * (1 + gapRatio) * i;
            drawDot(dot, bufferCanvas, cx, cy);
        }

        canvas.drawBitmap(buffer, 0.0f, 0.0f, null);
    }

    @Override
    protected void onSizeChanged(int viewWidth, int viewHeight, int oldw, int oldh) {
        super.onSizeChanged(viewWidth, viewHeight, oldw, oldh);
        updateBuffer(viewWidth, viewHeight);
    }

    /**
     * Dot 제어
     */
    static final class Dot {
        private final String label;
        private int color;
        /**
         * Zero is the resting position; the hop animation takes it up to 0.3 and down to -0.2.
         */
        private float offset; // in units of dot size
        private float radiusScale; // multiplication factor of radius
        private boolean selected;
        private PitchDetector.TuningState state;
        /**
         * Weak so that a dot's animator callbacks don't keep the view alive.
         */
        private final WeakReference<StringStateIndicator> indicatorRef;

        private ColorAnimator colorAnimator;
        private AnimatedValue<Float> offsetAnimator;
        private AnimatedValue<Float> radiusAnimator;

        Dot(final StringStateIndicator indicator, final String label) {
            this.indicatorRef = new WeakReference<>(indicator);
            this.label = label;

            reset();
        }

        private int computeColor(boolean active, PitchDetector.TuningState detectState) {
            int colorInt = detectState.resolveColor(getIndicator().getContext());
            // 알파값을 다르게 조정한다.
            int alpha = Math.round((active ? 1.0f : (detectState.noPitch ? 0.2f : 0.5f))
                    * 255.0f);
            return androidx.core.graphics.ColorUtils.setAlphaComponent(colorInt, alpha);
        }

        private void initAnimators() {
            color = computeColor(selected, state);
            offset = 0.0f;
            radiusScale = 1.0f;

            // Each listener copies the animated value into the field that drawDot reads and asks
            // the view to redraw.
            colorAnimator = new ColorAnimator(color, new ColorAnimator.ColorListener() {
                @Override
                public void onColor(int color) {
                    Dot.this.color = color;
                    invalidateOwner();
                }
            });

            offsetAnimator = new AnimatedValue<>(offset, new TypeEvaluator<Float>() {
                @Override
                public Float evaluate(float t, Float from, Float to) {
                    // Ignores from and to: rises from 0 to 0.3 at t = 0.3, back to 0 at t = 0.6,
                    // dips to -0.2 at t = 0.8 and ends at 0.
                    if (t <= 0.6f) {
                        return 2.0f * t - 3.3333333f * t * t;
                    } else {
                        return -0.2f + 5.0f * (float) (Math.pow(t - 0.8f, 2));
                    }
                }
            }, new AnimatedValue.ValueCallback<Float>() {
                @Override
                public void onValueChanged(Float value) {
                    Dot.this.offset = value;
                    invalidateOwner();
                }
            });

            radiusAnimator = new AnimatedValue<>(radiusScale, new TypeEvaluator<Float>() {
                @Override
                public Float evaluate(float t, Float from, Float to) {
                    // Ignores from and to: grows from 1 to 1.5 at t = 1/3, returns to 1 at t =
                    // 2/3, shrinks to 0.75 at t ≈ 0.83 and ends at 1.
                    if (t <= (2.0f / 3.0f)) {
                        return 1.0f + 3.0f * t - 4.5f * t * t;
                    } else {
                        return 1.0f - 0.25f + 9.0f * (float) (Math.pow(t - 0.8333333f, 2));
                    }
                }
            }, new AnimatedValue.ValueCallback<Float>() {
                @Override
                public void onValueChanged(Float value) {
                    Dot.this.radiusScale = value;
                    invalidateOwner();
                }
            });
        }

        private void invalidateOwner() {
            getIndicator().invalidate();
        }

        private StringStateIndicator getIndicator() {
            return indicatorRef.get();
        }

        /**
         * 현재 실행중인 애니메이션들을 중지함
         */
        void stopAnimations() {
            // Colour snaps to its target, while offset and radius are only cancelled.
            colorAnimator.jumpToTarget();
            offsetAnimator.cancelAnimation();
            radiusAnimator.cancelAnimation();
        }

        String getLabel() {
            return label;
        }

        void reset() {
            selected = false;
            state = PitchDetector.TuningState.NONE;
            // Builds new animators starting from the resting colour, offset and radius.
            initAnimators();
        }

        void fadeOut() {
            selected = false;
            state = PitchDetector.TuningState.NONE;
            int targetColor = computeColor(false, state);
            colorAnimator.animateTo(targetColor, 400);
        }

        void setActive(boolean value, boolean force) {
            if (force || (selected != value)) {
                selected = value;
                int targetColor = computeColor(selected, state);
                long duration = 250;
                if (selected) {
                    // Selecting plays the radius pulse with a 250 ms colour change; deselecting
                    // fades over 800 ms with no pulse.
                    radiusAnimator.animateTo(0.0f, 250);
                } else {
                    duration = 800;
                }
                colorAnimator.animateTo(targetColor, duration);
            }
        }

        void setState(PitchDetector.TuningState detectState, boolean force) {
            if (force || (state != detectState)) {
                state = detectState;
                int targetColor = computeColor(selected, detectState);
                long duration = 250;
                // Reaching an in-tune state plays the hop with a 250 ms colour change; any other
                // state fades over 800 ms.
                if (state.inTune) {
                    offsetAnimator.animateTo(0.0f, 300);
                } else {
                    duration = 800;
                }
                colorAnimator.animateTo(targetColor, duration);
            }
        }
    }
}
