/*
 * Measures the angle between two arms that meet at a vertex, shown as three draggable handles on
 * an image marker. Successive select calls place the vertex, then the first arm end, then the
 * second. hitTest picks a handle or the label box, draw renders the handles, the dashed arms and a
 * label, and getAngle computes the degree value shown in that label. The marker is complete only
 * once all three handles exist, and the label needs bounds and image set before draw runs.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.mimero.driver.CoordinateHelper.Point;
import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;

public class AngleMeasure extends ImageMarker {
    /**
     * Handle found by the last hitTest; draw shows it with the selected icon, and reset clears it,
     * as does select after placing a handle.
     */
    protected Handle selectedHandle = null;
    /**
     * The three handles stay null until select places them, in vertex, first arm, second arm
     * order.
     */
    protected Handle vertexHandle = null;
    protected Handle firstArmHandle = null;
    protected Handle secondArmHandle = null;
    public AngleMeasure() { }

    @Override
    public MeasureItem hitTest(Point pt) {
        // Handles are tested newest first, so where handles overlap the last placed one wins; a
        // handle hit leaves highlighted as it was.
        if (secondArmHandle != null) {
            selectedHandle = secondArmHandle.hitTest(pt);
            if (selectedHandle != null) return this;
        }
        if (firstArmHandle != null) {
            selectedHandle = firstArmHandle.hitTest(pt);
            if (selectedHandle != null) return this;
        }
        if (vertexHandle != null) {
            selectedHandle = vertexHandle.hitTest(pt);
            if (selectedHandle != null) return this;
        }
        // The label box counts only when no handle is hit, and it turns on highlighting; a total
        // miss clears both highlight and selection.
        if (super.isHit(pt)) {
            highlighted = true;
            return this;
        }
        highlighted = false;
        selectedHandle = null;
        return null;
    }
    @Override
    public void setImages(Bitmap image, Bitmap selectedImage) {
        super.setImages(image, selectedImage);
        // Handles that already exist get the new icons; handles created later take them in select.
        if (vertexHandle != null) {
            vertexHandle.image = this.image;
            vertexHandle.selectedImage = this.selectedImage;
        }
        if (firstArmHandle != null) {
            firstArmHandle.image = this.image;
            firstArmHandle.selectedImage = this.selectedImage;
        }
        if (secondArmHandle != null) {
            secondArmHandle.image = image;
            secondArmHandle.selectedImage = this.selectedImage;
        }
    }
    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2.0f);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        // White 2 px dashed stroke, 10 px on and 10 px off, used for both arms.
        paint.setPathEffect(new DashPathEffect(new float[]{10f, 10f, 10f, 10f, 10f, 10f}, 1f));
        if (vertexHandle != null) {
            vertexHandle.draw(canvas, vertexHandle == selectedHandle);
        }
        if (firstArmHandle != null) {
            firstArmHandle.draw(canvas, firstArmHandle == selectedHandle);
        }
        if (secondArmHandle != null) {
            secondArmHandle.draw(canvas, secondArmHandle == selectedHandle);
        }
        // Arms are drawn after the handle icons, so they lie on top of them; each arm needs the
        // vertex and its own end handle.
        if ((vertexHandle != null) && (firstArmHandle != null)) {
            Path path = new Path();
            path.moveTo(vertexHandle.centerX, vertexHandle.centerY);
            path.lineTo(firstArmHandle.centerX, firstArmHandle.centerY);
            canvas.drawPath(path, paint);
        }
        if ((vertexHandle != null) && (secondArmHandle != null)) {
            Path path = new Path();
            path.moveTo(vertexHandle.centerX, vertexHandle.centerY);
            path.lineTo(secondArmHandle.centerX, secondArmHandle.centerY);
            canvas.drawPath(path, paint);
        }
        drawAngleText(canvas);
    }
    @Override
    public void setBounds(HitBox bounds) { super.setBounds(bounds); }
    @Override
    public void setScaleX(float v) { super.setScaleX(v); }
    protected void drawAngleText(Canvas canvas) {
        if (highlighted) {
            Paint labelPaint = new Paint();
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setColor(0x7000FF00);

            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, labelPaint);
        }

        // The icon is scaled to a defaultSize square at the top-left of the bounds; the text
        // starts just to its right, with its baseline one lineHeight down.
        float width = this.image.getWidth();
        float height = this.image.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(defaultSize / width, defaultSize / height);
        Bitmap bitmap = Bitmap.createBitmap(this.image, 0, 0, (int)width, (int)height, matrix, true);

        canvas.drawBitmap(bitmap, bounds.x, bounds.y, null);

        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(textSize);

        Float angle = getAngle();
        // One decimal place: 123.456 becomes 123.5 and 90 becomes 90.0, and a degree sign is
        // appended.
        DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        String angleStr = decimalFormat.format(angle);
        canvas.drawText(context.getString(R.string.human_angle)+": " + angleStr+"\u00B0", bounds.x + defaultSize, bounds.y + lineHeight, paint);
    }
    @Override
    public void select(com.mimero.driver.CoordinateHelper.Point point) {
        // Each call places the next missing handle at the touch point; once all three exist,
        // further calls return early and leave the selection alone.
        if (vertexHandle == null) {
            vertexHandle = new Handle(point.x, point.y, this.type);
            vertexHandle.image = this.image;
            vertexHandle.selectedImage = this.selectedImage;
        }
        else if (firstArmHandle == null) {
            firstArmHandle = new Handle(point.x, point.y, this.type);
            firstArmHandle.image = this.image;
            firstArmHandle.selectedImage = this.selectedImage;
        }
        else if (secondArmHandle == null) {
            secondArmHandle = new Handle(point.x, point.y, this.type);
            secondArmHandle.image = this.image;
            secondArmHandle.selectedImage = this.selectedImage;
        }
        else return;
        selectedHandle = null;
    }
    @Override
    public void reset() {
        selectedHandle = null;
        highlighted = false;
    }
    @Override
    public Handle getSelectedHandle() { return selectedHandle; }
    @Override
    public int getType() { return super.getType(); }
    @Override
    public boolean isComplete() {
        // True only after three select calls have placed every handle.
        return ((vertexHandle != null) && (firstArmHandle != null) && (secondArmHandle != null));
    }
    @Override
    public boolean needsRedraw() {
        return super.needsRedraw();
    }

    // angle at the vertex by the law of cosines, in degrees
    protected Float getAngle() {
        // Until all three handles exist the angle reads 0, so the label shows 0.0 while the marker
        // is still being placed.
        if ((vertexHandle == null) | (firstArmHandle == null) | (secondArmHandle == null))
            return 0.0f;

        // ca is the side opposite the vertex, and cb and cc are the two arms; with the vertex at
        // (0,0) and the arm ends at (10,0) and (0,10), cb = cc = 10 and ca = sqrt(200), so the
        // cosine is (100 + 100 - 200) / 200 = 0.
        float ca = (float)Math.sqrt(Math.pow(firstArmHandle.centerX - secondArmHandle.centerX, 2) + Math.pow(firstArmHandle.centerY - secondArmHandle.centerY, 2));
        float cb = (float)Math.sqrt(Math.pow(vertexHandle.centerX - firstArmHandle.centerX, 2) + Math.pow(vertexHandle.centerY - firstArmHandle.centerY, 2));
        float cc = (float)Math.sqrt(Math.pow(vertexHandle.centerX - secondArmHandle.centerX, 2) + Math.pow(vertexHandle.centerY - secondArmHandle.centerY, 2));

        float val = (float)((Math.pow(cb, 2) + Math.pow(cc, 2) - Math.pow(ca, 2)) / ((2 * cb) * cc));
        // acos gives radians from 0 to pi, so the result runs from 0 to 180 degrees with no sense
        // of direction; the example above yields 90.
        return (float)(Math.acos(val)*180/ Math.PI);
    }
}
