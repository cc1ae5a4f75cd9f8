/*
 * Paints the PW spectrum from the stored frame's samples on each draw. The flat array is cut into
 * lines of BINS, row() places each bin in a row, and the bitmap (one column per line) is scaled to
 * the width left of MARGIN. The baseline and the three velocity labels use the same baseLineIndex,
 * so setBaseLineIndex moves the spectrum and the scale together.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.FrameData;
import com.mimero.driver.PwScanData;

import java.text.DecimalFormat;

/**
 * The PW spectrum: the sweep's lines of 128 velocity bins (bin 64 no flow), oldest at the left,
 * stretched over the width but for a MARGIN at the right, where the velocity scale is labelled.
 * The baseline (no flow) lies baseLineIndex quarters of the height from the top, 0 to 4, with flow
 * toward the probe above it. The bins span the height once, so flow past the top or the bottom
 * wraps round to the other edge, as aliased flow does.
 */
public class USPWMotionView extends View {
    /** The width, px, at the right that the spectrum leaves to the scale (the measures' time scale leaves it out too). */
    static final int MARGIN = 160;
    static final int BINS = 128;

    private PwScanData data;
    /**
     * Starts at 2, which puts the baseline in the middle.
     */
    private int baseLineIndex = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USPWMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The frame whose spectrum to show, drawn now if redraw. */
    public void setData(PwScanData data, boolean redraw) {
        this.data = data;
        if (redraw) invalidate();
    }

    public int getBaseLineIndex() {
        return baseLineIndex;
    }

    public void setBaseLineIndex(int index) {
        baseLineIndex = index;
        invalidate();
    }

    /** The row, of BINS from the top, that a bin is drawn in. */
    static int row(int bin, int baseLineIndex) {
        // The baseline row is BINS / 4 × baseLineIndex, and each bin above 64 moves up one row,
        // wrapping through floorMod. For example, at index 1 bin 64 is row 32, bin 96 is row 0 and
        // bin 97 is row 127, the bottom.
        return Math.floorMod(BINS / 4 * baseLineIndex - (bin - BINS / 2), BINS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        byte[] samples = data == null ? null : data.pwParams.samples;
        // Any tail shorter than BINS is ignored; with no data, or fewer than BINS samples, nothing
        // is drawn, not even the scale.
        int lines = samples == null ? 0 : samples.length / BINS;
        if (lines == 0) return;
        int[] pixels = new int[lines * BINS];
        for (int line = 0; line < lines; line++) {
            for (int bin = 0; bin < BINS; bin++) {
                // The bitmap is lines wide, so the index is row × lines + line; multiplying by
                // 0x010101 copies the unsigned sample into red, green and blue.
                pixels[row(bin, baseLineIndex) * lines + line] = 0xFF000000 | (samples[line * BINS + bin] & 0xFF) * 0x010101;
            }
        }
        float width = getWidth() - MARGIN, height = getHeight(), baseline = height * baseLineIndex / 4;
        Matrix matrix = new Matrix();
        matrix.setScale(width / lines, height / BINS);
        canvas.drawBitmap(Bitmap.createBitmap(pixels, lines, BINS, Bitmap.Config.ARGB_8888), matrix, null);
        paint.setColor(Color.WHITE);
        // Clamped to height − 1 so the line stays visible at index 4.
        canvas.drawLine(0, Math.min(baseline, height - 1), width, Math.min(baseline, height - 1), paint);

        // The scale: velocities at the top, the baseline and the bottom, half the height being
        // the Nyquist velocity 154000 cm/s × PRF / (4 × frequency × cos angle), as the measures read it.
        FrameData.PwParams p = data.pwParams;
        // For example, PRF 4000, 5 MHz and angle 0 give 154000 × 4000 / (5e6 × 4) = 30.8 cm/s for
        // half the height.
        float nyquist = 154000f * p.prf / (p.frequencyMHz * 1e6f * 4 * (float) Math.cos(Math.toRadians(p.angle)));
        DecimalFormat df = new DecimalFormat("##0");
        float x = width + 4, text = paint.getTextSize();
        // The baseline sits baseLineIndex quarters down, and a quarter is half the Nyquist
        // velocity, so index 2 gives +Nyquist at the top and −Nyquist at the bottom.
        canvas.drawText(df.format(nyquist * baseLineIndex / 2) + " cm/s", x, text, paint);
        // The 0 label follows the baseline but is kept between one text height from the top and
        // the bottom.
        canvas.drawText("0", x, Math.max(text, Math.min(baseline + text / 3, height - 2)), paint);
        canvas.drawText(df.format(nyquist * (baseLineIndex / 2f - 2)) + " cm/s", x, height - 2, paint);
    }
}
