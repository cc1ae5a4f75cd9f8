/*
 * Free-hand area tool. select() appends copies of touch points until finish() sets closed, and
 * draw strokes them as a dashed white polyline, closing it once finished, before drawing the
 * label. The label's figures come from computeArea and computePerimeter, which always join the
 * last point to the first, even before finish. isComplete follows closed, so a group holding this
 * item stays incomplete until finish. hitTest stores its result in highlighted, which drawLabels
 * reads, and reset clears it.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Free-hand outline drawn with the finger (the menu's "trace"). Each select() adds a point while
 * the outline is open, and finish() closes it. It has no handles: only its label box is hit. The
 * label shows the enclosed area and the perimeter.
 */
public class RegionMeasure extends ImageMarker {
    protected ArrayList<Point> points = new ArrayList<Point>();
    protected boolean closed = false;

    public boolean isClosed() { return closed; }
    /** Closes the outline: the last point is joined to the first, and later selects are ignored. */
    public void finish() { closed = true; }
    @Override
    public boolean needsRedraw() { return true; }
    @Override
    public boolean isComplete() { return closed; }
    @Override
    public void select(Point pt) {
        // The point is copied, so the caller may reuse or change its Point afterwards without
        // moving the outline.
        if (!closed) points.add(new Point(pt.x, pt.y));
    }
    @Override
    public MeasureItem hitTest(Point pt) {
        highlighted = isHit(pt);
        return highlighted ? this : null;
    }
    @Override
    public void reset() { highlighted = false; }

    @Override
    public void draw(Canvas canvas) {
        // With fewer than two points no path is drawn, but the label still is.
        if (points.size() > 1) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2.0f);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            // Equal 10-px dashes and gaps, starting one pixel into the pattern.
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 10, 10, 10, 10 }, 1.0f));
            Path path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); ++i) path.lineTo(points.get(i).x, points.get(i).y);
            if (closed) path.close();
            canvas.drawPath(path, paint);
        }
        drawLabels(canvas);
    }

    /** Icon at the bounds corner, then the area and perimeter lines to its right, as ArcMeasure. */
    protected void drawLabels(Canvas canvas) {
        if (highlighted) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, backgroundPaint);
        }
        Matrix scaler = new Matrix();
        scaler.setScale(defaultSize / image.getWidth(), defaultSize / image.getHeight());
        canvas.drawBitmap(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), scaler, true), bounds.x, bounds.y, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2.0f);
        textPaint.setTextSize(textSize);
        DecimalFormat df = new DecimalFormat("##0.00");
        // The text starts defaultSize to the right of the icon. Each y is a text baseline one and
        // two lineHeights below the top of the bounds.
        canvas.drawText(context.getString(R.string.human_area1) + ": " + df.format(computeArea()) + "cm²", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        canvas.drawText(context.getString(R.string.human_perimeter) + ": " + df.format(computePerimeter()) + "mm", bounds.x + defaultSize, bounds.y + lineHeight * 2, textPaint);
    }

    /**
     * Shoelace area of the outline taken as closed, in pixels², times scaleX² for mm² and divided
     * by 100 for cm². A 100 px square at scaleX 0.1 gives 1.00.
     */
    protected float computeArea() {
        // Holds twice the signed area. abs() below makes the result the same for clockwise and
        // anticlockwise tracing.
        float twice = 0;
        for (int i = 0; i < points.size(); ++i) {
            Point a = points.get(i);
            // The modulo wraps the last point back to index 0, which adds the closing edge.
            // Example: for (0,0), (10,0), (0,10) the terms are 0, 100 and 0, giving 50 px². With 0
            // or 1 points every term is 0.
            Point b = points.get((i + 1) % points.size());
            twice += a.x * b.y - b.x * a.y;
        }
        return Math.abs(twice) / 2 * scaleX * scaleX / 100;
    }

    /**
     * Length of the outline taken as closed (the last point joined to the first), in mm. A 100 px
     * square at scaleX 0.1 gives 40.00.
     */
    protected float computePerimeter() {
        float length = 0;
        for (int i = 0; i < points.size(); ++i) {
            Point a = points.get(i);
            // Example: the two points (0,0) and (10,0) give 10 there and 10 back, so 20 px. One
            // point gives 0.
            Point b = points.get((i + 1) % points.size());
            length += (float) Math.hypot(b.x - a.x, b.y - a.y);
        }
        return length * scaleX;
    }
}
