/*
 * Draws a row of round-capped bars that shows a pitch deviation. Readings come in through
 * setReading, and a 16 ms timer posts frames to the view's handler. Each frame eases the position
 * toward its target, maps it onto the bars and redraws them into an offscreen bitmap. BarSet turns
 * the mapped position, the tuning progress and the needle value into level and fill targets for
 * each bar, and each Bar eases toward those targets and picks its colour. The timer stops itself
 * once every bar is at rest, and a reading, an active change or a needle tick starts it again.
 * setReading and advanceFrame both hold the view's monitor, so a reading and a frame step never
 * interleave.
 */
package com.obtaro.g_tuner;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import static java.lang.Float.isNaN;
import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.max;
import static java.lang.Math.min;

public final class FragmentedPitchIndicator extends View {
    /**
     * Deviation range that spans the whole bar row; advanceFrame scales position into -1..1 by it,
     * and setRange changes it.
     */
    private float minPosition = -0.5f;
    private float maxPosition = 0.5f;
    /**
     * Set by snapToTarget. Readings that arrive while it is set jump instead of easing, and the
     * next frame is drawn without the trail from the previous position; advanceFrame clears it.
     */
    private boolean snapPending = false;

    /**
     * Shown deviation, moved toward targetPosition by velocity on each frame; NaN means no pitch,
     * which gives every bar a level of 0.
     */
    private float position = Float.NaN;
    private float targetPosition = Float.NaN;
    /**
     * Passed to BarSet as tuning while the needle value is 0; any needle value above 0 overrides
     * it with 1.
     */
    private float tuningProgress = 0f;
    /**
     * Only compared inside setReading, to decide whether a redraw has to be started.
     */
    private boolean engaged = false;
    private boolean active = false;
    /**
     * nanoTime of the last reading; 0 means there is none, so the next reading jumps instead of
     * easing.
     */
    private long lastUpdateTime = 0;
    /**
     * Change of position per 60 Hz frame toward targetPosition; NaN keeps the position still
     * between readings.
     */
    private float velocity = Float.NaN;

    private BarSet barSet;

    private Timer timer;

    /**
     * Bound to the Looper of the thread that builds the view, so frameTask runs there rather than
     * on the Timer thread.
     */
    private final Handler handler = new Handler();
    /**
     * Steps one frame and stops the timer once no bar moves, but still invalidates so that the
     * final resting state gets drawn.
     */
    private final Runnable frameTask = new Runnable() {
        @Override public void run() {
            if (!advanceFrame()) {
                stopTimer();
            }
            invalidate();
        }
    };

    /**
     * The needle value becomes BarSet's spread. Every animated value keeps the timer running, and
     * on finish both the needle and the tuning progress fall back to 0, so the spread and the
     * tuning fill end.
     */
    private final FloatAnimator needle = new FloatAnimator(0, new FloatAnimator.ValueListener() {
        @Override public void onValue(float v) {
            startTimer();
        }
    }, new FloatAnimator.FinishListener() {
        @Override public void onFinished() {
            needle.setValueImmediately(0);
            tuningProgress = 0;
        }
    });

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to barBitmap by rebuildBitmap; onDraw clears it and redraws it each time.
     */
    private final Canvas barCanvas = new Canvas();
    private Bitmap barBitmap = null;

    public FragmentedPitchIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bars and gaps fill the width exactly. With n bars and gaps of half a bar, the width is n
     * + 0.5(n-1) bar widths, and the first bar's centre sits half a bar in from the edge. For 20
     * bars on 590 px, that gives 20 px bars, 10 px gaps and centres at 10, 40, 70 … 580.
     */
    private void drawBars(android.graphics.Canvas canvas) {
        final int barCount = barCount();
        final float w = getWidth();
        final float h = getHeight();
        final float gapRatio = 0.5f;
        final float barWidth = (w / (barCount + gapRatio * (barCount - 1)));
        final float padding = barWidth * gapRatio;
        final float centerY = h / 2;

        paint.setStrokeWidth(barWidth);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        final Bar[] bars = barSet.getBars();
        final boolean isRTL = isLayoutRtlCompat();
        for (int i = 0; i < barCount; i++) {
            // In right-to-left layouts, index i takes the mirrored slot, so the low-index (flat)
            // bars appear on the right.
            final float barX = padding + ((barWidth + padding) * (isRTL ? (barCount - 1 - i) : i));
            final Bar bar = bars[i];
            paint.setColor(bar.getColor());
            final float progress = bar.progress();
            // A progress of 0 draws only the round dot. Otherwise a round-capped line grows from
            // the dot and, at progress 1, spans the full view height.
            if (progress == 0) {
                paint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawCircle(barX, centerY, barWidth / 2, paint);
            } else {
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                final float progressHeight = (centerY - barWidth / 2) * progress;
                canvas.drawLine(barX, centerY - progressHeight, barX, centerY + progressHeight, paint);
            }
        }
    }

