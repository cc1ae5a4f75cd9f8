/*
 * Draws the colour flow layer: a bitmap scaled by the given view-per-image factors and centred on
 * the width, then the box outline as a straight quadrilateral or as a ring sector about the apex.
 * Callers set the image with setImage and the box with setBox or setSector. A sector needs setApex
 * first, because the sector path reads apex. Every setter except setApex invalidates, so each
 * redraw works only from this stored state.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.driver.CoordinateHelper.Point;

/**
 * The colour flow over the B image: the flow image, placed as USImageView places the B image (top
 * aligned, centred horizontally), and the outline of the colour box, dashed while a drag resizes it.
 * Corners are view px.
 */
public class USColorView extends View {
    private Bitmap image;
    private float scaleX, scaleY;
    private Point[] corners;
    private Point apex;
    /**
     * sector selects the ring outline; sizeState selects the dashed stroke.
     */
    private boolean sector, sizeState;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public USColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2);
        paint.setColor(0xFFFFFF00);
    }

    /** The flow image, image px, and view px per image px. */
    public void setImage(Bitmap image, float scaleX, float scaleY) {
        this.image = image;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        invalidate();
    }

    /** A box of straight edges. */
    public void setBox(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        setSector(topLeft, topRight, bottomLeft, bottomRight, true);
    }

    /** The apex a sector turns about. */
    public void setApex(Point apex) {
        this.apex = apex;
    }

    /** The box as a sector about the apex (set first), as on a curved probe, or straight-edged. */
    public void setSector(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, boolean straight) {
        // Reordered so that walking the array goes round the perimeter; in the order given
        // (top-left, top-right, bottom-left, bottom-right) the path would cross itself.
        corners = new Point[] {topLeft, topRight, bottomRight, bottomLeft};
        sector = !straight;
        invalidate();
    }

    /** true while a drag resizes the box rather than moves it. */
    public void setSizeState(boolean size) {
        sizeState = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            // Only x is centred, at (view width − image width × scaleX) / 2; y stays 0 to keep the
            // top aligned with the B image.
            matrix.postTranslate((getWidth() - image.getWidth() * scaleX) / 2, 0);
            canvas.drawBitmap(image, matrix, paint);
        }
        if (corners == null) return;
        Path path = new Path();
        if (sector) {
            sector(path);
        } else {
            path.moveTo(corners[0].x, corners[0].y);
            for (int i = 1; i < 4; i++) path.lineTo(corners[i].x, corners[i].y);
        }
        path.close();
        // One paint draws both the bitmap and the outline, so the stroke style is set only after
        // the bitmap is drawn.
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(sizeState ? new DashPathEffect(new float[] {8, 6}, 0) : null);
        canvas.drawPath(path, paint);
        // Cleared so the dash does not stay on the shared paint.
        paint.setPathEffect(null);
    }

    /**
     * The smallest ring sector about the apex that holds the box: between the radial lines of its
     * outermost corners, from the nearest point of its top edge to its farthest corner.
     */
    private void sector(Path path) {
        // atan2 gives degrees in −180..180, so these start values lie below and above any angle;
        // outer grows from 0 to the distance of the farthest corner.
        float from = 360, to = -360, outer = 0;
        for (Point c : corners) {
            float a = (float) Math.toDegrees(Math.atan2(c.y - apex.y, c.x - apex.x));
            from = Math.min(from, a);
            to = Math.max(to, a);
            outer = Math.max(outer, (float) Math.hypot(c.x - apex.x, c.y - apex.y));
        }
        Point a = corners[0], b = corners[1];
        float dx = b.x - a.x, dy = b.y - a.y;
        // t is where the apex projects onto the top edge, clamped to that edge. For example, apex
        // (0, 0) and a top edge from (−10, 20) to (10, 20) give t = 0.5, nearest point (0, 20) and
        // inner radius 20.
        float t = Math.max(0, Math.min(1, ((apex.x - a.x) * dx + (apex.y - a.y) * dy) / (dx * dx + dy * dy)));
        float inner = (float) Math.hypot(a.x + t * dx - apex.x, a.y + t * dy - apex.y);
        // forceMoveTo starts a new contour on the inner arc, from the first radial line to the
        // last. The next arcTo joins it to the outer arc with a straight radial line and sweeps
        // back, and close adds the other radial line.
        path.arcTo(new RectF(apex.x - inner, apex.y - inner, apex.x + inner, apex.y + inner), from, to - from, true);
        path.arcTo(new RectF(apex.x - outer, apex.y - outer, apex.x + outer, apex.y + outer), to, from - to);
    }
}
