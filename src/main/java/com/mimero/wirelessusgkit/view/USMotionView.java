/*
 * Keeps a rolling list of motion lines from B/M frames and paints it as a greyscale strip. Each
 * draw rebuilds one LINES-wide bitmap and stretches it over the view. showFrame appends only
 * frames newer than the last one accepted, so replayed frames never add columns again. The marker
 * state is separate: setMarkersEnabled shows the neighbouring heart views and the lines,
 * setMarkerPositions places them, and resetMarkers clears them and the heart label.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimero.driver.BMFrame;
import com.mimero.wirelessusgkit.R;

import java.util.ArrayList;

/**
 * The M strip of the B/M screen: the newest 100 motion lines, one per frame, the newest at the
 * right, each a column 1/100 of the width wide. Frozen, it shows the two heart markers (the
 * heart views beside it in its layout) with a line below each.
 */
public class USMotionView extends View {
    static final int LINES = 100;

    /**
     * Oldest first; showFrame caps the list at LINES by dropping from the front.
     */
    final ArrayList<byte[]> lines = new ArrayList<>();
    private long newest;
    private boolean flipped;
    private boolean markersEnabled;
    /**
     * −1 means no line; onDraw skips negative positions.
     */
    private float marker1 = -1, marker2 = -1;
    private TextView heartLabel;
    private final Paint paint = new Paint();

    public USMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeartLabel(TextView label) {
        heartLabel = label;
    }

    /** x of the two marker lines, in view px. */
    public void setMarkerPositions(float x1, float x2) {
        marker1 = x1;
        marker2 = x2;
        invalidate();
    }

    /**
     * Adds the frame's motion line, unless a frame as new was shown (a cine replay); flipped draws
     * depth upwards.
     */
    public void showFrame(BMFrame frame, boolean flipped) {
        // Set before the checks, so even a skipped frame changes the strip's orientation on the
        // next draw.
        this.flipped = flipped;
        if (frame.motionLine == null || frame.time.getTime() <= newest) return;
        newest = frame.time.getTime();
        lines.add(frame.motionLine);
        if (lines.size() > LINES) lines.remove(0);
        invalidate();
    }

    /** Removes the marker lines and the heart rate. */
    public void resetMarkers() {
        marker1 = marker2 = -1;
        if (heartLabel != null) heartLabel.setText("");
        invalidate();
    }

    /** Shows or hides the heart markers. */
    public void setMarkersEnabled(boolean enabled) {
        markersEnabled = enabled;
        // The parent must be a View holding heart_view1 and heart_view2 as ImageViews, or the cast
        // or the lookup fails.
        View layout = (View) getParent();
        for (int id : new int[] {R.id.heart_view1, R.id.heart_view2}) {
            ((ImageView) layout.findViewById(id)).setVisibility(enabled ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!lines.isEmpty()) {
            // The oldest line sets the bitmap height. Longer lines are cut to it; shorter ones
            // leave the rest of their column at 0, which is transparent.
            int samples = lines.get(0).length;
            int[] pixels = new int[LINES * samples];
            for (int i = 0; i < lines.size(); i++) {
                byte[] line = lines.get(i);
                // Right-aligned: with 30 lines the oldest lands in column 70 and the newest in 99,
                // and columns 0–69 stay transparent.
                int column = LINES - lines.size() + i;
                for (int j = 0; j < samples && j < line.length; j++) {
                    int v = line[j] & 0xFF;
                    pixels[(flipped ? samples - 1 - j : j) * LINES + column] = Color.rgb(v, v, v);
                }
            }
            Bitmap strip = Bitmap.createBitmap(pixels, LINES, samples, Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(strip, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        if (!markersEnabled) return;
        paint.setColor(Color.GREEN);
        for (float x : new float[] {marker1, marker2}) {
            if (x >= 0) canvas.drawLine(x, 0, x, getHeight(), paint);
        }
    }
}
