/*
 * Reads one velocity from the height of a single handle on a Doppler trace. select places the only
 * handle on its first call and ignores later calls, so isComplete turns true after one placement.
 * hitTest stores the grabbed handle in selectedHandle; while it is grabbed, draw adds a green
 * full-width horizontal line at its height. drawVelocity draws the label icon on every call and
 * adds the velocity text once the handle exists.
 */
package com.mimero.wirelessusgkit.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import com.mimero.driver.CoordinateHelper;
import com.mimero.wirelessusgkit.R;

import java.text.DecimalFormat;

public class VelocityMeasure extends ImageMarker {
    protected Handle startPoint = null;
    /**
     * The handle grabbed by the last hitTest, or null. It can only ever be startPoint.
     */
    protected Handle selectedHandle = null;

    private void drawVelocity(Canvas canvas){
        // While the item is highlighted, a translucent green fill marks the label bounds.
        if(highlighted) {
            Paint rectPaint = new Paint();
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, rectPaint);
        }

        float baseWidth = image.getWidth();
        float baseHeight = image.getHeight();
        Matrix matrix = new Matrix();
        // Scales the icon to a defaultSize square. For example, 64 by 64 with defaultSize 32 gives
        // a scale of 0.5.
        matrix.setScale(defaultSize / baseWidth, defaultSize / baseHeight);
        Bitmap showImage = Bitmap.createBitmap(image, 0, 0,(int)baseWidth,(int)baseHeight, matrix, true);

        canvas.drawBitmap(showImage, bounds.x, bounds.y, null);

        if(startPoint != null) {

            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setStrokeWidth(2f);
            textPaint.setTextSize(this.textSize);

            // Always prints two decimals and at least one integer digit.
            DecimalFormat df = new DecimalFormat("##0.00");

            // Uses the same baseline as the Doppler index, canvas height * (0.6 + baseLineIndex/10).
            // Example: height 800 with baseLineIndex 0.5 gives a baseline of 520; a handle at y 420
            // with scaleX 0.2 reads 20.00 cm/s. Below the baseline the value is negative.
            float velocity = (canvas.getHeight() * (0.6f + baseLineIndex / 10.0f) - startPoint.centerY) * scaleX;

            // The text starts just right of the icon, one lineHeight below the top of the bounds.
            canvas.drawText(context.getString(R.string.human_pw_velocity) + ": " + df.format(velocity) + "cm/s", bounds.x + defaultSize, bounds.y + lineHeight, textPaint);
        }
    }
    @Override
    public MeasureItem hitTest(CoordinateHelper.Point hitPoint){
        // Only the single handle can be grabbed. Otherwise, a hit on the label bounds sets
        // highlighted.
        if(startPoint!=null) {
            this.selectedHandle = startPoint.hitTest(hitPoint);
            if (this.selectedHandle != null)
                return this;
        }

        if(super.isHit(hitPoint)) {
            this.highlighted = true;
            return this;
        }
        else
            this.highlighted = false;

        // Nothing was hit, so both the grabbed handle and the highlight are dropped.
        this.selectedHandle = null;
        this.highlighted = false;
        return null;
    }

    @Override
    public void setImages(Bitmap image,Bitmap selectedImage){
        super.setImages(image,selectedImage);
        // An existing handle gets the new image now; a later handle takes it in select.
        if(startPoint != null){
            startPoint.image = this.image;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {

        if(startPoint!=null) {
            Paint indicatorPainter = new Paint();
            indicatorPainter.setStrokeWidth(1f);
            indicatorPainter.setColor(Color.WHITE);
            indicatorPainter.setStyle(Paint.Style.STROKE);

            float[] intervals = new float[]{10f,10f,10f,10f,10f,10f};
            PathEffect effect = new DashPathEffect(intervals,1);
            indicatorPainter.setPathEffect(effect);

            // The horizontal guide appears only while the handle is grabbed, marking the height
            // the velocity is read from.
            if(selectedHandle == startPoint) {
                indicatorPainter.setColor(Color.GREEN);
                Path indicator = new Path();

                indicator.moveTo(0, startPoint.centerY);
                indicator.lineTo(canvas.getWidth(), startPoint.centerY);

                canvas.drawPath(indicator, indicatorPainter);
                indicator.close();
            }
        }

        if (startPoint != null) {
            startPoint.draw(canvas,(startPoint == selectedHandle));
        }

        // The label is drawn last, on top of the handle, and is drawn even before a handle is
        // placed.
        drawVelocity(canvas);
    }

    @Override
    public void select(CoordinateHelper.Point selectPoint){
        // Only the first call places a handle; every later call leaves it where it is.
        if(startPoint == null) {
            startPoint = new Handle(selectPoint.x, selectPoint.y,type);
            startPoint.image = this.image;
            startPoint.selectedImage = this.selectedImage;
            // A newly placed handle starts out not grabbed.
            this.selectedHandle = null;
        }
    }

    @Override
    public void reset(){
        this.selectedHandle = null;
        this.highlighted = false;
    }

    @Override
    public Handle getSelectedHandle(){
        return selectedHandle;
    }

    @Override
    public boolean isComplete(){
        // Complete as soon as the single handle exists.
        return startPoint!=null;
    }
}
