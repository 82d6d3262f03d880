/*
 * Draws a bar spectrum over a background strip, with a grid line and number for each string of the
 * current tuning, and labels detected peaks with their frequency. setSpectrum copies each frame's
 * magnitudes and takes the bin width from the frame's sample rate and window size. matchPeaks then
 * finds local maxima up to the frequency of maxMidi and pairs them with the previous frame's
 * peaks. Peaks that persist gain hits and have their bin and level averaged, and onDraw fades
 * their labels in as hits grows.
 */
package com.obtaro.g_tuner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.audio.pitch.OnsetDetector;
import audio.spectral.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the frequency spectrum with the detected peak frequencies and string number
 * markers.
 */
final class SpectrumView extends View {

    /**
     * bin is a refined, fractional bin index; hits counts the consecutive frames in which a peak
     * near this position was matched.
     */
    private static final class Peak {
        float bin;
        float level;
        int hits;

        Peak(float bin, float level) {
            this.bin = bin;
            this.level = level;
            this.hits = 0;
        }
    }

    private double referenceFrequency = 440.0;
    private TuningRegistry.Tuning scale;

    /**
     * Matching tolerance in octaves: with 0.1, an old and a new peak match when their bin ratio
     * lies within 2^(±0.05), about ±3.5%.
     */
    private final float minRatio = 0.1f;

    /**
     * The highest displayed note: the highest string pitch plus 12 semitones.
     */
    private int maxMidi;

    /**
     * Width of one spectrum bin, computed as sampleRate / window size; a bin index times this
     * value gives the frequency.
     */
    private float binWidth;
    private float[] spectrumMagnitudes = null;
    private Window analyzer = null;

    private final Paint linePaint;
    private final Paint gridPaint;
    private final Paint labelPaint;
    private final Paint backgroundPaint;
    private final Paint shadowLabelPaint;

    /**
     * Both lists are in ascending bin order because matchPeaks scans bins upward, and the matching
     * walk depends on that order.
     */
    private final List<Peak> peaks = new ArrayList<>();
    private final List<Peak> previousPeaks = new ArrayList<>();

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint();

        final float density = this.getResources().getDisplayMetrics().density;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(1.0f * density);

        gridPaint.setStyle(Paint.Style.STROKE);

        gridPaint.setColor(Color.BLACK);
        gridPaint.setAlpha(Math.round(255 * 0.25f));

        gridPaint.setStrokeWidth(1.0f * density);

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(14.0f * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        shadowLabelPaint = new Paint(labelPaint);

        shadowLabelPaint.setColor(Color.BLACK);
        shadowLabelPaint.setAlpha(Math.round(255 * 0.4f));

        readAttributes(attrs);
    }

    /**
     * Amplitude-to-display-coordinate-height conversion function.
     *
     * @param amplitude a non-negative amplitude; values of 1/64 and above are mapped to the very top.
     * @param fullHeight of the plot area
     * @return a y offset from the top of the plot area corresponding to the specified amplitude
     */
    private float amplitudeToHeight(float amplitude, float fullHeight) {
        // The cube root times 4 reaches 1 at amplitude 1/64. For example, amplitude 1/512 has cube
        // root 1/8, normalizes to 0.5 and sits halfway down the plot.
        float normalized = Math.min(1, (float) Math.pow(amplitude, 1.0f / 3) * 4.0f);
        final float yRatio = 1.0f - normalized;
        return yRatio * fullHeight;
    }

    private float frequencyToX(double frequency, int width) {
        // x is 0 where the ratio is 0, and lower frequencies give negative x, which onDraw skips.
        double ratio = frequency / referenceFrequency * Math.pow(2, 4.75) - 1;
        return width * 0.9f * (float) (ratio / (Math.pow(2, maxMidi / 12.0) - 1));
    }

