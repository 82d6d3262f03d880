/*
 * Draws a short stretch of the input centred on its highest sample, with grid lines spaced by the
 * detected string's period. setSamples cuts an odd-length window around the peak of each frame's
 * spectrum array and blends it into smoothedSamples. onDraw maps that window across the view
 * width, adds interpolated points when samples are far apart, and strokes the result as one path.
 * The window length comes from the sample rate and tuningFrequency, which updateFrequency
 * recomputes whenever setFrequency or setTuning changes the reference pitch or the tuning.
 */
package com.obtaro.g_tuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.audio.pitch.OnsetDetector;
import app.mathutil.MathUtils;

/**
 *  波形ビュー
 */
final class WaveformView extends View {
    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //  ペイントの設定

        final float pixelDensity
                = getResources().getDisplayMetrics().density;

        // Stroke widths equal the display density in pixels, which is one density-independent
        // pixel. The paints come from field initializers, which run before this constructor body
        // even though they are declared further down.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(pixelDensity);

        //  グリッド
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setAlpha(Math.round(0xff * 0.25f));
        gridPaint.setStrokeWidth(pixelDensity);

        //  背景塗りつぶし
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setAlpha(Math.round(0xff * 0.20f));

        //  描画バッファの準備
        path = new Path();

        pointBuffer = new float[2];
        interpolator = new CubicInterpolator();

