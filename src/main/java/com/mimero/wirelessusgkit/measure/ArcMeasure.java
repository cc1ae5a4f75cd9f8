/*
 * Lets the user place three handles, one per select call, and draws a dashed ellipse through them
 * with a label showing its area and perimeter. arcPath builds the outline from the first two
 * handles and from the third handle's distance to their line. It also stores in center the ellipse
 * point where draw then moves the third handle. hitTest checks the handles from last to first
 * before the label box and records the hit in selected, which draw uses to pick each handle's
 * look. computeArea and computeCircumference read the handle centers directly and scale them by
 * scaleX for the label.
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

public class ArcMeasure extends ImageMarker {
    /**
     * Written by arcPath on each call and copied into the third handle by draw, so it must come
     * from an arcPath call made before that copy.
     */
    Point center;
    protected Handle point1 = null;
    protected Handle point2 = null;
    protected Handle point3 = null;

    /**
     * The handle found by the last hitTest, or null; draw shows it with the selected image and
     * getSelectedHandle returns it.
     */
    protected Handle selected = null;
    protected float spare = 0;

    // Ellipse with one axis along a-b and the other semi-axis equal to c's distance from that line;
    // center receives the ellipse point at -90 degrees, where the third handle is drawn.
    private Path arcPath(Point a, Point b, Point c) {
        Path path = new Path();
        // Half the a-b distance, used as the semi-axis along a-b; for example a=(0,0) and b=(10,0)
        // give 5.
        float minorAxis = (float) Math.sqrt((b.x-a.x)*(b.x-a.x)+(b.y-a.y)*(b.y-a.y)) / 2.0f;
        // Tilt of the a-b line; the example above gives 0.
        float angle = (float) Math.atan((b.y-a.y) / (b.x - a.x));
        float x0 = (a.x + b.x) / 2.0f;
        float y0 = (a.y + b.y) / 2.0f;
        float majorAxis;
        // A vertical a-b line has no slope, so the other semi-axis is just c's horizontal offset
        // from it.
        if (b.x == a.x) {
            majorAxis = Math.abs(c.x - a.x);
        } else {
            // Writes the a-b line as y = k*x + q, so the next step is c's perpendicular distance
            // |k*cx - cy + q| / sqrt(k²+1); with c=(5,4) in the example, k=0 and q=0 give 4.
            float k = (b.y-a.y) / (b.x - a.x);
            float q = (a.y * b.x - a.x * b.y) / (b.x - a.x);
            majorAxis = (float) Math.abs((k*c.x - c.y + q) / (Math.sqrt(k*k+1)));
        }

        center = new Point();

        // At -90 degrees cos is 0 and sin is -1, so this reduces to x0 + majorAxis*sin(angle), y0
        // - majorAxis*cos(angle); the example gives (5,-4). Once draw moves the third handle
        // there, the next call finds the same distance and returns the same point.
        center.x = (float) (minorAxis * Math.cos(- Math.PI / 2) * Math.cos(angle) - majorAxis * Math.sin(- Math.PI / 2) * Math.sin(angle) + x0);
        center.y = (float) (minorAxis * Math.cos(- Math.PI / 2) * Math.sin(angle) + majorAxis * Math.sin(- Math.PI / 2) * Math.cos(angle) + y0);




        float radian;
        // For a non-vertical a-b line the radian-0 point below lands on the endpoint with the
        // larger x, so starting there adds no stray segment.
        Point origin = (b.x > a.x) ? b : a;
        path.moveTo(origin.x, origin.y);
        // Steps of pi/100 give 200 samples around the whole ellipse; close() joins the last one
        // back to the start.
        for (radian = 0; radian < 2 * Math.PI; radian += Math.PI / 100) {
            path.lineTo(
                    (float) (minorAxis * Math.cos(radian) * Math.cos(angle) - majorAxis * Math.sin(radian) * Math.sin(angle) + x0),
                    (float) (minorAxis * Math.cos(radian) * Math.sin(angle) + majorAxis * Math.sin(radian) * Math.cos(angle) + y0)
            );
        }
        path.close();
        return path;
    }

    @Override
    public MeasureItem hitTest(Point p) {
        // Handles are tried from the third back to the first, so where they overlap the later one
        // wins; each check overwrites selected.
        if (point3 != null) {
            selected = point3.hitTest(p);
            if (selected != null)
                return this;
        }
        if (point2 != null) {
            selected = point2.hitTest(p);
            if (selected != null)
                return this;
        }
        if (point1 != null) {
            selected = point1.hitTest(p);
            if (selected != null)
                return this;
        }
        // A label hit keeps selected as the last handle check left it, which is null whenever the
        // first handle exists.
        if (super.isHit(p)) {
            highlighted = true;
            return this;
        }
        // A miss clears both selection and highlight, while a handle hit leaves highlighted as it
        // was.
        selected = null;
        highlighted = false;
        return null;
    }

    @Override
    public void setImages(Bitmap image, Bitmap selectedImage) {
        super.setImages(image, selectedImage);
        // Handles placed before this call get the new bitmaps here; later handles get them in
        // select.
        if (point1 != null) {
            point1.image = this.image;
            point1.selectedImage = selectedImage;
        }
        if (point2 != null) {
            point2.image = this.image;
            point2.selectedImage = selectedImage;
        }
        if (point3 != null) {
            point3.image = image;
            point3.selectedImage = selectedImage;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The outline needs all three handles; until then only the placed handles are drawn.
        if (point1 != null && point2 != null && point3 != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2.0f);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 10, 10, 10, 10 }, 1.0f));
            Path path = arcPath(new Point(point1.centerX, point1.centerY),
                    new Point(point2.centerX, point2.centerY),
                    new Point(point3.centerX, point3.centerY));
            canvas.drawPath(path, paint);
        }

        if (point1 != null) point1.draw(canvas, point1 == selected);
        if (point2 != null) point2.draw(canvas, point2 == selected);
        // Snaps the third handle onto the point arcPath just stored, so it always sits on the
        // ellipse; select sets point3 only after point1 and point2, so the outline branch above
        // has run.
        if (point3 != null) {
            point3.centerX = center.x;
            point3.centerY = center.y;
            point3.draw(canvas, point3 == selected);
        }

        drawLabels(canvas);
    }

    protected void drawLabels(Canvas canvas) {
        if (highlighted) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, backgroundPaint);
        }
        // The icon is rescaled to a defaultSize square at the box's top left, and the text lines
        // start to its right.
        float width = image.getWidth();
        float height = image.getHeight();
        Matrix scaler = new Matrix();
        scaler.setScale(defaultSize / width, defaultSize / height);
        Bitmap scaledBitmap = Bitmap.createBitmap(image, 0, 0, (int) width, (int) height, scaler, true);
        canvas.drawBitmap(scaledBitmap, bounds.x, bounds.y, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2.0f);
        textPaint.setTextSize(textSize);

        float area = computeArea();
        float circumference = computeCircumference();

        DecimalFormat df = new DecimalFormat("##0.00");
        String areaStr = df.format(area);
        String circumStr = df.format(circumference);

        // The area line is in cm² and the perimeter line in mm, matching the /100 in computeArea
        // and the plain scaleX factor in computeCircumference.
        canvas.drawText(context.getString(R.string.human_area1) + ": " + areaStr + "cm²", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        canvas.drawText(context.getString(R.string.human_circumference) + ": " + circumStr + "mm", bounds.x + defaultSize, bounds.y + lineHeight * 2, textPaint);
    }

    @Override
    public void select(Point p) {
        Handle handle;
        // Each call fills the next empty handle at the tapped point, so the first three calls
        // place the handles in order and later calls change nothing.
        if (point1 == null) {
            handle = point1 = new Handle(p.x, p.y, type);
            handle.image = image;
        } else if (point2 == null) {
            handle = point2 = new Handle(p.x, p.y, type);
            handle.image = image;
        } else if (point3 == null) {
            handle = point3 = new Handle(p.x, p.y, type);
            handle.image = image;
        } else {
            return ; // already done
        }
        handle.selectedImage = selectedImage;
        selected = null;
    }

    @Override
    public void reset() {
        // Clears only selection and highlight; the placed handles stay.
        selected = null;
        highlighted = false;
    }

    @Override
    public Handle getSelectedHandle() { return selected; }

    @Override
    public boolean isComplete() {
        return point1 != null && point2 != null && point3 != null;
    }

    @Override
    public boolean needsRedraw() {
        return false;
    }


    /**
     * Ellipse area π·a·b, with a half the first-to-second handle distance and b the third handle's
     * distance from their midpoint. Because draw keeps the third handle on the ellipse, b equals
     * the axis arcPath drew. scaleX² converts squared pixels and /100 gives the cm² shown.
     * Example: handles (0,0), (10,0), (5,-4) give 5·4·π = 62.83, or 0.628 when scaleX is 1.
     * Returns 0 until all three handles exist.
     */
    protected float computeArea() {
        if (point1 != null && point2 != null && point3 != null) {
            float x0 = (point1.centerX + point2.centerX) / 2.0f;
            float y0 = (point1.centerY + point2.centerY) / 2.0f;
            float majorAxis = (float) Math.sqrt((point1.centerX - point2.centerX)*(point1.centerX-point2.centerX)+(point1.centerY - point2.centerY)*(point1.centerY - point2.centerY)) / 2.0f;
            float minorAxis = (float) Math.sqrt((point3.centerX-x0)*(point3.centerX-x0)+(point3.centerY-y0)*(point3.centerY-y0));

            return (float)(minorAxis * Math.PI * majorAxis * scaleX * scaleX / 100);
        }
        return 0;
    }

    /**
     * Approximates the perimeter as 2π times the smaller semi-axis plus four times the axis
     * difference, then scales it by scaleX. It is exact for a circle, where the difference is 0.
     * Example: semi-axes 5 and 4 give 2π·4 + 4·1 = 29.13, times scaleX.
     */
    protected float computeCircumference() {
        if (point1 != null && point2 != null && point3 != null) {
            float x0 = (point1.centerX + point2.centerX) / 2.0f;
            float y0 = (point1.centerY + point2.centerY) / 2.0f;
            float majorAxis = (float) Math.sqrt((point1.centerX - point2.centerX)*(point1.centerX-point2.centerX)+(point1.centerY - point2.centerY)*(point1.centerY - point2.centerY)) / 2.0f;
            float minorAxis = (float) Math.sqrt((point3.centerX-x0)*(point3.centerX-x0)+(point3.centerY-y0)*(point3.centerY-y0));

            float mini = (minorAxis < majorAxis) ? minorAxis : majorAxis;
            double circum = 2 * Math.PI * mini;
            float diff = Math.abs(majorAxis - minorAxis);
            circum += 4*diff;
            return (float) (circum * scaleX);
        }
        return 0;
    }

}