    /**
     * Speeds time up so the value reaches 1 after duration and holds it through endDelay. With
     * duration 300 and endDelay 100, the ratio is 4/3, so input 0.75 (300 of 400 ms) already
     * yields 1.
     */
    private static final class RatioInterpolator implements TimeInterpolator {
        private final float ratio;

        RatioInterpolator(long duration, long endDelay) {
            this.ratio = (float) (duration + endDelay) / duration;
        }

        @Override
        public float getInterpolation(float input) {
            return min(1.0f, input * ratio);
        }
    }

    //bar implementation

    private static final class Bar {

        /**
         * Colours for each state, chosen by getColor; createBars gives the flat side, the sharp
         * side and the centre their own sets.
         */
        private final int baseColor;
        private final int restColor;
        private final int staticColor;
        private final int levelColor;
        private final int inTuneColor;

        /**
         * BarSet sets the targets on each frame, and level and fill trail them through step. Level
         * marks the pitch position and fill marks the tuning progress.
         */
        private float targetLevel = 0;
        private float targetFill = 0;
        private float level = 0;
        private float fill = 0;
        private boolean lit = false;
        private boolean engaged = false;
        /**
         * Share of a full-height bar's area taken by the dot alone (sizeFactor); any progress up
         * to this value still draws only the dot.
         */
        private final float range;

        Bar(int baseColor, int restColor, int inTuneColor, int levelColor, int staticColor, float range) {
            this.baseColor = baseColor;
            this.restColor = restColor;
            this.staticColor = staticColor;
            this.levelColor = levelColor;
            this.inTuneColor = inTuneColor;
            this.range = range;
        }

        /**
         * Moves val by a fraction of the remaining gap: stepTarget when rising, stepHome when
         * falling, and it snaps once within 0.03. From 0 toward 1 at 0.3 this gives 0.3, 0.51,
         * 0.657 …; from 1 toward 0 at 0.1 it gives 0.9, 0.81 …, so bars rise quickly and fall
         * slowly.
         */
        private float approach(float val, float target, float stepTarget, float stepHome) {
            float delta = target - val;
            if (abs(delta) <= 0.03f) return target;
            return val + (target < val ? delta * stepHome : delta * stepTarget);
        }

        /**
         * Fill above level blends toward inTuneColor; otherwise an engaged bar's level blends
         * toward levelColor.
         */
        synchronized int getColor() {
            if (!lit) return staticColor;
            if (fill > level) {
                // Because range is the dot's small share, fill reaches full in-tune colour as soon
                // as it exceeds range.
                float dist = min(1, fill / range);
                return ColorUtils.blendARGB(baseColor, inTuneColor, dist);
            }
            if (engaged) {
                if (level > 0) {
                    float dist = min(1, level / range);
                    return ColorUtils.blendARGB(baseColor, levelColor, dist);
                } else {
                    return restColor;
                }
            } else {
                return baseColor;
            }
        }

        synchronized void setTargets(float level, float fill, boolean engaged) {
            this.targetLevel = level;
            this.targetFill = fill;
            this.engaged = engaged;
        }

        synchronized void setLit(boolean lit) {
            this.lit = lit;
        }

        synchronized float progress() {
            final float progress = max(fill, level);
            // Rescales so that values at or below range give 0 (the dot) and 1 gives full height;
            // with range 0.2, a level of 0.6 yields 0.5.
            return progress <= range ? 0 : ((progress - range) / (1 - range));
        }

