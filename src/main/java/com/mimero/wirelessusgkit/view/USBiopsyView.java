/*
 * Draws one dashed guide line over the B image from the static mode, which all instances share.
 * The mirrored and enhanced flags belong to each view, and the flip is read from ScanViewBase at
 * every draw.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/**
 * Biopsy guide lines over the B image. mode: 0 none, 1 in-plane (a 45° needle path from the probe
 * face, at the top or, flipped, at the bottom, starting a quarter of the width in from the left,
 * from the right when mirrored), 2 out-of-plane (a line down the middle). Enhanced draws the
 * in-plane path wide and green, as the probe brightens the needle along it.
 */
public class USBiopsyView extends View {
    /**
     * Static, so setting it changes every biopsy view on its next draw; any value other than 1 and
     * 2 draws nothing.
     */
    public static int mode = 0;

    boolean mirrored;
    boolean enhanced;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USBiopsyView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[] {12, 8}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Only the in-plane path widens; out-of-plane stays thin and yellow even when enhanced.
        boolean wide = mode == 1 && enhanced;
        paint.setColor(wide ? Color.GREEN : Color.YELLOW);
        paint.setStrokeWidth(wide ? 6 : 2);
        if (mode == 1) {
            // For example, w 400 and h 300, neither mirrored nor flipped, give a line from (100,
            // 0) to (400, 300). Moving h across and h down makes the 45° slope, so the end can lie
            // past the view edge.
            float x = mirrored ? w * 0.75f : w * 0.25f, face = ScanViewBase.flipped ? h : 0;
            canvas.drawLine(x, face, mirrored ? x - h : x + h, h - face, paint);
        } else if (mode == 2) {
            canvas.drawLine(w / 2f, 0, w / 2f, h, paint);
        }
    }
}