    private void readAttributes(AttributeSet attrs) {
        // Sets the default tuning first so maxMidi is valid even when attrs is null; a missing
        // colour attribute gives 0, which is fully transparent.
        setScale(TuningRegistry.DEFAULT_TUNING);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SpectrumView);
            int color = a.getColor(0, 0);
            backgroundPaint.setColor(color);
            a.recycle();
        }
    }

    private double noteToFrequency(float note) {
        // Equal temperament relative to MidiNotes.REFERENCE_NOTE: every 12 notes up doubles the
        // frequency.
        return referenceFrequency * Math.pow(2, (note - MidiNotes.REFERENCE_NOTE) / 12.0);
    }

    private float noteToX(float note, int width) {
        // Note 0 maps to x 0 and maxMidi to 90% of the width, with spacing growing exponentially
        // toward higher notes.
        return width * 0.9f * (float) ((Math.pow(2, note / 12.0) - 1) / (Math.pow(2, maxMidi / 12.0) - 1));
    }

    void setReferenceFrequency(double referenceFrequency) {
        this.referenceFrequency = referenceFrequency;
        invalidate();
    }

    void setScale(TuningRegistry.Tuning scale) {
        this.scale = scale;
        final TuningRegistry.PitchEntry[] sortedStrings = scale.getSortedStrings();
        // Relies on the sorted strings ending with the highest pitch and on the tuning having at
        // least one string.
        int maxFretOffset = sortedStrings[sortedStrings.length - 1].pitch;
        maxFretOffset += 12;
        this.maxMidi = maxFretOffset;
        invalidate();
    }

    void setSpectrum(OnsetDetector.OnsetFrame analysisResult) {
        float[] spectrum = analysisResult.magnitudes;
        // Frames without magnitudes are ignored, which leaves the last spectrum and peaks on
        // screen.
        if (spectrum != null) {
            this.analyzer = analysisResult.window;
            this.binWidth = (float) analysisResult.sampleRate / analyzer.size;
            // The buffer is reused while the length stays the same, and the data is copied in, so
            // the caller's array is not kept.
            if (this.spectrumMagnitudes == null || this.spectrumMagnitudes.length != spectrum.length) {
                this.spectrumMagnitudes = new float[spectrum.length];
            }
            System.arraycopy(spectrum, 0, this.spectrumMagnitudes, 0, spectrum.length);
            matchPeaks();
            invalidate();
        }
    }

    private void matchPeaks() {
        previousPeaks.clear();
        previousPeaks.addAll(peaks);
        peaks.clear();

        final float threshold = 0.00020f;

        double maxFrequency = noteToFrequency(maxMidi);

        // Only bins up to the frequency of maxMidi are searched for peaks.
        final int maxIndex = (int) Math.floor(maxFrequency / binWidth);
        int idx = 2;
        // Starting at bin 2 and stopping at length - 2 keeps idx - 1 and idx + 1 inside the array.
        int end = Math.min(maxIndex, spectrumMagnitudes.length - 2 /* back neighbor */);
        final float[] partial = new float[2];
        while (idx <= end) {
            final float x, left, right;
            // A bin counts if it is above its left neighbour, not below its right one, at least
            // 0.0002, and at least 1.3 times its neighbours' mean. For example, neighbours 0.001
            // and 0.003 require at least 0.0026.
            x = spectrumMagnitudes[idx];
            left = spectrumMagnitudes[idx - 1];
            right = spectrumMagnitudes[idx + 1];
            /* Adaptive threshold: the peak has to stand out of its neighbours */
            if (left < x && x >= right
                    && x >= Math.max(threshold, (left + right) / 2.0f * 1.3f)
                    && analyzer.refinePeak(spectrumMagnitudes, idx, partial)) {
                // refinePeak fills partial with the refined bin and level, and the peak is kept
                // only when it reports success.
                peaks.add(new Peak(partial[0], partial[1]));
            }
            idx++;
        }

        final int prevSize = previousPeaks.size();
        final int size = peaks.size();
        float toleranceRight = (float) Math.pow(2, minRatio / 2),
                toleranceLeft = 1.0f / toleranceRight;
        // Merge-style walk over both ascending lists: an old peak well below the new one advances
        // i, one well above advances ii, and a match uses up both. Each peak is matched at most
        // once, and unmatched new peaks keep hits 0.
        int i = 0, ii = 0;
        while (i < prevSize && ii < size) {
            Peak oldPeak = previousPeaks.get(i);
            Peak newPeak = peaks.get(ii);
            float ratio = oldPeak.bin / newPeak.bin;
            if (ratio < toleranceLeft) {
                i++;
            } else if (ratio > toleranceRight) {
                ii++;
            } else {
                newPeak.hits = oldPeak.hits + 1;
                // Averaging with values that were already averaged smooths bin and level over
                // successive frames.
                newPeak.bin = (oldPeak.bin + newPeak.bin) / 2;
                newPeak.level = (oldPeak.level + newPeak.level) / 2;

                i++;
                ii++;
            }
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Leaves room above the chart for the string numbers: one text height plus a 1/25-height
        // gap.
        final float chartTop = shadowLabelPaint.getTextSize() + height / 25.0f;
        final float chartBottom = height;

        canvas.drawRect(0, chartTop, width, chartBottom, backgroundPaint);

        float spacing = height / 25.0f;
        for (int i = 0; i < scale.stringCount; i++) {
            float x = noteToX(scale.getOffset(i), width);
            canvas.drawLine(x, chartTop, x, chartBottom, gridPaint);
            // Strings are numbered in reverse index order, so index 0 is labelled stringCount.
            canvas.drawText(String.valueOf(scale.stringCount - i), x, chartTop - spacing, shadowLabelPaint);
        }

        if (spectrumMagnitudes != null) {
            // The plot starts one label height plus spacing below the chart top, so peak labels
            // drawn spacing above a peak still fit at full amplitude.
            float plotTop = chartTop + labelPaint.getTextSize() + spacing;
            for (int k = 0; k < spectrumMagnitudes.length; k++) {
                float x = frequencyToX(k * binWidth, width);
                // Negative x is skipped, and the loop stops at the first bin past the right edge
                // because x grows with k.
                if (x >= 0) {
                    if (x >= width) {
                        break;
                    }
                    float y = amplitudeToHeight(spectrumMagnitudes[k], chartBottom - plotTop) + plotTop;
                    canvas.drawLine(x, y, x, chartBottom, linePaint);
                }
            }

            final int size = peaks.size();
            for (int p = 0; p < size; p++) {
                Peak peak = peaks.get(p);
                float frequency = binWidth * peak.bin;
                float x = frequencyToX(frequency, width);
                final int alphaMax = Math.round(178.5f);
                if (x < 0) {
                    continue;
                }
                if (x >= width) {
                    break;
                }
                float y = amplitudeToHeight(peak.level, chartBottom - plotTop) + plotTop;
                // Alpha rises by a tenth of alphaMax (179) per hit: a fresh peak is invisible,
                // hits 5 gives 90, and hits of 10 or more give 179.
                labelPaint.setAlpha(Math.min(alphaMax, Math.round(alphaMax * peak.hits / 10.0f)));
                // Printed with one decimal using the default locale, which the lint suppression on
                // onDraw allows.
                canvas.drawText(String.format("%.1f", frequency), x, y - spacing, labelPaint);
            }
        }
    }
}