        synchronized boolean step() {
            fill = approach(fill, targetFill, .3f, .1f);
            level = approach(level, targetLevel, .3f, .1f);
            // Reports motion only while a current or target value is above 0, so a bar resting at
            // 0 lets the timer stop.
            return level > 0 || fill > 0 || targetLevel > 0 || targetFill > 0;
        }
    }

    private static final class BarSet {
        private final Palette palette;
        private final Bar[] bars;

        /**
         * target is the mapped position in -1..1, NaN when there is no pitch. displayPosition
         * holds the previous frame's target, so a moving position lights every bar it crossed.
         */
        private boolean active = false;
        private float target = Float.NaN;
        private float displayPosition = Float.NaN;
        private float tuning = 0;
        private float spread = 0;
        private final float sizeFactor;
        final int barCount;

        BarSet(Context context, int barCount, float sizeFactor) {
            this.barCount = barCount;
            this.palette = new Palette(context);
            this.sizeFactor = sizeFactor;
            this.bars = createBars();
        }

        /**
         * Returns -1 for the flat half, 1 for the sharp half and 0 for the centre. The centre is
         * the two middle bars when the count is even (bars 9 and 10 of 20, centrePair 9.5) and the
         * single middle bar when it is odd.
         */
        private int sideOf(int i) {
            float centerPair = (barCount - 1) / 2f;
            if (i < centerPair - 0.5f) return -1;
            if (i > centerPair + 0.5f) return 1;
            return 0;
        }

        private Bar[] createBars() {
            final Bar[] bars = new Bar[barCount];
            for (int i = 0; i < barCount; ++i) {
                final int side = sideOf(i);
                final int baseColor;
                final int staticColor;
                final int levelColor;
                final int restColor;
                if (side < 0) {
                    restColor = baseColor = staticColor = palette.noPitchColor;
                    levelColor = palette.flatColor;
                } else if (side > 0) {
                    baseColor = staticColor = palette.noPitchColor;
                    levelColor = palette.sharpColor;
                    restColor = staticColor;
                } else {
                    baseColor = palette.inTuneColor;
                    restColor = palette.centerRestColor;
                    levelColor = palette.inTuneColor;
                    final int noPitchColor = palette.noPitchColor;
                    // Centre bars at rest use noPitchColor with its missing opacity halved, so
                    // they stand out: alpha 100 becomes 255 - 155/2 = 178.
                    staticColor = ColorUtils.setAlphaComponent(noPitchColor, 255 - ((255 - Color.alpha(noPitchColor)) / 2));
                }
                bars[i] = new Bar(baseColor, restColor, palette.inTuneColor, levelColor, staticColor, sizeFactor);
            }
            return bars;
        }

        /**
         * Maps -1..1 to a bar offset from the row's centre, -barCount/2..barCount/2, clamped at
         * both ends; with 20 bars, 0.5 maps to -10 + 20·0.75 = 5.
         */
        private float positionToX(float pos) {
            float halfBars = barCount / 2f;
            if (pos <= -1) return -halfBars;
            if (pos >= 1) return halfBars;
            return -halfBars + barCount * ((pos + 1f) / 2f);
        }

        /**
         * Steps every bar instead of only checking it, so each call advances the animation by one
         * frame. The |= has no early exit, so every bar steps even after one reports motion.
         */
        private boolean anyBarActive() {
            boolean active = false;

            for (int i = 0; i < barCount; ++i) {
                active |= bars[i].step();
            }
            return active;
        }