        // currentTuning starts null, so the default tuning goes through updateFrequency and
        // tuningFrequency is set before the first draw.
        resetTuning();
    }

    //  基準周波数 A4=440.0 (Hz)
    private double referenceHz = 440;

    /**
     * Searches start..last inclusive; on ties the earliest index wins, because only a strictly
     * larger value replaces the peak.
     */
    private int findPeakIndex(float[] xs, int start, int last) {
        int peakIndex = start;
        float peakValue = xs[start];

        for (int index = start + 1; index <= last; index++) {
            float value = xs[index];

            if (value > peakValue) {
                peakValue = value;
                peakIndex = index;
            }
        }

        return peakIndex;
    }

    /**
     * Both extremes start at 0, so an empty or all-zero array gives 0; for [0.2, -0.5, 0.3] the
     * result is max(0.3, 0.5) = 0.5.
     */
    private float maxAbsAmplitude(float[] xs) {
        float maxPositive = 0.0f;
        float maxNegative = 0.0f;

        for (float signal : xs) {
            if (signal > maxPositive) {
                maxPositive = signal;
            } else if (signal < maxNegative) {
                maxNegative = signal;
            }
        }

        return Math.max(maxPositive, -maxNegative);
    }

    private double noteFrequency(TuningRegistry.Tuning tuning) {
        return noteToHz(tuning.getSortedStrings()[0].pitch + 1.0f);
    }

    //  初期チューニングの設定
    private void resetTuning() {
        setTuning(TuningRegistry.DEFAULT_TUNING);
    }

    /**
     * A note 12 above MidiNotes.REFERENCE_NOTE gives twice referenceHz, which is 880 Hz at the
     * default of 440.
     */
    private double noteToHz(float noteNumber) {
        return referenceHz * Math.pow(2.0, (noteNumber - MidiNotes.REFERENCE_NOTE) / 12.0);
    }

    /**
     * hz replaces the A4 reference, so it shifts every derived pitch. Work and the redraw happen
     * only when the reference changes or a different tuning object (compared by reference)
     * arrives.
     */
    void updateFrequency(double hz, TuningRegistry.Tuning tuning) {
        if (hz != referenceHz || tuning != currentTuning) {
            //  基準データを記録する
            currentTuning = tuning;
            referenceHz = hz;
            tuningFrequency = noteFrequency(tuning);
            invalidate();
        }
    }

    void setFrequency(double hz) {
        updateFrequency(hz, currentTuning);
    }

    void setTuning(TuningRegistry.Tuning tuning) {
        updateFrequency(referenceHz, tuning);
    }

    private double stringFrequency = 0.0;

    //  平滑化の混合係数
    private float smoothing = 0.0f;

    //  平滑化された波形の値
    private float[] smoothedSamples = null;

    private double sampleRate = 0;

    //  現在のチューニング
    private TuningRegistry.Tuning currentTuning;

    //  チューニング周波数
    private double tuningFrequency;

    //  波形の表示倍率
    private float peakScale() {
        // Number of samples across the view width: sampleRate (taken from frame.sampleRate) over
        // tuningFrequency, times 1.2. With 44100 and 110 Hz this is 44100 / 110 * 1.2 ≈ 481.1.
        return (float) ((sampleRate / tuningFrequency) * 1.2);
    }

    //  波形の平滑化
    void setSamples(OnsetDetector.OnsetFrame frame, double frequency) {
        if (frame.spectrum != null) {
            // The sample rate and frequency are taken even when the frame turns out too short to
            // cut a window from.
            sampleRate = frame.sampleRate;
            stringFrequency = frequency;

            // With peakScale at 481.1 this is 482 + 2 = 484, bumped to an odd 485 so the window
            // has one middle sample with 242 on either side.
            int targetLength = (int) Math.ceil(peakScale()) + 2;

            if (targetLength % 2 == 0)
                ++targetLength;

            if (frame.spectrum.length >= targetLength) {
                //  ピークを中心に targetLength だけ切り取る
                final int cutOff = (targetLength - 1) / 2;
                // Limiting the search keeps the whole window inside the array. With 1024 entries
                // and cutOff 242, the peak lies in 242..781, so offset runs 0..539 and the last
                // copied index is at most 1023.
                final int peakIndex = findPeakIndex(frame.spectrum, cutOff, frame.spectrum.length - cutOff - 1);
                final int offset = peakIndex - cutOff;

                //  データの平滑化か初回かを判定する
                if (smoothedSamples == null
                        || smoothedSamples.length != targetLength) {
                    //  初回なので単純にコピーする
                    smoothedSamples = new float[targetLength];
                    // A missing buffer or a changed window length, as after a tuning or
                    // sample-rate change, restarts from a plain copy instead of blending.
                    System.arraycopy(frame.spectrum, offset, smoothedSamples, 0, targetLength);
                } else {
                    //  平滑化する
                    final float invertSmoothing = 1.0f - smoothing;

                    for (int samplePos = 0; samplePos < targetLength; ++samplePos) {
                        // Each sample becomes smoothing * old + (1 - smoothing) * new, so a larger
                        // smoothing keeps more of the earlier frames.
                        smoothedSamples[samplePos] = (smoothing * smoothedSamples[samplePos])
                                + (invertSmoothing * frame.spectrum[offset + samplePos]);
                    }
                }

                invalidate();
            }
        }
    }

    //  補間処理のデータ
    private final float[] pointBuffer;
    private final CubicInterpolator interpolator;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //  描画処理の共用データ
    final Path path;
    //  波形描画処理
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final float halfHeight = viewHeight / 2f;
        final float halfWidth = viewWidth / 2f;
        final float peak = peakScale();

        //  背景を塗りつぶす
        canvas.drawRect(0.0f, halfHeight, viewWidth, viewHeight, fillPaint);

        if (stringFrequency > 0.0) {
            //  グリッドの描画
            final float linePeriod
                    = (float) (sampleRate / stringFrequency);

            // Take 44100 Hz, a 110 Hz string equal to tuningFrequency and a 1000 px view: one
            // period is 400.9 samples, and 400.9 * 1000 / 481.1 ≈ 833.3 px.
            float lineInterval = linePeriod * viewWidth / peak;

            int count = (int) Math.floor(halfWidth * 2 / lineInterval);

            // An odd count puts lines at odd multiples of half an interval from the centre, so the
            // middle falls between two lines. In the example, count is 1 and lines fall near 83 px
            // and 917 px. An interval wider than the view gives count 0, then -1, and no lines.
            if (count % 2 == 0)
                --count;

            for (int index = -count; index <= count; index += 2) {
                final float lineX = halfWidth
                        + (lineInterval * index) / 2;

                canvas.drawLine(lineX, 0, lineX, viewHeight, gridPaint);
            }
        }

        if (smoothedSamples != null) {
            final int xCenter = (smoothedSamples.length - 1) / 2;
            final float xPeakF;

            // The window's peak sits at its middle sample. interpolatePeakAt refines it to a
            // fractional index in pointBuffer[0], and the middle index is used when it reports
            // false.
            if (MathUtils.interpolatePeakAt(xCenter, smoothedSamples, pointBuffer, true)) {
                xPeakF = pointBuffer[0];
            } else {
                xPeakF = xCenter;
            }

            final float xScale = viewWidth / peak;
            // xOffset puts xPeakF at the horizontal centre: that position lands at xPeakF * xScale
            // + xOffset = halfWidth.
            final float xOffset = halfWidth - viewWidth * xPeakF / peak;

            final float maxAmplitude
                    = maxAbsAmplitude(smoothedSamples);

            float vScale;

            if (maxAmplitude > 0.0f) {
                // The square root lifts quiet signals: a peak of 0.04 reaches 3 * 0.2 = 0.6 of
                // halfHeight, while 0.25 would reach 1.5 and is capped at 0.9. A zero peak gives a
                // scale of 0, which draws a flat line at mid-height without dividing by zero.
                vScale = (float) Math.pow(maxAmplitude, 0.50)
                        * halfHeight / maxAmplitude * 3.0f;

                final float maxAmplitudePx = halfHeight * 0.9f;

                if ((vScale * maxAmplitude) >= maxAmplitudePx) {
                    vScale = maxAmplitudePx / maxAmplitude;
                }
            } else {
                vScale = 0.0f;
            }

            //  波形の描画
            path.moveTo(xOffset,
                    halfHeight - vScale * smoothedSamples[0]);

            // xScale 2.08 gives (int) sqrt(4.16) - 1 = 1, one extra point midway; xScale 0.5 gives
            // 0, and the samples are joined directly.
            final int interSteps
                    = (int) Math.sqrt(xScale * 2.0f) - 1;

            if (interSteps > 0) {
                interpolator.setTable(smoothedSamples);
            }

            for (int index = 1, count = smoothedSamples.length; index < count; ++index) {
                if (interSteps > 0) {
                    //  補間処理による曲線化
                    for (int interIndex = -interSteps;
                         interIndex <= -1; ++interIndex) {
                        // The points fill the gap from index - 1 up to index; with 2 steps they
                        // sit at index - 2/3 and index - 1/3.
                        final float nearIndex = index
                                + (interIndex / (float) (interSteps + 1));

                        final float nearValue
                                = interpolator.interpolate(nearIndex);

                        path.lineTo((nearIndex * xScale) + xOffset,
                                halfHeight - vScale * nearValue);
                    }
                }

                //  データ点を直線で結ぶ
                path.lineTo((index * xScale) + xOffset,
                        halfHeight - vScale * smoothedSamples[index]);
            }

            // The waveform stays dimmed until a string frequency has been set.
            final float pathAlpha = stringFrequency > 0.0 ? 0.75f : 0.35f;
            linePaint.setAlpha(Math.round(0xff * pathAlpha));
            canvas.drawPath(path, linePaint);
            // path is a field reused on every frame, so it is cleared after drawing to leave the
            // next frame empty.
            path.reset();
        }
    }
}
