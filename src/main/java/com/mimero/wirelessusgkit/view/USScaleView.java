/*
 * Draws a depth ruler in px from a px-per-mm scale. Every depth is mapped through y(), so the
 * revert flag turns both the ruler and its marks upside down. setMarks replaces the marks, and
 * applyScale drops them unless asked to keep them.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Depth scale: a tick every 5 mm, a longer one with the depth in cm every 10 mm, and marks (focus,
 * gate) as small triangles. Depth 0 is at the top, or at the bottom when reverted.
 */
public class USScaleView extends View {
    private float scale;
    private boolean revert;
    private float[] marks;
    private int markColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** View px per mm. */
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    /** As setScale; unless keepMarks, the marks of the old scale go. */
    public void applyScale(float scale, boolean keepMarks) {
        if (!keepMarks) marks = null;
        setScale(scale);
    }

    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    /** Depths in mm to mark; null for none. */
    public void setMarks(float[] marks, int color) {
        this.marks = marks;
        markColor = color;
        invalidate();
    }

    private float y(float mm) {
        // For example, scale 4 and height 200 put 10 mm at y 40, or at 160 when reverted.
        return revert ? getHeight() - mm * scale : mm * scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Also stops the tick loop, which would never end with scale 0, because mm × 0 always
        // stays within the height.
        if (scale <= 0) return;
        paint.setColor(Color.WHITE);
        for (int mm = 0; mm * scale <= getHeight(); mm += 5) {
            float y = y(mm);
            boolean cm = mm % 10 == 0;
            canvas.drawLine(0, y, cm ? 12 : 6, y, paint);
            // 0 mm gets a tick but no label; labels are in cm, so 30 mm reads 3.
            if (cm && mm > 0) canvas.drawText(String.valueOf(mm / 10), 14, y + paint.getTextSize() / 3, paint);
        }
        if (marks == null) return;
        paint.setColor(markColor);
        for (float mark : marks) {
            float y = y(mark);
            // Two strokes make an open arrowhead pointing right, 8 px long and 8 px tall, with its
            // point at the depth.
            canvas.drawLine(0, y - 4, 8, y, paint);
            canvas.drawLine(8, y, 0, y + 4, paint);
        }
    }
}