        private void updateBars() {
            final float centerPair = (barCount - 1f) / 2f;
            final boolean engaged = !isNaN(target);

            // While spread is above 0, fill grows outward from the middle with a one-bar soft
            // edge, and only the centre bars show a level. With 20 bars and spread 0.5, the edge
            // sits 4.75 bars out: bar 5 (4.5 out) fills fully, bar 4 (5.5 out) gets 0.25 and bar 3
            // gets 0.
            if (spread > 0) {
                for (int i = 0; i < barCount; ++i) {
                    final float delta = abs(i - centerPair) - spread * centerPair;
                    final float fillTarget = delta < 0
                            ? 1
                            : delta < 1
                            ? 1 - delta
                            : 0;
                    final float levelTarget = sideOf(i) == 0 ? 1 : 0;
                    bars[i].setTargets(levelTarget, fillTarget, engaged);
                }
            } else {
                final float posFrom;
                final float posTo;
                // With no pitch, no bar gets a level. With no previous frame, the span is a single
                // point. Otherwise the span covers both the previous and the current target, so a
                // fast jump leaves a lit trail.
                if (!engaged) {
                    posFrom = 0;
                    posTo = 0;
                } else if (isNaN(displayPosition)) {
                    posFrom = positionToX(target);
                    posTo = posFrom;
                } else {
                    posFrom = positionToX(min(displayPosition, target));
                    posTo = positionToX(max(displayPosition, target));
                }
                final float centralFill = 0.7f * sizeFactor;
                for (int i = 0; i < barCount; ++i) {
                    final Bar bar = bars[i];
                    final float levelTarget;
                    if (!engaged) levelTarget = 0;
                    else {
                        final float absoluteDelta = i - centerPair;
                        // Bars within half a bar of the span get level 1, and the next bar on each
                        // side fades linearly. With posFrom = posTo = 5.2 and 20 bars, bar 15
                        // (offset 5.5) gets 1, bar 14 (offset 4.5) gets 0.8 and bar 13 gets 0.
                        if (posFrom - 1.5f < absoluteDelta && absoluteDelta < 1.5f + posTo) {
                            if (absoluteDelta < posFrom - 0.5f) {
                                levelTarget = max(0, 1 - (posFrom - 0.5f - absoluteDelta));
                            } else if (posTo + 0.5f < absoluteDelta) {
                                levelTarget = max(0, 1 - (absoluteDelta - (posTo + 0.5f)));
                            } else {
                                levelTarget = 1;
                            }
                        } else levelTarget = 0;
                    }
                    final float fillTarget;
                    // Written as !(tuning > 0) so that a NaN tuning also counts as none.
                    if (!(tuning > 0)) {
                        fillTarget = 0;
                    } else {
                        // Centre bars fill fully. Side bars fill at most to centralFill, which
                        // stays below range, so they remain dots and, where fill exceeds level,
                        // are tinted at most 70% toward the in-tune colour as tuning spreads
                        // outward.
                        if (sideOf(i) == 0) {
                            fillTarget = 1;
                        } else {
                            final float dist = abs(i - centerPair) - tuning * centerPair;
                            fillTarget = dist < 0
                                    ? centralFill
                                    : dist < 1
                                    ? centralFill * (1 - dist)
                                    : 0;
                        }
                    }
                    bar.setTargets(levelTarget, fillTarget, engaged);
                }
            }
            // Remembered so that the next frame's span reaches back to this position.
            displayPosition = target;
        }

        synchronized Bar[] getBars() {
            return bars;
        }

        /**
         * Lighting changes only on a real switch, and every bar is switched together.
         */
        synchronized void setActive(boolean active) {
            if (this.active != active) {
                this.active = active;
                for (Bar bar : bars) {
                    bar.setLit(active);
                }
            }
        }

        /**
         * Stores the inputs, recomputes every bar's targets, then steps the bars once, returning
         * whether any bar still moves. Passing animate as false drops the trail from the previous
         * frame.
         */
        synchronized boolean update(
                float target, boolean animate, float tuning, float spread) {
            this.target = target;
            if (!animate) displayPosition = Float.NaN;
            this.tuning = tuning;
            this.spread = spread;
            updateBars();
            return anyBarActive();
        }
    }

    private static final class Palette {
        final int inTuneColor;
        final int flatColor;
        final int sharpColor;
        final int noPitchColor;
        final int halfInTuneColor;
        final int centerRestColor;

        /**
         * noPitchColor is the resource colour at half its alpha. centerRestColor is the halfway
         * blend of inTuneColor and halfInTuneColor, which works out to three parts in-tune to one
         * part noPitchColor.
         */
        Palette(Context context) {
            inTuneColor = resolveColor(context, R.color.appColorInTune);
            flatColor = resolveColor(context, R.color.appColorFlat);
            sharpColor = resolveColor(context, R.color.appColorSharp);
            final int noPitch = resolveColor(context, R.color.appColorNoPitch);
            noPitchColor = ColorUtils.setAlphaComponent(noPitch, Color.alpha(noPitch) / 2);
            halfInTuneColor = ColorUtils.blendARGB(noPitchColor, inTuneColor, 0.5f);
            centerRestColor = ColorUtils.blendARGB(inTuneColor, halfInTuneColor, 0.5f);
        }

        private int resolveColor(Context context, int resId) {
            return ContextCompat.getColor(context, resId);
        }
    }

    // FragmentedPitchIndicator implementation

    private int barCount() {
        return barSet.barCount;
    }

    /**
     * Builds the bars on demand when a reading arrives before any size change has built them.
     */
    private synchronized void ensureBarSet() {
        if (this.barSet == null) {
            rebuildBitmap();
        }
    }

    /**
     * Treats two NaNs as equal, so repeated no-pitch readings don't count as a change.
     */
    private static boolean floatsEqual(float a, float b) {
        return (Float.isNaN(a) && Float.isNaN(b)) || a == b;
    }

    private boolean isLayoutRtlCompat() {
        return ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Creates at most one Timer. Each 16 ms tick only posts frameTask, so all frame work runs on
     * the handler's thread.
     */
    private synchronized void startTimer() {
        if (timer == null) {
            timer = new Timer();
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(frameTask);
                }
            };
            timer.scheduleAtFixedRate(timerTask, 0, 16);
        }
    }

    /**
     * Clearing the field lets the next startTimer make a new Timer, because a cancelled Timer
     * can't be scheduled again.
     */
    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Returns false when there are no bars or when every bar is at rest, and frameTask then stops
     * the timer.
     */
    private synchronized boolean advanceFrame() {
        if (barSet == null) return false;
        final float needleValue = needle.getValue();
        // The tuning fill is held full while the needle is above 0.
        final float tuningProgress = needleValue > 0 ? 1 : this.tuningProgress;
        final float barPosition;
        if (isNaN(position)) {
            barPosition = Float.NaN;
        } else {
            if (!Float.isNaN(velocity)) {
                // Step toward the target without overshooting it.
                position = velocity < 0
                        ? max(targetPosition, position + velocity)
                        : min(targetPosition, position + velocity);
            }
            // Maps the range onto -1..1: with the default -0.5..0.5, position 0.25 gives 2·0.75/1
            // - 1 = 0.5. Values outside the range are clamped later by positionToX.
            barPosition = 2 * (position - minPosition) / (maxPosition - minPosition) - 1;
        }
        // A pending snap makes this frame draw without the trail and is consumed here.
        final boolean updating = barSet.update(barPosition, !snapPending, tuningProgress, needleValue);
        snapPending = false;
        return updating;
    }

    float getMaxPosition() {
        return maxPosition;
    }

    float getMinPosition() {
        return minPosition;
    }

    float getPosition() {
        return position;
    }

    /**
     * Ends the needle animation and stops the frame timer.
     */
    void reset() {
        needle.cancelAndJumpToTarget();
        stopTimer();
    }

    boolean isActive() {
        return active;
    }

    boolean isNeedleAnimating() {
        return needle.isAnimating();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer before detaching so it doesn't keep posting frames for a view that is
        // gone.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is reused between draws, so the previous frame is cleared first. Drawing
        // needs the bitmap and the bars that rebuildBitmap sets up from onSizeChanged.
        barCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawBars(barCanvas);
        canvas.drawBitmap(barBitmap, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildBitmap();
    }

    /**
     * Redraws only when a bound actually changes; the new range applies from the next frame's
     * mapping.
     */
    synchronized void setRange(float minPosition, float maxPosition) {
        if (this.minPosition != minPosition || this.maxPosition != maxPosition) {
            this.minPosition = minPosition;
            this.maxPosition = maxPosition;
            invalidate();
        }
    }

    void animateNeedle(long duration, long endDelay) {
        // Reaches the end value after duration, then holds it for endDelay.
        needle.animateToWithInterpolator(1.0f, duration + endDelay, new RatioInterpolator(duration, endDelay));
    }

    /**
     * With no bars yet, only the flag is stored, and rebuildBitmap applies it once it creates the
     * bars.
     */
    void setActive(boolean active) {
        if (isActive() != active) {
            this.active = active;
            if (barSet != null) {
                barSet.setActive(active);
                startTimer();
            }
        }
    }

    /**
     * Takes effect on the next frame; it doesn't start the timer itself.
     */
    void setTuningProgress(float progress) {
        this.tuningProgress = progress;
    }

    /**
     * Clearing velocity holds the position where it is until the next reading, which then jumps
     * because snapPending is set.
     */
    synchronized void snapToTarget() {
        snapPending = true;
        velocity = Float.NaN;
    }

    /**
     * Replaces the bitmap only when the size differs, recycling the old one, and a zero-area view
     * is left with no bitmap. The bar set is rebuilt on every call, so bar animation starts over.
     */
    private void rebuildBitmap() {
        synchronized (this) {
            final int width = getWidth();
            final int height = getHeight();
            if (barBitmap == null ||
                    (barBitmap.getWidth() != width || barBitmap.getHeight() != height)) {
                if (barBitmap != null) {
                    barBitmap.recycle();
                    barBitmap = null;
                }
                if (width * height > 0) {
                    barBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                barCanvas.setBitmap(barBitmap);
            }
            // Starts with 20 bars. If that makes bars wider than a fifth of the height, it picks
            // the even count whose bars are about a fifth of the height. At 1000×100 px, 20 bars
            // are 33.9 px wide, so the count becomes ceil((50 + 0.5) / 1.5) = 34 and the bars
            // shrink to 19.8 px.
            int barCount = 20;
            float barWidth = width / (barCount + 0.5f * (barCount - 1));
            final float pitchAreaHeight = height;
            if (barWidth > pitchAreaHeight / 5) {
                barCount = (int) ceil((width / (pitchAreaHeight / 5) + 0.5f) / 1.5f);
                if (barCount % 2 != 0) ++barCount;
                barWidth = width / (barCount + 0.5f * (barCount - 1));
            }
            // Area of the dot divided by the area of a full-height bar, which is a line of length
            // h - bw with round caps: π·bw²/4 over bw·(h - bw) + π·bw²/4, simplified. BarSet uses
            // it as the progress below which a bar is only a dot.
            final float sizeFactor = (float) (Math.PI * barWidth / (4 * (pitchAreaHeight - barWidth) + (Math.PI * barWidth)));

            barSet = new BarSet(getContext(), barCount, sizeFactor);
            barSet.setActive(active);
            startTimer();
        }
    }

    /**
     * Stores only the target, position and velocity, and advanceFrame does the motion. The timer
     * starts only if the shown position or the engaged state changed.
     */
    synchronized void setReading(float deviation, PitchDetector.TuningState indicatorState, boolean active) {
        final long updateTime = System.nanoTime();
        final float oldPosition = position;
        final boolean oldEngaged = this.engaged;

        // In tune pins everything to 0 with no motion. A NaN deviation clears the state, and
        // lastUpdateTime 0 marks that there is no previous reading.
        if (indicatorState != null && indicatorState.inTune) {
            targetPosition = 0;
            position = 0;
            velocity = 0;
            lastUpdateTime = updateTime;
        } else if (Float.isNaN(deviation)) {
            targetPosition = Float.NaN;
            position = Float.NaN;
            velocity = Float.NaN;
            lastUpdateTime = 0;
        } else {
            // With no usable previous sample, or with a snap requested, the position jumps
            // straight to the reading.
            if (isNaN(position) || lastUpdateTime == 0 || snapPending) {
                targetPosition = deviation;
                position = deviation;
                velocity = Float.NaN;
            } else {
                // Example: position 0.1 and new deviation 0.3 arriving 50 ms later (3 frames) give
                // a velocity of 0.0667, so the position reaches the target after three frames.
                targetPosition = deviation;
                // Velocity is expressed per 1/60 s frame.
                velocity = (deviation - position) / ((updateTime - lastUpdateTime) / 1e9f * 60);
            }
            lastUpdateTime = updateTime;
        }

        // Engaged needs both a tuning state and an active reading.
        engaged = indicatorState != null && active;

        final boolean positionChanged = !floatsEqual(position, oldPosition);
        final boolean colorChanged = engaged != oldEngaged;
        if (positionChanged || colorChanged) {
            ensureBarSet();
            startTimer();
        }
    }
}
